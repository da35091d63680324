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

public class TabDISTController implements Initializable {

    @FXML
    public TextField editText_prodotto2, editText_prodotto3;

    @FXML
    public TableView<ColumnTableOperazioniCantina> table_operazioni;// Table View visualizzazione delle operazioni

    /**
     * When true, quantity edits outside modification mode are limited by the row's residue.
     */
    boolean GESTIONE_VASCHE = false; // abilita il controllo della quantità sul residuo
    boolean KG_ROUNDUP = false; // ROUNDUP utilizzato nella conversione l > kg

    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();

    /**
     * Passed negated to refreshListaOperazioni.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;

// **************************MODIFICA VALORI CELLE*************************************//   
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        // leggo la colonna
        ColumnTablePoolCompleta d = (ColumnTablePoolCompleta) t.getRowValue();
        d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        double residuo = d.getColumn_residuo();
        String prodotto = d.getColumn_prodotto();

        String sian = "";
        String categoria = "";
        String um = "";
        String error="";

        double massa=0;
        
        //controllo massa volumica del prodotto
        
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

            massa = 0;
            // The density is read only when the lookup did not return an "#ERR" marker. With
            // several records, the last record's sian_massa_volumica wins. With none, massa stays
            // 0 and no conversion happens.
            if(!sian.contains("#ERR"))
            {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }

