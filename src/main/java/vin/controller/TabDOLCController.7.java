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
 * FXML Controller class
 */
public class TabDOLCController implements Initializable {


    @FXML
    public CheckBox check_idSian;
    @FXML
    public TextField editText_prodotto1;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca1;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca2;
    @FXML
    public TextField editText_prodotto3;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca3;

    public boolean flag_modifica = false;
    List<String> docsMX = null;
    int idRowSelected = 0;
    boolean controlIfChangeDate = false;

    public void insert_update(String data_operazione, String prodotto1, String prodotto3, double qtaKg1, double qtaL1, String percigp1, String titoloalcoltot1, String num_prot1, String data_ido1, String ente_cert1, String num_prot3, String data_ido3, String ente_cert3, double qtaKg3, double qtaL3, String percigp3, String titoloalcoltot3, String note){
        try {
            int iterator=0;
            double quantitaVino=0;
            HashMap map=FXMLDocumentController.util.getParameters();
            boolean INVIO_VASI=Boolean.parseBoolean(map.get("SIAN_INVIO_VASI").toString());
            double valore_modifica=0;
            int iteratorVasca=0;
            int iteratorProdotto=0;

            //TABELLA INVIO
            double qtaKg = 0;
            String num_protC = "";
            String data_idoC = "";
            String ente_certC ="";
            List<String> tipoSQL=new ArrayList<>();
            List<String> strSQL=new ArrayList<>();
            List<Integer> lenghtBidimensionalArray=new ArrayList<>();
            List<Boolean> lastID=new ArrayList<>();
            String str="";
            String data_select="";
            String[][] tipo_ins=null;
            String[][] valore=null;

            int size3=table_vasca3.getItems().size();
            int size2=table_vasca2.getItems().size();
            int size1=table_vasca1.getItems().size();
            int mo=2;
            if(flag_modifica){mo=3;}

            //TRATTA FINALE PER SIAN
            int idsi=0;
            // Throws NumberFormatException if the checkbox text is not an integer, and that
            // exception is not caught below. Unlike the later check, this parse does not trim the
            // text first.
            if(Integer.parseInt(check_idSian.getText())>0){
                idsi=1;
            }

            //TROVA IL PRODOTTO DA VINIFICARE
            int mas=0;
            String stato_fisico="";
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
            JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            double massa = 0.0;
            double volume_nominale = 0.0;
            // When the JSON array has several entries, the last one wins. When it is empty,
            // stato_fisico stays empty and massa stays 0, so a "kg" product is then treated as
            // untracked.
            for(int j = 0; j < ar.length(); j++){
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            // The condition here must stay identical to the one guarding the vessel loop further
            // down, or towt will not match the rows actually written. Unit "l" always counts as
            // tracked, while unit "kg" counts only when the mass per volume is positive.
            if((massa>0 && um.toLowerCase().equals("kg"))||(um.toLowerCase().equals("l"))){
                // A tracked product costs two rows for the movement and its SET, plus one vessel
                // row for each line of table_vasca1. For example, unit "kg" with massa 1.02 and 3
                // vessel lines gives 5 rows.
                mas=mas+2+size1;
            }else{
                mas=mas+2;
            }


            //QUANTITA VASI TOGLIE
            int mas2=0;
            for(int i=0;i<size2;i++) {

                //TROVA IL PRODOTTO DA VINIFICARE
                stato_fisico="";
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(table_vasca2.getItems().get(i).getColumn_prodotto());
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(table_vasca2.getItems().get(i).getColumn_prodotto());
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa = 0.0;
                volume_nominale = 0.0;
                for(int j = 0; j < ar.length(); j++){
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                }
                if((massa>0 && um.toLowerCase().equals("kg"))||(um.toLowerCase().equals("l"))){
                    // Each consumed line writes a movement, a SET row and, only when tracked, one
                    // vessel row for that same line. That makes 3 or 2 rows.
                    mas2=mas2+3;
                }else{
                    mas2=mas2+2;
                }
            }

            int mas3=0;
            //TROVA IL PRODOTTO DA VINIFICARE
            stato_fisico="";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0.0;
            volume_nominale = 0.0;
            for(int j = 0; j < ar.length(); j++){
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            if((massa>0 && um.toLowerCase().equals("kg"))||(um.toLowerCase().equals("l"))){
                mas3=mas3+2+size3;
            }else{
                mas3=mas3+2;
            }

            // docsMX has to be set before this method is called; when it is null this line throws.
            int towt = mas2+mas3+mo+docsMX.size()+idsi+mas;
            // Each row of tipo_ins and valore holds the parameters of one queued statement, so
            // towt must count every row the method fills. The count is mo (the header insert and
            // its SET, plus the DELETE when editing), mas and mas3 (a movement and its SET, plus
            // one vessel row per table line when the product is tracked in vessels), mas2 (two or
            // three rows per line of table_vasca2), one per docsMX entry, and one for the SIAN
            // update. If this sum falls short of the rows written below, the next write goes past
            // the end of the array.
            tipo_ins=new String[towt][35];
            valore=new String[towt][35];


            if(flag_modifica){
                // When editing, the old operation is deleted first. The new insert then replaces
                // it inside the same request batch rather than updating it in place.
                strSQL.add("DELETE FROM c_operazioni WHERE id="+idRowSelected);
                tipoSQL.add("delete");
                lastID.add(false);
                // Statements with no bound parameters still take up a row, so that the row index
                // stays aligned with the other lists. Their length entry is 0.
                tipo_ins[iterator][0]="";
                valore[iterator][0]="";
                lenghtBidimensionalArray.add(0);
                iterator++;
            }



            //C_OPERAZIONE
            FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "DO", data_operazione,
                    "0", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "0",
                    FXMLDocumentController.GLOBAL_CODCOMM, "", note, "1", "", "", "", "0");

            //C_OPERAZIONI
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
            lastID.add(false);
            tipoSQL.add("insert");
            // Stores the id of the new operation in a session variable. Every following movement
            // and document row references it as "@id_oper", so this SET has to come straight after
            // the operation insert.
            strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0]="";
            valore[iterator][0]="";
            iterator++;

            //C_MOVIMENTI
            String cod_prod_mx = "";
            String res="";

            res="";
            res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto1);
            if(!res.equals("#ERR")){
                // "#ERR" means no code was found and leaves cod_prod_mx empty. Otherwise every
                // literal "null" in the result is removed.
                cod_prod_mx = res.replace("null","");
            }
            stato_fisico="";
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0.0;
            volume_nominale = 0.0;
            for(int j = 0; j < ar.length(); j++){
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }

            // The incoming product is recorded as an outflow: the quantities are negated, so 100
            // kg becomes "-100.0".
            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S", prodotto1, num_prot1, ente_cert1, data_ido1, "0", -1*qtaKg1+"", -1*qtaL1+"", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "B",
                    "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", percigp1, titoloalcoltot1, "", "", "",
                    "", "", "", "", "");
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
            //TOGLI VINO
            lastID.add(false);
            tipoSQL.add("insert");
            // The vessel rows below link to this movement through @id_mov. It is reassigned after
            // each movement, so every vessel row binds to the movement that was written just
            // before it.
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0]="";
            valore[iterator][0]="";
            iterator++;

            //VASI VINARI MOV A -
            if((massa>0 && um.toLowerCase().equals("kg"))||(um.toLowerCase().equals("l"))){
                for(int i=0;i<size1;i++){


                    int flg_invio=0;
                    if(table_vasca1.getItems().get(i).getColumn_invio()){
                        flg_invio=1;
                    }

                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", table_vasca1.getItems().get(i).getColumn_id()+"",
                            "0",  "DO", prodotto1, -1*table_vasca1.getItems().get(i).getColumn_qtaL()+"", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio+"");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;

                }
            }

            // Each line in table_vasca2 gets its own movement and a vessel row for its own vessel
            // only. The unit and mass are looked up again for every line's product.
            for(int k=0;k<size2;k++) {

                //C_MOVIMENTI
                cod_prod_mx = "";
                String prodotto2=table_vasca2.getItems().get(k).getColumn_prodotto();
                res="";
                res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto2);
                if(!res.equals("#ERR")){
                    cod_prod_mx = res.replace("null","");
                }
                stato_fisico="";
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa = 0.0;
                volume_nominale = 0.0;
                for(int j = 0; j < ar.length(); j++){
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                }

                FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S", table_vasca2.getItems().get(k).getColumn_prodotto(), "", "", "", "0", -1*table_vasca2.getItems().get(k).getColumn_qtaKg()+"", -1*table_vasca2.getItems().get(k).getColumn_qtaL()+"", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "I1",
                        "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", "", "", table_vasca2.getItems().get(k).getColumn_titoloalcolpot(), "", "",
                        "", "", "", "", "");
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;
                //TOGLI VINO
                lastID.add(false);
                tipoSQL.add("insert");
                strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0]="";
                valore[iterator][0]="";
                iterator++;


                //VASI VINARI MOV A - (solo il vaso della riga corrente)
                if((massa>0 && um.toLowerCase().equals("kg"))||(um.toLowerCase().equals("l"))){
                    int i=k;

                    int flg_invio=0;
                    if(table_vasca2.getItems().get(i).getColumn_invio()){
                        flg_invio=1;
                    }

                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", table_vasca2.getItems().get(i).getColumn_id()+"",
                            "0",  "DO", prodotto2, -1*table_vasca2.getItems().get(i).getColumn_qtaL()+"", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio+"");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;
                }

            }

            //C_MOVIMENTI
            cod_prod_mx = "";
            res="";
            res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto3);
            if(!res.equals("#ERR")){
                cod_prod_mx = res.replace("null","");
            }
            stato_fisico="";
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0.0;
            volume_nominale = 0.0;
            for(int j = 0; j < ar.length(); j++){
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }

            // The resulting product is recorded as an inflow ("C"), so its quantities keep a
            // positive sign. The vessel rows after it are likewise added rather than subtracted.
            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "C", prodotto3, num_prot3, ente_cert3, data_ido3, "0", qtaKg3+"", qtaL3+"", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "F",
                    "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", percigp3, titoloalcoltot3, "", "", "",
                    "", "", "", "", "");
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
            lastID.add(false);
            tipoSQL.add("insert");
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0]="";
            valore[iterator][0]="";
            iterator++;

            //VASI VINARI MOV AL +
            if((massa>0 && um.toLowerCase().equals("kg"))||(um.toLowerCase().equals("l"))){
                for(int i=0;i<size3;i++){


                    int flg_invio=0;
                    if(table_vasca3.getItems().get(i).getColumn_invio()){
                        flg_invio=1;
                    }

                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", table_vasca3.getItems().get(i).getColumn_id()+"",
                            "0", "DO", prodotto3, table_vasca3.getItems().get(i).getColumn_qtaL()+"", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio+"");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;
                }



            }

            //DOCUMENTI FATTURAZIONE MAGAZZINO ELETTRONICI
            for(int i=0;i<docsMX.size();i++){
                // Each entry is expected to be pipe-separated, with at least seven fields: sigla,
                // serie, numero, a yyyyMMdd date, tipo_mov, causale and magazzino. Numeric fields
                // may be written as decimals and are truncated with floor; for example "12.0"
                // becomes 12. A shorter entry or a shorter date throws an exception that is not
                // caught here.
                String[] parti = docsMX.get(i).trim().split("\\|");
                String sigla = parti[0];
                int serie = (int)Math.floor(Double.parseDouble(parti[1]));
                int numero = (int)Math.floor(Double.parseDouble(parti[2]));
                int causale = (int)Math.floor(Double.parseDouble(parti[5]));
                int magazzino = (int)Math.floor(Double.parseDouble(parti[6]));
                String anno = parti[3].substring(0,4);
                String mese = parti[3].substring(4,6);
                String gg = parti[3].substring(6,8);
                // For example, "20240315" becomes "2024-03-15".
                String data = anno+"-"+mese+"-"+gg;
                String tipo_mov = parti[4];
                FXMLDocumentController.sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "@id_oper", sigla,
                        serie+"", numero+"", data, causale+"", magazzino+"", "", "", "", "", "", "", "", "", "",
                        "", "", "", "", tipo_mov, FXMLDocumentController.GLOBAL_CODCOMM);
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;
            }

            //IF CHECKBOX INVIO SIAN VASTO DIVERSO DA 0 ALLORA CE GIA INVIATA OLTRE LA LAVORAZIONE LA CHIUSURA DEL VASTO
            if(Integer.parseInt(check_idSian.getText().trim())>0){
                lastID.add(false);
                tipoSQL.add("update");
                boolean er=check_idSian.isSelected();
                String hj="UPDATE c_operazioni SET invio_sian_id=";
                // When the box is ticked, or when it is unticked but the date was not changed, the
                // id and today's date are stored. Only an unticked box together with
                // controlIfChangeDate resets the id to 0 and the date to zero.
                if(er){
                    hj=hj+Integer.parseInt(check_idSian.getText())+",invio_sian_data='"+LocalDate.now().toString()+"' ";
                }else if(!er && !controlIfChangeDate){
                    hj=hj+Integer.parseInt(check_idSian.getText())+",invio_sian_data='"+LocalDate.now().toString()+"' ";
                }else if(!er && controlIfChangeDate){
                    hj=hj+"0,invio_sian_data='0000-00-00' ";
                }
                hj=hj+"WHERE id=@id_oper";

                strSQL.add(hj);
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0]="";
                valore[iterator][0]="";
                iterator++;
            }

            // All statements go to the server in one request, in queue order. The parallel lists
            // must therefore stay the same length and in the same order.
            String strJson = FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL,strSQL,tipo_ins,valore,lastID,lenghtBidimensionalArray);

            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);

            //CONTROLLO SE RITORNA CONRETTAMENTE LA REQUEST
            if(!data_select.contains("#ERR:")){
                resetta();
                editText_prodotto1.setEditable(true);
                editText_prodotto3.setEditable(true);
                flag_modifica=false;
                clearCampi();
                refreshLista();
                FXMLDocumentController.toast.startToast("Operazione completata.","SUCCESSO","SUCCESSO");
            }else{
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
            }

        } catch (IOException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "", ex.getMessage());
        } catch (URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "", ex.getMessage());
        } catch (JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "", ex.getMessage());
        }
    }


}
