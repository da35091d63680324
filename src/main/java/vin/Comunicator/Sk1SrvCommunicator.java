/*
 * Client for a line-based TCP protocol with the Sk1 server. Each request opens its own socket,
 * sends one text line made of a command keyword and '#@'-separated arguments, and reads at most
 * one reply line; any reply containing "#ERR" counts as a failure. The lookup methods build SQL,
 * wrap it with makeStringJsonDB into a dbInteraction request and parse the JSON array they get
 * back. SLCLCreate and SLDBPCreate combine those lookups into parallel row lists and pass them to
 * putDocMx, which sends a createGESTDoc request. Host, port and the company filters are read from
 * static fields of FXMLDocumentController, so those fields must be set before any call.
 */
package vin.Comunicator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Alert;

import javax.swing.JOptionPane;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Uility.Utility;
import vin.controller.FXMLDocumentController;

/**
 * Keeps no connection between calls: every method opens and closes its own sockets. The only state
 * held across calls is columnsTable and the text of the last update error.
 */
public class Sk1SrvCommunicator {
    
    /**
     * Returns the public columnsTable array itself rather than a copy, so a caller sees any later
     * change to that field.
     */
    public String[] getColumnstable() {
        return columnsTable;
    }
    
    /**
     * Holds the message of the last failure in startServerUpdate or downloadServerUpdate. Both
     * methods reset it to empty on entry, so an empty string right after either call means no
     * failure was recorded.
     */
    public String getError() {
        return error;
    }
     
    public String[] columnsTable=null;
    public Utility util;
    public String error="";

    /**
     * Sends strRequest as one line and returns the first reply line, so the server must answer on
     * a single line; anything after the first newline is never read. Connection and I/O failures
     * are not thrown: they come back as text starting with "#ERR:", which is why every caller
     * tests the reply with contains. If the server closes without replying, readLine yields null
     * and that null is what gets returned.
     */
    public String ServerEsecuteRequest(String serverHost,int serverPort,String strRequest) {
        String result = "";
        Socket socket=null;
        BufferedReader reader = null;
        try{                  
                        socket = new Socket(serverHost, serverPort);
                        reader=null;
                        PrintWriter  outStream =  new PrintWriter(socket.getOutputStream(), true);
                        outStream.println(strRequest);  
                        outStream.flush(); 
                        while(reader==null){ 
                            reader=new BufferedReader(new InputStreamReader(socket.getInputStream()));    
                        }               
                        // No timeout is set on the socket, so this waits for as long as the server
                        // takes to send a newline or close the connection.
                        String resp=reader.readLine();                                                
                        result = resp;
        }catch(SocketException ex){            
            result = "#ERR: Errore di risposta dal server: "+ex;           
           
        }catch (Exception ex) {
            result = "#ERR: Errore : "+ex;
          
        }finally {
                // Any failure while closing is ignored, so the returned result is never replaced
                // by a close error.
                try {
                    reader.close();
                    socket.close();
                } catch (Exception e) { 
                    }
            }           
            return result;     
        }
         
    /**
     * Sends the fixed update_start command and returns true only when the reply line does not
     * contain "#ERR:". On an error reply or an exception it sets error and also shows a Swing
     * error dialog with no parent window, so the calling thread waits until the user dismisses it.
     */
    public boolean startServerUpdate(String serverHost,int serverPort) {
        error="";      
        boolean result = false;
        Socket socket=null;
        BufferedReader reader = null;
        PrintWriter outStream=null;
        try{                  
                        socket = new Socket(serverHost, serverPort);
                        reader=null;
                        outStream=null;
                        String strRequest="update_start";
                        outStream =  new PrintWriter(socket.getOutputStream(), true);
                        outStream.println(strRequest);  
                        outStream.flush(); 
                        reader=new BufferedReader(new InputStreamReader(socket.getInputStream()));                                   
                        String resp=reader.readLine();                          
                         
                        // If the server closes without a reply, resp is null and calling contains
                        // throws. The generic catch below then reports that as an error, so the
                        // method still returns false.
                        if(!resp.contains("#ERR:")){    
                            result=true;
                        }else{
                            error="Errore di risposta dal server: "+resp;
                            JOptionPane.showMessageDialog(null, "Errore di risposta dal server: "+resp, "Sk1 Client", JOptionPane.ERROR_MESSAGE);
                        }
        }catch(SocketException ex){
            error="Errore di risposta dal server: "+ex;
            JOptionPane.showMessageDialog(null, "Errore di risposta dal server: "+ex, "Sk1 Client", JOptionPane.ERROR_MESSAGE);
        }catch (Exception ex) {
            error="Errore : "+ex;
            JOptionPane.showMessageDialog(null, "Errore : "+ex, "Sk1 Client", JOptionPane.ERROR_MESSAGE);
        }finally {
                try {
                    reader.close();
                    socket.close();
                } catch (Exception e) {
                }
            }            
        return result;     
        }
   
