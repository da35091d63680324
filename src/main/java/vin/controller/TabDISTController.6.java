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
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.ColumnTablePoolCompleta;

/**
 * Controller for the DIST tab. Table 1 holds the source movements (S/B), table 2 the I1 product
 * and table 3 the F product, each split by vessel when vessels are recorded.
 */
public class TabDISTController implements Initializable {
    /**
     * Source rows: S movements in state B, with quantities shown positive.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    /**
     * Rows for C movements in state I1.
     */
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    /**
     * Rows for C movements in state F.
     */
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    /**
     * Id of the c_operazioni row loaded by modifica. It is 0 until a row is loaded.
     */
    int idRowSelected = 0;
    @FXML
    private Label label_Sian;
    @FXML
    private CheckBox check_idSian;
    
    @FXML
    private DatePicker dtp_dataoper;
    
    @FXML
    private TextArea note;
    
    @FXML
    public TextField editText_prodotto2;
    @FXML
    private TextField editText_prodottodescr2;
    @FXML
    private TextField editText_titoloalcoleff2;
    
    
    @FXML
    public TextField editText_prodotto3;
    @FXML
    private TextField editText_prodottodescr3;
    @FXML
    private TextField editText_titoloalcoleff3;
    
    
    
    /**
     * Set to true only when modifica finishes reading every movement without error.
     */
    public boolean flag_modifica = false;
    
    boolean GESTIONE_VASCHE = false;
    boolean KG_ROUNDUP = false;
    
    /**
     * Escapes a value for use inside a single-quoted SQL literal. Backslashes are doubled first,
     * then single quotes: O'Neil becomes O''Neil and a\b becomes a\\b. It is meant only for text
     * that sits between quotes. Numeric ids are concatenated without it.
     */
    private static String sqlText(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }
    
    /**
     * Loads operation rowID for editing. It first reads its SIAN send state, then its movements,
     * and sorts them into three tables with vessel stock, litres and kg. Every failure shows an
     * error window and returns early, leaving flag_modifica false.
     */
    public void modifica(int rowID) throws JSONException{
       
        try {
            //leggi parametri
            HashMap lis = FXMLDocumentController.util.getParameters();
            lis.get("MEXAL_COLLEGAMENTO").toString();
            lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
            lis.get("MEXAL_PRODUZIONE").toString();

            // This local flag, read from the parameters, decides which vessel stock query is built
            // below. The GESTIONE_VASCHE field is not read or changed here. The cast needs the
            // parameter to be a Boolean.
            boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
            
            // Clearing runs before the new row id is stored and before any table is filled, so
            // rows from an earlier load do not mix with this one.
            resetta();
            // Kept so later queries and saves refer to the operation being edited.
            idRowSelected = rowID;
            
            int id_mov=0;
            List<String> tipoSQL = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>(); 
            String str="";
            String data_select="";
            // tipo_ins and valore are declared here but not filled by this method.
            String tipo_ins[][] = null;
            String valore[][] = null;
            String ente_cert_vecchio = "";
            String ente_cert = "";
            lastID.add(false);
            String data_ido_vecchio = "";
            
            int id_sian = 0;
            String data_sian = "";
            lastID.add(false);
            
            tipoSQL.add("select");
            
            strSQL.add("SELECT invio_sian_id,"
                    + "IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data "
                    + "FROM c_operazioni "
                    + "WHERE id="+idRowSelected+""
                    );

            // Request format shared by every query in this method: "OFF", the statement types, the
            // statements and one lastID entry. The result is sent with the "dbInteraction#@"
            // prefix.
            str = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
            //esegui request
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

            // The server reports failure by putting "#ERR:" inside the response text, not by
            // throwing. Every request here is checked this way before parsing.
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    // The query filters on the primary key, so at most one row is expected. If
                    // there are none, id_sian stays 0 and the SIAN widgets are hidden below.
                    id_sian = rec.getInt("invio_sian_id");
                    data_sian = rec.getString("invio_sian_data");
                }
                // A positive send id shows the label and checkbox, with the id as the checkbox
                // text. Zero or negative hides both and resets the text to "0".
                if(id_sian>0){
                    label_Sian.setVisible(true);
                    check_idSian.setVisible(true);
                    check_idSian.setText(id_sian+"");
                    // The checkbox is ticked only when the send date is a real value. An empty
                    // string, the zero date and the text "null" all count as not sent. The query
                    // already turns the zero date into SQL NULL, which arrives here as the string
                    // "null".
                    if(!data_sian.equals("")){
                        if(!data_sian.equals("0000-00-00")){
                            if(data_sian.equals("null")){
                               check_idSian.setSelected(false); 
                            } else {
                               check_idSian.setSelected(true);
                            }
                        } else {
                            check_idSian.setSelected(false);
                        }
                    } else {
                        check_idSian.setSelected(false);
                    }
                } else {
                    check_idSian.setSelected(false);
                    check_idSian.setText("0");
                    label_Sian.setVisible(false);
                    check_idSian.setVisible(false);
                }
                //con l'id vino devo andare a prendere le giacenze sia dei vasi sia dei litri.
                tipoSQL = new ArrayList<>();
                strSQL = new ArrayList<>();
                lenghtBidimensionalArray = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);
                tipoSQL.add("select");

