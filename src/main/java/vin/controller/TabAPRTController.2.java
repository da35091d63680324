package vin.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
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
 * Controller for the "AP" operations tab. Three cell-edit handlers keep a row's litre and kg
 * quantities in step, and the buttons drive the operations list.
 */
public class TabAPRTController implements Initializable {
    @FXML public TextField editText_prodotto1,editText_prodotto2,editText_prodotto3;
    @FXML
    public TableView<ColumnTableOperazioniCantina> table_operazioni;
    public boolean flag_modifica = false;
    boolean GESTIONE_VASCHE = false; 
    boolean KG_ROUNDUP = false;
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0; 
    public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException{
        ColumnTablePoolCompleta d = (ColumnTablePoolCompleta)t.getRowValue();
        double giacenza = d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        int id_vaso = d.getColumn_id();
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
        String prodotto = d.getColumn_prodotto();
        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        double massa = 0;
        // With an empty product, um stays "" and massa stays 0, so the conversions below copy the
        // value 1:1 and the quantity check is skipped.
        if(!prodotto.equals("")){
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);    
            massa=0;
            if(!sian.contains("#ERR")){
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                // If the lookup returns several records, each one overwrites massa, so the density
                // of the last record is used.
                for(int i = 0; i<ar.length(); i++){
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }
        double qtaKg = 0;
        double qtaL = 0;
        if(nomeColonna.toLowerCase().contains("kg")){  
           qtaKg = (Double) t.getNewValue();
           if(um.toLowerCase().equals("kg") && (massa > 0)){
               // A density of 99 or more is not divided by. Litres and kg are then taken as equal,
               // as for a zero density or a unit other than "kg".
               if(massa < 99){
                   // Rounded to 3 decimals. For example, 100 kg at massa 0.92 gives 100 / 0.92 =
                   // 108.6956..., stored as 108.696 L.
                   qtaL = FXMLDocumentController.util.MyMathRound(qtaKg/massa, 3);
               }else{
                   qtaL = qtaKg;
               }
           }else{
               qtaL = qtaKg;
           }
        }else{ 
            qtaL = (Double) t.getNewValue();            
            if(um.toLowerCase().equals("kg") && (massa > 0)){
                if(massa < 99){
                    // For example, 100 L at massa 0.92 gives 92.000 kg.
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL*massa, 3);
                }else{
                    qtaKg = qtaL;
                }
            }else{
                qtaKg = qtaL;
            }
        }
        // In edit mode (flag_modifica) every limit check is bypassed and the typed value is always
        // accepted.
        if(!flag_modifica){
            if(GESTIONE_VASCHE){
               // Rows whose vessel belongs to a group are never checked against the stock.
               if(!flg_gruppoVaso){
                   // The stock check only runs when the litre figure is meaningful: a kg product
                   // with a known density, or a product measured in litres.
                   if((um.toLowerCase().equals("kg") && (massa > 0))||(um.toLowerCase().equals("l"))){                
                       double fr = giacenza;
                       // The comparison uses the litre figure, even when the user typed kilograms.
                       if(qtaL <= fr){
                           ((ColumnTablePoolCompleta)t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((Double)t.getNewValue());
                       }else{
                           error = "La Qta inserita non può essere superiore alla Giacenza.";
                           FXMLDocumentController.toast.startToast(error,
                                                                    "ERRORE",
                                                                    "ERRORE");
                           // Returning here skips both writes below, so an over-limit value
                           // changes neither quantity on the row.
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
        // Only the other unit is derived here. The unit that was typed keeps the raw value written
        // above.
        if(nomeColonna.toLowerCase().contains("kg"))
            d.setColumn_qtaL(qtaL);
        else{
            // Rounding up only applies when kg is derived from litres. A value typed directly into
            // the kg column is stored as typed.
            if(KG_ROUNDUP) qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            d.setColumn_qtaKg(qtaKg); 
        }
    }
    /**
     * Load-side counterpart of scaricoControlloL. It checks against the remaining room (residuo)
     * instead of the stock, and it does not exempt grouped vessels.
     */
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException{
        ColumnTablePoolCompleta d = (ColumnTablePoolCompleta)t.getRowValue();
        double giacenza = d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        double residuo = d.getColumn_residuo();
        String prodotto = d.getColumn_prodotto();
        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        double massa = 0;
        if(!prodotto.equals("")){
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);    
            massa=0;
            if(!sian.contains("#ERR")){
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for(int i = 0; i<ar.length(); i++){
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }
        double qtaKg = 0;
        double qtaL = 0;  
        if(nomeColonna.toLowerCase().contains("kg")){
           qtaKg = (Double) t.getNewValue();
           if(um.toLowerCase().equals("kg") && (massa > 0)){
               if(massa < 99){
                   qtaL = FXMLDocumentController.util.MyMathRound(qtaKg/massa, 3);
               }else{
                   qtaL = qtaKg;
               }
           }else{
               qtaL = qtaKg;
           }
        }else{            
            qtaL = (Double) t.getNewValue();
            if(um.toLowerCase().equals("kg") && (massa > 0)){
                if(massa < 99){
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL*massa, 3);
                }else{
                    qtaKg = qtaL;
                }
            }else{
                qtaKg = qtaL;
            }
        }
        if(!flag_modifica){
            if(GESTIONE_VASCHE){
               if((um.toLowerCase().equals("kg") && (massa > 0))||(um.toLowerCase().equals("l")) ){  
                   // residuo is scaled by 100 before the comparison. For example, residuo 0.35
                   // gives a limit of 35.000 L.
                   double fr = FXMLDocumentController.util.MyMathRound(((residuo * 100)), 3);
                    if(qtaL <= fr){
                        ((ColumnTablePoolCompleta)t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((Double)t.getNewValue());
                    }else{
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error,
                                                                "ERRORE",
                                                                "ERRORE");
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
        if(nomeColonna.toLowerCase().contains("kg"))
            d.setColumn_qtaL(qtaL);
        else{
            if(KG_ROUNDUP) qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            d.setColumn_qtaKg(qtaKg); 
        }
    }
    /**
     * Same checks as caricoControlloL, but the typed value is written to the kg field of the row
     * instead of the litre field.
     */
    public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException{
        ColumnTablePoolCompleta d = (ColumnTablePoolCompleta)t.getRowValue();
        double giacenza = d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        double residuo = d.getColumn_residuo();
        String prodotto = d.getColumn_prodotto();
        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        double massa = 0;
        if(!prodotto.equals("")){
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);    
            massa=0;
            if(!sian.contains("#ERR")){
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for(int i = 0; i<ar.length(); i++){
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }
        double qtaKg = 0;
        double qtaL = 0;
        if(nomeColonna.toLowerCase().contains("kg")){  
           qtaKg = (Double) t.getNewValue();
           if(um.toLowerCase().equals("kg") && (massa > 0)){
               if(massa < 99){
                   qtaL = FXMLDocumentController.util.MyMathRound(qtaKg/massa, 3);
               }else{
                   qtaL = qtaKg;
               }
           }else{
               qtaL = qtaKg;
           }
        }else{            
            qtaL = (Double) t.getNewValue();
            if(um.toLowerCase().equals("kg") && (massa > 0)){
                if(massa < 99){
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL*massa, 3);
                }else{
                    qtaKg = qtaL;
                }
            }else{
                qtaKg = qtaL;
            }
        }
        if(!flag_modifica){
            if(GESTIONE_VASCHE){
               // The limit is still compared in litres, using the qtaL derived from the typed
               // kilograms.
               if((um.toLowerCase().equals("kg") && (massa > 0))||(um.toLowerCase().equals("l")) ){  
                   double fr = FXMLDocumentController.util.MyMathRound(((residuo * 100)), 3);
                    // For example, 50 kg at massa 0.92 is 54.348 L. Against a limit of 35.000 this
                    // is rejected.
                    if(qtaL <= fr){
                        ((ColumnTablePoolCompleta)t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((Double)t.getNewValue());
                    }else{
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error,
                                                                "ERRORE",
                                                                "ERRORE");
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
        if(nomeColonna.toLowerCase().contains("kg"))
            d.setColumn_qtaL(qtaL);
        else{
            if(KG_ROUNDUP) qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            d.setColumn_qtaKg(qtaKg);        
        }
    }
    /**
     * Id of the operation loaded for editing by modificaMovimentazione.
     */
    int idRowSelected = 0;
    @FXML
    void btnEliminaMovimento(ActionEvent event) {
        ColumnTableOperazioniCantina oper = (ColumnTableOperazioniCantina) table_operazioni.getSelectionModel().getSelectedItem();
        // Does nothing when no row is selected. Any failure is swallowed, so the form is reset
        // only if the delete succeeds.
        if (oper != null) {            
            try {
                int id_delete = oper.getColumn_id();
                elimina(id_delete);
                // Fields are unlocked again because editing an operation locks them.
                editText_prodotto2.setEditable(true);
                editText_prodotto1.setEditable(true);
                editText_prodotto3.setEditable(true);
                clearCampi();
                resetta();
                refreshLista();
            } catch (Exception ex) {
            }
        }
    }
    @FXML
    private void btnInfoAction(ActionEvent event) {
        try {
            if (Desktop.isDesktopSupported()) {
                String br = FXMLDocumentController.util.getPathSO(); 
                String workingDir = System.getProperty("user.dir");
                // The manual is looked up relative to the process working directory, not the
                // install folder.
                String pathToSave = workingDir + br + "doc" + br + "manuale_cert.pdf";
                File myFile = new File(pathToSave);
                Desktop.getDesktop().open(myFile);
            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }
    @FXML
    void btnNuovaOperazione(ActionEvent event) {
        try {
            editText_prodotto2.setEditable(true);
            editText_prodotto1.setEditable(true);
            editText_prodotto3.setEditable(true);
            clearCampi();
            resetta();
            refreshLista();
        } catch (Exception ex) {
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
            // The second entry of checkLayout names the theme. A name outside the three known ones
            // adds no stylesheet.
            List<String> check = FXMLDocumentController.util.checkLayout();
            String layout = check.get(1).trim();
            if(layout.equals("Layout Default") || check.equals("")){
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
            }else{
                if (layout.equals("Layout Chiaro")) {
                    scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
                }else{
                    if (layout.equals("Layout Scuro")) {
                        scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
                    }
                }
            }
            stage.setScene(scene);
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/search.png")));
            RicercaStampaOperazioneController controller = (RicercaStampaOperazioneController) loader.getController();
            // Restricts the search window to "AP" operations, matching the code used by
            // refreshLista.
            controller.setOperazione("AP");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            // This blocks until the modal window closes, so getResult is read only after the user
            // has finished.
            stage.showAndWait();
            String resultJSON = controller.getResult();
            // An empty result means nothing was chosen, and the default list is reloaded.
            if (resultJSON.equals("")) {
                editText_prodotto1.setEditable(true);
                refreshLista();
            } else {
                String r="";
                // A result starting with "#ERR:" carries an error message, which is shown without
                // its prefix.
                if(!resultJSON.equals("#ERR:")){
                    lista_operazioni.clear();
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                            // The date arrives as year-month-day and is shown as day-month-year.
                            lista_operazioni.add(new ColumnTableOperazioniCantina(
                                    false,	
                                    rec.getInt("id"),
                                    currentDate,
                                    rec.getString("cod_oper"),
                                    rec.getDouble("qta"),
                                    rec.getString("cod_tipo_vino"),
									rec.getInt("progressivo")
                            ));
                        }catch (JSONException | ParseException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            // A bad record stops the load here. The form is then not cleared or
                            // reset.
                            return;
                        }
                    }
                    // The table is bound again to the refilled list.
                    table_operazioni.setItems(lista_operazioni);
                }else{
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:",""));
                }
            }
            // The form is reset on every path that reaches here, including when nothing was
            // chosen.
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
        ColumnTableOperazioniCantina oper = (ColumnTableOperazioniCantina) table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                // The product fields are locked before the selected operation is loaded, so its
                // product cannot be changed while editing.
                editText_prodotto2.setEditable(false);
                editText_prodotto1.setEditable(false);
                editText_prodotto3.setEditable(false);
                clearCampi();
                // The list is refreshed before the load, so the selection is read into oper first
                // and its id is kept in idRowSelected.
                resetta();
                refreshLista();
                idRowSelected = oper.getColumn_id();
                modifica(idRowSelected);
            } catch (Exception ex) {
                Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    public void refreshLista() throws JSONException{
        lista_operazioni.clear();
        // The setting is passed negated. refreshListaOperazioni returns a new list, so the table
        // must be bound to it again on the next line.
        lista_operazioni = FXMLDocumentController.ricerca.refreshListaOperazioni("AP",-WBS_SHOW_LISTE_OPERAZIONI);
        table_operazioni.setItems(lista_operazioni);
    }
}
