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
 * Controller for the DERI tab. The three *Controllo* handlers validate an edited quantity cell of
 * a ColumnTablePoolCompleta row and keep its litre and kg columns consistent through the product's
 * sian_massa_volumica.
 */
public class TabDERIController implements Initializable {
    
    @FXML public TextField editText_prodottoS_deri;
    @FXML public TextField editText_prodottoC_deri;
    @FXML public TableView<ColumnTableOperazioniCantina> table_operazioni;
    
    /**
     * When true, the edit is treated as a modification of an existing operation and the
     * giacenza/residuo limit checks are skipped.
     */
    public boolean flag_modifica = false;
    
    /**
     * With both flags left false, the limit checks in the three handlers never run and every
     * edited value is accepted as typed.
     */
    boolean GESTIONE_VASCHE = false;
    boolean KG_ROUNDUP = false;
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    
    /**
     * Id of the operation loaded by modificaMovimentazione; stays at 0 until a row has been picked
     * for modification.
     */
    int idRowSelected = 0;
    
    /**
     * Handles an edit on an unload (scarico) quantity cell. The column header decides the input
     * unit: a header containing "kg" means the new value is in kg, anything else means litres.
     */
    public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        
        ColumnTablePoolCompleta d = (ColumnTablePoolCompleta) t.getRowValue();

        double giacenza = d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();

        int id_vaso = d.getColumn_id();
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
        
        String sian = "";
        String categoria="";
        String um="";
        
        String prodotto = d.getColumn_prodotto();
        
        String error = "";
        
        double massa = 0.00;
        
        // An empty product leaves um and massa empty/zero, so the quantity is copied 1:1 between
        // kg and litres.
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            
            massa = 0.00;
            
            // If the lookup reports an error, massa stays 0. When several records come back, only
            // the last record's sian_massa_volumica is kept.
            if (!sian.contains("#ERR")) {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
            
        }
        
        double qtaKg = 0;
        double qtaL = 0;
        
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = (double) t.getNewValue();
            
