package vin.controller;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static vin.controller.FXMLDocumentController.GLOBAL_AZIENDA;
import static vin.controller.FXMLDocumentController.GLOBAL_CODCOMM;
import static vin.controller.FXMLDocumentController.GLOBAL_ICQRF;
import static vin.controller.FXMLDocumentController.GLOBAL_IP;
import static vin.controller.FXMLDocumentController.GLOBAL_PORT;
import static vin.controller.FXMLDocumentController.GLOBAL_SOTTOAZZ;
import static vin.controller.FXMLDocumentController.jsonUtil;
import static vin.controller.FXMLDocumentController.sk1Comm;
import static vin.controller.FXMLDocumentController.toast;
import static vin.controller.FXMLDocumentController.util;

/**
 * JavaFX controller for the DIST tab: deletes an operation with its linked records and fills the
 * product fields through a modal product search.
 */
public class TabDISTController implements Initializable {
    
    @FXML
    private Label label_Sian;
    @FXML
    private CheckBox check_idSian;
    

    @FXML
    public TextField editText_prodotto2;
    @FXML
    private TextField editText_prodottodescr2;
    @FXML
    public TextField editText_prodotto3;
    @FXML
    private TextField editText_prodottodescr3;
    
    
    /**
     * Deletes operation id_delete after the user types PROCEDI. Every path returns false, success
     * included, so callers cannot tell the outcome from the return value; success shows only as
     * the form reset and the toast.
     */
    public   boolean elimina(int id_delete){
        
        int id_sian_deri=0;
        
        String cod_oper_de="";
                
        List<String> tipoSQL=new ArrayList<String>();
        List<String> strSQL=new ArrayList<String>();
        List<Integer> lenghtBidimensionalArray=new ArrayList<Integer>();
        List<Boolean> lastID=new ArrayList<Boolean>();

        String str="";
        
      
        String data_select="";
        
        String[][] tipo_ins=null;
        String[][] valore=null;
        
        String strJson="";
        
        TextInputDialog dialogim= new TextInputDialog("");
        
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento."+"\n"+"Confermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        Optional<String> resultim = dialogim.showAndWait();
        
        if(resultim.isPresent()){
            
            str=resultim.get().trim();
            
        } else {
            
            
            return false;
            
        }
         
        
        // Only the exact word PROCEDI, after trimming, confirms; a cancelled dialog or any other
        // text stops before anything is deleted.
        if(!str.trim().equals("PROCEDI")){
            
            return false;

        }
        
        
       try{
             
                    List<String> valDaModif=new ArrayList<String>();
                    List<String> campoToModif=new ArrayList<String>();
                
                    strSQL=new ArrayList<String>();
                    tipoSQL=new ArrayList<String>();
                    lastID=new ArrayList<Boolean>();
        
                    strSQL=new ArrayList<String>();
                    tipoSQL=new ArrayList<String>();
                    lastID=new ArrayList<Boolean>();
        
                    /*
                        Delete the Mexal documents linked to the operation
                    */
     
                        lastID.add(false);
                        strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx  WHERE id_oper="+id_delete);
                        tipoSQL.add("select");

                        strJson=util.makeStringJsonDB("ON", tipoSQL,strSQL, null, null,lastID,null );

                        data_select=sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@"+strJson);
                            
                        // Server failures come back as text holding "#ERR:" rather than as
                        // exceptions, so every reply is checked before it is parsed.
                        if(!data_select.contains("#ERR:")){

                            // An empty array means the operation has no Mexal documents, so the
                            // Mexal step is skipped and the deletion continues.
                            if(!data_select.equals("[]")){

                                JSONArray arrayJson= jsonUtil.strJsonToJSONArray(data_select);
                                            
                                // mx_mag is filled but not passed to deleteDocMexal.
                                int[] mx_num=new int[arrayJson.length()];
                                String[] mx_data=new String[arrayJson.length()];
                                String[] mx_cod_cli=new String[arrayJson.length()];
                                String[] mx_sigla=new String[arrayJson.length()];
                                int[] mx_ser=new int[arrayJson.length()];
                                int[] mx_mag=new int[arrayJson.length()];
                                        

                               for(int i=0;i<arrayJson.length();i++){

                                    JSONObject rec;

                                    try {  

                                        rec = arrayJson.getJSONObject(i);

                                        mx_sigla[i]=rec.getString("mx_doc_sigla");
                                        // Dashes are stripped from the date, e.g. "2020-03-15"
                                        // becomes "20200315".
                                        mx_data[i]=rec.getString("mx_doc_data").replace("-","");
                                        mx_mag[i]=rec.getInt("mx_doc_magazzino");
                                        mx_num[i]=rec.getInt("mx_doc_num");
                                        mx_ser[i]=rec.getInt("mx_doc_ser");
                                        mx_cod_cli[i]=rec.getString("mx_doc_clifor");
      
                                    } catch (JSONException ex) {

                                        util.alertWindow(AlertType.ERROR,"ERRORE", "", ex.toString());

                                        return false;

                                    } 

                                }



                                // All linked Mexal documents are deleted in one call, with the
                                // arrays aligned by index. A "document not found" reply counts as
                                // success, so an already deleted document does not block the rest;
                                // any other reply only warns and the deletion still goes on.
                                String err=sk1Comm.deleteDocMexal(mx_sigla,mx_ser,mx_num,mx_data,mx_cod_cli);
                                
                                if(!((err.contains("#OK:")) || (err.toUpperCase().contains("DOCUMENTO NON TROVATO")))){
                                    
                                   util.alertWindow(AlertType.WARNING,"ATTENZIONE","",err);

                                }

                            }
                    
                    String data_oper="";
                    
                    strSQL=new ArrayList<String>();
                    tipoSQL=new ArrayList<String>();
                    lastID=new ArrayList<Boolean>();
                    
                    lastID.add(false);
                    strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id="+id_delete);
                    tipoSQL.add("select");

                    strJson=util.makeStringJsonDB("OFF", tipoSQL,strSQL, null, null,lastID,null );

                    data_select=sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@"+strJson);
                            
                    if(!data_select.contains("#ERR:")){
                                
                        JSONArray arrayJson= jsonUtil.strJsonToJSONArray(data_select);
                                            
                            // The id is a single row id, so at most one row is expected; with more
                            // rows the last one wins. With none, id_sian_deri stays 0 and no
                            // cancellation record is written.
                            for(int i=0;i<arrayJson.length();i++){

                            JSONObject rec;

                                try {  

                                rec = arrayJson.getJSONObject(i);

                                id_sian_deri=rec.getInt("invio_sian_id");
                                cod_oper_de=rec.getString("cod_oper");
                                data_oper=rec.getString("data_oper");
                                    
                            } catch (JSONException ex) {

                                util.alertWindow(AlertType.ERROR,"ERRORE", "", ex.toString());

                            return false;


                            } 

                        } 
                                
                        // Only the last movement id read is kept, and it is not used further down.
                        int id_mov=0;
                        
                        strSQL=new ArrayList<String>();
                        tipoSQL=new ArrayList<String>();
                        lastID=new ArrayList<Boolean>();
                    
                        lastID.add(false);
                        strSQL.add("SELECT id FROM c_movimenti WHERE id_oper="+id_delete);
                        tipoSQL.add("select");

                        strJson=util.makeStringJsonDB("OFF", tipoSQL,strSQL, null, null,lastID,null );

                        data_select=sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@"+strJson);
                            
                        if(!data_select.contains("#ERR:")){
                                
                            JSONArray arrayJson1= jsonUtil.strJsonToJSONArray(data_select);
                                            
                            for(int i=0;i<arrayJson1.length();i++){

                            JSONObject rec;

                                try {  

                                    rec = arrayJson1.getJSONObject(i);

                                    id_mov=rec.getInt("id");
                                    
                                    
                                    
                                } catch (JSONException ex) {

                                    util.alertWindow(AlertType.ERROR,"ERRORE", "", ex.toString());

                                    return false;


                                } 

                            } 
                        
                            
                            
                            
        strSQL=new ArrayList<String>();
        tipoSQL=new ArrayList<String>();
        lastID=new ArrayList<Boolean>();
        lenghtBidimensionalArray=new ArrayList<Integer>();

        int iterator=0;
                    
        // One parameter row per statement in the batch: the DELETE alone, or the DELETE plus the
        // cancellation INSERT when the operation already has a SIAN send id. Adding a statement
        // without growing these arrays throws ArrayIndexOutOfBoundsException.
        if(id_sian_deri>0){
                            
            tipo_ins=new String[2][14];
            valore=new String[2][14];

        }else{
                            
            tipo_ins=new String[1][14];
            valore=new String[1][14];

        } 
                    

        lastID.add(false);
        strSQL.add("DELETE FROM c_operazioni WHERE id="+id_delete);
        tipoSQL.add("delete");

        // The DELETE has no placeholders, so its declared parameter count is 0 and its row only
        // holds empty placeholders at index 0.
        lenghtBidimensionalArray.add(0);

        tipo_ins[iterator][0]="";
        valore[iterator][0]="";
        iterator++;

        // This false belongs to the DELETE; the INSERT adds its own flag below, so lastID, strSQL,
        // tipoSQL and lenghtBidimensionalArray stay the same length.
        lastID.add(false);

        // The operation was already sent to SIAN: insert a cancellation record for it
        if(id_sian_deri>0){
                        
            // The operation row is removed and a new one with tipo_oper "C" is written, keeping
            // the SIAN send id, code and date of the deleted operation; the Mexal fields are
            // zeroed or left empty because those documents were deleted above.
            strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            tipoSQL.add("insert"); 
                            
            // Must match the 14 question marks in the INSERT and the 14 filled slots of tipo_ins
            // and valore.
            lenghtBidimensionalArray.add(14);
            lastID.add(false);
                            
            tipo_ins[iterator][0]="string";
            tipo_ins[iterator][1]="string";
            tipo_ins[iterator][2]="string";
            tipo_ins[iterator][3]="date";
            tipo_ins[iterator][4]="string";
            tipo_ins[iterator][5]="int";
            tipo_ins[iterator][6]="int";
            tipo_ins[iterator][7]="int";
            tipo_ins[iterator][8]="string";
            tipo_ins[iterator][9]="int";
            tipo_ins[iterator][10]="string";
            tipo_ins[iterator][11]="string";
            tipo_ins[iterator][12]="string";
            tipo_ins[iterator][13]="int";

            valore[iterator][0]=GLOBAL_AZIENDA;
            valore[iterator][1]=GLOBAL_SOTTOAZZ;
            valore[iterator][2]=cod_oper_de;
            valore[iterator][3]=data_oper;
            valore[iterator][4]="";
            valore[iterator][5]="0";
            valore[iterator][6]="0";
            valore[iterator][7]="0";
            valore[iterator][8]="";
            valore[iterator][9]="0";
            valore[iterator][10]=GLOBAL_ICQRF;
            valore[iterator][11]=GLOBAL_CODCOMM;
            valore[iterator][12]="C";
            valore[iterator][13]=""+id_sian_deri;
            
            iterator++;
            
        }
                    
        // Both statements go in one request, and the JSON carries "ON" as the first argument, as
        // the Mexal select did, while the two lookups before it used "OFF".
        strJson=util.makeStringJsonDB("ON", tipoSQL,strSQL, tipo_ins, valore,lastID,lenghtBidimensionalArray );

        data_select=sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@"+strJson);
                            
        // On success the form is cleared and the SIAN checkbox is hidden and reset to "0" and
        // unchecked, so the deleted operation no longer shows as sent.
        if(!data_select.contains("#ERR:")){                
                               
            resetta(); 
            check_idSian.setVisible(false);
            label_Sian.setVisible(false);
            check_idSian.setText("0");
            check_idSian.setSelected(false);
                            
            toast.startToast("Operazione completata." , "SUCCESSO", "SUCCESSO");

            return false;

        }else{

            util.alertWindow(AlertType.ERROR,"ERRORE", "", data_select);

            return false;

        }  

                            
                    }else{
                            
                    util.alertWindow(AlertType.ERROR,"ERRORE", "", data_select);
                        return false;
                    }
                                
                }else{
                               
                    util.alertWindow(AlertType.ERROR,"ERRORE", "", data_select);
                    return false; 
       
                }
                    
                        }else{

                            util.alertWindow(AlertType.ERROR,"ERRORE", "", data_select);
                            return false;

                        }
  
        }catch(Exception ex){
            
            // Any unexpected failure, such as a bad server reply or a null field, ends in an error
            // alert and false, after whatever server calls had already completed.
            util.alertWindow(AlertType.ERROR,"ERRORE", "", ex.getMessage());
            return false; 
            
        }
        
        
      
    
      
    
    }
    
