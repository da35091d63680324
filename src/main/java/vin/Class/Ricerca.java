/*
 * Runs read-only lookups against the cellar database by building SQL text, sending it to a remote
 * server and reading back a JSON array of rows. Every public method follows one path: it puts a
 * single SELECT into one-element lists, lets makeStringJsonDB turn them into a JSON request, sends
 * that request prefixed with dbInteraction#@ to GLOBAL_IP and GLOBAL_PORT, and treats any reply
 * containing #ERR: as failure. Most queries are scoped by the shared static GLOBAL_AZIENDA,
 * GLOBAL_SOTTOAZZ, GLOBAL_ICQRF and GLOBAL_CODCOMM values, so those must be set before any call.
 * Some methods use this object's own helpers and others the static ones held by
 * FXMLDocumentController, so both sets must be ready.
 */
package vin.Class;

import java.io.IOException;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;
import vin.controller.FXMLDocumentController;
import vin.controller.ToastFXMessages;

import static vin.controller.FXMLDocumentController.GLOBAL_AZIENDA;
import static vin.controller.FXMLDocumentController.GLOBAL_CODCOMM;
import static vin.controller.FXMLDocumentController.GLOBAL_ICQRF;
import static vin.controller.FXMLDocumentController.GLOBAL_IP;
import static vin.controller.FXMLDocumentController.GLOBAL_PORT;
import static vin.controller.FXMLDocumentController.GLOBAL_SOTTOAZZ;

