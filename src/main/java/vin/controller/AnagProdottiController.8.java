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
import vin.Class.ColumnTableTipoVinoAna;
import vin.Class.ColumnTableVarieta;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;

/**
 * FXML Controller class
 */
public class AnagProdottiController implements Initializable {
    
    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();
    Utility util;
    
    String data_select = "";
    List<String> strSQL;
    List<String> tipoSQL;
    List<Boolean> lastID;
    
    boolean flag_modifica = false;
    
    int id_damodif = 0;
    
    ObservableList<CodiceDescrizione> lista_paeseprov = null;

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
    TableView<vin.Class.ColumnTableTipoVinoAna> table_tipo_vino_ana;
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

    ObservableList<ColumnTableSearchComponenteMexal> lista_table_search_art_mexal = null;
 
    ObservableList<ColumnTableCodiceDescrizione> lista_table_menzioni = null;
    ObservableList<ColumnTableCodiceDescrizione> lista_table_praticheenologiche = null;
    public static ObservableList<ColumnTableVarieta> lista_table_varieta = null;
    ObservableList<ColumnTableCodiceDescrizione> lista_table_paeseprovenienza = null;
    
    @FXML
    TextField editText_percvinacce;
    @FXML
    TextField editText_percraspi;
    @FXML
    TextField editText_coddopigp;

    String[] listaArtcioloMexal = new String[5];
    