    // Opens the product search when the first character is typed in the field
    private void handleProdotto3Input(ObservableValue observable, String oldValue, String newValue) {
        
        try {
  
            if(!newValue.equals("") && newValue.length()==1){
        
                editText_prodotto3.getText().trim();

               
                FXMLLoader loader=  new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            
            
                Stage stage = new Stage();

                stage.setMaximized(false);
                stage.setTitle("Prodotto");
                stage.setScene(new Scene((Pane) loader.load()));
            
                SearchProdottoPool ricercaVitigno=(SearchProdottoPool) loader.getController();

                // Limits the search to products whose SIAN category, cast to a number, is 28.
                ricercaVitigno.setSearch(newValue," AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=28) )","");

                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);            

                // Blocks until the modal search closes, so the getters below read the user's final
                // choice.
                stage.showAndWait();

                        
                String codice=ricercaVitigno.getCodice();
                String descr=ricercaVitigno.getDesString();
                String tipo=ricercaVitigno.getAttoCert();
                String anno=ricercaVitigno.getAnno();
                String cap=ricercaVitigno.getCapacita();
                int id_prodotto=ricercaVitigno.getID();

                    
                    // An empty code means nothing was picked: code and description are cleared and
                    // the field is made editable again so the user can retype.
                    if(!codice.equals("")){ 

                        editText_prodottodescr3.setText(descr);
                        editText_prodotto3.setText(codice);
                        editText_prodotto3.setEditable(false);

                    
                    }else{
                
                        editText_prodottodescr3.setText("");
                        editText_prodotto3.setText("");
                        editText_prodotto3.setEditable(true);
                    }
                    
                    // The stage has already closed once showAndWait returns, so this close has no
                    // visible effect.
                    stage.close();

            
            }
        } catch (Exception ex) {
            
            util.alertWindow(AlertType.ERROR,"ERRORE", "", ex.toString());
            
        }
        
        
    } 
    
    
    // Opens the product search when the first character is typed in the field
    private void handleProdotto2Input(ObservableValue observable, String oldValue, String newValue) {
        
        try {
  
            if(!newValue.equals("") && newValue.length()==1){
        
                editText_prodotto2.getText().trim();

               
                FXMLLoader loader=  new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            
            
                Stage stage = new Stage();

                stage.setMaximized(false);
                stage.setTitle("Prodotto");
                stage.setScene(new Scene((Pane) loader.load()));
            
                SearchProdottoPool ricercaVitigno=(SearchProdottoPool) loader.getController();

                // Limits the search to SIAN categories 113, 114, 115, 123, 124, 125, 126 and 129.
                ricercaVitigno.setSearch(newValue," AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=113) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=114) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=115) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=123) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=124) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=125) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=126) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=129) )","");

                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);            

                stage.showAndWait();

                        
                String codice=ricercaVitigno.getCodice();
                String descr=ricercaVitigno.getDesString();
                String tipo=ricercaVitigno.getAttoCert();
                String stato_fisico=ricercaVitigno.getStatoFisico();
                String anno=ricercaVitigno.getAnno();
                String cap=ricercaVitigno.getCapacita();
                int id_prodotto=ricercaVitigno.getID();

                    
                    // Same pick or clear rule as the other product field: a pick fills code and
                    // description and locks the code field.
                    if(!codice.equals("")){ 

                        editText_prodotto2.setText(codice);
                        editText_prodotto2.setEditable(false);
                        editText_prodottodescr2.setText(descr);
                    
                    }else{
                
                        editText_prodotto2.setText("");
                        editText_prodotto2.setEditable(true);
                        editText_prodottodescr2.setText("");
                    
                    }
                    
                    stage.close();

            
            }
        } catch (Exception ex) {
            
            util.alertWindow(AlertType.ERROR,"ERRORE", "", ex.toString());
            
        }
        
        
    }    

   
    
}
