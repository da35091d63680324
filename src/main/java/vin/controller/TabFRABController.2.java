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

/**
 * FXML Controller class
 */
public class TabFRABController implements Initializable
{
    int idRowSelected = 0;
    @FXML
    public TextField editText_prodotto3;
    
    @FXML
    public TableView<ColumnTableOperazioniCantina> table_operazioni;
    
    public boolean flag_modifica = false;
    boolean GESTIONE_VASCHE = false;
    boolean KG_ROUNDUP = false;
    
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////// POOL CONTENUTO ////////////////////////////////////////////////////////////////////////
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta,Double> t) throws JSONException{
        ColumnTablePoolCompleta d = t.getRowValue();
        d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        
        double residuo = d.getColumn_residuo();
        String prodotto = d.getColumn_prodotto();
        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        double massa = 0.0;
        // An empty product skips all lookups, so um stays "" and massa stays 0.0. Neither
        // conversion branch applies then, and the residue check is skipped.
        if(!prodotto.equals("")){
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0.0;
            // Any "#ERR" in the lookup leaves massa at 0.0. If the array has several entries, the
            // last one's sian_massa_volumica wins.
            if(!sian.contains("#ERR")){
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }        
        double qtaKg = 0.0;
        double qtaL = 0.0;       
        if(nomeColonna.toLowerCase().contains("kg")){
            qtaKg = t.getNewValue();
            // Kg mode: only a product measured in kg with a positive massa is converted. With
            // massa 0.92, 92 kg gives qtaL = 100.0 (3 decimals). Any other unit or a massa of 0
            // keeps the same number for both.
            if(um.toLowerCase().equals("kg") && massa > 0.0){
                // A massa of 99 or more is not taken as a density, so kg and L stay equal instead
                // of being divided by it.
                if(massa < 99.0){
                    qtaL = FXMLDocumentController.util.MyMathRound(qtaKg/massa,3);
                }else{
                    qtaL = qtaKg;
                }
            }else{
                qtaL = qtaKg;
            }
        }else{
            qtaL = t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa > 0.0){
                if(massa < 99.0){
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL*massa,3);
                }else{
                    qtaKg = qtaL;
                }
            }else{
                qtaKg = qtaL;
            }            
        }
        // The residue limit applies only when not editing an existing operation and when tank
        // management is on. In edit mode, any quantity is accepted.
        if(flag_modifica == false){
            if(GESTIONE_VASCHE == true){
                if((um.toLowerCase().equals("kg") && massa > 0.0) || um.toLowerCase().equals("l")){
                    // The residue is compared after scaling by 100. A residuo of 1.5 allows up to
                    // 150.0 L. The litres figure is compared even when the user typed kg.
                    double fr = FXMLDocumentController.util.MyMathRound((residuo * 100.0),3);
                    boolean res = qtaL <= (fr); 
                    if(res==true){
                        // Stores the typed value into qtaL even when the edited column is kg. The
                        // lines at the end then overwrite the derived column on the same row
                        // object.
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                    }else{
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                        // Returning here leaves the row unchanged, so the cell shows the old value
                        // after the error toast.
                        return;                        
                    }
                }else{
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());                    
                }
            }else{
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
            }
        }else {
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
        }
        // Writes only the column that was not edited. KG_ROUNDUP applies only when kg is derived
        // from litres, never to a typed kg value.
        if(nomeColonna.toLowerCase().contains("kg")){
            d.setColumn_qtaL(qtaL);
        }else{
            if(KG_ROUNDUP == true) qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            d.setColumn_qtaKg(qtaKg);
        }
    }
    /**
     * Same logic as caricoControlloL, but the accepted value is written into qtaKg before the
     * derived column is set.
     */
    public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta,Double> t) throws JSONException{
            ColumnTablePoolCompleta d = t.getRowValue();
            d.getColumn_giacenza();
            String nomeColonna = t.getTableColumn().getText();
            
            double residuo = d.getColumn_residuo();
            String prodotto = d.getColumn_prodotto();
            String sian = "";
            String categoria = "";
            String um = "";
            String error = "";
            double massa = 0.0;
            if(!prodotto.equals("")){
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                massa = 0.0;
                if(!sian.contains("#ERR")){
                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");
                    }
                }
            }    
            double qtaKg = 0.0;
            double qtaL = 0.0;       
            if(nomeColonna.toLowerCase().contains("kg")){
                qtaKg = t.getNewValue();
                if(um.toLowerCase().equals("kg") && massa > 0.0){
                    if(massa < 99.0){
                        qtaL = FXMLDocumentController.util.MyMathRound(qtaKg/massa,3);
                    }else{
                        qtaL = qtaKg;
                    }
                }else{
                    qtaL = qtaKg;
                }
            }else{
                qtaL = t.getNewValue();
                if(um.toLowerCase().equals("kg") && massa > 0.0){
                    if(massa < 99.0){
                        qtaKg = FXMLDocumentController.util.MyMathRound(qtaL*massa,3);
                    }else{
                        qtaKg = qtaL;
                    }
                }else{
                    qtaKg = qtaL;
                }            
            }
            if(flag_modifica == false){
                if(GESTIONE_VASCHE == true){
                    if((um.toLowerCase().equals("kg") && massa > 0.0) || um.toLowerCase().equals("l")){
                        double fr = FXMLDocumentController.util.MyMathRound((residuo * 100.0),3);
                        boolean res = qtaL <= (fr); 
                        if(res==true){
                            // Stores the typed value into qtaKg regardless of the edited column.
                            // Lines 204-208 then correct the other column.
                            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                        }else{
                            error = "La Qta inserita non può essere superiore al Residuo.";
                            FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                            return;                        
                        }
                    }else{
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());                    
                    }
                }else{
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                }
            }else {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
            }
            if(nomeColonna.toLowerCase().contains("kg")){  
                d.setColumn_qtaL(qtaL);
            }else{ 
                // Rounds up only a kg value derived from litres.
                if(KG_ROUNDUP == true) qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
                d.setColumn_qtaKg(qtaKg);
            }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////// ACTION BUTTON ALTERATE OPERAZIONI ///////////////////////////////////////////////////
    @FXML
    void btnEliminaMovimento(ActionEvent event) {
        // With no selection nothing happens. Errors during delete or refresh are swallowed without
        // any message.
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if(oper == null){
        }else{ 
            try{
                int id_delete = oper.getColumn_id();
                // Deletes first, then clears the form and reloads the list, so the table no longer
                // shows the removed row.
                elimina(id_delete);
                editText_prodotto3.setEditable(true);
                clearCampi();
                resetta();
                refreshLista();
            }catch(Exception e){
            }
        }        
    }
    @FXML
    private void btnInfoAction(ActionEvent event) {
        try{
            if (Desktop.isDesktopSupported()) {
                String br = FXMLDocumentController.util.getPathSO();
                String workingDir = System.getProperty("user.dir");
                // Path is <working dir>/doc/manuale_cert.pdf, built with the separator returned by
                // getPathSO. It depends on the directory the program was started from.
                String pathToSave = workingDir+br+"doc"+br+"manuale_cert.pdf";
                File myFile = new File(pathToSave);
                Desktop.getDesktop().open(myFile);                
            }                      
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());             
        }
    }  
    @FXML
    void btnNuovaOperazione(ActionEvent event) {
        try{
            editText_prodotto3.setEditable(true);
            clearCampi();
            resetta();
            refreshLista();
        }catch(Exception e){
        }
    }
    @FXML
    void btnRicercaOperazione(ActionEvent event) {
        try{
            // Opens the search dialog as application modal. showAndWait blocks until it closes, so
            // getResult is read only after the user is done.
            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/vin/view/RicercaStampaOperazione.fxml")); 
            Stage stage = new Stage(); 
            stage.setMaximized(false);
            stage.setTitle("Ricerca");        
            Scene scene = new Scene((Pane) loader.load()); 
            List<String> check = FXMLDocumentController.util.checkLayout();
            // The second entry of checkLayout names the theme. An unknown layout name adds no
            // stylesheet.
            String layout = check.get(1).trim();
            if(layout.equals("Layout Default") || check.equals("")){
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
            }else if(layout.equals("Layout Chiaro")){   
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);   
            }else if(layout.equals("Layout Scuro")){  
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);   
            }
            stage.setScene(scene); 
            stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/vin/images/search.png")));
            RicercaStampaOperazioneController controller = loader.getController();
            controller.setOperazione("FR");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            String resultJSON = controller.getResult();
            // An empty result means no search was made, so the standard list is reloaded.
            if(resultJSON.equals("")){
                refreshLista();
            }else{
                String r = "";
                // Only the exact string "#ERR:" is treated as an error here. The error text shown
                // is that string with the prefix removed.
                if( !resultJSON.equals("#ERR:") ){
                    // The list is cleared before parsing, so a bad record stops the loop and
                    // leaves the table holding only the rows read so far.
                    lista_operazioni.clear();
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
                    for (int i = 0; i < arrayJson.length(); i++) {   
                        try{
                            JSONObject rec = arrayJson.getJSONObject(i);
                            String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                            // Dates arrive as year-month-day and are shown as day-month-year.
                            lista_operazioni.add(new ColumnTableOperazioniCantina(
                                    false,rec.getInt("id"),currentDate,
                                    rec.getString("cod_oper"),rec.getDouble("qta"),rec.getString("cod_tipo_vino"),rec.getInt("progressivo")
                            ));                        
                        }catch(JSONException | ParseException ex){
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }
                    }
                    // Rebinding the table is needed because refreshLista may have replaced the
                    // list object that lista_operazioni points to.
                    table_operazioni.setItems(lista_operazioni);
                }else{
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:",""));
                }
            }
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
    @FXML
    void modificaMovimentazione(ActionEvent event) {
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if(oper == null) {
        }else{ 
            try {
                editText_prodotto3.setEditable(false);
                clearCampi();
                // Form reset and list reload happen before modifica, so the fields are filled from
                // the selected record on a clean form.
                resetta();
                refreshLista();
                // The id is kept in idRowSelected, so later saving can tell which operation is
                // being edited. The product field is locked during an edit.
                idRowSelected = oper.getColumn_id();
                modifica(idRowSelected);
            } catch (Exception ex) {
                Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            } 
        }    
    }  
    public void refreshLista() throws JSONException{
        lista_operazioni.clear();
        // Replaces the list object instead of filling it. Anything holding the old reference keeps
        // the cleared list. The window setting is passed negated.
        lista_operazioni = FXMLDocumentController.ricerca.refreshListaOperazioni("FR",-WBS_SHOW_LISTE_OPERAZIONI);
        table_operazioni.setItems(lista_operazioni);
    }
    @FXML
    void btnCheckMexalDoc(ActionEvent event) {
        try{
            ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
            if(oper == null) {
            }else{                 
                // documenti Mexal collegati all'operazione selezionata
                List<String> strSQL = new ArrayList<>();
                List<String> tipoSQL = new ArrayList<>();
                List<Boolean> lastID = new ArrayList<>();
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);
                // The operation id is concatenated into the SQL text. It comes from an int column,
                // so it is always numeric.
                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper="+oper.getColumn_id());
                tipoSQL.add("select");                                    
                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, null);                            
                // The request is sent to the server with the "dbInteraction#@" prefix followed by
                // the JSON. A reply containing "#ERR:" is shown raw as an error.
                String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);   
                if( !data_select.contains( "#ERR:" ) ) {
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    List<String> stringa = new ArrayList<>();
                    for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        stringa.add(rec.getString("mx_doc_sigla")+" "+rec.getInt("mx_doc_ser")+"/"+rec.getInt("mx_doc_num")+" "+FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data"))+"\n");
                    }
                    // The list's toString brackets and commas are stripped, leaving one document
                    // per line as "sigla ser/num dd-mm-yyyy".
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.INFORMATION,"INFORMAZIONE","Documenti collegati su Mexal",stringa.toString().replace("[","").replace("]","").replace(",","").trim());                    
                }else{
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);                 
                }
            }
        }catch(JSONException | ParseException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }  
    }
}