    private void modificaTipoVino(){
        int id_remove = table_tipo_vino_ana.getSelectionModel().getSelectedIndex();
        if (id_remove == -1) return;
        try {
            clearCampi();
            flag_modifica = true;
            editText_codice_tipovino.setEditable(false);
            editText_codice_tipovino.setDisable(true);
            ColumnTableTipoVinoAna lst = table_tipo_vino_ana.getSelectionModel().getSelectedItem();
            tipoSQL = new ArrayList<>();
            strSQL = new ArrayList<>();
            lastID = new ArrayList<>(); lastID.add(false);
            tipoSQL.add("select");
            String codice = "";
            strSQL.add("SELECT a.altre_raspi,a.altre_vinacce,a.id,a.sian_perc_varieta,a.codice,a.descrizione,a.sian_cat_prodotto,a.sian_cod_stato_fisico,a.sian_annata,a.sian_classificazione,a.sian_atto_certificato,IFNULL(c.codice,'') AS sian_codice_dop_igp,a.sian_percentuale_igp,a.sian_colore,a.sian_biologico,a.sian_cod_ebac,a.sian_origine_uve,a.sian_paese,a.sian_paese_provenienza,a.sian_cod_zona_viticola,a.sian_varieta,a.sian_altre_varieta,a.sian_cod_sottozona,a.sian_cod_vigna,a.sian_menzioni,a.sian_cod_tenore_zuccherino,a.sian_pratiche_eno,a.sian_metodo_pratica_eno,a.sian_massa_volumica,a.sian_annata_percentuale,a.sian_volume_nominale,a.sian_cod_partita_gg_inv,b.descrizione AS sian_descr_origine_uve,c.Descrizione AS sian_descr_codice_dop_igp,d.DESCRIZIONE AS sian_descr_atto_certificato FROM gen_tipo_vino_ana AS a LEFT JOIN sian_t_origineuve AS b ON a.sian_origine_uve=b.codice LEFT JOIN sian_t_dopigp AS c ON a.sian_codice_dop_igp=c.Codice LEFT JOIN sian_t_atto_certificato AS d ON a.sian_atto_certificato=d.CODICE "
                    + "WHERE id="+lst.getColumn_id()+" AND azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' AND sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' AND icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' AND cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"'");
            String str = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
            this.data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str); 
            if(!this.data_select.contains("#ERR:")){
                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);  
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    
                    id_damodif = rec.getInt("id");
                    
                    
                    //CATEGORIA PRODOTTO
                    if(rec.getString("sian_cat_prodotto").equals("")){
                        this.cmbx_catprod_tipovino.getSelectionModel().selectFirst();
                    }else{
                        this.cmbx_catprod_tipovino.getSelectionModel().select(rec.getString("sian_cat_prodotto"));
                    }
                    
                    codice = rec.getString("codice");
                    
                    String altr_rasp = rec.get("altre_raspi").toString();
                    if(altr_rasp.equals("") || altr_rasp.equals("null")) altr_rasp = "0";
                    String altr_vinacce = rec.get("altre_vinacce").toString();
                    if(altr_vinacce.equals("") || altr_vinacce.equals("null")) altr_vinacce = "0";   
                    this.editText_percraspi.setText(altr_rasp);
                    this.editText_percvinacce.setText(altr_vinacce);
                                        
                    //ANNATA
                    this.editText_annata.setText(rec.getString("sian_annata"));               
                    
                    //ANNATA PERCENTUALE
                    this.editText_annataperc_tipovino.setText(rec.getDouble("sian_annata_percentuale")+"");

                    //CODICE
                    this.editText_codice_tipovino.setText(rec.getString("codice"));               

                    //DESCRIZIONE
                    this.editText_descr_tipovino.setText(rec.getString("descrizione"));  

                    //MASSA VOLUMICA
                    this.editText_massavol_tipovino.setText(rec.getDouble("sian_massa_volumica")+"");  

                    //CODICE PARTITA GG
                    String giorni = rec.getString("sian_cod_partita_gg_inv");
                    this.editText_codice_partita_gg_tipovino.setText(giorni); 

                    //VOLUME NOMINALE
                    this.editText_volnom_tipovino.setText(rec.getDouble("sian_volume_nominale")+"");  

                    //ORIGINE UVE
                    String origine_uve = rec.getString("sian_origine_uve");
                    String descr_origine_uve = rec.getString("sian_descr_origine_uve").replace("null", "");
                    if(descr_origine_uve.equals("")){
                        this.cmbx_origineuve_tipovino.getSelectionModel().selectFirst();
                    }else{
                        CodiceDescrizione er = new CodiceDescrizione(origine_uve, descr_origine_uve);
                        this.cmbx_origineuve_tipovino.getSelectionModel().select(er);
                    }
                    
                    //CODICE DOP IGP
                    String codop = rec.getString("sian_codice_dop_igp");
                    rec.getString("sian_descr_codice_dop_igp").replace("null", "");
                    this.editText_coddopigp.setText(codop);

                    //CODICE VIGNA
                    if(rec.getString("sian_cod_vigna").equals("")){
                        this.editText_codicevigna_tipovino.getSelectionModel().selectFirst();
                    }else{
                        this.editText_codicevigna_tipovino.getSelectionModel().select(rec.getString("sian_cod_vigna"));
                    }
                    
                    //ATTO CERTIFICATO
                    String atto_cert = rec.getString("sian_atto_certificato");
                    String descr_atto_cert = rec.getString("sian_descr_atto_certificato").replace("null", "");
                    if(descr_atto_cert.equals("")){
                        this.cmbx_attocert_tipovino.getSelectionModel().selectFirst();
                    }else{
                        CodiceDescrizione er = new CodiceDescrizione(atto_cert, descr_atto_cert);
                        this.cmbx_attocert_tipovino.getSelectionModel().select(er);
                    }                    
                    
                    // BIOLOGICO
                    if(rec.getString("sian_biologico").equals("")){
                        this.cmbx_biologico_tipovino.getSelectionModel().selectFirst();
                    }else{
                        this.cmbx_biologico_tipovino.getSelectionModel().select(rec.getString("sian_biologico"));
                    }
                    
                    // CLASSIFICAZIONE
                    if(rec.getString("sian_classificazione").equals("")){
                        this.cmbx_classificazione_tipovino.getSelectionModel().selectFirst();
                    }else{
                        this.cmbx_classificazione_tipovino.getSelectionModel().select(rec.getString("sian_classificazione"));
                    }
                    
                    // CODICE EBAC
                    if(rec.getString("sian_cod_ebac").equals("")){
                        this.cmbx_codebacchus_tipovino.getSelectionModel().selectFirst();
                    }else{
                        this.cmbx_codebacchus_tipovino.getSelectionModel().select(rec.getString("sian_cod_ebac"));
                    }
                    
                    // CODICE SOTTOZONA
                    if(rec.getString("sian_cod_sottozona").equals("")){
                        this.cmbx_codsottozona_tipovino.getSelectionModel().selectFirst();
                    }else{
                        this.cmbx_codsottozona_tipovino.getSelectionModel().select(rec.getString("sian_cod_sottozona"));
                    }
                    
                    // CODICE STATO FISICO
                    if(rec.getString("sian_cod_stato_fisico").equals("")){
                        this.cmbx_codstatfis_tipovino.getSelectionModel().selectFirst();
                    }else{
                        this.cmbx_codstatfis_tipovino.getSelectionModel().select(rec.getString("sian_cod_stato_fisico"));
                    }   
                    
                    // CODICE ZONA VITICOLA
                    if(rec.getString("sian_cod_zona_viticola").equals("")){
                        this.cmbx_codzonavit_tipovino.getSelectionModel().selectFirst();
                    }else{
                        this.cmbx_codzonavit_tipovino.getSelectionModel().select(rec.getString("sian_cod_zona_viticola"));
                    }      
                    
                    // COLORE
                    if(rec.getString("sian_colore").equals("")){
                        this.cmbx_colore_tipovino.getSelectionModel().selectFirst();
                    }else{
                        this.cmbx_colore_tipovino.getSelectionModel().select(rec.getString("sian_colore"));
                    }         
                    
                    //Menzioni
                    if(rec.getString("sian_menzioni").equals("")){
                        this.lista_table_menzioni.clear();
                        this.table_menzioni.setItems(this.lista_table_menzioni);
                    }else{
                        this.lista_table_menzioni.clear();
                        String[] aarrayMenzioni;
                        if(rec.getString("sian_menzioni").contains("|")){
                            aarrayMenzioni = rec.getString("sian_menzioni").split("\\|");      
                        }else{
                            aarrayMenzioni = new String[1];
                            aarrayMenzioni[0] = rec.getString("sian_menzioni");  
                        }
                        for (int p = 0; p < aarrayMenzioni.length; p++) {
                            tipoSQL = new ArrayList<>(); 
                            strSQL = new ArrayList<>();
                            lastID = new ArrayList<>(); lastID.add(false);                            
                            strSQL.add("SELECT * FROM sian_t_menzione_tradizionale WHERE codice='"+aarrayMenzioni[p]+"'");
                            tipoSQL.add("select");    
                            str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                            this.data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str); 
                            if(!this.data_select.contains("#ERR:")){
                                arrayJson = jsonUtil.strJsonToJSONArray(data_select);  
                                for (int j = 0; j < arrayJson.length(); j++) {
                                    try {
                                        JSONObject recp = arrayJson.getJSONObject(j);
                                        this.lista_table_menzioni.add(new ColumnTableCodiceDescrizione(0, recp.getString("codice"), recp.getString("descrizione")));
                                    } catch (JSONException ex) {
                                        this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                    }
                                }
                            }else{
                                this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", this.data_select);
                            } 
                        }
                        this.table_menzioni.setItems(this.lista_table_menzioni);
                    }        
                    
                    //Paesi provenienza
                    if(rec.getString("sian_paese_provenienza").equals("")){
                        this.lista_table_paeseprovenienza.clear();
                        this.table_paeseprovenienza.setItems(this.lista_table_paeseprovenienza);
                    }else{
                        this.lista_table_paeseprovenienza.clear();
                        String[] aarrayPaeseProvenienza;
                        if(rec.getString("sian_paese_provenienza").contains("|")){
                            aarrayPaeseProvenienza = rec.getString("sian_paese_provenienza").split("\\|");      
                        }else{
                            aarrayPaeseProvenienza = new String[1];
                            aarrayPaeseProvenienza[0] = rec.getString("sian_paese_provenienza");  
                        }
                        for (int l = 0; l < aarrayPaeseProvenienza.length; l++) {
                            tipoSQL = new ArrayList<>(); 
                            strSQL = new ArrayList<>();
                            lastID = new ArrayList<>(); lastID.add(false);                            
                            strSQL.add("SELECT * FROM sian_t_paesiiso WHERE iso3166_1_numeric='"+aarrayPaeseProvenienza[l]+"'");
                            tipoSQL.add("select");    
                            str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                            this.data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str); 
                            if(!this.data_select.contains("#ERR:")){
                                arrayJson = jsonUtil.strJsonToJSONArray(data_select);  
                                for (int j = 0; j < arrayJson.length(); j++) {
                                    try {
                                        JSONObject recd = arrayJson.getJSONObject(j);
                                        this.lista_table_paeseprovenienza.add(new ColumnTableCodiceDescrizione(0, recd.getString("iso3166_1_numeric"), recd.getString("name")));
                                    } catch (JSONException ex) {
                                        this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                    }
                                }
                            }else{
                                this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", this.data_select);
                            } 
                        }
                        this.table_paeseprovenienza.setItems(this.lista_table_paeseprovenienza);
                    } 
                    
