package vin.controller;

import static vin.controller.FXMLDocumentController.GLOBAL_AZIENDA;
import static vin.controller.FXMLDocumentController.GLOBAL_IP;
import static vin.controller.FXMLDocumentController.GLOBAL_PORT;
import static vin.controller.FXMLDocumentController.GLOBAL_SOTTOAZZ;
import static vin.controller.FXMLDocumentController.jsonUtil;
import static vin.controller.FXMLDocumentController.ricerca;
import static vin.controller.FXMLDocumentController.sk1Comm;
import static vin.controller.FXMLDocumentController.toast;
import static vin.controller.FXMLDocumentController.util;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;

public class TabSFECController implements Initializable 
{
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList(); // 1

    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();  // 3

      
    ObservableList<CodiceDescrizione> lista_ente = FXCollections.observableArrayList();
      
    
    @FXML
    public javafx.scene.control.TextField editText_prodotto1; 
    
    @FXML
    private TableView<ColumnTablePoolCompleta> table_1;  // 1      
    
  @FXML
    private TableView<ColumnTablePoolCompleta> table_3;  // 3
  
    @FXML
   public TableView<ColumnTableOperazioniCantina> table_operazioni;       
          
         
    boolean GESTIONE_VASCHE = false;
    
 
@FXML
void btnCheckMexalDoc(ActionEvent event) 
{
    try {
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper!=null)
        {
                List<String> strSQL = new ArrayList<>();
                List<String> tipoSQL = new ArrayList<>();
                List<Boolean> lastID = new ArrayList<>();
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);

                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper="+oper.getColumn_id());

                tipoSQL.add("select");

                String strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID,null);
                String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP,GLOBAL_PORT, "dbInteraction#@" + strJson);

                if (!data_select.contains("#ERR:")) 
                {
                   JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                   List<String> stringa = new ArrayList<>();
                   for (int i = 0; i < arrayJson.length(); i++) 
                   {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                stringa.add(rec.getString("mx_doc_sigla") +" "+rec.getInt("mx_doc_ser") +"/"+rec.getInt("mx_doc_num") +" "+util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data"))+"\n");
                     
                   }
                   util.alertWindow(Alert.AlertType.INFORMATION, "INFORMAZIONE", "Documenti collegati su Mexal", stringa.toString().replace("[", "").replace("]", "").replace(",", "").trim());
                }
                else
                {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);  
                }      
        } 
    }
      catch (JSONException | ParseException e) {

                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
            }
}

 //PANEL 1
    
    @FXML
    private void btnAggiungi1(ActionEvent event) 
    {     
        try {
        HashMap map=util.getParameters();
        boolean GESTIONE_VASCHE= (boolean) map.get("GESTIONE_VASCHE");       
        FXMLLoader loader;
        Stage stage;
       String prodotto=editText_prodotto1.getText().trim();
        
       
       String sian=ricerca.getSianAnaProdotto(prodotto);
              
       String categoria=ricerca.getCategoriaProdottofromProdotto(prodotto);     
       String um=ricerca.getUMfromCategoriaProdotto(categoria);
       double massa = 0;
       if (!prodotto.equals(""))
       {
         if (!sian.contains("#ERR"))
         {    
             JSONArray ar = jsonUtil.strJsonToJSONArray(sian);
             for (int i = 0; i < ar.length(); i++) 
             {
               JSONObject obj = ar.getJSONObject(i);            
               massa=obj.getDouble("sian_massa_volumica"); 
             } 
         }
         
       if (um.toLowerCase().equals("l")||(um.toLowerCase().equals("kg")&&massa>0))
       { 
           loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
           stage = new Stage();
           stage.setMaximized(false);
           stage.setTitle("Vasca");

           Scene scene=null;
           scene = new Scene((Pane) loader.load());

           stage.setScene(scene);

           SearchVasca controller2 =loader.<SearchVasca>getController();

           if (GESTIONE_VASCHE) 
            controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='"+prodotto.replace("'", "''")+"'  GROUP BY codice_vaso ");
           else
            controller2.setSearch(" GROUP BY codice_vaso ","");

           stage.initModality(Modality.APPLICATION_MODAL);
           stage.setResizable(false);
           stage.showAndWait();
                             
           String codiceV=controller2.getCodice();
           String descrV=controller2.getDescrizione();
           Double capacitaV=controller2.getCapacita();
           Double residuoV=controller2.getResiduo();
           Double giacenzaV=controller2.getGiacenza();        
           int idV=controller2.getID();

            if (!codiceV.equals(""))
            { 
              int s=0;
              for(int i=0;i<lista_1.size();i++){
                if(lista_1.get(i).getColumn_codiceVasca().equals(codiceV))
                  s++; 
              }    

              if (s==0){
                lista_1.add(new ColumnTablePoolCompleta(idV,prodotto,"",codiceV,descrV,giacenzaV,residuoV,"","","","",null,util.MyMathRound(0,3),util.MyMathRound(0,3),false,"","",null,null,"","","",0,"","","","","","","","","",capacitaV));   
                table_1.setItems(lista_1); 
              }
                
             else
               toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE"); 
            } 
        }
       else
       {
           JSONArray arrayJson = ricerca.giacenzaVino(prodotto,"","");
           Double giacenza=0.0;
           for (int i = 0; i < arrayJson.length(); i++) 
           {
               try {
                   JSONObject rec = arrayJson.getJSONObject(i);
                   giacenza=rec.getDouble("litri");
               }
               catch (JSONException ex) {
                   util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.toString());
               }
           }
           lista_1.add(new ColumnTablePoolCompleta(0,prodotto,"","","",giacenza,0.0,"","","","",null,util.MyMathRound(0,3),util.MyMathRound(0,3),false,"","",null,null,"","","",0,"","","","","","","","","",0));
           table_1.setItems(lista_1);
       }
       }
    } 
          
          catch (IOException | URISyntaxException | JSONException ex) {
              util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.toString());
          }
    }

    
 //PANEL 1  
    @FXML
