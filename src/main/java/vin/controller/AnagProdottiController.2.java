package vin.controller;
import java.util.ArrayList;
import java.util.List;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableCodiceDescrizione;
import vin.Class.ColumnTableSearchComponenteMexal;
import vin.Class.ColumnTableVarieta;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;

public class AnagProdottiController implements Initializable {
   
    
    Sk1SrvCommunicator sk1Comm= new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();
    
    Utility util;
    String data_select="";
    List<String> strSQL;
    List<String> tipoSQL;
    List<Boolean> lastID;
   
        
               
    boolean flag_modifica=false;
    int id_damodif=0;
       
    
    ObservableList<CodiceDescrizione> lista_paeseprov = null;
    
    //Lista Search Articolo Mexal
    ObservableList<ColumnTableSearchComponenteMexal> lista_table_search_art_mexal = null;
    
    
    ObservableList<ColumnTableCodiceDescrizione> lista_table_menzioni = null;
    ObservableList<ColumnTableCodiceDescrizione> lista_table_praticheenologiche = null;
    public static ObservableList<ColumnTableVarieta> lista_table_varieta = null;
    
    ObservableList<ColumnTableCodiceDescrizione> lista_table_paeseprovenienza = null;
    
   
    
    
    @FXML
    ComboBox cmbx_catprod_tipovino;
    @FXML
    ComboBox cmbx_codstatfis_tipovino;
    @FXML
    ComboBox cmbx_classificazione_tipovino;
    @FXML
    ComboBox cmbx_attocert_tipovino;
    @FXML
    ComboBox cmbx_colore_tipovino;
    @FXML
    ComboBox cmbx_biologico_tipovino;
    @FXML
    ComboBox cmbx_codebacchus_tipovino;
    @FXML
    ComboBox cmbx_provenienza_tipovino;
    
    @FXML
    ComboBox cmbx_codzonavit_tipovino;
    
    @FXML
    ComboBox cmbx_codsottozona_tipovino; 
  
    
    @FXML
    TextField editText_descr_tipovino;
    
    @FXML
    TextField editText_codice_tipovino;
    
    @FXML
    TextField editText_annata;
   
    @FXML
    ComboBox cmbx_origineuve_tipovino;
    
    @FXML
    ComboBox editText_codicevigna_tipovino;
    
  
    
    @FXML
    TextField editText_massavol_tipovino;    
       
    @FXML
    TextField editText_annataperc_tipovino; 
    
    @FXML
    TextField editText_volnom_tipovino; 
    
      
       
    @FXML
    TableView<ColumnTableSearchComponenteMexal> table_ricerca_art_mexal;
    
    @FXML
    TableView<ColumnTableCodiceDescrizione> table_menzioni;
    
    @FXML
    TableView<ColumnTableCodiceDescrizione> table_praticheenologiche;
    
    @FXML
    TableView<ColumnTableVarieta> table_varieta;
    
    @FXML
    TableView<ColumnTableCodiceDescrizione> table_paeseprovenienza;
    
    
  
    
     @FXML
    TextField editText_codice_partita_gg_tipovino;
    
    @FXML
    TextField editText_percvinacce;
    
    @FXML
    TextField editText_percraspi;
       
    
    
    String[] listaArtcioloMexal=new String[5];    
            
     @FXML
    TextField editText_coddopigp;
    
    /**
     * Doubles each backslash and each single quote so the value can sit inside a '...' SQL
     * literal, and returns null for null. For example, O'Neil becomes O''Neil and a\b becomes
     * a\\b. Every value embedded in a query string here goes through this first.
     */
    private static String sqlEscape(Object value) {
        if (value == null) {
            return null;
        }
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }
           
    
    