                    //Pratiche enologiche
                    if(rec.getString("sian_pratiche_eno").equals("")){
                        this.lista_table_praticheenologiche.clear();
                        this.table_praticheenologiche.setItems(this.lista_table_praticheenologiche);
                    }else{
                        this.lista_table_praticheenologiche.clear();
                        String[] aarrayPraticheEno;
                        if(rec.getString("sian_pratiche_eno").contains("|")){
                            aarrayPraticheEno = rec.getString("sian_pratiche_eno").split("\\|");      
                        }else{
                            aarrayPraticheEno = new String[1];
                            aarrayPraticheEno[0] = rec.getString("sian_pratiche_eno");  
                        }
                        for (int k = 0; k < aarrayPraticheEno.length; k++) {
                            tipoSQL = new ArrayList<>(); 
                            strSQL = new ArrayList<>();
                            lastID = new ArrayList<>(); lastID.add(false);                            
                            strSQL.add("SELECT * FROM sian_t_pratiche_enologiche WHERE codice='"+aarrayPraticheEno[k]+"'");
                            tipoSQL.add("select");    
                            str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                            this.data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str); 
                            if(!this.data_select.contains("#ERR:")){
                                arrayJson = jsonUtil.strJsonToJSONArray(data_select);  
                                for (int j = 0; j < arrayJson.length(); j++) {
                                    try {
                                        JSONObject rece = arrayJson.getJSONObject(j);
                                        this.lista_table_praticheenologiche.add(new ColumnTableCodiceDescrizione(0, rece.getString("codice"), rece.getString("descrizione")));
                                    } catch (JSONException ex) {
                                        this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                    }
                                }
                            }else{
                                this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", this.data_select);
                            } 
                        }
                        this.table_praticheenologiche.setItems(this.lista_table_praticheenologiche);
                    }   
                    
                    //Paese provenienza
                    if(rec.getString("sian_paese").equals("")){
                        this.cmbx_provenienza_tipovino.getSelectionModel().selectFirst();
                    }else{
                        this.cmbx_provenienza_tipovino.getSelectionModel().select(rec.getString("sian_paese"));
                    }     
                    
                    //Varietà
                    if(rec.getString("sian_varieta").equals("")){
                        this.lista_table_varieta.clear();
                        this.table_varieta.setItems(this.lista_table_varieta);
                    }else{
                        this.lista_table_varieta.clear();
                        String[] aarrayPercVarieta;
                        if(rec.getString("sian_perc_varieta").contains("|")){
                            aarrayPercVarieta = rec.getString("sian_perc_varieta").split("\\|");      
                        }else{
                            aarrayPercVarieta = new String[1];
                            aarrayPercVarieta[0] = rec.getString("sian_perc_varieta");  
                        }
                        String[] aarrayVarieta;
                        if(rec.getString("sian_varieta").contains("|")){
                            aarrayVarieta = rec.getString("sian_varieta").split("\\|");      
                        }else{
                            aarrayVarieta = new String[1];
                            aarrayVarieta[0] = rec.getString("sian_varieta");  
                        }
                        for (int d = 0; d < aarrayVarieta.length; d++) {
                            tipoSQL = new ArrayList<>(); 
                            strSQL = new ArrayList<>();
                            lastID = new ArrayList<>(); lastID.add(false);                            
                            strSQL.add("SELECT * FROM sian_t_varieta WHERE codice='"+aarrayVarieta[d]+"'");
                            tipoSQL.add("select");    
                            str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                            this.data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str); 
                            if(!this.data_select.contains("#ERR:")){
                                arrayJson = jsonUtil.strJsonToJSONArray(data_select);  
                                for (int j = 0; j < arrayJson.length(); j++) {
                                    try {
                                        JSONObject recf = arrayJson.getJSONObject(j);
                                        this.lista_table_varieta.add(new ColumnTableVarieta(recf.getString("codice"), recf.getString("descrizione"), Double.parseDouble(aarrayPercVarieta[d].replace(",", "."))));
                                    } catch (JSONException ex) {
                                        this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                    }
                                }
                            }else{
                                this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", this.data_select);
                            } 
                        }
                        this.table_varieta.setItems(this.lista_table_varieta);
                    }  
                    
                    //Articoli mexal collegati
                    tipoSQL = new ArrayList<>(); 
                    strSQL = new ArrayList<>();
                    lastID = new ArrayList<>(); lastID.add(false);
                    tipoSQL.add("select");
                    strSQL.add("SELECT * FROM gen_tipo_vino_ana_mx WHERE id_tipo_vino_ana="+this.id_damodif+" AND azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' AND sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' AND icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' AND cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"'");
                    str = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
                    this.data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str); 
                    if(!this.data_select.contains("#ERR:")){
                        JSONArray arrayJso = jsonUtil.strJsonToJSONArray(data_select);  
                        this.listaArtcioloMexal = new String[5];
                        for (int j = 0; j < arrayJso.length(); j++) {
                            JSONObject recd = arrayJso.getJSONObject(j);
                            this.listaArtcioloMexal[0] = recd.getString("codice");
                            this.listaArtcioloMexal[1] = recd.getString("descrizione");
                            this.listaArtcioloMexal[2] = recd.getString("iva");
                            this.listaArtcioloMexal[3] = recd.getString("um");
                            this.listaArtcioloMexal[4] = recd.getString("cod_alternativo");

                            this.lista_table_search_art_mexal.add(new ColumnTableSearchComponenteMexal(recd.getString("descrizione"), recd.getString("codice"), recd.getString("iva"), recd.getString("um"), recd.getString("cod_alternativo"),"0"));
                            
                        }
                        this.table_ricerca_art_mexal.setItems(this.lista_table_search_art_mexal);                    
                    }else{
                        this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", this.data_select);
                    }
                }
            }else{
                this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", this.data_select);
            }
        } catch (JSONException ex) {
            this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }  
    }
}