    /**
     * Opens two connections to the same host and port and writes update_download only on
     * dataSocket. No reply is read, so true means only that the line was written without an
     * exception, not that any update was received.
     */
    public boolean downloadServerUpdate(String serverHost,int serverPort) {
        error="";      
        boolean result = false;
        Socket socket=null;
        Socket dataSocket=null;
        BufferedReader reader = null;
        BufferedReader data = null;
        PrintWriter outStream=null
                ;try{                  
                        socket = new Socket(serverHost, serverPort);
                        dataSocket = new Socket(serverHost, serverPort);
                        reader=null;
                        data=null;
                        outStream=null;
                        String strRequest="update_download";
                        outStream =  new PrintWriter(dataSocket.getOutputStream(), true);
                        outStream.println(strRequest);  
                        outStream.flush();
                        // Reached only after the request line has been written without an
                        // exception.
                        result = true;
        }catch(SocketException ex){
            error="Errore di risposta dal server: "+ex;
            JOptionPane.showMessageDialog(null, "Errore di risposta dal server: "+ex, "Sk1 Client", JOptionPane.ERROR_MESSAGE);
        }catch (Exception ex) {
            error="Errore : "+ex;              
            JOptionPane.showMessageDialog(null, "Errore : "+ex, "Sk1 Client", JOptionPane.ERROR_MESSAGE);
        }finally {
                // Both sockets are closed whatever happened above, and any failure while closing
                // is ignored.
                try {                   
                    socket.close();
                    dataSocket.close();
                } catch (Exception e) {
                }
            }            
        return result;     
        }

    /**
     * Counts the rows of gen_tipo_vino_ana_mx linked to the gen_tipo_vino_ana record that has the
     * given codice, filtered by the current azienda, sotto_az, icqrf and cod_committente. The
     * count is returned as text such as "0" or "2". Failures come back as text carrying an "#ERR:"
     * prefix.
     */
    public String checkArtMexal(String codiceTipoVino) throws JSONException {
        String ret = "";
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();       
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String data_select = "";
        ///check per articoli solo su MX
        tipoSQL.add("select");
        strSQL.add("SELECT COUNT(id) AS count FROM gen_tipo_vino_ana_mx WHERE id_tipo_vino_ana=(SELECT id FROM gen_tipo_vino_ana WHERE codice='"+escapeSqlLiteral(codiceTipoVino)+"' AND azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' AND sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' AND icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' AND cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"')");
        lastID.add(false);
        // tipoSQL, strSQL and lastID each receive exactly one entry here, one for each statement
        // in the request.
        String strJson=FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, (String[][])null, (String[][])null, lastID,lenghtBidimensionalArray);
        // The request line is the dbInteraction keyword, the '#@' separator and then the JSON text
        // built above.
        data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
        if(!data_select.contains("#ERR:")){
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            // A COUNT query returns a single row, so ret is set once. An empty array would leave
            // ret as the empty string.
            for(int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec;
                try {
                    rec = arrayJson.getJSONObject(i);
                    ret=rec.getInt("count")+"";
                } catch (JSONException ex) {
                    ret="#ERR:"+ex.toString();
                }
            }
        }else{
            ret="#ERR:"+data_select;
        }
        return ret;        
    }
    