    /**
     * Loads an existing product into the form for editing. It clears the fields, switches to edit
     * mode and locks the code field. It then fills the combos, the text fields and the four code
     * tables, and lists the linked articles. JSON errors anywhere stop the load and show an alert;
     * fields that were already set stay filled.
     */
    public void setProdottoModificaOperazione(String prodotto){
        String codice="";
        try {
            clearCampi();

            // This is set before any query runs, so the controller stays in edit mode even if the
            // load fails later.
            flag_modifica=true;

            // The product code is the lookup key in the WHERE clause, so it cannot be changed
            // while editing.
            editText_codice_tipovino.setEditable(false);
            editText_codice_tipovino.setDisable(true);

            tipoSQL = new ArrayList<>();
            strSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            tipoSQL.add("select");
            // escape the product code before embedding it in the SQL literal
            String prodottoSql = prodotto == null ? null : prodotto.replace("\\", "\\\\").replace("'", "''");
            strSQL.add("SELECT a.altre_raspi,a.altre_vinacce,a.id,a.sian_perc_varieta,a.codice,a.descrizione,a.sian_cat_prodotto,a.sian_cod_stato_fisico,a.sian_annata,a.sian_classificazione,a.sian_atto_certificato,IFNULL(c.codice,'') "
                    + "AS sian_codice_dop_igp,a.sian_percentuale_igp,a.sian_colore,a.sian_biologico,a.sian_cod_ebac,a.sian_origine_uve,a.sian_paese,"
                    + "a.sian_paese_provenienza,a.sian_cod_zona_viticola,a.sian_varieta,a.sian_altre_varieta,a.sian_cod_sottozona,a.sian_cod_vigna,"
                    + "a.sian_menzioni,a.sian_cod_tenore_zuccherino,a.sian_pratiche_eno,a.sian_metodo_pratica_eno,a.sian_massa_volumica,a.sian_annata_percentuale,"
                    + "a.sian_volume_nominale,a.sian_cod_partita_gg_inv,b.descrizione AS sian_descr_origine_uve,c.Descrizione AS sian_descr_codice_dop_igp,d.DESCRIZIONE AS sian_descr_atto_certificato "
                    + "FROM gen_tipo_vino_ana AS a LEFT JOIN sian_t_origineuve AS b ON a.sian_origine_uve=b.codice "
                    + "LEFT JOIN sian_t_dopigp AS c ON a.sian_codice_dop_igp=c.Codice "
                    + "LEFT JOIN sian_t_atto_certificato AS d ON a.sian_atto_certificato=d.CODICE "
                    + "WHERE a.codice='"+prodottoSql+"' "
                    + "AND azienda='"+sqlEscape(FXMLDocumentController.GLOBAL_AZIENDA)+"' "
                    + "AND sotto_az='"+sqlEscape(FXMLDocumentController.GLOBAL_SOTTOAZZ)+"' "
                    + "AND icqrf='"+sqlEscape(FXMLDocumentController.GLOBAL_ICQRF)+"' "
                    + "AND cod_committente='"+sqlEscape(FXMLDocumentController.GLOBAL_CODCOMM)+"'");

            // Builds the request body that is sent after the "dbInteraction#@" prefix. The
            // server's reply is a JSON array of rows on success, or text containing "#ERR:".
            String str = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID,null);

            data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

            
            // Any reply containing "#ERR:" is treated as a failure and shown unchanged in an
            // alert. Only other replies are parsed as JSON.
            if (!data_select.contains("#ERR:")) {

                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);

                
                
                // The query is filtered by product code and by the four global company keys, so
                // normally one row comes back. If more rows come back, each one overwrites the
                // form fields and id_damodif, and the last row wins.
                for (int i = 0; i < arrayJson.length(); i++) {

                    // estrae l'i-esimo record
                    JSONObject rec = arrayJson.getJSONObject(i);
                    // id_damodif is kept for the article query below and for the later save in
                    // edit mode.
                    id_damodif = rec.getInt("id");

                    // An empty stored value selects the first combo item as the default. Otherwise
                    // the stored string itself is selected. The same rule is used for each plain
                    // combo below.
                    if (rec.getString("sian_cat_prodotto").equals("")) {
                        cmbx_catprod_tipovino.getSelectionModel().selectFirst();

                    } else {

                        cmbx_catprod_tipovino.getSelectionModel().select(rec.getString("sian_cat_prodotto"));
                    }

                    
                    codice=rec.getString("codice");
                    
                    // get().toString() is used here instead of getString(), so a JSON null arrives
                    // as the text "null". Both that and an empty value show as "0".
                    String altr_rasp=rec.get("altre_raspi").toString();
                    if(altr_rasp.equals("") || altr_rasp.equals("null")){
                        altr_rasp="0";
                    }
                    
                    String altr_vinacce=rec.get("altre_vinacce").toString();
                    if(altr_vinacce.equals("") || altr_vinacce.equals("null")){
                        altr_vinacce="0";
                    }
                    
                    editText_percraspi.setText(altr_rasp);
                    editText_percvinacce.setText(altr_vinacce);
                    
                    
                    editText_annata.setText(rec.getString("sian_annata"));
                    // getDouble throws JSONException if the column is null or not numeric, and
                    // that ends the whole load through the outer catch.
                    editText_annataperc_tipovino.setText(rec.getDouble("sian_annata_percentuale") + "");
                    editText_codice_tipovino.setText(rec.getString("codice"));
                    editText_descr_tipovino.setText(rec.getString("descrizione"));
                    editText_massavol_tipovino.setText(rec.getDouble("sian_massa_volumica") + "");
                    String giorni=rec.getString("sian_cod_partita_gg_inv");
                    editText_codice_partita_gg_tipovino.setText(giorni);
                    editText_volnom_tipovino.setText(rec.getDouble("sian_volume_nominale") + "");

                    
                    
                    String origine_uve=rec.getString("sian_origine_uve");
                    // The left join gives no description when the code has no match, and that
                    // arrives as the text "null". replace("null","") turns it into an empty
                    // string, so the combo falls back to its first item. It would also remove
                    // "null" from inside a real description.
                    String descr_origine_uve=rec.getString("sian_descr_origine_uve").replace("null", "");
                    
                    if(descr_origine_uve.equals("")){
                        cmbx_origineuve_tipovino.getSelectionModel().selectFirst();
                    
                    }else{
                        // The combo is selected with a new CodiceDescrizione built from the code
                        // and description. Whether this picks an existing item depends on how that
                        // class defines equality.
                        CodiceDescrizione er= new CodiceDescrizione(
                            origine_uve,
                            descr_origine_uve);
                        
                        cmbx_origineuve_tipovino.getSelectionModel().select(er);
                    
                    }
                    
                    String codop=rec.getString("sian_codice_dop_igp");
                    String cod_descrop=rec.getString("sian_descr_codice_dop_igp").replace("null", "");
                    //imposto anche campo text
                    editText_coddopigp.setText(codop);
                                        
                    
                    if(rec.getString("sian_cod_vigna").equals("")){
                        editText_codicevigna_tipovino.getSelectionModel().selectFirst();                    
                    }else {
                        editText_codicevigna_tipovino.getSelectionModel().select(rec.getString("sian_cod_vigna"));
                    }
                    
                    
                    String atto_cert=rec.getString("sian_atto_certificato");
                    String descr_atto_cert=rec.getString("sian_descr_atto_certificato").replace("null", "");
                    
                    if(descr_atto_cert.equals("")){
                        cmbx_attocert_tipovino.getSelectionModel().selectFirst();
                    
                    }else{
                        CodiceDescrizione er= new CodiceDescrizione(
                            atto_cert,
                            descr_atto_cert);
                        
                        cmbx_attocert_tipovino.getSelectionModel().select(er);
                    
                    }
                    
                    
                 
                    if(rec.getString("sian_biologico").equals("")){
                        cmbx_biologico_tipovino.getSelectionModel().selectFirst();
                    }else{
                        cmbx_biologico_tipovino.getSelectionModel().select(rec.getString("sian_biologico"));
                    }
                    
                 
                  
                    
                    if(rec.getString("sian_classificazione").equals("")){
                         cmbx_classificazione_tipovino.getSelectionModel().selectFirst();
                    }else{
                        cmbx_classificazione_tipovino.getSelectionModel().select(rec.getString("sian_classificazione"));
                    }
                    
                    
                    if(rec.getString("sian_cod_ebac").equals("")){
                         cmbx_codebacchus_tipovino.getSelectionModel().selectFirst();
                    }else{
                        cmbx_codebacchus_tipovino.getSelectionModel().select(rec.getString("sian_cod_ebac"));
                    }
                    
                  
                    
                    if(rec.getString("sian_cod_sottozona").equals("")){
                        cmbx_codsottozona_tipovino.getSelectionModel().selectFirst();
                    }else{
                        cmbx_codsottozona_tipovino.getSelectionModel().select(rec.getString("sian_cod_sottozona"));
                    }
                    
                  
                    
                    if(rec.getString("sian_cod_stato_fisico").equals("")){
                      cmbx_codstatfis_tipovino.getSelectionModel().selectFirst();  
                    }else{
                        cmbx_codstatfis_tipovino.getSelectionModel().select(rec.getString("sian_cod_stato_fisico"));
                    }
                    
                    
                    
                    if(rec.getString("sian_cod_zona_viticola").equals("")){
                       cmbx_codzonavit_tipovino.getSelectionModel().selectFirst();   
                    }else{
                        cmbx_codzonavit_tipovino.getSelectionModel().select(rec.getString("sian_cod_zona_viticola"));
                    }
                    
                   
                    
                    if(rec.getString("sian_colore").equals("")){
                       cmbx_colore_tipovino.getSelectionModel().selectFirst(); 
                    }else{
                        cmbx_colore_tipovino.getSelectionModel().select(rec.getString("sian_colore"));
                    }
                    
                    
                    
                    //TABLE MENZIONI
                    if(rec.getString("sian_menzioni").equals("")){
                        // An empty stored list clears the table, so values left from an earlier
                        // load do not stay on screen.
                        lista_table_menzioni.clear();
                        table_menzioni.setItems(lista_table_menzioni);                    
                    }else {
                    
                        lista_table_menzioni.clear();
                        String[] aarrayMenzioni;
                        
                        // Multi-valued fields are stored as one string joined with "|". Split
                        // takes a regex, so the bar is escaped; without the escape, "|" would
                        // match the empty string and break the value into single characters. A
                        // value with no bar becomes a one-element array.
                        if(rec.getString("sian_menzioni").contains("|")){
                            aarrayMenzioni=rec.getString("sian_menzioni").split("\\|");
                        }else{
                            aarrayMenzioni = new String[1];
                            aarrayMenzioni[0]=rec.getString("sian_menzioni");
                        }
                        
                        
                        // One lookup request is sent per stored code, so the table shows codes in
                        // their stored order. A code with no matching row adds nothing, and a
                        // failed request shows an alert and moves on to the next code.
                        for(int p=0; p<aarrayMenzioni.length; p++){
                            
                            // tipoSQL, strSQL and lastID are rebuilt before each request because
                            // they are shared fields that makeStringJsonDB reads as parallel
                            // lists. The i-th type, statement and lastID flag describe the same
                            // statement, so all three must be the same length.
                            tipoSQL = new ArrayList<>();
                            strSQL = new ArrayList<>();
                            lastID = new ArrayList<>();
                            lastID.add(false);
                            strSQL.add("SELECT * FROM sian_t_menzione_tradizionale WHERE codice='"+sqlEscape(aarrayMenzioni[p])+"'");
                            tipoSQL.add("select");
                            

                            // Lookup tables are queried with "OFF", while the product and article
                            // queries use "ON". These are the only two values passed here, and the
                            // call shape is otherwise identical.
                            str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID,null);

                            data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);


                            if (!data_select.contains("#ERR:")) {

                                arrayJson = jsonUtil.strJsonToJSONArray(data_select);

                                for (int j = 0; j < arrayJson.length(); j++) {
                                    try {
                                        // A bad row only shows an alert; the loop keeps going with
                                        // the remaining rows.
                                        JSONObject recp = arrayJson.getJSONObject(j);
                                        lista_table_menzioni.add(
                                                new ColumnTableCodiceDescrizione(
                                                    0,
                                                    recp.getString("codice"),
                                                    recp.getString("descrizione")
                                                )
                                        );

                                    } catch (JSONException ex) {

                                        util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());

                                    }

                                }

                            } else {
                                util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
                            }

                        }//FINE FOR X TABLE MENZIONI                        
                        
