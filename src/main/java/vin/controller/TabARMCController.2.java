package vin.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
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
 * Controller for the operations tab opened with the "AR" operation code. lista_1 and lista_3 hold
 * pool rows, and lista_operazioni backs table_operazioni.
 */
public class TabARMCController implements Initializable {
            
    
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    /**
     * Id of the operation loaded by modificaMovimentazione. It stays 0 until a row has been picked
     * for editing.
     */
    int idRowSelected = 0;
    
    @FXML public TextField editText_prodotto1;
    @FXML public TextField editText_prodotto2;
    @FXML public TextField editText_prodotto3;
    @FXML private TableView<ColumnTablePoolCompleta> table_3;
    @FXML public TableView<ColumnTableOperazioniCantina> table_operazioni;
    
    /**
     * When true, the quantity handlers skip the residual check and always store the typed value.
     */
    public boolean flag_modifica = false;
    
    boolean GESTIONE_VASCHE = false;
    boolean KG_ROUNDUP = false;
     public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();


     /**
      * Passed negated to refreshListaOperazioni, so the default 0 is sent as 0.
      */
     Integer WBS_SHOW_LISTE_OPERAZIONI = 0;

    /**
     * Cell-edit handler. It stores the typed quantity, then fills the other unit from the
     * product's sian_massa_volumica. The check against the residual runs only when not editing and
     * when GESTIONE_VASCHE is set.
     */
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException{   
        ColumnTablePoolCompleta d = (ColumnTablePoolCompleta) t.getRowValue();
        d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        double residuoL =  d.getColumn_residuo();
        String declarableCarico1 = d.getColumn_prodotto();
        
        
        
               
        String sian = ""; String categoria = "";
        String um = ""; String error = "";
        double massa = 0.0;

        // With an empty product, um stays "" and massa stays 0, so kg and L are simply copied
        // across.
        if(!declarableCarico1.equals("")){
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(declarableCarico1);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(declarableCarico1);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0.0;
            if (!sian.contains("#ERR")) {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                // If the array has several records, the value from the last one wins. An "#ERR"
                // answer leaves massa at 0.
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }   
        double qtaKg = 0.0; double qtaL = 0.0;
        // The direction of the conversion depends only on whether the column header contains "kg",
        // ignoring case.
        if(nomeColonna.toLowerCase().contains("kg")){
                    qtaKg = (double)t.getNewValue();
                    if (um.toLowerCase().equals("kg") && massa > 0) {
                          
                        // Values below 99 count as a density and are applied. For larger values
                        // the two units are taken as equal. For example, 100 kg at 0.92 becomes
                        // 108.696 L after rounding to 3 decimals.
                        if(massa<99){
                            qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                        } else {
                            qtaL = qtaKg;
                        }
                    } else {
                        qtaL = qtaKg;
                    } 
                    
        } else {
                    qtaL = (double)t.getNewValue();
                   // The reverse case: 100 L at 0.92 gives 92.0 kg.
                   if (um.toLowerCase().equals("kg") && massa > 0) {
                        if(massa<99){
                            qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                        } else {
                            qtaKg = qtaL;
                        }  
                       
                    } else {
                        qtaKg = qtaL;
                    }  
        }
        if(!flag_modifica){
            if(GESTIONE_VASCHE){
                 // The limit applies only to products measured in litres, or in kg with a known
                 // density. Other units are stored without a check.
                 if ((um.toLowerCase().equals("kg")&&massa>0) || um.toLowerCase().equals("l")) {
                    // The residual is scaled by 100 before comparing. A residual of 12.5 allows up
                    // to 1250 L.
                    double fr = FXMLDocumentController.util.MyMathRound(residuoL * 100, 3);
                    if (qtaL <= fr) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((Double) t.getNewValue());
                    } else {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                         FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                        // The toast is shown and the method returns before the derived unit is
                        // written, so the row keeps its previous values in both columns.
                        return;
                    }
                } else {
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((Double) t.getNewValue());
                }
            } else {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((Double) t.getNewValue());
            }
        } else {
           ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((Double) t.getNewValue());
        } 
       
        
        // Only the unit that was not edited is overwritten. Rounding up to a whole kg applies only
        // to a kg value derived from litres.
        if(!nomeColonna.toLowerCase().contains("kg")){
            if(KG_ROUNDUP){
               qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            } 
            d.setColumn_qtaKg(qtaKg);
        } else {
            d.setColumn_qtaL(qtaL);
            
        }
               
    }

