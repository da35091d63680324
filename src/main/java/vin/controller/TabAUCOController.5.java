package vin.controller;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTablePoolCompleta;
import vin.Uility.SQLutil;

public class TabAUCOController implements Initializable{

    @FXML
    public CheckBox check_idSian_au;
    
    List<String> docsMX = null;

    SQLutil sqlUtil = new SQLutil();
    
    /**
     * Integer.MAX_VALUE means no MX id has been read. It is passed as-is to the c_operazioni
     * insert when nothing is being edited.
     */
    int mx_id = Integer.MAX_VALUE;
    
    public ObservableList<ColumnTablePoolCompleta> lista_vasca_au = FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolCompleta> lista_lotto_au = FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolCompleta> lista_kg_au = FXCollections.observableArrayList();
    
    public boolean flag_modifica = false;
    
    
    boolean controlIfChangeDate = false;
    
    
    /**
     * Builds one batch that replaces or creates an AU operation: an optional DELETE of the old
     * row, the c_operazioni insert, its movements for kg, tank and lot rows, the SIAN id update
     * and the MX document links. The batch is sent to the server in a single request. Any lookup
     * error in the kg or tank loops ends the method before anything is sent.
     */
    private void insert_update(String data_oper,String sigla,String serie,String numero
                               ,int id_oper,String codice_esonero_deroga,String data_docgiust
                               ,String num_docgiust,String note,String mx_doc_rag_soc
                               ,String mx_doc_indirizzo,String mx_doc_localita,String mx_doc_cap
                               ,String mx_doc_provincia,String mx_doc_codfiscale,String mx_doc_piva
                               ,String mx_doc_pergiu,String mx_doc_clifor) throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {

        HashMap map = FXMLDocumentController.util.getParameters();
        
        boolean sostanzaSIAN = Boolean.parseBoolean(map.get("SIAN_INVIO_VASI").toString());
        
        int iteratorProdotto=0;
        
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String sqlJson = "";
        String data_select = "";
                
        String[][] tipo_ins = null;
        String[][] valore = null;
        int iterator = 0;
        
        
        
        
        tipoSQL = new ArrayList<>();
        strSQL = new ArrayList<>();
        lenghtBidimensionalArray = new ArrayList<>();
        lastID = new ArrayList<>();
                    
        HashMap map2 = FXMLDocumentController.util.getParameters();

        String h = "";

        String mx_art = "";


        String mx_doc_sigla = sigla;
        String mx_doc_ser = serie;
        String mx_doc_num = numero;
        String mx_doc_causale = "";
        String mx_doc_magazzino = "";
        String mx_doc_cli_cognome = "";
        String mx_doc_cli_cod_iso = "";
        String mx_doc_cli_nome = "";
        String mx_doc_cli_ragsoc = mx_doc_rag_soc;
        String mx_doc_cli_indirizzo = mx_doc_indirizzo;
        String mx_doc_cli_cap = mx_doc_cap;
        String mx_doc_cli_cod_istat = "";
        String mx_doc_cli_cod_fiscale = mx_doc_codfiscale;
        String mx_doc_cli_piva = mx_doc_piva;
        String mx_doc_cli_pers_giuridica = mx_doc_pergiu;
        String mx_doc_cli_tipo = "F";
        String mx_doc_cli_note = "";
        String invio_sian_data = "";
        String invio_sian_id = "";
        String mx_doc_data = "";
        double mx_doc_cali = 0;
        
        
        int controllocheckid;


        // When editing, the stored operation is read first so that its MX, customer and SIAN
        // fields survive the DELETE and re-insert below. Only the last record returned is kept.
        if (flag_modifica) {
            
            lastID.add(false);
            tipoSQL.add("select");
            strSQL.add("SELECT mx_id,IF(mx_doc_data='0000-00-00',null,mx_doc_data) AS mx_doc_data,IF(ISNULL(cali),0,cali) AS cali,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_magazzino,mx_doc_clifor,mx_doc_cli_nome,mx_doc_cli_ragsoc,mx_doc_cli_indirizzo,mx_doc_cli_cap,mx_doc_cli_cod_istat,mx_doc_cli_cognome,mx_doc_cli_cod_iso,mx_doc_cli_cod_fiscale,mx_doc_cli_piva,mx_doc_cli_pers_giuridica,mx_doc_cli_note,mx_doc_cli_tipo,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data,invio_sian_id FROM c_operazioni WHERE id=" + id_oper);
            sqlJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + sqlJson);
            // in caso di errore termino la procedura
            if (data_select.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }

            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            // ciclo i record specifici trovati
            for (int i = 0; i < arrayJson.length(); i++) {

                JSONObject rec = arrayJson.getJSONObject(i);

                // A null mx_id becomes Integer.MAX_VALUE, the same value the field starts with, so
                // "no MX link" has a single value when it is written back into the new
                // c_operazioni row.
                mx_id = Integer.parseInt(rec.get("mx_id").toString().replace("null", "2147483647"));

                mx_doc_causale = rec.getInt("mx_doc_causale") + "";

                mx_doc_cali = rec.getDouble("cali");

                mx_doc_magazzino = rec.getInt("mx_doc_magazzino") + "";

                mx_doc_clifor = rec.getString("mx_doc_clifor").replace("null", "") + "";

                mx_doc_cli_cognome = rec.getString("mx_doc_cli_cognome").replace("null", "") + "";

                mx_doc_cli_nome = rec.getString("mx_doc_cli_nome").replace("null", "") + "";

                mx_doc_cli_ragsoc = rec.getString("mx_doc_cli_ragsoc").replace("null", "") + "";

                mx_doc_cli_indirizzo = rec.getString("mx_doc_cli_indirizzo").replace("null", "") + "";

                mx_doc_cli_cap = rec.getString("mx_doc_cli_cap").replace("null", "") + "";

                mx_doc_cli_cod_istat = rec.getString("mx_doc_cli_cod_istat").replace("null", "") + "";

                mx_doc_cli_cod_iso = rec.getString("mx_doc_cli_cod_iso").replace("null", "") + "";

                mx_doc_cli_cod_fiscale = rec.getString("mx_doc_cli_cod_fiscale").replace("null", "") + "";

                mx_doc_cli_piva = rec.getString("mx_doc_cli_piva").replace("null", "") + "";

                mx_doc_cli_pers_giuridica = rec.getString("mx_doc_cli_pers_giuridica").replace("null", "") + "";

                mx_doc_cli_note = rec.getString("mx_doc_cli_note").replace("null", "") + "";

                mx_doc_cli_tipo = rec.getString("mx_doc_cli_tipo").replace("null", "") + "";

                invio_sian_data = rec.getString("invio_sian_data").replace("null", "") + "";
                
                mx_doc_data = rec.getString("mx_doc_data").replace("null", "") + "";
                
                // An empty SIAN date is stored back as the zero date that the SELECT turned into
                // null.
                if(invio_sian_data.equals("")){
                    invio_sian_data="0000-00-00";
                }

                invio_sian_id = rec.getInt("invio_sian_id") + "";
                
            }
        }
        
