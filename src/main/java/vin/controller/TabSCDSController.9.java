package vin.controller;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.CertificazioneComboBox;

public class TabSCDSController implements Initializable {
    
    // tab SCDS
    ObservableList<CertificazioneComboBox> items_cert1 =FXCollections.observableArrayList ();
    ObservableList<CertificazioneComboBox> items_cert3 =FXCollections.observableArrayList ();
    @FXML
    private Label label_Sian;
    @FXML
    private CheckBox check_idSian;
    @FXML
    public TextField editText_prodotto1;
    @FXML
    private TextField editText_prodottodescr1;
    @FXML
    private ComboBox<CertificazioneComboBox> cmbx_certificazione1;
    @FXML
    public TextField editText_prodotto3;
    @FXML
    private TextField editText_prodottodescr3;
    @FXML
    private ComboBox<CertificazioneComboBox> cmbx_certificazione3;
    @FXML
    private VBox vBox_table1S;
    @FXML
    private VBox vBox_table1I;
    @FXML
    private VBox vBox_table3S;
    @FXML
    private VBox vBox_table3I;
    
    boolean GESTIONE_VASCHE = false;
    
    
       /*
    *
    *  Elimina l'operazione (e i documenti Mexal collegati) dopo conferma con password
    *
    */
    public boolean elimina(int id_delete){
        
        int id_sian_deri=0;
        String cod_oper_de="";
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray=new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        
        String str="",data_select="";
       String[][] tipo_ins=null;
        String[][] valore=null;
        String strJson="";
        
         // controllo password
         String data_oper="";
            TextInputDialog dialogim = new TextInputDialog("");
            dialogim.setTitle("SICUREZZA");
            dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
            dialogim.setContentText("Password (PROCEDI):");
            Optional<String> resultim = dialogim.showAndWait();
            if (!resultim.isPresent() || !resultim.get().trim().trim().equals("PROCEDI"))
                return false;
            
            

        
        try
        { 
                strSQL=new ArrayList<>();
                tipoSQL=new ArrayList<>();
                lastID=new ArrayList<>();
                
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID=new ArrayList<>();

               
                
                lastID.add(false);
                strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx  WHERE id_oper="+id_delete);
                tipoSQL.add("select");

                strJson=FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL, strSQL, null, null,lastID, null);
                
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (!data_select.contains("#ERR:"))
                {     
                    if (!data_select.equals("[]")) {
                        JSONObject rec;
                            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                            int[] mx_num=new int[arrayJson.length()];
                            String[] mx_data=new String[arrayJson.length()];
                            String[] mx_cod_cli=new String[arrayJson.length()];
                            String[] mx_sigla=new String[arrayJson.length()];
                            int[] mx_ser=new int[arrayJson.length()];
                            int[] mx_mag=new int[arrayJson.length()];
                            for (int i = 0; i < arrayJson.length(); i++) {
                                try {
                                    rec = arrayJson.getJSONObject(i);
                                    mx_sigla[i] = rec.getString("mx_doc_sigla");
                                    mx_data[i] = rec.getString("mx_doc_data").replace("-", "");
                                    mx_mag[i] = rec.getInt("mx_doc_magazzino");
                                    mx_num[i] = rec.getInt("mx_doc_num");
                                    mx_ser[i] = rec.getInt("mx_doc_ser");
                                    mx_cod_cli[i] = rec.getString("mx_doc_clifor");

                                } catch (JSONException ex) {
                                      FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());  
                                      return false;
                                }
                            }
                            
                            String err = FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla, mx_ser, mx_num, mx_data, mx_cod_cli);
                            if (!err.contains("#OK:")) {
                               if(!err.toUpperCase().contains("DOCUMENTO NON TROVATO"))
                               {
                                   FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING,"ATTENZIONE","",err);  
                               }
                            }
                     
                        }
                    }
                else
                {
                     FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select); 
                     return false;
                }

                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID=new ArrayList<>();

               
                
                lastID.add(false);
                strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id="+id_delete);
                tipoSQL.add("select");

                strJson=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL, strSQL, null, null,lastID, null);
                
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (!data_select.contains("#ERR:"))
                {     
                    JSONObject rec;
                        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                rec = arrayJson.getJSONObject(i);
                                
                                id_sian_deri= rec.getInt("invio_sian_id");
                                 cod_oper_de=rec.getString("cod_oper");
                                 data_oper=rec.getString("data_oper");
                                    
                            } catch (JSONException ex) {
                                 FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());  
                                 return false;
                            }
                        }
                    }
                else
                {
                     FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select); 
                     return false;
                }
             
             
                
                strSQL=new ArrayList<>();
                tipoSQL=new ArrayList<>();
                lastID=new ArrayList<>();

               
                
                lastID.add(false);
                strSQL.add("SELECT id FROM c_movimenti WHERE id_oper="+id_delete);
                tipoSQL.add("select");

                strJson=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL, strSQL, null, null,lastID, null);
                
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (!data_select.contains("#ERR:"))
                {     
                    JSONObject rec;
                        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                        int id_mov_=0;
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                rec = arrayJson.getJSONObject(i);
                                
                                id_mov_= rec.getInt("id");
                                 
                                    
                            } catch (JSONException ex) {
                                 FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());  
                                 return false;
                            }
                        }
                        
                        
                        strSQL=new ArrayList<>();
                    tipoSQL=new ArrayList<>();
                    lastID=new ArrayList<>();
                    lenghtBidimensionalArray=new ArrayList<>();

                    int iterator=0;
                    
                    
                    if(id_sian_deri>0)
                    {
                        tipo_ins=new String[2][14];
                        valore=new String[2][14];
                    }
                    else
                    {
                        tipo_ins=new String[1][14];
                        valore=new String[1][14];
                    }
                    
                    
                    lastID.add(false);
                    strSQL.add("DELETE FROM c_operazioni WHERE id="+id_delete);
                    tipoSQL.add("delete");
                    lenghtBidimensionalArray.add(0);
                    tipo_ins[iterator][0]="";valore[iterator][0]="";
                    iterator++;
                   
                    lastID.add(false);
                    if(id_sian_deri>0){
                    strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                    tipoSQL.add("insert");
                    lenghtBidimensionalArray.add(14);
                    lastID.add(false);
                     tipo_ins[iterator][0]="string";tipo_ins[iterator][1]="string";
                    tipo_ins[iterator][2]="string";tipo_ins[iterator][3]="date";tipo_ins[iterator][4]="string";tipo_ins[iterator][5]="int";
                     tipo_ins[iterator][6]="int";tipo_ins[iterator][7]="int";
                      tipo_ins[iterator][8]="string";tipo_ins[iterator][9]="int";
                    tipo_ins[iterator][10]="string";tipo_ins[iterator][11]="string";tipo_ins[iterator][12]="string";tipo_ins[iterator][13]="int";
                    
                     valore[iterator][0]=FXMLDocumentController.GLOBAL_AZIENDA;valore[iterator][1]=FXMLDocumentController.GLOBAL_SOTTOAZZ;
                    valore[iterator][2]=cod_oper_de;valore[iterator][3]=data_oper;valore[iterator][4]="";valore[iterator][5]="0";
                    valore[iterator][6]="0";valore[iterator][7]="0";valore[iterator][8]="";valore[iterator][9]="0";
                     valore[iterator][10]=FXMLDocumentController.GLOBAL_ICQRF;
                     valore[iterator][11]=FXMLDocumentController.GLOBAL_CODCOMM;
                     valore[iterator][12]="C";
                     valore[iterator][13]=""+id_sian_deri;
                     iterator++;
                    }

                        
                       strJson=FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL, strSQL, tipo_ins, valore,lastID, lenghtBidimensionalArray);
                       data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                       if (!data_select.contains("#ERR:"))
                       {                             
                           resetta();
                           check_idSian.setVisible(false);
                           label_Sian.setVisible(false);
                           check_idSian.setText("0");
                           check_idSian.setSelected(false);
                           FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
           
                            return false;

                       }
                       else
                       {
                           FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);  
                           return false;
                       }    
                }
                else
                {
                     FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select); 
                     return false;
                } 

            
            
            
       }
        catch(Exception ex)
        {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.getMessage());  
           return false; 
        }
    }
    
    private void searchProdotto3(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            try{
                    
               if(newValue.equals("") || newValue.length() > 1)
               {
                   
               }
               else
               {  
                   
                        String prodotto=editText_prodotto3.getText().trim();
                        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
                        Stage  stage = new Stage();
                        stage.setMaximized(false);                         
                        stage.setTitle("Prodotto");
                        stage.setScene(new Scene(loader.<Pane>load()));
                        SearchProdottoController controller = loader.<SearchProdottoController>getController();
                        controller.setSearch(prodotto," AND  ((CAST(sian_cat_prodotto AS UNSIGNED)=24)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=25) )  ","");
                        stage.initModality(Modality.APPLICATION_MODAL);
                        stage.setResizable(false);
                        stage.showAndWait();
                        String codice=controller.getCodice();
                        String descr=controller.getDesString();
                        String atto_cert=controller.getAttoCert();
                        String stato_fisico=controller.getStatoFisico();
                        String anno=controller.getAnno();
                        String categoria_prod=controller.getCategoriaProd();
                        String cap_recip=controller.getCapacita();
                        String id_pro=controller.getID();
                        if(!codice.equals("")){
                            editText_prodotto3.setText(codice); 
                            editText_prodotto3.setEditable(false);
                            editText_prodottodescr3.setEditable(false);
                            editText_prodottodescr3.setText(descr);
                            if(atto_cert.equals("2")){
                                riempiComboBoxCertificazione(codice,items_cert3);
                            }else{
                                items_cert3.clear();
                                cmbx_certificazione3.getSelectionModel().selectFirst();
                            }
                            if(stato_fisico.equals("1")){
                                vBox_table3I.setManaged(false);
                                vBox_table3I.setVisible(false);
                                vBox_table3S.setManaged(true);
                                vBox_table3S.setVisible(true);
                            }else{
                                vBox_table3I.setManaged(true);
                                vBox_table3I.setVisible(true);
                                vBox_table3S.setManaged(false);
                                vBox_table3S.setVisible(false);
                            }
                        }else{ 
                            editText_prodotto3.setText(""); 
                            editText_prodotto3.setEditable(true);
                            editText_prodottodescr3.setText("");
                            editText_prodottodescr3.setEditable(false); 
                            vBox_table3I.setManaged(true);
                            vBox_table3I.setVisible(true);
                            vBox_table3S.setManaged(true);
                            vBox_table3S.setVisible(true); 
                        }
                        stage.close();
                   }
                  
           }
           catch(Exception ex)
           {
               FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());  
           }
    }
    
     private void searchProdotto1(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            try{
                    
               if(newValue.equals("") || newValue.length() > 1)
               {
                   
               }
               else
               {   
                   
                        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
                        Stage  stage = new Stage();
                        stage.setMaximized(false);                       
                        stage.setTitle("Prodotto");
                        String prodotto=editText_prodotto1.getText().trim();
                        stage.setScene(new Scene(loader.<Pane>load()));
                        SearchProdottoController controller = loader.<SearchProdottoController>getController();
                        if(GESTIONE_VASCHE)
                            controller.setSearch(prodotto," AND  ((CAST(sian_cat_prodotto AS UNSIGNED)=24)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=25) )  ",">0");
                        else
                            controller.setSearch(prodotto," AND  ((CAST(sian_cat_prodotto AS UNSIGNED)=24)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=25) )  ","");
                        stage.initModality(Modality.APPLICATION_MODAL);
                        stage.setResizable(false);
                        stage.showAndWait();
                        String codice=controller.getCodice();
                        String descr=controller.getDesString();
                        String atto_cert=controller.getAttoCert();
                        String anno=controller.getAnno();
                        String stato_fisico=controller.getStatoFisico();
                        String categoria_prod=controller.getCategoriaProd();
                        String cap_recip=controller.getCapacita();
                        String prodotto_mx=controller.getCodiceMX();
                        String id_pro=controller.getID();
                        if(!codice.equals("")){
                            editText_prodotto1.setText(codice); 
                            editText_prodottodescr1.setText(descr); 
                            editText_prodotto1.setEditable(false);
                            if(atto_cert.equals("2")){
                                riempiComboBoxCertificazione(codice,items_cert1);
                            }else{
                                items_cert1.clear();
                                cmbx_certificazione1.getSelectionModel().selectFirst();
                            }
                            if(stato_fisico.equals("1")){
                                vBox_table1I.setManaged(false);
                                vBox_table1I.setVisible(false);
                                vBox_table1S.setManaged(true);
                                vBox_table1S.setVisible(true);
                            }else{
                                vBox_table1I.setManaged(true);
                                vBox_table1I.setVisible(true);
                                vBox_table1S.setManaged(false);
                                vBox_table1S.setVisible(false);
                            }
                        }else{ 
                            editText_prodotto1.setText(""); 
                            editText_prodottodescr1.setText(""); 
                            editText_prodotto1.setEditable(true);
                            vBox_table1I.setManaged(true);
                            vBox_table1I.setVisible(true);
                            vBox_table1S.setManaged(true);
                            vBox_table1S.setVisible(true); 
                        }
                        stage.close();
                   }
           }
           catch(Exception ex)
           {
               FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());  
           }
    }
    private static CertificazioneComboBox selectedCertificazione(ChoiceDialog choice,ButtonType type) {

        final ButtonBar.ButtonData data = type == null ? null : type.getButtonData();
        CertificazioneComboBox res= (CertificazioneComboBox) choice.getSelectedItem();
        String num_prot="";String data_ido="";String ente_cert="";

        if(res !=null)
        {
            num_prot=res.getCodice();
            ente_cert=res.getEntecert();
            data_ido=res.getDescrizione();
        }
        return  res;

    }
    
}
