/*
 * Runs a JavaFX tab that records one operation with code DE. The operation has three parts: an
 * unload of the first product from the vessels in lista_1, a zero-quantity load of the second
 * product, and a load of the third product into the vessels in lista_3. Table edits go through the
 * scarico and carico handlers, which convert litres and kilograms with the product's
 * sian_massa_volumica and enforce stock or residual limits. salva validates the form, creates
 * external documents through sk1Comm and records them in docsMX. insert_update then sends the
 * whole operation as one SQL batch and deletes those documents again if the batch fails. modifica
 * reloads a saved operation and elimina deletes one.
 */
package vin.controller;

import static vin.controller.FXMLDocumentController.GLOBAL_AZIENDA;
import static vin.controller.FXMLDocumentController.GLOBAL_CODCOMM;
import static vin.controller.FXMLDocumentController.GLOBAL_ICQRF;
import static vin.controller.FXMLDocumentController.GLOBAL_IP;
import static vin.controller.FXMLDocumentController.GLOBAL_PORT;
import static vin.controller.FXMLDocumentController.GLOBAL_SOTTOAZZ;
import static vin.controller.FXMLDocumentController.GLOBAL_themeDark;
import static vin.controller.FXMLDocumentController.GLOBAL_themeDefault;
import static vin.controller.FXMLDocumentController.GLOBAL_themeLight;
import static vin.controller.FXMLDocumentController.jsonUtil;
import static vin.controller.FXMLDocumentController.ricerca;
import static vin.controller.FXMLDocumentController.sk1Comm;
import static vin.controller.FXMLDocumentController.sqlUtil;
import static vin.controller.FXMLDocumentController.toast;
import static vin.controller.FXMLDocumentController.util;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.CheckBoxTableCell;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleCarico3;
import vin.Class.EditingCellDoubleScarico3;

/**
 * Holds no server or lookup logic of its own. Every database request, registry lookup, message and
 * SQL builder call goes through the shared statics imported from FXMLDocumentController (util,
 * ricerca, sk1Comm, jsonUtil, sqlUtil, toast). The GLOBAL_ keys scope each query and insert to the
 * current company, sub-company, ICQRF code and committente.
 */
public class TabDENTController implements Initializable {
    @FXML
    public CheckBox chk_creadocmexal;
    @FXML
    private AnchorPane anchormaster;
    @FXML
    public Label label_Sian;
    @FXML
    public CheckBox check_idSian;
    //DE
    @FXML
    public TextField editText_prodotto1;
    @FXML
    public TextField editText_prodottodescr1;
    /**
     * Built once, when the controller is created, from the four GLOBAL_ keys, so later changes to
     * those globals do not alter it. Followed by AnagProdotti.fxml, it is the key under which the
     * product registry tab is stored in NavigatorICQRFController.openTabs. That shared key is what
     * lets all three edit-product buttons reuse a single registry tab.
     */
    String chiave = GLOBAL_AZIENDA + GLOBAL_SOTTOAZZ + GLOBAL_ICQRF + GLOBAL_CODCOMM;
    @FXML
    public TextField editText_percigp1;
    @FXML
    public TextField editText_titoloalcoltot1;
    @FXML
    public TextField editText_titoloalcolpot1;
    @FXML
    public TextField editText_titoloalcoleff1;
    @FXML
    public ComboBox<CodiceDescrizione> cmbx_tenorezucchero1;
    @FXML
    public VBox v_boxvasca1;
    @FXML
    public TableView<ColumnTablePoolCompleta> table_vasca1;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, Integer> column_id1;
    @FXML
    public TableColumn<ColumnTablePoolCompleta,Boolean> column_invio1;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, String> column_codicevasca1;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, String> column_descrvasca1;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca1;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, Double> column_capacita1;    
    @FXML
    public TableColumn<ColumnTablePoolCompleta, Double> column_residuovasca1;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaL1;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaKg1;
    
    @FXML
    public DatePicker dtp_data;

    @FXML
    public TextArea txtArea_note;

    //CI
    @FXML
    public TextField editText_prodotto2;
    @FXML
    public TextField editText_prodottodescr2;

    //CS
    @FXML
    public TextField editText_prodotto3;
    @FXML
    public TextField editText_prodottodescr3;
    @FXML
    public TextField editText_percigp3;
    @FXML
    public TextField editText_titoloalcoltot3;
    @FXML
    public TextField editText_titoloalcolpot3;
    @FXML
    public TextField editText_titoloalcoleff3;
    @FXML
    public ComboBox<CodiceDescrizione> cmbx_tenorezucchero3;
    @FXML
    public VBox v_boxvasca;
    @FXML
    public TableView<ColumnTablePoolCompleta> table_vasca3;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, Integer> column_id3;
    @FXML
    public TableColumn<ColumnTablePoolCompleta,Boolean> column_invio3;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, String> column_codicevasca3;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, String> column_descrvasca3;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, Double> column_capacita3;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca3;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, Double> column_residuovasca3;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaL3;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaKg3;
    
    @FXML
    public TableView<ColumnTableOperazioniCantina> table_operazioni;
    @FXML
    TableColumn<ColumnTableOperazioniCantina, Boolean> checked;
    @FXML
    TableColumn<ColumnTableOperazioniCantina, Integer> column_id;
    @FXML
    TableColumn<ColumnTableOperazioniCantina, Integer> column_progressivo;
    @FXML
    TableColumn<ColumnTableOperazioniCantina, String> column_data;
    @FXML
    TableColumn<ColumnTableOperazioniCantina, String> column_operazione;
    @FXML
    TableColumn<ColumnTableOperazioniCantina, String> column_codicetipovino;
    @FXML
    TableColumn<ColumnTableOperazioniCantina, Double> column_qta;
    /**
     * Becomes true only at the end of a successful modifica, and resetta sets it back to false.
     * While it is true, the four quantity handlers accept any value without stock or residual
     * checks, and salva may ask for the typed confirmation. insert_update also prepends a DELETE
     * of operation idRowSelected and reserves one more batch row for it (mo becomes 4).
     */
    public boolean flag_modifica = false;
    /**
     * Copied from the GESTIONE_VASCHE parameter in initialize. When it is false, the quantity
     * handlers skip their limits and the giacenza and residuo columns of both vessel tables are
     * hidden. btnAggiungi1, btnAggiungi3 and modifica read the parameter again into a local
     * variable of the same name, and use that local instead of this field.
     */
    boolean GESTIONE_VASCHE = false;
    /**
     * Copied from the KG_ROUNDUP parameter. When it is true, a kilogram value derived from a litre
     * entry passes through util.RoundUpCeiling before it is stored in the row. modifica applies
     * the same rounding to the kilograms it rebuilds from saved vessel movements.
     */
    boolean KG_ROUNDUP = false;
    /**
     * Items of the operations table. refreshLista replaces this reference with the list returned
     * by ricerca and re-binds the table to it. btnRicercaOperazione instead clears and refills the
     * current list in place before binding it again.
     */
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    /**
     * Destination vessel rows for the load of the third product, shown in table_vasca3. salva sums
     * their qtaKg and qtaL into the load totals, and insert_update writes one vessel movement per
     * row with its litres stored as positive.
     */
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    /**
     * Source vessel rows for the unload of the first product, shown in table_vasca1. salva sums
     * them into the unload totals, and insert_update writes each row's litres as negative.
     * btnAggiungi3 also reads this list to find vessels that the unload empties completely.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    /**
     * Sugar-content options shared by both combo boxes. The first element is null, so selectFirst
     * leaves the choice empty and salva then sends an empty tenore_zucchero code.
     */
    ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero = FXCollections.observableArrayList();
    /**
     * Keys of the external documents created during the current salva, one pipe-separated string
     * per document. Fields 0 to 3 hold sigla, serie, numero and a yyyyMMdd date. insert_update
     * also reads field 4 as the movement type and fields 5 and 6 as causale and magazzino. salva
     * recreates the list on each attempt, and it stays null until the first save.
     */
    List<String> docsMX = null;
       
    /**
     * Id of the c_operazioni row being edited, or 0 for a new operation. salva passes it to the
     * document-creation call and to util.checkIFSameDate, and insert_update uses it in the DELETE
     * that replaces the edited operation.
     */
    int idRowSelected = 0;
    /**
     * Set from the WBS_SHOW_LISTE_OPERAZIONI parameter and passed negated to
     * ricerca.refreshListaOperazioni. A parameter value of 30, for example, is sent as -30.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
    /**
     * salva clears this flag at the start of every save and sets it only when, during an edit, the
     * user types PROCEDI in the confirmation dialog. insert_update reads it to choose between
     * keeping the operation's invio_sian_id and writing 0 with the zero date.
     */
    boolean controlIfChangeDate = false;
    
    /**
     * Opens the product registry for the code in editText_prodotto1, and does nothing when the
     * field is empty. If a registry tab is already registered in openTabs, a fresh copy of the
     * view is loaded into it and that tab is selected. Otherwise a new tab is created, added to
     * the TabPane that holds this view, and registered under the shared key.
     */
    @FXML
    void btnActionModificaProdotto(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto1.getText();
        if (!prodotto.equals("")) {
            Tab existingTab = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");

            if (existingTab != null) {
                // La scheda è già aperta, effettua l'aggiornamento.
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                // Loading the FXML again gives the tab new content and a new controller, so
                // whatever the previous registry view was showing is discarded before the product
                // code is passed in.
                existingTab.setContent(loader.load());
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                TabPane node = (TabPane) existingTab.getTabPane();
                node.getSelectionModel().select(existingTab);
            } else {
                // La scheda non è aperta, apri una nuova scheda.
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent pa = loader.load();
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                Tab tabe = new Tab("ANAGRAFICA PRODOTTI");
                tabe.setContent(pa);
                // Calling getParent twice from anchormaster must reach a TabPane, or this cast
                // throws ClassCastException. The new tab is therefore placed in the same pane as
                // this operation's tab.
                TabPane pane = (TabPane) anchormaster.getParent().getParent();
                pane.getTabs().add(tabe);
                pane.getSelectionModel().select(tabe);
                NavigatorICQRFController.openTabs.put(chiave + "AnagProdotti.fxml", tabe);

                // Removing the key when the tab closes stops openTabs from handing back a closed
                // tab. Without it, the next click would load content into a tab that is no longer
                // shown in any pane.
                tabe.setOnClosed(new EventHandler<Event>() {
                    @Override
                    public void handle(Event t) {                        
                        NavigatorICQRFController.openTabs.remove(chiave + "AnagProdotti.fxml");
                    }
                });
            }
        }
    }

    /**
     * Same flow as btnActionModificaProdotto, but for the code in editText_prodotto3. All three
     * buttons share one openTabs key, so the product opened last replaces whatever the registry
     * tab was showing.
     */
    @FXML
    void btnActionModificaProdotto3(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto3.getText();
        if (!prodotto.equals("")) {
            Tab existingTab = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");

            if (existingTab != null) {
                // La scheda è già aperta, effettua l'aggiornamento.
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                existingTab.setContent(loader.load());
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                TabPane node = (TabPane) existingTab.getTabPane();
                node.getSelectionModel().select(existingTab);
            } else {
                // La scheda non è aperta, apri una nuova scheda.
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent pa = loader.load();
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                Tab tabe = new Tab("ANAGRAFICA PRODOTTI");
                tabe.setContent(pa);
                TabPane pane = (TabPane) anchormaster.getParent().getParent();
                pane.getTabs().add(tabe);
                pane.getSelectionModel().select(tabe);
                NavigatorICQRFController.openTabs.put(chiave + "AnagProdotti.fxml", tabe);

                tabe.setOnClosed(new EventHandler<Event>() {
                    @Override
                    public void handle(Event t) {                        
                        NavigatorICQRFController.openTabs.remove(chiave + "AnagProdotti.fxml");
                    }
                });
            }
        }
    }

    /**
     * Same flow as btnActionModificaProdotto, but for the code in editText_prodotto2, and it
     * reuses the same registry tab when one is open.
     */
    @FXML
    void btnActionModificaProdotto2(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto2.getText();
        if (!prodotto.equals("")) {
            Tab existingTab = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");

            if (existingTab != null) {
                // La scheda è già aperta, effettua l'aggiornamento.
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                existingTab.setContent(loader.load());
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                TabPane node = (TabPane) existingTab.getTabPane();
                node.getSelectionModel().select(existingTab);
            } else {
                // La scheda non è aperta, apri una nuova scheda.
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent pa = loader.load();
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                Tab tabe = new Tab("ANAGRAFICA PRODOTTI");
                tabe.setContent(pa);
                TabPane pane = (TabPane) anchormaster.getParent().getParent();
                pane.getTabs().add(tabe);
                pane.getSelectionModel().select(tabe);
                NavigatorICQRFController.openTabs.put(chiave + "AnagProdotti.fxml", tabe);

                tabe.setOnClosed(new EventHandler<Event>() {
                    @Override
                    public void handle(Event t) {                        
                        NavigatorICQRFController.openTabs.remove(chiave + "AnagProdotti.fxml");
                    }
                });
            }
        }
    }

    /**
     * Commit handler for the unload kilogram column of table_vasca1. It looks up the row product's
     * unit and sian_massa_volumica, derives the other unit from the entered value and, for new
     * operations, checks the litre figure against the vessel's giacenza. When the value passes,
     * both quantities are written back into the row. A rejected value returns before any row field
     * is written, so the row keeps its previous quantities.
     */
    public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        
        ColumnTablePoolCompleta row = t.getRowValue();
        double giacenza = row.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        int id_vaso = row.getColumn_id();
        // Vessels for which util.getFlagGruppoVaso returns true bypass the giacenza check below,
        // even with vessel management on.
        boolean flg_gruppoVaso = util.getFlagGruppoVaso(id_vaso);

        String prodotto = row.getColumn_prodotto();
        
        String sian="";
        String categoria="";
        String um="";
        String error="";
        double massa=0;
        