    /**
     * Builds one document with one row for each entry of cod_prod and sends it through putDocMx.
     * qta_sfuso, lotto_cod and lotto_cod_qta are read at the same index as cod_prod, so each must
     * have at least cod_prod.size() entries. Returns putDocMx's pipe-joined summary, the first
     * error text met, or an empty string when cod_prod is empty.
     */
    public String SLCLCreate(String data_oper,List<Double> qta_sfuso,List<String> cod_prod, String sigla, String tipo_mov, String nota,List<String> lotto_cod,List<Double> lotto_cod_qta,int id_oper) throws JSONException, IOException {
        double serie = 0;
        double numero = 0;
        int cod_causale = 0;
        String data = "";
        String cli = "";
        double mag_a = 0.0;
        double mag_da = 0;
        String sotto_az = ""; 
        double cod_pagamento = 0.0;
        List<String> tipo_riga = new ArrayList<>();
        List<String> cod_art = new ArrayList<>();
        List<String> um = new ArrayList<>();
        List<Double> qta = new ArrayList<>();
        List<Double> prz = new ArrayList<>();
        List<String> sconto = new ArrayList<>();
        List<String> iva = new ArrayList<>();
        List<String> riga_desc = new ArrayList<>();
        List<String> descrizione = new ArrayList<>();
        List<Double> magr_a_doc = new ArrayList<>();
        List<Double> magr_da_doc = new ArrayList<>();  
        List<String> lotto = new ArrayList<>();
        List<Double> lotto_qta = new ArrayList<>();
        List<String> mx_docs = new ArrayList<>();  
        
        String ret = "";
        // GLOBAL_MAGAZZINO may hold an error text instead of a warehouse number. In that case the
        // text is returned unchanged and nothing is sent.
        String magazzino = FXMLDocumentController.GLOBAL_MAGAZZINO;
        if(magazzino.contains("#ERR")){
            return magazzino;       
        } else{             
            //**************PF docs************
            serie = 1;
            numero = 0;
            // Every dash is removed, so a dash-separated date is sent as one run of digits.
            data = data_oper.replace("-","");
            cod_causale = 0;
            cli = ""; 
            // Outside the error case the warehouse setting must parse as an integer; otherwise
            // parseInt throws NumberFormatException out of this method.
            mag_da=Integer.parseInt(magazzino);
            mag_a = 0;
            cod_pagamento = 0;
            sotto_az = FXMLDocumentController.GLOBAL_SOTTOAZZ;
            tipo_riga.clear();
            qta.clear();
            prz.clear();
            sconto.clear();
            riga_desc.clear();
            descrizione.clear();
            magr_da_doc.clear();
            magr_a_doc.clear();  
            lotto.clear();
            lotto_qta.clear();      
            mx_docs.clear();
            cod_art.clear();
            um.clear();
            iva.clear();
            for (int i = 0; i < cod_prod.size(); i++) {
                // The first product whose lookup fails ends the method with that error text,
                // before any document is sent.
                String pipeMX=FXMLDocumentController.sk1Comm.getCodFromMx(cod_prod.get(i));
                if (pipeMX.contains("#ERR")) {
                    return pipeMX;
                }
                // getCodFromMx answers "codice|um|iva", and the three parts feed the article, unit
                // and iva lists. Every row gets type "R", a zero price, a blank discount and
                // descriptions, zero row warehouses, and the caller's lot code and lot quantity.
                String[] ar = pipeMX.split("\\|");
                cod_art.add(ar[0].trim());
                um.add(ar[1].trim());
                iva.add(ar[2].trim());
                tipo_riga.add("R");
                qta.add(qta_sfuso.get(i));
                prz.add(0.0);
                sconto.add("");
                riga_desc.add("");
                descrizione.add("");
                magr_da_doc.add(0.0);
                magr_a_doc.add(0.0); 
                lotto.add(lotto_cod.get(i));
                lotto_qta.add(lotto_cod_qta.get(i));     
            }        
            // reuse series/number of an existing document of this movement type
            mx_docs=FXMLDocumentController.sk1Comm.checkDocMx(id_oper);
            // Each checkDocMx entry starts with tipo_mov, sigla, serie and numero. A later
            // matching entry overrides an earlier one, so the last match wins. An error text in
            // the list has no matching first field, so the starting values stay.
            for(int i = 0; i < mx_docs.size(); i++) { 
                String[] ar=mx_docs.get(i).split("\\|");
                if(ar[0].equals(tipo_mov)){
                    serie = Integer.parseInt(ar[2]);
                    numero = Integer.parseInt(ar[3]);
                }
            }
            // A document is sent only when at least one row was built.
            if(cod_art.size()>0){
                ret = FXMLDocumentController.sk1Comm.putDocMx(tipo_mov, 1, sigla, serie, numero, data, cod_causale, cli, nota, mag_da, mag_a, cod_pagamento, sotto_az, tipo_riga, cod_art, um, qta, prz, sconto, iva, riga_desc, descrizione, magr_da_doc, magr_a_doc, lotto, lotto_qta);            
            }
            return ret;                
        }
    }    


