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

public class TabACETController implements Initializable {

    @FXML
    public TextField editText_prodotto2;
    @FXML
    public TextField editText_prodotto3;
    @FXML
    public TextField editText_prodotto4;
    
    @FXML
    public TableView<ColumnTableOperazioniCantina> table_operazioni;
    
    public boolean flag_modifica=false;
    boolean GESTIONE_VASCHE=false;
    boolean KG_ROUNDUP=false;
    
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni=FXCollections.observableArrayList();
        
    int idRowSelected=0;
    
    
    Integer WBS_SHOW_LISTE_OPERAZIONI=0;
    
    /**
     * Handles an edit of a quantity cell in the pool table. The column header decides whether the
     * new value is kg or litres, the product's density converts it to the other unit, and unless
     * in modify mode with tank management on, the litre amount must not exceed the scaled residue.
     * The new value is always written to qtaL, even when the column is a kg one.
     */
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> edit) throws JSONException {
        ColumnTablePoolCompleta d = edit.getRowValue();
        d.getColumn_giacenza();
        String nomeColonna=edit.getTableColumn().getText();
        double residuo=d.getColumn_residuo();
        String prodotto=d.getColumn_prodotto();
        String sian="";
        String categoria="";
        String um="";
        double massa=0;
        String error="";
        
        if(!prodotto.equals(""))
        {
            sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa=0;
            // The lookup reports failure with a "#ERR" marker instead of throwing, so on error
            // massa stays 0 and kg and litres are kept equal.
            if(!sian.contains("#ERR"))
            {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                // If the array holds several records, only the last one's sian_massa_volumica is
                // kept. An empty array leaves massa at 0, which disables every conversion below.
                for(int i= 0;i<ar.length();i++){
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }
        
        double qtaKg=0;
        double qtaL=0;
        
        if(nomeColonna.toLowerCase().contains("kg"))
        {
            qtaKg=(double) edit.getNewValue();
            
            if(um.toLowerCase().equals("kg") && massa>0)
            {
                // A mass value of 99 or more is not treated as a density: kg and litres are then
                // taken as equal. Below 99, litres = kg / massa rounded to 3 decimals; with massa
                // 0.992 and 100 kg, qtaL becomes 100.806.
                if(massa<99)
                {
                    qtaL=FXMLDocumentController.util.MyMathRound(qtaKg/massa, 3);
                }
                else
                {
                    qtaL=qtaKg;
                }
            }
            else
            {
                qtaL=qtaKg;
            }
        }
        else
        {
            qtaL=(double) edit.getNewValue();
            
            if(um.toLowerCase().equals("kg") && massa>0)
            {
                if(massa<99)
                {
                    // Kg are derived from litres with the same density rule. With massa 0.992 and
                    // 100 L this gives 99.2 kg. When the unit is not kg or no mass is known, both
                    // quantities stay equal.
                    qtaKg=FXMLDocumentController.util.MyMathRound(qtaL*massa,3);
                }
                else
                {
                    qtaKg=qtaL;
                }
            }
            else
            {
                qtaKg=qtaL;
            }
        }

        // Controllo solo se non sono in modifica
        if(!flag_modifica)
        {
            if(GESTIONE_VASCHE)
            {
                if((um.toLowerCase().equals("kg") && massa>0) || um.toLowerCase().equals("l") ) // vedo se ho la categoria corrispondente al kg o ho il sian con la massa
                {
                    double fr=FXMLDocumentController.util.MyMathRound(residuo*100, 3);
                    // Residuo is scaled by 100 and rounded to 3 decimals before the comparison,
                    // and the limit is always checked against the litre quantity even when the
                    // edited column is the kg one. Example: residuo 0.5 gives fr 50.0, so qtaL 50
                    // passes and 50.001 is rejected.
                    if(qtaL<=fr)
                    {
                        ((ColumnTablePoolCompleta) edit.getTableView().getItems().get(edit.getTablePosition().getRow())).setColumn_qtaL((double) edit.getNewValue());
                    }
                    else
                    {
                        error="La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                        // The early return skips both the edited cell and the derived quantity, so
                        // the row keeps its previous values.
                        return;
                    }                
                }
                else
                {
                    ((ColumnTablePoolCompleta) edit.getTableView().getItems().get(edit.getTablePosition().getRow())).setColumn_qtaL((double) edit.getNewValue());
                }
            }
            else // senza gestione vasche
            {
                ((ColumnTablePoolCompleta) edit.getTableView().getItems().get(edit.getTablePosition().getRow())).setColumn_qtaL((double) edit.getNewValue());
            }                
        }
        else
        {
            ((ColumnTablePoolCompleta) edit.getTableView().getItems().get(edit.getTablePosition().getRow())).setColumn_qtaL((double) edit.getNewValue());
        }
        
        // The edited column name decides which side is derived. Only the kg value derived from
        // litres is rounded up when KG_ROUNDUP is set. A litre value derived from kg is stored as
        // computed.
        if(nomeColonna.toLowerCase().contains("kg"))
        {
            d.setColumn_qtaL(qtaL);
        }
        else
        {
            if(KG_ROUNDUP)
                qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            
            d.setColumn_qtaKg(qtaKg);
        }
    }
    
    /**
     * Same conversion and residue check as caricoControlloL, but the raw edited value is written
     * to qtaKg whatever the column is. The derived quantity is then written afterwards, as in
     * caricoControlloL.
     */
    public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> edit) throws JSONException {
        ColumnTablePoolCompleta d = edit.getRowValue();
        d.getColumn_giacenza();
        String nomeColonna=edit.getTableColumn().getText();
        double residuo=d.getColumn_residuo();
        String prodotto=d.getColumn_prodotto();
        String sian="";
        String categoria="";
        String um="";
        double massa=0;
        String error="";
        
        if(!prodotto.equals(""))
        {
            sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa=0;
            if(!sian.contains("#ERR"))
            {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for(int i= 0;i<ar.length();i++){
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }
        
        double qtaKg=0;
        double qtaL=0;
        
        if(nomeColonna.toLowerCase().contains("kg"))
        {
            qtaKg=(double) edit.getNewValue();
            
            if(um.toLowerCase().equals("kg") && massa>0)
            {
                if(massa<99)
                {
                    qtaL=FXMLDocumentController.util.MyMathRound(qtaKg/massa,3);
                }
                else
                {
                    qtaL=qtaKg;
                }
            }
            else
            {
                qtaL=qtaKg;
            }
        }
        else
        {
            qtaL=(double) edit.getNewValue();
            
            if(um.toLowerCase().equals("kg") && massa>0)
            {
                if(massa<99)
                {
                    qtaKg=FXMLDocumentController.util.MyMathRound(qtaL*massa,3);
                }
                else
                {
                    qtaKg=qtaL;
                }
            }
            else
            {
                qtaKg=qtaL;
            }
        }
        
        
        // Controllo solo se non sono in modifica
        if(!flag_modifica)
        {
            if(GESTIONE_VASCHE)
            {
                if((um.toLowerCase().equals("kg") && massa>0) || um.toLowerCase().equals("l") ) // vedo se ho la categoria corrispondente al kg o ho il sian con la massa
                {
                    double fr=FXMLDocumentController.util.MyMathRound(residuo*100, 3);
                    if(qtaL<=fr)
                    {
                        ((ColumnTablePoolCompleta) edit.getTableView().getItems().get(edit.getTablePosition().getRow())).setColumn_qtaKg((double) edit.getNewValue());    
                    }
                    else
                    {
                        error="La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                        return;
                    }                
                }
                else
                {
                    ((ColumnTablePoolCompleta) edit.getTableView().getItems().get(edit.getTablePosition().getRow())).setColumn_qtaKg((double) edit.getNewValue());
                }
            }
            else
            {
                ((ColumnTablePoolCompleta) edit.getTableView().getItems().get(edit.getTablePosition().getRow())).setColumn_qtaKg((double) edit.getNewValue());
            }
        }
        else
        {
            ((ColumnTablePoolCompleta) edit.getTableView().getItems().get(edit.getTablePosition().getRow())).setColumn_qtaKg((double) edit.getNewValue());
        }
        
        if(nomeColonna.toLowerCase().contains("kg"))
        {
            d.setColumn_qtaL(qtaL);
        }
        else
        {
            // Rounding up applies only when kg are computed from an edited litre column.
            if(KG_ROUNDUP)
                qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            
            d.setColumn_qtaKg(qtaKg);
        }
    }
    
    
    @FXML
    void btnEliminaMovimento(ActionEvent event) {
    
        ColumnTableOperazioniCantina open=table_operazioni.getSelectionModel().getSelectedItem();
        
        if(open!=null)
        {
            try {
                // Exceptions from deletion or refresh are swallowed, so a failed delete leaves the
                // form unchanged with no message.
                int id_delete=open.getColumn_id();
            
                // cancello dal database elemento selezionato
                elimina(id_delete);
            
                editText_prodotto2.setEditable(true);
                editText_prodotto3.setEditable(true);
                editText_prodotto4.setEditable(true);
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
                // The manual is resolved against the working directory, so launching from another
                // folder makes the file missing and the error alert is shown.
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
            editText_prodotto3.setEditable(true);
            editText_prodotto4.setEditable(true);
            clearCampi();
            resetta();
            refreshLista();

        } catch (Exception exp) 
        {
            
        }
    }
    
    @FXML
    void btnRicercaOperazione(ActionEvent event) {
        try {
            FXMLLoader loader=new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Ricerca");
            Scene scene = new Scene((Pane) loader.load());
             //updating the stylesheet
            List<String> check=FXMLDocumentController.util.checkLayout();
            String layout=check.get(1).trim();
            
            // An unrecognised layout name adds no stylesheet. check.get(1) throws if checkLayout
            // returns fewer than two entries.
            if((layout.equals("Layout Default")) || (check.equals("")))
            {
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
                
            }
            else if(layout.equals("Layout Chiaro"))
            {
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
                
            }
            else if(layout.equals("Layout Scuro"))
            {
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
                
            }

            stage.setScene(scene);
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/search.png")));
            
            RicercaStampaOperazioneController controller = loader.<RicercaStampaOperazioneController>getController();
            controller.setOperazione("AC");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            // showAndWait blocks until the search dialog closes, so the result below is read only
            // after the user is done.
            stage.showAndWait();
            
            String resultJSON=controller.getResult();
            // An empty result means no selection was made, and the default list is reloaded.
            // "#ERR:" marks a failure whose message follows the prefix.
            if(resultJSON.equals(""))
            {
                
                refreshLista();
            }
            else
            {
                String r="";
            
                if(!resultJSON.equals("#ERR:"))
                {
                    lista_operazioni.clear();

                    // trasformo stringa in JSONArray
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);

                    for (int i = 0; i < arrayJson.length(); i++) {
                        // The first record that fails to parse shows an error and aborts. Records
                        // already added stay in the list, but the table is not reassigned.
                        try {
                            // Estraggo il record
                            JSONObject rec = arrayJson.getJSONObject(i);
                            // Per recuperare i valori del campi del record
                            String currentDate=FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                            lista_operazioni.add(new ColumnTableOperazioniCantina(
                            false,
                            rec.getInt("id"),
                            currentDate,
                            rec.getString("cod_oper"),
                            rec.getDouble("qta"),
                            rec.getString("cod_tipo_vino"),
                            rec.getInt("progressivo")));
                        } catch (JSONException | ParseException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }
                    }
                    table_operazioni.setItems(lista_operazioni);  
                }
                else
                {   
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));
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
        
        ColumnTableOperazioniCantina open=table_operazioni.getSelectionModel().getSelectedItem();
        
        if(open!=null)
        {
            try
            {
                // In modify mode the product fields are locked. New-operation and delete unlock
                // them again.
                editText_prodotto2.setEditable(false);
                editText_prodotto3.setEditable(false);
                editText_prodotto4.setEditable(false);
                clearCampi();
                // The form is reset and the list reloaded before the id is read, so the row object
                // taken from the selection beforehand is used for the id.
                resetta();
                refreshLista();
                idRowSelected=open.getColumn_id();

                modifica(idRowSelected);
                
            } catch (Exception ex) {
                Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }    
    }

    
    public void refreshLista() throws JSONException {
        lista_operazioni.clear();
        // The list is replaced by a new instance, so the table must be given the new list again.
        // The negated WBS_SHOW_LISTE_OPERAZIONI is passed as the range argument.
        lista_operazioni=FXMLDocumentController.ricerca.refreshListaOperazioni("AC",-WBS_SHOW_LISTE_OPERAZIONI);
        table_operazioni.setItems(lista_operazioni);
    
    }

    
    @FXML
    void btnCheckMexalDoc(ActionEvent event) {
        
        try
        {
            ColumnTableOperazioniCantina d =  table_operazioni.getSelectionModel().getSelectedItem();
           
            String data_select;
            List<String> strSQL = new ArrayList<>();
            List<String> tipoSQL = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();

            if(d!=null)
            {
            
                // documenti collegati
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);
                // The operation id is concatenated directly into the SQL text; it comes from an
                // int column.
                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper="+d.getColumn_id());
                tipoSQL.add("select");
                String strJson=FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL,strSQL, null, null, lastID, null);                 
                // The request travels as a "dbInteraction#@" prefix followed by the JSON payload,
                // and the server replies with either JSON rows or an "#ERR:" message.
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
                
                if(!data_select.contains("#ERR:"))
                {
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    
                    List<String> stringa=new ArrayList<>();
                    for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        stringa.add(rec.getString("mx_doc_sigla")+" "+rec.getInt("mx_doc_ser")+"/"+rec.getInt("mx_doc_num")+" "+FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data"))+"\n");
                    }
                    // The list's brackets and commas are stripped so each document appears on its
                    // own line. A comma inside a document field would be removed as well.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.INFORMATION, "INFORMAZIONE", "Documenti collegati su Mexal", stringa.toString().replace("[", "").replace("]", "").replace(",", "").trim());
                }
                else
                {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                }
            }
        }
        catch (JSONException | ParseException e)
        {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }
        
    }
    
    

}
