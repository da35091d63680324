package vin.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;

public class TabDOLCController implements Initializable {
    
    @FXML
    public TextField  editText_prodotto1;
      
    @FXML
    public TextField  editText_prodotto3;
    
    @FXML
    public TableView<ColumnTableOperazioniCantina> table_operazioni;
    
    public boolean flag_modifica = false;
    
    boolean GESTIONE_VASCHE = false;
    boolean KG_ROUNDUP = false;
    
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    
    int idRowSelected = 0;
    
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
    
    ///////    EVENTI    /////////////////////////////////////////////////////////////////////////////////////////////////
    
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException{
        
        ColumnTablePoolCompleta d = (ColumnTablePoolCompleta)t.getRowValue();
        d.getColumn_giacenza();
        String nomeColonna =  t.getTableColumn().getText();
        double residuo = d.getColumn_residuo();
        
        String prodotto = d.getColumn_prodotto(); 
        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        
        double massa = 0;
        
        if(!prodotto.equals("")){
           //prendo il sian dal prodotto dell'ana
           sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
           //prendo la categoria dal prodotto
           categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
           //prendo la UM dallla categoria
           um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
           
           massa = 0;
           // Any lookup reply containing "#ERR" leaves massa at 0, which makes both quantities
           // equal below.
           if(!sian.contains("#ERR")){  
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {                    
                    JSONObject obj = ar.getJSONObject(i); 
                    // Only the last record's sian_massa_volumica survives the loop; an empty array
                    // leaves massa at 0.
                    massa = obj.getDouble("sian_massa_volumica");
                } //for
           }//if        
        }//if
        
        double qtaKg = 0;
        double qtaL = 0;
        
        // The header text picks the entered unit: a column whose title contains "kg" treats the
        // new value as kilograms, any other as litres, and the other unit is derived from it.
        if(nomeColonna.toLowerCase().contains("kg")){
            qtaKg = (double) t.getNewValue();
            
            // Kilograms are divided by the density only for a "kg" category with a density between
            // 0 and 99, rounded to 3 decimals; e.g. 100 kg at 1.25 gives 80.000 L. Otherwise
            // litres equal kilograms.
            if((um.toLowerCase().equals("kg")) && (massa > 0)){
                // A density of 99 or more is not divided, so litres are kept equal to kilograms.
                if(massa < 99){
                    qtaL = FXMLDocumentController.util.MyMathRound((qtaKg/massa), 3);
                }else{
                    qtaL = qtaKg;
                }
            }else{
                qtaL = qtaKg;
            }  
        }else{
            qtaL = (double) t.getNewValue();
            // Litres times density, rounded to 3 decimals; e.g. 80 L at 1.25 gives 100.000 kg.
            // Same fallback to equal values as the kilogram path.
            if((um.toLowerCase().equals("kg")) && (massa > 0)){
                if(massa < 99){
                    qtaKg = FXMLDocumentController.util.MyMathRound((qtaL*massa), 3);
                }else{
                    qtaKg = qtaL;
                }  
            }else{
                qtaKg = qtaL;
            }              
        }
                
        // The residuo check runs only when not editing and GESTIONE_VASCHE is on, and only for a
        // "kg" category with a positive density or an "l" category; in every other case the value
        // is stored unchecked.
        if(!flag_modifica){
            if(GESTIONE_VASCHE){
                if ((um.toLowerCase().equals("kg")) && (massa > 0) || um.toLowerCase().equals("l")){
                    // The limit is residuo times 100, rounded to 3 decimals; e.g. residuo 12.5
                    // allows up to 1250 L. The comparison always uses litres, even for a kilogram
                    // entry.
                    double fr = FXMLDocumentController.util.MyMathRound((residuo*100), 3);
                    //se ho scelto KG ma per fare i controlli trasformo in L
                    if(qtaL <= fr){
                        ((ColumnTablePoolCompleta)(t.getTableView().getItems().get(t.getTablePosition().getRow()))).setColumn_qtaL((double) t.getNewValue());    
                    }else{
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                        // On a rejected value the method returns before either quantity is
                        // written, so the row keeps its previous qtaL and qtaKg.
                        return;
                    }          
                }else{
                    ((ColumnTablePoolCompleta)(t.getTableView().getItems().get(t.getTablePosition().getRow()))).setColumn_qtaL((double) t.getNewValue());    
                }   
            }else{
                ((ColumnTablePoolCompleta)(t.getTableView().getItems().get(t.getTablePosition().getRow()))).setColumn_qtaL((double) t.getNewValue());
            }
        }else{
            ((ColumnTablePoolCompleta)(t.getTableView().getItems().get(t.getTablePosition().getRow()))).setColumn_qtaL((double) t.getNewValue()); 
        }
        
        // After the raw value is stored, the counterpart field is overwritten: a kilogram entry
        // sets qtaL from the conversion, a litre entry sets qtaKg.
        if(nomeColonna.toLowerCase().contains("kg")){
            d.setColumn_qtaL(qtaL);
        }else{
            // KG_ROUNDUP applies to derived kilograms only; kilograms typed directly are stored as
            // entered.
            if(KG_ROUNDUP){
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }        
    }
    
    //EVENTO CONTROLLO SULLA MODIFICA DELL KG
    public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException{
        
        // Same flow as caricoControlloL, except the unchecked raw value is written to qtaKg
        // instead of qtaL; which field really holds the entry still depends on the column title.
        ColumnTablePoolCompleta d = (ColumnTablePoolCompleta)t.getRowValue();
        d.getColumn_giacenza();
        String nomeColonna =  t.getTableColumn().getText();
        double residuo = d.getColumn_residuo();
        
        String prodotto = d.getColumn_prodotto(); 
        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        
        double massa = 0;
        if(!prodotto.equals("")){
           //prendo il sian dal prodotto dell'ana
           sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
           //prendo la categoria dal prodotto
           categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
           //prendo la UM dallla categoria
           um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
           
           massa = 0;
           if(!sian.contains("#ERR")){  
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {                    
                    JSONObject obj = ar.getJSONObject(i); 
                    massa = obj.getDouble("sian_massa_volumica");
                } //for
           }//if        
        }//if
        
        double qtaKg = 0;
        double qtaL = 0;
        
        if(nomeColonna.toLowerCase().contains("kg")){
            qtaKg = (double) t.getNewValue();
            
            if((um.toLowerCase().equals("kg")) && (massa > 0)){
                if(massa < 99){
                    qtaL = FXMLDocumentController.util.MyMathRound((qtaKg/massa), 3);
                }else{
                    qtaL = qtaKg;
                }
            }else{
                qtaL = qtaKg;
            }  
        }else{
            qtaL = (double) t.getNewValue();
            if((um.toLowerCase().equals("kg")) && (massa > 0)){
                if(massa < 99){
                    qtaKg = FXMLDocumentController.util.MyMathRound((qtaL*massa), 3);
                }else{
                    qtaKg = qtaL;
                }  
            }else{
                qtaKg = qtaL;
            }              
        }
             
        // Identical residuo rule to caricoControlloL: litres are compared against residuo times
        // 100 only when not editing and GESTIONE_VASCHE is on.
        if(!flag_modifica){
            if(GESTIONE_VASCHE){
                if ((um.toLowerCase().equals("kg")) && (massa > 0) || um.toLowerCase().equals("l")){
                    double fr = FXMLDocumentController.util.MyMathRound((residuo*100), 3);
                    //se ho scelto KG ma per fare i controlli trasformo in L
                    if(qtaL <= fr){
                        ((ColumnTablePoolCompleta)(t.getTableView().getItems().get(t.getTablePosition().getRow()))).setColumn_qtaKg((double) t.getNewValue());    
                    }else{
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                        // Rejection returns before any field is written.
                        return;
                    }      
                }else{
                    ((ColumnTablePoolCompleta)(t.getTableView().getItems().get(t.getTablePosition().getRow()))).setColumn_qtaKg((double) t.getNewValue());    
                }
            }else{
                ((ColumnTablePoolCompleta)(t.getTableView().getItems().get(t.getTablePosition().getRow()))).setColumn_qtaKg((double) t.getNewValue());      
            }
        }else{
            ((ColumnTablePoolCompleta)(t.getTableView().getItems().get(t.getTablePosition().getRow()))).setColumn_qtaKg((double) t.getNewValue());      
        }
        
        // The derived counterpart overwrites the other field; rounding up applies only to
        // kilograms derived from litres.
        if(nomeColonna.toLowerCase().contains("kg")){
            d.setColumn_qtaL(qtaL);
        }else{
            if(KG_ROUNDUP){
                qtaKg =FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }        
    }
        
        
    ///////    MOVIMENTI    ///////////////////////////
    
    ///////EVENTI PULSANTI    //////////////////////////////////////////////////////////////////////////////////////////
    @FXML
    void btnEliminaMovimento(ActionEvent event) {
        // Nothing happens without a selected row. Any failure in deleting or reloading is silently
        // ignored, so the form may be left half reset.
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if(oper != null){
            try{
                int id_delete = oper.getColumn_id();
                elimina(id_delete);
                // Both product fields become editable again because the deleted record is no
                // longer being edited.
                editText_prodotto1.setEditable(true);
                editText_prodotto3.setEditable(true);
                clearCampi();
                resetta();
                refreshLista();
            } catch (Exception e) { 
            }
        }
    }
    
    @FXML
    private void btnInfoAction(ActionEvent event) {
        // Nothing opens when the desktop is not supported; a missing or unopenable file is shown
        // as an error dialog.
        try{
            if(Desktop.isDesktopSupported()){
                String br = FXMLDocumentController.util.getPathSO();
                String workingDir = System.getProperty("user.dir");
                // The manual path is built from the working directory, so the doc folder must sit
                // next to where the program is launched.
                String pathToSave = workingDir+br+"doc"+br+"manuale_cert.pdf";

                File myFile = new File(pathToSave);
                Desktop.getDesktop().open(myFile);
            }
        }catch(Exception ex){
          FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
       
    }
    
    @FXML
    void btnNuovaOperazione(ActionEvent event) {
        try{
            // Starting a new operation makes the product fields editable again; errors are
            // swallowed with no message.
            editText_prodotto1.setEditable(true);
            editText_prodotto3.setEditable(true);
            clearCampi();
            resetta();
            refreshLista();
        } catch (Exception e) { 
        }
    }
    
    @FXML
    void btnRicercaOperazione(ActionEvent event) {
        try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
                Stage stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Ricerca");
                Scene scene = new Scene((Pane) loader.load());
                
                // The second entry of checkLayout names the theme; an unknown name leaves the
                // scene with no stylesheet.
                List<String> check = FXMLDocumentController.util.checkLayout();
                    
                    String layout = check.get(1).trim();
                    if(layout.equals("Layout Default") || check.equals("")){
                        scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
                    }else{
                        if(layout.equals("Layout Chiaro")){
                            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
                        }else{
                            if(layout.equals("Layout Scuro")){
                               scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
                            }
                        }
                    }
                                 
                stage.setScene(scene);
                stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/vin/images/search.png")));
                RicercaStampaOperazioneController controller = (RicercaStampaOperazioneController)loader.getController();
                controller.setOperazione("DO");
                // showAndWait blocks until the search window closes, so the result read next is
                // final.
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);
                stage.showAndWait();
                
                String resultJSON = controller.getResult();
                
                //non ho fatto la ricerca aggiorno la lista
                if(resultJSON.equals("")){
                    refreshLista();
                    //ho fatto la ricerca ora popolo la lista
                }else{
                    String r = "";
                        if(!resultJSON.equals("#ERR:")){
                            // The list is cleared only on a successful result; the error reply
                            // "#ERR:" is recognised only as that exact string.
                            lista_operazioni.clear();
                            
                            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
                            
                            for (int i = 0; i < arrayJson.length(); i++) {
                                try{
                                    JSONObject rec = arrayJson.getJSONObject(i);
                                    String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));                              
                                    lista_operazioni.add(new ColumnTableOperazioniCantina(false, 
                                                                                          rec.getInt("id"),
                                                                                          currentDate, 
                                                                                          rec.getString("cod_oper"), 
                                                                                          rec.getDouble("qta"), 
                                                                                          rec.getString("cod_tipo_vino"),
                                                                                          rec.getInt("progressivo")));
                                }catch(JSONException | ParseException ex){
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                    // A bad record stops the load at that point, leaving the rows
                                    // read so far in the list but not yet bound to the table.
                                    return;
                                }
                            }     
                            table_operazioni.setItems(lista_operazioni);  
                        }else{
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));  

                        }        
                }
                // The form is cleared after every search outcome, whether reload, result or error.
                clearCampi();
                resetta();
            } catch (IOException | JSONException ex) {
               Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            }
    }
    
    @FXML
    void btnSalvaMovimento(ActionEvent event) {
        try {
            salva();
        } catch (Exception ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    ///////ALTRI EVENTI    //////////////////////////////////////////////////////////////////////////////////////////
    @FXML
    void modificaMovimentazione(ActionEvent event) {
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if(oper != null){
            try {
                // While editing, both product fields are locked so the product of the record stays
                // fixed.
                editText_prodotto1.setEditable(false);
                editText_prodotto3.setEditable(false);
                clearCampi();
                resetta();
                refreshLista();
                // The id is saved before modifica because the refresh just above replaces the list
                // and may drop the selection.
                idRowSelected = oper.getColumn_id();
                modifica(idRowSelected);
            } catch (Exception ex) {
                Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            }
        } 
    }
    
    ///////REFRESH LISTA    ///////////////////////////
    public void refreshLista() throws JSONException {
        lista_operazioni.clear();
        // The list is replaced by a new object, so the table is rebound to it; the negated
        // WBS_SHOW_LISTE_OPERAZIONI is passed as the second argument.
        lista_operazioni = FXMLDocumentController.ricerca.refreshListaOperazioni("DO",-WBS_SHOW_LISTE_OPERAZIONI);
        table_operazioni.setItems(lista_operazioni);
    }
    
    
    @FXML
    void btnCheckMexalDoc(ActionEvent event) {
        try{
            ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
            if(oper != null){
                List<String> strSQL = new ArrayList();
                List<String> tipoSQL = new ArrayList();
                List<Boolean> lastID = new ArrayList();
                
                strSQL = new ArrayList();
                tipoSQL = new ArrayList();
                lastID = new ArrayList();

                lastID.add(false);
                // The query reads documents linked to the selected operation by its id.
                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper="+oper.getColumn_id());
                tipoSQL.add("select");

                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);   

                String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);  
                
                if(!data_select.contains("#ERR:")){
                   JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                   List<String> stringa  = new ArrayList<String>();
                   for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        stringa.add(rec.getString("mx_doc_sigla")+" "+rec.getInt("mx_doc_ser")+"/"+rec.getInt("mx_doc_num")+" "+FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data"))+"\n"  );
                   }
                   // Brackets and commas are removed from the list text so only the
                   // newline-separated document lines remain; an empty result gives an empty
                   // message.
                   FXMLDocumentController.util.alertWindow(Alert.AlertType.INFORMATION, "INFORMAZIONE","Documenti collegati su Mexal", stringa.toString().replace("[","").replace("]", "").replace(",", "").trim());
                }else{
                    // Any reply containing "#ERR:" is shown unchanged as the error text.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",data_select);
                }
            }
        }catch(JSONException | ParseException e){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",e.toString());
        }
    }
}
