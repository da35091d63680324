package vin.controller;
import java.io.IOException;
import java.net.URISyntaxException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.ColumnTablePoolCompleta;

public class TabFRABController implements Initializable {
    
    List<String> docsMX = null;
    int idRowSelected = 0;
    @FXML public CheckBox check_idSian;
    @FXML private TableView<ColumnTablePoolCompleta> table1;
    @FXML private TableView<ColumnTablePoolCompleta> table_scaricoS2_frab;
 
    @FXML public TextField editText_prodotto3;
    @FXML private TableView<ColumnTablePoolCompleta> table_caricoC_frab;
   
 
    public boolean flag_modifica = false;
    boolean controlIfChangeDate = false;
        
     
    public void insert_update(String data_operazione, String prodotto3, 
            double qtaKg1, double qtaL1, double qtaKg2, double qtaL2, 
            double qtaKg3, double qtaL3, 
            String percigp3, String titoloalcoltot3, String titoloalcolpot3, String titoloalcoleff3, 
            String tenore_zucchero3, String note) {
        try {
            int iterator = 0;
            double qtaL = 0d;
            HashMap mapParams = FXMLDocumentController.util.getParameters();
            boolean INVIO_VASI_PRODOTTO = Boolean.parseBoolean(mapParams.get("SIAN_INVIO_VASI").toString());

            double qtaKg = 0d;
         
            String num_protC = "";
            String data_idoC = "";
            String ente_certC = "";
           List<String> tipoSQL = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
        
            String str = "";
            String data_select = "";
            String[][] tipo_ins = null;
            String[][] valore = null;
            int size1 = table1.getItems().size(); //c_movimenti
            int size2 = table_scaricoS2_frab.getItems().size(); //c_movimenti
            int size3 = table_caricoC_frab.getItems().size(); //c_movimenti
            int mo = 2;
            if(flag_modifica)mo = 3;
            int idsi = 0;
            if(Integer.parseInt(check_idSian.getText()) > 0){
              idsi = 1;  
            }
            int mas1 = 0;
            int mas2 = 0;
            int mas3 = 0;
            int mas4 = 0;
            int mas5 = 0;
            String stato_fisico = "";
            String categoria = "";
            String um = "";
            String sian = "";
            JSONArray ar = null;
            double massa = 0d;
            double volume_nominale = 0d;
            for(int i=0;i<size1;i++){
                String prodotto = table1.getItems().get(i).getColumn_prodotto();
                 categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa = 0d;
                volume_nominale = 0d;
                for(int j=0;j<ar.length();j++){
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                    
                }
               
                if((massa > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l"))){
                    mas1 = mas1 + 3; //scarico per ogni prodotto ripartito
                }else  mas1 = mas1 + 2; //scarico solo kg
            }
            for(int i=0;i<size2;i++){
                String prodotto = table_scaricoS2_frab.getItems().get(i).getColumn_prodotto();
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa = 0d;
                volume_nominale = 0d;
                for(int j=0;j<ar.length();j++){
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                }
                if((massa > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l"))){
                    mas2 = mas2 + 3; //scarico per ogni prodotto ripartito
                }else  mas2 = mas2 + 2; //scarico solo kg
            }
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0d;
            volume_nominale = 0d;
            for(int j=0;j<ar.length();j++){
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            if((massa > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l"))){
                mas3 = mas3 + 2 + size3; //carico piu' una riga per ogni vaso
            }else  mas3 = mas3 + 2; //carico solo kg
            
            int towt = mo+docsMX.size()+idsi+mas1+mas2+mas3;
            tipo_ins = new String[towt][35];
            valore = new String[towt][35];
            
            //DELETE MODIFICA
            if(flag_modifica){
                //ELIMINA OPERAZIONE
                strSQL.add("DELETE FROM c_operazioni WHERE id="+idRowSelected);
                tipoSQL.add("delete");
                lastID.add(false);
                
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                lenghtBidimensionalArray.add(0);
                iterator = iterator + 1;
            }
                FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,
                    FXMLDocumentController.GLOBAL_ICQRF,"FR", data_operazione, "0", "", "", 
                        "", "", "", "", "", "", "", "",
                        "", "", "", "", "", "", 
                        "", "", "", "", "", 
                        "0",  FXMLDocumentController.GLOBAL_CODCOMM, "", note, "1", "", "", "", "0");
                    
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator = iterator + 1;
                
                lastID.add(false);
                tipoSQL.add("insert");
                strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
                
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator = iterator + 1;
                String cod_prod_mx = "";
                //SCARICO1
                for(int i=0;i<size1;i++){
                    String res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(table1.getItems().get(i).getColumn_prodotto());
                    if(res.equals("#ERR")){
                        return;
                    } else cod_prod_mx= res;
                    stato_fisico = "";
                    String prodotto = table1.getItems().get(i).getColumn_prodotto();
                    
                    categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                    um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    sian = FXMLDocumentController.ricerca.getSianAnaProdotto(table1.getItems().get(i).getColumn_prodotto());
                    ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    massa = 0d;
                    for(int j=0;j<ar.length();j++){
                        JSONObject obj = ar.getJSONObject(j);
                        stato_fisico = obj.getString("sian_cod_stato_fisico");
                        massa = obj.getDouble("sian_massa_volumica");
                    }
                
                    String tenore = "";
                    if(table1.getItems().get(i).getColumn_tenorezucchero()!=null){
                        tenore = table1.getItems().get(i).getColumn_tenorezucchero().getCodice();
                    }
                    FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,
                        "@id_oper", "S", prodotto, "", 
                                "", "", "0",
                            (-1*table1.getItems().get(i).getColumn_qtaKg())+"", 
                                (-1*table1.getItems().get(i).getColumn_qtaL())+"", 
                                    "1", FXMLDocumentController.GLOBAL_ICQRF, "B", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", 
                       table1.getItems().get(i).getColumn_percigp(), 
                       table1.getItems().get(i).getColumn_titoloalcoltot(),
                       table1.getItems().get(i).getColumn_titoloalcolpot(), 
                       table1.getItems().get(i).getColumn_titoloalcoleff(), 
                       tenore, "", "", "", "", "");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator = iterator + 1;
                    
                    lastID.add(false);
                    tipoSQL.add("insert");
                    strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                    
                    lenghtBidimensionalArray.add(0);
                    tipo_ins[iterator][0] = "";
                    valore[iterator][0] = "";
                    iterator = iterator + 1;
                   
                    int flg_invio = 1;
                    if(um.toLowerCase().equals("l") || 
                            (um.toLowerCase().equals("kg") && massa > 0 )){
                              FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,
                                "@id_mov", table1.getItems().get(i).getColumn_id()+"", "0", "FR", 
                                        prodotto, -1*table1.getItems().get(i).getColumn_qtaL()+"",
                                        FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio+"");
                             strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                            
                            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

                            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                            iterator = iterator + 1;
                        
                    }
                }
                        
                //SCARICOSIAN
                for(int i=0;i<size2;i++){
                    
                    cod_prod_mx= "";
                    
                    String prodotto = table_scaricoS2_frab.getItems().get(i).getColumn_prodotto();
                    
                    String res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto).replace("null", "");
                    if(res.equals("#ERR")){
                        return;
                    }else cod_prod_mx= res;
                    stato_fisico = "";
                    categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                    um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    sian = FXMLDocumentController.ricerca.getSianAnaProdotto(table_scaricoS2_frab.getItems().get(i).getColumn_prodotto());
                    ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    massa = 0d;
                    for(int j=0;j<ar.length();j++){
                        JSONObject obj = ar.getJSONObject(j);
                        stato_fisico = obj.getString("sian_cod_stato_fisico");
                        massa = obj.getDouble("sian_massa_volumica");
                    }
                    String tenore = "";
                    if(table_scaricoS2_frab.getItems().get(i).getColumn_tenorezucchero()!=null){
                        tenore = table_scaricoS2_frab.getItems().get(i).getColumn_tenorezucchero().getCodice();
                    }
                    
                    
                    FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ,
                            "@id_oper", "S", prodotto, "", "", 
                            "", "0", (-1*table_scaricoS2_frab.getItems().get(i).getColumn_qtaKg())+"", 
                            (-1*table_scaricoS2_frab.getItems().get(i).getColumn_qtaL())+"", 
                            stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "I1", "0", 
                                FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", 
                            table_scaricoS2_frab.getItems().get(i).getColumn_percigp(), 
                            table_scaricoS2_frab.getItems().get(i).getColumn_titoloalcoltot(), 
                            table_scaricoS2_frab.getItems().get(i).getColumn_titoloalcolpot(), 
                            table_scaricoS2_frab.getItems().get(i).getColumn_titoloalcoleff(), 
                            tenore, "", "", "", "", "");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator = iterator + 1;
                    
                    lastID.add(false);
                    tipoSQL.add("insert");
                    strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                    
                    lenghtBidimensionalArray.add(0);
                    tipo_ins[iterator][0] = "";
                    valore[iterator][0] = "";
                    iterator = iterator + 1;
                    //SIAN
                    int flg_invio = 0;
                    if(um.toLowerCase().equals("l") || 
                            (um.toLowerCase().equals("kg") && massa > 0 )){
                        if(table_scaricoS2_frab.getItems().get(i).getColumn_invio())flg_invio = 1;
                           
                            FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,
                                "@id_mov", table_scaricoS2_frab.getItems().get(i).getColumn_id()+"", "0", "FR", 
                                        table_scaricoS2_frab.getItems().get(i).getColumn_prodotto(), -1*table_scaricoS2_frab.getItems().get(i).getColumn_qtaL()+"",
                                        FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio+"");
                            
                            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                            
                            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

                            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                            iterator = iterator + 1;
                         
                        
                    }
                    
                }  
                