    /**
     * Sends one document per product in cod_prod, each holding only that product's components from
     * getDBP, and returns one putDocMx summary for each document sent. A product with no
     * components is skipped and sends nothing. The first error, whether from the warehouse
     * setting, a component lookup or a send, is appended as the last element and the method
     * returns at once; summaries of documents already sent stay ahead of it.
     */
    public List<String> SLDBPCreate(String data_oper,List<Double> qta_sfuso, List<String> cod_prod, String sigla, String tipo_mov, String nota,int id_oper) throws JSONException, IOException {
        double serie = 0;
        double numero=0;
        int cod_causale = 0;
        String data = "";
        String cli = "";
        double mag_a = 0.0;
        double mag_da = 0;
        String sotto_az = ""; 
        double cod_pagamento = 0.0;
        List<String> tipo_riga = new ArrayList<>();
        List<String> cod_art = new ArrayList<>();
        List<String> um = new ArrayList<>();
        List<Double> qta = new ArrayList<>();
        List<Double> prz = new ArrayList<>();
        List<String> sconto = new ArrayList<>();
        List<String> iva = new ArrayList<>();
        List<String> riga_desc = new ArrayList<>();
        List<String> descrizione = new ArrayList<>();
        List<Double> magr_a_doc = new ArrayList<>();
        List<Double> magr_da_doc = new ArrayList<>();  
        List<String> lotto = new ArrayList<>();
        List<Double> lotto_qta = new ArrayList<>();
        List<String> mx_docs = new ArrayList<>();  
        List<String> ret = new ArrayList<>();
        
        String magazzino = FXMLDocumentController.GLOBAL_MAGAZZINO;
        if(magazzino.contains("#ERR")){
            ret.add(magazzino);
            return ret;    
        } else{     
            serie = 1;
            numero = 0;
            data = data_oper.replace("-","");
            cod_causale = 0;
            cli = ""; 
            mag_da=Integer.parseInt(magazzino);
            mag_a = 0;
            cod_pagamento = 0;
            sotto_az = FXMLDocumentController.GLOBAL_SOTTOAZZ;
            tipo_riga.clear();
            qta.clear();
            prz.clear();
            sconto.clear();
            riga_desc.clear();
            descrizione.clear();
            magr_da_doc.clear();
            magr_a_doc.clear();  
            lotto.clear();
            lotto_qta.clear();      
            mx_docs.clear();
            for (int i = 0; i < cod_prod.size(); i++) {
                List<String> pipeMX=FXMLDocumentController.sk1Comm.getDBP(cod_prod.get(i));
                // The row lists are cleared for each product, so each document carries only that
                // product's rows. serie and numero are not reset, so a value found for an earlier
                // product carries into later ones unless it is overwritten.
                cod_art.clear();
                um.clear();
                iva.clear();
                qta.clear();
                tipo_riga.clear();
                prz.clear();
                sconto.clear();
                riga_desc.clear();
                descrizione.clear();
                magr_da_doc.clear();
                magr_a_doc.clear();
                lotto.clear();
                lotto_qta.clear();
                // The product quantity; every component quantity below is derived from it.
                double valore_norm=qta_sfuso.get(i);
                if(pipeMX.size()>0){                   
                    for (int j = 0; j < pipeMX.size(); j++) {
                        if (pipeMX.get(j).contains("#ERR")) {
                            ret.add(pipeMX.get(j));
                            return ret;
                        }
                        // The limit of -1 keeps trailing empty fields, so ar[3] exists even when
                        // getDBP returned an empty iva. For example, "c|l|2|" splits into four
                        // parts.
                        String[] ar = pipeMX.get(j).split("\\|", -1);
                        cod_art.add(ar[0]);
                        um.add(ar[1]);
                        String valQta=ar[2].trim();
                        double qta_art=0.0;
                        // A qta_form containing V, in either case, is a rule applied to the
                        // product quantity. "V/n" gives ceil(quantity / n): V/6 with 20 gives
                        // ceil(3.33) = 4.0. "V*n" gives quantity * n: V*0.75 with 20 gives 15.0.
                        // The slash is tested first, n is everything after the first sign, and a V
                        // form with neither sign gives 0.0.
                        if(valQta.toUpperCase().contains("V")){
                            if(valQta.toUpperCase().contains("V")){
                                    if(valQta.contains("/")){
                                        String qtativo=valQta.substring(valQta.indexOf("/")+1,valQta.length());
                                        double rte=valore_norm/Double.parseDouble(qtativo);
                                        qta_art=Math.ceil(rte);//round up
                                    }else{
                                        if(valQta.contains("*")){
                                            String qtativo=valQta.substring(valQta.indexOf("*")+1,valQta.length());
                                            qta_art=valore_norm*Double.parseDouble(qtativo);
                                        }                                        
                                    }
                            }
                            qta.add(qta_art);
                            iva.add(ar[3]);                    
                        } else{
                            // A form without V must be a plain number, which is multiplied by the
                            // product quantity: 2 with 20 gives 40.0. Any other text makes
                            // Double.valueOf throw NumberFormatException.
                            Double vaf=Double.valueOf(valQta)*valore_norm;
                            qta.add(vaf);
                            iva.add(ar[3]); 
                        }                        
                        tipo_riga.add("R");                       
                        prz.add(0.0);
                        sconto.add("");
                        riga_desc.add("");
                        descrizione.add("");
                        magr_da_doc.add(0.0);
                        magr_a_doc.add(0.0);
                        lotto.add("");
                        lotto_qta.add(0.0);
                    }             
                    // reuse series/number of an existing document of this movement type
                    mx_docs=FXMLDocumentController.sk1Comm.checkDocMx(id_oper);
                    for(int k = 0; k < mx_docs.size(); k++) { 
                        String[] ar=mx_docs.get(k).split("\\|");
                        if(ar[0].equals(tipo_mov)){
                            serie = Integer.parseInt(ar[2]);
                            numero = Integer.parseInt(ar[3]);
                        }
                    }  
                    String h =FXMLDocumentController.sk1Comm.putDocMx(tipo_mov, 1, sigla, serie, numero, data, cod_causale, cli, nota, mag_da, mag_a, cod_pagamento, sotto_az, tipo_riga, cod_art, um, qta, prz, sconto, iva, riga_desc, descrizione, magr_da_doc, magr_a_doc, lotto, lotto_qta);            
                    // When one product's document fails, the loop stops; products after it are not
                    // sent.
                    if(h.contains("#ERR")){
                        ret.add(h);
                        return ret;                    
                    } else {
                        ret.add(h);
                    }
                }
            }        
            return ret;                
        }
    } 
    