                // The z conditions in WHERE act on a LEFT JOIN. A movement whose cod_tipo_vino has
                // no matching row for the current company, sub-company, office and client is
                // therefore dropped from the result, not returned with empty wine fields.
                strSQL.add("SELECT "
                        + "b.altre_varieta,"
                        + "b.trattamenti,"
                        + "u.DESCRIZIONE AS descr_trattamenti,"
                        + "h.descrizione AS descr_cod_esonero_deroga,"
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
                        + "b.volume,"
                        + "b.metodope,"
                        + "t.DESCRIZIONE AS descr_metodope "
                        + "FROM c_operazioni AS a "
                        + "LEFT JOIN c_movimenti AS b ON b.id_oper=a.id "
                        + "LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf "
                        + "LEFT JOIN sian_t_tenore_zuccheri AS f ON b.tenore_zucchero=f.CODICE " 
                        + "LEFT JOIN sian_t_causale_obbligo_deroga AS h ON a.cod_esonero_deroga=h.codice " 
                        + "LEFT JOIN sian_t_metodo_pratiche_enologiche AS t ON b.metodope=t.CODICE " 
                        + "LEFT JOIN sian_t_trattamenti AS u ON b.trattamenti=u.CODICE "
                        + "WHERE a.id=" + idRowSelected + " "
                        + "AND z.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA+"' "
                        + "AND z.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ+"' "
                        + "AND z.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF+"' "
                        + "AND z.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM+"'"
                );
                
                str = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
                //esegui request
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