        // With an empty product the lookups are skipped, so um stays empty and massa stays 0. Both
        // quantities then equal the entered value, and the limit branch below is never reached.
        if (!prodotto.equals("")) {
           
            sian= ricerca.getSianAnaProdotto(prodotto);
            categoria = ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = ricerca.getUMfromCategoriaProdotto(categoria);
            massa=0;
            // A lookup reply containing #ERR leaves massa at 0. When several registry records come
            // back, the loop keeps the sian_massa_volumica of the last one.
            if (!sian.contains("#ERR")) {
                JSONArray ar = jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }

        double qtaKg=0;
        double qtaL=0;
        
        // The unit of the edit is decided by the column header text: a header containing kg, in
        // any case, means the value is kilograms. For a kg-measured product with massa 1.25,
        // entering 100 kg gives 100 / 1.25 = 80 L. A massa of 0 or at least 99, or a unit other
        // than kg, leaves litres equal to kilograms.
        if (nomeColonna.toLowerCase().contains("kg")){
            qtaKg = t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0d){
               if(massa<99d){
                qtaL=util.MyMathRound(qtaKg/massa, 3);
               }else{
                qtaL=qtaKg;   
               }
            }else{
              qtaL=qtaKg;  
            }            
        } else {
            // For a litre entry the same rule works in the other direction. With massa 1.25,
            // entering 80 L gives 80 × 1.25 = 100 kg, rounded to three decimals by MyMathRound.
            qtaL = t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0d){
               if(massa<99d){
                qtaKg=util.MyMathRound(qtaL*massa, 3);
               }else{
                qtaKg=qtaL;   
               }
            }else{
              qtaKg=qtaL;
            }            
        }
        
        // Only new operations are limited; while a loaded operation is being edited, any value is
        // accepted. The limit applies when vessel management is on, the vessel is not a group
        // vessel, and the product is measured in litres or in kg with a positive massa. The
        // comparison always uses the litre figure.
        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
            //abilitazione per giacenze vasca per tutto
                if(!flg_gruppoVaso){
                 if (( (um.toLowerCase().equals("kg") && massa>0d) ) || um.toLowerCase().equals("l") ) {
                    double limite = giacenza;
                    // Example with giacenza 500 and massa 1.2: an entry of 600 kg gives exactly
                    // 500 L and passes. An entry of 601 kg gives 500.833 L, so an error toast is
                    // shown and the method returns before writing anything.
                    if (qtaL <= limite) {
                        row.setColumn_qtaKg(t.getNewValue());
                    } else {
                        error = "La Qta inserita non può essere superiore alla Giacenza.";
                        toast.startToast(error, "ERRORE", "ERRORE");
                        return;
                    }
                 } else {
                    row.setColumn_qtaKg(t.getNewValue());
                 } 
                }else{
                    row.setColumn_qtaKg(t.getNewValue());
                }
            } else {            
                //disabilitazione per giacenze vasca
                row.setColumn_qtaKg(t.getNewValue());
            }
        } else {            
            //modifica
            row.setColumn_qtaKg(t.getNewValue());
        }
        
        // Whichever column was edited, the other quantity is refreshed last. A kg entry stores the
        // derived litres, and a litre entry stores the derived kilograms, rounded up by
        // RoundUpCeiling when KG_ROUNDUP is set. The rounding here touches only derived kilograms,
        // not a kilogram value the user typed.
        if (nomeColonna.toLowerCase().contains("kg")){
         row.setColumn_qtaL(qtaL);
        }else{
           if(KG_ROUNDUP){
             qtaKg=util.RoundUpCeiling(qtaKg);
           }
         row.setColumn_qtaKg(qtaKg);
        }
    }

    /**
     * Litre-column counterpart of scaricoControlloKg for table_vasca1, with the same lookup,
     * conversion, group-vessel exception and giacenza limit. When the value is accepted, the
     * entered value is written to the litre field first and the derived kilograms are stored after
     * it.
     */
    public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {

        ColumnTablePoolCompleta row = t.getRowValue();
        double giacenza = row.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        int id_vaso = row.getColumn_id();
        boolean flg_gruppoVaso = util.getFlagGruppoVaso(id_vaso);
        
        String prodotto = row.getColumn_prodotto();
        
        String sian="";
        String categoria="";
        String um="";
        String error="";
        double massa=0;
        
        if (!prodotto.equals("")) {
           
            sian= ricerca.getSianAnaProdotto(prodotto);
            categoria = ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = ricerca.getUMfromCategoriaProdotto(categoria);
            massa=0;
            if (!sian.contains("#ERR")) {
                JSONArray ar = jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }     

         double qtaKg=0;
         double qtaL=0;
        
        if (nomeColonna.toLowerCase().contains("kg")){
            qtaKg = t.getNewValue();
            
            if(um.toLowerCase().equals("kg") && massa>0d){
               if(massa<99d){
                qtaL=util.MyMathRound(qtaKg/massa, 3);
               }else{
                qtaL=qtaKg;   
               }
            }else{
              qtaL=qtaKg;  
            }
            
        } else {
            qtaL = t.getNewValue();
            
            if(um.toLowerCase().equals("kg") && massa>0d){
               if(massa<99d){
                qtaKg=util.MyMathRound(qtaL*massa, 3);
               }else{
                qtaKg=qtaL;   
               }
            }else{
              qtaKg=qtaL;
            }
            
        }
        
        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                //abilitazione per giacenze vasca per tutto
                if (!flg_gruppoVaso) {
                    // Same stock rule as the kilogram handler: the litre figure may equal giacenza
                    // but not exceed it. With giacenza 300, an entry of 300 L is accepted and
                    // 300.5 L is refused with a toast.
                    if ((um.toLowerCase().equals("kg") && massa > 0d) || um.toLowerCase().equals("l") ) {
                        double limite = giacenza;                        
                        if (qtaL <= limite) {
                            row.setColumn_qtaL(t.getNewValue());
                        } else {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            toast.startToast(error, "ERRORE", "ERRORE");
                            return;
                        }
                    } else {
                        row.setColumn_qtaL(t.getNewValue());
                    }
                } else {                    
                    row.setColumn_qtaL(t.getNewValue());
                }
            } else {
                //disabilitazione per giacenze vasca
                row.setColumn_qtaL(t.getNewValue());
            }
        } else {
            //modifica
            row.setColumn_qtaL(t.getNewValue());
        }
        
        if (nomeColonna.toLowerCase().contains("kg")){
         row.setColumn_qtaL(qtaL);
        }else{
           // For a kg-measured product with massa 0.98, an entry of 10.4 L yields 10.192 kg, and
           // with KG_ROUNDUP set that value then passes through RoundUpCeiling before it is
           // stored.
           if(KG_ROUNDUP){
             qtaKg=util.RoundUpCeiling(qtaKg);
           }
         row.setColumn_qtaKg(qtaKg);
        }        
    }

    /**
     * Commit handler for the load litre column of table_vasca3. It derives the other unit exactly
     * as the unload handlers do. For new operations with vessel management, however, the litre
     * figure is limited by the vessel's residuo instead of its giacenza. This handler has no
     * group-vessel exception, so the limit applies to every vessel.
     */
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {

        ColumnTablePoolCompleta row = t.getRowValue();
        double giacenza = row.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        double residuo = row.getColumn_residuo();        
        String prodotto = row.getColumn_prodotto();
        
        String sian="";
        String categoria="";
        String um="";
        String error="";
        double massa=0;
        
        if (!prodotto.equals("")) {
           
            sian= ricerca.getSianAnaProdotto(prodotto);
            categoria = ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = ricerca.getUMfromCategoriaProdotto(categoria);
            massa=0;
            if (!sian.contains("#ERR")) {
                JSONArray ar = jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }     
        
        double qtaKg=0;
        double qtaL=0;
        
        if (nomeColonna.toLowerCase().contains("kg")){
            qtaKg = t.getNewValue();
            
            if(um.toLowerCase().equals("kg") && massa>0d){
               if(massa<99d){
                qtaL=util.MyMathRound(qtaKg/massa, 3);
               }else{
                qtaL=qtaKg;   
               }
            }else{
              qtaL=qtaKg;  
            }
            
        } else {
            qtaL = t.getNewValue();
            
            if(um.toLowerCase().equals("kg") && massa>0d){
               if(massa<99d){
                qtaKg=util.MyMathRound(qtaL*massa, 3);
               }else{
                qtaKg=qtaL;   
               }
            }else{
              qtaKg=qtaL;
            }
            
        }
        
        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                //abilitazione per giacenze vasca per tutto
                if ((um.toLowerCase().equals("kg") && massa > 0d) || um.toLowerCase().equals("l") ) {                    
                    // The limit is residuo multiplied by 100 and rounded to three decimals. A
                    // residuo of 12.5 therefore allows up to 1250 L, while a residuo of 0 accepts
                    // only 0.
                    double limite = util.MyMathRound(residuo*100, 3);
                    if (qtaL <= limite) {
                        row.setColumn_qtaL(t.getNewValue());
                    } else {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        toast.startToast(error, "ERRORE", "ERRORE");
                        return;
                    }
                } else {
                    row.setColumn_qtaL(t.getNewValue());
                }
            } else {
                //disabilitazione per giacenze vasca
                row.setColumn_qtaL(t.getNewValue());
            }
        } else {
            //modifica
            row.setColumn_qtaL(t.getNewValue());
        }
        
        // The derived quantity is written after the entered one, so a kilogram-column edit here
        // also refreshes litres, and a litre edit refreshes kilograms with the optional upward
        // rounding.
        if (nomeColonna.toLowerCase().contains("kg")){
         row.setColumn_qtaL(qtaL);
        }else{
           if(KG_ROUNDUP){
             qtaKg=util.RoundUpCeiling(qtaKg);
           }
         row.setColumn_qtaKg(qtaKg);
        }
        
    }

    /**
     * Kilogram-column counterpart of caricoControlloL for table_vasca3. It applies the same
     * residuo-based limit to the litre figure, but writes the accepted entry to the kilogram field
     * and the derived litres afterwards.
     */
    public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {

        ColumnTablePoolCompleta row = t.getRowValue();
        double giacenza = row.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        double residuo = row.getColumn_residuo();
        
        String prodotto = row.getColumn_prodotto();
        
        String sian="";
        String categoria="";
        String um="";
        String error="";
        double massa=0;
        
        if (!prodotto.equals("")) {
           
            sian= ricerca.getSianAnaProdotto(prodotto);
            categoria = ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = ricerca.getUMfromCategoriaProdotto(categoria);
            massa=0;
            if (!sian.contains("#ERR")) {
                JSONArray ar = jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }          
        
        double qtaKg=0;
        double qtaL=0;
        
        if (nomeColonna.toLowerCase().contains("kg")){
            qtaKg = t.getNewValue();
            
            if(um.toLowerCase().equals("kg") && massa>0d){
               if(massa<99d){
                qtaL=util.MyMathRound(qtaKg/massa, 3);
               }else{
                qtaL=qtaKg;   
               }
            }else{
              qtaL=qtaKg;  
            }
            
        } else {
            qtaL = t.getNewValue();
            
            if(um.toLowerCase().equals("kg") && massa>0d){
               if(massa<99d){
                qtaKg=util.MyMathRound(qtaL*massa, 3);
               }else{
                qtaKg=qtaL;   
               }
            }else{
              qtaKg=qtaL;
            }            
        }
        
        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                //abilitazione per giacenze vasca per tutto
                if ((um.toLowerCase().equals("kg") && massa > 0d) || um.toLowerCase().equals("l") ) {                    
                    // With massa 1.1 and residuo 2, the limit is 200 L. An entry of 220 kg
                    // converts to exactly 200 L and is accepted, while 221 kg converts to 200.909
                    // L and is refused.
                    double limite = util.MyMathRound(residuo*100, 3);
                    if (qtaL <= limite) {
                        row.setColumn_qtaKg(t.getNewValue());
                    } else {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        toast.startToast(error, "ERRORE", "ERRORE");
                        return;
                    }
                } else {
                    row.setColumn_qtaKg(t.getNewValue());
                }                
            } else {
                //disabilitazione per giacenze vasca
                row.setColumn_qtaKg(t.getNewValue());
            }
        } else {
            //modifica
            row.setColumn_qtaKg(t.getNewValue());
        }
        
        // Stores the derived litres after a kilogram edit; that litre figure is what salva totals
        // and what insert_update writes as each vessel's quantity.
        if (nomeColonna.toLowerCase().contains("kg")){
         row.setColumn_qtaL(qtaL);
        }else{
           if(KG_ROUNDUP){
             qtaKg=util.RoundUpCeiling(qtaKg);
           }
         row.setColumn_qtaKg(qtaKg);
        }
    }

    /**
     * Deletes the selected operation through elimina; with no selection, nothing happens.
     * Afterwards the product fields are unlocked and the form is reset and the list reloaded,
     * whether or not the user confirmed the deletion.
     */
    @FXML
    void btnEliminaMovimento(ActionEvent event) {
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                int id_delete = oper.getColumn_id();
                this.elimina(id_delete);
                // The product fields are unlocked because modifica and the product pickers lock
                // them once a code is set, and a new operation needs them editable again.
                editText_prodotto1.setEditable(true);
                editText_prodotto2.setEditable(true);
                editText_prodotto3.setEditable(true);
                clearCampi();
                this.resetta();
                this.refreshLista();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Opens doc/manuale_cert.pdf under the working directory with the desktop's default
     * application. The string returned by util.getPathSO is placed between the path parts. The
     * work runs on a new thread, so the JavaFX thread is not held while the viewer starts. Where
     * Desktop is not supported, nothing happens.
     */
    @FXML
    private void btnInfoAction(ActionEvent event) {
        new Thread(() -> {
        try {
            if (Desktop.isDesktopSupported()) {
                String br = util.getPathSO();
                String workingDir = System.getProperty("user.dir");
                String pathToSave = workingDir + br + "doc" + br + "manuale_cert.pdf";
                File myFile = new File(pathToSave);
                Desktop.getDesktop().open(myFile);
            }
        } catch (Exception ex) {
            util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
        }
        }).start();
    }    
    
    /**
     * Returns the form to a blank new operation. It unlocks the product fields, hides the sian
     * checkbox through clearCampi, and clears inputs and vessel tables through resetta, which also
     * drops flag_modifica and idRowSelected. It then reloads the operations list.
     */
    @FXML
    void btnNuovaOperazione(ActionEvent event) {
        try {
            editText_prodotto1.setEditable(true);
            editText_prodotto2.setEditable(true);
            editText_prodotto3.setEditable(true);
            clearCampi();
            this.resetta();
            this.refreshLista();
        } catch (Exception e) {

        }
    }   
    
    /**
     * Opens the operation search window, set to operation DE, as an application-modal stage and
     * applies its result after it closes. An empty result reloads the default list. A result
     * starting with #ERR: is shown without that prefix. Any other result is read as a JSON array
     * of operations that replaces the table's rows, after which the form is cleared.
     */
    @FXML
    void btnRicercaOperazione(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Ricerca");

            Scene scene = new Scene(loader.load());
            // The second entry returned by util.checkLayout picks the stylesheet: Layout Default,
            // Layout Chiaro or Layout Scuro. Any other name leaves the scene without any of the
            // three themes.
            List<String> check = util.checkLayout();
            String layout = check.get(1).trim();

            if (layout.equals("Layout Default") || check.equals("")) {
                scene.getStylesheets().add(GLOBAL_themeDefault);
            } else if (layout.equals("Layout Chiaro")) {
                scene.getStylesheets().add(GLOBAL_themeLight);
            } else if (layout.equals("Layout Scuro")) {
                scene.getStylesheets().add(GLOBAL_themeDark);
            }
            stage.setScene(scene);
            stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/vin/images/search.png")));
            RicercaStampaOperazioneController controller = loader.getController();
            controller.setOperazione("DE");

            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            // showAndWait blocks until the search window is closed, so getResult below reads the
            // user's final choice.
            stage.showAndWait();

            String resultJSON = controller.getResult();
            if (resultJSON.equals("")) {

                this.refreshLista();

            } else {
                String r = "";

                if (!resultJSON.startsWith("#ERR:")) {
                    lista_operazioni.clear();

                    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(resultJSON);
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            // data_oper arrives as year-month-day and is shown as day-month-year.
                            // A record that fails to parse shows an alert and returns at once,
                            // skipping the table binding and the form reset below.
                            String currentDate = util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                            lista_operazioni.add(new ColumnTableOperazioniCantina(false, rec.getInt("id"), currentDate, rec.getString("cod_oper"), rec.getDouble("qta"), rec.getString("cod_tipo_vino"), rec.getInt("progressivo")));
                        } catch (JSONException | ParseException ex) {
                            util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }
                    }
                    table_operazioni.setItems(lista_operazioni);
                } else {
                     util.alertWindow(AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:",""));
                }
            }
            this.clearCampi();
            this.resetta();
        } catch (IOException | JSONException ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Runs salva. Any exception it throws, including a NumberFormatException from a non-numeric
     * article-check reply, is logged at SEVERE level, and the form keeps its contents.
     */
    @FXML
    void btnSalvaMovimento(ActionEvent event) {
        try {
            salva();
        } catch (Exception ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Loads the selected operation for editing. It locks the product fields so the pickers cannot
     * replace the saved products, and clears and refreshes the form first. It then stores the row
     * id and calls modifica, which sets flag_modifica once every movement row has been read.
     */
    @FXML
    void modificaMovimentazione(ActionEvent event) {
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                editText_prodotto1.setEditable(false);
                editText_prodotto2.setEditable(false);
                editText_prodotto3.setEditable(false);
                this.clearCampi();
                this.resetta();
                this.refreshLista();
                idRowSelected = oper.getColumn_id();
                modifica(idRowSelected);
            } catch (Exception ex) {
                Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    
    /**
     * Reloads the DE operations through ricerca.refreshListaOperazioni and binds the returned list
     * to the table. The old list is cleared first, which empties the table at once if it is still
     * bound to that list.
     */
    public void refreshLista() throws JSONException {
            lista_operazioni.clear();
            lista_operazioni = ricerca.refreshListaOperazioni("DE",-WBS_SHOW_LISTE_OPERAZIONI);
            table_operazioni.setItems(lista_operazioni);
    }

    /**
     * Lists the external documents linked to the selected operation in c_movimenti_mx, one line
     * per record in the form sigla serie/numero date, with the date turned into day-month-year.
     * The brackets and separating commas produced by the list's toString are stripped, so the
     * alert shows only the lines.
     */
    @FXML
    void btnCheckMexalDoc(ActionEvent event) {
        try{
          ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
          if (oper != null) {
            List<String> strSQL = new ArrayList<>();
            List<String> tipoSQL = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();        
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper=" + oper.getColumn_id());
            tipoSQL.add("select");
            String strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            // The request is dbInteraction#@ followed by the JSON built by makeStringJsonDB. A
            // reply containing #ERR: is an error text; any other reply is parsed as a JSON array
            // of rows.
            String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                List<String> stringa = new ArrayList<>();
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    stringa.add(rec.getString("mx_doc_sigla") + " " + rec.getInt("mx_doc_ser") + "/" + rec.getInt("mx_doc_num") +" " + util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data")) + "\n" );
                }
                
                util.alertWindow(AlertType.INFORMATION, "INFORMAZIONE", "Documenti collegati su Mexal", stringa.toString().replace("[","").replace("]","").replace(",","").trim());                

            }else{
                util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
            }            
           }            
        }catch(JSONException | ParseException e){
           util.alertWindow(AlertType.ERROR, "ERRORE", "", e.toString());
        }
    }
    
    /**
     * Adds a source row to the unload table for the product in editText_prodotto1; an empty
     * product returns without opening anything. Products measured in litres, or in kg with a
     * positive sian_massa_volumica, are tied to a vessel chosen in SearchVasca. Any other product
     * gets one row with no vessel, id 0, and giacenza taken from ricerca.giacenzaVino.
     */
    @FXML
    void btnAggiungi1(ActionEvent event) {
        try {

            HashMap parameters = util.getParameters();
            // This local, read from the parameters on each click, decides the vessel filter below;
            // the field of the same name is not consulted here.
            boolean GESTIONE_VASCHE = (boolean) parameters.get("GESTIONE_VASCHE");        
            String prodotto = editText_prodotto1.getText().trim();
            
            
            String sian= ricerca.getSianAnaProdotto(prodotto);                
            String categoria = ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um = ricerca.getUMfromCategoriaProdotto(categoria);
            double massa=0;
            if (!prodotto.equals("")) {
                if (!sian.contains("#ERR")) {
                    JSONArray ar = jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");                        
                    }
                }   
            }else{
                return;
            }
            
            if ((um.toLowerCase().equals("l")) || (um.toLowerCase().equals("kg") && massa > 0d)) {

                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                Stage stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Vasca");
                stage.setScene(new Scene(loader.load()));
                SearchVasca controller2 = loader.getController();
                // With vessel management, the picker gets a filter for vessels whose giacenza is
                // above zero and that hold this product. The product code is escaped by
                // escapeSqlString before it goes between quotes. Without vessel management, only
                // the GROUP BY clause is passed, as the first argument instead of the second.
                if (GESTIONE_VASCHE) {
                    controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='" + escapeSqlString(prodotto) + "' GROUP BY codice_vaso ");
                } else {
                    controller2.setSearch(" GROUP BY codice_vaso ", "");
                }
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);
                stage.showAndWait();

                String codice = controller2.getCodice();                
                String descr = controller2.getDescrizione();
                Double capacita = controller2.getCapacita();
                Double residuo = controller2.getResiduo();
                Double giacenza = controller2.getGiacenza();                
                int id = controller2.getID();
                // An empty codice means the picker was closed without a choice. A vessel whose
                // codice is already in lista_1 is refused with a toast, so each vessel appears at
                // most once in the unload table.
                if (!codice.equals("")) {
                    int s = 0;
                    for (int i = 0; i < lista_1.size(); i++) {
                        if (lista_1.get(i).getColumn_codiceVasca().equals(codice)) {
                            s++;
                        }
                    }
                    if (s == 0) {
                        // New rows start with both quantities at 0 and invio false. The quantities
                        // are entered afterwards in the table and checked by the scarico handlers.
                        lista_1.add(new ColumnTablePoolCompleta(id, prodotto, "", codice, descr, giacenza, residuo, "", "", "", "", null, util.MyMathRound(0d, 3), util.MyMathRound(0d, 3), false, "", "", null, null, "", "", "", 0d, "", "", "", "", "", "", "", "", "", capacita));
                        table_vasca1.setItems(lista_1);
                    } else {
                        toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                    }
                }
            } else {
                //SE IL PRODOTTO NON E' IN LITRI O PESO CON MASSA VOLUMICA SEMPLICE
                JSONArray arrayJson = ricerca.giacenzaVino(prodotto, "", "");
                // Only the litri of the last returned record is kept. With no records, the row
                // shows a giacenza of 0.
                Double giacenza = 0d;
                for (int i = 0; i < arrayJson.length(); i++) {
                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        giacenza = rec.getDouble("litri");
                    } catch (JSONException ex) {
                        util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                    }
                }
                lista_1.add(new ColumnTablePoolCompleta(0, prodotto, "", "", "", giacenza, 0d, "", "", "", "", null, util.MyMathRound(0d, 3), util.MyMathRound(0d, 3), false, "","", null, null, "", "", "", 0d, "", "", "", "", "", "", "", "", "",0d));
                table_vasca1.setItems(lista_1);
            }

        } catch (IOException | URISyntaxException | JSONException e) {
            util.alertWindow(AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    /**
     * Adds a destination row to the load table for the product in editText_prodotto3, using the
     * same unit rule and duplicate check as btnAggiungi1. With vessel management, the picker's
     * first filter offers empty vessels plus any vessel the current unload empties completely. The
     * second filter offers vessels with residuo above zero that either hold this product and are
     * not group vessels, or are group vessels.
     */
    @FXML
    void btnAggiungi3(ActionEvent event) {
        try {
            List<Integer> id_vasca = new ArrayList<>();
            // vasche svuotate completamente dallo scarico
            for (int i = 0; i < lista_1.size(); i++) {
                double val = lista_1.get(i).getColumn_giacenza();
                double val2 = lista_1.get(i).getColumn_qtaL();
                // The doubles are compared exactly, so a vessel counts as emptied only when its
                // unload qtaL equals its giacenza. 250.0 against 250.0 qualifies; 249.999 against
                // 250.0 does not.
                if (val == val2) {
                    id_vasca.add(lista_1.get(i).getColumn_id());
                }
            }

            HashMap parameters = util.getParameters();
            boolean GESTIONE_VASCHE = (boolean) parameters.get("GESTIONE_VASCHE");            
            String prodotto = editText_prodotto3.getText().trim();
            
            String sian= ricerca.getSianAnaProdotto(prodotto);                
            String categoria = ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um = ricerca.getUMfromCategoriaProdotto(categoria);
            double massa=0;

            if (!prodotto.equals("")) {

                if (!sian.contains("#ERR")) {
                    JSONArray ar = jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");                        
                    }
                }              

                // Unlike btnAggiungi1, an empty product simply skips this block, so no picker
                // opens and no row is added.
                if ((um.toLowerCase().equals("l")) || (um.toLowerCase().equals("kg") && massa > 0d)) {

                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene(loader.load()));

                    SearchVasca controller2 = loader.getController();

                    if (GESTIONE_VASCHE) {
                        // With lista_1 holding vessel 7 (giacenza 300, qtaL 300) and vessel 9
                        // (giacenza 300, qtaL 100), src becomes " WHERE giacenza=0  OR id=7  GROUP
                        // BY codice_vaso". Vessel 7 can then be chosen as a destination even
                        // though its stored stock is not yet zero.
                        String src = " WHERE giacenza=0 ";
                        for (int i = 0; i < id_vasca.size(); i++) {
                            src += " OR id=" + id_vasca.get(i) + " ";
                        }
                        src += " GROUP BY codice_vaso";
                        controller2.setSearch(src, " WHERE (residuo>0 AND cod_tipo_vino='" + escapeSqlString(prodotto) + "'  AND flg_gruppo='0') OR (residuo>0 AND flg_gruppo='1') GROUP BY codice_vaso ");
                    } else {
                        controller2.setSearch(" GROUP BY codice_vaso ", "");
                    }                    

                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();

                    String codice = controller2.getCodice();                    
                    String descr = controller2.getDescrizione();
                    Double capacita = controller2.getCapacita();
                    Double residuo = controller2.getResiduo();
                    Double giacenza = controller2.getGiacenza();                    
                    int id = controller2.getID();

                    // Duplicates are detected by codice_vasca within lista_3 only, so the same
                    // vessel may appear once as a source and once as a destination.
                    if (!codice.equals("")) {
                        int s = 0;
                        for (int i = 0; i < lista_3.size(); i++) {
                            if (lista_3.get(i).getColumn_codiceVasca().equals(codice)) {
                                s++;
                            }
                        }
                        if (s == 0) {
                            lista_3.add(new ColumnTablePoolCompleta(id, prodotto, "", codice, descr, giacenza, residuo, "", "", "", "", null, util.MyMathRound(0d, 3), util.MyMathRound(0d, 3), false, "","", null, null, "", "", "", 0d, "", "", "", "", "", "", "", "", "",capacita));
                            table_vasca3.setItems(lista_3);
                        } else {
                            toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }
                    }
                } else {
                    //SE IL PRODOTTO NON E' IN LITRI O PESO CON MASSA VOLUMICA SEMPLICE
                    JSONArray arrayJson = ricerca.giacenzaVino(prodotto, "", "");
                    Double giacenza = 0d;
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            giacenza = rec.getDouble("litri");
                        } catch (JSONException ex) {
                            util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                        }
                    }
                    lista_3.add(new ColumnTablePoolCompleta(0, prodotto, "", "", "", giacenza, 0d, "", "", "", "", null, util.MyMathRound(0d, 3), util.MyMathRound(0d, 3), false, "","", null, null, "", "", "", 0d, "", "", "", "", "", "", "", "", "",0d));
                    table_vasca3.setItems(lista_3);
                }
            }
        } catch (IOException | URISyntaxException | JSONException e) {
            util.alertWindow(AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    /**
     * Removes the selected row from lista_1 by index; with no selection the index is -1 and
     * nothing changes. Rows already added to lista_3 are not touched, even one offered because
     * this unload emptied the vessel.
     */
    @FXML
    void btnElimina1(ActionEvent event) {
        try {
            int idriga = table_vasca1.getSelectionModel().getSelectedIndex();
            if (idriga != -1) {
                lista_1.remove(idriga);
                table_vasca1.setItems(lista_1);
            }
        } catch (Exception e) {
            util.alertWindow(AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    /**
     * Removes the selected row from lista_3 by index; a -1 index, meaning no selection, leaves the
     * list unchanged.
     */
    @FXML
    void btnElimina3(ActionEvent event) {
        try {
            int idriga = table_vasca3.getSelectionModel().getSelectedIndex();
            if (idriga != -1) {
                lista_3.remove(idriga);
                table_vasca3.setItems(lista_3);
            }
        } catch (Exception e) {
            util.alertWindow(AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }


    /**
     * Reads GESTIONE_VASCHE, KG_ROUNDUP and WBS_SHOW_LISTE_OPERAZIONI from util.getParameters. It
     * then binds the table columns to row properties by name, installs the editable cells and
     * commit handlers, resets the form and loads the operations list. Finally it attaches the
     * product-picker listeners and fills the sugar-content combos. The first exception stops the
     * remaining steps and is shown in a single alert.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {

            HashMap parameters = util.getParameters();
            GESTIONE_VASCHE = (boolean) parameters.get("GESTIONE_VASCHE");
            KG_ROUNDUP = (boolean) parameters.get("KG_ROUNDUP");
            WBS_SHOW_LISTE_OPERAZIONI = (Integer) parameters.get("WBS_SHOW_LISTE_OPERAZIONI");
         
            // PropertyValueFactory resolves each name against the row class's property or getter,
            // so these strings must match ColumnTableOperazioniCantina. A misspelled name leaves
            // the column empty rather than failing.
            checked.setCellValueFactory(new PropertyValueFactory<>("checked"));
            column_id.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_data.setCellValueFactory(new PropertyValueFactory<>("column_data"));
            column_operazione.setCellValueFactory(new PropertyValueFactory<>("column_operazione"));
            column_codicetipovino.setCellValueFactory(new PropertyValueFactory<>("column_codicetipovino"));
            column_qta.setCellValueFactory(new PropertyValueFactory<>("column_qta"));
            column_progressivo.setCellValueFactory(new PropertyValueFactory<>("column_progressivo"));

            // The checked column uses CheckBoxTableCell from vin.Class, created anew for each cell
            // the table asks for.
            checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
                @Override
                public TableCell<ColumnTableOperazioniCantina, Boolean> call(TableColumn<ColumnTableOperazioniCantina, Boolean> p) {
                    return new CheckBoxTableCell<>();
                }
            });
            //DE
            column_invio1.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
            // Both vessel tables bind to the same ColumnTablePoolCompleta property names, so the
            // handlers and salva can read rows from either table the same way.
            column_id1.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_codicevasca1.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
            column_descrvasca1.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
            column_capacita1.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));
            column_giacenzavasca1.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
            column_residuovasca1.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
            column_qtavascaKg1.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
            column_qtavascaL1.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));

            Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> cellFactoryBoolean
                = new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellBoolean();

                }
            };
            column_invio1.setCellFactory(cellFactoryBoolean);

            // Writes the new flag into the row at the edited position. insert_update later reads
            // it through getColumn_invio and stores flg_invio as 1 or 0.
            column_invio1.setOnEditCommit(t -> {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_invio(t.getNewValue());
            });

            // The load table's quantity columns use EditingCellDoubleCarico3 and the unload
            // table's use EditingCellDoubleScarico3. Each factory call returns a new cell, as
            // TableView requires, because cells are reused across rows.
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> cellFactoryCarico
                = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellDoubleCarico3("");

                }
            };

            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> cellFactoryScarico
                = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellDoubleScarico3("");

                }
            };

            // Unload columns commit through the scarico handlers. Each handler tells kilograms
            // from litres by the edited column's header text, not by which handler was called.
            column_qtavascaKg1.setCellFactory(cellFactoryScarico);            
            column_qtavascaKg1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        scaricoControlloKg(t);
                    } catch (Exception e) {

                    }
                }
            });
            
            column_qtavascaL1.setCellFactory(cellFactoryScarico);

            column_qtavascaL1.setOnEditCommit(t -> {
                try {
                    scaricoControlloL(t);
                } catch (Exception e) {

                }
            });    
            
            // The load table's columns are bound exactly like the unload table's, with the
            // capacity column bound last.
            column_invio3.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
            column_id3.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_codicevasca3.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
            column_descrvasca3.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
            column_giacenzavasca3.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
            column_residuovasca3.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
            column_qtavascaKg3.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
            column_qtavascaL3.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
            column_capacita3.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));

            column_invio3.setCellFactory(cellFactoryBoolean);

            // Same write-back for the load table; the flag reaches the vessel movements through
            // lista_3.
            column_invio3.setOnEditCommit(t -> {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_invio(t.getNewValue());
            });

            // Load columns commit through the carico handlers, which check against residuo instead
            // of giacenza.
            column_qtavascaKg3.setCellFactory(cellFactoryCarico);

            column_qtavascaKg3.setOnEditCommit(t -> {
                try {
                    caricoControlloKg(t);
                } catch (Exception e) {

                }
            });

            column_qtavascaL3.setCellFactory(cellFactoryCarico);

            column_qtavascaL3.setOnEditCommit(t -> {
                try {
                    caricoControlloL(t);
                } catch (Exception e) {

                }
            });
            
            //IMPOSTO DATA ATTUALE
            dtp_data.setValue(LocalDate.now());

            //NASCONDE LE COLONNE SE NELLE IMPOSTAZIONI VIENE SPENTA LA GESTIONE VASCHE
            if (!GESTIONE_VASCHE) {
                // Without vessel management, the stock and residual columns of both tables are
                // hidden, matching the handlers that skip their limits in that case.
                column_giacenzavasca1.setVisible(false);                
                column_giacenzavasca3.setVisible(false);
                column_residuovasca1.setVisible(false);                
                column_residuovasca3.setVisible(false);
            }

            // The reset runs before the text listeners below are attached, so clearing the fields
            // here cannot open a picker. Later resets set the fields to empty text, which the
            // listeners ignore.
            editText_prodotto1.setEditable(true);
            editText_prodotto2.setEditable(true);
            editText_prodotto3.setEditable(true);
            this.clearCampi();
            this.resetta();
            this.refreshLista();

            // Opens the product picker as soon as the field's text becomes a single character,
            // which is normally the first key typed into an empty field, and pre-filters the
            // picker with that character. A chosen code is written back and the field is locked.
            // Closing without a choice empties and unlocks the field. Writing the code fires this
            // listener again, but a code longer than one character does not reopen the picker.
            editText_prodotto1.textProperty().addListener((observable, oldValue, newValue) -> {
                try {
                    if (!newValue.equals("")) {
                        if (newValue.length() == 1) {
                            String prodotto = editText_prodotto1.getText().trim(); 
                            
                            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
                            Stage stage = new Stage();
                            stage.setMaximized(false);
                            stage.setTitle("Prodotto");
                            stage.setScene(new Scene(loader.load()));

                            SearchProdottoController controller = loader.getController();
                            // Both branches pass the same set of sian_cat_prodotto values, only
                            // listed in a different order. Each also passes the same conditions on
                            // sian_atto_certificato and sian_cod_stato_fisico and the third
                            // argument >0.
                            if (GESTIONE_VASCHE) {                                
                                controller.setSearch(prodotto, " AND  ((CAST(sian_cat_prodotto AS UNSIGNED)=1)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=2)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=3)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=4)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=7)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=8)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=9)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=10)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=12)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=41)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=13)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=14)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=15)  OR ((CAST(sian_cat_prodotto AS UNSIGNED)>=19) AND (CAST(sian_cat_prodotto AS UNSIGNED)<=31))  ) AND (CAST(sian_atto_certificato AS UNSIGNED)<>2) AND (sian_cod_stato_fisico='1' OR sian_cod_stato_fisico='') ", ">0");
                            } else {                                
                                controller.setSearch(prodotto, " AND  ((CAST(sian_cat_prodotto AS UNSIGNED)=1)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=2)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=3)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=4)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=7)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=8)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=9)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=41)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=10)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=12)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=13)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=14)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=15)  OR ((CAST(sian_cat_prodotto AS UNSIGNED)>=19) AND (CAST(sian_cat_prodotto AS UNSIGNED)<=31))  ) AND (CAST(sian_atto_certificato AS UNSIGNED)<>2) AND (sian_cod_stato_fisico='1' OR sian_cod_stato_fisico='') ", ">0");
                            }                            
                            stage.initModality(Modality.APPLICATION_MODAL);
                            stage.setResizable(false);
                            stage.showAndWait();

                            String codice = controller.getCodice();                            
                            String descr = controller.getDesString();
                            String attoCert = controller.getAttoCert();
                            String statofisico = controller.getStatoFisico();
                            String anno = controller.getAnno();
                            String categoria = controller.getCategoriaProd();
                            double capacita = controller.getCapacita();
                            String id = controller.getID();
                            
                            // An empty codice means the picker closed without a choice; the field
                            // is then emptied, which does not reopen the picker because empty text
                            // is ignored.
                            if (!codice.equals("")) {
                                editText_prodotto1.setText(codice);
                                editText_prodotto1.setEditable(false);
                                editText_prodottodescr1.setText(descr);
                            } else {
                                editText_prodotto1.setText("");
                                editText_prodotto1.setEditable(true);
                                editText_prodottodescr1.setText("");
                            }
                            stage.close();
                        }
                    }
                } catch (Exception ex) {
                    util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                }
            });

            // The picker for the second product offers only sian_cat_prodotto values 120, 121 and
            // 122. It adds no condition on certificate or physical state and passes an empty third
            // argument.
            editText_prodotto2.textProperty().addListener((observable, oldValue, newValue) -> {
                try {
                    if (!newValue.equals("")) {
                        if (newValue.length() == 1) {
                            String prodotto = editText_prodotto2.getText().trim();
                            
                            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
                            Stage stage = new Stage();
                            stage.setMaximized(false);
                            stage.setTitle("Prodotto");
                            stage.setScene(new Scene(loader.load()));

                            SearchProdottoController controller = loader.getController();
                            controller.setSearch(prodotto, " AND  ((CAST(sian_cat_prodotto AS UNSIGNED)=120)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=121)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=122)  ) ", "");
                            stage.initModality(Modality.APPLICATION_MODAL);
                            stage.setResizable(false);
                            stage.showAndWait();

                            String codice = controller.getCodice();                            
                            String descr = controller.getDesString();
                            String attoCert = controller.getAttoCert();
                            String statofisico = controller.getStatoFisico();
                            String anno = controller.getAnno();
                            String categoria = controller.getCategoriaProd();
                            double capacita = controller.getCapacita();
                            String id = controller.getID();
                            
                            if (!codice.equals("")) {
                                editText_prodotto2.setText(codice);
                                editText_prodotto2.setEditable(false);
                                editText_prodottodescr2.setText(descr);
                            } else {
                                editText_prodotto2.setText("");
                                editText_prodotto2.setEditable(true);
                                editText_prodottodescr2.setText("");
                            }
                            stage.close();
                        }
                    }
                } catch (Exception ex) {
                    util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                }
            });
            
            // Uses the same category set and conditions as the unload picker, whatever the vessel
            // setting, but passes an empty third argument instead of >0.
            editText_prodotto3.textProperty().addListener((observable, oldValue, newValue) -> {
                try {
                    if (!newValue.equals("")) {
                        if (newValue.length() == 1) {

                            String prodotto = editText_prodotto3.getText().trim();                            

                            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
                            Stage stage = new Stage();
                            stage.setMaximized(false);
                            stage.setTitle("Prodotto");
                            stage.setScene(new Scene(loader.load()));

                            SearchProdottoController controller = loader.getController();
                            controller.setSearch(prodotto, " AND  ((CAST(sian_cat_prodotto AS UNSIGNED)=1)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=2)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=3)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=4)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=7)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=8)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=9)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=10)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=41)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=12)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=13)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=14)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=15)  OR ((CAST(sian_cat_prodotto AS UNSIGNED)>=19) AND (CAST(sian_cat_prodotto AS UNSIGNED)<=31))  ) AND (CAST(sian_atto_certificato AS UNSIGNED)<>2) AND (sian_cod_stato_fisico='1' OR sian_cod_stato_fisico='') ", "");

                            stage.initModality(Modality.APPLICATION_MODAL);
                            stage.setResizable(false);
                            stage.showAndWait();

                            String codice = controller.getCodice();                            
                            String descr = controller.getDesString();
                            String attoCert = controller.getAttoCert();
                            String statofisico = controller.getStatoFisico();
                            String anno = controller.getAnno();
                            String categoria = controller.getCategoriaProd();
                            double capacita = controller.getCapacita();
                            String id = controller.getID();
                            
                            if (!codice.equals("")) {
                                editText_prodotto3.setText(codice);
                                editText_prodotto3.setEditable(false);
                                editText_prodottodescr3.setText(descr);
                            } else {
                                editText_prodotto3.setText("");
                                editText_prodotto3.setEditable(true);
                                editText_prodottodescr3.setText("");
                            }
                            stage.close();
                        }
                    }
                } catch (Exception ex) {
                    util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                }
            });
            
            // The combos are filled after resetta, so resetta's selectFirst calls above ran on
            // still-empty combos. riempiComboBoxTenoreZucchero selects the null first entry
            // itself.
            riempiComboBoxTenoreZucchero();

        } catch (Exception ex) {
            util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    }

    /**
     * Loads every row of sian_t_tenore_zuccheri into one shared list, preceded by a null entry,
     * and binds it to both combos, each starting on that null entry. On a server error, the combos
     * keep their previous items and the error text is shown.
     */
    private void riempiComboBoxTenoreZucchero() {
        try {
            List<String> strSQL = new ArrayList<>();
            List<String> tipoSQL = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
            lastID.add(false);
            strSQL.add("SELECT * FROM sian_t_tenore_zuccheri");
            tipoSQL.add("select");
            String strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                lista_cmbx_tenorezucchero.clear();
                // The leading null gives both combos a "no sugar content" choice, which salva
                // turns into an empty code.
                lista_cmbx_tenorezucchero.add(null);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_cmbx_tenorezucchero.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
                }
                cmbx_tenorezucchero1.setItems(lista_cmbx_tenorezucchero);
                cmbx_tenorezucchero1.getSelectionModel().selectFirst();
                cmbx_tenorezucchero3.setItems(lista_cmbx_tenorezucchero);
                cmbx_tenorezucchero3.getSelectionModel().selectFirst();
            } else {
                util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
            }
        } catch (JSONException ex) {
            util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    }

    /**
     * Prepares a value for a single-quoted SQL literal. Backslashes are doubled first and then
     * each quote is doubled, so a'b\c becomes a''b\\c. Null gives an empty string. It is applied
     * to the product code in the vessel filters.
     */
    private static String escapeSqlString(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Hides the sian checkbox and its label and resets the checkbox to text 0, unselected. The
     * text must stay a whole number because insert_update parses it with Integer.parseInt. A value
     * of 0 means no linked sian id, so no update statement is added.
     */
    public void clearCampi(){
        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        check_idSian.setText("0");
        check_idSian.setSelected(false);
    } 
    
    /**
     * Validates the form, creates the external documents for the unload and the load, and then
     * calls insert_update to write the operation. Quantities are totals over the vessel rows. The
     * blocking checks are an empty product and, for the load product, an empty sian_pratiche_eno.
     * Nothing happens when the server status reply is not STARTED. A failed document step deletes
     * the documents already listed in docsMX and returns without writing.
     */
    public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {

        // Cleared on every save so a confirmation given in an earlier attempt cannot carry over.
        controlIfChangeDate = false;
        
        String prodotto1 = "";
        String prodotto2 = "";
        String prodotto3 = "";
        String prodotto4 = "";
        String titoloalcoltot1 = "";
        String titoloalcolpot1 = "";
        String titoloalcoleff1 = "";
        String tenore_zucchero1 = "";
        String tenore_zucchero3= "";
        String titoloalcoltot2 = "";
        String titoloalcoltot3 = "";
        String titoloalcolpot2 = "";
        String titoloalcolpot3 = "";
        String titoloalcoleff3 = "";
        String perc_igp1 = "";
        String perc_igp2 = "";
        String perc_igp3 = "";
        String note = "";
        String data_operazione = "";
        String temp_double = "";
        double qtaL1 = 0;
        double qtaKg1 = 0;
        double qtaL3 = 0;
        double qtaKg3 = 0;

        prodotto1 = editText_prodotto1.getText().trim();        
        prodotto2 = editText_prodotto2.getText().trim();
        prodotto3 = editText_prodotto3.getText().trim();
        note = txtArea_note.getText().trim();
        //Titoli
        titoloalcoleff1 = editText_titoloalcoleff1.getText().trim();
        titoloalcoltot1 = editText_titoloalcoltot1.getText().trim();
        titoloalcolpot1 = editText_titoloalcolpot1.getText().trim();
        titoloalcoltot3 = editText_titoloalcoltot3.getText().trim();
        titoloalcolpot3 = editText_titoloalcolpot3.getText().trim();
        titoloalcoleff3 = editText_titoloalcoleff3.getText().trim();
                                
        // A null selection, which is the first combo entry, leaves the sugar code empty.
        CodiceDescrizione selectedTenore1 = cmbx_tenorezucchero1.getSelectionModel().getSelectedItem();
        if(selectedTenore1 != null){
            tenore_zucchero1 = selectedTenore1.getCodice();
        }

        CodiceDescrizione selectedTenore3 = cmbx_tenorezucchero3.getSelectionModel().getSelectedItem();
        if(selectedTenore3 != null){
            tenore_zucchero3 = selectedTenore3.getCodice();
        }
        
        // Totals run over all rows. Two unload vessels with 120 kg / 100 L and 60 kg / 50 L give
        // qtaKg1 180 and qtaL1 150. The totals go into the movement rows and the document
        // quantities, while insert_update writes each vessel's own litres separately.
        for (int i = 0; i < lista_1.size(); i++) {
            qtaKg1 += lista_1.get(i).getColumn_qtaKg();
            qtaL1 += lista_1.get(i).getColumn_qtaL();
        }
        
        for (int i = 0; i < lista_3.size(); i++) {
            qtaKg3 += lista_3.get(i).getColumn_qtaKg();
            qtaL3 += lista_3.get(i).getColumn_qtaL(); 
        }
        
        // A cleared date picker leaves data_operazione as an empty string, and that string is
        // passed on as it is.
        LocalDate dat = dtp_data.getValue();
        if (dat != null) {
            data_operazione = dat.toString();
        }

        //CONTROLLO SE CAMPI SONO VUOTI
        String[] campi_vuoti = new String[20];
        // Messages are stored in order from slot 0. At most four can be set, well within the 20
        // slots, and the alert later skips the null slots.
        int count = 0;

        if (prodotto1.equals("")) {
            campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante ";
            count += 1;
        }
        if (prodotto2.equals("")) {
            campi_vuoti[count] = "(Prodotto (cloruro,solfato)) Campo bloccante ";
            count += 1;
        }
        if (prodotto3.equals("")) {
            campi_vuoti[count] = "(Prodotto Carico) Campo bloccante ";
            count += 1;
        }else{
            // The load product's registry entry must carry sian_pratiche_eno, and the value of the
            // last returned record decides. A reply with no records leaves the value empty and
            // blocks the save.
            String sian = ricerca.getSianAnaProdotto(prodotto3);
            JSONArray ret = jsonUtil.strJsonToJSONArray(sian);
            String pratiche_enologiche="";
             for (int i = 0; i < ret.length(); i++) {
                JSONObject obj = ret.getJSONObject(i);
                pratiche_enologiche = obj.getString("sian_pratiche_eno");
             }
            if(pratiche_enologiche.equals("")){
             campi_vuoti[count] = "(Pratiche Enologiche Carico) Campo bloccante";
                count += 1;
            }
        }                 
        HashMap parameters= util.getParameters();
        String collegamento_mexal = parameters.get("MEXAL_COLLEGAMENTO").toString(); 
        String collegamento_mexal_prodotto_conf = parameters.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String collegamento_mexal_produzione = parameters.get("MEXAL_PRODUZIONE").toString();
        
        // While editing, the confirmation is asked only when the sian checkbox is not ticked and
        // util.checkIFSameDate reports that the date differs from the stored one. Typing PROCEDI,
        // ignoring surrounding spaces, sets controlIfChangeDate, so insert_update clears the
        // operation's sian link. Cancelling or typing anything else keeps the link with today's
        // date, and the save still goes on.
        if (flag_modifica) {
            boolean trap = check_idSian.isSelected();
            boolean dater = util.checkIFSameDate(idRowSelected, data_operazione);
            if (trap == false && dater == false) {
                TextInputDialog dialogim = new TextInputDialog("");
                dialogim.setTitle("SICUREZZA");
                dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                dialogim.setContentText("Password (PROCEDI):");
                Optional<String> resultim = dialogim.showAndWait();
                if (resultim.isPresent()) {
                    if (resultim.get().trim().trim().equals("PROCEDI")) {                        
                        controlIfChangeDate = true;
                    }
                }
            }
        }
        
        // Any blocking message stops the save before any document is created; the messages are
        // shown together, one per line.
        if (campi_vuoti[0] != null) {
            StringBuilder builder = new StringBuilder();
            for (String s : campi_vuoti) {
                if (s != null) {
                    builder.append(s + "\r\n");
                }
            }
            util.alertWindow(AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
        } else {
           String ret="";
           String resulT="";
           // Recreated for this attempt, so the rollbacks and insert_update see only documents
           // created by this save.
           docsMX = new ArrayList<>();
           
           List<String> prodotto = new ArrayList<>();
           List<Double> qta = new ArrayList<>();
           List<String> lotto = new ArrayList<>();
           List<Double> lotto_qta = new ArrayList<>();
           // The server must answer the status request with exactly STARTED; any other reply shows
           // an error, and nothing is created or written.
           String shakeron=sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "mdsZAPPER#@STATUS");           
           if(shakeron.equals("STARTED")){
               
             prodotto.clear();
             qta.clear();
             lotto.clear();
             lotto_qta.clear();
    
             // The article check on sk1Comm returns either an error text containing #ERR: or a
             // number. A positive number adds the product to the document request, while zero
             // leaves the list empty so no unload document is created. A reply that is neither an
             // error nor a number throws NumberFormatException out of salva.
             resulT= sk1Comm.checkArtMexal(prodotto1);
             if(resulT.contains("#ERR:")){
                util.alertWindow(AlertType.ERROR, "ERRORE:", "", resulT.toString());  
                 return;
             }else{
                int collegato = Integer.parseInt(resulT);
                if(collegato>0){
                 prodotto.add(prodotto1);
                 qta.add(qtaKg1);
                 lotto.add("");
                 lotto_qta.add(0d);
                }
            
               if(prodotto.size()>0){
                 // The unload document gets the total qtaKg1, empty lot data, the SL/SCA/DENT
                 // codes and idRowSelected, which is 0 for a new operation. A reply containing
                 // #ERR is a failure; any other reply is the document key and is appended to
                 // docsMX.
                 ret=sk1Comm.SLCLCreate(data_operazione, qta, prodotto,"SL","SCA","DENT",lotto,lotto_qta,idRowSelected);
                 if(ret.contains("#ERR")){
                     // Rollback: each key in docsMX is split on |, serie and numero are parsed as
                     // doubles and floored (3.0 becomes 3), and the yyyyMMdd part is rebuilt as
                     // yyyy-MM-dd before the document is deleted.
                     for (int i = 0; i < docsMX.size(); i++) {
                        String[] sigla=new String[1];
                        int[] serie=new int[1];
                        int[] numero=new int[1];
                        String[] data=new String[1];
                        String[] cliente=new String[1];
                         
                        String[] parts = docsMX.get(i).split("\\|");
                        sigla[0]=parts[0];                     
                        serie[0]=(int)Math.floor(Double.parseDouble(parts[1]));
                        numero[0]=(int)Math.floor(Double.parseDouble(parts[2]));         
                        String anno=parts[3].substring(0, 4);
                        String mese=parts[3].substring(4, 6);
                        String gg=parts[3].substring(6, 8);
                        data[0]=anno+"-"+mese+"-"+gg;
                        cliente[0]="";
                        sk1Comm.deleteDocMexal(sigla, serie, numero, data, cliente);
                     }

                  // A reply that mentions Documento gets an extra instruction to close the
                  // document left open and confirm the operation again.
                  if(ret.contains("Documento")){
                   util.alertWindow(AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS" );                                   
                  }else{
                   util.alertWindow(AlertType.ERROR, "ERRORE", "", ret);                                     
                  }
                  return;
                 }else{
                   docsMX.add(ret);
                 }                                           
               }
            }
            //---------------
            prodotto.clear();
            qta.clear();
            lotto.clear();
            lotto_qta.clear();
            
            // The load side repeats the check for the third product. On failure, the unload
            // document created above is deleted before returning, so nothing from this save is
            // written to the database.
            resulT= sk1Comm.checkArtMexal(prodotto3);
            if(resulT.contains("#ERR:")){
                for (int i = 0; i < docsMX.size(); i++) {
                    String[] parts = docsMX.get(i).split("\\|");
                    sk1Comm.deleteDocMexal(new String[]{parts[0]}, new int[]{(int)Math.floor(Double.parseDouble(parts[1]))}, new int[]{(int)Math.floor(Double.parseDouble(parts[2]))},
                            new String[]{parts[3].substring(0, 4)+"-"+parts[3].substring(4, 6)+"-"+parts[3].substring(6, 8)}, new String[]{""});
                }
                util.alertWindow(AlertType.ERROR, "ERRORE:", "", resulT.toString());  
                 return;
            }else{
              int collegato = Integer.parseInt(resulT);
              if(collegato>0){
                  prodotto.add(prodotto3);
                  qta.add(qtaKg3);
                  lotto.add("");
                  lotto_qta.add(0d);
              }
              if(prodotto.size()>0){
                 // The load document uses CL/CAR where the unload used SL/SCA, keeps the DENT tag
                 // and uses the total qtaKg3. Its key is added to docsMX after the unload's.
                 ret=sk1Comm.SLCLCreate(data_operazione, qta, prodotto,"CL","CAR","DENT",lotto,lotto_qta,idRowSelected);
                 if(ret.contains("#ERR")){
                  for (int i = 0; i < docsMX.size(); i++) {
                        String[] sigla=new String[1];
                        int[] serie=new int[1];
                        int[] numero=new int[1];
                        String[] data=new String[1];
                        String[] cliente=new String[1];
                         
                        String[] parts = docsMX.get(i).split("\\|");
                        sigla[0]=parts[0];                     
                        serie[0]=(int)Math.floor(Double.parseDouble(parts[1]));
                        numero[0]=(int)Math.floor(Double.parseDouble(parts[2]));         
                        String anno=parts[3].substring(0, 4);
                        String mese=parts[3].substring(4, 6);
                        String gg=parts[3].substring(6, 8);
                        data[0]=anno+"-"+mese+"-"+gg;
                        cliente[0]="";
                        sk1Comm.deleteDocMexal(sigla, serie, numero, data, cliente);
                     }                
                 
                  if(ret.contains("Documento")){
                   util.alertWindow(AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS" );                                   
                  }else{
                   util.alertWindow(AlertType.ERROR, "ERRORE", "", ret);                                     
                  }
                  return;
                 }else{
                     docsMX.add(ret);
                 }                
              }
            }
            //---------------                   
                insert_update(data_operazione, 
                              prodotto1,prodotto2,prodotto3,
                              qtaKg1,
                              qtaL1,
                              perc_igp1,titoloalcoltot1,titoloalcolpot1,titoloalcoleff1,tenore_zucchero1,
                              qtaKg3,
                              qtaL3,
                              perc_igp3,titoloalcoltot3,titoloalcolpot3,titoloalcoleff3,tenore_zucchero3,
                              note);
           }else{
               util.alertWindow(AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
           }
        }
    }

    /**
     * Clears every input field and both vessel tables, and returns to a new-operation state:
     * flag_modifica false, idRowSelected 0, today's date and the empty sugar entry. It leaves the
     * product fields' editable state and the sian checkbox as they are; callers handle those
     * through setEditable and clearCampi.
     */
    public void resetta() {
        txtArea_note.setText("");
        editText_prodotto1.setText("");
        editText_prodotto2.setText("");        
        editText_prodotto3.setText("");
        editText_prodottodescr1.setText("");        
        editText_prodottodescr2.setText("");
        editText_prodottodescr3.setText("");
        editText_percigp1.setText("");
        editText_percigp3.setText("");
        editText_titoloalcolpot1.setText("");
        editText_titoloalcoltot1.setText("");
        editText_titoloalcoleff1.setText("");        
        editText_titoloalcolpot3.setText("");
        editText_titoloalcoltot3.setText("");
        editText_titoloalcoleff3.setText("");
        flag_modifica = false;
        dtp_data.setValue(LocalDate.now());
        cmbx_tenorezucchero1.getSelectionModel().selectFirst();
        cmbx_tenorezucchero3.getSelectionModel().selectFirst();
        //Clear all tables
        table_vasca3.getItems().clear();
        // Clearing getItems empties the list the table is bound to, which is lista_1 once any row
        // has been added. That is why modifica can refill lista_1 right after calling resetta.
        table_vasca1.getItems().clear();
        idRowSelected = 0;
    }

    
    /**
     * Loads operation rowID into the form with two queries. The first reads its invio_sian id and
     * date for the sian checkbox. The second joins c_operazioni, c_movimenti, the product registry
     * and the sugar table, giving one row per movement. Each movement fills the section matching
     * its tipo_mov and prod_stato, and movements with vessels also rebuild the vessel rows.
     * flag_modifica is set only after every row is read.
     */
    public void modifica(int rowID) throws IOException, JSONException, FileNotFoundException, URISyntaxException {
        
        HashMap parameters= util.getParameters();
        String collegamento_mexal=parameters.get("MEXAL_COLLEGAMENTO").toString();
        String collegamento_mexal_prodotto_conf = parameters.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String collegamento_mexal_produzione = parameters.get("MEXAL_PRODUZIONE").toString();
        boolean GESTIONE_VASCHE = (boolean) parameters.get("GESTIONE_VASCHE");
        
        // resetta also sets idRowSelected to 0, which is why the id is stored again right after
        // it.
        this.resetta();
        
        idRowSelected = rowID;
        
        int id_mov = 0;
        
        List<String> tipoSQL = new ArrayList<String>();
        List<String> strSQL = new ArrayList<String>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
        List<Boolean> lastID = new ArrayList<Boolean>();
        String jsonRequest = "";
        String data_select = "";

        String[][] tipo_ins = null;
        String[][] valore = null;
        String ente_cert_vecchio = "";
        String ente_cert = "";
        
        lastID.add(false);
        String data_ido_vecchio = "";
        int id_sian = 0;
        String data_sian = "";
        lastID.add(false);
        tipoSQL.add("select");
        // The IF turns a zero date into null, so an operation without a real send date does not
        // report one.
        strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data "
                + "FROM c_operazioni WHERE id=" + idRowSelected + "");

        jsonRequest = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + jsonRequest);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec = arrayJson.getJSONObject(i);
                id_sian = rec.getInt("invio_sian_id");
                data_sian = rec.getString("invio_sian_data");
            }
            // The checkbox shows the linked id as its text and is ticked only when a send date is
            // present: not empty, not 0000-00-00 and not the text null. With no linked id, it is
            // hidden and reset to 0, matching clearCampi.
            if (id_sian > 0) {
                label_Sian.setVisible(true);
                check_idSian.setVisible(true);
                check_idSian.setText(id_sian + "");
                if (!data_sian.equals("")) {
                    if (!data_sian.equals("0000-00-00")) {
                        if (data_sian.equals("null")) {                            
                            check_idSian.setSelected(false);
                        } else {
                            check_idSian.setSelected(true);
                        }
                    } else {                        
                        check_idSian.setSelected(false);
                    }
                } else {                    
                    check_idSian.setSelected(false);
                }
            } else {
                
                check_idSian.setSelected(false);                
                check_idSian.setText("0");
                label_Sian.setVisible(false);
                check_idSian.setVisible(false);
            }
            tipoSQL = new ArrayList<String>();
            strSQL = new ArrayList<String>();
            lenghtBidimensionalArray = new ArrayList<Integer>();
            lastID = new ArrayList<Boolean>();
            lastID.add(false);
            tipoSQL.add("select");
            // The company filters sit on the registry alias z in the WHERE clause. A movement
            // whose product has no matching registry row for these keys is therefore dropped from
            // the result, even though the join is a LEFT JOIN.
            strSQL.add("SELECT k.DESCRIZIONE AS descr_tenore_zucchero,"
                    +"z.sian_atto_certificato,"
                    +"b.cod_prod_mx,"
                    +"a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,a.cod_esonero_deroga,"
                    +"b.tenore_zucchero,"    
                    + "z.sian_massa_volumica,"
                    + "b.perc_igp,"
                    + "b.titolo_alcol_tot,"
                    + "b.titolo_alcol_pot,"
                    + "b.titolo_alcol_eff,"
                    + "a.invio_sian_operazione,"
                    + "a.note,z.descrizione,"
                    + "b.cod_stato_fisico,"
                    + "z.codice,"
                    + "b.id,"
                    + "b.tipo_mov,"
                    + "b.cod_tipo_vino,"
                    + "b.data_ido,"
                    + "b.ente_cert,"
                    + "b.num_prot_ido,"
                    + "b.litri,"
                    + "b.qta,"
                    + "b.prod_stato,"
                    + "a.cod_oper,"
                    + "a.data_oper,"
                    + "b.confez,"
                    + "b.volume "
                    + "FROM c_operazioni AS a "
                    + "LEFT JOIN c_movimenti AS b ON b.id_oper=a.id "
                    + "LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf "
                    + "LEFT JOIN sian_t_tenore_zuccheri AS k ON k.CODICE=b.tenore_zucchero "
                    + "WHERE a.id=" + idRowSelected + " AND z.azienda='" + GLOBAL_AZIENDA + "' AND z.sotto_az='" + GLOBAL_SOTTOAZZ + "' AND z.icqrf='" + GLOBAL_ICQRF + "' AND z.cod_committente='"+GLOBAL_CODCOMM+"'");

            jsonRequest = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + jsonRequest);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson1 = jsonUtil.strJsonToJSONArray(data_select);
                String tipo_mov = "";
                String cod_stato_fisico = "";
                String num_prot = "";
                id_mov = 0;
                String prodotto = "";
                String tipovino_car = "";
                String prod_stato = "";
                String descrizione = "";
                String percigp = "";
                String titolo_alcol_tot = "";
                String titolo_alcol_pot = "";
                String titolo_alcol_eff = "";
                String data_ido = "";
                String note = "";
                String prodottoMexal = "";
                double qta_mov = 0;
                double litri = 0;
                String prodottoS = "";
                String esonero_deroga="";
                String tenore_zucchero="";
                String descr_tenore_zucchero="";
                String prodottodescr="";
                String data_documento_giust="";
                String num_doc_giust="";
                String cod_prod_mx="";
                String atto_cert = "";
                String data_oper="";
                
                double massa=0;
                
                int ls = 0;
                // Each row also sets the note and the date picker below; every row belongs to the
                // same operation, so they carry the same values.
                for (int i = 0; i < arrayJson1.length(); i++) {
                    try {
                        JSONObject rec = arrayJson1.getJSONObject(i);

                        tipo_mov = rec.getString("tipo_mov");
                        prod_stato = rec.getString("prod_stato");
                        descrizione = rec.getString("descrizione");
                        cod_prod_mx = rec.getString("cod_prod_mx");
                        descr_tenore_zucchero = rec.getString("descr_tenore_zucchero");
                        percigp = rec.getString("perc_igp");
                        qta_mov = rec.getDouble("qta");
                        litri = rec.getDouble("litri");                        
                        titolo_alcol_pot = rec.getString("titolo_alcol_pot");
                        titolo_alcol_tot = rec.getString("titolo_alcol_tot");
                        titolo_alcol_eff =rec.getString("titolo_alcol_eff");
                        id_mov = rec.getInt("id");
                        atto_cert =rec.getString("sian_atto_certificato");
                        num_prot = rec.getString("num_prot_ido");
                        ente_cert = rec.getString("ente_cert");
                        // replace("null", "") turns a null column, read as the text null, into an
                        // empty string.
                        data_ido = rec.getString("data_ido").replace("null", "");
                        data_oper = rec.getString("data_oper");
                        percigp = rec.getString("perc_igp");
                        prodotto = rec.getString("cod_tipo_vino");                        
                        prodottodescr = rec.getString("descrizione");
                        massa = rec.getDouble("sian_massa_volumica");
                        tenore_zucchero = rec.getString("tenore_zucchero");
                        esonero_deroga = rec.getString("cod_esonero_deroga");
                        data_documento_giust = rec.getString("data_doc_giustificativo").replace("null", "");
                        num_doc_giust = rec.getString("numero_doc_giustificativo").replace("null", "");
                        note = rec.getString("note").replace("null", "");
                       
                        // S with B marks the unload movement, whose quantities are stored
                        // negative. qta_mov is flipped to positive here for display and for the
                        // stock adjustment below.
                        if (tipo_mov.equals("S") && prod_stato.equals("B")) {
                            qta_mov = qta_mov * -1;                                                 
                            editText_prodotto1.setText(prodotto);
                            editText_prodottodescr1.setText(descrizione);
                            editText_percigp1.setText(percigp);
                            editText_titoloalcolpot1.setText(titolo_alcol_pot);
                            editText_titoloalcoltot1.setText(titolo_alcol_tot);
                            editText_titoloalcoleff1.setText(titolo_alcol_eff);
                            if(tenore_zucchero.equals("")){
                              cmbx_tenorezucchero1.getSelectionModel().selectFirst();                                
                            }else{
                              cmbx_tenorezucchero1.getSelectionModel().select(new CodiceDescrizione(tenore_zucchero, descr_tenore_zucchero));    
                            }                           
                            tipoSQL = new ArrayList<String>();
                            strSQL = new ArrayList<String>();
                            lastID = new ArrayList<Boolean>();
                            lastID.add(false);
                            // Lists the vessels touched by this movement, with their
                            // flg_invio_sian and qta_mov, grouped to one row per vessel within the
                            // company keys.
                            strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov "
                                    + "FROM gen_vasi_vinari_ana AS a "
                                    + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso "
                                    + "WHERE b.id_mov=" + id_mov + " "
                                    + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                            tipoSQL.add("select");
                            String strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
                            if (!data_select.contains("#ERR:")) {
                                double qta = 0;
                                JSONArray arrayo = jsonUtil.strJsonToJSONArray(data_select);
                                if (arrayo.length() > 0) {
                                    for (int k = 0; k < arrayo.length(); k++) {
                                        try {
                                            JSONObject recr = arrayo.getJSONObject(k);
                                            // An unload's vessel quantities are stored negative;
                                            // flipping gives the litres shown in the row, so -150
                                            // becomes 150.
                                            qta = recr.getDouble("qta_mov") * -1;
                                            int id = recr.getInt("id");
                                            JSONArray array = null;
                                            // Reads the vessel's current giacenza and residuo,
                                            // filtered by product when vessel management is on,
                                            // rounded to 3 and 2 decimals. With no result, both
                                            // stay 0.
                                            if (GESTIONE_VASCHE) {
                                               array = ricerca.giacenzaVasi("", " WHERE cod_tipo_vino='" + escapeSqlString(prodotto) + "' AND id=" + id + " GROUP BY id ");
                                            } else {
                                               array = ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                            }
                                            double capacita = recr.getDouble("capacita");
                                            double giacenza = 0;
                                            double residuo = 0;
                                            for (int j = 0; j < array.length(); j++) {
                                                 JSONObject recd = array.getJSONObject(j);
                                                 giacenza = util.MyMathRound(recd.getDouble("giacenza"),3);
                                                 residuo = util.MyMathRound(recd.getDouble("residuo"),2);
                                            }
                                            boolean relbool=false;
                                            if(recr.getInt("flg_invio_sian")==1){
                                              relbool=true;
                                            }
                                            double kg=0;
                                            // kg is derived only for products in kg with densities
                                            // strictly between 0 and 99. Otherwise kg equals
                                            // litres, matching the entry handlers.
                                            String umProd = ricerca.getUMfromCategoriaProdotto(ricerca.getCategoriaProdottofromProdotto(prodotto));
                                            if(umProd.toLowerCase().equals("kg") && massa>0 && massa<99){
                                                kg=util.MyMathRound(qta*massa, 3);
                                            }else{
                                                kg=qta;
                                            }
                                            double qtaLitri=qta;

                                            // KG_ROUNDUP is read again from the parameters for
                                            // each vessel, into a local that hides the field of
                                            // the same name.
                                            boolean KG_ROUNDUP = (boolean) parameters.get("KG_ROUNDUP");
                                            
                                            if(KG_ROUNDUP){
                                                kg=util.RoundUpCeiling(kg); 
                                            }          
                                            lista_1.add(new ColumnTablePoolCompleta(id, prodotto,prodottodescr,recr.getString("codice_vaso"), recr.getString("descr_vaso"), giacenza, residuo, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, util.MyMathRound(qtaLitri, 3), util.MyMathRound(kg, 3), relbool, "", "", null, null, cod_prod_mx, "", "",0d, "", "", "", "", "", "", "", "", "",capacita));                                            
                                        } catch (JSONException ex) {
                                            util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                                            return;
                                        }
                                    }
                                } else {
                                    //SCALO GIACENZA LITRI
                                    JSONArray ar = ricerca.giacenzaVino(prodotto, "", "");
                                    // Without vessel rows, the stock is shown as it was before
                                    // this unload. With current litri 500 and a flipped qta_mov of
                                    // 100, giacenza_back is 600. Only the last returned record's
                                    // litri is used.
                                    double giacenza_back = 0;
                                    for (int j = 0; j < ar.length(); j++) {
                                        JSONObject obj = ar.getJSONObject(j);
                                        giacenza_back = util.MyMathRound(obj.getDouble("litri") + qta_mov, 3);
                                    }
                                    
                                    // This row takes id_mov as its id, and its litre column shows
                                    // the stored litri flipped to positive.
                                    lista_1.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr, "", "", giacenza_back, 0d, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, util.MyMathRound(litri * -1, 3), util.MyMathRound(qta_mov,3), false, "", "", null, null, cod_prod_mx, "", "",0d, "", "", "", "", "", "", "", "", "",0d));                                                
                                }
                            }
                            table_vasca1.setItems(lista_1);
                        } else if (tipo_mov.equals("C") && prod_stato.equals("I1")) {

                            // C with I1 is the zero-quantity movement of the second product; only
                            // its code and description are restored.
                            editText_prodotto2.setText(prodotto);
                            editText_prodottodescr2.setText(descrizione);

                        } else if (tipo_mov.equals("C") && prod_stato.equals("F")) {

                            // C with F is the load movement; its quantities are stored positive,
                            // so no sign change is needed for this section.
                            editText_prodotto3.setText(prodotto);
                            editText_prodottodescr3.setText(descrizione);
                            editText_titoloalcolpot3.setText(titolo_alcol_pot);
                            editText_titoloalcoltot3.setText(titolo_alcol_tot);
                            editText_titoloalcoleff3.setText(titolo_alcol_eff);

                            if(tenore_zucchero.equals("")){
                                cmbx_tenorezucchero3.getSelectionModel().selectFirst();
                            }else{
                                cmbx_tenorezucchero3.getSelectionModel().select(new CodiceDescrizione(tenore_zucchero, descr_tenore_zucchero));
                            }
                            
                            tipoSQL = new ArrayList<String>();
                            strSQL = new ArrayList<String>();
                            lastID = new ArrayList<Boolean>();
                            lastID.add(false);
                            strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov "
                                    + "FROM gen_vasi_vinari_ana AS a "
                                    + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso "
                                    + "WHERE b.id_mov=" + id_mov + " "
                                    + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                            tipoSQL.add("select");
                            String strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
                            if (!data_select.contains("#ERR:")) {
                                double qta = 0;
                                JSONArray arrayo = jsonUtil.strJsonToJSONArray(data_select);
                                if (arrayo.length() > 0) {
                                    for (int k = 0; k < arrayo.length(); k++) {
                                        try {
                                            JSONObject recr = arrayo.getJSONObject(k);
                                            // Load vessel quantities are used as stored, without
                                            // the sign flip the unload rows need.
                                            qta = recr.getDouble("qta_mov");
                                            int id = recr.getInt("id");
                                            JSONArray array = null;
                                            if (GESTIONE_VASCHE) {
                                                array = ricerca.giacenzaVasi("", " WHERE cod_tipo_vino='" + escapeSqlString(prodotto) + "' AND id=" + id + " GROUP BY id ");
                                            } else {
                                                array = ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                            }
                                            double capacita = recr.getDouble("capacita");
                                            double giacenza_back = 0;
                                            double residuo_back = 0;
                                            for (int j = 0; j < array.length(); j++) {
                                                JSONObject recd = array.getJSONObject(j);
                                                giacenza_back = util.MyMathRound(recd.getDouble("giacenza"),3);
                                                residuo_back = util.MyMathRound(recd.getDouble("residuo"),2);
                                            }
                                            boolean relbool=false;
                                            if(recr.getInt("flg_invio_sian")==1){
                                              relbool=true;
                                            }
                                            // For a kg-measured product with massa 1.2, a vessel
                                            // quantity of 150 L is shown as 180 kg. With massa 0
                                            // or at least 99, or a unit other than kg, the
                                            // kilograms equal 150.
                                            double kg=0;
                                            String umProd = ricerca.getUMfromCategoriaProdotto(ricerca.getCategoriaProdottofromProdotto(prodotto));
                                            if(umProd.toLowerCase().equals("kg") && massa>0 && massa<99){
                                                kg=util.MyMathRound(qta*massa, 3);
                                            }else{
                                                kg=qta;
                                            }
                                            double qtaLitri=qta;

                                            boolean KG_ROUNDUP = (boolean) parameters.get("KG_ROUNDUP");
                                            
                                            if(KG_ROUNDUP){
                                                kg=util.RoundUpCeiling(kg); 
                                            }                                                                                        
                                            lista_3.add(new ColumnTablePoolCompleta(id, prodotto,prodottodescr, recr.getString("codice_vaso"), recr.getString("descr_vaso"), giacenza_back, residuo_back, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, util.MyMathRound(qtaLitri, 3), util.MyMathRound(kg, 3), relbool, "", "", null, null, cod_prod_mx, "", "",0d, "", "", "", "", "", "", "", "", "",capacita));                                            
                                        } catch (JSONException ex) {
                                            util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                                            return;
                                        }
                                    }
                                } else {
                                    //SCALO GIACENZA LITRI
                                    JSONArray ar = ricerca.giacenzaVino(prodotto, "", "");
                                    // For the load, the stock is shown without this operation's
                                    // quantity: current litri 500 and qta_mov 100 give a
                                    // giacenza_back of 400.
                                    double giacenza_back = 0;
                                    for (int j = 0; j < ar.length(); j++) {
                                        JSONObject obj = ar.getJSONObject(j);
                                        giacenza_back = util.MyMathRound(obj.getDouble("litri") + qta_mov * -1, 3);
                                    }
                                    lista_3.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr, "", "", giacenza_back, 0d, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, util.MyMathRound(litri, 3), util.MyMathRound(qta_mov,3), false, "", "", null, null,cod_prod_mx, "", "",0d, "", "", "", "", "", "", "", "", "",0d));                                                
                                }
                            }
                            table_vasca3.setItems(lista_3);
                        }

                        txtArea_note.setText(note);
                        // LocalDate.parse expects ISO yyyy-MM-dd text. Any other form throws
                        // DateTimeParseException, which the JSONException catch around it does not
                        // handle.
                        dtp_data.setValue(LocalDate.parse(data_oper));
                    } catch (JSONException ex) {
                        util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                        return;
                    }
                } //fine for
                // Reached only when the second query succeeded and every row was read. Until then
                // the form is not in edit mode, so a failed load saves as a new operation.
                flag_modifica = true;
            }else{
                util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
            }
        }else{
           util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

    public void insert_update(String data_operazione, String prodotto1, String prodotto2, String prodotto3,
                                double qtaKg1,
                                double qtaL1,
                                String percigp1, String titoloalcoltot1, String titoloalcolpot1, String titoloalcoleff1, String tenore_zucchero1,
                                double qtaKg3,
                                double qtaL3,
                                String percigp3, String titoloalcoltot3, String titoloalcolpot3, String titoloalcoleff3, String tenore_zucchero3,                                
                                String note
    
    ) throws IOException, JSONException, FileNotFoundException, URISyntaxException {
        int iterator = 0;
        double cont_mov = 0;

        HashMap parameters= util.getParameters();
        boolean sian_invio_vasi = Boolean.parseBoolean(parameters.get("SIAN_INVIO_VASI").toString());
        double residuo = 0d;
        int iteratorVasca = 0;
        int iteratorProdotto = 0;
        double qtaKg = 0;
        String num_protC = "";
        String data_idoC = "";
        String ente_certC = "";

        List<String> tipoSQL = new ArrayList<String>();
        List<String> strSQL = new ArrayList<String>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
        List<Boolean> lastID = new ArrayList<Boolean>();
        String jsonRequest = "";
        String data_select = "";

        String[][] tipo_ins = null;
        String[][] valore = null;
        String strJson="";

        int size3 = table_vasca3.getItems().size();
        int size1 = table_vasca1.getItems().size();
        // mo counts the operation insert, the SET @id_oper and the I1 movement, plus the DELETE
        // when editing. Each product's movement, SET @id_mov and vessel rows are counted
        // separately in mas and mas2.
        int mo = 3;
        if (flag_modifica) {
            mo = 4;
        }
        //TOTALE INSERT------------------       
        int idsi=0;
        // idsi reserves a row for the sian UPDATE, which is added later under the same condition:
        // checkbox text above 0.
        if(Integer.parseInt(check_idSian.getText()) > 0){
            idsi=1;
        }
        int mas=0;
        String stato_fisico="";
        String categoria = ricerca.getCategoriaProdottofromProdotto(prodotto3);
        String um = ricerca.getUMfromCategoriaProdotto(categoria);
        String sian=ricerca.getSianAnaProdotto(prodotto3);        
        JSONArray ar = jsonUtil.strJsonToJSONArray(sian);
        double massa=0;
        double volume_nominale=0;
        
        for (int j = 0; j < ar.length(); j++) {
            JSONObject obj = ar.getJSONObject(j);                        
            stato_fisico=obj.getString("sian_cod_stato_fisico");
            massa=obj.getDouble("sian_massa_volumica");         
            volume_nominale=obj.getDouble("sian_volume_nominale");
        }
        
        // && binds tighter than ||, so the test reads (massa above 0 and unit kg) or unit l. The
        // loop that writes the load vessel rows uses the same test, which keeps the reserved row
        // count equal to the rows actually written.
        if(massa>0d && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")){
         mas+=2+size3;                      
        }else{
         mas+=2;                      
        }
                
        int mas2=0;
        stato_fisico="";
        categoria = ricerca.getCategoriaProdottofromProdotto(prodotto1);
        um = ricerca.getUMfromCategoriaProdotto(categoria);
        sian=ricerca.getSianAnaProdotto(prodotto1);        
        ar = jsonUtil.strJsonToJSONArray(sian);
        massa=0;
        volume_nominale=0;
        
        for (int j = 0; j < ar.length(); j++) {
            JSONObject obj = ar.getJSONObject(j);                        
            stato_fisico=obj.getString("sian_cod_stato_fisico");
            massa=obj.getDouble("sian_massa_volumica");  
            volume_nominale=obj.getDouble("sian_volume_nominale");
        }        
        if(massa>0d && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")){
         mas2+=2+size1;
        }else{
         mas2+=2;
        }
        
        // For a new operation with 2 unload vessels and 1 load vessel (both products in litres),
        // two documents and a linked sian id, the parts are mas2 4, mo 3, docsMX 2, idsi 1 and mas
        // 3. That gives towt 13, one row per statement. A count that fell short would make a later
        // row assignment throw ArrayIndexOutOfBoundsException.
        int towt = mas2 + mo + docsMX.size() + idsi + mas;
        // Each row has room for 35 typed values. Rows copied from sqlUtil replace the preallocated
        // row entirely, while statements without parameters set only index 0.
        tipo_ins = new String[towt][35];
        valore = new String[towt][35];

        //SE MODIFICA ELIMINO L'OPERAZIONE PRECEDENTE
        if (flag_modifica) {
          // Editing deletes the old operation in the same batch, so the replacement is inserted as
          // a new c_operazioni row with a new id.
          strSQL.add("DELETE FROM c_operazioni WHERE id="+idRowSelected);
          tipoSQL.add("delete");
          lastID.add(false);
          tipo_ins[iterator][0] = "";
          valore[iterator][0] = "";
          lenghtBidimensionalArray.add(0);
          iterator++;
        }   

        //INSERISCO MOVIMENTI
            sqlUtil.insert_c_operazioni(GLOBAL_AZIENDA, 
                                        GLOBAL_SOTTOAZZ, 
                                        GLOBAL_ICQRF, 
                                        "DE", 
                                        data_operazione, 
                                        "0", 
                                        "", 
                                        "", 
                                        "", 
                                        "", "", "", "", "", "", "", 
                                        "", "", "", "", "", "", "", "", "", "", 
                                        "0",
                                        GLOBAL_CODCOMM, "",
                                        note,
                                        "1","","","","0"
            );
            
       // sqlUtil exposes the statement it just built through these lists. They are copied right
       // after each sqlUtil call so every batch entry pairs with its own statement and values.
       strSQL.addAll(sqlUtil.strSQL);
       tipoSQL.addAll(sqlUtil.tipoinsSQL);
       lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
       lastID.addAll(sqlUtil.lastID);
       tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
       valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
       iterator++;
       
       lastID.add(false);
       tipoSQL.add("insert");
       // LAST_INSERT_ID must be captured right after the c_operazioni insert, before another
       // insert changes it. The movement and document inserts below refer to it as @id_oper.
       strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
       lenghtBidimensionalArray.add(0);
       tipo_ins[iterator][0] = "";
       valore[iterator][0] = "";
       iterator++;
               
        //RECUPERO IL CODICE MEXAL DEL PRODOTTO
        //STO ASSUMENDO CHE PER UN PRODOTTO ESISTA UN SOLO CODICE MEXAL
       //SCARICO PRODOTTO DI PERTINENZA
       String cod_prod_mx="";
       // A reply of exactly #ERR leaves cod_prod_mx empty; otherwise any null text in the reply is
       // blanked.
       String res = ricerca.getMXProdottoFromProdotto(prodotto1);
         if(!res.equals("#ERR")){
            cod_prod_mx = res.replace("null","");
         }       
        stato_fisico="";
        categoria = ricerca.getCategoriaProdottofromProdotto(prodotto1);
        um = ricerca.getUMfromCategoriaProdotto(categoria);
        sian=ricerca.getSianAnaProdotto(prodotto1);        
        ar = jsonUtil.strJsonToJSONArray(sian);
        massa=0;
        volume_nominale=0;
        
        for (int j = 0; j < ar.length(); j++) {
            JSONObject obj = ar.getJSONObject(j);                        
            stato_fisico=obj.getString("sian_cod_stato_fisico");
            massa=obj.getDouble("sian_massa_volumica"); 
            volume_nominale=obj.getDouble("sian_volume_nominale");            
        }
       // The unload movement stores both totals negated, with type S and state B, which is the
       // pair modifica matches to rebuild the first section.
       sqlUtil.insert_c_movimenti(GLOBAL_AZIENDA, 
                                  GLOBAL_SOTTOAZZ, 
                                  "@id_oper", 
                                  "S", 
                                  prodotto1, 
                                  "", 
                                  "", 
                                  "", 
                                  "0", 
                                  (-1*qtaKg1)+"", 
                                  (-1*qtaL1)+"",
                                  stato_fisico, 
                                  GLOBAL_ICQRF, 
                                  "B", 
                                  "0", 
                                  GLOBAL_CODCOMM,
                                  cod_prod_mx, 
                                  "", 
                                  percigp1,
                                  titoloalcoltot1,
                                  titoloalcolpot1,
                                  titoloalcoleff1,
                                  tenore_zucchero1, 
                                  "", 
                                  "",
                                  "", 
                                  "", 
                                  ""
       );                  
       strSQL.addAll(sqlUtil.strSQL);
       tipoSQL.addAll(sqlUtil.tipoinsSQL);
       lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
       lastID.addAll(sqlUtil.lastID);
       tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
       valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
       iterator++;
       lastID.add(false);
       tipoSQL.add("insert");
       // @id_mov now identifies the unload movement, so the vessel rows written next attach to it.
       strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
       lenghtBidimensionalArray.add(0);
       tipo_ins[iterator][0] = "";
       valore[iterator][0] = "";
       iterator++;
       // Guarded by the same unit test as mas2, so the reserved count stays exact. Each row stores
       // the vessel id from getColumn_id, the vessel's litres negated and the invio flag as 1 or
       // 0.
       if(massa>0d && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")){
         for (int i = 0; i < size1 ; i++) {
                int flg_invio = 0;
                if (lista_1.get(i).getColumn_invio()) {
                    flg_invio = 1;
                }
                sqlUtil.insert_gen_vasi_vinari_mov(GLOBAL_AZIENDA, 
                                                   GLOBAL_SOTTOAZZ, 
                                                   "@id_mov", 
                                                   lista_1.get(i).getColumn_id() + "",
                                                   "0", 
                                                   "DE", 
                                                   prodotto1, 
                                                   (lista_1.get(i).getColumn_qtaL() * -1) + "", 
                                                   GLOBAL_ICQRF, 
                                                   GLOBAL_CODCOMM, flg_invio + "");
                
                strSQL.addAll(sqlUtil.strSQL);
                tipoSQL.addAll(sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                lastID.addAll(sqlUtil.lastID);
                tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;                
            }       
       }
         
       // The second product's movement carries zero quantities and no registry details, and no SET
       // follows it, so @id_mov still points at the unload movement.
       sqlUtil.insert_c_movimenti(GLOBAL_AZIENDA, 
                                  GLOBAL_SOTTOAZZ, 
                                  "@id_oper", 
                                  "C", 
                                  prodotto2, 
                                  "", 
                                  "", 
                                  "", 
                                  "0", 
                                  "0",
                                  "0",
                                  stato_fisico, 
                                  GLOBAL_ICQRF, 
                                  "I1", 
                                  "0", 
                                  GLOBAL_CODCOMM, 
                                  "", 
                                  "",
                                  "",
                                  "",
                                  "",
                                  "",
                                  "", 
                                  "", 
                                  "",
                                  "", 
                                  "", 
                                  ""
       );      
       strSQL.addAll(sqlUtil.strSQL);
       tipoSQL.addAll(sqlUtil.tipoinsSQL);
       lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
       lastID.addAll(sqlUtil.lastID);
       tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
       valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
       iterator++;
       
       
       cod_prod_mx="";
       res = ricerca.getMXProdottoFromProdotto(prodotto3);
       if(!res.equals("#ERR")){
         cod_prod_mx = res.replace("null","");
       }
            
                  
      stato_fisico="";
      categoria = ricerca.getCategoriaProdottofromProdotto(prodotto3);
      um = ricerca.getUMfromCategoriaProdotto(categoria);
      sian=ricerca.getSianAnaProdotto(prodotto3);        
      ar = jsonUtil.strJsonToJSONArray(sian);
      massa=0;
      volume_nominale=0;
        
        for (int j = 0; j < ar.length(); j++) {
            JSONObject obj = ar.getJSONObject(j);                        
            stato_fisico=obj.getString("sian_cod_stato_fisico");
            massa=obj.getDouble("sian_massa_volumica");           
            volume_nominale=obj.getDouble("sian_volume_nominale");
        }         
         // The load movement keeps positive totals with type C and state F, the pair modifica
         // matches for the third section.
         sqlUtil.insert_c_movimenti(GLOBAL_AZIENDA,
                                   GLOBAL_SOTTOAZZ,
                                   "@id_oper",
                                   "C",
                                   prodotto3,
                                   "", 
                                   "", 
                                   "", 
                                   "0",
                                   qtaKg3+"", 
                                   qtaL3+"",
                                   stato_fisico,
                                   GLOBAL_ICQRF,
                                   "F",
                                   "0",
                                   GLOBAL_CODCOMM, 
                                   cod_prod_mx,
                                   "", 
                                   percigp3,
                                   titoloalcoltot3,
                                   titoloalcolpot3,
                                   titoloalcoleff3, 
                                   tenore_zucchero3,
                                   "", 
                                   "",
                                   "", 
                                   "", 
                                   ""
         );
       
       
      strSQL.addAll(sqlUtil.strSQL);
      tipoSQL.addAll(sqlUtil.tipoinsSQL);
      lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
      lastID.addAll(sqlUtil.lastID);
      tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
      valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
      iterator++;
      // @id_mov is reassigned to the load movement so its vessel rows do not attach to the unload
      // movement.
      lastID.add(false);
      tipoSQL.add("insert");
      strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
      lenghtBidimensionalArray.add(0);
      tipo_ins[iterator][0] = "";
      valore[iterator][0] = "";
      iterator++;
    
      if(massa>0d && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")){
        for (int i = 0; i < size3 ; i++) {
                int flg_invio = 0;
                if (lista_3.get(i).getColumn_invio()) {
                    flg_invio = 1;
                }
                sqlUtil.insert_gen_vasi_vinari_mov(GLOBAL_AZIENDA, 
                                                   GLOBAL_SOTTOAZZ, 
                                                   "@id_mov",
                                                   lista_3.get(i).getColumn_id() + "",
                                                   "0", 
                                                   "DE", 
                                                   prodotto3, 
                                                   lista_3.get(i).getColumn_qtaL() + "",
                                                   GLOBAL_ICQRF, 
                                                   GLOBAL_CODCOMM,flg_invio + "");
                
                strSQL.addAll(sqlUtil.strSQL);
                tipoSQL.addAll(sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                lastID.addAll(sqlUtil.lastID);
                tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;
            }
      }
      
      // Each docsMX key is stored in c_movimenti_mx against @id_oper. Fields 5 and 6 (causale and
      // magazzino) are floored like serie and numero, and field 4 is stored as the movement type.
      // A key with fewer than seven fields would throw ArrayIndexOutOfBoundsException here.
      for (int i = 0; i < docsMX.size(); i++) {
            String[] parts = docsMX.get(i).trim().split("\\|");
            String sigla = parts[0];
            int serie=(int)Math.floor(Double.parseDouble(parts[1]));
            int numero=(int)Math.floor(Double.parseDouble(parts[2]));
            int causale=(int)Math.floor(Double.parseDouble(parts[5]));
            int magazzino=(int)Math.floor(Double.parseDouble(parts[6]));            
            String anno=parts[3].substring(0, 4);
            String mese=parts[3].substring(4, 6);
            String gg=parts[3].substring(6, 8);
            String data=anno+"-"+mese+"-"+gg;                        
            String tipo_mov = parts[4];                    
                sqlUtil.insert_c_movimenti_mx(GLOBAL_AZIENDA, 
                                              GLOBAL_SOTTOAZZ, 
                                              GLOBAL_ICQRF, 
                                              "@id_oper", 
                                              sigla, 
                                              serie+"", 
                                              numero+"", 
                                              data, 
                                              causale+"", 
                                              magazzino+"","","",
                                              "","","", "", 
                                              "","", "","","","","",tipo_mov,
                                              GLOBAL_CODCOMM
                );
            
                strSQL.addAll(sqlUtil.strSQL);
                tipoSQL.addAll(sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                lastID.addAll(sqlUtil.lastID);
                tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;
       }
        
        // Added only when the checkbox text is a positive id. A ticked box, or an unticked one
        // without the PROCEDI confirmation, keeps the id and stamps today's date. An unticked box
        // confirmed with PROCEDI writes 0 and 0000-00-00. The update targets @id_oper, the newly
        // inserted row.
        if (Integer.parseInt(check_idSian.getText().trim()) > 0) {
            lastID.add(false);
            tipoSQL.add("update");
            boolean idSianSelected = check_idSian.isSelected();
            String hj = "UPDATE c_operazioni SET invio_sian_id=";
            if (idSianSelected) {                
                hj += Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
            }else if(idSianSelected == false && controlIfChangeDate == false) {
                hj += Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
            }else if(idSianSelected == false && controlIfChangeDate == true) {
                hj += "0,invio_sian_data='0000-00-00' ";
            }
            hj+="WHERE id=@id_oper";
            strSQL.add(hj);
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;
        }
        
        // The whole batch goes out in one request, and the reply is checked only for the #ERR:
        // marker.
        strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
        data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);

        if (!data_select.contains("#ERR:")) {
            
            this.resetta();
            editText_prodotto1.setEditable(true);
            editText_prodotto2.setEditable(true);
            editText_prodotto3.setEditable(true);
            this.clearCampi();
            this.refreshLista();
            flag_modifica = false;
            toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
        } else {
            // When the batch fails, every external document created by salva is deleted again,
            // using the same key layout as salva's rollback, and the form keeps its contents.
            for (int i = 0; i < docsMX.size(); i++) {
                String[] parts = docsMX.get(i).trim().split("\\|");
                sk1Comm.deleteDocMexal(new String[]{parts[0]}, new int[]{(int)Math.floor(Double.parseDouble(parts[1]))}, new int[]{(int)Math.floor(Double.parseDouble(parts[2]))},
                        new String[]{parts[3].substring(0, 4)+"-"+parts[3].substring(4, 6)+"-"+parts[3].substring(6, 8)}, new String[]{""});
            }
            util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

    /**
     * Deletes operation id_delete after the user types PROCEDI in a confirmation dialog; any other
     * input does nothing. Linked external documents are deleted first, then the operation row. If
     * the operation had been sent (invio_sian_id above 0), a replacement c_operazioni row with
     * tipo_oper C and the same id, code and date is inserted in the same batch. Errors are
     * reported through alerts.
     */
    public boolean elimina(int id_delete) throws IOException, JSONException, FileNotFoundException, URISyntaxException {

       int id_sian_deri=0;
       String cod_oper_de ="";
       List<String> tipoSQL = new ArrayList<String>();
       List<String> strSQL = new ArrayList<String>();
       List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
       List<Boolean> lastID = new ArrayList<Boolean>();
       String jsonRequest = "";
       String data_select = "";
       String[][] tipo_ins = null;
       String[][] valore = null;
       String strJson = "";
       String data_oper="";
        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        Optional<String> resultim = dialogim.showAndWait();
        
        if (resultim.isPresent() && resultim.get().toString().trim().equals("PROCEDI")) {
            List<String> prodotto = new ArrayList<>();
            List<Double> qta = new ArrayList<>();            
            strSQL = new ArrayList<String>();
            tipoSQL = new ArrayList<String>();
            lastID = new ArrayList<Boolean>();
            strSQL = new ArrayList<String>();
            tipoSQL = new ArrayList<String>();
            lastID = new ArrayList<Boolean>();
            lastID.add(false);
            // Reads the documents linked to the operation; an empty result, [], skips the document
            // deletion.
            strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx  WHERE id_oper=" + id_delete);            
            tipoSQL.add("select");
            strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                if(!data_select.equals("[]")){
                    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                    int[] mx_num = new int[arrayJson.length()];
                    String[] mx_data = new String[arrayJson.length()];
                    String[] mx_cod_cli = new String[arrayJson.length()];
                    String[] mx_sigla = new String[arrayJson.length()];
                    int[] mx_ser = new int[arrayJson.length()];
                    int[] mx_mag = new int[arrayJson.length()];
                    for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        mx_sigla[i] = rec.getString("mx_doc_sigla");
                        // Hyphens are removed, so each date is passed to the delete call as
                        // yyyyMMdd.
                        mx_data[i] = rec.getString("mx_doc_data").replace("-","");
                        mx_mag[i] = rec.getInt("mx_doc_magazzino");
                        mx_num[i] = rec.getInt("mx_doc_num");
                        mx_ser[i] = rec.getInt("mx_doc_ser");
                        mx_cod_cli[i] = rec.getString("mx_doc_clifor");
                    }
                    // A reply without #OK: is shown as a warning unless it says the document was
                    // not found. The operation is deleted either way.
                    String err = sk1Comm.deleteDocMexal(mx_sigla, mx_ser, mx_num, mx_data, mx_cod_cli);
                    if (!err.contains("#OK:") && !err.toUpperCase().contains("DOCUMENTO NON TROVATO")) {
                        util.alertWindow(AlertType.WARNING, "ATTENZIONE", "", err);
                    }
                }
            }else{
               util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);  
               return false;
            }            
            strSQL = new ArrayList<String>();
            tipoSQL = new ArrayList<String>();
            lastID = new ArrayList<Boolean>();
            lastID.add(false);

                // The invio_sian_id, cod_oper and data_oper of the last returned row feed the
                // history insert below.
                strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id=" + id_delete);
                tipoSQL.add("select");

                strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (!data_select.contains("#ERR:")) {
                   JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);                    
                   for (int i = 0; i < arrayJson.length(); i++) {
                      JSONObject rec = arrayJson.getJSONObject(i);
                      id_sian_deri = rec.getInt("invio_sian_id");
                      cod_oper_de = rec.getString("cod_oper");
                      data_oper = rec.getString("data_oper");                      
                   }
                }else{
                    util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
                    return false;
                }
                
                int id_mov_ = 0;
                 strSQL = new ArrayList<String>();
                 tipoSQL = new ArrayList<String>();
                 lastID = new ArrayList<Boolean>();
                 lastID.add(false);
    
                 strSQL.add("SELECT id FROM c_movimenti WHERE id_oper=" + id_delete);
                 tipoSQL.add("select");
    
                 strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                 data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
                 if (!data_select.contains("#ERR:")) {
                    JSONArray arrayJson1 = jsonUtil.strJsonToJSONArray(data_select);                    
                    for (int i = 0; i < arrayJson1.length(); i++) {
                       JSONObject rec = arrayJson1.getJSONObject(i);
                       id_mov_=rec.getInt("id");
                    }                    
                 }else{
                    util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
                    return false;
                 }

                    tipoSQL = new ArrayList<String>();
                    strSQL = new ArrayList<String>();
                    lastID = new ArrayList<Boolean>();
                    lenghtBidimensionalArray = new ArrayList<Integer>();

                    int iterator = 0;
                   
                    // The arrays are sized to the exact number of statements: one row for the
                    // DELETE alone, or two when the history insert is added, each row with 14
                    // parameter slots.
                    if (id_sian_deri > 0){
                      tipo_ins = new String[2][14];
                      valore = new String[2][14];
                    } else {
                      tipo_ins = new String[1][14];
                      valore = new String[1][14];
                    }
                    
                    lastID.add(false);
                    
                    strSQL.add("DELETE FROM c_operazioni WHERE id="+id_delete);                    
                    tipoSQL.add("delete");                    
                    lenghtBidimensionalArray.add(0);
                    tipo_ins[iterator][0] = "";
                    valore[iterator][0] = "";
                    iterator++;

                    if (id_sian_deri > 0){
                       //STORICO SIAN                        
                       
                       strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                       // The 14 type tags and values follow the column order of the INSERT. The
                       // document fields are written as empty text or 0, and tipo_oper is C.
                       tipoSQL.add("insert");
                       lenghtBidimensionalArray.add(14);
                       lastID.add(false);
                        tipo_ins[iterator][0] = "string";
                        tipo_ins[iterator][1] = "string";
                        tipo_ins[iterator][2] = "string";
                        tipo_ins[iterator][3] = "date";
                        tipo_ins[iterator][4] = "string";
                        tipo_ins[iterator][5] = "int";
                        tipo_ins[iterator][6] = "int";
                        tipo_ins[iterator][7] = "int";
                        tipo_ins[iterator][8] = "string";
                        tipo_ins[iterator][9] = "int";
                        tipo_ins[iterator][10] = "string";
                        tipo_ins[iterator][11] = "string";
                        tipo_ins[iterator][12] = "string";
                        tipo_ins[iterator][13] = "int";
                        valore[iterator][0] = GLOBAL_AZIENDA;
                        valore[iterator][1] = GLOBAL_SOTTOAZZ;
                        valore[iterator][2] = (cod_oper_de);
                        valore[iterator][3] = data_oper;
                        valore[iterator][4] = "";
                        valore[iterator][5] = "0";
                        valore[iterator][6] = "0";
                        valore[iterator][7] = "0";
                        valore[iterator][8] = "";
                        valore[iterator][9] = "0";
                        valore[iterator][10] = GLOBAL_ICQRF;
                        valore[iterator][11] = GLOBAL_CODCOMM;
                        valore[iterator][12] = "C";
                        valore[iterator][13] = "" + id_sian_deri;
                        iterator++;
                    }

                  strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                  data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);

                  // resetta does not touch the sian checkbox, so it is hidden and reset here.
                  // btnEliminaMovimento then resets the form and reloads the list again.
                  if (!data_select.contains("#ERR:")) {
                      this.resetta();
                      check_idSian.setVisible(false);
                      label_Sian.setVisible(false);
                      check_idSian.setText("0");
                      check_idSian.setSelected(false);
                      toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
                  } else {
                     util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
                     return false;
                  }
            }
          return false;
    }  
}