private void btnDelete1(ActionEvent event) throws IOException 
{
      int idriga=table_1.getSelectionModel().getSelectedIndex();
         
        if (idriga!=-1)
        {
          lista_1.remove(idriga);
          table_1.setItems(lista_1);
          table_1.refresh();
       }
}

//PANEL 3

  @FXML
private void btnAggiungi3(ActionEvent event) throws IOException {
 
        FXMLLoader loader;
        Stage stage;
        try {
            loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Prodotto");

            Scene scene=null;
            scene = new Scene((Pane) loader.load());

            stage.setScene(scene);

            SearchProdottoPool controller =loader.<SearchProdottoPool>getController();
        
  
           HashMap lis=util.getParameters();        
           boolean GESTIONE_VASCHE= (boolean) lis.get("GESTIONE_VASCHE");   
           
           controller.setSearch("", " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1)"+
           " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=5)"+
           " OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8)"+
           " OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=12) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=13)"+
           " OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=14) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41)"+
           " OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=42)"+
           " OR ((CAST(a.sian_cat_prodotto AS UNSIGNED)>=21) AND (CAST(a.sian_cat_prodotto AS UNSIGNED)<=31)))" ,"");
           
           stage.initModality(Modality.APPLICATION_MODAL);
           stage.setResizable(false);
           stage.showAndWait();
           
           String codice=controller.getCodice(); 
           String descr = controller.getDesString();
           controller.getAttoCert();
           controller.getAnno();
           controller.getCapacita();
           String id=controller.getID();//id
         
           stage.close();
           
           
           if (codice.equals(""))
            return;
          
            double massa = 0;
             
             String prodotto=codice;
             String stato_fisico = "";
             String ret=ricerca.getSianAnaProdotto(prodotto);
             ricerca.getMXProdottoFromProdotto(prodotto).replace("null","");            
              
             String categoria=ricerca.getCategoriaProdottofromProdotto(prodotto);
             String um=ricerca.getUMfromCategoriaProdotto(categoria);
            
             if(!ret.contains("#ERR"))
             {
                 JSONArray ar = jsonUtil.strJsonToJSONArray(ret);
                 for (int j = 0; j < ar.length(); j++) 
                 {
                   JSONObject obj = ar.getJSONObject(j);            
                    massa=obj.getDouble("sian_massa_volumica");
                    stato_fisico=obj.getString("sian_cod_stato_fisico");
                 } 
             
                 
                 String codiceC="",descrC="";
                 Double capacitaC=0.0;
                 Double giacenzaC=0.0;
                 
                 if ((massa>0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l"))
                 {
                   // vessels of table 1 that are being emptied completely
                   List<Integer> id_vasca = new ArrayList<Integer>();
                   for (int i=0;i<lista_1.size();i++)
                   {
                     double val  = lista_1.get(i).getColumn_giacenza();
                     double val2 = lista_1.get(i).getColumn_qtaL();
                     if (val==val2)
                     id_vasca.add(lista_1.get(i).getColumn_id());
                   }

                   loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                   stage = new Stage();
                   stage.setMaximized(false);
                   stage.setTitle("Vasca");

                   scene=null;
                   scene = new Scene((Pane) loader.load());

                   stage.setScene(scene);

                   SearchVasca controller2 =loader.<SearchVasca>getController();

                   if (GESTIONE_VASCHE)  {
                       String src=" WHERE giacenza=0 ";
                       for (int i=0;i<id_vasca.size();i++)
                         src+=" OR id="+id_vasca.get(i)+" ";
                   controller2.setSearch(src, " WHERE ((residuo>0 AND a.cod_tipo_vino='"+prodotto.replace("'", "''")+"' AND  a.flg_gruppo=0) OR " +
                           "(residuo>0 AND a.flg_gruppo=1)) GROUP BY codice_vaso ");
                   }
                   else
                   controller2.setSearch(" GROUP BY codice_vaso ","");

                   stage.initModality(Modality.APPLICATION_MODAL);
                   stage.setResizable(false);
                   stage.showAndWait();

                   String codiceV=controller2.getCodice();
                   String descrV=controller2.getDescrizione();
                   double capacitaV=controller2.getCapacita();
                   double residuoV=controller2.getResiduo();
                   double giacenzaV=controller2.getGiacenza();
                   controller2.getID();
                   if (!codiceV.equals(""))
                   {  

                       int idV=controller2.getID();

                       if (!codiceV.equals("")){ 
                           int s=0;
                           for(int i=0;i<lista_3.size();i++){
                               if(lista_3.get(i).getColumn_codiceVasca().equals(codiceV))
                                   s++; 
                           }    

                           if (s==0){
                               for(int i=0;i<lista_1.size();i++){
                                   if(lista_1.get(i).getColumn_codiceVasca().equals(codiceV))
                                   { 
                                       double capacitaw=ricerca.getCapacitaVasca(lista_1.get(i).getColumn_id());
                                       giacenzaV=lista_1.get(i).getColumn_giacenza()-lista_1.get(i).getColumn_qtaL();
                                       capacitaw=capacitaw*100;
                                       residuoV=capacitaw-giacenzaV;
                                       residuoV=util.MyMathRound(residuoV/100,3);
                                   }
                               } 

                               lista_3.add(new ColumnTablePoolCompleta(idV,prodotto,descr,codiceV,descrV,giacenzaV,residuoV,"","","","",null,util.MyMathRound(0,3),util.MyMathRound(0,3),false,"","",null,null,"","","",0,"","","","","","","","","",capacitaV));   

                                table_3.setItems(lista_3);
                           }
                           else
                             toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                       } 
                   }

                     
                 }
                 else if (um.toLowerCase().equals("kg") && massa==0)
                 {
                   
                   JSONArray ar1 = ricerca.giacenzaVino(prodotto,"","");   
                   double giacenza_back=0;
                    for (int j = 0; j < ar1.length(); j++) 
                    {
                        JSONObject obj = ar1.getJSONObject(j);
                        giacenza_back=obj.getDouble("litri");
                        giacenza_back=util.MyMathRound(giacenza_back,3);
                    }    
                   
                   giacenzaC=giacenza_back;
                   lista_3.add(new ColumnTablePoolCompleta(Integer.parseInt(id),codice,descr,codiceC,descrC,giacenzaC,capacitaC,"","","","",null,0.0,0.0,false,"","",null,null,"","","",0,"","","","","","","","","",0));
                   table_3.setItems(lista_3);
                 }
           }
        } 
 
          
        catch (IOException | URISyntaxException | JSONException ex) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.getMessage());
        }               
    }
     
     
      @FXML
private void btnDelete3(ActionEvent event) throws IOException 
{

   
    int idriga=table_3.getSelectionModel().getSelectedIndex();
         
        if (idriga!=-1)
        {
          lista_3.remove(idriga);
          table_3.setItems(lista_3);
          table_3.refresh();
       }
}    
    


    private void riempiComboBoxEnteCertificatore() throws JSONException
    {
        lista_ente.clear();
        
        lista_ente.add(null);

        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();

        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT id,descrizione FROM ente_certificatore WHERE azienda='"+GLOBAL_AZIENDA+"' AND sotto_az='"+GLOBAL_SOTTOAZZ+"' ");
        String str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);

        String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP,GLOBAL_PORT, "dbInteraction#@" + str);

        if (!data_select.contains("#ERR:")) 
        {
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) 
            {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_ente.add(new CodiceDescrizione(rec.getInt("id")+"",rec.getString("descrizione")));

                } 
                catch (JSONException ex) 
                {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.toString());
                    return; 
                }
            }

        }
        else
        {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            return;   
        }

    } 
}