    /**
     * Same conversion and residual check as caricoControlloL, but the typed value is written to
     * the kg field. The derived unit is written through the table's item at the edited row.
     */
    public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException{   
        ColumnTablePoolCompleta d = (ColumnTablePoolCompleta) t.getRowValue();
        d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        double residuoL =  d.getColumn_residuo();
        String declarableCarico1 = d.getColumn_prodotto();

        
               
        String sian = ""; String categoria = "";
        String um = ""; String error = "";
        double massa = 0.0;

        if(!declarableCarico1.equals("")){
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(declarableCarico1);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(declarableCarico1);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0.0;
            if (!sian.contains("#ERR")) {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }   
         double qtaKg = 0.0; double qtaL = 0.0;
        if(nomeColonna.toLowerCase().contains("kg")){
                    // The header decides the unit, not which handler is bound. A kg column
                    // attached here reads its value as kg.
                    qtaKg = (double)t.getNewValue();
                    if (um.toLowerCase().equals("kg") && massa > 0) {
                          
                        if(massa<99){
                            qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                        } else {
                            qtaL = qtaKg;
                        }
                    } else {
                        qtaL = qtaKg;
                    } 
                    
        } else {
                    qtaL = (double)t.getNewValue();
                   if (um.toLowerCase().equals("kg") && massa > 0) {
                        if(massa<99){
                            qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                        } else {
                            qtaKg = qtaL;
                        }  
                       
                    } else {
                        qtaKg = qtaL;
                    }  
        }
        
        
        if(!flag_modifica){
            
            if(GESTIONE_VASCHE){
                
               if ((um.toLowerCase().equals("kg")&&massa>0) || um.toLowerCase().equals("l")) {
                    // The limit compares the litre amount even when the user typed kilograms.
                    double fr = FXMLDocumentController.util.MyMathRound(residuoL * 100, 3);
                    if (qtaL <= fr) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((Double) t.getNewValue());
                    } else {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                         FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                        return;
                    }
                } else {
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((Double) t.getNewValue());
                }
            } else {
                 ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((Double) t.getNewValue());
            }
        } else {
            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((Double) t.getNewValue());
        }
       
        
        
        
        
        
        // Here too, KG_ROUNDUP affects only a kg value derived from litres.
        if(!nomeColonna.toLowerCase().contains("kg")){
            if(KG_ROUNDUP){
               qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            } 
             ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg(qtaKg);
        } else {
            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL(qtaL);
            
        }
 
    }
    
    
       /**
        * Deletes the selected operation, then unlocks the product fields, clears the form and
        * reloads the list. Any exception is swallowed, so a failed step leaves no message.
        */
       @FXML
    void btnEliminaMovimento(ActionEvent event) {
        ColumnTableOperazioniCantina oper = (ColumnTableOperazioniCantina) table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                int id_delete = oper.getColumn_id();
                elimina(id_delete);
                
                // The fields are unlocked again because modificaMovimentazione locks them.
                editText_prodotto2.setEditable(true);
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
        try {
            if (Desktop.isDesktopSupported()) {
                String br = FXMLDocumentController.util.getPathSO();
                String workingDir = System.getProperty("user.dir");
                String pathToSave = workingDir + br + "doc" + br + "manuale_cert.pdf";
                
                File myFile = new File(pathToSave);
                Desktop.getDesktop().open(myFile);
            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }
    
    /**
     * Starts a blank operation: unlocks the fields, clears the form and reloads the list. Errors
     * are ignored.
     */
    @FXML
    void btnNuovaOperazione(ActionEvent event) {
        try {
            editText_prodotto2.setEditable(true);
            editText_prodotto1.setEditable(true);
            editText_prodotto3.setEditable(true);
            clearCampi();
            resetta();
            refreshLista();
        } catch (Exception e) {

        }

    }

    /**
     * Opens the search dialog for "AR" operations and blocks until it closes, then shows the
     * chosen records in the table.
     */
    @FXML
    void btnRicercaOperazione(ActionEvent event) {
        List<String > check;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Ricerca");
            Scene scene = new Scene((Pane) loader.load());
            
                    check = FXMLDocumentController.util.checkLayout();
                    // checkLayout must return at least two entries. Index 1 holds the layout name,
                    // and unknown names add no stylesheet.
                    String layout = check.get(1).trim();
                    if (layout.equals("Layout Default") || check.equals("")) {
                        scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
                    } else if (layout.equals("Layout Chiaro")) {
                        scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
                    } else if (layout.equals("Layout Scuro")) {
                        scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
                    }
            
            stage.setScene(scene);
       
       
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/search.png")));
            RicercaStampaOperazioneController controller = loader.getController();
            controller.setOperazione("AR");
            
            
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            
            String resultJSON = controller.getResult();

            // An empty result means the dialog closed without a choice, so the standard list is
            // reloaded.
            if (resultJSON.equals("")) {
                editText_prodotto1.setEditable(true);
                refreshLista();

            } else {
                String r = "";
                // Only the exact text "#ERR:" counts as an error here. Anything else is parsed as
                // a JSON array.
                if (!resultJSON.equals("#ERR:")) {
                    lista_operazioni.clear();
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
                    for (int i = 0; i < arrayJson.length(); ++i) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            // Dates arrive as year-month-day and are shown as day-month-year.
                            String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                            lista_operazioni.add(new ColumnTableOperazioniCantina(false, rec.getInt("id"), currentDate, rec.getString("cod_oper"), rec.getDouble("qta"), rec.getString("cod_tipo_vino"), rec.getInt("progressivo")));
                        } catch (JSONException | ParseException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            // A bad record aborts the loop. Records already added stay in
                            // lista_operazioni, but the table is not re-bound to it.
                            return;
                        }
                    }
                    table_operazioni.setItems(lista_operazioni);
                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));
                }
            }
            // The form is reset after both a successful and a failed search.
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

    /**
     * Locks the product fields, resets the form, then loads the selected operation. The id is
     * stored after the reset, so clearing the form does not lose it.
     */
    @FXML
    void modificaMovimentazione(ActionEvent event) {
        ColumnTableOperazioniCantina oper = (ColumnTableOperazioniCantina) table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {

                editText_prodotto2.setEditable(false);
                editText_prodotto1.setEditable(false);
                editText_prodotto3.setEditable(false);
                clearCampi();
                resetta();
                refreshLista();
                idRowSelected = oper.getColumn_id();
                modifica(idRowSelected);

            } catch (Exception ex) {
                Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * refreshListaOperazioni returns a new list and the field is replaced. The table must be
     * re-bound, or it would keep showing the old cleared list.
     */
    public void refreshLista() throws JSONException {
        lista_operazioni.clear();
        lista_operazioni = FXMLDocumentController.ricerca.refreshListaOperazioni("AR", -WBS_SHOW_LISTE_OPERAZIONI);
        table_operazioni.setItems(lista_operazioni);
    }
    
    /**
     * Lists the accounting documents linked to the selected operation in c_movimenti_mx.
     */
    @FXML
        void btnCheckMexalDoc(ActionEvent event) {
            try {
                ColumnTableOperazioniCantina oper = (ColumnTableOperazioniCantina) table_operazioni.getSelectionModel().getSelectedItem();
                if(oper!=null){
                    List<String> strSQL = new ArrayList<>();
                    List<String> tipoSQL = new ArrayList<>();
                    List<Boolean> lastID = new ArrayList<>();
                    
                    
                    
                    
                    strSQL = new ArrayList<>();
                    tipoSQL = new ArrayList<>();
                    lastID = new ArrayList<>();
                    // There is one entry per query in strSQL, tipoSQL and lastID, and the three
                    // lists stay aligned by index.
                    lastID.add(false);
                    strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper=" +oper.getColumn_id());
                    tipoSQL.add("select");
                    String strJson1 = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, null);

                    String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson1);
                    if (!data_select.contains("#ERR:")) {
                        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                        List<String> stringa = new ArrayList<>();
                        for (int i = 0; i < arrayJson.length(); ++i) {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            // Each line reads as sigla ser/num followed by the date as
                            // day-month-year.
                            stringa.add(rec.getString("mx_doc_sigla")+" "+rec.getInt("mx_doc_ser")+"/"+rec.getInt("mx_doc_num")+" "+FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data"))+"\n");
                        }
                        // Brackets and separators from List.toString are stripped, together with
                        // any comma inside a field.
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.INFORMATION, "INFORMAZIONE", "Documenti collegati su Mexal", stringa.toString().replace("[", "").replace("]", "").replace(",", "").trim());


                    } else {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                        return;
                    }

                    
                }
            } catch (JSONException | ParseException e) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
                return;
            }
        }
        
    
    
     
    
    /**
     * Adds a vessel to lista_3 for the product in editText_prodotto3.
     */
    @FXML
    void btnAddCarico3(ActionEvent event) {
        try {
                // Collects the vessels in lista_1 whose whole stock is taken (qtaL equals
                // giacenza). These count as empty for the search below.
                List<Integer> id_vasca = new ArrayList<>();
                for(int i=0; i<lista_1.size(); i++){
                    double val = lista_1.get(i).getColumn_giacenza();
                    double val2 = lista_1.get(i).getColumn_qtaL();
                    if(val == val2){
                        id_vasca.add(lista_1.get(i).getColumn_id());
                    }
                }
            String prodotto = editText_prodotto3.getText().trim();
            if(!prodotto.equals("")){
                 FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchVasca controller2 = loader.getController();
                    HashMap map = FXMLDocumentController.util.getParameters();
                    // A fresh value read from the parameters, which shadows the field of the same
                    // name.
                    boolean GESTIONE_VASCHE = (boolean) map.get("GESTIONE_VASCHE");
                    if(GESTIONE_VASCHE){
                        // Empty vessels, plus those fully emptied above, are offered as targets.
                        String src = " WHERE giacenza=0 ";
                        for(int i=0; i<id_vasca.size(); i++){
                            src+=" OR id="+id_vasca.get(i)+" ";
                        }
                        // quotes doubled so the product name stays a single SQL literal
                        controller2.setSearch(src,
                                " WHERE ((residuo>0 AND a.cod_tipo_vino='" + prodotto.replace("'", "''") + "' AND  a.flg_gruppo=0) OR (residuo>0 AND a.flg_gruppo=1)) GROUP BY codice_vaso ");
                    }else{
                        // Without vessel management there is no filter, only grouping by vessel
                        // code.
                        controller2.setSearch(" GROUP BY codice_vaso ", "");
                    }
                    
                    

                   stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();                       
                    String codiceV = controller2.getCodice();                
                    String descrV = controller2.getDescrizione();
                    Double capacitaV = controller2.getCapacita();
                    Double residuoV = controller2.getResiduo();
                    Double giacenzaV = controller2.getGiacenza();
                    int idV = controller2.getID();
                    // An empty code means the dialog closed with no vessel chosen.
                    if(!codiceV.equals("")){
                        int s=0;
                        for (int i = 0; i < lista_3.size(); i++) {
                            String codVaso = lista_3.get(i).getColumn_codiceVasca();
                            if(codVaso.equals(codiceV)){
                                s+=1;
                            }
                        }
                        // Each vessel code may appear only once in lista_3.
                        if (s == 0) {
                        boolean rer = false;
                        for (int i = 0; i < lista_1.size(); i++) {
                            String codVaso = lista_1.get(i).getColumn_codiceVasca();
                            if (codVaso.equals(codiceV)) {
                                rer = true;
                            }
                        }
                  
                        // If the vessel is also a source in lista_1, its quantity there is treated
                        // as already freed.
                        if(rer){
                            for(int i=0; i<lista_1.size(); i++){
                                String codVaso = lista_1.get(i).getColumn_codiceVasca();
                                if(codVaso.equals(codiceV)){
                                    // Subtracted once per matching row of lista_1, so several
                                    // matching rows reduce the stock cumulatively.
                                    giacenzaV = giacenzaV - lista_1.get(i).getColumn_qtaL();
                                     // Capacity 50 with qtaL 200 gives (5000+200)/100 = 52.0. One
                                     // row is added for each matching row of lista_1.
                                     double residuo = FXMLDocumentController.util.MyMathRound((capacitaV*100+lista_1.get(i).getColumn_qtaL())/100, 3);
                                    lista_3.add(new ColumnTablePoolCompleta(idV, prodotto, prodotto, codiceV, descrV, giacenzaV ,  residuo, codiceV, codiceV, codiceV, codiceV,null,0.00,0.00,true,codiceV,codiceV,null,null,prodotto,descrV,prodotto,0.00,codiceV,codiceV,codiceV,codiceV,codiceV,codiceV,"","","",capacitaV));
                                }
                            }
                        }else{
                            // A vessel not used as a source keeps the residual reported by the
                            // dialog.
                            lista_3.add(new ColumnTablePoolCompleta(idV, prodotto, prodotto, codiceV, descrV, giacenzaV ,  residuoV, codiceV, codiceV, codiceV, codiceV,null,0.00,0.00,true,codiceV,codiceV,null,null,prodotto,descrV,prodotto,0.00,codiceV,codiceV,codiceV,codiceV,codiceV,codiceV,"","","",capacitaV));
                        }
                        table_3.setItems(lista_3);  
                        } else {
                           
                                FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }
                        

                }
            }
        } catch (IOException | URISyntaxException |JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

}
