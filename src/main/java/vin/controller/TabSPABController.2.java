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

public class TabSPABController implements Initializable{
    int idRowSelected = 0;
    @FXML
    public TextField editText_prodotto2;
    @FXML
    public TextField editText_prodotto5;
    @FXML
    public TableView<ColumnTableOperazioniCantina> table_operazioni;
    public boolean flag_modifica=false; // indica se in modifica ad una operazione
    boolean GESTIONE_VASCHE = false;
    boolean KG_ROUNDUP = false;
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni=FXCollections.observableArrayList(); // collezione per a displayare lista di movimenti/operazioni
    Integer WBS_SHOW_LISTE_OPERAZIONI=0;

    // Funzione che effettua i controlli sulle Qta digitate negli interventi
    public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        // Shared check for edits on an unload row: the typed value in one unit is converted to the
        // other using the product's volumetric mass, and when not editing it is checked against
        // the row's stock.
        ColumnTablePoolCompleta d = (ColumnTablePoolCompleta) t.getRowValue();
        double giacenza = d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        int id_vaso = d.getColumn_id();
        boolean flg_gruppoVaso=FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
        String prodotto=d.getColumn_prodotto();
        String sian="";
        String categoria="";
        String um="";
        String error="";
        double massa=0;
        // With an empty product, um stays "" and massa stays 0, so no conversion happens and kg
        // and L are taken as equal.
        if(!prodotto.equals("")){
            sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria); // l ; kg
            massa=0;
            // When the lookup returns an error marker, massa stays 0 and the quantity is treated
            // as unconverted.
            if(!sian.contains("#ERR")){
                JSONArray ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                // Only the last element's sian_massa_volumica is kept; an empty array leaves massa
                // at 0.
                for(int i=0;i<ar.length();i++){
                    JSONObject obj=ar.getJSONObject(i);
                    massa=obj.getDouble("sian_massa_volumica");
                }
            }
        }
        double qtaKg=0.D;
        double qtaL=0.D;
        // The edited column is recognised by its header text: any header containing "kg" counts as
        // the kilogram column, any other as litres.
        if(nomeColonna.toLowerCase().contains("kg")){
            qtaKg=(Double)t.getNewValue();
            // Conversion applies only to kg-measured products with a positive mass and a mass
            // below 99; otherwise kg and L get the same number. Example: 10 kg at massa 0.92 gives
            // 10 / 0.92 = 10.8696, passed to MyMathRound with 3 as the second argument.
            if(um.toLowerCase().equals("kg") && massa>0){ // prodotto da conteggiare per L
                if(massa < 99){
                    qtaL=FXMLDocumentController.util.MyMathRound(((double)qtaKg/(double)massa),3);
                }else{
                    qtaL=qtaKg;
                }
            }else{
                qtaL=qtaKg;
            }
        }else{
            qtaL=(Double) t.getNewValue();
            // Inverse of the kg branch. Example: 10 L at massa 0.92 gives 9.2 kg.
            if(um.toLowerCase().equals("kg") && massa>0){ // caso prodotto da conteggiare per kg
                if(massa < 99){
                    qtaKg=FXMLDocumentController.util.MyMathRound(((double)qtaL*(double)massa),3);
                }else{
                    qtaKg=qtaL;
                }
            }else{
                qtaKg=qtaL;
            }
        }
        // While an existing operation is being edited, the stock check is skipped and the value is
        // always accepted.
        if(!flag_modifica){
            // The check against giacenza runs only when GESTIONE_VASCHE is on, the vessel is not
            // part of a group, and the product is in litres or in kg with a known mass.
            if(GESTIONE_VASCHE){ // controlla qtaL con Giacenza
                if(flg_gruppoVaso==false){
                    if((um.toLowerCase().equals("kg") && massa>0) || um.toLowerCase().equals("l")){
                        double fr=giacenza;
                        // The litre figure is compared, so a kg entry is checked after conversion
                        // to litres.
                        if(qtaL<=fr){
                            ((ColumnTablePoolCompleta)t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((Double)t.getNewValue());
                        }else{
                            error="La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                            // On rejection the row model is left untouched, and the other unit is
                            // not recalculated either.
                            return;
                         }
                    }else{
                        ((ColumnTablePoolCompleta)t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((Double)t.getNewValue());
                    }                    
                }else{
                    ((ColumnTablePoolCompleta)t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((Double)t.getNewValue());
                }
            }else{
                ((ColumnTablePoolCompleta)t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((Double)t.getNewValue());
            }
        }else{
            ((ColumnTablePoolCompleta)t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((Double)t.getNewValue());
        }        
        //modifica edit qta
        if(nomeColonna.toLowerCase().contains("kg")){ // setta L
            d.setColumn_qtaL(qtaL);
        }else{
            // With KG_ROUNDUP on, the derived kg is passed through RoundUpCeiling; a kg typed
            // directly is never rounded here.
            if(KG_ROUNDUP){
                qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }
    }

    // Funzione che effettua i controlli sulle Qta digitate negli interventi
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = (ColumnTablePoolCompleta) t.getRowValue();
        d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        double residuo=d.getColumn_residuo();
        String prodotto=d.getColumn_prodotto();
        String sian="";
        String categoria="";
        String um="";
        String error="";
        double massa=0;
        if(!prodotto.equals("")){
            sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria); // l ; kg
            massa=0;
            if(!sian.contains("#ERR")){
                JSONArray ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for(int i=0;i<ar.length();i++){
                    JSONObject obj=ar.getJSONObject(i);
                    massa=obj.getDouble("sian_massa_volumica");
                }
            }
        }
        double qtaKg=0.D;
        double qtaL=0.D;
        if(nomeColonna.toLowerCase().contains("kg")){
            qtaKg=(Double)t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0){ // prodotto da conteggiare per L
                if(massa < 99){
                    qtaL=FXMLDocumentController.util.MyMathRound(((double)qtaKg/(double)massa),3);
                }else{
                    qtaL=qtaKg;
                }
            }else{
                qtaL=qtaKg;
            }
        }else{
            qtaL=(Double) t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0){ // caso prodotto da conteggiare per kg
                if(massa < 99){
                    qtaKg=FXMLDocumentController.util.MyMathRound(((double)qtaL*(double)massa),3);
                }else{
                    qtaKg=qtaL;
                }                
            }else{
                qtaKg=qtaL;
            }
        }
        
        if(!flag_modifica){
            if(GESTIONE_VASCHE){ // controlla qtaL con Residuo
                if((um.toLowerCase().equals("kg") && massa>0) || um.toLowerCase().equals("l")){
                    // The limit is residuo times 100, passed to MyMathRound with 3 as the second
                    // argument. Example: residuo 2.5 gives a limit of 250 litres.
                    double fr=FXMLDocumentController.util.MyMathRound((residuo*100),3);
                    if(qtaL<=fr){
                        ((ColumnTablePoolCompleta)t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((Double)t.getNewValue());
                    }else{
                        error="La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                        return;
                    }                    
                }else{
                    ((ColumnTablePoolCompleta)t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((Double)t.getNewValue());
                }                    
            }else{
                ((ColumnTablePoolCompleta)t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((Double)t.getNewValue());
            }
        }else{
            ((ColumnTablePoolCompleta)t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((Double)t.getNewValue());
        }
        
        //modifica edit qta
        if(nomeColonna.toLowerCase().contains("kg")){ // setta L
            d.setColumn_qtaL(qtaL);
        }else{
            if(KG_ROUNDUP){
                qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }                    
    }

    // Funzione che effettua i controlli sulle Qta digitate negli interventi
    public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = (ColumnTablePoolCompleta) t.getRowValue();
        d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        double residuo=d.getColumn_residuo();
        String prodotto=d.getColumn_prodotto();
        String sian="";
        String categoria="";
        String um="";
        String error="";
        double massa=0;
        if(!prodotto.equals("")){
            sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria); // l ; kg
            massa=0;
            if(!sian.contains("#ERR")){
                JSONArray ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for(int i=0;i<ar.length();i++){
                    JSONObject obj=ar.getJSONObject(i);
                    massa=obj.getDouble("sian_massa_volumica");
                }
            }
        }
        double qtaKg=0.D;
        double qtaL=0.D;
        if(nomeColonna.toLowerCase().contains("kg")){
            qtaKg=(Double)t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0){ // prodotto da conteggiare per L
                if(massa < 99){
                    qtaL=FXMLDocumentController.util.MyMathRound(((double)qtaKg/(double)massa),3);
                }else{
                    qtaL=qtaKg;
                }
            }else{
                qtaL=qtaKg;
            }
        }else{
            qtaL=(Double) t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0){ // caso prodotto da conteggiare per kg
                if(massa < 99){
                    qtaKg=FXMLDocumentController.util.MyMathRound(((double)qtaL*(double)massa),3);
                }else{
                    qtaKg=qtaL;
                }                
            }else{
                qtaKg=qtaL;
            }
        }
        
        if(!flag_modifica){
            if(GESTIONE_VASCHE){ // controlla qtaL con Residuo
                if((um.toLowerCase().equals("kg") && massa>0) || um.toLowerCase().equals("l")){
                    // The comparison still uses the litre figure derived from the typed kg.
                    double fr=FXMLDocumentController.util.MyMathRound((residuo*100),3);
                    if(qtaL<=fr){
                        ((ColumnTablePoolCompleta)t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((Double)t.getNewValue());
                    }else{
                        error="La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                        return;
                    }                    
                }else{
                    ((ColumnTablePoolCompleta)t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((Double)t.getNewValue());
                }                    
            }else{
                ((ColumnTablePoolCompleta)t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((Double)t.getNewValue());
            }
        }else{
            ((ColumnTablePoolCompleta)t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((Double)t.getNewValue());
        }
        
        //modifica edit qta
        if(nomeColonna.toLowerCase().contains("kg")){ // setta L
            d.setColumn_qtaL(qtaL);
        }else{
            if(KG_ROUNDUP){
                qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }
    }

    @FXML
    void btnEliminaMovimento(ActionEvent event) { //elimina movimentazione cantina
        // Nothing happens when no row is selected.
        ColumnTableOperazioniCantina oper=table_operazioni.getSelectionModel().getSelectedItem();
        if(oper != null){
            try {
                int id_delete=oper.getColumn_id();
                // The fields are unlocked and cleared and the list reloaded only after elimina
                // returns; if it throws, the form is left as it was.
                elimina(id_delete);
                editText_prodotto5.setEditable(true);
                editText_prodotto2.setEditable(true);
                clearCampi();
                resetta();
                refreshLista();
            } catch (Exception ex) {
            }
        }
    }

    @FXML
    private void btnInfoAction(ActionEvent event) {
        try{ 
            if (Desktop.isDesktopSupported()) { 
                String br=FXMLDocumentController.util.getPathSO();
                String workingDir = System.getProperty("user.dir"); 
                // The manual is looked up under a "doc" folder in the process working directory,
                // with the separator taken from getPathSO.
                String pathToSave=workingDir+br+"doc"+br+"manuale_cert.pdf";
                File myFile = new File(pathToSave); 
                // Desktop.open hands the file to the system's default viewer; a missing file or
                // viewer ends in the error dialog below.
                Desktop.getDesktop().open(myFile); 
            } 
        }catch(Exception ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
        }
    }

    @FXML
    void btnNuovaOperazione(ActionEvent event) { // tasto nuovo operazione
        try {
            // Starting a new operation reopens the two product fields that modifica locks.
            editText_prodotto5.setEditable(true);
            editText_prodotto2.setEditable(true);
            clearCampi();
            resetta();
            refreshLista();
        } catch (Exception ex) {
        }
    } 

    @FXML
    void btnRicercaOperazione(ActionEvent event) { // tasto ricerca operazione
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Ricerca");
            // The layout setting picks the stylesheet; for any other layout name no stylesheet is
            // added.
            Scene scene = new Scene((Pane) loader.load());
            List<String> check=FXMLDocumentController.util.checkLayout();
            String layout=check.get(1).trim();
            if(layout.equals("Layout Default") || check.equals("")){
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
            }else{
                if(layout.equals("Layout Chiaro")){
                    scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
                }else if(layout.equals("Layout Scuro")){
                    scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark); 
                }
            }
            stage.setScene(scene);
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/search.png")));
            RicercaStampaOperazioneController controller = (RicercaStampaOperazioneController) loader.getController();
            // "SB" limits the search dialog to this tab's operation type, the same code that
            // refreshLista uses.
            controller.setOperazione("SB");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            // showAndWait blocks until the dialog closes, so getResult is read only after the user
            // is done.
            stage.showAndWait();
            String resultJSON=controller.getResult(); // risultato della ricerca in formato JSON
            // An empty result means nothing was chosen, and the normal list is reloaded instead.
            if(!resultJSON.equals("")){
                String r="";
                // Only a result that equals "#ERR:" exactly is shown as an error; any other text
                // is parsed as a JSON array.
                if(!resultJSON.equals("#ERR:")){
                    lista_operazioni.clear();
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
                    for(int i=0;i<arrayJson.length();i++){
                      try {
                          JSONObject rec = arrayJson.getJSONObject(i);
                          // Dates arrive as year-month-day and are shown as day-month-year.
                          String currentDate=FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                          lista_operazioni.add(new ColumnTableOperazioniCantina(
                              false,
                              rec.getInt("id"),
                              currentDate,
                              rec.getString("cod_oper"),
                              rec.getDouble("qta"),
                              rec.getString("cod_tipo_vino"),
                              rec.getInt("progressivo")
                          ));
                      } catch (JSONException | ParseException ex) {
                          FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                          // The first record that fails to parse stops the loop, and setItems
                          // below is not reached.
                          return;
                      }
                    }
                    table_operazioni.setItems(lista_operazioni);
                }else{
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",resultJSON.replace("#ERR:",""));
                }
            }else{
                refreshLista();
            }
            clearCampi();
            resetta();
        } catch (IOException | JSONException ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }        
        
    }

    @FXML
    void btnSalvaMovimento(ActionEvent event) { //tasto salva operazione cantina
        try {
            salva();
        } catch (Exception ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    void modificaMovimentazione(ActionEvent event) { // tasto modifica operazione
        ColumnTableOperazioniCantina oper=table_operazioni.getSelectionModel().getSelectedItem();
        if(oper != null){
            try {
                // While editing, both product fields are locked; btnNuovaOperazione and
                // btnEliminaMovimento unlock them again.
                editText_prodotto5.setEditable(false);
                editText_prodotto2.setEditable(false);
                clearCampi();
                resetta();
                refreshLista();

                // The id is read from the row selected before the refresh, so it stays valid after
                // the list is reloaded.
                idRowSelected=oper.getColumn_id();    
                modifica(idRowSelected);
            } catch (Exception ex) {
                Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /** refresh della tabella dei movimenti/operazioni
     * 
     * @throws JSONException 
     */
    public void refreshLista() throws JSONException{
        lista_operazioni.clear();
        // The lookup returns a new list, so the table must be pointed at it again. The window
        // setting is passed negated.
        lista_operazioni=FXMLDocumentController.ricerca.refreshListaOperazioni("SB",-WBS_SHOW_LISTE_OPERAZIONI);
        table_operazioni.setItems(lista_operazioni);
    }

    @FXML
    void btnCheckMexalDoc(ActionEvent event){
        try {
            ColumnTableOperazioniCantina oper=table_operazioni.getSelectionModel().getSelectedItem();
            if(oper != null){
                List<String> strSQL=new ArrayList<>();
                List<String> tipoSQL=new ArrayList<>();
                List<Boolean> lastID=new ArrayList<>();
                strSQL=new ArrayList<>();
                tipoSQL=new ArrayList<>();
                lastID=new ArrayList<>();
                // One statement gets one flag in each of the three lists, and the last-inserted-id
                // flag is false for this select.
                lastID.add(false);
    
                //select  
                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper="+oper.getColumn_id());
                tipoSQL.add("select");
                String strJson=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);        
                // The request goes to the configured server, and the reply is either JSON rows or
                // text holding "#ERR:".
                String data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
                if(!data_select.contains("#ERR:")){
                    // recupero informazioni per documento
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);  
                    List<String> stringa=new ArrayList<>();
                    for(int i=0;i<arrayJson.length();i++){
                        JSONObject rec = arrayJson.getJSONObject(i);
                        // Each linked document is shown as sigla, series/number and a
                        // day-month-year date, ending with a newline.
                        stringa.add(rec.getString("mx_doc_sigla")+" "+rec.getInt("mx_doc_ser")+"/"+rec.getInt("mx_doc_num")+" "+FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data"))+"\n");
                    }
                    // The list's brackets and separator commas are removed so each document shows
                    // on its own line; any comma inside the data is removed as well.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.INFORMATION,"INFORMAZIONE","Documenti collegati su Mexal",stringa.toString().replace("[","").replace("]","").replace(",","").trim());
                }else{

                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select); 
                }
            }
        } catch (JSONException | ParseException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",e.toString());
        }        
    }
}
