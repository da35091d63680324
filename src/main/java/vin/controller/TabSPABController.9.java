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

/**
 * Controller for one composite "SB" operation. Products are unloaded from four tables, and one
 * product is loaded through table 5. Everything is sent to the server as a single batch of SQL
 * statements.
 */
public class TabSPABController implements Initializable {

  /**
   * Pipe-separated document lines, read by the DOC MX loop in insert_update. This list must be
   * non-null before insert_update runs, because its size is used to size the statement arrays.
   */
  List<String> docsMX = null;
  /**
   * Id of the c_operazioni row that is deleted and rewritten when flag_modifica is true.
   */
  int idRowSelected = 0;
  
  @FXML
  public CheckBox check_idSian;

  
  @FXML
  public TableView<ColumnTablePoolCompleta> table_scarico1;
  @FXML
  public TextField editText_prodotto2;
  @FXML
  private TableView<ColumnTablePoolCompleta> table_scarico2;
  @FXML
  private TableView<ColumnTablePoolCompleta> table_scarico3;
  @FXML
  private TableView<ColumnTablePoolCompleta> table_scarico4;
  @FXML
  public TextField editText_prodotto5;
  @FXML
  public TableView<ColumnTablePoolCompleta> table_carico5;
  /**
   * When true, insert_update first deletes the existing operation, so the save replaces it instead
   * of adding a new one.
   */
  public boolean flag_modifica = false;
  /**
   * Used only when the SIAN box is unchecked. If true, the SIAN id and date are reset. If false,
   * the current id is kept and today's date is written.
   */
  boolean controlIfChangeDate = false;

/**
 * Builds every statement for the operation in one ordered list, then sends them in a single server
 * request. If any product lookup returns "#ERR", the method returns before anything is sent, so no
 * partial operation is written. Scarico rows (tables 1 to 4 and prodotto2) are stored with negated
 * quantities. The carico of prodotto5 is stored positive.
 */
public void insert_update(String data_operazione,String prodotto2,String  prodotto5, double qtaKg1, double qtaL1, double qtaKg2, double qtaL2, double qtaKg3, double qtaL3, double qtaKg4, double qtaL4, double qtaKg5, double qtaL5, String percigp5, String titoloalcoltot2, String titoloalcoltot5,String titoloalcolpot5, String titoloalcoleff5, String tenore_zucchero5,String note, String esonero_deroga, String num_doc_giust, String data_doc_giust) {
        try {
            String identifierSQL_parent = "@id_oper";
            int iterator = 0;
            double qtaLVasca =  0.000;
            HashMap map = FXMLDocumentController.util.getParameters();
            boolean doneIdsian = Boolean.parseBoolean( map.get("SIAN_INVIO_VASI").toString() );
            double quantitaVasi =  0.000;
            int iteratorVasca = 0;
            int iteratorProdotto = 0;
            double qtaKg = 0;
            String num_protC = "";
            String data_idoC = "";
            String ente_certC = "";
            String res = "";
            List<String> tipoSQL = new ArrayList<String>();
            List<String> strSQL = new ArrayList<String>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
            List<Boolean> lastID = new ArrayList<Boolean>();
            
        String strTemp = "";
        String data_select="";
        String[][] tipo_ins = null;
        String[][] valore = null;
        
        int size1 = table_scarico1.getItems().size();
        int size2 = table_scarico2.getItems().size();
        int size3 = table_scarico3.getItems().size();
        int size4 = table_scarico4.getItems().size();
        int size5 = table_carico5.getItems().size();
        
        int mo = 2;
        
        
        if(this.flag_modifica == true){ mo = 3;}
        
        
        int idsi = 0;
        // The checkbox text holds a numeric SIAN id and must parse as an integer, or a
        // NumberFormatException escapes this method. A positive id reserves one row for the UPDATE
        // added near the end.
        if(Integer.parseInt(check_idSian.getText()) > 0){ idsi = 1;}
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
        JSONObject obj;
        double massa = 0;
        double volume_nominale = 0.000;
        
        
                for (int i = 0; i < size1; i++) {
                    String prodotto = table_scarico1.getItems().get(i).getColumn_prodotto();
                    categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                    
                    
                    um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    
                    
                    
                        sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                        ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                        massa = 0;
                        volume_nominale = 0.000;
                        // Only the last element of the SIAN array is kept. Earlier entries are
                        // overwritten.
                        for (int i2 = 0; i2 < ar.length(); i2++) {
                            obj = ar.getJSONObject(i2);
                            stato_fisico = obj.getString("sian_cod_stato_fisico");
                            massa = obj.getDouble("sian_massa_volumica");
                            volume_nominale = obj.getDouble("sian_volume_nominale");

                        }
                        
                        
                        // A product counts as vessel-tracked when its unit is litres, or when it
                        // is kg with a positive density. The unit test ignores case. This test
                        // must stay identical to the one used when statements are written, or the
                        // row count will not match.
                        if ((massa > 0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {
                            mas1 += 3;
                        } else {
                            mas1 += 2;
                        }
                }
                
                    categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
                    um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                        sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
                        ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                        massa = 0;
                        volume_nominale = 0.000;
                        for (int i2 = 0; i2 < ar.length(); i2++) {
                            obj = ar.getJSONObject(i2);
                            stato_fisico = obj.getString("sian_cod_stato_fisico");
                            massa = obj.getDouble("sian_massa_volumica");
                            volume_nominale = obj.getDouble("sian_volume_nominale");

                        }
                        if ((massa > 0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {
                            // For block 2, one vessel movement is added per table_scarico2 row, on
                            // top of the movimento and SET rows.
                            mas2 += 2 + size2;
                        } else {
                            mas2 += 2;
                        }
                
                
                for (int i = 0; i < size3; i++) {
                    String prodotto = table_scarico3.getItems().get(i).getColumn_prodotto();
                    categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                    um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                    ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    massa = 0;
                    volume_nominale = 0.000;
                    for (int i2 = 0; i2 < ar.length(); i2++) {
                        obj = ar.getJSONObject(i2);
                        stato_fisico = obj.getString("sian_cod_stato_fisico");
                        massa = obj.getDouble("sian_massa_volumica");
                        volume_nominale = obj.getDouble("sian_volume_nominale");

                        }
                        if ((massa > 0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {
                            mas3 += 3;
                        } else {
                            mas3 += 2;
                        }
                }

                for (int i = 0; i < size4; i++) {
                    String prodotto = table_scarico4.getItems().get(i).getColumn_prodotto();
                    categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                    um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                    ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    massa = 0;
                    volume_nominale = 0.000;
                    for (int i2 = 0; i2 < ar.length(); i2++) {
                        obj = ar.getJSONObject(i2);
                        stato_fisico = obj.getString("sian_cod_stato_fisico");
                        massa = obj.getDouble("sian_massa_volumica");
                        volume_nominale = obj.getDouble("sian_volume_nominale");

                    }
                    if ((massa > 0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {
                        mas4 += 3;
                    } else {
                        mas4 += 2;
                    }
                }

                    categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto5);
                    um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

                        sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto5);
                        ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                        massa = 0;
                        volume_nominale = 0.000;
                        for (int i2 = 0; i2 < ar.length(); i2++) {
                            obj = ar.getJSONObject(i2);
                            stato_fisico = obj.getString("sian_cod_stato_fisico");
                            massa = obj.getDouble("sian_massa_volumica");
                            volume_nominale = obj.getDouble("sian_volume_nominale");

                        }
                        
                        if ((massa > 0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {
                            // Same as block 2: one carico vessel movement per table_carico5 row.
                            mas5 += 2 + size5;
                        } else {
                            mas5 += 2;
                        }
               
         
        // numero di righe necessarie negli array delle istruzioni SQL
        int towt = mo + docsMX.size() + idsi + mas1 + mas2 + mas3 + mas4 + mas5;
        tipo_ins = new String[towt][35];
        valore = new String[towt][35];

        if (this.flag_modifica == true) {

        // The DELETE runs first, so the old operation is removed in the same batch that inserts
        // its replacement.
        strSQL.add("DELETE FROM c_operazioni WHERE id=" + this.idRowSelected);
        tipoSQL.add("delete");
        lastID.add(false);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        lenghtBidimensionalArray.add(0);
        iterator++;

        }

        // sqlUtil refills its own lists on every call. Each call's output must be copied into the
        // local lists right away, before the next sqlUtil call overwrites it.
        FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "SB", data_operazione, "0", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "0", FXMLDocumentController.GLOBAL_CODCOMM, esonero_deroga, note, "1", "", data_doc_giust, num_doc_giust, "0");
        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);// aggiungo il nome del campo via, naturalmente dovr essere uno per ogni campo str
        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);// aggiungo il valore del campo via, naturalmente dovr essere uno per ogni campo str
        iterator++;

        lastID.add(false);
        tipoSQL.add("insert");
        // Captures the new operation id. Every later movimento and the SIAN UPDATE refer to
        // @id_oper, so this line must directly follow the c_operazioni insert.
        strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator++;

        for (int i = 0; i < size1; i++) {
        String cod_prod_mx = "";
        res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(table_scarico1.getItems().get(i).getColumn_prodotto());
        // Returning here sends nothing, because statements are only sent at the end of the method.
        if (res.equals("#ERR")) {
            return;
        } else {
            cod_prod_mx = res;
        }
                
          
                    stato_fisico = "";
                    
                    
                    String prodotto = table_scarico1.getItems().get(i).getColumn_prodotto();
                    categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                    um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    
                        sian = FXMLDocumentController.ricerca.getSianAnaProdotto(table_scarico1.getItems().get(i).getColumn_prodotto());
                        ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                        massa = 0;
                        for (int i2 = 0; i2 < ar.length(); i2++) {
                            obj = ar.getJSONObject(i2);
                            stato_fisico = obj.getString("sian_cod_stato_fisico");
                            massa = obj.getDouble("sian_massa_volumica");
                        }
                        String tenore = "";        
                        if(table_scarico1.getItems().get(i).getColumn_tenorezucchero() != null){
                        tenore = table_scarico1.getItems().get(i).getColumn_tenorezucchero().getCodice();
                        }
        // Scarico movimento with causale "B". Both quantities are negated, for example 120.5 L is
        // stored as -120.5.
        FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S", table_scarico1.getItems().get(i).getColumn_prodotto(), "", "", "", "0", -1 * table_scarico1.getItems().get(i).getColumn_qtaKg() + "", -1 * table_scarico1.getItems().get(i).getColumn_qtaL() + "", "1", FXMLDocumentController.GLOBAL_ICQRF, "B", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", table_scarico1.getItems().get(i).getColumn_percigp(), table_scarico1.getItems().get(i).getColumn_titoloalcoltot(), table_scarico1.getItems().get(i).getColumn_titoloalcolpot(), table_scarico1.getItems().get(i).getColumn_titoloalcoleff(), tenore, "", "", "", "", "");
        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);// aggiungo il nome del campo via, naturalmente dovr essere uno per ogni campo str
        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);// aggiungo il valore del campo via, naturalmente dovr essere uno per ogni campo str
        iterator++;
        lastID.add(false);
        tipoSQL.add("insert");
        // @id_mov must be set right after each movimento, so the vessel movement that follows is
        // linked to that movimento and not to an earlier one.
        strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
         
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator++;
        
        
        if((um.toLowerCase().equals("l")) || ((um.toLowerCase().equals("kg")) && massa > 0)){
        // Table 1 vessel rows are always flagged for sending.
        int flg_invio = 1;
        
        FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", table_scarico1.getItems().get(i).getColumn_id() + "", "0", "SB", table_scarico1.getItems().get(i).getColumn_prodotto(), -1 * table_scarico1.getItems().get(i).getColumn_qtaL() + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);// aggiungo il nome del campo via, naturalmente dovr essere uno per ogni campo str
        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);// aggiungo il valore del campo via, naturalmente dovr essere uno per ogni campo str
        iterator++;

        }
        
        }

        String cod_prod_mx = "";
        // An empty prodotto2 skips block 2 entirely. Its rows are still counted in towt, so the
        // arrays may keep unused trailing rows.
        if (prodotto2.equals("") == false) {
            res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto2);
            if (res.equals("#ERR")) {
                return;
            } else {
                cod_prod_mx = res;
            }
                
            stato_fisico = "";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            for (int i2 = 0; i2 < ar.length(); i2++) {
                obj = ar.getJSONObject(i2);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
            }
            // Scarico of prodotto2 with causale "I1", using the totals passed in and not per-row
            // values.
            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S", prodotto2, "", "", "", "0", -1 * qtaKg2 + "", -1 * qtaL2 + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "I1", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", "", titoloalcoltot2, "", "", "", "", "", "", "", "");

        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);// aggiungo il nome del campo via, naturalmente dovr essere uno per ogni campo str
        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);// aggiungo il valore del campo via, naturalmente dovr essere uno per ogni campo str
        iterator++;