public class Ricerca
{
    /**
     * Client that carries each query to the server for the methods that do not go through
     * FXMLDocumentController.sk1Comm.
     */
    public Sk1SrvCommunicator sk1Comm   = new Sk1SrvCommunicator();
    /**
     * Turns reply text into a JSONArray for the methods that use this object's helpers instead of
     * the controller's static ones.
     */
    public JsonUtils          jsonUtil  = new JsonUtils();
    public ToastFXMessages    toast     = new ToastFXMessages();
    /**
     * Stays null when the Utility constructor throws IOException; methods calling
     * util.makeStringJsonDB would then throw NullPointerException, while those using
     * FXMLDocumentController.util still work.
     */
    Utility                   util      = null;
    /**
     * Creates the Utility helper and logs an IOException at SEVERE instead of propagating it, so
     * construction always completes.
     */
    public Ricerca()
    {
        try
        {
            util   = new Utility();
        } 
        catch (IOException ex)
        {
            Logger.getLogger(Ricerca.class.getName()).log(Level.SEVERE, null, ex);
        }
    }    
    /**
     * Makes a value fit inside a single-quoted SQL literal by doubling each backslash and then
     * putting a backslash before each single quote. The order matters: escaping quotes first would
     * let the backslash added before a quote be doubled again. Example: it's becomes it\'s, and
     * a\b becomes a\\b. A null value throws NullPointerException, which is why several callers
     * first pass String.valueOf(x), turning a null String into the text null.
     */
    private static String escapeSql(String value)
    {
        return value.replace("\\","\\\\").replace("'","\\'");
    }
    /**
     * Loads the recent operations with one operation code in the current scope as table rows,
     * newest date first and, within a date, highest id first. The cutoff comes from
     * getDateBeforeDate with WBS_SHOW_LISTE_OPERAZIONI, and only operations on or after it are
     * read. Because movements are LEFT JOINed, an operation with several movements yields one row
     * per movement. On a server error it shows an alert and returns an empty list, so it never
     * returns null.
     */
    public ObservableList<ColumnTableOperazioniCantina> refreshListaOperazioni(String oper,int WBS_SHOW_LISTE_OPERAZIONI) throws JSONException
    {
       ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();        
       // Parallel lists with one entry per statement; each is filled exactly once below so that
       // index 0 of every list describes the same query.
       List<String> tipoSQL = new ArrayList<>();
       List<String> strSQL = new ArrayList<>();
       List<Integer> lenghtBidimensionalArray = new ArrayList<>();
       List<Boolean> lastID = new ArrayList<>();     
       String data_select = "";
       lastID.add(false);
       // Lower bound for a.data_oper, inserted below as LocalDate.toString text in ISO yyyy-MM-dd
       // form.
       LocalDate data_back = FXMLDocumentController.util.getDateBeforeDate(WBS_SHOW_LISTE_OPERAZIONI);
       LocalDate now = LocalDate.now();
       // Only operations whose tipo_oper is empty or null are kept. The code shown per row is
       // gen_t_oper_sian.sian_cod_oper, found by matching its tipo_oper to the operation's
       // cod_oper; it is null when no mapping exists. invio_sian_id is forced to 0 when null so
       // getInt below can read it.
       String str = "SELECT k.sian_cod_oper AS cod_oper,IFNULL(a.invio_sian_id,0) AS invio_sian_id,a.id,a.data_oper,b.cod_tipo_vino," +
                    "a.icqrf,a.azienda,a.sotto_az,b.qta,b.litri,b.volume,num_prot_ido " +
                    "FROM c_operazioni AS a LEFT JOIN c_movimenti AS b ON a.id=b.id_oper " +
                    "LEFT JOIN gen_t_oper_sian AS k ON k.tipo_oper=a.cod_oper " + 
                    "WHERE a.cod_oper='"+escapeSql(String.valueOf(oper))+"' AND " +
                    "(a.tipo_oper='' OR a.tipo_oper IS NULL) "+
                    "AND a.azienda='"+GLOBAL_AZIENDA+"' AND a.icqrf='"+GLOBAL_ICQRF+"' " +
                    "AND a.sotto_az='"+GLOBAL_SOTTOAZZ+"' AND a.cod_committente='"+GLOBAL_CODCOMM+"' " +
                    "AND a.data_oper>='"+data_back.toString()+"' " +
                    "ORDER BY a.data_oper DESC,a.id DESC";
        strSQL.add(str);
        tipoSQL.add("select");            
        // This is the only query here that passes ON and a non-null length list to
        // makeStringJsonDB; all others pass OFF and null.
        lenghtBidimensionalArray.add(0);
        String strJson = FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL,strSQL,null,null,lastID,lenghtBidimensionalArray);
        // The request travels as one string: the dbInteraction#@ prefix followed by the JSON built
        // just above.
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(GLOBAL_IP,GLOBAL_PORT,"dbInteraction#@"+strJson); 
        // A reply containing #ERR: anywhere is treated as an error message rather than row data.
        if(!data_select.contains("#ERR:"))
        {               
            lista_operazioni.clear();
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);            
            for(int i=0;i<arrayJson.length();i++)
            {
                // Each row is parsed inside its own try, so a bad row raises one alert and is
                // skipped while the following rows still load.
                try 
                {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    // data_oper arrives as year-month-day and is shown as day-month-year; text the
                    // converter cannot parse throws ParseException, caught below.
                    String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                    // getDouble and getString throw JSONException on a null column, so an
                    // operation whose LEFT JOIN found no movement (null qta or cod_tipo_vino) or
                    // no sian mapping is reported through the alert instead of being listed.
                    lista_operazioni.add(new ColumnTableOperazioniCantina(false, rec.getInt("id"), currentDate, rec.getString("cod_oper"), rec.getDouble("qta"), rec.getString("cod_tipo_vino"),rec.getInt("invio_sian_id")));
                } 
                catch (JSONException | ParseException ex)
                {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                }   
            } 
        }
        else
        {
            // The whole reply, including its #ERR: marker, is shown to the user as the alert text.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
        }
        return lista_operazioni;
    } 
    /**
     * Returns true only when the server answered without #ERR: and the reply is not exactly the
     * text []; an error and an empty result both give false, so a failed query and a missing
     * product look the same to callers. The product is matched on codice within the current
     * azienda, sotto_az, icqrf and committente.
     */
    public boolean checkIfProdottoExist(String prodotto) throws JSONException
    {
        boolean ret            = false;
        List<String> json      = new ArrayList<>();            
        List<String> strSQL    = new ArrayList<>();
        List<String> tipoSQL   = new ArrayList<>(); 
        List<Boolean> lastID   = new ArrayList<>(); 
        strSQL = new ArrayList<>();
        tipoSQL = new ArrayList<>();  
        lastID = new ArrayList<>();          
        lastID.add(false); 
        strSQL.add("SELECT id FROM gen_tipo_vino_ana WHERE codice='"+escapeSql(prodotto)+"' "
                + "AND azienda='"+GLOBAL_AZIENDA+"' "
                + "AND sotto_az='"+GLOBAL_SOTTOAZZ+"' "
                + "AND icqrf='"+GLOBAL_ICQRF+"' AND cod_committente='"+GLOBAL_CODCOMM+"'");      
        tipoSQL.add("select");
        String strJson = util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
        String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP,GLOBAL_PORT,"dbInteraction#@"+strJson);  
        if(!data_select.contains("#ERR:"))
        {
            // Compared as raw text, so a no-rows reply must be exactly [] with no spaces for the
            // result to be false.
            if(data_select.equals("[]"))
            {
                ret =  false;
            }
            else
            {
                ret =  true;
            }
        }
        else
        {
            ret = false;
        }         
        return ret;
    } 
    /**
     * Returns the certification fields (num_prot_ido, data_ido, ente_cert) of the movements linked
     * to a lot, as JSON array text, or the raw reply on error. The condition on b.cod_lotto drops
     * movements with no lot row, and GROUP BY b.cod_lotto collapses all of that lot's movements
     * into one row, so at most one entry comes back. No azienda or committente condition is
     * applied, so the lot code alone decides the match.
     */
    public String getIdoneitaLotto(String cod_lotto) throws JSONException
    {
        String ret = null;
        List<String> json      = new ArrayList<>();            
        List<String> strSQL    = new ArrayList<>();
        List<String> tipoSQL   = new ArrayList<>(); 
        List<Boolean> lastID   = new ArrayList<>(); 
        strSQL = new ArrayList<>();
        tipoSQL = new ArrayList<>();  
        lastID = new ArrayList<>();          
        lastID.add(false); 
        strSQL.add("SELECT a.num_prot_ido,a.data_ido,a.ente_cert FROM c_movimenti AS a LEFT JOIN c_movimenti_lotti AS b ON a.id=b.id_mov "
                + "AND a.azienda=b.azienda AND a.sotto_az=b.sotto_az AND a.icqrf=b.icqrf AND a.cod_committente=b.cod_committente "
                + "WHERE b.cod_lotto='"+escapeSql(String.valueOf(cod_lotto))+"' "
                + "GROUP BY b.cod_lotto");      
        tipoSQL.add("select");
        // Uses FXMLDocumentController's static helpers rather than this object's, so it does not
        // depend on the util field being set.
        String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(GLOBAL_IP,GLOBAL_PORT,"dbInteraction#@"+strJson);
        if(!data_select.contains("#ERR:"))
        {
            // Parsing and then re-serializing returns canonical JSON text; an unknown lot gives
            // [].
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            ret = arrayJson.toString();
        }
        else
        {
            ret = data_select;
        }        
        return ret;
    }
    /**
     * Reads sian_massa_volumica of a product in the current scope and returns all matching rows as
     * JSON array text for the caller to parse; on error the reply with its #ERR: marker is
     * returned instead, so callers must check for it before parsing.
     */
    public String getMassaFromProdotto(String prodotto) throws JSONException
    {
        String ret = null;
        List<String> json      = new ArrayList<>();            
        List<String> strSQL    = new ArrayList<>();
        List<String> tipoSQL   = new ArrayList<>(); 
        List<Boolean> lastID   = new ArrayList<>(); 
        strSQL = new ArrayList<>();
        tipoSQL = new ArrayList<>();  
        lastID = new ArrayList<>();          
        lastID.add(false); 
        strSQL.add("SELECT sian_massa_volumica FROM gen_tipo_vino_ana WHERE codice='"+escapeSql(prodotto)+"' "
                + "AND azienda='"+GLOBAL_AZIENDA+"' "
                + "AND sotto_az='"+GLOBAL_SOTTOAZZ+"' "
                + "AND icqrf='"+GLOBAL_ICQRF+"' "
                + "AND cod_committente='"+GLOBAL_CODCOMM+"'");      
        tipoSQL.add("select");
        String strJson = util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
        String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP,GLOBAL_PORT,"dbInteraction#@"+strJson);  
        if(!data_select.contains("#ERR:"))
        {
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            ret = arrayJson.toString();
        }
        else
        {
            ret = data_select;
        }        
        return ret;
    } 
    /**
     * Runs the same query as getMassaFromProdotto but yields the number itself: 0.0 when the
     * product is unknown or the server reports an error, otherwise the value from the last row. A
     * null sian_massa_volumica makes getDouble throw JSONException out of the method.
     */
    public Double getMassaFromProdottoReturn(String prodotto) throws JSONException
    {
        Double ret = 0.0;
        List<String> json      = new ArrayList<>();            
        List<String> strSQL    = new ArrayList<>();
        List<String> tipoSQL   = new ArrayList<>(); 
        List<Boolean> lastID   = new ArrayList<>(); 
        strSQL = new ArrayList<>();
        tipoSQL = new ArrayList<>();  
        lastID = new ArrayList<>();          
        lastID.add(false); 
        strSQL.add("SELECT sian_massa_volumica FROM gen_tipo_vino_ana WHERE codice='"+escapeSql(prodotto)+"' "
                + "AND azienda='"+GLOBAL_AZIENDA+"' "
                + "AND sotto_az='"+GLOBAL_SOTTOAZZ+"' "
                + "AND icqrf='"+GLOBAL_ICQRF+"' "
                + "AND cod_committente='"+GLOBAL_CODCOMM+"'");      
        tipoSQL.add("select");
        String strJson = util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
        String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP,GLOBAL_PORT,"dbInteraction#@"+strJson);  
        if(!data_select.contains("#ERR:"))
        {
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            // Every row overwrites ret, so with duplicate products the last row wins; with no rows
            // ret keeps 0.0.
            for(int i=0;i<arrayJson.length();i++)
            {
               ret = arrayJson.getJSONObject(i).getDouble("sian_massa_volumica");
            }
        }      
        return ret;
    }  
    /**
     * Looks up the id of a certification body by its exact descrizione within azienda and sotto_az
     * only, without icqrf or committente conditions. Returns an empty string when nothing matches
     * or the server reports an error.
     */
    public String getIdEnteCertificatore(String ente) throws JSONException
    {
        String ret = "";
        List<String> json      = new ArrayList<>();            
        List<String> strSQL    = new ArrayList<>();
        List<String> tipoSQL   = new ArrayList<>(); 
        List<Boolean> lastID   = new ArrayList<>(); 
        strSQL = new ArrayList<>();
        tipoSQL = new ArrayList<>();  
        lastID = new ArrayList<>();          
        lastID.add(false); 
        strSQL.add("SELECT id FROM ente_certificatore WHERE descrizione='"+escapeSql(ente)+"' "
                + "AND azienda='"+GLOBAL_AZIENDA+"' AND sotto_az='"+GLOBAL_SOTTOAZZ+"' ");      
        tipoSQL.add("select");
        String strJson = util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
        String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP,GLOBAL_PORT,"dbInteraction#@"+strJson);  
        if(!data_select.contains("#ERR:"))
        {
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            for(int i=0;i<arrayJson.length();i++)
            {
               // get returns JSONObject.NULL for a SQL null, whose text is null, and the replace
               // turns that into an empty string. Example: id 7 gives "7", a null id gives "".
               ret = arrayJson.getJSONObject(i).get("id").toString().replace("null","");
            }
        }              
        return ret;
    }
    
    /**
     * Given a product id, sums the litri of all movements whose cod_tipo_vino equals that
     * product's codice in the same scope, one row per distinct num_prot_ido, data_ido and
     * ente_cert, and returns them as JSON array text, or the raw reply on error.
     */
    public String selectProdotto(String id) throws JSONException
    {
        String ret = null;
        List<String> json      = new ArrayList<>();            
        List<String> strSQL    = new ArrayList<>();
        List<String> tipoSQL   = new ArrayList<>(); 
        List<Boolean> lastID   = new ArrayList<>(); 
        strSQL = new ArrayList<>();
        tipoSQL = new ArrayList<>();  
        lastID = new ArrayList<>();          
        lastID.add(false); 
        // Because of the LEFT JOINs and the grouping, a product with no movements still yields one
        // row whose certification fields and litri are null. The id is compared as quoted text,
        // built through String.valueOf.
        strSQL.add("SELECT s.num_prot_ido AS num_prot,s.data_ido,s.ente_cert,SUM(s.litri) AS litri FROM gen_tipo_vino_ana AS a "
                + "LEFT JOIN gen_tipo_vino_ana_mx AS b "
                + "ON a.id=b.id_tipo_vino_ana "
                + "AND a.azienda=b.azienda AND a.sotto_az=b.sotto_az AND a.icqrf=b.icqrf AND a.cod_committente=b.cod_committente "
                + "LEFT JOIN gen_tipo_vino_ana_mx_comp AS c "
                + "ON a.id=c.id_tipo_vino_ana AND a.azienda=c.azienda AND a.sotto_az=c.sotto_az AND a.icqrf=c.icqrf "
                + "AND a.cod_committente=c.cod_committente "
                + "LEFT JOIN c_movimenti AS s ON s.cod_tipo_vino=a.codice AND s.azienda=a.azienda AND s.sotto_az=a.sotto_az "
                + "AND s.icqrf=a.icqrf AND s.cod_committente=a.cod_committente "
                + "WHERE a.id='"+escapeSql(String.valueOf(id))+"' "
                + "AND a.azienda='"+GLOBAL_AZIENDA+"' "
                + "AND a.sotto_az='"+GLOBAL_SOTTOAZZ+"' "
                + "AND a.icqrf='"+GLOBAL_ICQRF+"' "
                + "AND a.cod_committente='"+GLOBAL_CODCOMM+"' "
                + "GROUP BY s.num_prot_ido,s.data_ido,s.ente_cert");      
        tipoSQL.add("select");
        // Uses FXMLDocumentController's static helpers, as checkVinoCert and getIdoneitaLotto do,
        // not this object's fields.
        String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(GLOBAL_IP,GLOBAL_PORT,"dbInteraction#@"+strJson);  
        if(!data_select.contains("#ERR:"))
        {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            ret = arrayJson.toString();
        }
        else
        {
            ret = data_select;
        }       
        return ret;
    }         
    public String idoneitaAnagGiacenza(String codice) throws JSONException
    {
        String ret = null;
        List<String> json      = new ArrayList<>();            
        List<String> strSQL    = new ArrayList<>();
        List<String> tipoSQL   = new ArrayList<>(); 
        List<Boolean> lastID   = new ArrayList<>(); 
        strSQL = new ArrayList<>();
        tipoSQL = new ArrayList<>();  
        lastID = new ArrayList<>();          
        lastID.add(false); 
        strSQL.add("SELECT s.num_prot_ido AS num_prot,s.data_ido,s.ente_cert,SUM(s.litri) AS litri FROM c_movimenti AS s "
                + "WHERE cod_tipo_vino='"+escapeSql(codice)+"' "
                + "AND azienda='"+GLOBAL_AZIENDA+"' "
                + "AND sotto_az='"+GLOBAL_SOTTOAZZ+"' "
                + "AND icqrf='"+GLOBAL_ICQRF+"' "
                + "AND cod_committente='"+GLOBAL_CODCOMM+"' "
                + "GROUP BY s.num_prot_ido,s.data_ido,s.ente_cert "
                + "");      
        tipoSQL.add("select");
        String strJson = util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
        String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP,GLOBAL_PORT,"dbInteraction#@"+strJson);  
        if(!data_select.contains("#ERR:"))
        {
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            for(int i=0;i<arrayJson.length();i++)
            {
                JSONObject rec = arrayJson.getJSONObject(i);
                // Values are trimmed before joining. getString throws JSONException on a null
                // field, which ends the whole method, unlike the per-row handling in
                // refreshListaOperazioni.
                json.add(rec.getString("num_prot").trim()+"#@"+rec.getString("data_ido").trim()+"#@"+rec.getString("ente_cert").trim());
            }
            ret = json.toString();
        }
        else
        {
            ret = data_select;
        }       
        return ret;
    }     
    /**
     * Looks up the Descrizione of a code in sian_t_dopigp, with no scope conditions. The column is
     * aliased to lowercase because JSON keys are case-sensitive and getString asks for
     * descrizione. Returns the last matching row's text, null when none matches, or the raw reply
     * on error.
     */
    public String getDescrizioneFromCODOPIGP(String codice) throws JSONException 
    {
        String ret = null;
        List<String> json      = new ArrayList<>();            
        List<String> strSQL    = new ArrayList<>();
        List<String> tipoSQL   = new ArrayList<>(); 
        List<Boolean> lastID   = new ArrayList<>(); 
        strSQL = new ArrayList<>();
        tipoSQL = new ArrayList<>();  
        lastID = new ArrayList<>();          
        lastID.add(false); 
        strSQL.add("SELECT Descrizione AS descrizione FROM sian_t_dopigp WHERE codice='"+escapeSql(String.valueOf(codice))+"'");      
        tipoSQL.add("select");
        String strJson = util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
        String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP,GLOBAL_PORT,"dbInteraction#@"+strJson);  
        if(!data_select.contains("#ERR:"))
        {
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            for(int i=0;i<arrayJson.length();i++)
            {
                JSONObject rec = arrayJson.getJSONObject(i);
                ret = rec.getString("descrizione");
            }
        }
        else
        {
            ret = data_select;
        }     
        return ret;
    }    
    /**
     * Maps a sian_cod_oper back to the internal tipo_oper, the reverse of the gen_t_oper_sian join
     * in refreshListaOperazioni. LIMIT 1 keeps a single match when several tipo_oper share one
     * code; null comes back when none does, and the raw reply on error.
     */
    public String getCodOperFromSIANCOD(String codice) throws JSONException
    {
        String ret = null;
        List<String> json      = new ArrayList<>();            
        List<String> strSQL    = new ArrayList<>();
        List<String> tipoSQL   = new ArrayList<>(); 
        List<Boolean> lastID   = new ArrayList<>(); 
        strSQL = new ArrayList<>();
        tipoSQL = new ArrayList<>();  
        lastID = new ArrayList<>();          
        lastID.add(false); 
        strSQL.add("SELECt tipo_oper FROM gen_t_oper_sian WHERE sian_cod_oper='"+escapeSql(String.valueOf(codice))+"' LIMIT 1");      
        tipoSQL.add("select");
        String strJson = util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
        String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP,GLOBAL_PORT,"dbInteraction#@"+strJson);  
        if(!data_select.contains("#ERR:"))
        {
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            for(int i=0;i<arrayJson.length();i++)
            {
                JSONObject rec = arrayJson.getJSONObject(i);
                ret = rec.getString("tipo_oper");
            }
        }
        else
        {
            ret = data_select;
        }       
        return ret;
    }  
    /**
     * Returns, unparsed, the distinct lot codes seen on movements of an article together with the
     * lot row id. The reply is passed through as it is, error marker included, so callers must
     * look for #ERR: themselves. No scope condition is applied, and movements without lots give a
     * row with null id and cod_lotto.
     */
    public String getLottiFromTableCMovimentiLotti(String codiceArticolo) throws JSONException
    {
        String ret = null;
        List<String> json      = new ArrayList<>();            
        List<String> strSQL    = new ArrayList<>();
        List<String> tipoSQL   = new ArrayList<>(); 
        List<Boolean> lastID   = new ArrayList<>(); 
        strSQL = new ArrayList<>();
        tipoSQL = new ArrayList<>();  
        lastID = new ArrayList<>();          
        lastID.add(false); 
        strSQL.add( "SELECT b.id AS id,a.cod_tipo_vino,b.cod_lotto AS cod_lotto FROM c_movimenti AS a "
                + "LEFT JOIN c_movimenti_lotti AS b ON a.id=b.id_mov WHERE a.cod_tipo_vino='"+escapeSql(codiceArticolo)+"' "
                + "GROUP BY a.cod_tipo_vino,b.cod_lotto");      
        tipoSQL.add("select");
        String strJson = util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
        String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP,GLOBAL_PORT,"dbInteraction#@"+strJson);                      
        ret = data_select; 
        return ret;       
    } 
    /**
     * Returns the sian_atto_certificato of a product in the current scope: the last row's value,
     * an empty string when none matches, or the raw reply on error. A null column throws
     * JSONException from getString.
     */
    public String checkVinoCert(String codice) throws JSONException
    {
        String ret = "";
        List<String> strSQL    = new ArrayList<>();
        List<String> tipoSQL   = new ArrayList<>(); 
        List<Boolean> lastID   = new ArrayList<>(); 
        strSQL = new ArrayList<>();
        tipoSQL = new ArrayList<>();  
        lastID = new ArrayList<>();          
        lastID.add(false); 
        strSQL.add("SELECT sian_atto_certificato FROM gen_tipo_vino_ana WHERE "
                + "codice='"+escapeSql(codice)+"' AND azienda='"+GLOBAL_AZIENDA+"' AND sotto_az='"+GLOBAL_SOTTOAZZ+"' AND icqrf='"+GLOBAL_ICQRF+"' AND cod_committente='"+GLOBAL_CODCOMM+"'" );      
        tipoSQL.add("select");
        String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(GLOBAL_IP,GLOBAL_PORT,"dbInteraction#@"+strJson); 
        if(!data_select.contains("#ERR:"))
        {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);  
            for(int i=0;i<arrayJson.length();i++)
            {
                JSONObject rec = arrayJson.getJSONObject(i);
                ret = rec.getString("sian_atto_certificato");
            } 
        }
        else
        {
            ret = data_select;
        }
        return ret;
    }  
    /**
     * Returns a vessel's capacita by its numeric id within the current scope; the id is an int and
     * is placed in the SQL unquoted. An unknown id and a server error both give 0, the same as a
     * vessel whose capacity is zero.
     */
    public Double getCapacitaVasca(int id) throws JSONException
    {
        double ret = 0;
        List<String> strSQL    = new ArrayList<>();
        List<String> tipoSQL   = new ArrayList<>(); 
        List<Boolean> lastID   = new ArrayList<>(); 
        strSQL = new ArrayList<>();
        tipoSQL = new ArrayList<>();  
        lastID = new ArrayList<>();          
        lastID.add(false); 
        strSQL.add("SELECT capacita FROM gen_vasi_vinari_ana  "
                + "WHERE id="+id+" AND azienda='"+GLOBAL_AZIENDA+"' AND sotto_az='"+GLOBAL_SOTTOAZZ+"' AND icqrf='"+GLOBAL_ICQRF+"' "
                + "AND cod_committente='"+GLOBAL_CODCOMM+"'" );      
        tipoSQL.add("select");
        String strJson = util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
        String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP,GLOBAL_PORT,"dbInteraction#@"+strJson); 
        if(!data_select.contains("#ERR:"))
        {
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);  
            for(int i=0;i<arrayJson.length();i++)
            {
                ret =arrayJson.getJSONObject(i).getDouble("capacita");
            }
        }
        return ret;
    } 
    /**
     * Fetches a product's registry fields for the current scope as JSON array text, or the raw
     * reply on error. Because gen_tipo_vino_ana_mx is LEFT JOINed without scope conditions, a
     * product linked to two mx rows returns two rows differing only in mx_art, and one with no
     * link returns one row with mx_art null.
     */
    public String getSianAnaProdotto(String codice) throws JSONException
    {
        String ret = "";
        List<String> strSQL    = new ArrayList<>();
        List<String> tipoSQL   = new ArrayList<>(); 
        List<Boolean> lastID   = new ArrayList<>(); 
        strSQL = new ArrayList<>();
        tipoSQL = new ArrayList<>();  
        lastID = new ArrayList<>();          
        lastID.add(false); 
        strSQL.add("SELECT a.altre_raspi,a.altre_vinacce,a.sian_pratiche_eno,a.sian_cod_zona_viticola,a.descrizione,a.sian_classificazione,a.sian_atto_certificato,"
                + "a.sian_cod_stato_fisico,a.sian_cat_prodotto,a.sian_massa_volumica,a.sian_volume_nominale,b.codice AS mx_art FROM gen_tipo_vino_ana AS a "
                + " LEFT JOIN gen_tipo_vino_ana_mx AS b ON a.id=b.id_tipo_vino_ana "
                + " WHERE a.codice='"+escapeSql(codice)+"' AND a.azienda='"+GLOBAL_AZIENDA+"' AND a.sotto_az='"+GLOBAL_SOTTOAZZ+"' AND a.icqrf='"+GLOBAL_ICQRF+"' "
                + "AND a.cod_committente='"+GLOBAL_CODCOMM+"'" );      
        tipoSQL.add("select");
        String strJson = util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
        String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP,GLOBAL_PORT,"dbInteraction#@"+strJson);   
        if(!data_select.contains("#ERR:"))
        {
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);            
            ret = arrayJson.toString();           
        }
        else
        {
            ret = data_select;
        }
        return ret;  
    }    
    /**
     * Returns the codice of the gen_tipo_vino_ana_mx row linked to a product: the last one when
     * several exist, an empty string when the product itself is not found, or the raw reply on
     * error. A found product with no linked row gives a null codice, on which getString throws
     * JSONException.
     */
    public String getMXProdottoFromProdotto(String prodotto) throws JSONException
    {
        String ret = "";
        List<String> strSQL    = new ArrayList<>();
        List<String> tipoSQL   = new ArrayList<>(); 
        List<Boolean> lastID   = new ArrayList<>(); 
        strSQL = new ArrayList<>();
        tipoSQL = new ArrayList<>();  
        lastID = new ArrayList<>();          
        lastID.add(false); 
        strSQL.add( "SELECT b.codice FROM gen_tipo_vino_ana AS a "
                + "LEFT JOIN gen_tipo_vino_ana_mx AS b ON a.id=b.id_tipo_vino_ana "
                + " WHERE a.codice='"+escapeSql(prodotto)+"' AND a.azienda='"+GLOBAL_AZIENDA+"' AND a.sotto_az='"+GLOBAL_SOTTOAZZ+"' AND a.icqrf='"+GLOBAL_ICQRF+"' "
                + "AND a.cod_committente='"+GLOBAL_CODCOMM+"'" );      
        tipoSQL.add("select");
        String strJson = util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
        String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP,GLOBAL_PORT,"dbInteraction#@"+strJson);  
        if(!data_select.contains("#ERR:"))
        {
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);  
                for(int i=0;i<arrayJson.length();i++)
            {
                JSONObject obj = arrayJson.getJSONObject(i);
                ret = obj.getString("codice");
            }
        }
        else
        {
            ret = data_select;
        }
        return ret;
    }
    /**
     * Returns vessel stock rows as a parsed array, or null on a server error. The two filters
     * choose the query: only where gives selectBuilder(where,false,"a"); only where_key gives
     * selectBuilder(where_key,true,"b"); both give the two joined by UNION ALL, so a vessel
     * matched by both can appear twice. When both are empty, str stays empty and that empty text
     * is sent as the query. A null filter throws NullPointerException at equals.
     */
    public JSONArray giacenzaVasi(String where,String where_key) throws JSONException
    {
        JSONArray ret = null;
        List<String> strSQL = new ArrayList<>();
        List<String> tipoSQL = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        strSQL = new ArrayList<>();
        tipoSQL = new ArrayList<>();
        lastID = new ArrayList<>();
        lastID.add(false);        
        String str = ""; 
        if(!where.equals("") && where_key.equals(""))
           str = selectBuilder(where, false, "a");
        if(where.equals("") && !where_key.equals(""))
           str = selectBuilder(where_key,true, "b");
        if(!where.equals("") && !where_key.equals(""))
        {
            str = selectBuilder(where, false, "a");
            str+= " UNION ALL ";
            str+= selectBuilder(where_key,true,"b");            
        }               
        strSQL.add(str);
        tipoSQL.add("select");
        String strJson = util.makeStringJsonDB("OFF",tipoSQL, strSQL, null, null, lastID,null);
        String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT,"dbInteraction#@" + strJson);
        // null, not an empty array, marks an error here, so callers must check for null before
        // reading the array.
        if (!data_select.contains("#ERR:"))
        {
            ret = jsonUtil.strJsonToJSONArray(data_select);
        }
        return ret;
    }    
    /**
     * Builds one parenthesized SELECT of vessel stock for giacenzaVasi from two halves joined by
     * UNION: the first covers vessels whose flg_gruppo is not 1, the second those where it is 1.
     * In each half, stock is the sum of gen_vasi_vinari_mov.qta_mov (0 when none), certification
     * data come from c_movimenti rows with a non-empty num_prot_ido, and residuo is capacity minus
     * total stock. key_alias picks whether scope conditions test the vessel table (a) or the
     * movement table (b); key_committente adds cod_committente.
     */
    private String selectBuilder(String where,boolean key_committente,String key_alias)
    {
        // residuo is ((capacita*100)-totale_giacenza)/100; for capacita 10 and totale_giacenza 400
        // this gives (1000-400)/100 = 6. cod_tipo_vino is blanked for a vessel whose summed stock
        // is 0.
        String str = 
        "(SELECT  a.flg_gruppo,a.residuo,a.totale_giacenza,a.cod_committente,a.azienda,a.sotto_az,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,a.cod_tipo_vino,a.giacenza, a.num_prot_ido,a.data_ido,a.ente_cert " +
        "FROM (SELECT b.flg_gruppo,((a.capacita*100)-b.totale_giacenza)/100 AS residuo,b.totale_giacenza,a.cod_committente,a.azienda,a.sotto_az,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,a.cod_tipo_vino,a.giacenza, a.num_prot_ido,a.data_ido,a.ente_cert " +
        "FROM (SELECT a.cod_committente,a.azienda,a.sotto_az,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,a.cod_tipo_vino,a.giacenza, IFNULL(b.num_prot_ido,'') AS num_prot_ido,IFNULL(b.data_ido,'') AS data_ido,IFNULL(b.ente_cert,'') AS ente_cert " +
        "FROM (SELECT a.cod_committente,a.azienda,a.sotto_az,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.cod_tipo_vino,a.giacenza " +
        "FROM (SELECT a.flg_gruppo,a.cod_committente,a.azienda,a.sotto_az,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,IF(a.giacenza=0,'',a.cod_tipo_vino) AS cod_tipo_vino,a.giacenza " +
        "FROM (SELECT a.flg_gruppo,a.cod_committente,a.azienda,a.sotto_az,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.cod_tipo_vino,IF(ISNULL(SUM(b.qta_mov)),0,SUM(b.qta_mov)) AS giacenza " +
        "FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso  ";                    
        // With alias b the condition tests the LEFT JOINed movement row, so a vessel with no
        // movements has null b columns and is filtered out; with alias a such a vessel stays, with
        // giacenza 0.
        if (key_alias.equals("a")) {
            str += "WHERE a." +"azienda='" + GLOBAL_AZIENDA + "' AND a.sotto_az='" + GLOBAL_SOTTOAZZ + "' AND a." + "icqrf='" +GLOBAL_ICQRF + "' ";
        } else {
            str += "WHERE b." +"azienda='" + GLOBAL_AZIENDA + "' AND b.sotto_az='" + GLOBAL_SOTTOAZZ + "' AND b." + "icqrf='" +GLOBAL_ICQRF + "' ";
        }
        if (key_committente)
        {
            if (key_alias.equals("a")) {
                str += "AND a." + "cod_committente='" + GLOBAL_CODCOMM + "' ";
            } else {
                str += "AND b." + "cod_committente='" + GLOBAL_CODCOMM + "' ";
            }
        }
        // Closes the per-vessel totals and opens the subquery that, per vessel, keeps wine types
        // with stock above 0 and supplies the cod_tipo_vino joined back on codice_vaso.
        str+=       "GROUP BY a.codice_vaso) AS a) AS a " +
        "LEFT JOIN (SELECT a.flg_gruppo,a.cod_committente,a.azienda,a.sotto_az,a.icqrf,a.codice_vaso,a.cod_tipo_vino FROM (SELECT a.flg_gruppo,a.cod_committente,a.azienda,a.sotto_az,a.icqrf,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,a.cod_tipo_vino,MAX(a.giacenza) AS giacenza " +
        "FROM (SELECT a.flg_gruppo,a.cod_committente,a.azienda,a.sotto_az,a.icqrf,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,a.cod_tipo_vino,a.giacenza AS giacenza " +
        "FROM (SELECT a.flg_gruppo,a.cod_committente,a.azienda,a.sotto_az,a.icqrf,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.cod_tipo_vino,if(ISNULL(SUM(b.qta_mov)),0,SUM(b.qta_mov)) AS giacenza " +
        "FROM gen_vasi_vinari_ana AS a " +
        "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso  ";
        if (key_alias.equals("a")) {
            str += "WHERE a." +"azienda='" + GLOBAL_AZIENDA + "' AND a.sotto_az='" + GLOBAL_SOTTOAZZ + "' AND a." + "icqrf='" +GLOBAL_ICQRF + "' ";
        } else {
            str += "WHERE b." +"azienda='" + GLOBAL_AZIENDA + "' AND b.sotto_az='" + GLOBAL_SOTTOAZZ + "' AND b." + "icqrf='" +GLOBAL_ICQRF + "' ";
        }
        if (key_committente)
        {
            if (key_alias.equals("a")) {
                str += "AND a." + "cod_committente='" + GLOBAL_CODCOMM + "' ";
            } else {
                str += "AND b." + "cod_committente='" + GLOBAL_CODCOMM + "' ";
            }
        }
        // The first half is limited to flg_gruppo<>1. Certification rows are summed per vessel,
        // wine type and triple and matched on both codice_vaso and cod_tipo_vino, so a vessel
        // holding wine from movements with two different triples yields two rows.
        str+=  
        "GROUP BY a.codice_vaso,cod_tipo_vino HAVING giacenza>0 ) AS a) AS a GROUP BY a.codice_vaso) " +
        "AS a ) AS b ON a.codice_vaso=b.codice_vaso WHERE a.flg_gruppo<>1 ) " +
        "AS a " +
        "LEFT JOIN " +
        "(SELECT b.codice_vaso,a.cod_tipo_vino,a.num_prot_ido,a.data_ido,a.ente_cert,a.qta_vaso FROM (SELECT b.id_vaso,a.cod_tipo_vino,a.num_prot_ido,a.data_ido,a.ente_cert,SUM(b.qta_mov) AS qta_vaso " +
        "FROM c_movimenti AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_mov WHERE a.num_prot_ido<>'' ";
                 if(key_alias.equals("a"))
                    str+=   ("AND a.").concat("azienda='"+GLOBAL_AZIENDA+"' AND a.sotto_az='"+GLOBAL_SOTTOAZZ+"' AND a."+"icqrf='"+GLOBAL_ICQRF+"' ");
                 else
                    str+=   ("AND b.").concat("azienda='"+GLOBAL_AZIENDA+"' AND b.sotto_az='"+GLOBAL_SOTTOAZZ+"' AND b."+"icqrf='"+GLOBAL_ICQRF+"' ");
                 if(key_committente)
                    if(key_alias.equals("a"))
                        str+= ("AND a.").concat("cod_committente='"+GLOBAL_CODCOMM+"' ");
                    else
                        str+=   ("AND b.").concat("cod_committente='"+GLOBAL_CODCOMM+"' ");
                 // totale_giacenza, used for residuo, is the vessel's summed qta_mov (0 with no
                 // movements), computed only for vessels whose flg_gruppo is not 1.
                 str+=""
                .concat("GROUP BY b.id_vaso,a.cod_tipo_vino,a.num_prot_ido,a.data_ido,a.ente_cert ) " +
                "AS a " + "LEFT JOIN gen_vasi_vinari_ana AS b ON a.id_vaso=b.id) AS b ON b.codice_vaso=a.codice_vaso AND b.cod_tipo_vino=a.cod_tipo_vino) AS a " +
                "LEFT JOIN ( " +
                "SELECT a.flg_gruppo,a.codice_vaso,if(ISNULL(SUM(b.qta_mov)),0,SUM(b.qta_mov)) AS totale_giacenza FROM gen_vasi_vinari_ana AS a " +
                "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso ").concat(" WHERE a.flg_gruppo<>'1' ");
                if (key_alias.equals("a"))
                    str += "AND a.".concat("azienda='" + GLOBAL_AZIENDA + "' " + "AND a.sotto_az='" + GLOBAL_SOTTOAZZ + "' " + "AND a." + "icqrf='" + GLOBAL_ICQRF + "' ");
                 else
                    str += "AND b.".concat("azienda='" + GLOBAL_AZIENDA + "' " + "AND b.sotto_az='" + GLOBAL_SOTTOAZZ + "' " + "AND b." + "icqrf='" + GLOBAL_ICQRF + "' ");
                 // Despite the indentation, only the cod_committente clause depends on
                 // key_committente; the GROUP BY appended next is always added.
                 if (key_committente)
                 if (key_alias.equals("a")) {
                     str += ("AND a.").concat("cod_committente='" + GLOBAL_CODCOMM + "' ");
                 } else {
                     str += "AND b.".concat("cod_committente='" + GLOBAL_CODCOMM + "' ");
                 }
                     // UNION, unlike the UNION ALL in giacenzaVasi, removes rows identical in
                     // every column. The second half, for flg_gruppo=1 vessels, keeps one row per
                     // vessel and wine type instead of one per vessel.
                     str+= "GROUP BY a.codice_vaso " +
                            ") AS b ON a.codice_vaso=b.codice_vaso " +
                       "  UNION  " +      
                            "SELECT b.flg_gruppo,((a.capacita*100)-totale_giacenza)/100 AS residuo,b.totale_giacenza,a.cod_committente,a.azienda,a.sotto_az,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,a.cod_tipo_vino,a.giacenza, a.num_prot_ido,a.data_ido,a.ente_cert  " +
                            "FROM( " +
                            "SELECT a.cod_committente,a.azienda,a.sotto_az,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,a.cod_tipo_vino,a.giacenza, IFNULL(b.num_prot_ido,'') AS num_prot_ido,IFNULL(b.data_ido,'') AS data_ido,IFNULL(b.ente_cert,'') AS ente_cert " +
                            " FROM (SELECT a.flg_gruppo, a.cod_committente,a.azienda,a.sotto_az,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,a.cod_tipo_vino,a.giacenza " +
                            " FROM " +
                            " (SELECT a.flg_gruppo,a.cod_committente,a.azienda,a.sotto_az,a.icqrf,a.codice_vaso,a.cod_tipo_vino,a.giacenza,a.capacita,a.id,a.tipo_vaso,a.descr_vaso " +
                            " FROM " +
                            " (SELECT a.flg_gruppo,a.cod_committente,a.azienda,a.sotto_az,a.icqrf,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,a.cod_tipo_vino,MAX(a.giacenza) AS giacenza " +
                            " FROM " +
                            " (SELECT a.flg_gruppo,a.cod_committente,a.azienda,a.sotto_az,a.icqrf,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,a.cod_tipo_vino,a.giacenza AS giacenza " +
                            " FROM " +
                            " (SELECT a.flg_gruppo,a.cod_committente,a.azienda,a.sotto_az,a.icqrf,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.cod_tipo_vino,if(ISNULL(SUM(b.qta_mov)),0,SUM(b.qta_mov)) AS giacenza " +
                            " FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso  ";
                            
                    if (key_alias.equals("a")) {
                        str += "WHERE a." + "azienda='" + GLOBAL_AZIENDA + "' AND a.sotto_az='" + GLOBAL_SOTTOAZZ + "' AND a." + "icqrf='" + GLOBAL_ICQRF + "' ";
                    } else {
                        str += "WHERE b." + "azienda='" + GLOBAL_AZIENDA + "' AND b.sotto_az='" + GLOBAL_SOTTOAZZ + "' AND b." + "icqrf='" + GLOBAL_ICQRF + "' ";
                    }
                    if (key_committente) {
                        if (key_alias.equals("a")) {
                            str += "AND a." + "cod_committente='" + GLOBAL_CODCOMM + "' ";
                        } else {
                            str += "AND b." + "cod_committente='" + GLOBAL_CODCOMM + "' ";
                        }
                    }
                    // Groups per vessel and wine type, so a group vessel holding two wine types
                    // gives two rows, each with the giacenza of its own type.
                    str+=                        
                            " GROUP BY a.codice_vaso,cod_tipo_vino) AS a) AS a GROUP BY a.codice_vaso,a.cod_tipo_vino) AS a " +
                            " ) AS a  WHERE a.flg_gruppo=1) AS a " +
                            " LEFT JOIN (SELECT b.codice_vaso,a.cod_tipo_vino,a.num_prot_ido,a.data_ido,a.ente_cert,a.qta_vaso FROM (SELECT b.id_vaso,a.cod_tipo_vino,a.num_prot_ido,a.data_ido,a.ente_cert,SUM(b.qta_mov) AS qta_vaso " +
                            "FROM c_movimenti AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_mov WHERE a.num_prot_ido<>'' ";
                 if(key_alias.equals("a"))
                    str+=("AND a.").concat("azienda='"+GLOBAL_AZIENDA+"' AND a.sotto_az='"+GLOBAL_SOTTOAZZ+"' AND a."+"icqrf='"+GLOBAL_ICQRF+"' ");
                 else
                    str+=("AND b.").concat("azienda='"+GLOBAL_AZIENDA+"' AND b.sotto_az='"+GLOBAL_SOTTOAZZ+"' AND b."+"icqrf='"+GLOBAL_ICQRF+"' ");
                 if(key_committente)
                    if(key_alias.equals("a"))
                        str+= ("AND a.").concat("cod_committente='"+GLOBAL_CODCOMM+"' ");
                    else
                        str+=   ("AND b.").concat("cod_committente='"+GLOBAL_CODCOMM+"' ");
                 // Certification rows for this half come only from movements on vessels whose
                 // flg_gruppo is 1.
                 str+=""
                .concat("GROUP BY b.id_vaso,a.cod_tipo_vino,a.num_prot_ido,a.data_ido,a.ente_cert ) " +
                "AS a " + "LEFT JOIN gen_vasi_vinari_ana AS b ON a.id_vaso=b.id WHERE b.flg_gruppo=1) AS b ON b.codice_vaso=a.codice_vaso AND b.cod_tipo_vino=a.cod_tipo_vino) AS a " +
                " LEFT JOIN (" +
                " SELECT a.flg_gruppo,a.codice_vaso,if(ISNULL(SUM(b.qta_mov)),0,SUM(b.qta_mov)) AS totale_giacenza FROM gen_vasi_vinari_ana AS a "+
                " LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso ");                        
                 // For group vessels totale_giacenza sums every wine type, so residuo reflects the
                 // whole vessel while giacenza is per type: types holding 300 and 200 in a vessel
                 // of capacita 10 give totale 500 and residuo 5 on both rows.
                 str+=             " WHERE a.flg_gruppo='1' ";
                 if(key_alias.equals("a"))
                    str+=("AND a.").concat("azienda='"+GLOBAL_AZIENDA+"' " +
                                                "AND a.sotto_az='"+GLOBAL_SOTTOAZZ+"' " +
                                                "AND a."+"icqrf='"+GLOBAL_ICQRF+"' ");
                 else
                     str+=("AND b.").concat("azienda='"+GLOBAL_AZIENDA+"' " +
                                             "AND b.sotto_az='"+GLOBAL_SOTTOAZZ+"' " +
                                             "AND b."+"icqrf='"+GLOBAL_ICQRF+"' ");
                 // As above, the GROUP BY appended next is added whatever key_committente is.
                 if(key_committente)
                 if(key_alias.equals("a"))
                     str+= ("AND a.").concat("cod_committente='"+GLOBAL_CODCOMM+"' ");
                 else
                     str+=   ("AND b.").concat("cod_committente='"+GLOBAL_CODCOMM+"' ");
                     str+= 
                " GROUP BY a.codice_vaso "+
                ") AS b ON a.codice_vaso=b.codice_vaso " +
                ") AS a ";
                // where is placed after the outermost alias and before HAVING, so it must be a
                // complete clause such as one starting with WHERE; an empty string adds nothing.
                if(!where.equals("")) str+=where;
                // Excludes the vessel whose codice_vaso is @VASOWBS@; the closing parenthesis
                // matches the one that opens the string, letting giacenzaVasi join two of these
                // with UNION ALL.
                str+= " HAVING codice_vaso<>'@VASOWBS@' ) ";               
        return str;
    }    
    /**
     * Lists products of the current scope with litri and pezzi summed from their operations'
     * movements, split by cod_prod_mx, and returns the parsed rows or null on error. Starting from
     * gen_tipo_vino_ana with a LEFT JOIN, products without movements still appear, with litri 0
     * after COALESCE and cod_prod_mx as an empty string. codiceRicerca is matched as a substring
     * of descrizione or codice, so an empty string matches every row where either is not null.
     */
    public JSONArray giacenzaVinoMX(String codiceRicerca,String where,String wherelitri) throws JSONException 
    {
        JSONArray ret = null;
        List<String> strSQL   = new ArrayList<>();
        List<String> tipoSQL  = new ArrayList<>();
        List<Boolean> lastID  = new ArrayList<>();     
        strSQL                = new ArrayList<>();
        tipoSQL               = new ArrayList<>();
        lastID                = new ArrayList<>();         
        lastID.add(false);
        String str =  "SELECT IFNULL(a.cod_prod_mx,'') AS cod_prod_mx,a.sian_classificazione,a.cod_committente,a.id,a.codice,a.sian_cat_prodotto,a.sian_cod_stato_fisico,a.azienda, a.sotto_az,a.icqrf,a.sian_volume_nominale, a.sian_annata,a.data_oper,a.descrizione,a.pezzi,a.sian_atto_certificato,a.litri FROM " +
                        "(SELECT a.cod_prod_mx,a.sian_classificazione,a.cod_committente,a.codice,a.sian_cat_prodotto,a.id,a.sian_cod_stato_fisico,a.azienda,a.sotto_az,a.icqrf,a.sian_volume_nominale, a.sian_annata,a.data_oper,a.descrizione,a.pezzi,a.sian_atto_certificato,COALESCE(a.litri,0) AS litri FROM " +
                        "(SELECT a.cod_prod_mx,a.sian_classificazione,x.cod_committente,x.codice,x.sian_cat_prodotto,a.id,x.sian_cod_stato_fisico,x.azienda,x.sotto_az,x.icqrf,x.sian_volume_nominale, x.sian_annata,a.data_oper,x.descrizione,a.pezzi,x.sian_atto_certificato,a.litri FROM gen_tipo_vino_ana AS x "+
                        "LEFT JOIN (SELECT IFNULL(a.cod_prod_mx,'') AS cod_prod_mx,a.sian_classificazione,a.cod_committente,a.sian_cat_prodotto,a.id,a.sian_cod_stato_fisico,a.azienda,a.sotto_az,a.icqrf,a.sian_volume_nominale, a.sian_annata,a.data_oper,a.codice,a.descrizione,a.pezzi,a.sian_atto_certificato,a.litri FROM "+
                        "(SELECT b.cod_prod_mx,c.sian_classificazione,a.cod_committente,c.sian_cat_prodotto,b.id,c.sian_cod_stato_fisico,a.azienda,a.sotto_az,a.icqrf, "+
                        "c.sian_volume_nominale,c.sian_annata,a.data_oper,c.codice,c.descrizione,SUM(b.litri) AS litri,SUM(b.confez) AS pezzi, c.sian_atto_certificato FROM c_operazioni AS a "
                        + "LEFT JOIN c_movimenti AS b ON a.id=b.id_oper LEFT JOIN gen_tipo_vino_ana AS c ON b.cod_tipo_vino=c.codice  "
                        + "AND b.azienda=c.azienda AND b.sotto_az=c.sotto_az AND b.icqrf=c.icqrf AND b.cod_committente=c.cod_committente "+
                        "WHERE a.azienda='"+GLOBAL_AZIENDA+"' "+
                        "AND a.sotto_az='"+GLOBAL_SOTTOAZZ+"' "+
                        "AND a.icqrf='"+GLOBAL_ICQRF+"' "+
                        "AND a.cod_committente='"+GLOBAL_CODCOMM+"' "+
                        "GROUP BY b.cod_tipo_vino,b.azienda,b.sotto_az,b.icqrf,b.cod_committente,b.cod_prod_mx) AS a "+
                        "ORDER BY a.codice) AS a " +
                        "ON x.codice=a.codice AND x.azienda=a.azienda AND  x.sotto_az=a.sotto_az AND x.icqrf=a.icqrf AND x.cod_committente=a.cod_committente) AS a ";
        // wherelitri is the comparison tail after COALESCE(litri,0); for example ">0" gives HAVING
        // COALESCE(litri,0)>0, keeping only products with stock.
        if(!wherelitri.equals(""))
            str+="HAVING COALESCE(litri,0)"+wherelitri+" ";
        str+=") AS a WHERE (a.descrizione LIKE '%"+escapeSql(codiceRicerca)+"%' OR a.codice LIKE '%"+escapeSql(codiceRicerca)+"%') "
        + "AND a.azienda='"+GLOBAL_AZIENDA+"' AND a.sotto_az='"+GLOBAL_SOTTOAZZ+"' AND a.icqrf='"+GLOBAL_ICQRF+"' "
        + "AND a.cod_committente='"+GLOBAL_CODCOMM+"' ";  
        // where is appended after the scope conditions, so it should start with AND or with a
        // later clause such as ORDER BY.
        if(!where.equals(""))
           str+=where;
        strSQL.add(str);
        tipoSQL.add("select");
        String strJson       = util.makeStringJsonDB("OFF",tipoSQL, strSQL, null, null, lastID,null);
        String data_select   = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
        // null, not an empty array, is returned on error, so callers check for it before use.
        if(!data_select.contains("#ERR:"))
        {
            ret = jsonUtil.strJsonToJSONArray(data_select); 
        }    
        return ret;        
    }   
    /**
     * Like giacenzaVinoMX, lists products with summed litri and pezzi, but the sums are not split
     * by mx code; it adds the unit of measure, the massa volumica (0 when null), the cancellato
     * flag and the linked mx code. The LEFT JOIN to gen_tipo_vino_ana_mx means a product linked to
     * several mx rows appears once per row. Returns the parsed rows or null on error.
     */
    public JSONArray giacenzaVino(String codiceRicerca,String where,String wherelitri) throws JSONException 
    {
        JSONArray ret = null;
        List<String> strSQL   = new ArrayList<>();
        List<String> tipoSQL  = new ArrayList<>();
        List<Boolean> lastID  = new ArrayList<>();     
        strSQL                = new ArrayList<>();
        tipoSQL               = new ArrayList<>();
        lastID                = new ArrayList<>();         
        lastID.add(false);       
        // sian_um is read by a correlated subquery per row, matching sian_t_categoria.CODICE to
        // the product's sian_cat_prodotto, and is null when no category matches.
        String str =                
        "SELECT a.cancellato,a.cod_prod_mx,a.sian_um,a.sian_massa_volumica,a.sian_classificazione,a.cod_committente,a.id,a.codice,a.sian_cat_prodotto,a.sian_cod_stato_fisico,a.azienda, a.sotto_az,a.icqrf,a.sian_volume_nominale, a.sian_annata,a.data_oper,a.descrizione,a.pezzi,a.sian_atto_certificato,a.litri  FROM ( " +
        "SELECT b.cancellato,c.codice AS cod_prod_mx,a.sian_um,b.sian_massa_volumica,b.sian_classificazione,a.cod_committente,a.id,a.codice,a.sian_cat_prodotto,a.sian_cod_stato_fisico,a.azienda, a.sotto_az,a.icqrf,a.sian_volume_nominale, a.sian_annata,a.data_oper,a.descrizione,a.pezzi,a.sian_atto_certificato,a.litri  FROM( "+
        "SELECT (SELECT UNITA_DI_MISURA FROM sian_t_categoria WHERE CODICE=a.sian_cat_prodotto) AS sian_um,IFNULL(a.sian_massa_volumica,0) AS sian_massa_volumica,a.sian_classificazione,a.cod_committente,a.codice,a.sian_cat_prodotto,a.id,a.sian_cod_stato_fisico,a.azienda,a.sotto_az,a.icqrf,a.sian_volume_nominale, a.sian_annata,a.data_oper,a.descrizione,a.pezzi,a.sian_atto_certificato,COALESCE(a.litri,0) AS litri FROM (SELECT x.sian_massa_volumica,a.sian_classificazione,x.cod_committente,x.codice,x.sian_cat_prodotto,a.id,x.sian_cod_stato_fisico,x.azienda,x.sotto_az,x.icqrf,x.sian_volume_nominale, x.sian_annata,a.data_oper,x.descrizione,a.pezzi,x.sian_atto_certificato,a.litri FROM gen_tipo_vino_ana AS x "+
        "LEFT JOIN (SELECT a.sian_massa_volumica,a.sian_classificazione,a.cod_committente,a.sian_cat_prodotto,a.id,a.sian_cod_stato_fisico,a.azienda,a.sotto_az,a.icqrf,a.sian_volume_nominale, a.sian_annata,a.data_oper,a.codice,a.descrizione,a.pezzi,a.sian_atto_certificato,a.litri FROM (SELECT IFNULL(b.cod_prod_mx,'') AS cod_prod_mx,c.sian_massa_volumica,c.sian_classificazione,a.cod_committente,c.sian_cat_prodotto,b.id,c.sian_cod_stato_fisico,a.azienda,a.sotto_az,a.icqrf, c.sian_volume_nominale,c.sian_annata,a.data_oper,c.codice,c.descrizione,SUM(b.litri) AS litri,SUM(b.confez) AS pezzi, c.sian_atto_certificato FROM c_operazioni AS a "+
        "LEFT JOIN c_movimenti AS b ON a.id=b.id_oper LEFT JOIN gen_tipo_vino_ana AS c ON b.cod_tipo_vino=c.codice  "+
        "AND b.azienda=c.azienda AND b.sotto_az=c.sotto_az AND b.icqrf=c.icqrf AND b.cod_committente=c.cod_committente WHERE a.azienda='"+GLOBAL_AZIENDA+"' AND a.sotto_az='"+GLOBAL_SOTTOAZZ+"' AND a.icqrf='"+GLOBAL_ICQRF+"' "+
        "AND a.sotto_az='"+GLOBAL_SOTTOAZZ+"' AND a.cod_committente='"+GLOBAL_CODCOMM+"'  "+
        "GROUP BY b.cod_tipo_vino,b.azienda,b.sotto_az,b.icqrf,b.cod_committente) AS a "+
        "ORDER BY a.codice) AS a ON x.codice=a.codice AND x.azienda=a.azienda AND  x.sotto_az=a.sotto_az AND x.icqrf=a.icqrf AND x.cod_committente=a.cod_committente) AS a  "+
        ")AS a INNER JOIN gen_tipo_vino_ana AS b ON a.codice=b.codice AND a.azienda=b.azienda AND a.icqrf=b.icqrf AND a.cod_committente=b.cod_committente " +
        "LEFT JOIN gen_tipo_vino_ana_mx AS c ON b.id=c.id_tipo_vino_ana  ";
        // Here HAVING follows the joins with no GROUP BY of its own and filters the joined rows on
        // their litri; wherelitri ">=100", for instance, keeps rows holding at least 100.
        if(!wherelitri.equals(""))
            str+="HAVING COALESCE(litri,0)"+wherelitri+" ";
        str+= "  ) AS a WHERE (a.descrizione LIKE '%"+escapeSql(codiceRicerca)+"%' OR a.codice LIKE '%"+escapeSql(codiceRicerca)+"%') "
        + "AND a.azienda='"+GLOBAL_AZIENDA+"' AND a.sotto_az='"+GLOBAL_SOTTOAZZ+"' AND a.icqrf='"+GLOBAL_ICQRF+"' "
        + "AND a.cod_committente='"+GLOBAL_CODCOMM+"' ";  
        // As in giacenzaVinoMX, where follows the scope conditions and should begin with AND or a
        // later clause.
        if(!where.equals(""))
           str+=where;
        strSQL.add(str);
        tipoSQL.add("select");
        String strJson       = util.makeStringJsonDB("OFF",tipoSQL, strSQL, null, null, lastID,null);
        String data_select   = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
        if(!data_select.contains("#ERR:"))
        {
            ret = jsonUtil.strJsonToJSONArray(data_select); 
        }    
        return ret;        
    }
    /**
     * Searches product registry rows of the current scope, without stock figures, returning the
     * parsed array or null on error. chk_mexal switches the text search from the product's own
     * descrizione and codice to those of its linked gen_tipo_vino_ana_mx row; in that mode a
     * product without a link never matches, because LIKE on its null b columns is not true. where
     * is appended unconditionally, so callers pass an empty string when they have nothing to add.
     */
    public JSONArray giacenzaVinoPerMexal(String codiceRicerca,String where,boolean chk_mexal) throws JSONException 
    {
       JSONArray ret = null;       
        List<String> strSQL   = new ArrayList<>();
        List<String> tipoSQL  = new ArrayList<>();
        List<Boolean> lastID  = new ArrayList<>();     
        strSQL                = new ArrayList<>();
        tipoSQL               = new ArrayList<>();
        lastID                = new ArrayList<>();         
        lastID.add(false);
        String sql = "SELECT a.cancellato,b.codice AS cod_prod_mx,a.descrizione,a.codice,a.id,a.sian_cod_stato_fisico,a.sian_atto_certificato,"
                + "a.sian_annata,a.sian_volume_nominale,a.sian_cat_prodotto FROM gen_tipo_vino_ana AS a "
                + "LEFT JOIN gen_tipo_vino_ana_mx AS b ON a.id=b.id_tipo_vino_ana ";
        if (!chk_mexal)
            sql+="WHERE (a.descrizione LIKE '%" + escapeSql(codiceRicerca) + "%' OR a.codice LIKE '%" + escapeSql(codiceRicerca) + "%') ";
        else
            sql+="WHERE (b.descrizione LIKE '%" + escapeSql(codiceRicerca) + "%' OR b.codice LIKE '%" + escapeSql(codiceRicerca) + "%') ";        
        sql+="AND a.azienda='"+GLOBAL_AZIENDA+"' AND a.sotto_az='"+GLOBAL_SOTTOAZZ+"' AND a.icqrf='"+GLOBAL_ICQRF+"' AND "
        + "a.cod_committente='"+GLOBAL_CODCOMM+"' "+where;        
        strSQL.add(sql);
        tipoSQL.add("select");
        String strJson       = util.makeStringJsonDB("OFF",tipoSQL, strSQL, null, null, lastID,null);
        String data_select   = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
        if(!data_select.contains("#ERR:"))
        {
            ret = jsonUtil.strJsonToJSONArray(data_select); 
        }        
        return ret;        
    }   
    /**
     * Returns the raw reply, errors included, for vessels that are empty or hold stock below
     * capacity. The first UNION branch picks vessels whose summed stock is 0, with blank
     * certification fields; the second picks vessels with positive stock per wine type, joined
     * with the certification data of the movements that filled them. Column names come from the
     * first branch, so the certification number arrives as num_prot even though the second branch
     * selects num_prot_ido.
     */
    public String getVaschea0eVascheNonPiene(String where) throws JSONException
    {
        String ret = "";
        List<String> strSQL = new ArrayList<>();
        List<String> tipoSQL = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        strSQL = new ArrayList<>();
        tipoSQL = new ArrayList<>();
        lastID = new ArrayList<>();
        lastID.add(false);
        // The empty-vessel branch is scoped on the vessel table without cod_committente, while the
        // stocked branch is scoped on the movement table including cod_committente, so a vessel
        // with no movements can only appear through the first branch.
        String str = "SELECT ente_cert,data_ido,num_prot,cod_committente,azienda,sotto_az,id,codice_vaso,tipo_vaso,descr_vaso,capacita,cod_tipo_vino,giacenza FROM( "
        + "SELECT ente_cert,data_ido,num_prot,cod_committente,azienda,sotto_az,id,codice_vaso,tipo_vaso,descr_vaso,capacita,cod_tipo_vino,giacenza FROM (SELECT a.ente_cert,a.data_ido,a.num_prot,"
        + "a.cod_committente,a.azienda,a.sotto_az,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,a.cod_tipo_vino,a.giacenza FROM (SELECT b.ente_cert,b.data_ido,b.num_prot,"
        + "a.cod_committente,a.azienda,a.sotto_az,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.cod_tipo_vino,a.giacenza FROM (SELECT a.cod_committente,a.azienda,a.sotto_az,a.id,"
        + "a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,IF(a.giacenza=0,'',a.cod_tipo_vino) AS cod_tipo_vino,a.giacenza FROM (SELECT a.cod_committente,a.azienda,a.sotto_az,a.id,"
        + "a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.cod_tipo_vino,if(ISNULL(SUM(b.qta_mov)),0,SUM(b.qta_mov)) AS giacenza FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov "
        + "AS b ON a.id=b.id_vaso WHERE a.azienda='"+GLOBAL_AZIENDA+"' AND a.sotto_az='"+GLOBAL_SOTTOAZZ+"' AND a.icqrf='"+GLOBAL_ICQRF+"' "
        + " GROUP BY a.codice_vaso) AS a) AS a "
        + "LEFT JOIN (SELECT ente_cert,data_ido,num_prot,a.cod_committente,a.azienda,a.sotto_az,a.icqrf,a.codice_vaso,a.cod_tipo_vino "
        + "FROM (SELECT ente_cert,data_ido,num_prot,a.cod_committente,a.azienda,a.sotto_az,a.icqrf,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,IF(MAX(a.giacenza)=0,'',a.cod_tipo_vino) AS cod_tipo_vino,MAX(a.giacenza) AS giacenza "
        + "FROM(SELECT ente_cert,data_ido,num_prot,a.cod_committente,a.azienda,a.sotto_az,a.icqrf,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,a.cod_tipo_vino,a.giacenza AS giacenza "
        + "FROM(SELECT "
        + "'' AS ente_cert,'' AS data_ido,'' AS num_prot,a.cod_committente,a.azienda,a.sotto_az,a.icqrf,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.cod_tipo_vino,if(ISNULL(SUM(b.qta_mov)),0,SUM(b.qta_mov)) AS giacenza "
        + "FROM gen_vasi_vinari_ana AS a "
        + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE a.azienda='"+GLOBAL_AZIENDA+"' AND a.sotto_az='"+GLOBAL_SOTTOAZZ+"' AND a.icqrf='"+GLOBAL_ICQRF+"' "
        + " GROUP BY a.codice_vaso,cod_tipo_vino) AS a) AS a " + "GROUP BY a.codice_vaso) AS a " + ") AS b ON a.codice_vaso=b.codice_vaso) AS a WHERE a.giacenza=0) AS a "
        + "UNION  " + "SELECT a.ente_cert,a.data_ido,a.num_prot_ido,a.cod_committente,a.azienda,a.sotto_az,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,a.cod_tipo_vino,a.giacenza  FROM ( "
        + "SELECT b.ente_cert,b.data_ido,b.num_prot_ido,a.cod_committente,a.azienda,a.sotto_az,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.cod_tipo_vino,a.giacenza "
        + "FROM ( " + "SELECT a.cod_committente,a.azienda,a.sotto_az,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,IF(a.giacenza=0,'',a.cod_tipo_vino) AS cod_tipo_vino,a.giacenza "
        + "FROM ( "
        + "SELECT a.cod_committente,a.azienda,a.sotto_az,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.cod_tipo_vino,if(ISNULL(SUM(b.qta_mov)),0,SUM(b.qta_mov)) AS giacenza "
        + "FROM gen_vasi_vinari_ana AS a "
        + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.azienda='"+GLOBAL_AZIENDA+"' AND b.sotto_az='"+GLOBAL_SOTTOAZZ+"' AND b.icqrf='"+GLOBAL_ICQRF+"' AND b.cod_committente='"+GLOBAL_CODCOMM+"' "
        + " GROUP BY a.codice_vaso,b.cod_tipo_vino HAVING if(ISNULL(SUM(b.qta_mov)),0,SUM(b.qta_mov))>0) AS a "
        + ") AS a " + "LEFT JOIN  " + "( " + "SELECT a.ente_cert,a.data_ido,a.num_prot_ido,a.cod_committente,a.azienda,a.sotto_az,a.icqrf,a.codice_vaso,a.cod_tipo_vino FROM ( "
        + "SELECT a.ente_cert,a.data_ido,a.num_prot_ido,a.cod_committente,a.azienda,a.sotto_az,a.icqrf,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,IF(MAX(a.giacenza)=0,'',a.cod_tipo_vino) AS cod_tipo_vino,MAX(a.giacenza) AS giacenza FROM( "
        + "SELECT a.ente_cert,a.data_ido,a.num_prot_ido,a.cod_committente,a.azienda,a.sotto_az,a.icqrf,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,a.cod_tipo_vino,a.giacenza AS giacenza FROM( "
        + "SELECT y.ente_cert,y.data_ido,y.num_prot_ido,a.cod_committente,a.azienda,a.sotto_az,a.icqrf,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.cod_tipo_vino,if(ISNULL(SUM(b.qta_mov)),0,SUM(b.qta_mov)) AS giacenza "
        + "FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso "
        + "LEFT JOIN c_movimenti AS y ON b.id_mov=y.id  "
        + "WHERE b.azienda='"+GLOBAL_AZIENDA+"' AND b.sotto_az='"+GLOBAL_SOTTOAZZ+"' AND b.icqrf='"+GLOBAL_ICQRF+"' AND b.cod_committente='"+GLOBAL_CODCOMM+"' "
        + " GROUP BY a.codice_vaso,b.cod_tipo_vino,y.num_prot_ido,y.data_ido,y.ente_cert HAVING if(ISNULL(SUM(b.qta_mov)),0,SUM(b.qta_mov))>0 ) "
        + "AS a " + ") AS a " + "GROUP BY a.codice_vaso) AS a " + ") AS b ON a.codice_vaso=b.codice_vaso) AS a ";
        // where and the HAVING below attach to the second branch only, so empty vessels from the
        // first branch are never filtered by them; where should start with WHERE or be empty.
        str+=where;
        // Keeps a stocked row only when capacita*100 is above giacenza and giacenza is above 0:
        // for capacita 10, giacenza 400 is kept, while 1000 or more is dropped as full.
        str+="HAVING if((a.capacita*100)>a.giacenza,a.giacenza,0)>0 ) AS c";
        strSQL.add(str);
        tipoSQL.add("select");
        String strJson = util.makeStringJsonDB("OFF",tipoSQL, strSQL, null, null, lastID,null);
        String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@"+strJson);
        ret = data_select;
        return ret;
    }  
    /**
     * Returns, as the raw reply, lot quantities: movements in the current scope are grouped by
     * wine type, lot code and mx_art with qta summed, then given the description of the matching
     * gen_tipo_vino_ana_mx row, or an empty string. The search text is matched as a substring of
     * that description or of the wine type, and of mx_art too when cod_art_mx is true. Errors come
     * back as reply text, so callers look for #ERR:.
     */
    public String giacenzaLottiArticoloMexal(String codiceDescrArticolo,String where,boolean cod_art_mx) throws JSONException
    {
        String ret = "";
        List<String> strSQL   = new ArrayList<>();
        List<String> tipoSQL  = new ArrayList<>();
        List<Boolean> lastID  = new ArrayList<>();
        strSQL                = new ArrayList<>();
        tipoSQL               = new ArrayList<>();
        lastID                = new ArrayList<>();
        lastID.add(false);
        String str =  
        "SELECT a.data_ido,a.ente_cert,a.num_prot_ido,a.cod_tipo_vino,IFNULL(a.mx_art,'') AS cod_prod_mx,a.qta_lotto,a.cod_lotto,IFNULL(b.descrizione,'') AS descrizione FROM (SELECT a.azienda,a.sotto_az,a.icqrf,"
        + "a.cod_committente,a.data_ido,a.ente_cert,a.num_prot_ido,a.cod_tipo_vino,b.mx_art,SUM(b.qta) AS qta_lotto,b.cod_lotto FROM c_movimenti AS a "
        + "LEFT JOIN c_movimenti_lotti AS b  ON b.id_mov=a.id "
        + "WHERE a.azienda='"+GLOBAL_AZIENDA+"' AND a.sotto_az='"+GLOBAL_SOTTOAZZ+"' AND a.icqrf='"+GLOBAL_ICQRF+"' AND a.cod_committente='"+GLOBAL_CODCOMM+"' "
        + "GROUP BY a.cod_tipo_vino,b.cod_lotto,b.mx_art) AS a "
        + "LEFT JOIN gen_tipo_vino_ana_mx AS b ON a.mx_art=b.codice "
        + "WHERE (descrizione LIKE '%"+escapeSql(codiceDescrArticolo)+"%' OR a.cod_tipo_vino LIKE '%"+escapeSql(codiceDescrArticolo)+"%' ";
        // This OR must be added before the parenthesis appended next closes the search group, so
        // the scope conditions after it apply to every alternative.
        if(cod_art_mx)
        {
            str+= "OR a.mx_art LIKE '%"+escapeSql(codiceDescrArticolo)+"%'";
        }
        str+= ")AND a.azienda='"+GLOBAL_AZIENDA+"' AND a.sotto_az='"+GLOBAL_SOTTOAZZ+"' AND a.icqrf='"+GLOBAL_ICQRF+"' AND a.cod_committente='"+GLOBAL_CODCOMM+"' ";
        // where goes after the scope conditions, so it should start with AND or a later clause.
        if(!where.equals(""))
            str+=where;        
        strSQL.add(str);
        tipoSQL.add("select");
        String strJson = util.makeStringJsonDB("OFF",tipoSQL, strSQL, null, null, lastID,null);
        String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@"+strJson);
        ret = data_select;
        return ret;
    }  
    /**
     * Returns, as the raw reply, the distinct certification triples (num_prot_ido, ente_cert,
     * data_ido) of the movements a lot was used on in the current scope, skipping movements whose
     * num_prot_ido is empty. A lot never linked to a certified movement gives an empty array;
     * errors come back as reply text.
     */
    public String ricercaIdoFromCodLotto(String cod_lotto) throws JSONException
    {
        String ret = "";
        List<String> strSQL   = new ArrayList<>();
        List<String> tipoSQL  = new ArrayList<>();
        List<Boolean> lastID  = new ArrayList<>();
        strSQL                = new ArrayList<>();
        tipoSQL               = new ArrayList<>();
        lastID                = new ArrayList<>();
        lastID.add(false);
        String str = 
        "SELECT b.num_prot_ido,b.ente_cert,b.data_ido FROM c_movimenti_lotti as a LEFT JOIN c_movimenti as b on a.id_mov=b.id "
        + "WHERE a.azienda='"+GLOBAL_AZIENDA+"' AND a.sotto_az='"+GLOBAL_SOTTOAZZ+"' AND a.icqrf='"+GLOBAL_ICQRF+"' "
        + "AND a.cod_committente='"+GLOBAL_CODCOMM+"' AND a.cod_lotto='"+escapeSql(String.valueOf(cod_lotto))+"' AND b.num_prot_ido<>''"
        + "GROUP BY b.num_prot_ido,b.ente_cert,b.data_ido ";        
        strSQL.add(str);
        tipoSQL.add("select");
        String strJson = util.makeStringJsonDB("OFF",tipoSQL, strSQL, null, null, lastID,null);
        String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@"+strJson);
        ret = data_select;
        return ret;        
    }
    /**
     * Returns the unita_di_misura of a sian_t_categoria code: the last matching row's value, an
     * empty string when none matches, or the raw reply on error. Together with
     * getCategoriaProdottofromProdotto it yields a product's unit in two calls, category first.
     */
    public String getUMfromCategoriaProdotto(String codice) 
            throws JSONException
    {
        String ret             = "";   
        List<String> strSQL    = new ArrayList<>();
        List<String> tipoSQL   = new ArrayList<>(); 
        List<Boolean> lastID   = new ArrayList<>(); 
        strSQL = new ArrayList<>();
        tipoSQL = new ArrayList<>();  
        lastID = new ArrayList<>();          
        lastID.add(false); 
        strSQL.add("SELECT unita_di_misura FROM sian_t_categoria WHERE codice='"+escapeSql(codice)+"'");  
        tipoSQL.add("select");
        String strJson = util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
        String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP,GLOBAL_PORT,"dbInteraction#@"+strJson);  
        if(!data_select.contains("#ERR:"))
        {
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);  
            // Each row overwrites ret, so with duplicate codes the last one wins; getString throws
            // JSONException on a null unit.
            for(int i=0;i<arrayJson.length();i++)
            {
                JSONObject rec = arrayJson.getJSONObject(i);
                ret           = rec.getString("unita_di_misura");
            }        
        } 
        else
        {
            ret = data_select;   
        }
        return ret;
    }     
    /**
     * Returns sian_cat_prodotto of a product in the current scope under the same rules: last row
     * wins, an empty string when not found, reply text with #ERR: on error. A null category throws
     * JSONException from getString.
     */
    public String getCategoriaProdottofromProdotto(String prodotto) 
            throws JSONException
    {
        String ret             = "";   
        List<String> strSQL    = new ArrayList<>();
        List<String> tipoSQL   = new ArrayList<>(); 
        List<Boolean> lastID   = new ArrayList<>(); 
        strSQL = new ArrayList<>();
        tipoSQL = new ArrayList<>();  
        lastID = new ArrayList<>();          
        lastID.add(false); 
        strSQL.add("SELECT sian_cat_prodotto FROM gen_tipo_vino_ana WHERE codice='"+escapeSql(prodotto)+"' AND azienda='"+GLOBAL_AZIENDA+"' AND sotto_az='"+GLOBAL_SOTTOAZZ+"' "
                + "AND icqrf='"+GLOBAL_ICQRF+"' AND cod_committente='"+GLOBAL_CODCOMM+"'");  
        tipoSQL.add("select");
        String strJson = util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
        String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP,GLOBAL_PORT,"dbInteraction#@"+strJson);  
        if(!data_select.contains("#ERR:"))
        {
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);  
            for(int i=0;i<arrayJson.length();i++)
            {
                JSONObject rec = arrayJson.getJSONObject(i);
                ret           = rec.getString("sian_cat_prodotto");
            }        
        } 
        else
        {
            ret = data_select;   
        }
        return ret;
    }     
}
