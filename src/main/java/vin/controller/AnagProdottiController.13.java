package vin.controller;

import com.jfoenix.controls.JFXButton;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.ColumnTableCodiceDescrizione;
import vin.Class.ColumnTableTipoVinoAna;
import vin.Class.ColumnTableVarieta;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;

public class AnagProdottiController implements Initializable {
    
    String global_cod_mexal="";   
    
    Sk1SrvCommunicator sk1Comm=new Sk1SrvCommunicator();
    JsonUtils jsonUtil=new JsonUtils();
    
    static ToastFXMessages toast=new ToastFXMessages();
    
    Utility util;
    
    //Variables for SQL
    List <String> strSQL; //String with query
    List <String> tipoSQL; //Type of each query
    List <Boolean> lastID;
    
    boolean flag_modifica=false;
    
    ObservableList<ColumnTableTipoVinoAna> lista_table_tipo_vino_ana=null; //list linked with table
    
    public static ObservableList<ColumnTableVarieta> lista_table_varieta=null; //list linked with table Varieta
    
    ObservableList<ColumnTableCodiceDescrizione> lista_table_paeseprovenienza=null; //list linked with table Paeseprovenienza
    
    @FXML
    TableView<ColumnTableTipoVinoAna> table_tipo_vino_ana; //table view list tipo_vino_ana
    
    @FXML
    TableView<ColumnTableVarieta> table_varieta; //table view list varieta
    
    @FXML
    TableView<ColumnTableCodiceDescrizione> table_paeseprovenienza; //table view list paeseprovenienza
       
    @FXML
    Button btnRicerca;
        
    @FXML
    Button btnAddVarieta;
    
    @FXML
    private JFXButton btn_riprisitna;

    @FXML
    private void btnAddVarieta () throws IOException, JSONException{
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchTableCodiceDescrizione.fxml"));
        Parent rootLayout = (Parent) loader.load();
        Scene scene = new Scene(rootLayout);
        Stage stage = new Stage();
        
        //CHECK Layout
        List<String> check=util.checkLayout();
        String layout=check.get(1);
        if(layout.equals("Layout Default") || check.equals("")){
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
        }else if(layout.equals("Layout Chiaro")){
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
        }else if(layout.equals("Layout Scuro")){
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
        }
        
        stage.setTitle("Varietà");
        stage.setScene(scene);
        
        //Link Controller of Popup View
        SearchTableCodiceDescrizioneController control = loader.getController(); 
        control.setTable("sian_t_varieta");

        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(true);
        stage.showAndWait();
        
        String codice=control.getCodice();
        String descr=control.getDescrizione();
        
        if(!codice.equals("")){
           
            for (int i=0 ; i<lista_table_varieta.size();i++){
                if(codice.equals(lista_table_varieta.get(i).getColumn_codice())){
                    toast.startToast("Varietà già presente.","ERRORE","ERRORE");
                    return;
                }
            }
            
            lista_table_varieta.add(new ColumnTableVarieta(codice,descr,0.0));
            table_varieta.setItems(lista_table_varieta);
        }
    }
    
    @FXML
    private void btnEliminaVarieta () {
        int id_remove=table_varieta.getSelectionModel().getSelectedIndex();
	if(id_remove!=-1){
            lista_table_varieta.remove(id_remove);
            table_varieta.setItems(lista_table_varieta);
        }
    }
    
    @FXML
    private void btnEliminaPaeseProvenienza () {
        int id_remove=table_paeseprovenienza.getSelectionModel().getSelectedIndex();
	if(id_remove!=-1){
            lista_table_paeseprovenienza.remove(id_remove);
            table_paeseprovenienza.setItems(lista_table_paeseprovenienza);
        }
    }
    
    
    @FXML
    private void btnAddPaeseProvenienza (ActionEvent event) throws IOException, JSONException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchTableCodiceDescrizione.fxml"));
        Parent rootLayout = (Parent) loader.load();
        Scene scene = new Scene(rootLayout);
        Stage stage = new Stage();
        
        //CHECK Layout
        List<String> check=util.checkLayout();
        String layout=check.get(1);
        if(layout.equals("Layout Default") || check.equals("")){
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
        }else if(layout.equals("Layout Chiaro")){
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
        }else if(layout.equals("Layout Scuro")){
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
        }
        
        stage.setTitle("Paese Provenienza");
        stage.setScene(scene);
        