        lastID.add(false);
        tipoSQL.add("insert");
        strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator++;

            if ((um.toLowerCase().equals("l")) || ((um.toLowerCase().equals("kg")) && massa > 0)) {
                
                // All vessel rows of table_scarico2 share the one @id_mov of the prodotto2
                // movimento.
                for (int i = 0; i < size2; i++) {
                    int flg_invio = 1;

                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", table_scarico2.getItems().get(i).getColumn_id() + "", "0", "SB", prodotto2, -1 * table_scarico2.getItems().get(i).getColumn_qtaL() + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);// aggiungo il nome del campo via, naturalmente dovr essere uno per ogni campo str
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);// aggiungo il valore del campo via, naturalmente dovr essere uno per ogni campo str
                    iterator++;
                }
            }
        }
        
        for (int i = 0; i < size3; i++) {
        cod_prod_mx = "";
        String prodotto = table_scarico3.getItems().get(i).getColumn_prodotto();
        // A literal "null" in the code is cleared to an empty string before the "#ERR" check.
        res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto).replace("null", "");
        if (res.equals("#ERR")) {
            return;
        } else {
            cod_prod_mx = res;
        }

                stato_fisico = "";
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(table_scarico3.getItems().get(i).getColumn_prodotto());
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa = 0;
                for (int i2 = 0; i2 < ar.length(); i2++) {
                    obj = ar.getJSONObject(i2);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                }
                String tenore = "";
                if(table_scarico3.getItems().get(i).getColumn_tenorezucchero() != null){
                tenore = table_scarico3.getItems().get(i).getColumn_tenorezucchero().getCodice();
                }
        // Per-row scarico with causale "I2". Causale "I3" is used in the table 4 loop.
        FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S", prodotto, "", "", "", "0", -1 * table_scarico3.getItems().get(i).getColumn_qtaKg() + "", -1 * table_scarico3.getItems().get(i).getColumn_qtaL() + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "I2", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", table_scarico3.getItems().get(i).getColumn_percigp(), table_scarico3.getItems().get(i).getColumn_titoloalcoltot(), table_scarico3.getItems().get(i).getColumn_titoloalcolpot(), table_scarico3.getItems().get(i).getColumn_titoloalcoleff(), tenore, "", "", "", "", "");

        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);// aggiungo il nome del campo via, naturalmente dovr essere uno per ogni campo str
        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);// aggiungo il valore del campo via, naturalmente dovr essere uno per ogni campo str
        iterator++;

        lastID.add(false);
        tipoSQL.add("insert");
        strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator++;
  
       
        if ((um.toLowerCase().equals("l")) || ((um.toLowerCase().equals("kg")) && massa > 0)) {
        
                int flg_invio = 0;
                
                // Unlike tables 1, 2 and 5, each vessel row here is sent only if its invio column
                // is set.
                if (table_scarico3.getItems().get(i).getColumn_invio()) {
                    flg_invio = 1;
                }

                FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", table_scarico3.getItems().get(i).getColumn_id() + "", "0", "SB", table_scarico3.getItems().get(i).getColumn_prodotto(), -1 * table_scarico3.getItems().get(i).getColumn_qtaL() + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);// aggiungo il nome del campo via, naturalmente dovr essere uno per ogni campo str
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);// aggiungo il valore del campo via, naturalmente dovr essere uno per ogni campo str
                iterator++;

            
        }
        }
 
        
      for (int i = 0; i < size4; i++) {
        cod_prod_mx = "";
        String prodotto = table_scarico4.getItems().get(i).getColumn_prodotto();
        res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto).replace("null", "");
        if (res.equals("#ERR")) {
            return;
        } else {
            cod_prod_mx = res;
        }
       
                stato_fisico = "";
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(table_scarico4.getItems().get(i).getColumn_prodotto());
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa = 0;
                for (int i2 = 0; i2 < ar.length(); i2++) {
                    obj = ar.getJSONObject(i2);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                }
                String tenore = "";
                if(table_scarico4.getItems().get(i).getColumn_tenorezucchero() != null){
                tenore = table_scarico4.getItems().get(i).getColumn_tenorezucchero().getCodice();
                }
        FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S", prodotto, "", "", "", "0", -1 * table_scarico4.getItems().get(i).getColumn_qtaKg() + "", -1 * table_scarico4.getItems().get(i).getColumn_qtaL() + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "I3", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", table_scarico4.getItems().get(i).getColumn_percigp(), table_scarico4.getItems().get(i).getColumn_titoloalcoltot(), table_scarico4.getItems().get(i).getColumn_titoloalcolpot(), table_scarico4.getItems().get(i).getColumn_titoloalcoleff(), tenore, "", "", "", "", "");
        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);// aggiungo il nome del campo via, naturalmente dovr essere uno per ogni campo str
        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);// aggiungo il valore del campo via, naturalmente dovr essere uno per ogni campo str
        iterator++;

        lastID.add(false);
        tipoSQL.add("insert");
        strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator++;

        if ((um.toLowerCase().equals("l")) || ((um.toLowerCase().equals("kg")) && massa > 0)) {

            
                int flg_invio = 0;
                
                if (table_scarico4.getItems().get(i).getColumn_invio()) {
                    flg_invio = 1;
                }

                FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", table_scarico4.getItems().get(i).getColumn_id() + "", "0", "SB", table_scarico4.getItems().get(i).getColumn_prodotto(), -1 * table_scarico4.getItems().get(i).getColumn_qtaL() + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);// aggiungo il nome del campo via, naturalmente dovr essere uno per ogni campo str
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);// aggiungo il valore del campo via, naturalmente dovr essere uno per ogni campo str
                iterator++;

            
        }

        }
        
       //carico prodotto5
        cod_prod_mx = "";
        res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto5);
        if (res.equals("#ERR")) {
            return;
        } else {
            cod_prod_mx = res;
        }

            stato_fisico = "";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto5);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto5);
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa = 0;
                for (int i2 = 0; i2 < ar.length(); i2++) {
                    obj = ar.getJSONObject(i2);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
        // The single carico ("C", causale "F") of prodotto5. Quantities stay positive.
        FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "C", prodotto5, "", "", "", "0", qtaKg5 + "", qtaL5 + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "F", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", percigp5, titoloalcoltot5, titoloalcolpot5, titoloalcoleff5, tenore_zucchero5, "", "", "", "", "");

        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);// aggiungo il nome del campo via, naturalmente dovr essere uno per ogni campo str
        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);// aggiungo il valore del campo via, naturalmente dovr essere uno per ogni campo str
        iterator++;

        lastID.add(false);
        tipoSQL.add("insert");
        strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator++;

        // Each vessel row in table_carico5 is written with a positive litre quantity under the one
        // prodotto5 @id_mov.
        for (int i = 0; i < size5; i++) {

                   
                int flg_invio = 1;

                FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", table_carico5.getItems().get(i).getColumn_id() + "", "0", "SB", prodotto5, table_carico5.getItems().get(i).getColumn_qtaL() + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");

                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);// aggiungo il nome del campo via, naturalmente dovr essere uno per ogni campo str
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);// aggiungo il valore del campo via, naturalmente dovr essere uno per ogni campo str
                iterator++;

            
        }
        ///////////////////////////////////////////////////////////
        //
        //INTERVENSIONE SIAN
        //
        ///////////////////////////////////////////////////////////
        if(Integer.parseInt(check_idSian.getText().trim()) > 0){
            lastID.add(false);
            tipoSQL.add("update");
            // Checked: the id is stored with today's date. Unchecked: the id is cleared with a
            // zero date only when controlIfChangeDate is true, and is otherwise stored with
            // today's date.
            boolean er = check_idSian.isSelected();
            String hj = "UPDATE c_operazioni SET invio_sian_id=";
            if(er == true){hj = hj + ""+Integer.parseInt(check_idSian.getText())+",invio_sian_data='"+LocalDate.now().toString()+"' ";}
            else if(er == false && controlIfChangeDate == false){hj = hj + ""+Integer.parseInt(check_idSian.getText())+",invio_sian_data='"+LocalDate.now().toString()+"' ";}
            else if(er == false && controlIfChangeDate == true){hj = hj + "0,invio_sian_data='0000-00-00' ";}
            hj = hj +"WHERE id=@id_oper";
            strSQL.add(hj);
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;
        }
        
        ///////////FINE SIAN
        
        
        
        ///////////////////////////////////////////////////
        // DOC MX
        ///////////////////////////////////////////////////
        for (int i = 0; i < docsMX.size(); i++) {
          
              // Expected fields are sigla|serie|numero|date|tipo_mov|causale|magazzino. There must
              // be at least seven, and the date must start with eight digits in year, month, day
              // order. Numeric fields are parsed as double and floored, so "12.0" becomes 12.
              String[] parts = docsMX.get(i).trim().split("\\|");
              String sigla = parts[0]; 
              int serie = (int) Math.floor(Double.parseDouble(parts[1])); 
              int numero = (int) Math.floor(Double.parseDouble(parts[2])); 
              int causale = (int)Math.floor(Double.parseDouble(parts[5])); 
              int magazzino = (int)Math.floor(Double.parseDouble(parts[6])); 
             
              String anno = parts[3].substring(0,4);
              String mese = parts[3].substring(4,6);
              String gg = parts[3].substring(6,8);
              String data = anno+"-"+mese+"-"+gg;
              
              
              String tipo_mov = parts[4]; 
            
            
                        
            // Linked to the operation through the literal @id_oper held in identifierSQL_parent.
            FXMLDocumentController.sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF,  identifierSQL_parent, sigla, serie+"", numero+"", data, causale+"", magazzino+"", "", "", "", "", "", "", "", "", "", "", "", "", "", tipo_mov, FXMLDocumentController.GLOBAL_CODCOMM);
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);// aggiungo il nome del campo via, naturalmente dovr essere uno per ogni campo str
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);// aggiungo il valore del campo via, naturalmente dovr essere uno per ogni campo str
            iterator++;                 
       }                                                     
       // "ON" is passed through to makeStringJsonDB together with the parallel lists. Their order
       // is the execution order, so the SET statements must stay in place between the inserts.
       String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
       
       data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
       // The server signals failure with "#ERR:" in the reply. On failure, the form keeps its data
       // so the user can retry.
       if(data_select.contains("#ERR:") == false)
       {
           // After a successful save the form returns to insert mode: the product fields become
           // editable again and flag_modifica is cleared.
           resetta();

                editText_prodotto2.setEditable(true);
                editText_prodotto5.setEditable(true);
                flag_modifica = false;
                refreshLista();
           
    
           clearCampi();
           FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
       }
       else{  FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select); }
       
    } catch (IOException | URISyntaxException ex) {
        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
    } catch (JSONException ex) {
        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
    }
    }
    
}