        double qtaKg=0;
        double qtaL=0;
        // The direction comes from the column header text: any header containing "kg" is treated
        // as the weight column. Conversion applies only when the unit is kg and the density is
        // positive and below 99. Otherwise the two quantities are kept equal. Example: massa 0.99
        // and 100 kg gives 100 / 0.99 = 101.010 L, rounded to 3 decimals. 100 L gives 99.000 kg.
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = (double) t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa > 0)
                if(massa < 99)// **** KG IN L
                    qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                else
                    qtaL = qtaKg;
            else
                qtaL = qtaKg;
        } else {
            qtaL = (double) t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa > 0)
            {
                if(massa < 99)// **** L IN KG
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                else
                    qtaKg = qtaL;
            }
            else
                qtaKg = qtaL;
        }
        //qui faccio i controlli
        if (flag_modifica == false) {
            //controllo se gestione vasche parametrizzata
            
            if (GESTIONE_VASCHE) 
            {
                // The residue check applies only to products measured in litres, or in kg with a
                // known density. The residue is scaled by 100 before the comparison: residuo 0.5
                // gives fr 50.000, so 60 L is rejected and 50 L is accepted.
                if(um.toLowerCase().equals("kg") && massa > 0 || um.toLowerCase().equals("l"))
                {
                    double fr = FXMLDocumentController.util.MyMathRound(residuo * 100, 3);
                    if (!(qtaL <=  fr )) {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error , "ERRORE", "ERRORE");
                        return;
                    }
                    else
                    {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((double) t.getNewValue());
                    }
                }
                else
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((double) t.getNewValue());

            }
            else ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((double) t.getNewValue());

        }
        else // se sono in modifica lascio tutto libero
        {
            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaL((double) t.getNewValue());
        }

        // Runs after the raw value has been written. It overwrites the converted counterpart on
        // the row. KG_ROUNDUP affects only the kg value derived from a litre edit.
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else {
            if(KG_ROUNDUP) qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            d.setColumn_qtaKg(qtaKg);
        }
    }

    /**
     * Twin of caricoControlloL for the kg column: the same conversion and residue check, but the
     * raw edited value is stored with setColumn_qtaKg, and the counterpart column is recomputed at
     * the end.
     */
    public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        // leggo la colonna
        ColumnTablePoolCompleta d = (ColumnTablePoolCompleta) t.getRowValue();
        d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        double residuo = d.getColumn_residuo();
        String prodotto = d.getColumn_prodotto();

        String sian = "";
        String categoria = "";
        String um = "";
        String error="";

        double massa=0;
        
        //controllo massa volumica del prodotto
        
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

            massa = 0;
            if(!sian.contains("#ERR"))
            {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }

        double qtaKg=0;
        double qtaL=0;
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = (double) t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa > 0)
                if(massa < 99)// **** KG IN L
                    qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                else
                    qtaL = qtaKg;
            else
                qtaL = qtaKg;
        } else {
            qtaL = (double) t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa > 0)
            {
                if(massa < 99)// **** L IN KG
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                else
                    qtaKg = qtaL;
            }
            else
                qtaKg = qtaL;
        }
        //qui faccio i controlli
        if (flag_modifica == false) {
            //controllo se gestione vasche parametrizzata
            
            if (GESTIONE_VASCHE) 
            {
                if(um.toLowerCase().equals("kg") && massa > 0 || um.toLowerCase().equals("l"))
                {
                    double fr = FXMLDocumentController.util.MyMathRound(residuo * 100, 3);
                    if (!(qtaL <=  fr )) {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error , "ERRORE", "ERRORE");
                        return;
                    }
                    else
                    {
                        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((double) t.getNewValue());
                    }
                }
                else
                    ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((double) t.getNewValue());

            }
            else ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((double) t.getNewValue());

        }
        else // se sono in modifica lascio tutto libero
        {
            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_qtaKg((double) t.getNewValue());
        }

        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else {
            if(KG_ROUNDUP) qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            d.setColumn_qtaKg(qtaKg);
        }
    }

    @FXML
    void btnEliminaMovimento(ActionEvent event) {
        // Deletes the selected operation and returns the form to the new-entry state. Nothing
        // happens when no row is selected, and exceptions are swallowed without any message.
        ColumnTableOperazioniCantina oper = (ColumnTableOperazioniCantina) this.table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                int id_delete = oper.getColumn_id();
                this.elimina(id_delete);
                this.editText_prodotto2.setEditable(true);
                this.editText_prodotto3.setEditable(true);
                this.clearCampi();
                this.resetta();
                this.refreshLista();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Opens the manual from a doc folder under the current working directory, not the install
     * location. The separator comes from getPathSO. Any failure, such as a missing file, is shown
     * as an error alert.
     */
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
     * Resets the form for a new entry and unlocks the product fields that modification mode locks.
     */
    @FXML
    void btnNuovaOperazione(ActionEvent event) {
        try {
            this.editText_prodotto2.setEditable(true);
            this.editText_prodotto3.setEditable(true);
            this.clearCampi();
            this.resetta();
            this.refreshLista();
        } catch (Exception e) {
        }

    }

    @FXML
    void btnRicercaOperazione(ActionEvent event) {
        try {
            // Opens the search dialog modally. showAndWait blocks until it closes, so getResult is
            // read only after the user has finished.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Ricerca");
            Scene scene = new Scene((Pane) loader.load());
            List<String> check = FXMLDocumentController.util.checkLayout();
            String layout = check.get(1).trim();
            // Any layout other than default, light or dark adds no stylesheet.
            if ((layout.equals("Layout Default")) || (check.equals(""))) {
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
            }
            else
            {
                if (layout.equals("Layout Chiaro")) //si può mettere anche solo layout senza sapere se chiaro o scuro
                    scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
                else if (layout.equals("Layout Scuro")) //si può mettere anche solo layout senza sapere se chiaro o scuro
                    scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
            }

            stage.setScene(scene);
            stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/vin/images/search.png")));
            RicercaStampaOperazioneController controller = (RicercaStampaOperazioneController) loader.getController();
            // "DI" tells the search dialog which tab's operations to look up.
            controller.setOperazione("DI");//pagina del tab
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();

            String resultJSON = controller.getResult();
            // An empty result means nothing was chosen, so the normal list is reloaded. Any other
            // non-error result replaces the table with the returned records.
            if (resultJSON.equals("")) {
                this.refreshLista();
            } else {
                String r = "";
                int i;
                // Only the exact string "#ERR:" is treated as an error here. Its text after the
                // marker is shown to the user.
                if (!resultJSON.equals("#ERR:")) {
                    lista_operazioni.clear();
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
                    for (i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                           
                            // Dates arrive as year-month-day and are shown as day-month-year.
                            String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                            lista_operazioni.add(new ColumnTableOperazioniCantina(false, rec.getInt("id"), currentDate, rec.getString("cod_oper"), rec.getDouble("qta"), rec.getString("cod_tipo_vino"),rec.getInt("progressivo")));
                            
                        } catch (JSONException | ParseException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }
                    }
                    table_operazioni.setItems(lista_operazioni);
                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));
                }
            }

            // The form is reset after every search outcome, except when a record fails to parse.
            this.clearCampi();
            this.resetta();

        } catch (IOException | JSONException ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    void btnSalvaMovimento(ActionEvent event) {
        try {
            this.salva();
        } catch (Exception ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    int idRowSelected = 0;

    /**
     * Loads the selected operation into the form for editing. The product fields are locked so the
     * product cannot change during modification. The list is refreshed before modifica runs, and
     * the id is kept in idRowSelected.
     */
    @FXML
    void modificaMovimentazione(ActionEvent event) {
        ColumnTableOperazioniCantina oper = (ColumnTableOperazioniCantina) this.table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                this.editText_prodotto2.setEditable(false);
                this.editText_prodotto3.setEditable(false);
                this.clearCampi();
                this.resetta();
                this.refreshLista();
                idRowSelected = oper.getColumn_id();
                this.modifica(idRowSelected);// modifica prende solo l'id
            } catch (Exception ex) {
                Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
    }

// ******************FUNZIONI COMUNI*************************************//
    public boolean flag_modifica = false;

    /**
     * The list is replaced by a new instance, not refilled. The table must therefore be re-bound
     * to it, and references kept to the old list stop tracking the table.
     */
    public void refreshLista() throws JSONException {
        lista_operazioni.clear();
        // "DI" selects the operations belonging to this tab.
        lista_operazioni = FXMLDocumentController.ricerca.refreshListaOperazioni("DI", -this.WBS_SHOW_LISTE_OPERAZIONI);
        this.table_operazioni.setItems(lista_operazioni);
    }

    @FXML
    void btnCheckMexalDoc(ActionEvent event) {
        try {
            ColumnTableOperazioniCantina oper = (ColumnTableOperazioniCantina) this.table_operazioni.getSelectionModel().getSelectedItem();
            if (oper != null) {
                List<String> strSQL = new ArrayList<>();
                List<String> tipoSQL = new ArrayList<>();
                List<Boolean> lastID = new ArrayList<>();
                //svuoto array
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                //aggiungo righe
                lastID.add(false);
                // The id comes from the selected row's integer id column.
                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper=" + oper.getColumn_id());
                tipoSQL.add("select");

                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                //controllo se non c'è stato un errore
                if (!data_select.contains("#ERR:")) {
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    List<String> stringa = new ArrayList<>();
                    // Each document becomes one line: sigla, ser/num, then the date as
                    // day-month-year.
                    for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        stringa.add(rec.getString("mx_doc_sigla") + " " + rec.getInt("mx_doc_ser") + "/" + rec.getInt("mx_doc_num") + " " + FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data")) + "\n");
                    }
                    
                    // Strips the list's brackets and separators so the lines read as plain text.
                    // This also removes any comma that occurs inside a value.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.INFORMATION, "INFORMAZIONE", "Documenti collegati su Mexal", stringa.toString().replace("[", "").replace("]", "").replace(",", "").trim());
                } else {
                    // Errors are detected by the "#ERR:" marker anywhere in the response, and the
                    // raw response is shown.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                }
            }
        } catch (JSONException | ParseException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",e.toString());
        }
    }

}