        // The lists are rebuilt here so the read-only SELECT above is not sent again with the
        // write batch.
        tipoSQL = new ArrayList<>();
        strSQL = new ArrayList<>();
        lenghtBidimensionalArray = new ArrayList<>();
        lastID = new ArrayList<>();
        
        controllocheckid = 0;
        // The label text must parse as an integer, otherwise NumberFormatException is thrown. A
        // positive value reserves one extra row for the SIAN update.
        if (Integer.parseInt(this.check_idSian_au.getText()) > 0) {
            controllocheckid = 1;
        }
        
        
        int ff=2;
        
        if(flag_modifica){
            ff=3;
        }
        
        // ogni documento MX occupa due righe della matrice
        int val = ff + (this.lista_lotto_au.size() * 3) + (this.lista_vasca_au.size() * 3) + this.lista_kg_au.size() + (this.docsMX.size() * 2)+controllocheckid;

        tipo_ins = new String[val][35];
        valore = new String[val][35];
        
        if(flag_modifica){
            // The DELETE comes before the insert so the operation is recreated with a new id. It
            // takes a matrix row with no bound values, like the other plain-SQL statements.
            strSQL.add("DELETE FROM c_operazioni WHERE id="+id_oper);
            tipoSQL.add("delete");
            lastID.add(false);

            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            lenghtBidimensionalArray.add(0);
            iterator++;
        }
        