            // Conversion only happens for kg products with a positive density below 99. For
            // example, 100 kg at massa 0.99 gives 101.01 L. A massa of 99 or more is not used as a
            // density, and the quantity is copied unchanged.
            if (um.toLowerCase().equals("kg") && massa>0) {
                if(massa<99) qtaL = FXMLDocumentController.util.MyMathRound(qtaKg/(double)massa,3);
                else qtaL = qtaKg;
            } else qtaL = qtaKg;
        } else {  
            qtaL = (double) t.getNewValue();
            
            if (um.toLowerCase().equals("kg") && massa>0) {
                if(massa<99) qtaKg = FXMLDocumentController.util.MyMathRound(qtaL*(double)massa,3);
                else qtaKg = qtaL;
            } else qtaKg = qtaL;
        }
 
        // The limit is compared against qtaL even when the edited column is kg, so a kg entry is
        // checked by its converted litres.
        if(!flag_modifica) {
            if(GESTIONE_VASCHE) {
                // Grouped vessels skip the stock check entirely; only a single vessel is limited
                // by its giacenza.
                if(!flg_gruppoVaso) {
                    if (um.toLowerCase().equals("kg") && massa>0 || um.toLowerCase().equals("l")) { //se il prodotto è KG allora qtaInsCarico è in KG
                        double fr = giacenza;

                        // If the value exceeds the stock, the method returns before either column
                        // is written, so the row keeps its previous quantities.
                        if(qtaL <= fr) {
                            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((double) t.getNewValue());
                        } else {
                            error="La Qta inserita non pu\u00f2 essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                            return;
                        }
                    } else { //se il prodotto non ha ANAG-SIAN o non è in KG o ha una massa 0 allora è in L
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((double) t.getNewValue());
                    }
                } else {
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((double) t.getNewValue());
                }
           } else {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((double) t.getNewValue());
           }
        } else { //se è una modifica devo per forza mettere il ==
            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((double) t.getNewValue());
        }
 
        // The opposite column is updated here. A kg edit stores the derived litres, and a litre
        // edit stores the derived kg, rounded up first when KG_ROUNDUP is set. Note that on the
        // kg-column path the qtaL column was already set to the raw new value above and is then
        // overwritten here with the converted litres.
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        }
        else  {
            // KG_ROUNDUP affects only kg values derived from a litre entry; kg typed directly is
            // never rounded.
            if(KG_ROUNDUP) qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            d.setColumn_qtaKg(qtaKg);
        }

    }
    
    /**
     * Same conversion as scaricoControlloL, but for a load (carico): the limit is the row's
     * residuo scaled by 100 instead of the giacenza, and there is no group-vessel exemption.
     */
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        
        ColumnTablePoolCompleta d = (ColumnTablePoolCompleta) t.getRowValue();

        double giacenza = d.getColumn_giacenza();
        
        String nomeColonna = t.getTableColumn().getText();
        
        double residuo = d.getColumn_residuo();
        
        String sian = "";
        String categoria="";
        String um="";
        
        String prodotto = d.getColumn_prodotto();
        
        String error = "";
        
        double massa = 0.00;
        
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            
            massa = 0.00;
            
            if (!sian.contains("#ERR")) {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
            
        }
        
        double qtaKg = 0;
        double qtaL = 0;
        
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = (double) t.getNewValue();
            
            if (um.toLowerCase().equals("kg") && massa>0) {
                if(massa<99) qtaL = FXMLDocumentController.util.MyMathRound(qtaKg/(double)massa,3);
                else qtaL = qtaKg;
            } else qtaL = qtaKg;
        } else {  
            qtaL = (double) t.getNewValue();
            
            if (um.toLowerCase().equals("kg") && massa>0) {
                if(massa<99) qtaKg = FXMLDocumentController.util.MyMathRound(qtaL*(double)massa,3);
                else qtaKg = qtaL;
            } else qtaKg = qtaL;
        }
 
        if(!flag_modifica) {
            if(GESTIONE_VASCHE) {
                
                //ASSEGNO IL VALORE
                if (um.toLowerCase().equals("kg") && massa>0 || um.toLowerCase().equals("l")) {//se il prodotto è KG allora qtaInsCarico è in KG
                    // Residuo is multiplied by 100 and rounded to 3 decimals; e.g. a residuo of
                    // 12.5 allows up to 1250 L.
                    double fr = FXMLDocumentController.util.MyMathRound(residuo*100,3); //aggiungere %
                
                    if(qtaL <= fr) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((double) t.getNewValue());
                    } else {
                        error="La Qta inserita non pu\u00f2 essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                        return;
                    }
                } else { //se il prodotto non ha ANAG-SIAN o non è in KG o ha una massa 0 allora è in L
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((double) t.getNewValue());
                }
           } else {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((double) t.getNewValue());
           }
        } else { //se è una modifica devo per forza mettere il ==
            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((double) t.getNewValue());
        }
 
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        }
        else  {
            if(KG_ROUNDUP) qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            d.setColumn_qtaKg(qtaKg);
        }

    }
    
    /**
     * Kg variant of caricoControlloL. It applies the same residuo*100 limit on the converted
     * litres, but it writes the accepted value into the qtaKg column instead of qtaL.
     */
    public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        
        ColumnTablePoolCompleta d = (ColumnTablePoolCompleta) t.getRowValue();

        double giacenza = d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        double residuo = d.getColumn_residuo();
         
        String sian = "";
        String categoria="";
        String um="";
        
        String prodotto = d.getColumn_prodotto();
        
        String error = "";
        
        double massa = 0.00;
        
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            
            massa = 0.00;
            
            if (!sian.contains("#ERR")) {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
            
        }
        
        double qtaKg = 0;
        double qtaL = 0;
        
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = (double) t.getNewValue();
            
            if (um.toLowerCase().equals("kg") && massa>0) {
                if(massa<99) qtaL = FXMLDocumentController.util.MyMathRound(qtaKg/(double)massa,3);
                else qtaL = qtaKg;
            } else qtaL = qtaKg;
        } else {  
            qtaL = (double) t.getNewValue();
            
            if (um.toLowerCase().equals("kg") && massa>0) {
                if(massa<99) qtaKg = FXMLDocumentController.util.MyMathRound(qtaL*(double)massa,3);
                else qtaKg = qtaL;
            } else qtaKg = qtaL;
        }
 
        if(!flag_modifica) {
            if(GESTIONE_VASCHE) {
                
                if (um.toLowerCase().equals("kg") && massa>0 || um.toLowerCase().equals("l")) { //se il prodotto è KG allora qtaInsCarico è in KG
                    
                    // The limit is still compared with qtaL, so a kg input is converted before it
                    // is checked against residuo*100.
                    double fr = FXMLDocumentController.util.MyMathRound(residuo*100,3);
                    
                    if(qtaL <= fr) {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((double) t.getNewValue());
                    } else {
                        error="La Qta inserita non pu\u00f2 essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                        return;
                    }
                } else { //se il prodotto non ha ANAG-SIAN o non è KG o la massa è 0 allora è in L
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((double) t.getNewValue());
                }
           } else {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((double) t.getNewValue());
           }
        } else { //se è una modifica devo per forza mettere il ==
            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((double) t.getNewValue());
        }
        
        // After the kg column was set to the raw value above, a kg-header edit also fills the
        // litre column. A litre-header edit overwrites qtaKg with the converted, possibly
        // rounded-up value.
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        }
        else  {
            if(KG_ROUNDUP) qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            d.setColumn_qtaKg(qtaKg);
        }

    }

	 //elimina l'operazione selezionata
    @FXML
    void btnEliminaMovimento(ActionEvent event) {

        // With no row selected, nothing happens. Any exception during the delete or the refresh is
        // swallowed silently.
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        
        if (oper!=null) {
            try {
               int id_delete = oper.getColumn_id();
                elimina(id_delete);

                // Deleting re-enables the product fields that modificaMovimentazione had locked.
                editText_prodottoC_deri.setEditable(true);
                editText_prodottoS_deri.setEditable(true);

                ClearCampiDeclassamentoRiclassamento();
                resetta();

                refreshLista();
            } catch (Exception e) {}
        }
    }

    //APRO IL MANUALE 
    @FXML
    private void btnInfoAction(ActionEvent event) {
        try {
           
            if (Desktop.isDesktopSupported()) {
                // The path separator comes from getPathSO, and the manual is expected under doc/
                // in the working directory. A missing file or a missing file association surfaces
                // as an error alert.
                String br = FXMLDocumentController.util.getPathSO();
                
                String workingDir = System.getProperty("user.dir");
                String pathToSave = workingDir+br+"doc"+br+"manuale_cert.pdf";
                
                File myFile = new File(pathToSave);
                Desktop.getDesktop().open(myFile);
            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }
    
    //nuova operazione
    @FXML
    void btnNuovaOperazione(ActionEvent event) {
        try {

            editText_prodottoC_deri.setEditable(true);
            editText_prodottoS_deri.setEditable(true);

            ClearCampiDeclassamentoRiclassamento();
            resetta();

            refreshLista();
        } catch (Exception e) {}
    }

    //ricerca operazione
    @FXML
    void btnRicercaOperazione(ActionEvent event) {
        try {
            // Opens the search dialog modally and, after it closes, loads the chosen result into
            // the operations table.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));

            //DICHIARO UNO STAGE PER APRIRE LA FINESTRA DI DIALOGO
            Stage stage = new Stage();
            stage.setMaximized(false);

            stage.setTitle("Ricerca");
            Scene scene = new Scene((Pane) loader.load());
 
            List<String> check = FXMLDocumentController.util.checkLayout();
            String layout = check.get(1).trim();
            
            // The element at index 1 of checkLayout selects the theme. Unrecognised layout names
            // add no stylesheet at all.
            if((!layout.equals("Layout Default")) && (!check.equals(""))) { //se c'è il file
                
                if(layout.equals("Layout Chiaro")) scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
                else if(layout.equals("Layout Scuro")) scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
                
            } else { //altrimenti il layout è quello standard
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
            }
            
            stage.setScene(scene);
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/search.png")));

            RicercaStampaOperazioneController controller = loader.getController();
            // "TA" is passed to the dialog as the operation filter.
            controller.setOperazione("TA");
            
            //VINCOLO A DIALOG
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            // Blocks until the dialog closes; getResult is read only afterwards.
            stage.showAndWait();

            //SE L'UTENTE HA SCELTO LA RIGA DELLA TABELLA ALLORA CARICO I DATI NEI SUOI RISPETTIVI CAMPI
            String resultJSON = controller.getResult();
                
            // An empty result means nothing was chosen, and the list is just refreshed from
            // scratch.
            if(resultJSON.equals("")) {
                refreshLista();
            } else {
                    
                String r="";
                // Only an exact "#ERR:" string is caught here. An error message with text after
                // the prefix would be passed on to the JSON parser instead.
                if (!resultJSON.equals("#ERR:")) {
                    // The list is cleared before parsing. A bad record aborts with an alert,
                    // leaves the table partly filled, and skips the field reset below.
                    lista_operazioni.clear();

                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);

                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                           
                            JSONObject rec = arrayJson.getJSONObject(i);

                            String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));

                            lista_operazioni.add(new ColumnTableOperazioniCantina(false,rec.getInt("id"),currentDate,
                                    rec.getString("cod_oper"),rec.getDouble("qta"),rec.getString("cod_tipo_vino"),rec.getInt("progressivo")));

                        } catch (JSONException | ParseException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }

                    }
                    
                    table_operazioni.setItems(lista_operazioni);
                  
                } else { //E' STATO RISCONTRATO UN ERRORE
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));
                }
            }
            ClearCampiDeclassamentoRiclassamento();
            resetta();

        } catch (IOException | JSONException ex) {
            // Errors are logged under TabCERTController's logger name, not this class.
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
        
        if (oper!=null) {
            try {
                // The product fields are locked while an existing operation is modified, and they
                // are unlocked again by new or delete.
                editText_prodottoS_deri .setEditable(false);
                editText_prodottoC_deri .setEditable(false);

                // The form is cleared before loading, so no stale values mix with the record that
                // modifica fills in.
                ClearCampiDeclassamentoRiclassamento();
                resetta();
                refreshLista();

                idRowSelected = oper.getColumn_id();
                
                modifica(idRowSelected);
            } catch (Exception ex) {
                Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
       ///////////// FUNZIONALITA DOCUMENTI MEXAL///////////////////
    
    @FXML
    void btnCheckMexalDoc(ActionEvent event) {
        try {
            ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
            
            if (oper!=null) {
                List<String> strSQL = new ArrayList<>();
                List<String> tipoSQL = new ArrayList<>();
                List<Boolean> lastID = new ArrayList<>();
                
                                
                // Re-created immediately, so the initial allocations above are discarded.
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();

                // One lastID entry per statement; false means no generated id is requested for the
                // select.
                lastID.add(false);

                // Fetches the documents linked to the selected operation. The id is an int taken
                // from the row and is concatenated directly into the SQL.
                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper=" +oper.getColumn_id());
                tipoSQL.add("select");

                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, null);

                // The request is prefixed with "dbInteraction#@" and sent to the configured
                // server. Failures come back as text containing "#ERR:" rather than as exceptions.
                String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

                //SE NON C'E' ERRORE MOSTRO I DOCUMENTI COLLEGATI
                if (!data_select.contains("#ERR:")) {
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                   
                    List<String> stringa = new ArrayList<>();
                    
                    for (int i = 0; i < arrayJson.length(); i++) {
                    
                        JSONObject rec = arrayJson.getJSONObject(i);
        
                        // Each document is formatted as "sigla ser/num dd-mm-yyyy" on its own
                        // line. The list's brackets and commas are then stripped, so any comma
                        // inside a sigla would also be lost.
                        stringa.add(rec.getString("mx_doc_sigla")+" "+rec.getInt("mx_doc_ser")+"/"+rec.getInt("mx_doc_num")+" "+
                                FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data"))+"\n");
                    }
                    
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.INFORMATION, "INFORMAZIONE", "Documenti collegati su Mexal", stringa.toString().replace("[", "").replace("]", "").replace(",", "").trim());

                } else { //ERRORE
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                }

            }
        } catch (JSONException | ParseException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }
    } 
    
}