        //Link Controller of Popup View
        SearchTableCodiceDescrizioneController control = loader.getController(); 
        control.setTable("sian_t_paesiiso");

        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(true);
        stage.showAndWait();
        
        String codice=control.getCodice();
        String descr=control.getDescrizione();
        
        
        if(!codice.equals("")){
           
            for (int i=0 ; i<lista_table_paeseprovenienza.size();i++){
                if(codice.equals(lista_table_paeseprovenienza.get(i).getColumn_codice())){
                    toast.startToast("Paese Provenienza già presente.","ERRORE","ERRORE");
                    return;
                }
            }
            
            lista_table_paeseprovenienza.add(new ColumnTableCodiceDescrizione(0,codice,descr));
            table_paeseprovenienza.setItems(lista_table_paeseprovenienza);
        }

    }
    
    @FXML
    private void btnRicerca () { 
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml")); //Extract layout                  
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Ricerca");
            stage.setScene(new Scene((Pane) loader.load()));
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/search.png")));
            RicercaStampaOperazioneController controller = (RicercaStampaOperazioneController) loader.getController();
            controller.setOperazione("AnagTipoVino");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            String resultJSON=controller.getResult();
            
            List <String> listCodice=new ArrayList<>();          
            List <String> listDecrizione=new ArrayList<>();                
            List <String> listConfezione=new ArrayList<>(); 
            
            if(resultJSON.equals("")){
                refreshLista();
                clearCampi();
                flag_modifica=false; 
                return;
            }else{
                String r="";
                if(!resultJSON.startsWith("#ERR:")){
                    lista_table_tipo_vino_ana.clear();
                    JSONArray arrayJson=jsonUtil.strJsonToJSONArray(resultJSON);
                    for(int i=0;i<arrayJson.length();i++){
                        try {
                            JSONObject rec=arrayJson.getJSONObject(i);                        
                            lista_table_tipo_vino_ana.add(new ColumnTableTipoVinoAna(rec.getInt("id"),rec.getString("codice"),rec.getString("descrizione"),rec.getString("mexal"),rec.getInt("cancellato")));
                        } catch (JSONException ex) {
                            util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                            return;
                        }
                    }
                    table_tipo_vino_ana.setItems(lista_table_tipo_vino_ana);
                }else{
                    util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",resultJSON.replace("#ERR:", ""));
                }
            }
        } catch (IOException | JSONException ex) {
            util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
        }   
    }   
    
    public void refreshLista() throws JSONException {
        List <String> tipoSQL=new ArrayList<>();
        List <String> strSQL=new ArrayList<>();
        List <Integer> lenghtBidimensionalArray=new ArrayList<>();
        List <Boolean> lastID=new ArrayList<>();  
        String strJson="",data_select="";
     
        lastID.add(false);
        strSQL.add("SELECT a.cancellato,a.codice,a.descrizione,a.id,IFNULL(b.codice,'') AS mexal FROM gen_tipo_vino_ana AS a "
                + "LEFT JOIN gen_tipo_vino_ana_mx AS b ON a.id=b.id_tipo_vino_ana "
                + "WHERE a.azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' AND a.sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' AND a.icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' AND a.cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"' AND a.cancellato=0 "
                + "GROUP BY a.codice "
                + "ORDER BY a.id DESC ");
        tipoSQL.add("select");
        lenghtBidimensionalArray.add(0);
 
        strJson=util.makeStringJsonDB("ON",tipoSQL,strSQL,null,null,lastID,lenghtBidimensionalArray); 
        
        data_select=sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
        if(!data_select.contains("#ERR:")){ 
            JSONArray arrayJson=jsonUtil.strJsonToJSONArray(data_select);
            
            lista_table_tipo_vino_ana.clear();   
            for(int i=0;i<arrayJson.length();i++){
                JSONObject rec=arrayJson.getJSONObject(i);                    
                lista_table_tipo_vino_ana.add(new ColumnTableTipoVinoAna(rec.getInt("id"),rec.getString("codice"),rec.getString("descrizione"),rec.getString("mexal"),rec.getInt("cancellato")));
            }
            table_tipo_vino_ana.setItems(lista_table_tipo_vino_ana);            
            btn_riprisitna.setVisible(false);
        }else{           
            util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);           
        }
    }
   
    public String getCodMexal(){
        return global_cod_mexal;
    }
    
}