    /**
     * Lists the components of a product code as "component|um|qta_form|iva" strings, one for each
     * row of gen_tipo_vino_ana_mx_comp with that codice_pf_mx under the current azienda and
     * sotto_az. A failed component query returns a one-element list holding the error text, and a
     * reply of "[]" returns an empty list.
     */
    public List<String> getDBP(String cod_prod_mx) throws JSONException {
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        List<String> list= new ArrayList<>();
        String str = "";
        String data_select = "";
        ///MODULO MX
        tipoSQL=new ArrayList<>();
        strSQL=new ArrayList<>();
        lastID=new ArrayList<>();          
        lastID.add(false);
        String codice_componente_mx = "";
        String qta_form = "";
        tipoSQL.add("select");
        String iva = "",um="",cod_alt="";
        strSQL.add("SELECT codice_comp_mx,qta_form FROM gen_tipo_vino_ana_mx_comp WHERE codice_pf_mx='"+escapeSqlLiteral(cod_prod_mx)+"' AND azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' AND sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' ");
        str=FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][])null, (String[][])null, lastID,null);            
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str);        
        if(!data_select.contains("#ERR:")){
            if(!data_select.equals("[]")){
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for(int g = 0; g < arrayJson.length(); g++) {
                    JSONObject rec = arrayJson.getJSONObject(g);   
                    // A component code that arrives as the text "null" is skipped, and so is an
                    // empty one.
                    if(!rec.getString("codice_comp_mx").equals("null")){
                        codice_componente_mx = rec.getString("codice_comp_mx");            
                        qta_form = rec.getString("qta_form");
                        um = "";
                        iva = "";
                        if(!codice_componente_mx.equals("")){                        
                            // um and iva come from a separate mxSelectArti request whose arguments
                            // are the component code, the azienda and the sotto_az. That request
                            // overwrites data_select, but the outer loop is unaffected because it
                            // walks the array it has already parsed.
                            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mxSelectArti#@"+codice_componente_mx+"#@"+FXMLDocumentController.GLOBAL_AZIENDA+"#@"+FXMLDocumentController.GLOBAL_SOTTOAZZ);
                            if(!data_select.contains("#ERR:")){
                                JSONArray arrayJson2 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                // With several article rows the last one wins. With none, um and
                                // iva stay empty. iva is the double turned into text, so a value
                                // of 4 becomes "4.0".
                                for(int i = 0; i < arrayJson2.length(); i++) {
                                    JSONObject rec2;                
                                    rec2 = arrayJson2.getJSONObject(i);
                                    iva = String.valueOf(rec2.getDouble("iva"));
                                    cod_alt = rec2.getString("cod_alt");
                                    um = rec2.getString("um");
                                }    
                            }else{
                                // When the article request fails, its error text is added first
                                // and the component entry below is still added, with empty um and
                                // iva. The caller stops at that error text.
                                list.add(data_select);
                            }
                            list.add(codice_componente_mx+"|"+um+"|"+qta_form+"|"+iva);
                        }
                    }
                }
            }                       
        }else{
            list.add(data_select);
        }    
        return list;
    }  
    
    /**
     * Resolves a product to "codice|um|iva" from gen_tipo_vino_ana_mx joined to gen_tipo_vino_ana
     * under the current filters. Normally the argument is matched against
     * gen_tipo_vino_ana.codice; a leading "#@" marker makes the rest of the text match the joined
     * gen_tipo_vino_ana_mx.codice instead. With no matching row the result is "||".
     */
    public String getCodFromMx(String codice_prodotto) throws JSONException {
        //PUNTO IL MX x con codambiguo
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();       
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String ret = "";
        String data_select = "";
        tipoSQL=new ArrayList<>();
        strSQL=new ArrayList<>();
        lenghtBidimensionalArray=new ArrayList<>();
        lastID.add(false);  
        boolean x=false;
        if(codice_prodotto.startsWith("#@")){
            x=true;
            codice_prodotto=codice_prodotto.replace("#@", "");
            // On the marked path single quotes are doubled here, the same rule escapeSqlLiteral
            // applies on the other path.
            if(codice_prodotto.indexOf("'")>=0){
                codice_prodotto=codice_prodotto.replace("'", "''");
            }
        }
        String select="SELECT b.codice,b.um,b.iva FROM gen_tipo_vino_ana AS a LEFT JOIN gen_tipo_vino_ana_mx AS b ON a.id=b.id_tipo_vino_ana ";
        if(x){
            select+="WHERE b.codice='"+codice_prodotto+"'  ";
        }else{
            select+="WHERE a.codice='"+escapeSqlLiteral(codice_prodotto)+"' ";
        }
        select+="AND a.azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' ";
        select+="AND a.sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' ";
        select+="AND a.icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' ";
        select+="AND a.cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"' ";
        strSQL.add(select);
        tipoSQL.add("select");
        String um="",iva="",codice_mx="";
        str=FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][])null, (String[][])null, lastID,null);//JARRAY 
        data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str);
        if(!data_select.contains("#ERR:")){
            JSONArray arrayJsont = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            // Rows are taken in order and the last one wins. The loop returns early at the first
            // row with an empty um or iva.
            for(int id = 0; id < arrayJsont.length(); id++) {
                JSONObject rec;
                try {
                    rec = arrayJsont.getJSONObject(id);
                    // The text "null" is stripped from each value, so a column reported as "null"
                    // becomes empty and trips the um/iva check.
                    codice_mx=rec.getString("codice").replace("null", "");
                    um=rec.getString("um").replace("null", "");
                    iva=rec.getString("iva").replace("null", "");
                    if(um.equals("")||iva.equals("")){
                        return   "#ERR UM/IVA mancante in cod.articolo "+codice_prodotto;
                    }
                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",ex.toString());
                    return ex.toString();
                }            
            }
                ret=codice_mx+"|"+um+"|"+iva;
        }else{
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",data_select);
            return data_select;
        }          
        return ret;
    }    
    
    /**
     * Doubles every single quote so the value can sit inside a quoted SQL literal: a'b becomes
     * a''b. A null stays null, and once concatenated into SQL it appears as the text null.
     */
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Lists the documents already recorded in c_movimenti_mx for an operation as
     * "tipo_mov|sigla|serie|numero|data|clifor|magazzino|causale" strings; the document builders
     * read fields 0, 2 and 3. id_oper is an int, so it is placed in the SQL unquoted.
     */
    public List<String> checkDocMx(int id_oper) throws JSONException {
        List<String> ret=new ArrayList<>();
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";
        tipoSQL=new ArrayList<>();
        strSQL=new ArrayList<>();
        lastID=new ArrayList<>();         
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data,mx_doc_clifor,mx_doc_magazzino,mx_doc_causale FROM c_movimenti_mx WHERE id_oper="+id_oper);
        str=FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][])null, (String[][])null, lastID,null);            
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str);
        if(!data_select.contains("#ERR:")){
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for(int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec;                
                try {                    
                    rec = arrayJson.getJSONObject(i);
                    // getInt throws a JSONException when a numeric column is not numeric. The
                    // message is then appended after the entries read so far, an alert is shown,
                    // and the list is returned at once.
                    ret.add(rec.getString("tipo_mov")+"|"+rec.getString("mx_doc_sigla")+"|"+rec.getInt("mx_doc_ser")+"|"+rec.getInt("mx_doc_num")+"|"+rec.getString("mx_doc_data")+"|"+rec.getString("mx_doc_clifor")+"|"+rec.getInt("mx_doc_magazzino")+"|"+rec.getInt("mx_doc_causale"));
                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",ex.toString());
                    ret.add(ex.toString());
                    return ret;
                }
            }      
        }else{
            // A server error shows an alert and becomes the only element of the list.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",data_select);
            ret.add(data_select);
        }    
        return ret;
    }
    
    /**
     * Turns one document into {"testata":[header],"corpo":[rows]}, where tipo_mov is kept out of
     * the header. The rows are read by index up to tipo_riga.size(), so every other row list must
     * be at least that long. An error reply is returned unchanged.
     */
    public String putDocMx(String tipo_mov, int tip_put, String sigla, double serie, double numero, String data, int cod_causale, String cod_cli, String nota, double mag_da, double mag_a, double cod_pag, String sottaz, List<String> tipo_riga, List<String> cod_art, List<String> um, List<Double> qta, List<Double> prz, List<String> sconto, List<String> iva, List<String> riga_desc, List<String> descrizione, List<Double> magr_da, List<Double> magr_a, List<String> lotto, List<Double> lotto_qta) throws JSONException, IOException {
        String ret = "";
        JSONObject objTestata = new JSONObject();
        objTestata.put("tip_put", tip_put);
        objTestata.put("sigla", sigla);
        objTestata.put("serie", serie);
        objTestata.put("numero", numero);
        objTestata.put("data", data);
        objTestata.put("causale", cod_causale);
        objTestata.put("cod_cli", cod_cli);
        objTestata.put("nota", nota);
        objTestata.put("mag_da", mag_da);
        objTestata.put("mag_a", mag_a);
        objTestata.put("cod_pag", cod_pag);
        objTestata.put("sottaz", sottaz);
        JSONArray arrayTestata = new JSONArray();
        arrayTestata.put(objTestata);
        JSONArray arrayCorpo = new JSONArray();
        for(int i = 0; i < tipo_riga.size(); i++) {
            JSONObject objCorpo = new JSONObject();
            objCorpo.put("tipo_riga", tipo_riga.get(i));
            objCorpo.put("cod_art", cod_art.get(i));
            objCorpo.put("um", um.get(i));
            objCorpo.put("qta", qta.get(i));
            objCorpo.put("prz", prz.get(i));
            objCorpo.put("sconto", sconto.get(i));
            objCorpo.put("iva", iva.get(i));
            objCorpo.put("riga_desc", riga_desc.get(i));
            objCorpo.put("descrizione", descrizione.get(i));
            objCorpo.put("magr_da", magr_da.get(i));
            objCorpo.put("magr_a", magr_a.get(i));
            objCorpo.put("lotto", lotto.get(i));
            objCorpo.put("lotto_qta", lotto_qta.get(i));
            arrayCorpo.put(objCorpo);
        }
        JSONObject mainObj = new JSONObject();
        mainObj.put("testata", arrayTestata);
        mainObj.put("corpo", arrayCorpo);
        // The azienda code travels as a second '#@' argument after the JSON text.
        ret = ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "createGESTDoc#@"+mainObj.toString()+"#@"+FXMLDocumentController.GLOBAL_AZIENDA);
        if(ret.contains("#ERR:")){
            return ret;
        }
        // the server replies with the number of the created document
        numero = Double.parseDouble(ret);
        // serie, numero and mag_da are doubles, so they print with a decimal part: serie 1 and
        // numero 42 appear as 1.0 and 42.0. A reply that is not a number and lacks "#ERR:" makes
        // parseDouble throw instead.
        ret = sigla+"|"+serie+"|"+numero+"|"+data+"|"+tipo_mov+"|"+cod_causale+"|"+mag_da;
        return ret;
    }
    
    /**
     * Sends a single deleteGESTDoc request with one header for each index of the parallel arrays,
     * plus the azienda and sotto_az codes, and returns the raw reply line. Every array must be at
     * least as long as sigla; an empty sigla sends an empty testata array.
     */
    public String deleteDocMexal(String[] sigla, int[] serie, int[] numero, String[] data, String[] cod_cli) throws JSONException {
        String ret = "";
        JSONArray arrayTestata = new JSONArray();
        for(int i = 0; i < sigla.length; i++) {
            JSONObject objTestata = new JSONObject();
            objTestata.put("sigla", sigla[i]);
            objTestata.put("serie", serie[i]);
            objTestata.put("numero", numero[i]);
            objTestata.put("data", data[i]);
            objTestata.put("cod_cli", cod_cli[i]);
            arrayTestata.put(objTestata);
        }
        JSONObject mainObj = new JSONObject();
        mainObj.put("testata", arrayTestata);
        ret = ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "deleteGESTDoc#@"+mainObj.toString()+"#@"+FXMLDocumentController.GLOBAL_AZIENDA+"#@"+FXMLDocumentController.GLOBAL_SOTTOAZZ);
        return ret;
    }
       
    /* Funzioni per download di un file dal server */
    public boolean Sk1fileDownloadRequest(String serverHost,int serverPort,String fileNameRequest,String fileNameSaved) throws FileNotFoundException, IOException {
        // Sends fileNameRequest as one line, then copies every byte the server sends into
        // fileNameSaved, overwriting that file, and returns true once the stream ends. A failure
        // to connect is rethrown as IOException; errors while opening or writing the file
        // propagate unchanged.
        boolean ret = false;
        Socket s = null;
        BufferedReader get = null;
        PrintWriter  put = null;
        try {
            s = new Socket(serverHost, serverPort);
            get=new BufferedReader(new InputStreamReader(s.getInputStream()));
            put=new PrintWriter(s.getOutputStream(), true);
        } catch (Exception e) {
            throw new IOException(e);
        }
        InputStreamReader streamReader= new InputStreamReader(s.getInputStream());        
        System.out.println("Enter the file name to transfer from server:");
        String f = fileNameRequest;
        put.println(f);
        
        //READ THE FILE FROM SERVER SIDE
        File f1 = new File(fileNameSaved);
        FileOutputStream fs= new FileOutputStream(f1);
        BufferedInputStream d=new BufferedInputStream(s.getInputStream());
        BufferedOutputStream outStream=new BufferedOutputStream(new FileOutputStream(f1));
        byte buffer[]=new byte[1024];
        int read;
        // read returns -1 only when the server closes its side, so the server must close after the
        // last byte for this loop to end.
        while((read = d.read(buffer)) != -1){
            outStream.write(buffer,0,read);
            outStream.flush();
        }
        ret = true;
        outStream.close();
        fs.close();
        System.out.println("File received");
        s.close();
        return ret;
    }  
    
   /**
    * Streams the bytes of the local file at path, if it exists, and then writes fileNameSaved as a
    * text line after the data on the same connection. The server therefore has to separate the
    * data from the name by itself. The method returns true whenever no exception occurs, even when
    * the file is missing and only the name is sent.
    */
   public boolean Sk1fileUploadRequest(String serverHost,int serverPort,String fileNameSaved,String path) throws FileNotFoundException, IOException{
        boolean ret = false;
        Socket s = null;
        BufferedReader get = null;
        PrintWriter  put = null;
        try {
            s = new Socket(serverHost, serverPort);
        } catch (Exception e) {
            throw new IOException(e);
        }
        put=new PrintWriter(s.getOutputStream(), true);
        File f=new File(path);
        if(f.exists()) {
            BufferedInputStream d=new BufferedInputStream(new FileInputStream(path));
            BufferedOutputStream outStream=new BufferedOutputStream(s.getOutputStream());
            byte buffer[]=new byte[1024];
            int read;
            while((read = d.read(buffer)) != -1){
                outStream.write(buffer,0,read);
                outStream.flush();
            }
        }
        put.println(fileNameSaved);
        ret = true;
        System.out.println("File SEND");
        s.close();
        return ret;
    }
   
   /**
    * Writes strRequest as a serialized Java String through an ObjectOutputStream rather than as a
    * text line, so the receiving side must read it with Java object deserialization. No reply is
    * read: the result is the empty string after a successful write, or an "#ERR:" text on failure.
    */
   public String ServerEsecuteRequestJSON(String serverHost,int serverPort,String strRequest) {
        String result = "";
        Socket socket=null;
        ObjectInputStream inputStream = null;
        ObjectOutputStream outputStream = null;
        BufferedReader reader = null;
        OutputStreamWriter out = null;
        try{                  
                        socket = new Socket(serverHost, serverPort);
                        reader=null;
                        outputStream = new ObjectOutputStream(socket.getOutputStream()); 
                        outputStream.writeObject(strRequest);
                        outputStream.flush();
        }catch(SocketException ex){            
            result = "#ERR: Errore di risposta dal server: "+ex;           
           
        }catch (Exception ex) {
            result = "#ERR: Errore : "+ex;         
          
        }finally {
                try {
                    reader.close();
                    socket.close();
                    out.close();
                    
                } catch (Exception e) { 
                    }
            }           
            return result;     
        }   
}