        String val2 = "";
        
        val2="AU";

        // INSERISCO NELLA TABELLE C_OPERAZIONI 
        sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ ,
                FXMLDocumentController.GLOBAL_ICQRF,val2,data_oper, "0",
                sigla, serie, numero, mx_doc_causale, mx_doc_magazzino,
                mx_doc_clifor,mx_doc_cli_cognome,mx_doc_cli_nome,
                mx_doc_cli_ragsoc,mx_doc_cli_indirizzo,mx_doc_cli_cap,
                mx_doc_cli_cod_istat,mx_doc_cli_cod_iso,mx_doc_cli_cod_fiscale,
                mx_doc_cli_piva,mx_doc_cli_pers_giuridica,mx_doc_cli_note,
                mx_doc_cli_tipo,"", "", "0", FXMLDocumentController.GLOBAL_CODCOMM, codice_esonero_deroga, note, "1",
                "",data_docgiust, num_docgiust,String.valueOf(mx_id));
        
        strSQL.addAll(sqlUtil.strSQL);
        tipoSQL.addAll(sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
        lastID.addAll(sqlUtil.lastID);
        
        // sqlUtil holds only the statement built by its last call. Its lists must be copied into
        // the batch right after each insert_ call, before the next call replaces them.
        tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);

        iterator++;

        lastID.add(false);
        tipoSQL.add("insert");
        // The server evaluates @id_oper from the c_operazioni insert just before it. Every
        // movement and MX link below refers to it, so this must stay directly after that insert.
        strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator++;
        
        // lavoro sulla tabella c_movimenti
        
        // controllo da kg su
        if (this.lista_kg_au.size() > 0) {
            // kg rows write only a movement, with no SET @id_mov and no tank link. Rows whose unit
            // is neither kg nor g are skipped without any message, which leaves their reserved
            // rows unused.
            for (int i = 0; i < this.lista_kg_au.size(); i++) {

                String prodotto = lista_kg_au.get(i).getColumn_prodotto();

                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);

                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

                String cod_prod_mx = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto);

                String res = FXMLDocumentController.ricerca.getSianAnaProdotto(lista_kg_au.get(i).getColumn_prodotto());
                if (res.contains("#ERR")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res.toString());
                    return;
                }
                JSONArray array = FXMLDocumentController.jsonUtil.strJsonToJSONArray(res);
                String stato_fisico = "";
                String volumeNominale = "";
                String massaVolumica = "";

                // If the lookup returns more than one record, only the last one is used. If it
                // returns none, the strings stay empty and fall back to "0.0" below.
                for (int j = 0; j < array.length(); j++) {
                    JSONObject obj = array.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    volumeNominale = String.valueOf(obj.getDouble("sian_volume_nominale"));
                    massaVolumica = String.valueOf(obj.getDouble("sian_massa_volumica"));
                    mx_art = obj.getString("mx_art");
                }

                if (volumeNominale.equals("") || volumeNominale.equals("null")) {
                    volumeNominale = "0.0";
                }

                if (massaVolumica.equals("0.0") || massaVolumica.equals("") || massaVolumica.equals("null")) {
                    massaVolumica = "0.0";
                }

                String tenore = "";

                // se il tenore non è nullo
                if (lista_kg_au.get(i).getColumn_tenorezucchero() != null) {
                    tenore = lista_kg_au.get(i).getColumn_tenorezucchero().getCodice();
                }

                // lavoro solo con prodotti in kg o g
                if (um.toLowerCase().equals("kg") || um.toLowerCase().equals("g")) {
                    
                    sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper",
                            "S", prodotto, "", "", "","0.0", -1.0*lista_kg_au.get(i).getColumn_qtaKg() + "", -1.0*lista_kg_au.get(i).getColumn_qtaKg() + "", stato_fisico,
                            FXMLDocumentController.GLOBAL_ICQRF, "B", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, lista_kg_au.get(i).getColumn_gginvecchiamento(),
                            lista_kg_au.get(i).getColumn_percigp(), lista_kg_au.get(i).getColumn_titoloalcoltot(), lista_kg_au.get(i).getColumn_titoloalcolpot(),
                            lista_kg_au.get(i).getColumn_titoloalcoleff(), tenore, "", "", "", "","");
                    
                    strSQL.addAll(sqlUtil.strSQL);
                    tipoSQL.addAll(sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                    lastID.addAll(sqlUtil.lastID);

                    tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);

                    iterator++;
                }
                
            } 
        }
        

        // controllo sui prodotti vasca AU
        if (this.lista_vasca_au.size() > 0) {
            for (int i = 0; i < this.lista_vasca_au.size(); i++) {

                // recupero la categoria del prodotto
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(lista_vasca_au.get(i).getColumn_prodotto());

                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

                String res = FXMLDocumentController.ricerca.getSianAnaProdotto(lista_vasca_au.get(i).getColumn_prodotto());
                if (res.contains("#ERR")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res.toString());
                    return;
                }
                JSONArray array = FXMLDocumentController.jsonUtil.strJsonToJSONArray(res);
                String stato_fisico = "";
                String volumeNominale = "";
                String massaVolumica = "";

                for (int j = 0; j < array.length(); j++) {
                    JSONObject obj = array.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    volumeNominale = String.valueOf(obj.getDouble("sian_volume_nominale"));
                    massaVolumica = String.valueOf(obj.getDouble("sian_massa_volumica"));
                    mx_art = obj.getString("mx_art");
                }

                if (volumeNominale.equals("") || volumeNominale.equals("null")) {
                    volumeNominale = "0.0";
                }

                if (massaVolumica.equals("0.0") || massaVolumica.equals("") || massaVolumica.equals("null")) {
                    massaVolumica = "0.0";
                }

                String tenore = "";

                // se il tenore non è nullo
                if (lista_vasca_au.get(i).getColumn_tenorezucchero() != null) {
                    tenore = lista_vasca_au.get(i).getColumn_tenorezucchero().getCodice();
                }

                String data_ido = "";
                
                Date dataIdo = lista_vasca_au.get(i).getColumn_dataido();
                if(dataIdo!=null){
                    data_ido = new SimpleDateFormat("yyyy-MM-dd").format(dataIdo);
                }
                
                CodiceDescrizione enteCert = lista_vasca_au.get(i).getColumn_entecert();
                String ente="";
                if(enteCert!=null){
                    ente=enteCert.getDescrizione();
                }
                
                // INSERISCO NELLA TABELLE C_MOVIMENTI
                sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper",
                        "S", lista_vasca_au.get(i).getColumn_prodotto(),
                        lista_vasca_au.get(i).getColumn_numprot(), ente,
                        data_ido,"0.0", -1.0*lista_vasca_au.get(i).getColumn_qtaKg() + "", -1.0*lista_vasca_au.get(i).getColumn_qtaL() + "", stato_fisico,
                        FXMLDocumentController.GLOBAL_ICQRF, "B", "0", FXMLDocumentController.GLOBAL_CODCOMM, mx_art, lista_vasca_au.get(i).getColumn_gginvecchiamento(),
                        lista_vasca_au.get(i).getColumn_percigp(), lista_vasca_au.get(i).getColumn_titoloalcoltot(), lista_vasca_au.get(i).getColumn_titoloalcolpot(),
                        lista_vasca_au.get(i).getColumn_titoloalcoleff(), tenore, "", "", "", "","");
                strSQL.addAll(sqlUtil.strSQL);
                tipoSQL.addAll(sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                lastID.addAll(sqlUtil.lastID);

                tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);

                iterator++;


                lastID.add(false);
                tipoSQL.add("insert");
                // @id_mov must be set right after the movement insert so that the tank movement
                // below links to this row and not to an earlier one.
                strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator++;


                // movimento dei vasi solo per prodotti in litri o in kg con massa volumica
                if (Double.parseDouble(massaVolumica) > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                    int flg_invio = 0;
                    if(lista_vasca_au.get(i).getColumn_invio()){
                        flg_invio=1;
                    }
                    sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ,
                            "@id_mov",lista_vasca_au.get(i).getColumn_id() + "", "0", val2, 
                            lista_vasca_au.get(i).getColumn_prodotto(), -1.0*lista_vasca_au.get(i).getColumn_qtaL() + "",
                            FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM,flg_invio+"");
                    
                    strSQL.addAll(sqlUtil.strSQL);
                    tipoSQL.addAll(sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                    lastID.addAll(sqlUtil.lastID);

                    tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);

                    iterator++;
                }
            } // FINE CONTROLLO PRODOTTI VASCA
        }
        
        
        // CONTROLLO PRODOTTI LOTTO
        if (this.lista_lotto_au.size() > 0) {
            for (int i = 0; i < this.lista_lotto_au.size(); i++) {

                // recupero i dati dell'anagrafe vitivinicola relativa al prodotto
                String res = FXMLDocumentController.ricerca.getSianAnaProdotto(lista_lotto_au.get(i).getColumn_prodotto());
                // Unlike the kg and tank loops, a lookup error here shows the alert and skips only
                // this lot. The rest of the batch is still sent.
                if (!res.contains("#ERR")) {
                    JSONArray array = FXMLDocumentController.jsonUtil.strJsonToJSONArray(res);
                    String stato_fisico = "";
                    String volumeNominale = "";
                    String massaVolumica = "";

                    for (int j = 0; j < array.length(); j++) {
                        JSONObject obj = array.getJSONObject(j);
                        stato_fisico = obj.getString("sian_cod_stato_fisico");
                        volumeNominale = String.valueOf(obj.getDouble("sian_volume_nominale"));
                        massaVolumica = String.valueOf(obj.getDouble("sian_massa_volumica"));
                    }
                    
                    if (volumeNominale.equals("")  || volumeNominale.equals("null")) {
                        volumeNominale = "0.0";
                    }

                    if (massaVolumica.equals("0.0") || massaVolumica.equals("") || massaVolumica.equals("null")) {
                        massaVolumica = "0.0";
                    }

                    // Litres are packages times nominal volume. For example, 12 packages of 0.75 L
                    // give 9.0 L. With a mass per volume of 1.2 that is 10.8 kg; without one, kg
                    // is taken equal to litres.
                    double qtaL = lista_lotto_au.get(i).getColumn_nconfez() * Double.parseDouble(volumeNominale);
                    double qtaKg = 0;
                    if (Double.parseDouble(massaVolumica) > 0) {
                        // effetuo la conversione in kg dato che il volume nominale riporta un dato in L
                        qtaKg = qtaL * Double.parseDouble(massaVolumica);
                    } else {
                        qtaKg = qtaL;
                    }

                    String tenore = "";

                    // se il tenore non è nullo
                    if (lista_lotto_au.get(i).getColumn_tenorezucchero() != null) {
                        tenore = lista_lotto_au.get(i).getColumn_tenorezucchero().getCodice();
                    }

                    String data_ido = "";
                    
                    Date dataIdo = lista_lotto_au.get(i).getColumn_dataido();
                    if(dataIdo!=null){
                        data_ido = new SimpleDateFormat("yyyy-MM-dd").format(dataIdo);
                    }

                    CodiceDescrizione enteCert = lista_lotto_au.get(i).getColumn_entecert();
                    String ente="";
                    if(enteCert!=null){
                        ente=enteCert.getDescrizione();
                    }

                    // ora che posso inserisco nella tabella c_movimenti
                    sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", 
                            "S", lista_lotto_au.get(i).getColumn_prodotto(),
                            lista_lotto_au.get(i).getColumn_numprot(), ente, data_ido,
                            volumeNominale, -1.0*qtaKg + "", -1.0*qtaL + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, 
                            "B", lista_lotto_au.get(i).getColumn_nconfez()+ "", FXMLDocumentController.GLOBAL_CODCOMM, 
                            lista_lotto_au.get(i).getColumn_prodottoMexal(), lista_lotto_au.get(i).getColumn_gginvecchiamento(),
                            lista_lotto_au.get(i).getColumn_percigp(), lista_lotto_au.get(i).getColumn_titoloalcoltot(), lista_lotto_au.get(i).getColumn_titoloalcolpot(),
                            lista_lotto_au.get(i).getColumn_titoloalcoleff(), tenore, "", "", "", "","");
                    
                    strSQL.addAll(sqlUtil.strSQL);
                    tipoSQL.addAll(sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                    lastID.addAll(sqlUtil.lastID);

                    tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);

                    iterator++;
                    
                    lastID.add(false);
                    tipoSQL.add("insert");
                    strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                    lenghtBidimensionalArray.add(0);
                    tipo_ins[iterator][0] = "";
                    valore[iterator][0] = "";
                    iterator++;

                    // INSERISCO NELLA TABELLE C_MOVIMENTI_LOTTI
                    sqlUtil.insert_c_movimenti_lotti("@id_mov", FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ,
                            lista_lotto_au.get(i).getColumn_lotto().replace("'", "\\'") + "", -1.0*lista_lotto_au.get(i).getColumn_nconfez() + "",
                            FXMLDocumentController.GLOBAL_ICQRF, lista_lotto_au.get(i).getColumn_prodottoMexal(), FXMLDocumentController.GLOBAL_CODCOMM);
                    
                    strSQL.addAll(sqlUtil.strSQL);
                    tipoSQL.addAll(sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                    lastID.addAll(sqlUtil.lastID);

                    tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);

                    iterator++;
                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res.toString());
                }
            }
        }
        
        if (Integer.parseInt(this.check_idSian_au.getText().trim()) > 0) {

            lastID.add(false);
            tipoSQL.add("update");

            boolean isSelected = check_idSian_au.isSelected();
            String updateSql = "UPDATE c_operazioni SET invio_sian_id=";

            // A ticked box, or an unticked one while the date has not been changed, records
            // today's date with the id. Only an unticked box after a date change clears the id to
            // 0 and sets the zero date.
            if (isSelected){
                updateSql += Integer.parseInt(check_idSian_au.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
            } else if (!isSelected && !controlIfChangeDate) {
                updateSql += Integer.parseInt(check_idSian_au.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
            } else if (!isSelected && controlIfChangeDate) {
                updateSql += "0,invio_sian_data='0000-00-00' ";
            }

            // The update targets @id_oper, which is the newly inserted row and not id_oper,
            // because the old row was deleted.
            updateSql += "WHERE id=@id_oper";

            strSQL.add(updateSql);

            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;

        } 
        
        
        
        
        // sui documenti riportati nella lista dei check invio MX se sono prescenti faccio un inserimento
        // in c_movimenti_mx
        
        
        for (int i = 0; i < docsMX.size(); i++) {
                    
            // Each MX entry is pipe-separated: sigla, serie, numero, date as yyyyMMdd, movement
            // type, causale, warehouse. Numeric parts may carry decimals and are floored. For
            // example, "3.0" becomes 3. A date shorter than 8 characters throws an exception.
            String[] parts = docsMX.get(i).trim().split("\\|");

            String siglae = parts[0];
            int seriee = (int) Math.floor(Double.parseDouble(parts[1]));
            int numeroe = (int) Math.floor(Double.parseDouble(parts[2]));
            int causale = (int) Math.floor(Double.parseDouble(parts[5]));
            int magazzinoe = (int) Math.floor(Double.parseDouble(parts[6]));

            String anno = parts[3].substring(0, 4);
            String mese = parts[3].substring(4, 6);
            String gg = parts[3].substring(6, 8);

            String datae = anno + "-" + mese + "-" + gg;
            
            String tipo_mov = parts[4];

            sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, 
                    FXMLDocumentController.GLOBAL_ICQRF, "@id_oper",siglae, seriee + "",
                    numeroe + "", datae, causale + "", magazzinoe+ "", "","", "", "", "",
                    "", "", "","", "", "", "", "", tipo_mov, FXMLDocumentController.GLOBAL_CODCOMM);
            
            strSQL.addAll(sqlUtil.strSQL);
            tipoSQL.addAll(sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
            lastID.addAll(sqlUtil.lastID);
            tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
            // The second increment leaves an unused row for each MX document, matching the two
            // rows per document reserved when the matrix was sized.
            iterator++;
            
        }
        
        
        // "ON" sends the statements together with their bound values. The SELECT above used "OFF"
        // with no matrix.
        String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
        
        
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
        // The form is reset and edit mode cleared only when the server reports no error. On
        // failure the entered data stays so it can be sent again.
        if (!data_select.contains("#ERR:")) {
            refreshLista();
            resetta();
            flag_modifica=false;
            FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
        
        
    }
}