           //CARICOF
                cod_prod_mx= "";
                String res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto3);
                if(res.equals("#ERR")){
                    return;
                }else cod_prod_mx= res;
                    
                stato_fisico = "";
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa = 0d;
                for(int j=0;j<ar.length();j++){
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
                FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ, 
                    "@id_oper", "C", prodotto3, "", "", 
                        "", "0", qtaKg3+"", qtaL3+"", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "F", "0", 
                        FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", 
                        percigp3, titoloalcoltot3, titoloalcolpot3, titoloalcoleff3, tenore_zucchero3, 
                        "", "", "", "", "");
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator = iterator + 1;
                
                lastID.add(false);
                tipoSQL.add("insert");
                strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator = iterator + 1;
                
                //VASI VINARI
                for(int i=0;i<size3;i++){
                    int flg_invio = 1;
                    if(table_caricoC_frab.getItems().get(i).getColumn_invio())flg_invio = 1;
                            FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,
                                "@id_mov", table_caricoC_frab.getItems().get(i).getColumn_id()+"", "0", "FR", 
                                        prodotto3, table_caricoC_frab.getItems().get(i).getColumn_qtaL()+"",
                                        FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio+"");
                            
                             strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                            
                            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

                            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                            
                            iterator = iterator + 1;
                    
                }
              
              //AGGIORNA INVIO SIAN id
                if(Integer.parseInt(check_idSian.getText().trim())>0){
                    lastID.add(false);
                    tipoSQL.add("update");
                    boolean er = check_idSian.isSelected();
                    String hj = "UPDATE c_operazioni SET invio_sian_id=";
                    if(er) hj = hj + Integer.parseInt(check_idSian.getText())+",invio_sian_data='"+LocalDate.now().toString()+"' ";
                    else if(!er && !controlIfChangeDate) hj = hj + Integer.parseInt(check_idSian.getText())+",invio_sian_data='"+LocalDate.now().toString()+"' ";
                    else if(!er && controlIfChangeDate) hj = hj +"0,invio_sian_data='0000-00-00' ";
                    hj = hj + "WHERE id=@id_oper";
                    strSQL.add(hj);

                    lenghtBidimensionalArray.add(0);
                    tipo_ins[iterator][0] = "";
                    valore[iterator][0] = "";
                    iterator = iterator + 1;
                }    
            
                //AGGIUNGE I DOCUMENTI MX (sigla|serie|numero|aaaammgg|tipo_mov|causale|magazzino)
            for(int i=0;i<docsMX.size();i++){
               
                String[] a = docsMX.get(i).trim().split("\\|");
                    String sigla = a[0];
                    int serie = (int) Math.floor(Double.parseDouble(a[1]));
                    int numero = (int) Math.floor(Double.parseDouble(a[2]));
                    int causale = (int) Math.floor(Double.parseDouble(a[5]));
                    int magazzino = (int) Math.floor(Double.parseDouble(a[6]));
                    String anno = a[3].substring(0, 4);
                    String mese = a[3].substring(4, 6);
                    String gg = a[3].substring(6, 8);
                    String data = anno + "-" + mese + "-" + gg;
                    String tipo_mov = a[4];
                FXMLDocumentController.sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,
                    FXMLDocumentController.GLOBAL_ICQRF, "@id_oper", 
                    sigla, serie+"", numero+"", data, causale+"", magazzino+"", 
                        "", "", "", "", "", 
                        "", "", "", "", "", 
                        "", "", "", 
                        tipo_mov, FXMLDocumentController.GLOBAL_CODCOMM);
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator = iterator + 1;
                   
            }
                
                String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);

                if (!data_select.contains("#ERR:") ) { // nessun errore
                    resetta();
                    editText_prodotto3.setEditable(true);
                    flag_modifica = false;
                    clearCampi();
                    refreshLista();
                    FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                }
         
            
        } catch (IOException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        } catch (URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        } catch (JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    
     
    }
    
}