                if (!data_select.contains("#ERR:")) {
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
                    String trattamenti = "";
                    String esonero_deroga = "";
                    String tenore_zucchero = "";
                    String descr_tenore_zucchero = "";
                    String prodottodescr = "";
                    String data_documento_giust = "";
                    String num_doc_giust="";
                    String cod_prod_mx = "";
                    String atto_cert="";
                    String data_oper = "";
                    String altre_varieta = "";
                    String descr_esonero = "";
                    String descr_trattamenti = "";
                    String descr_metodope = "";
                    String metodope ="";
                    double massa = 0;
                    int ls = 0;
                    for (int i = 0; i < arrayJson1.length(); i++) {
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
                            // Turns the text "null" that SQL NULLs become into an empty string.
                            // The replace works on substrings, so "null" inside a longer value is
                            // removed as well.
                            data_ido = rec.getString("data_ido").replace("null", "");
                            data_oper = rec.getString("data_oper");
                            percigp = rec.getString("perc_igp");
                            prodotto = (rec.getString("cod_tipo_vino"));
                            prodottodescr = rec.getString("descrizione");
                            massa = rec.getDouble("sian_massa_volumica");
                            tenore_zucchero = rec.getString("tenore_zucchero");
                            descr_tenore_zucchero = rec.getString("descr_tenore_zucchero");
                            esonero_deroga = rec.getString("cod_esonero_deroga");
                            descr_esonero = rec.getString("descr_cod_esonero_deroga");
                            trattamenti = rec.getString("trattamenti").replace("null", "");
                            descr_trattamenti = rec.getString("descr_trattamenti").replace("null", "");
                            data_documento_giust = rec.getString("data_doc_giustificativo").replace("null", "");
                            num_doc_giust = rec.getString("numero_doc_giustificativo").replace("null", "");
                            note = rec.getString("note").replace("null", "");
                            altre_varieta = rec.getString("altre_varieta").replace("null", "");
                            descr_metodope = rec.getString("descr_metodope").replace("null", "");
                            metodope = rec.getString("metodope").replace("null", "");
                            
                            
                            // Note and date are rewritten for every movement row. Since they come
                            // from the operation, all rows carry the same values.
                            this.note.setText(note);
                            if(!data_oper.equals("")){
                                // The operation date must be in ISO yyyy-MM-dd form for
                                // LocalDate.parse. An empty date leaves the picker as resetta()
                                // set it.
                                dtp_dataoper.setValue(LocalDate.parse(data_oper));
                            }
                            // Each movement row is routed by type and state. S/B fills table 1.
                            // C/I1 fills table 2 and the second product fields. C/F fills table 3
                            // and the third product fields. Any other combination is read but adds
                            // nothing.
                            if (tipo_mov.equals("S") && prod_stato.equals("B")) {
                                //devo trovare i recipienti
                                //prendo la composizione dei vasi
                                tipoSQL = new ArrayList<>();
                                strSQL = new ArrayList<>();
                                lastID = new ArrayList<>();
                                lastID.add(false);

                                // The inner query keeps one row per vessel code within company,
                                // sub-company, office and client. The outer IFNULL turns a missing
                                // SIAN flag into 0, so the getInt below does not read a null.
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                                        + "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov "
                                        + "FROM gen_vasi_vinari_ana AS a "
                                        + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso "
                                        + "WHERE b.id_mov="+id_mov+" "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                tipoSQL.add("select");

                                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                //esegui request
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                                if (!data_select.contains("#ERR:")) {
                                    //devo mettere i recipienti nella colonna 1
                                    double qta = 0;
                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    if (arrayo.length() > 0) {
                                        for (int k = 0; k < arrayo.length(); k++) {
                                            try {
                                                JSONObject recr = arrayo.getJSONObject(k);
                                                // Movement quantities on this side are turned
                                                // positive before display, so a stored qta_mov of
                                                // -500 shows as 500 L. The I1 and F branches below
                                                // keep the stored sign.
                                                qta = (recr.getDouble("qta_mov")*-1);
                                                int id = recr.getInt("id");
                                                JSONArray array = null;
                                                // With tank management on, a vessel flagged as
                                                // grouped (flg_gruppo 1) counts only stock of the
                                                // same wine code, IDO protocol, certifying body and
                                                // IDO date. A vessel with flg_gruppo 0 is matched by
                                                // id alone.
                                                if(GESTIONE_VASCHE==true){
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("",
                                                            " WHERE (cod_tipo_vino='"+sqlText(prodotto)+"' AND num_prot_ido='"+sqlText(num_prot)+"' AND ente_cert='"+sqlText(ente_cert)+"' AND data_ido='"+sqlText(data_ido)+"' AND id="+id+" AND flg_gruppo='1') OR (id="+id+" AND flg_gruppo='0') "
                                                            + " GROUP BY id ");
                                                } else {
                                                    // Without tank management, stock is looked up by
                                                    // vessel id only, whatever wine it holds.
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("",
                                                            " WHERE id="+id+" GROUP BY id ");      
                                                }
                                                
                                                // Capacity comes from the vessel register row, not
                                                // from the stock lookup.
                                                double capacita = recr.getDouble("capacita");
                                                double giacenza=0;
                                                double residuo=0;
                                                // GROUP BY id should give at most one row. If more
                                                // arrive, the last one wins. If none arrive, stock
                                                // and residual stay 0.
                                                for(int j=0;j<array.length();j++){
                                                    JSONObject recd = array.getJSONObject(j);
                                                    recd.getInt("id");
                                                    // Stock and residual are shown rounded to three
                                                    // decimals, for example 1234.56789 becomes 1234.568.
                                                    giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                    residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                                }
                                                boolean relbool=false;
                                                // Only a stored flag of exactly 1 ticks the row's
                                                // sent checkbox. Any other value, including the 0
                                                // from IFNULL, leaves it unticked.
                                                if(recr.getInt("flg_invio_sian")==1){
                                                    relbool=true;
                                                }
                                                double kg=0;
                                                // Only a density strictly between 0 and 99 is used
                                                // as a multiplier. For example, 1000 L at 1.05 gives
                                                // 1050 kg. A value of zero, a negative value or
                                                // anything from 99 upward makes kg equal to the
                                                // litres unchanged.
                                                if(massa>0 && massa<99){
                                                    kg = FXMLDocumentController.util.MyMathRound(qta*massa, 3);
                                                } else {
                                                    kg = qta;  
                                                }
                                                double L = qta;
                                                // The rounding option is read again for each vessel.
                                                // The cast fails if KG_ROUNDUP is missing or is not
                                                // a Boolean.
                                                boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                                                if(KG_ROUNDUP==true){
                                                    // With KG_ROUNDUP on, kg is rounded up after the
                                                    // density step. The three-decimal rounding in the
                                                    // row constructor then runs on the rounded-up value.
                                                    kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                                                }
                                                // Table 1 rows are keyed by vessel id. L is the
                                                // positive litres and kg is the converted value,
                                                // both rounded to three decimals.
                                                lista_1.add(new ColumnTablePoolCompleta(id,prodotto,prodottodescr,
                                                        recr.getString("codice_vaso"),
                                                        recr.getString("descr_vaso"),
                                                        giacenza,
                                                        residuo,
                                                        percigp,
                                                        titolo_alcol_tot, 
                                                        titolo_alcol_pot,
                                                        titolo_alcol_eff,
                                                        null,
                                                        FXMLDocumentController.util.MyMathRound(L, 3),//qta
                                                        FXMLDocumentController.util.MyMathRound(kg, 3),//kg
                                                        relbool,
                                                        "","",null,null,
                                                        cod_prod_mx,
                                                        "","",0,"",
                                                        "","","",
                                                        "","",
                                                        "",
                                                        "",
                                                        altre_varieta,
                                                        capacita
                                                        )
                                                        );
                                            } catch (JSONException ex) {
                                                // A malformed vessel record stops the whole load.
                                                // Rows already added stay in the lists and
                                                // flag_modifica is not set.
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                return;
                                            }
                                        }
                                        // recipienti trovati: la riga di giacenza generica non viene aggiunta
                                        continue;
                                    }
                                    // Fallback when the movement has no vessels: stock is taken
                                    // from the product total. If several rows come back, the last
                                    // one's litres win. If none do, it stays 0.
                                    JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                    double giacenza_back=0;
                                    for (int j = 0; j < ar.length(); j++) {
                                        JSONObject obj = ar.getJSONObject(j);
                                        giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                    }
                                    // The product-level row has no vessel code or description,
                                    // zero residual, no capacity and an unticked sent flag. It
                                    // uses the movement id, not a vessel id, as its key.
                                    lista_1.add(new ColumnTablePoolCompleta(
                                            id_mov,
                                            prodotto,
                                            prodottodescr,
                                            "",
                                            "",
                                            giacenza_back,//rimanenze
                                            0,
                                            percigp,
                                            titolo_alcol_tot, 
                                            titolo_alcol_pot,
                                            titolo_alcol_eff,
                                            null,
                                            FXMLDocumentController.util.MyMathRound(litri, 3),//litri
                                            FXMLDocumentController.util.MyMathRound(qta, 3),//kg
                                            false,//relbool,
                                            "",
                                            "",
                                            null,null,
                                            cod_prod_mx,
                                            "","",0,"",
                                            "","","",
                                            "","",
                                            "", 
                                            "","",0));   
                                }
                            } else if (tipo_mov.equals("C") && prod_stato.equals("I1")) {
                                // If several I1 rows exist, these fields show the last one read.
                                editText_prodotto2.setText(prodotto);
                                editText_prodottodescr2.setText(descrizione);
                                editText_titoloalcoleff2.setText(titolo_alcol_eff);

                                tipoSQL = new ArrayList<>();
                                strSQL = new ArrayList<>();
                                lastID = new ArrayList<>();
                                lastID.add(false);

                                // Same per-vessel query as table 1, filtered by the current
                                // movement id.
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                                        + "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov "
                                        + "FROM gen_vasi_vinari_ana AS a "
                                        + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso "
                                        + "WHERE b.id_mov="+id_mov+" "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                tipoSQL.add("select");

                                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                //esegui request
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                              
                                if (!data_select.contains("#ERR:")) {
                                    //devo mettere i recipienti nella colonna 2
                                    double qta = 0;
                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    if (arrayo.length() > 0) {
                                        for (int k = 0; k < arrayo.length(); k++) {
                                            try {
                                                JSONObject recr = arrayo.getJSONObject(k);
                                                // Unlike table 1, quantities here are used with
                                                // their stored sign.
                                                qta = recr.getDouble("qta_mov");
                                                int id = recr.getInt("id");
                                                JSONArray array = null;
                                                // Same vessel stock rule as for table 1: grouped
                                                // vessels match on wine code, IDO protocol,
                                                // certifying body and IDO date, ungrouped ones match
                                                // on id only.
                                                if(GESTIONE_VASCHE==true){
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("",
                                                            " WHERE (cod_tipo_vino='"+sqlText(prodotto)+"' AND num_prot_ido='"+sqlText(num_prot)+"' AND ente_cert='"+sqlText(ente_cert)+"' AND data_ido='"+sqlText(data_ido)+"' AND id="+id+" AND flg_gruppo='1') OR (id="+id+" AND flg_gruppo='0') "
                                                            + " GROUP BY id ");
                                                } else {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("",
                                                            " WHERE id="+id+" GROUP BY id ");      
                                                }
                                                
                                                double capacita = recr.getDouble("capacita");
                                                double giacenza=0;
                                                double residuo=0;
                                                for(int j=0;j<array.length();j++){
                                                    JSONObject recd = array.getJSONObject(j);
                                                    giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                    residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                                }
                                                boolean relbool=false;
                                                if(recr.getInt("flg_invio_sian")==1){
                                                    relbool=true;
                                                }
                                                
                                                // Same conversion as table 1. A density in the open
                                                // range 0 to 99 multiplies the litres, otherwise kg
                                                // equals litres. For example, 200 L at 0.99 gives
                                                // 198 kg.
                                                double kg=0;
                                                if(massa>0 && massa<99){
                                                    kg = FXMLDocumentController.util.MyMathRound(qta*massa, 3);
                                                } else {
                                                    kg = qta;  
                                                }
                                                double L = qta;
                                                boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                                                if(KG_ROUNDUP==true){
                                                    kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                                                }
                                                // Unlike table 1, this row carries an empty
                                                // other-varieties value.
                                                lista_2.add(new ColumnTablePoolCompleta(id,prodotto,prodottodescr,
                                                        recr.getString("codice_vaso"),
                                                        recr.getString("descr_vaso"),
                                                        giacenza,
                                                        residuo,
                                                        percigp,
                                                        titolo_alcol_tot, 
                                                        titolo_alcol_pot,
                                                        titolo_alcol_eff,
                                                        null,
                                                        FXMLDocumentController.util.MyMathRound(L, 3),//qta
                                                        FXMLDocumentController.util.MyMathRound(kg, 3),//kg
                                                        relbool,
                                                        "","",null,null,
                                                        cod_prod_mx,
                                                        "","",0,"",
                                                        "","","",
                                                        "","",
                                                        "",
                                                        "",
                                                        "",
                                                        capacita
                                                        )
                                                        );
                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                return;
                                            }
                                        }
                                        // recipienti trovati: la riga di giacenza generica non viene aggiunta
                                        continue;
                                    }
                                    // Fallback row for a movement with no vessels. It uses the
                                    // stored movement quantity and the product-level stock.
                                    JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                    double giacenza_back=0;
                                    for (int j = 0; j < ar.length(); j++) {
                                        JSONObject obj = ar.getJSONObject(j);
                                        giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                    }
                                    lista_2.add(new ColumnTablePoolCompleta(
                                            id_mov,
                                            prodotto,
                                            prodottodescr,
                                            "",
                                            "",
                                            giacenza_back,//rimanenze
                                            0,
                                            percigp,
                                            titolo_alcol_tot, 
                                            titolo_alcol_pot,
                                            titolo_alcol_eff,
                                            null,
                                            FXMLDocumentController.util.MyMathRound(litri, 3),//litri
                                            FXMLDocumentController.util.MyMathRound(qta_mov, 3),//kg
                                            false,//relbool,
                                            "",
                                            "",
                                            null,null,
                                            cod_prod_mx,
                                            "","",0,"",
                                            "","","",
                                            "","",
                                            "", 
                                            "","",0));   
                                }
                            } else if (tipo_mov.equals("C") && prod_stato.equals("F")) {
                                // If several F rows exist, these fields show the last one read.
                                editText_prodotto3.setText(prodotto);
                                editText_prodottodescr3.setText(descrizione);
                                editText_titoloalcoleff3.setText(titolo_alcol_eff);

                                tipoSQL = new ArrayList<>();
                                strSQL = new ArrayList<>();
                                lastID = new ArrayList<>();
                                lastID.add(false);
                                // Same per-vessel query, filtered by the current movement id.
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                                        + "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov "
                                        + "FROM gen_vasi_vinari_ana AS a "
                                        + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso "
                                        + "WHERE b.id_mov="+id_mov+" "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                tipoSQL.add("select");

                                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                //esegui request
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                               
                                if (!data_select.contains("#ERR:")) {
                                    //devo mettere i recipienti nella colonna 3
                                    double qta = 0;
                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    if (arrayo.length() > 0) {
                                        for (int k = 0; k < arrayo.length(); k++) {
                                            try {
                                                JSONObject recr = arrayo.getJSONObject(k);
                                                // Stored sign is kept here too, as in table 2.
                                                qta = recr.getDouble("qta_mov");
                                                int id = recr.getInt("id");
                                                JSONArray array = null;
                                                // Same grouped and ungrouped vessel rule as the
                                                // other two tables.
                                                if(GESTIONE_VASCHE==true){
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("",
                                                            " WHERE (cod_tipo_vino='"+sqlText(prodotto)+"' AND num_prot_ido='"+sqlText(num_prot)+"' AND ente_cert='"+sqlText(ente_cert)+"' AND data_ido='"+sqlText(data_ido)+"' AND id="+id+" AND flg_gruppo='1') OR (id="+id+" AND flg_gruppo='0') "
                                                            + " GROUP BY id ");
                                                } else {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("",
                                                            " WHERE id="+id+" GROUP BY id ");      
                                                }
                                                
                                                
                                                double capacita = recr.getDouble("capacita");
                                                
                                                double giacenza=0;
                                                double residuo=0;
                                                for(int j=0;j<array.length();j++){
                                                    JSONObject recd = array.getJSONObject(j);
                                                    giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                    residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                                }
                                                boolean relbool=false;
                                                if(recr.getInt("flg_invio_sian")==1){
                                                    relbool=true;
                                                }
                                                
                                                // Same density rule. For example, 750 L at 1.2 gives
                                                // 900 kg, and a density of 0 keeps 750.
                                                double kg=0;
                                                if(massa>0 && massa<99){
                                                    kg = FXMLDocumentController.util.MyMathRound(qta*massa, 3);
                                                } else {
                                                    kg = qta;  
                                                }
                                                double L = qta;
                                                boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                                                if(KG_ROUNDUP==true){
                                                    kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                                                }
                                                // Table 3 rows are keyed by vessel id with signed
                                                // litres and the converted kg.
                                                lista_3.add(new ColumnTablePoolCompleta(id,prodotto,prodottodescr,
                                                        recr.getString("codice_vaso"),
                                                        recr.getString("descr_vaso"),
                                                        giacenza,
                                                        residuo,
                                                        percigp,
                                                        titolo_alcol_tot, 
                                                        titolo_alcol_pot,
                                                        titolo_alcol_eff,
                                                        null,
                                                        FXMLDocumentController.util.MyMathRound(L, 3),//qta
                                                        FXMLDocumentController.util.MyMathRound(kg, 3),//kg
                                                        relbool,
                                                        "","",null,null,
                                                        cod_prod_mx,
                                                        "","",0,"",
                                                        "","","",
                                                        "","",
                                                        "",
                                                        "",
                                                        "",
                                                        capacita
                                                        )
                                                        );
                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                return;
                                            }
                                        }
                                        // recipienti trovati: la riga di giacenza generica non viene aggiunta
                                        continue;
                                    }
                                    // Fallback row for a movement with no vessels in table 3.
                                    // Stock is again the last litres value returned for the
                                    // product.
                                    JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                    double giacenza_back=0;
                                    for (int j = 0; j < ar.length(); j++) {
                                        JSONObject obj = ar.getJSONObject(j);
                                        giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                    }
                                    lista_3.add(new ColumnTablePoolCompleta(
                                            id_mov,
                                            prodotto,
                                            prodottodescr,
                                            "",
                                            "",
                                            giacenza_back,//rimanenze
                                            0,
                                            percigp,
                                            titolo_alcol_tot, 
                                            titolo_alcol_pot,
                                            titolo_alcol_eff,
                                            null,
                                            FXMLDocumentController.util.MyMathRound(litri, 3),//litri
                                            FXMLDocumentController.util.MyMathRound(qta, 3),//kg
                                            false,//relbool,
                                            "",
                                            "",
                                            null,null,
                                            cod_prod_mx,
                                            "","",0,"",
                                            "","","",
                                            "","",
                                            "", 
                                            "","",0));   
                                }
                            }
                        } catch (JSONException ex) {
                            // A bad field in any movement record ends the load at that point.
                            // Earlier rows stay in the lists and the edit flag is not set.
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }
                    }
                    // Edit mode is switched on only after every movement row has been processed
                    // without an error return.
                    flag_modifica = true;
                } else {
                    // A server error on the movement query is shown as returned. Edit mode stays
                    // off.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    return;
                }
            } else {
                // A server error on the SIAN query stops the load before any movement is read.
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }

        } catch (IOException|URISyntaxException|JSONException ex) {
            // Network, address and JSON failures outside the per-record handlers end up here and
            // are shown by message only.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
            return;
        }
    }
    
}