                        table_menzioni.setItems(lista_table_menzioni);
                        
                    }
                                        
                    
                    
                                        
                    //TABLE PAESI
                    if(rec.getString("sian_paese_provenienza").equals("")){
                        lista_paeseprov.clear();
                        table_paeseprovenienza.setItems(lista_table_paeseprovenienza);                    
                    }else {
                    
                        lista_paeseprov.clear();
                        
                        String[] aarrayPaeseProvenienza;
                        
                        if(rec.getString("sian_paese_provenienza").contains("|")){
                            aarrayPaeseProvenienza=rec.getString("sian_paese_provenienza").split("\\|");
                        }else{
                            aarrayPaeseProvenienza = new String[1];
                            aarrayPaeseProvenienza[0]=rec.getString("sian_paese_provenienza");
                        }
                        
                        
                        for(int l=0; l<aarrayPaeseProvenienza.length; l++){
                            
                            tipoSQL = new ArrayList<>();
                            strSQL = new ArrayList<>();
                            lastID = new ArrayList<>();
                            lastID.add(false);
                            // Countries are looked up by their ISO 3166-1 numeric code, and the
                            // table shows the code together with the country name.
                            strSQL.add("SELECT * FROM sian_t_paesiiso WHERE iso3166_1_numeric='"+sqlEscape(aarrayPaeseProvenienza[l])+"'");
                            tipoSQL.add("select");
                            

                            str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID,null);

                            data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);


                            if (!data_select.contains("#ERR:")) {

                                arrayJson = jsonUtil.strJsonToJSONArray(data_select);

                                for (int j = 0; j < arrayJson.length(); j++) {
                                    try {
                                        JSONObject recd = arrayJson.getJSONObject(j);
                                        lista_table_paeseprovenienza.add(
                                                new ColumnTableCodiceDescrizione(
                                                    0,
                                                    recd.getString("iso3166_1_numeric"),
                                                    recd.getString("name")
                                                )
                                        );

                                    } catch (JSONException ex) {

                                        util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                                    }

                                }

                            } else {
                                util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
                            }

                        }//FINE FOR X TABLE PROVENIENZA                        
                        
                        table_paeseprovenienza.setItems(lista_table_paeseprovenienza);
                        
                    }
                    
                    
                    
                    
                    
                    //TABLE PRATICHE ENOLOGICHE
                    if(rec.getString("sian_pratiche_eno").equals("")){
                        lista_table_praticheenologiche.clear();
                        table_praticheenologiche.setItems(lista_table_praticheenologiche);                    
                    }else {
                    
                        lista_table_praticheenologiche.clear();
                        
                        String[] aarrayPraticheEno;
                        
                        if(rec.getString("sian_pratiche_eno").contains("|")){
                            aarrayPraticheEno=rec.getString("sian_pratiche_eno").split("\\|");
                        }else{
                            aarrayPraticheEno = new String[1];
                            aarrayPraticheEno[0]=rec.getString("sian_pratiche_eno");
                        }
                        
                        
                        for(int k=0; k<aarrayPraticheEno.length; k++){
                            
                            tipoSQL = new ArrayList<>();
                            strSQL = new ArrayList<>();
                            lastID = new ArrayList<>();
                            lastID.add(false);
                            strSQL.add("SELECT * FROM sian_t_pratiche_enologiche WHERE codice='"+sqlEscape(aarrayPraticheEno[k])+"'");
                            tipoSQL.add("select");
                            

                            str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID,null);

                            data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);


                            if (!data_select.contains("#ERR:")) {

                                arrayJson = jsonUtil.strJsonToJSONArray(data_select);

                                for (int j = 0; j < arrayJson.length(); j++) {
                                    try {
                                        JSONObject rece = arrayJson.getJSONObject(j);
                                        lista_table_praticheenologiche.add(
                                                new ColumnTableCodiceDescrizione(
                                                    0,
                                                    rece.getString("codice"),
                                                    rece.getString("descrizione")
                                                )
                                        );

                                    } catch (JSONException ex) {

                                        util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                                    }

                                }

                            } else {
                                util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
                            }

                        }
                        
                        
                       
                        
                        table_praticheenologiche.setItems(lista_table_praticheenologiche);
                        
                    }
                                        
                    
                    
                    if(rec.getString("sian_paese").equals("")){
                        cmbx_provenienza_tipovino.getSelectionModel().selectFirst();
                    }else{
                        cmbx_provenienza_tipovino.getSelectionModel().select(rec.getString("sian_paese"));
                    }                    
                    
                    //TABLE VARIETA
                    if(rec.getString("sian_varieta").equals("")){
                        lista_table_varieta.clear();
                        table_varieta.setItems(lista_table_varieta);                    
                    }else {
                    
                        lista_table_varieta.clear();
                        String[] aarrayPercVarieta;
                        
                        // The percentage list is split on "|" the same way as the variety codes,
                        // so both arrays keep the stored order and can be indexed together.
                        if(rec.getString("sian_perc_varieta").contains("|")){
                            aarrayPercVarieta=rec.getString("sian_perc_varieta").split("\\|");
                        }else{
                            aarrayPercVarieta = new String[1];
                            aarrayPercVarieta[0]=rec.getString("sian_perc_varieta");
                        }
                        
                        String[] aarrayVarieta;
                        
                        if(rec.getString("sian_varieta").contains("|")){
                            aarrayVarieta=rec.getString("sian_varieta").split("\\|");
                        }else{
                            aarrayVarieta = new String[1];
                            aarrayVarieta[0]=rec.getString("sian_varieta");
                        }
                        
                        for(int d=0; d<aarrayVarieta.length; d++){
                            
                            tipoSQL = new ArrayList<>();
                            strSQL = new ArrayList<>();
                            lastID = new ArrayList<>();                           
                            lastID.add(false);
                            strSQL.add("SELECT * FROM sian_t_varieta WHERE codice='"+sqlEscape(aarrayVarieta[d])+"'");
                            tipoSQL.add("select");
                            

                            str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID,null);

                            data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);


                            if (!data_select.contains("#ERR:")) {

                                arrayJson = jsonUtil.strJsonToJSONArray(data_select);

                                for (int j = 0; j < arrayJson.length(); j++) {
                                    try {
                                        JSONObject recf = arrayJson.getJSONObject(j);                                        
                                        // The percentage is matched to the variety by position:
                                        // the d-th entry of sian_perc_varieta belongs to the d-th
                                        // code of sian_varieta. A comma decimal separator is
                                        // turned into a dot first, so "12,5" parses as 12.5. A
                                        // percentage that still cannot be parsed throws
                                        // NumberFormatException, which neither catch block here
                                        // handles.
                                        lista_table_varieta.add(
                                                new ColumnTableVarieta(                                                    
                                                    recf.getString("codice"),
                                                    recf.getString("descrizione"),
                                                    Double.parseDouble(aarrayPercVarieta[d].replace(",","."))
                                                )
                                        );

                                    } catch (JSONException ex) {

                                        util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                                    }

                                }

                            } else {
                                util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
                            }

                        }//FINE FOR X TABLE Varieta
                                                                        
                        
                        table_varieta.setItems(lista_table_varieta);
                        
                    }
                                        
                    
                                    
                    // Linked articles are fetched by id_damodif, so this must run after the
                    // product row has given a value to that field.
                    tipoSQL = new ArrayList<>();
                    strSQL = new ArrayList<>();
                    lastID = new ArrayList<>();
                    lastID.add(false);
                    tipoSQL.add("select");
                    strSQL.add("SELECT * "
                            + "FROM gen_tipo_vino_ana_mx "
                            + "WHERE id_tipo_vino_ana="+id_damodif+" "
                            + "AND azienda='"+sqlEscape(FXMLDocumentController.GLOBAL_AZIENDA)+"' "
                            + "AND sotto_az='"+sqlEscape(FXMLDocumentController.GLOBAL_SOTTOAZZ)+"' "
                            + "AND icqrf='"+sqlEscape(FXMLDocumentController.GLOBAL_ICQRF)+"' "
                            + "AND cod_committente='"+sqlEscape(FXMLDocumentController.GLOBAL_CODCOMM)+"'");

                    str = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID,null);

                    data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
                    
                    if (!data_select.contains("#ERR:")) {

                        JSONArray arrayJso = jsonUtil.strJsonToJSONArray(data_select);                    
                        
                        // Rebuilt for each product row; after the loop it holds the fields of the
                        // last article row returned.
                        listaArtcioloMexal = new String[5];

                        for (int j = 0; j < arrayJso.length(); j++) {

                            // estrae l'i-esimo record
                            JSONObject recd = arrayJso.getJSONObject(j);                        
                            
                            listaArtcioloMexal[0]=recd.getString("codice");                        
                            listaArtcioloMexal[1]=recd.getString("descrizione");                        
                            listaArtcioloMexal[2]=recd.getString("iva");
                            listaArtcioloMexal[3]=recd.getString("um");
                            listaArtcioloMexal[4]=recd.getString("cod_alternativo");
                            
                            
                            // Each linked article is appended with a fixed last argument of "0".
                            // The list is not cleared first in this method.
                            lista_table_search_art_mexal.add(
                                new ColumnTableSearchComponenteMexal(
                                    recd.getString("descrizione"), 
                                        recd.getString("codice"), 
                                        recd.getString("iva"), 
                                        recd.getString("um"), 
                                        recd.getString("cod_alternativo"),
                                        "0"
                                )
                            );

                        }


                        // The table shows whatever is in the list, including any rows that were
                        // already there before this load.
                        table_ricerca_art_mexal.setItems(lista_table_search_art_mexal);


                    } else {
                        util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);

                    } 
                    
                    
                }

                //fine for
            } else {

                util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);

            }
        } catch (JSONException ex) {
            util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
        }
        
    }
    
    
    
   
}
