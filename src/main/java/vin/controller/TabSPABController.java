/*
 * Drives a JavaFX tab that records an operation coded "SB": four unload tables (lista_1 to
 * lista_4) and one load table (lista_5) are filled through modal product and vessel searches.
 * Cell-edit handlers keep each row's litre and kg quantities in step and check them against stock
 * or residual space. salva validates the form, creates an unload and a load document through
 * sk1Comm.SLCLCreate, then calls insert_update, which sends every SQL statement in one
 * dbInteraction request and deletes those documents if it fails. modifica reloads a saved
 * operation and sets flag_modifica, so the next save replaces it; elimina deletes one.
 */
package vin.controller;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CertificazioneComboBox;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;
import java.awt.Desktop;
import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import java.util.HashMap;
import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;
import vin.Class.CheckBoxTableCell;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleCarico3;
import vin.Class.EditingCellDoubleScarico3;
import vin.Class.EditingCellDoubleString;
import vin.Uility.Utility;
import java.util.Optional;
import javafx.scene.control.TextInputDialog;
public class TabSPABController implements Initializable {

    /**
     * Rows of table_scarico1, stored as unload movements with prod_stato "B". Filled by
     * btnAggiungiScaricoSPAB or by modifica, summed by salva, and scanned by
     * btnAggiungiCaricoCSPAB to find vessels whose whole stock is being unloaded. Once setItems
     * has pointed the table at this list, resetta empties it through the table's items.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    /**
     * Rows of table_scarico2. Every row shares the single product typed in editText_prodotto2, so
     * insert_update writes one movement with prod_stato "I1" carrying the summed quantities,
     * followed by one vessel movement per row of this list.
     */
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    /**
     * Rows of table_scarico3, written one movement per row with prod_stato "I2"; each row's invio
     * check becomes the flg_invio of its vessel movement, and modifica reads that flag back from
     * flg_invio_sian.
     */
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    /**
     * Rows of table_scarico4, written one movement per row with prod_stato "I3"; as in table 3,
     * the row's invio check becomes the vessel movement's flg_invio and is restored from
     * flg_invio_sian on reload.
     */
    ObservableList<ColumnTablePoolCompleta> lista_4 = FXCollections.observableArrayList();
    /**
     * Rows of table_carico5, the load side. Every row shares the product in editText_prodotto5, so
     * insert_update writes one positive movement with tipo "C" and prod_stato "F" carrying the
     * totals, then one vessel movement per row.
     */
    ObservableList<ColumnTablePoolCompleta> lista_5 = FXCollections.observableArrayList();
    
    ObservableList<CertificazioneComboBox> items = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero = FXCollections.observableArrayList();
    /**
     * Choices for cmbx_esoneroderoga, filled by riempiEsoneroDeroga. Element 0 is always null, so
     * selectFirst in resetta selects an empty choice and salva then sends an empty exemption code.
     */
    ObservableList<CodiceDescrizione> lista_esoneroderoga = FXCollections.observableArrayList();
    /**
     * Choices for cmbx_tenorezucchero5, filled by riempiTenoreZucchero with the same leading null,
     * so after a reset no sugar-content code is selected and the load movement receives an empty
     * code.
     */
    ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();

    
    /**
     * Key prefix built once, when the controller is constructed, from the four global identifiers;
     * later changes to those globals do not reach it. It namespaces the entry in
     * NavigatorICQRFController.openTabs for the product registry tab, so one such tab is tracked
     * per combination of these identifiers.
     */
    String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ+FXMLDocumentController.GLOBAL_ICQRF+FXMLDocumentController.GLOBAL_CODCOMM;
    /**
     * Return strings of SLCLCreate for the current save, fields separated by "|": sigla, series,
     * number, eight-digit date, tipo_mov, causale, magazzino. Null until the first salva creates
     * it; insert_update reads its size and entries, so it only works after salva. It is also the
     * list of external documents to delete when a later step fails.
     */
    List<String> docsMX = null;
    /**
     * Id in c_operazioni of the operation being edited, 0 for a new one. Set by
     * modificaMovimentazione and modifica, zeroed by resetta, and passed to SLCLCreate,
     * checkIFSameDate and the DELETE issued by insert_update in edit mode.
     */
    int idRowSelected = 0;
    
    /**
     * Shown together with check_idSian only when the loaded operation has an invio_sian_id above
     * zero; clearCampi and elimina hide it again.
     */
    @FXML public Label label_Sian;
    /**
     * Root of this tab's content. The product-registry buttons climb two parents from here to
     * reach the TabPane that receives new tabs, so this pane must stay two levels below that
     * TabPane.
     */
    @FXML private AnchorPane anchormaster;
    /**
     * Its text holds the invio_sian_id as digits, "0" when there is none, because insert_update
     * reads it with Integer.parseInt to decide whether to write the invio update; its selection
     * state decides which id and date that update writes.
     */
    @FXML public CheckBox check_idSian;
    
    //TABELLA 1
    @FXML public TableView<ColumnTablePoolCompleta> table_scarico1;
    /**
     * Bound to column_id, which holds the vessel id picked in SearchVasca, 0 for rows added
     * without a vessel, or the movement id for rows rebuilt by modifica without vessel data;
     * insert_update passes this value as the vessel id of vessel movements.
     */
    @FXML public TableColumn<ColumnTablePoolCompleta,Integer> column_id1;
    /**
     * Edited through EditingCellBoolean cells; the commit handler set in initialize copies the new
     * value straight into the row.
     */
    @FXML private TableColumn<ColumnTablePoolCompleta,Boolean> column_invio1;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_prodotto1;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_prodottodescr1;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_codiceVasca1;
    /**
     * This and the residual column of each table are hidden in initialize when GESTIONE_VASCHE is
     * off; the rows still carry stock and residual values, only the columns disappear.
     */
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_giacenza1;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_capacita1;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_residuo1;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_percigp1;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_titoloalcoltot1;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_titoloalcolpot1;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_titoloalcoleff1;
    /**
     * Litre and kg columns of table 1 are edited through EditingCellDoubleScarico3 cells; commits
     * go to scaricoControlloL and scaricoControlloKg, which fill the other unit of the same row
     * after the checks pass.
     */
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_qtaL1;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_qtaKg1;
    
    /**
     * Operation date. initialize and resetta set it to today, modifica sets the stored date, and
     * salva sends LocalDate.toString, which is year-month-day with hyphens, as the operation and
     * document date.
     */
    @FXML public DatePicker dtp_data;
    /**
     * Exemption or derogation code for the whole operation; salva reads the selected item's code
     * and insert_update stores it on the c_operazioni row.
     */
    @FXML public ComboBox<CodiceDescrizione> cmbx_esoneroderoga;
    /**
     * Date of the supporting document, stored on c_operazioni; an unset picker is sent as an empty
     * string.
     */
    @FXML public DatePicker dtp_datadocgiust;
    /**
     * Number of the supporting document, trimmed by salva and stored on c_operazioni next to its
     * date.
     */
    @FXML public TextField editText_numdocgiust;
    /**
     * Operation notes, capped at 250 characters by Utility.addTextLimiter in initialize; salva
     * trims them before storing.
     */
    @FXML public TextArea note;
    
    
    //TABELLA2 
    @FXML public TextField editText_prodotto2;
    @FXML public TextField editText_prodottodescr2;
    /**
     * Total alcohol strength for table 2; salva blocks the save when a table-2 product is set and
     * this text is blank or exactly "0.0".
     */
    @FXML public TextField editText_titoloalcoltot2;
    /**
     * Vessels from which the table-2 product is unloaded. The product itself comes from
     * editText_prodotto2, where typing a first character opens the product search and a choice
     * locks the field until a reset re-enables it.
     */
    @FXML private TableView<ColumnTablePoolCompleta> table_scarico2;
    @FXML private TableColumn<ColumnTablePoolCompleta,Integer> column_id2;
    @FXML private TableColumn<ColumnTablePoolCompleta,Boolean> column_invio2;
    /**
     * The vessel code is the key of the duplicate check made when a vessel is added to this table.
     */
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_codiceVasca2;
    
    /**
     * Capacity columns of all five tables bind to column_capacita, filled from SearchVasca or from
     * the vessel record in modifica, and 0.0 for rows without a vessel.
     */
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_capacita2;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_descrVasca2;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_giacenza2;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_residuo2;
    
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_qtaL2;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_qtaKg2;
    
    //TABELLA 3
    @FXML private TableView<ColumnTablePoolCompleta> table_scarico3;
    /**
     * Table-3 columns mirror table 1 but without the percentage and effective strength columns;
     * only the potential strength is editable as text.
     */
    @FXML private TableColumn<ColumnTablePoolCompleta,Integer> column_id3;
    @FXML private TableColumn<ColumnTablePoolCompleta,Boolean> column_invio3;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_prodotto3;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_prodottodescr3;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_codiceVasca3;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_capacita3;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_giacenza3;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_residuo3;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_titoloalcolpot3;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_qtaL3;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_qtaKg3;
    
    //TABELLA 4
    @FXML private TableView<ColumnTablePoolCompleta> table_scarico4;
    /**
     * Table-4 columns: vessel data, quantities and the editable percentage and total strength
     * columns.
     */
    @FXML private TableColumn<ColumnTablePoolCompleta,Integer> column_id4;
    @FXML private TableColumn<ColumnTablePoolCompleta,Boolean> column_invio4;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_prodotto4;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_prodottodescr4;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_capacita4;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_codiceVasca4;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_giacenza4;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_residuo4;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_percigp4;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_titoloalcoltot4;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_qtaL4;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_qtaKg4;
    
    //TABELLA 5
    @FXML public TextField editText_prodotto5;
    /**
     * Description shown next to the load product code; it is filled by the product search or by
     * modifica and is not stored by insert_update.
     */
    @FXML public TextField editText_prodottodescr5;
    /**
     * Load product attributes, sent unchanged as strings in the load movement; of these, only the
     * total strength is checked by salva, which refuses blank or "0.0".
     */
    @FXML public TextField editText_percigp5;
    @FXML public TextField editText_titoloalcoltot5;
    @FXML public TextField editText_titoloalcolpot5;
    @FXML public TextField editText_titoloalcoleff5;
    /**
     * Sugar-content code of the load product; its code goes into the load movement, and the
     * leading null item means no code.
     */
    @FXML public ComboBox<CodiceDescrizione> cmbx_tenorezucchero5;
    /**
     * Vessels receiving the load. Edits go through EditingCellDoubleCarico3 cells and the carico
     * checks, which compare with residual space instead of stock.
     */
    @FXML public TableView<ColumnTablePoolCompleta> table_carico5;
    @FXML private TableColumn<ColumnTablePoolCompleta,Integer> column_id5;
    @FXML private TableColumn<ColumnTablePoolCompleta,Boolean> column_invio5;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_codiceVasca5;
    @FXML private TableColumn<ColumnTablePoolCompleta,String> column_descrVasca5;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_giacenza5;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_capacita5;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_residuo5;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_qtaL5;
    @FXML private TableColumn<ColumnTablePoolCompleta,Double> column_qtaKg5;
        

    //####### TABELLA FORNITURE E OPERAZIONI ########################
    @FXML public TableView<ColumnTableOperazioniCantina> table_operazioni;
    /**
     * Rendered with vin.Class.CheckBoxTableCell through the factory set in initialize; the value
     * comes from the row's checked property.
     */
    @FXML TableColumn<ColumnTableOperazioniCantina,Boolean> checked;
    @FXML TableColumn<ColumnTableOperazioniCantina,Integer> column_id;
    @FXML TableColumn<ColumnTableOperazioniCantina,Integer> column_progressivo;
    @FXML TableColumn<ColumnTableOperazioniCantina,String> column_data;
    @FXML TableColumn<ColumnTableOperazioniCantina,String> column_operazione;
    @FXML TableColumn<ColumnTableOperazioniCantina,String> column_codicetipovino;
    @FXML TableColumn<ColumnTableOperazioniCantina,Double> column_qta;
    /**
     * True only between a successful modifica and the next resetta. It lets the quantity handlers
     * accept any value, makes salva ask about a changed date, and makes insert_update delete the
     * old operation row before inserting the new one.
     */
    public boolean flag_modifica = false;
    
    /**
     * Copies of parameters read in initialize. GESTIONE_VASCHE switches the stock and residual
     * checks, the vessel search filters and the stock columns; KG_ROUNDUP sends kg derived from
     * litres through RoundUpCeiling. Several add handlers read GESTIONE_VASCHE again into a local
     * of the same name, which hides this field inside them.
     */
    boolean GESTIONE_VASCHE = false;
    boolean KG_ROUNDUP = false;
    
    /**
     * Items of table_operazioni. refreshLista replaces this object rather than only refilling it,
     * so the table is pointed at the new list each time and any other holder of the old list sees
     * it emptied.
     */
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    
    /**
     * Read in initialize and passed negated to refreshListaOperazioni; a parameter of 30 is sent
     * as -30.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
    /**
     * Set only inside salva, when an edited operation with unchecked check_idSian has a different
     * date and the user types PROCEDI; insert_update then writes invio_sian_id 0 and date
     * '0000-00-00' for the new operation row.
     */
    boolean controlIfChangeDate = false;
    
      
    /**
     * Opens the product registry on the load product. If openTabs already holds a registry tab for
     * this context its content is reloaded and selected; otherwise a new tab is built, added next
     * to this one, registered in openTabs and given a close handler that unregisters it. In both
     * cases the freshly loaded AnagProdottiController receives the code through
     * setProdottoModificaOperazione.
     */
    @FXML
    void btnActionModificaProdotto5(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = this.editText_prodotto5.getText();
        // Only an exact empty string stops here; the text is not trimmed, so a field holding only
        // spaces still opens the registry with that text.
        if (!prodotto.equals("")) {
            //Controlla se la tab è già aperta.
            Tab oldSelectedTab = NavigatorICQRFController.openTabs.get(chiave+"AnagProdotti.fxml");
            // openTabs holds the tab already showing AnagProdotti.fxml for this key, or nothing
            // when none is open; the null test picks reuse or creation.
            if (oldSelectedTab != null) {//TAB GIà APERTA
                FXMLLoader loadingAnim = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                final Parent root = (Parent) loadingAnim.load();
                // The open tab gets a freshly loaded view, so the previous registry controller and
                // any unsaved state in it are discarded before the new controller receives the
                // product.
                oldSelectedTab.setContent(root);

                AnagProdottiController ClassController = (AnagProdottiController)loadingAnim.getController();                
                ClassController.setProdottoModificaOperazione(prodotto);

                TabPane tabPane = oldSelectedTab.getTabPane();
                // The existing tab is selected in the TabPane it currently belongs to, which is
                // read from the tab rather than from this controller's layout.
                tabPane.getSelectionModel().select(oldSelectedTab);

            } else {//Tab non aperta
                FXMLLoader loadingAnim = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                final Parent root = (Parent) loadingAnim.load();
                AnagProdottiController ClassController = (AnagProdottiController)loadingAnim.getController();                
                ClassController.setProdottoModificaOperazione(prodotto);

                final Tab nuova_tab = new Tab("ANAGRAFICA PRODOTTI");
                nuova_tab.setContent(root);

                // Precondition: anchormaster sits inside a TabPane exactly two parents up; with a
                // different layout the cast throws ClassCastException and no tab opens.
                TabPane tabPane = (TabPane) anchormaster.getParent().getParent();
                tabPane.getTabs().add(nuova_tab);
                tabPane.getSelectionModel().select(nuova_tab);
                // Registered only after it was added and selected, so a later click finds and
                // reuses this tab.
                NavigatorICQRFController.openTabs.put(chiave+"AnagProdotti.fxml", nuova_tab);

                // Removing the key on close is what lets the next click build a new tab; without
                // it the map would keep returning the closed tab.
                nuova_tab.setOnClosed(new EventHandler<Event>() {
                    @Override
                    public void handle(Event arg0) {
                        NavigatorICQRFController.openTabs.remove(chiave+"AnagProdotti.fxml");
                    }
                });
            }
        }
    }

    /**
     * Same flow as btnActionModificaProdotto5 but for the table-2 product in editText_prodotto2;
     * both use the same openTabs key, so they share one registry tab and each click reloads it
     * with the new product.
     */
    @FXML
    void btnActionModificaProdotto2(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = this.editText_prodotto2.getText();
        if (!prodotto.equals("")) {
            //Controlla se la tab è già aperta.
            Tab oldSelectedTab = NavigatorICQRFController.openTabs.get(chiave+"AnagProdotti.fxml");
            if (oldSelectedTab != null) {//TAB GIà APERTA
                FXMLLoader loadingAnim = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                final Parent root = (Parent) loadingAnim.load();
                oldSelectedTab.setContent(root);

                AnagProdottiController ClassController = (AnagProdottiController)loadingAnim.getController();                
                ClassController.setProdottoModificaOperazione(prodotto);

                TabPane tabPane = oldSelectedTab.getTabPane();
                tabPane.getSelectionModel().select(oldSelectedTab);

            } else {//Tab non aperta
                FXMLLoader loadingAnim = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                final Parent root = (Parent) loadingAnim.load();
                AnagProdottiController ClassController = (AnagProdottiController)loadingAnim.getController();                
                ClassController.setProdottoModificaOperazione(prodotto);

                final Tab nuova_tab = new Tab("ANAGRAFICA PRODOTTI");
                nuova_tab.setContent(root);

                TabPane tabPane = (TabPane) anchormaster.getParent().getParent();
                tabPane.getTabs().add(nuova_tab);
                tabPane.getSelectionModel().select(nuova_tab);
                NavigatorICQRFController.openTabs.put(chiave+"AnagProdotti.fxml", nuova_tab);

                nuova_tab.setOnClosed(new EventHandler<Event>() {
                    @Override
                    public void handle(Event arg0) {
                        NavigatorICQRFController.openTabs.remove(chiave+"AnagProdotti.fxml");
                    }
                });
            }
        }
    }
    
    /**
     * Converts the edited quantity between Kg and litres using the product's
     * volumetric mass and checks it against the stock of the vessel.
     */
    public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) throws JSONException {        
        // Steps: read the product's unit and density, derive litres from kg or the reverse, decide
        // whether the edit is accepted, then store the derived value on the other column.
        // initialize wires this to the kg columns of tables 1 to 4, and the same logic appears in
        // the other three quantity handlers.
        ColumnTablePoolCompleta riga = event.getRowValue();
        double giacenza = riga.getColumn_giacenza();
        
        String NomeText = event.getTableColumn().getText();
        int id_vaso = riga.getColumn_id();
        // For a grouped vessel the stock comparison below is skipped; the id passed is the row's
        // column_id, a vessel id for rows chosen through SearchVasca.
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
        String sian = "";
        String prodotto = riga.getColumn_prodotto();
        String categoria = "";
        String um = "";
        String error = "";
        double massa = 0;
        
        // With an empty product code um stays "" and massa 0, so the value is copied unchanged to
        // the other unit and, even with GESTIONE_VASCHE on, no stock check applies because um is
        // neither "kg" nor "l".
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0;
            // A lookup result containing "#ERR" leaves massa at 0; when several records come back,
            // the last one's sian_massa_volumica wins.
            if (!sian.contains("#ERR")) {
                JSONArray data = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }
        double Kg = 0;
        double Litri = 0;
        // The branch is picked from the column header text: any header containing "kg", in any
        // letter case, is treated as the kg column. Renaming a header in the FXML therefore
        // changes which unit is taken as the one entered.
        if (NomeText.toLowerCase().contains("kg")) {
            Kg = (double) event.getNewValue();            
            // Conversion happens only for products measured in kg with a density above 0 and below
            // 99; otherwise litres equal kg. With density 0.98, an entry of 98 kg gives 98 / 0.98
            // = 100 litres, passed through MyMathRound with 3.
            if (um.toLowerCase().equals("kg") && massa > 0) {               
                if (massa < 99) {
                    Litri = FXMLDocumentController.util.MyMathRound(Kg/massa, 3);
                } else 
                    Litri = Kg;
            } else
                Litri = Kg;
            
        } else {
            Litri = (double) event.getNewValue();
            // Reverse direction: 100 litres at density 0.98 give 98 kg; a density of 0, a density
            // of 99 or more, or a litre product copies the value unchanged.
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    Kg = FXMLDocumentController.util.MyMathRound(Litri*massa, 3);
                } else 
                    Kg = Litri;                
            } else
                Kg = Litri;
        }
        
        // When editing a loaded operation the entered kg is stored with no comparison against
        // stock; the derived litres are still written afterwards.
        if (flag_modifica) {
           ColumnTablePoolCompleta tableRow2 = event.getTableView().getItems().get(event.getTablePosition().getRow());
           tableRow2.setColumn_qtaKg(event.getNewValue());
        } else {
            if (GESTIONE_VASCHE) {
                if (flg_gruppoVaso) {
                    ColumnTablePoolCompleta tableRow2 = event.getTableView().getItems().get(event.getTablePosition().getRow());
                    tableRow2.setColumn_qtaKg(event.getNewValue());
                } else {
                    // && binds tighter than ||, so the check covers kg products with a known
                    // density and litre products. The limit is in litres: with giacenza 500, 98 kg
                    // at 0.98 (100 litres) passes, while 600 litres is refused with a toast and
                    // the row keeps its previous values, because the return comes before either
                    // column is written.
                    if (um.toLowerCase().equals("kg") && massa > 0  || um.toLowerCase().equals("l")) {
                        double dGiacenza = giacenza;
                        if (Litri<=dGiacenza) {
                            ColumnTablePoolCompleta tableRow2 = event.getTableView().getItems().get(event.getTablePosition().getRow());
                            tableRow2.setColumn_qtaKg(event.getNewValue());
                        } else {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                            return;
                        }
                    } else {
                        ColumnTablePoolCompleta tableRow2 = event.getTableView().getItems().get(event.getTablePosition().getRow());
                        tableRow2.setColumn_qtaKg(event.getNewValue());
                    }
                }
            } else {
                ColumnTablePoolCompleta tableRow2 = event.getTableView().getItems().get(event.getTablePosition().getRow());
                tableRow2.setColumn_qtaKg(event.getNewValue());
            }
        }
                
        // Only after acceptance is the other unit filled: a kg edit sets the litre column, a litre
        // edit sets kg, and only kg derived from litres passes through RoundUpCeiling when
        // KG_ROUNDUP is on.
        if (NomeText.toLowerCase().contains("kg")) {
            riga.setColumn_qtaL( Litri );
        } else {
            if (KG_ROUNDUP) {
                Kg = FXMLDocumentController.util.RoundUpCeiling(Kg);
            }
            riga.setColumn_qtaKg( Kg );            
        }
    }


    // Funzione che effettua i controlli sulle Qta digitate negli interventi
    public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        // Twin of scaricoControlloKg for the litre columns of tables 1 to 4: the same unit lookup,
        // conversion and acceptance rules against giacenza, but the entered value is written to
        // qtaL and the derived kg to qtaKg.
        ColumnTablePoolCompleta d = t.getRowValue();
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
        // Both quantities start at zero and are recomputed from the new value alone, so the
        // previous contents of the row do not enter the result.
        double qtaKg=0.D;
        double qtaL=0.D;
        if(nomeColonna.toLowerCase().contains("kg")){
            qtaKg=t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0){ // prodotto da conteggiare per L
                if(massa < 99){
                    qtaL=FXMLDocumentController.util.MyMathRound((qtaKg/massa),3);
                }else{
                    qtaL=qtaKg;
                }
            }else{
                qtaL=qtaKg;
            }
        }else{
            qtaL=t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0){ // caso prodotto da conteggiare per kg
                if(massa < 99){
                    qtaKg=FXMLDocumentController.util.MyMathRound((qtaL*massa),3);
                }else{
                    qtaKg=qtaL;
                }
            }else{
                qtaKg=qtaL;
            }
        }
        // Order of the checks: edit mode accepts directly; otherwise without GESTIONE_VASCHE
        // everything is accepted; with it, grouped vessels and products that are neither litre nor
        // kg-with-density are accepted; only the remaining case compares litres with giacenza.
        if(!flag_modifica){
            if(GESTIONE_VASCHE){ // controlla qtaL con Giacenza
                if(flg_gruppoVaso==false){
                    if((um.toLowerCase().equals("kg") && massa>0) || um.toLowerCase().equals("l")){
                        double fr=giacenza;
                        // The limit is inclusive: with giacenza 250, an entry of 250 litres is
                        // accepted, while 250.5 litres is refused with a toast and no change to
                        // the row.
                        if(qtaL<=fr){
                            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                        }else{
                            error="La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                            return;
                         }
                    }else{
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                    }                    
                }else{
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                }
            }else{
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
            }
        }else{
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
        }        
        //modifica edit qta
        if(nomeColonna.toLowerCase().contains("kg")){ // setta L
            // After acceptance the derived unit overwrites the other column; with KG_ROUNDUP on,
            // derived kg goes through RoundUpCeiling before being stored.
            d.setColumn_qtaL(qtaL);
        }else{
            if(KG_ROUNDUP){
                qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }
    }

    // Funzione che effettua i controlli sulle Qta digitate negli interventi
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        // Litre edit check for the load table: the same conversion as the unload handlers, but the
        // limit comes from the row's residuo and there is no grouped-vessel exception; the row's
        // stock value plays no part.
        ColumnTablePoolCompleta d = t.getRowValue();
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
            qtaKg=t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0){ // prodotto da conteggiare per L
                if(massa < 99){
                    qtaL=FXMLDocumentController.util.MyMathRound((qtaKg/massa),3);
                }else{
                    qtaL=qtaKg;
                }
            }else{
                qtaL=qtaKg;
            }
        }else{
            qtaL=t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0){ // caso prodotto da conteggiare per kg
                if(massa < 99){
                    qtaKg=FXMLDocumentController.util.MyMathRound((qtaL*massa),3);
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
                    // The limit is residuo multiplied by 100 through MyMathRound with 3: with
                    // residuo 12.5 the limit is 1250, so 1200 litres pass and 1300 are refused
                    // with a toast, leaving the row unchanged.
                    double fr=FXMLDocumentController.util.MyMathRound((residuo*100),3);
                    if(qtaL<=fr){
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                    }else{
                        error="La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                        return;
                    }                    
                }else{
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                }                    
            }else{
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
            }
        }else{
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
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
        // kg edit check for the load table: identical to caricoControlloL except that the accepted
        // value is written to qtaKg and the derived litres to qtaL; the residual limit is still
        // compared in litres.
        ColumnTablePoolCompleta d = t.getRowValue();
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
            qtaKg=t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0){ // prodotto da conteggiare per L
                if(massa < 99){
                    qtaL=FXMLDocumentController.util.MyMathRound((qtaKg/massa),3);
                }else{
                    qtaL=qtaKg;
                }
            }else{
                qtaL=qtaKg;
            }
        }else{
            qtaL=t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa>0){ // caso prodotto da conteggiare per kg
                if(massa < 99){
                    qtaKg=FXMLDocumentController.util.MyMathRound((qtaL*massa),3);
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
                    // Example: 490 kg at density 0.98 is 490 / 0.98 = 500 litres; with residuo 5
                    // the limit is 500, so the entry is accepted because the comparison is
                    // inclusive.
                    double fr=FXMLDocumentController.util.MyMathRound((residuo*100),3);
                    if(qtaL<=fr){
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                    }else{
                        error="La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                        return;
                    }                    
                }else{
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                }                    
            }else{
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
            }
        }else{
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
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

    /**
     * Deletes the selected saved operation through elimina, which asks for the typed confirmation.
     * The form reset and list reload that follow run whether or not the deletion took place; with
     * no row selected nothing runs.
     */
    @FXML
    void btnEliminaMovimento(ActionEvent event) { //elimina movimentazione cantina
        ColumnTableOperazioniCantina oper=table_operazioni.getSelectionModel().getSelectedItem();
        if(oper != null){
            try {
                int id_delete=oper.getColumn_id();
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

    /**
     * Opens the manual on a new thread so Desktop.open does not hold up the JavaFX thread; when
     * the platform has no Desktop support nothing happens.
     */
    @FXML
    private void btnInfoAction(ActionEvent event) {
        new Thread(() -> {
        try{ 
            if (Desktop.isDesktopSupported()) { 
                String br=FXMLDocumentController.util.getPathSO();
                String workingDir = System.getProperty("user.dir"); 
                // The file is looked up in the doc folder under the working directory, with path
                // parts joined by the separator returned by getPathSO.
                String pathToSave=workingDir+br+"doc"+br+"manuale_cert.pdf";
                File myFile = new File(pathToSave); 
                Desktop.getDesktop().open(myFile); 
            } 
        }catch(Exception ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
        }
        }).start();
    }

    /**
     * Starts a blank operation: the product fields become editable again, the SIAN controls are
     * hidden, resetta empties the tables and clears flag_modifica, and the saved-operation list is
     * reloaded.
     */
    @FXML
    void btnNuovaOperazione(ActionEvent event) { // tasto nuovo operazione
        try {
            editText_prodotto5.setEditable(true);
            editText_prodotto2.setEditable(true);
            clearCampi();
            resetta();
            refreshLista();
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the modal operation search for code "SB" and, once it closes, shows either its result
     * rows, an error, or the default list; every path that gets past the dialog ends by resetting
     * the form, so any edit in progress is dropped.
     */
    @FXML
    void btnRicercaOperazione(ActionEvent event) { // tasto ricerca operazione
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Ricerca");
            Scene scene = new Scene((Pane) loader.load());
            // The second element of checkLayout names the theme: "Layout Default", "Layout Chiaro"
            // and "Layout Scuro" pick a stylesheet, and any other value adds none. The list must
            // hold at least two elements.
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
            controller.setOperazione("SB");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            // An empty result reloads the default list through refreshLista instead of leaving the
            // table empty.
            String resultJSON=controller.getResult(); // risultato della ricerca in formato JSON
            if(!resultJSON.equals("")){
                String r="";
                // A result starting with "#ERR:" is shown as an error; any other text
                // is parsed as a JSON array.
                if(!resultJSON.startsWith("#ERR:")){
                    // The list is cleared before parsing and table_operazioni already shows it, so
                    // a record that fails to parse stops the loop with an alert and leaves on
                    // screen the rows added before it.
                    lista_operazioni.clear();
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
                    for(int i=0;i<arrayJson.length();i++){
                      try {
                          JSONObject rec = arrayJson.getJSONObject(i);
                          // data_oper comes as year-month-day and is turned around for display by
                          // AnnoMeseGiornoTOGiornoMeseAnno; a ParseException lands in the catch
                          // below.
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

    /**
     * Save button: all the work is in salva; exceptions it lets through, such as a
     * NumberFormatException from a non-numeric link check, are logged here.
     */
    @FXML
    void btnSalvaMovimento(ActionEvent event) { //tasto salva operazione cantina
        try {
            salva();
        } catch (Exception ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Loads the selected operation for editing. The selected row is read before refreshLista,
     * whose reload drops the selection; the product fields are locked because an edit keeps the
     * loaded products.
     */
    @FXML
    void modificaMovimentazione(ActionEvent event) { // tasto modifica operazione
        ColumnTableOperazioniCantina oper=table_operazioni.getSelectionModel().getSelectedItem();
        if(oper != null){
            try {
                editText_prodotto5.setEditable(false);
                editText_prodotto2.setEditable(false);
                clearCampi();
                resetta();
                refreshLista();

                // idRowSelected is set after resetta, which zeroes it, and modifica sets it again
                // from its argument.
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
        // Clearing first empties the old list object, then the field is replaced by the list
        // returned for code "SB" and the table is pointed at that new list.
        lista_operazioni.clear();
        lista_operazioni=FXMLDocumentController.ricerca.refreshListaOperazioni("SB",-WBS_SHOW_LISTE_OPERAZIONI);
        table_operazioni.setItems(lista_operazioni);
    }

    /**
     * Shows which external documents are linked to the selected operation, reading sigla, series,
     * number and date from c_movimenti_mx by operation id; with no selection nothing happens.
     */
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
                // Each statement carries one entry in strSQL, tipoSQL and lastID at the same
                // index, and makeStringJsonDB reads these lists in parallel; the same pattern
                // builds every request in this class.
                lastID.add(false);
    
                //select  
                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper="+oper.getColumn_id());
                tipoSQL.add("select");
                String strJson=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);        
                // Requests are the text "dbInteraction#@" followed by the JSON. A reply containing
                // "#ERR:" is an error message shown as is; any other reply is read as a JSON array
                // of rows.
                String data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
                if(!data_select.contains("#ERR:")){
                    // recupero informazioni per documento
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);  
                    List<String> stringa=new ArrayList<>();
                    for(int i=0;i<arrayJson.length();i++){
                        JSONObject rec = arrayJson.getJSONObject(i);
                        // Each line reads sigla, space, series/number, space, the converted date
                        // and a newline.
                        stringa.add(rec.getString("mx_doc_sigla")+" "+rec.getInt("mx_doc_ser")+"/"+rec.getInt("mx_doc_num")+" "+FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data"))+"\n");
                    }
                    // List.toString wraps the lines in brackets and separates them with ", ";
                    // removing brackets and commas leaves one document per line. For lines "SL
                    // 1/25 d\n" and "CL 1/26 d\n" the text becomes "SL 1/25 d\n CL 1/26 d". A
                    // comma inside a sigla would be removed too.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.INFORMATION,"INFORMAZIONE","Documenti collegati su Mexal",stringa.toString().replace("[","").replace("]","").replace(",","").trim());
                }else{

                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select); 
                }
            }
        } catch (JSONException | ParseException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",e.toString());
        }        
    }

    
 
    /**
     * Adds an unload row to table 1 in two modal steps: pick a product from SearchProdottoPool,
     * then, for products kept in vessels, pick the vessel in SearchVasca. A product not kept in
     * vessels gets one row without vessel carrying the product's overall stock.
     */
    @FXML
    private void btnAggiungiScaricoSPAB(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);

            stage.setTitle("Prodotto");
            stage.setScene(new Scene((Pane) loader.load()));

            SearchProdottoPool controller
                    = loader.getController();

            java.util.HashMap lis = FXMLDocumentController.util.getParameters();
            // Read fresh from the parameters into a local that hides the field of the same name; a
            // missing key makes the cast throw before any dialog opens.
            boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");

            if (GESTIONE_VASCHE) {
                // Both filters name the same product categories with stato fisico 1; they differ
                // only in the third argument, ">0" when GESTIONE_VASCHE is on and empty otherwise.
                controller.setSearch("", " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ( (CAST(a.sian_cat_prodotto AS UNSIGNED)=1) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=30) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=31))", ">0");
            } else {
                controller.setSearch("", " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ( (CAST(a.sian_cat_prodotto AS UNSIGNED)=1) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=30) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=31))", "");
            }

            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();

            String codice = controller.getCodice();
            String descr = controller.getDesString();
            controller.getAttoCert();
            controller.getAnno();
            controller.getCapacita();
            controller.getID();

            stage.close();
            // An empty code means the dialog closed without a choice, and nothing is added.
            if (!codice.equals("")) {

                FXMLDocumentController.util.getParameters();

                String prodotto = codice;
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

                double massa = 0.0d;
                if (!prodotto.equals("")) {
                    if (!sian.contains("#ERR")) {
                        JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                        for (int i = 0; i < ar.length(); i++) {
                            JSONObject obj = ar.getJSONObject(i);
                            massa = obj.getDouble("sian_massa_volumica");
                        }
                    }

                    // products in litres, or in kg with a known density, are taken from a tank
                    if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                        loader = new FXMLLoader(this.getClass().getResource("/vin/view/SearchVasca.fxml"));
                        stage = new Stage();
                        stage.setMaximized(false);

                        stage.setTitle("Vasca");
                        stage.setScene(new Scene((Pane) loader.load()));

                        SearchVasca controller2
                                = loader.getController();

                        if (GESTIONE_VASCHE) {
                            // With GESTIONE_VASCHE the vessel list is narrowed to vessels with
                            // positive stock of this product, grouped by vessel code. The code is
                            // put in a quoted SQL literal after doubling backslashes and single
                            // quotes, so a code O'X is sent as O''X.
                            controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='" + prodotto.replace("\\", "\\\\").replace("'", "''") + "'  GROUP BY codice_vaso ");
                        } else {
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

                        // A vessel code already present in table 1 is refused with a toast. Each
                        // table checks only its own list, so the same vessel can still appear in
                        // tables 2 to 5.
                        if (!"".equals(codiceV)) {
                            int s = 0;
                            for (int i = 0; i < lista_1.size(); i++) {
                                if (lista_1.get(i).getColumn_codiceVasca().equals(codiceV)) {
                                    s++;
                                }
                            }
                            if (s == 0) {
                                // Positional arguments, as the modifica calls show: vessel id,
                                // product, description, vessel code, vessel description, stock,
                                // residual, four strength and percentage strings, then the 13th
                                // and 14th are the litre and kg quantities starting at 0, the 15th
                                // the invio flag, true here, and the last the capacity.
                                lista_1.add(new ColumnTablePoolCompleta(idV, prodotto, descr, codiceV, 
                                    descrV, giacenzaV, residuoV, "", "",
                                    "", "", null, FXMLDocumentController.util.MyMathRound(0.0d, 3), 
                                    FXMLDocumentController.util.MyMathRound(0.0d, 3), true, "", "", null,
                                    null, "", "", "", 0.0d, "", "", "", "", "", "", "", "", "", capacitaV));
                                table_scarico1.setItems(lista_1);

                            } else {
                                FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                            }
                        }
                    } else {

                        // Product without vessel: its stock is the litres field of the last record
                        // returned by giacenzaVino; a bad record raises an alert but the loop goes
                        // on, and the row is added anyway.
                        JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                        Double giacenza = 0.0d;
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                giacenza = rec.getDouble("litri");
                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            }
                        }
                        // This branch has no duplicate check, so choosing the same product twice
                        // adds two rows with id 0 and no vessel code.
                        lista_1.add(new ColumnTablePoolCompleta(0, prodotto, descr, "", "", giacenza,
                                0.0d, "", "", "",
                                "", null, FXMLDocumentController.util.MyMathRound(0.0d, 3), FXMLDocumentController.util.MyMathRound(0.0d, 3),
                                false, "", "", null, null, "",
                                "", "", 0.0d, "", "",
                                "", "", "", "", "", "", "", 0.0d));

                        table_scarico1.setItems(lista_1);
                    }
                }
            }
        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }
    }
    
    
    /**
     * Removes the selected row; getSelectedIndex returns -1 when nothing is selected, and then the
     * table is left as it is.
     */
    @FXML
    private void btnEliminaScaricoSPAB(ActionEvent event) throws IOException {
        int idriga = table_scarico1.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_1.remove(idriga);
            table_scarico1.setItems(lista_1);
            table_scarico1.refresh();
        }
    }
    

    /**
     * Adds a vessel for the table-2 product typed in editText_prodotto2; unlike table 1 there is
     * no product dialog, and an empty field adds nothing.
     */
    @FXML
    private void btnAggiungiScaricoS2SPAB(ActionEvent event) throws IOException {
        try {
            java.util.HashMap map = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = (boolean) map.get("GESTIONE_VASCHE");

            // The product lookups run before the empty check, so they are also called with an
            // empty code; their results are only used when the code is not empty.
            String prodotto = editText_prodotto2.getText().trim();
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

            double massa = 0.0d;
            if (!prodotto.equals("")) {
                if (!sian.contains("#ERR")) {
                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");
                    }
                }
                // products in litres, or in kg with a known density, are taken from a tank
                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {

                    FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);

                    stage.setTitle("Vasca");
                    stage.setScene(new Scene((Pane) loader.load()));

                    SearchVasca controller2
                            = loader.getController();

                    FXMLDocumentController.util.getParameters();

                    if (GESTIONE_VASCHE) {
                        controller2.setSearch("", " WHERE giacenza>0 AND a.cod_tipo_vino='" + prodotto.replace("\\", "\\\\").replace("'", "''") + "' GROUP BY codice_vaso ");
                    } else {
                        controller2.setSearch(" GROUP BY codice_vaso ", "");
                    }

                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();

                    String codice = controller2.getCodice();
                    String descr = controller2.getDescrizione();
                    Double residuo = controller2.getResiduo();
                    Double capacita = controller2.getCapacita();
                    Double giacenza = controller2.getGiacenza();
                    int id = controller2.getID();

                    if (!codice.equals("")) {
                        int s = 0;
                        for (int i = 0; i < lista_2.size(); i++) {
                            if (lista_2.get(i).getColumn_codiceVasca().equals(codice)) {
                                s++;
                            }
                        }
                        if (s == 0) {
                            // New rows carry the product code with an empty description and the
                            // invio flag set to true; quantities start at zero until edited.
                            lista_2.add(new ColumnTablePoolCompleta(id, prodotto, "", codice, descr, 
                                    giacenza, 
                                    residuo, 
                                    "","","", "", null, FXMLDocumentController.util.MyMathRound(0.0d, 3), 
                                    FXMLDocumentController.util.MyMathRound(0.0d, 3), 
                                    true, "", "", null, null, "", "", "", 0.0d, "", "", "", "", "", "", "", "", "", capacita));
                            table_scarico2.setItems(lista_2);
                        } else {
                            FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }
                    }
                } else {
                    // A table-2 product not kept in vessels gets one row with the product's
                    // overall litres as stock and no vessel.
                    JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                    Double giacenza = 0.0d;
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            giacenza = rec.getDouble("litri");
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        }
                    }
                    lista_2.add(new ColumnTablePoolCompleta(0, prodotto, "", "", "",
                            giacenza, 0.0d, "", 
                            "","", "", 
                            null,FXMLDocumentController.util.MyMathRound(0.0d, 3), 
                            FXMLDocumentController.util.MyMathRound(0.0d, 3), 
                            false, "", "", null, null, 
                            "", "", "", 0.0d, "", "", "", "", 
                            "", "", "", "", "", 0.0d));

                    table_scarico2.setItems(lista_2);
                }
            }
        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }
    
    @FXML
    private void btnEliminaScaricoS2SPAB(ActionEvent event) throws IOException {
        int idriga = table_scarico2.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_2.remove(idriga);
            table_scarico2.setItems(lista_2);
            table_scarico2.refresh();
        }
    }

    
    /**
     * Same two-step flow as btnAggiungiScaricoSPAB for table 3, with a different set of product
     * categories; new rows start with the invio flag false, so their vessel movements are written
     * with flg_invio 0 unless checked.
     */
    @FXML
    private void btnAggiungiScaricoS3SPAB(ActionEvent event) throws IOException {
        try {
            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);

            stage.setTitle("Prodotto");
            stage.setScene(new Scene((Pane) loader.load()));

            SearchProdottoPool controller
                    = loader.getController();

            java.util.HashMap lis = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");

            if (GESTIONE_VASCHE) {

                // The category set is the same in both branches; only the third argument reflects
                // GESTIONE_VASCHE.
                controller.setSearch("", " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ( (CAST(a.sian_cat_prodotto AS UNSIGNED)=9) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=11) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=102)) ", ">0");
            } else {

                controller.setSearch("", " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ( (CAST(a.sian_cat_prodotto AS UNSIGNED)=9) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=11) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=102)) ", "");
            }
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();

            String codice = controller.getCodice();
            String descr = controller.getDesString();
            controller.getAttoCert();
            controller.getAnno();
            controller.getCapacita();
            controller.getID();

            stage.close();
            if (!codice.equals("")) {

                FXMLDocumentController.util.getParameters();

                String prodotto = codice;
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                double massa = 0.0d;
                if (!prodotto.equals("")) {
                    if (!sian.contains("#ERR")) {
                        JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                        for (int i = 0; i < ar.length(); i++) {
                            JSONObject obj = ar.getJSONObject(i);
                            massa = obj.getDouble("sian_massa_volumica");
                        }
                    }
                    // products in litres, or in kg with a known density, are taken from a tank
                    if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                        loader = new FXMLLoader(this.getClass().getResource("/vin/view/SearchVasca.fxml"));
                        stage = new Stage();
                        stage.setMaximized(false);

                        stage.setTitle("Vasca");
                        stage.setScene(new Scene((Pane) loader.load()));
                        SearchVasca controller2 = loader.getController();

                        if (GESTIONE_VASCHE) {
                            controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='" + prodotto.replace("\\", "\\\\").replace("'", "''") + "'  GROUP BY codice_vaso ");
                        } else {
                            controller2.setSearch(" GROUP BY codice_vaso ", "");
                        }

                        stage.initModality(Modality.APPLICATION_MODAL);
                        stage.setResizable(false);
                        stage.showAndWait();

                        String codiceV = controller2.getCodice();
                        String descrV = controller2.getDescrizione();
                        Double residuoV = controller2.getResiduo();
                        Double capacitaV = controller2.getCapacita();
                        Double giacenzaV = controller2.getGiacenza();
                        int idV = controller2.getID();

                        if (!"".equals(codiceV)) {
                            int s = 0;
                            for (int i = 0; i < lista_3.size(); i++) {
                                if (lista_3.get(i).getColumn_codiceVasca().equals(codiceV)) {
                                    s++;
                                }
                            }
                            if (s == 0) {
                                lista_3.add(new ColumnTablePoolCompleta(idV, prodotto, descr, codiceV, descrV, 
                                        giacenzaV, residuoV,
                                        "", "", "", "",
                                        null, FXMLDocumentController.util.MyMathRound(0.0d, 3), FXMLDocumentController.util.MyMathRound(0.0d, 3),
                                        false, "", "", null, null, "", "", "", 0.0d,
                                        "", "", "", "", "", "",
                                        "", "", "", 
                                        capacitaV));
                                table_scarico3.setItems(lista_3);

                            } else {
                                FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                            }
                        }
                    } else {

                        // Litres of the last giacenzaVino record become the row's stock, as in
                        // table 1.
                        JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                        Double giacenza = 0.0d;
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                giacenza = rec.getDouble("litri");
                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            }
                        }
                        lista_3.add(new ColumnTablePoolCompleta(0, prodotto, descr, "", "", giacenza, 0.0d, 
                                "", "", "", "", null, 
                                FXMLDocumentController.util.MyMathRound(0.0d, 3), FXMLDocumentController.util.MyMathRound(0.0d, 3), false
                                , "", "", null, null, "", "", "", 0.0d, "", "", "", "", "", "", "", "", "", 0.0d));
                        table_scarico3.setItems(lista_3);
                    }
                }
            }
        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }
    }
    
    @FXML
    private void btnEliminaScaricoS3SPAB(ActionEvent event) throws IOException {
        int idriga = table_scarico3.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_3.remove(idriga);
            table_scarico3.setItems(lista_3);
            table_scarico3.refresh();
        }
    }


// Scarico S4 SPAB
    @SuppressWarnings({ "null", "empty-statement" })
    @FXML private void btnAggiungiScaricoS4SPAB(ActionEvent event) throws IOException
    {
        // Table-4 counterpart of the add flow: product dialog, then vessel dialog for vessel-kept
        // products, duplicate check on lista_4 only, new rows with the invio flag false.
        try
        {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Prodotto");
            stage.setScene(new Scene((Pane) loader.load()));

            SearchProdottoPool controller = loader.getController();

// filtro di gestione vasi
            HashMap lis = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = (Boolean)lis.get("GESTIONE_VASCHE");

            if (GESTIONE_VASCHE)
            {
                // Both branches list the same categories in a different order; only the third
                // argument changes with GESTIONE_VASCHE.
                controller.setSearch("", " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ( (CAST(a.sian_cat_prodotto AS UNSIGNED)=9) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=11) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=32) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=102) ) ", ">0");
            }
            else
            {
                controller.setSearch("", " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ( (CAST(a.sian_cat_prodotto AS UNSIGNED)=9) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=11) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=32) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=102) ) ", "");
            }

            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);

            stage.showAndWait();

            String codice = controller.getCodice();
            String descr = controller.getDesString();
            
            controller.getAttoCert();
            controller.getAnno();
            controller.getCapacita();

            controller.getID();

            stage.close();
            if (!codice.equals(""))
            {
                FXMLDocumentController.util.getParameters();
                String prodotto = codice;

                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                double massa = 0;

                if (!prodotto.equals(""))
                {
                    if (!sian.contains("#ERR"))
                    {
                        JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                        for (int i = 0; i < ar.length(); i++)
                        {
                            JSONObject obj = ar.getJSONObject(i);
                            massa = obj.getDouble("sian_massa_volumica");
                        }
                    }
                    
// Vino
                    if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa>0))
                    {
                        loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                        stage = new Stage();
                        stage.setMaximized(false);
                        stage.setTitle("Vasca");
                        stage.setScene(new Scene((Pane) loader.load()));

                        SearchVasca controller2 = loader.getController();
                        
                        if (GESTIONE_VASCHE)
                            controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='"+prodotto.replace("\\", "\\\\").replace("'", "''")+"'  GROUP BY codice_vaso ");
                        else                        
                            controller2.setSearch(" GROUP BY codice_vaso ", "");
                        
                        stage.initModality(Modality.APPLICATION_MODAL);
                        stage.setResizable(false);

                        stage.showAndWait();

                        String codiceV = controller2.getCodice();
                        String descrV = controller2.getDescrizione();
                        Double capacitaV = controller2.getCapacita();
                        Double residuoV = controller2.getResiduo();
                        Double giacenzaV = controller2.getGiacenza();
                        int idV = controller2.getID();

                        if (!"".equals(codiceV))
                        {
// Controllo vasca già inserita
                            int s = 0;
                            for (int i = 0; i < lista_4.size(); i++)                            
                            {
                                if (lista_4.get(i).getColumn_codiceVasca().equals(codiceV))
                                    s = s + 1;
                            }
                        
                            if (s == 0)
                            {                        
                                lista_4.add(new ColumnTablePoolCompleta(idV,prodotto,descr,codiceV,descrV,giacenzaV, residuoV,"","","","",null,FXMLDocumentController.util.MyMathRound(0, 3),FXMLDocumentController.util.MyMathRound(0, 3),false,"","",null,null,"","","",0.0,"","","","","","","","","",capacitaV));
                                table_scarico4.setItems(lista_4);
                            }
                            else
                                FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }
                    }
                    else
                    {
                        // Products not kept in vessels get one row with the last giacenzaVino
                        // litres as stock.
                        JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                        Double giacenza = 0.0;

// Leggo da JSON
                        for (int i = 0; i < arrayJson.length(); i++)
                        {
                            try
                            {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                giacenza = rec.getDouble("litri");
                            }
                            catch (JSONException ex)
                            {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            }
                        }
                        lista_4.add(new ColumnTablePoolCompleta(0,prodotto,descr,"","",giacenza, 0.0,"","","","",null,FXMLDocumentController.util.MyMathRound(0, 3),FXMLDocumentController.util.MyMathRound(0, 3),false,"","",null,null,"","","",0.0,"","","","","","","","","",0.0));
                        table_scarico4.setItems(lista_4);
                    }
                }
            }
        }
        catch (IOException | URISyntaxException | JSONException e)
        {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }
    }

// Rimuovi Scarico S4 SPAB
    @FXML private void btnEliminaScaricoS4SPAB(ActionEvent event) throws IOException
    {
        // Same removal rule as the other tables: only a selected row is removed, and -1 leaves the
        // list alone.
        int idriga = table_scarico4.getSelectionModel().getSelectedIndex();
        
        if (idriga != -1)
        {
            lista_4.remove(idriga);
            table_scarico4.setItems(lista_4);
            table_scarico4.refresh();
        }        
    }

// Carico C SPAB
    @SuppressWarnings({ "null", "empty-statement" })
    @FXML private void btnAggiungiCaricoCSPAB(ActionEvent event) throws IOException
    {
        try
        {
            // Collects table-1 vessels whose whole stock is being unloaded: a row qualifies when
            // its litres equal its stock exactly, e.g. giacenza 500.0 with qtaL 500.0, but not
            // 499.999. These vessels are then offered as load targets although their stock is not
            // yet zero.
            List<Integer> id_vasca = new ArrayList<>();
            
            for (int i = 0; i < lista_1.size(); i++)
            {
                double val = lista_1.get(i).getColumn_giacenza();
                double val2 = lista_1.get(i).getColumn_qtaL();
            
// Tutta la qtà scaricata in svuotamento
                if (val == val2)
                    id_vasca.add(lista_1.get(i).getColumn_id());
            }

// filtro di gestione vasi
            HashMap map = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = (Boolean)map.get("GESTIONE_VASCHE");

            // The load product must already be chosen in editText_prodotto5; with an empty field
            // nothing is added.
            String prodotto = editText_prodotto5.getText().trim();

            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            double massa = 0;

            if (!prodotto.equals(""))
            {
                if (!sian.contains("#ERR"))
                {
                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++)
                    {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");
                    }
                }

// Vino
                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa>0))
                {
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene((Pane) loader.load()));

                    SearchVasca controller2 = loader.getController();

                    FXMLDocumentController.util.getParameters();
                    
                    if (GESTIONE_VASCHE)
                    {
                        // The filter starts from vessels with zero stock and adds each vessel
                        // being emptied: with ids 12 and 15 it reads " WHERE giacenza=0  OR id=12
                        // OR id=15  GROUP BY codice_vaso". The second argument adds vessels with
                        // residual room that already hold this product.
                        String src = " WHERE giacenza=0 ";

                        for (int i = 0; i < id_vasca.size(); i++)
                        {
                            src = src + " OR id="+id_vasca.get(i)+" ";
                        }
                        src = src + " GROUP BY codice_vaso";
                        
                        controller2.setSearch(src, " WHERE residuo>0 AND cod_tipo_vino='"+prodotto.replace("\\", "\\\\").replace("'", "''")+"'  GROUP BY codice_vaso ");
                    }
                    else                        
                        controller2.setSearch(" GROUP BY codice_vaso ", "");

                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);

                    stage.showAndWait();

                    String codice = controller2.getCodice();
                    String descr = controller2.getDescrizione();
                    Double residuo = controller2.getResiduo();
                    Double capacita = controller2.getCapacita();
                    Double giacenza = controller2.getGiacenza();
                    int id = controller2.getID();

                    if (!codice.equals(""))
                    {
// Controllo vasca già inserita
                        int s = 0;
                        for (int i = 0; i < lista_5.size(); i++)                            
                        {
                            if (lista_5.get(i).getColumn_codiceVasca().equals(codice))
                                s = s + 1;
                        }
                        
                        if (s == 0)
                        {                        
                            // Load rows start with zero quantities and the invio flag true; the
                            // description argument is empty because the product description sits
                            // in editText_prodottodescr5.
                            lista_5.add(new ColumnTablePoolCompleta(id,prodotto,"",codice,descr,giacenza, residuo,"","","","",null,FXMLDocumentController.util.MyMathRound(0, 3),FXMLDocumentController.util.MyMathRound(0, 3),true,"","",null,null,"","","",0.0,"","","","","","","","","",capacita));
                                table_carico5.setItems(lista_5);
                        }
                        else
                            FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                    }
                }
                else
                {
                    // A load product not kept in vessels gets one row carrying its overall litres
                    // from the last giacenzaVino record.
                    JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                    Double giacenza = 0.0;

// Leggo da JSON
                    for (int i = 0; i < arrayJson.length(); i++)
                    {
                        try
                        {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            giacenza = rec.getDouble("litri");
                        }
                        catch (JSONException ex)
                        {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        }
                    }
                    
                    lista_5.add(new ColumnTablePoolCompleta(0,prodotto,"","","",giacenza, 0.0,"","","","",null,FXMLDocumentController.util.MyMathRound(0, 3),FXMLDocumentController.util.MyMathRound(0, 3),false,"","",null,null,"","","",0.0,"","","","","","","","","",0.0));
                    table_carico5.setItems(lista_5);
                }
            }
        }
        catch (IOException | URISyntaxException | JSONException e)
        {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

// Rimuovi Carico C SPAB
    @FXML private void btnEliminaCaricoCSPAB(ActionEvent event) throws IOException
    {
        int idriga = table_carico5.getSelectionModel().getSelectedIndex();
        
        if (idriga != -1)
        {
            lista_5.remove(idriga);
            table_carico5.setItems(lista_5);
            table_carico5.refresh();
        }        
    }


    /**
     * Runs once after FXML injection: reads parameters, binds every column to its row property,
     * hides stock columns when vessels are not managed, resets the form, loads the list, wires
     * editable cells and commit handlers, and fills the two combos. Everything sits in one try, so
     * an exception at any step shows one alert and skips every later step.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    try{
        Utility.addTextLimiter(note, 250);
        HashMap lis = FXMLDocumentController.util.getParameters();
        // The casts unbox the parameter values; a missing key gives null and throws, which leaves
        // every later step, including the cell handlers, undone.
        GESTIONE_VASCHE = (Boolean) lis.get("GESTIONE_VASCHE");
        KG_ROUNDUP = (Boolean) lis.get("KG_ROUNDUP");
        WBS_SHOW_LISTE_OPERAZIONI = (Integer) lis.get("WBS_SHOW_LISTE_OPERAZIONI");
        // PropertyValueFactory finds each value by property name through reflection, e.g.
        // "column_id" reads column_idProperty() or getColumn_id(), so these strings must match the
        // row classes.
        checked.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Boolean>("checked"));
        column_id.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Integer>("column_id"));
        column_data.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_data"));
        column_operazione.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_operazione"));
        column_codicetipovino.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_codicetipovino"));
        column_qta.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Double>("column_qta"));
        column_progressivo.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Integer>("column_progressivo"));
        checked.setCellFactory(
                new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
                    @Override
                    public TableCell<ColumnTableOperazioniCantina, Boolean> call(TableColumn<ColumnTableOperazioniCantina, Boolean> p) {
                        return new CheckBoxTableCell<>();
                    }
                });
        // Table columns bind to ColumnTablePoolCompleta properties of the same names; tables 2 and
        // 5 have no product column because their product lives in a text field.
        column_id1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
        column_prodotto1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodotto"));
        column_prodottodescr1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottodescr"));
        column_codiceVasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
        column_giacenza1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_giacenza"));
        column_residuo1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_residuo"));
        column_percigp1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_percigp"));
        column_titoloalcoltot1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoltot"));
        column_titoloalcolpot1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcolpot"));
        column_titoloalcoleff1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoleff"));
        column_qtaL1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL"));
        column_qtaKg1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
        column_invio1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));
        column_capacita1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_capacita"));
        column_capacita2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_capacita"));
        column_capacita3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_capacita"));
        column_capacita4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_capacita"));
        column_capacita5.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_capacita"));

        column_id2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
        column_descrVasca2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_descrVasca"));
        column_codiceVasca2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
        column_giacenza2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_giacenza"));
        column_residuo2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_residuo"));
        column_qtaL2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL"));
        column_qtaKg2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
        column_invio2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));

        column_id3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
        column_prodotto3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodotto"));
        column_prodottodescr3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottodescr"));
        column_codiceVasca3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
        column_giacenza3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_giacenza"));
        column_residuo3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_residuo"));
        column_titoloalcolpot3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcolpot"));
        column_qtaL3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL"));
        column_qtaKg3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
        column_invio3.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));

        column_id4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
        column_prodotto4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodotto"));
        column_prodottodescr4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottodescr"));
        column_codiceVasca4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
        column_giacenza4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_giacenza"));
        column_residuo4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_residuo"));
        column_percigp4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_percigp"));
        column_titoloalcoltot4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoltot"));
        column_qtaL4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL"));
        column_qtaKg4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
        column_invio4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));

        column_id5.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
        column_descrVasca5.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_descrVasca"));
        column_codiceVasca5.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
        column_giacenza5.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_giacenza"));
        column_residuo5.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_residuo"));
        column_qtaL5.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL"));
        column_qtaKg5.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
        column_invio5.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));

        // Cell factories. Each call returns a new cell, as JavaFX needs one cell per visible row,
        // so one factory can serve several columns: boolean cells for invio, numeric cells for
        // unload and load quantities, string cells for strengths and percentages.
        final Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> invioflag
                = new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new EditingCellBoolean();
                    }
                };

        final Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> scarico
                = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new EditingCellDoubleScarico3("");
                    }
                };

        final Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> carico
                = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new EditingCellDoubleCarico3("");
                    }
                };
        final Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> cellDouble
                = new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new EditingCellDoubleString();
                    }
                };
       
        // Without vessel management the stock and residual columns are only hidden; rows still
        // carry their values.
        if (!GESTIONE_VASCHE) {
            column_giacenza1.setVisible(false);
            column_giacenza2.setVisible(false);
            column_giacenza3.setVisible(false);
            column_giacenza4.setVisible(false);
            column_giacenza5.setVisible(false);
            column_residuo1.setVisible(false);
            column_residuo2.setVisible(false);
            column_residuo3.setVisible(false);
            column_residuo4.setVisible(false);
            column_residuo5.setVisible(false);
        }

        // Initial state for a new operation; flag_modifica is set false again after the list load,
        // before the edit handlers are attached.
        editText_prodotto5.setEditable(true);
        editText_prodotto2.setEditable(true);
        clearCampi();
        refreshLista();
        flag_modifica = false;
        resetta();
        column_invio1.setCellFactory(invioflag);
        // Boolean and string commits are copied straight into the row at the edited position, with
        // no further check.
        column_invio1.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Boolean>>) (CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
            t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
            .setColumn_invio(t.getNewValue());
        });
        // Unload quantity columns of tables 1 to 4 all use the scarico cells and checks; any
        // exception from the check is caught and ignored, so a failed lookup leaves the row as the
        // check had left it at that point.
        column_qtaKg1.setCellFactory(scarico);
        column_qtaKg1.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>) (CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
            try {
                scaricoControlloKg(t);
            } catch (Exception e) {
            }
        });
        column_qtaL1.setCellFactory(scarico);
        column_qtaL1.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>) (CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
            try {
                scaricoControlloL(t);

            } catch (Exception e) {
            }
        });
        // Strength and percentage columns of table 1 are string cells whose text is stored as
        // entered.
        column_titoloalcoleff1.setCellFactory(cellDouble);
        column_titoloalcoleff1.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>) (CellEditEvent<ColumnTablePoolCompleta, String> t) -> {
            t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
            .setColumn_titoloalcoleff(t.getNewValue());
        });
        column_titoloalcoltot1.setCellFactory(cellDouble);
        column_titoloalcoltot1.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>) (CellEditEvent<ColumnTablePoolCompleta, String> t) -> {
            t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
            .setColumn_titoloalcoltot(t.getNewValue());
        });
        column_titoloalcolpot1.setCellFactory(cellDouble);
        column_titoloalcolpot1.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>) (CellEditEvent<ColumnTablePoolCompleta, String> t) -> {
            t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
            .setColumn_titoloalcolpot(t.getNewValue());
        });
        column_percigp1.setCellFactory(cellDouble);
        column_percigp1.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>) (CellEditEvent<ColumnTablePoolCompleta, String> t) -> {
            t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
            .setColumn_percigp(t.getNewValue());
        });
        column_invio2.setCellFactory(invioflag);
        column_invio2.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Boolean>>) (CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
            t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
            .setColumn_invio(t.getNewValue());
        });
        column_qtaKg2.setCellFactory(scarico);
        column_qtaKg2.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>) (CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
            try {
                scaricoControlloKg(t);

            } catch (Exception e) {
            }
        });
        column_qtaL2.setCellFactory(scarico);
        column_qtaL2.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>) (CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
            try {
                scaricoControlloL(t);
            } catch (Exception e) {
            }
        });
        column_invio3.setCellFactory(invioflag);
        column_invio3.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Boolean>>) (CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
            t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
            .setColumn_invio(t.getNewValue());
        });
        column_qtaKg3.setCellFactory(scarico);
        column_qtaKg3.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>) (CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
            try {
                scaricoControlloKg(t);

            } catch (Exception e) {
            }
        });
        column_qtaL3.setCellFactory(scarico);
        column_qtaL3.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>) (CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
            try {
                scaricoControlloL(t);
            } catch (Exception e) {
            }
        });
        column_titoloalcolpot3.setCellFactory(cellDouble);
        column_titoloalcolpot3.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>) (CellEditEvent<ColumnTablePoolCompleta, String> t) -> {
            t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
            .setColumn_titoloalcolpot(t.getNewValue());
        });
        column_invio4.setCellFactory(invioflag);
        column_invio4.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Boolean>>) (CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
            t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
            .setColumn_invio(t.getNewValue());
        });
        column_qtaKg4.setCellFactory(scarico);
        column_qtaKg4.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>) (CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
            try {
                scaricoControlloKg(t);

            } catch (Exception e) {
            }
        });
        column_qtaL4.setCellFactory(scarico);
        column_qtaL4.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>) (CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
            try {
                scaricoControlloL(t);
            } catch (Exception e) {
            }
        });
        column_titoloalcoltot4.setCellFactory(cellDouble);
        column_titoloalcoltot4.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>) (CellEditEvent<ColumnTablePoolCompleta, String> t) -> {
            t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
            .setColumn_titoloalcoltot(t.getNewValue());
        });
        column_percigp4.setCellFactory(cellDouble);
        column_percigp4.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>) (CellEditEvent<ColumnTablePoolCompleta, String> t) -> {
            t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
            .setColumn_percigp(t.getNewValue());
        });
        column_invio5.setCellFactory(invioflag);
        column_invio5.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Boolean>>) (CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
            t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
            .setColumn_invio(t.getNewValue());
        });
        // Load quantities use the carico cells and checks, which compare with residual space
        // rather than stock.
        column_qtaKg5.setCellFactory(carico);
        column_qtaKg5.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>) (CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
            try {
                caricoControlloKg(t);

            } catch (Exception e) {
            }
        });
        column_qtaL5.setCellFactory(carico);
        column_qtaL5.setOnEditCommit((EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>) (CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
            try {
                caricoControlloL(t);
            } catch (Exception e) {
            }
        });
        // Today's date as the default operation date; resetta restores it on every reset.
        dtp_data.setValue(LocalDate.now());
        // Filtering runs on every keystroke with the full current text, so clearing the field
        // passes an empty string to handleProdotto2Change.
        editText_prodotto2.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            handleProdotto2Change(observable, oldValue, newValue);
        });

        // Same listener for the load product; every change, including the setText calls made after
        // a choice, reaches handleProdotto5Change.
        editText_prodotto5.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            handleProdotto5Change(observable, oldValue, newValue);
        });
        Utility.addTextLimiter(note, 250);
        // Combos are filled last, after the resetta call above, so their first selection is made
        // by later resets or by modifica.
        riempiEsoneroDeroga();
        riempiTenoreZucchero();
        }catch(Exception ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
   }


    /**
     * Reads every exemption code and description from sian_t_causale_obbligo_deroga. The list
     * keeps its leading null; a record that fails to parse shows an alert and returns before
     * setItems, so the combo keeps what it had.
     */
    private void riempiEsoneroDeroga ( ) throws JSONException {
        lista_esoneroderoga.clear();
        lista_esoneroderoga.add(null);
        List<String> tipoSQL = new ArrayList<String>();
        List<String> strSQL = new ArrayList<String>();
        List<String> str5SQL = new ArrayList<String>();
        List<Boolean> lastID = new ArrayList<Boolean>();
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_causale_obbligo_deroga ");
        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null,lastID,null);
        // A reply containing "#ERR:" is shown in an alert and the combo is left without new items.
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str );

        if(!data_select.contains("#ERR:")){

            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_esoneroderoga.add(new CodiceDescrizione(rec.getString("codice"),
                            rec.getString("descrizione")));


                } catch (JSONException ee) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ee.toString());
                    return;
                }
            }
            // Set only after every record was read, so the combo never shows a half-filled list.
            cmbx_esoneroderoga.setItems(lista_esoneroderoga);

        }else{

            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }

    }

    /**
     * Same loading pattern for sugar-content codes from sian_t_tenore_zuccheri into
     * cmbx_tenorezucchero5, including the leading null and the early return on a bad record.
     */
    private void riempiTenoreZucchero ( ) throws JSONException {
        lista_tenorezucchero.clear();
        lista_tenorezucchero.add(null);
        List<String> tipoSQL = new ArrayList<String>();
        List<String> strSQL = new ArrayList<String>();
        List<String> str5SQL = new ArrayList<String>();
        List<Boolean> lastID = new ArrayList<Boolean>();
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_tenore_zuccheri ");
        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null,lastID,null);
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str );

        if(!data_select.contains("#ERR:")){

            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_tenorezucchero.add(new CodiceDescrizione(rec.getString("codice"),
                            rec.getString("descrizione")));


                } catch (JSONException ee) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ee.toString());
                    return;
                }
            }
            cmbx_tenorezucchero5.setItems(lista_tenorezucchero);

        }else{

            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }

    }
    /**
     * Hides the SIAN controls and writes "0" into the checkbox text, which insert_update parses:
     * with 0 it neither reserves nor writes the invio update.
     */
    public void clearCampi(){

        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        check_idSian.setText("0");
        check_idSian.setSelected(false);

    }


    /**
     * Save flow: read the form, total the quantities, validate every table, in edit mode confirm a
     * date change, stop if any blocking message was collected, check the server status, create the
     * unload and then the load document for linked products, and only then write the database
     * through insert_update. A failure after a document is created deletes the documents created
     * so far.
     */
    public void salva() throws ParseException {
        try {
            // Cleared at every save so a confirmation given in an earlier save does not carry
            // over.
            controlIfChangeDate = false;
            String prodotto1 = "";
            String prodotto2 = "";
            String prodotto3 = "";
            String prodotto4 = "";
            String prodotto5 ="";
            String titoloalcoltot1 = "";
            String titoloalcolpot1 = "";
            String titoloalcoltot2 = "";
            String titoloalcoltot3 = "";
            String titoloalcoltot4 = "";
            String titoloalcoltot5 = "";
            String titoloalcolpot2 = "";
            String titoloalcolpot3 = "";
            String titoloalcolpot4 = "";
            String titoloalcolpot5 = "";
            String titoloalcoleff5 = "";
            String perc_igp1 = "";
            String perc_igp2 = "";
            String perc_igp5 = "";
            String perc_igp3 = "";
            String ente_cert1 = "";
            String num_prot1 = "";
            String data_ido1 = "";
            String ente_cert3 = "";
            String num_prot3 = "";
            String data_ido3 = "";
            String note_ = "";
            String data_operazione ="";
            
            String temp_double = "";
            
            double qtaL1 = 0;
            double qtaKg1 = 0;
            double qtaL2 = 0;
            double qtaKg2 = 0;
            double qtaL3 = 0;
            double qtaKg3 = 0;
            double qtaL4 = 0;
            double qtaKg4 = 0;
            double qtaL5 = 0;
            double qtaKg5 = 0;

            String tenore_zucchero1 = "";
            String tenore_zucchero3 = "";
            String tenore_zucchero5 = "";
            String esonero_deroga = "";
            String num_doc_giust = "";
            String data_doc_giust = "";
            

            prodotto2 = editText_prodotto2.getText().trim();
            prodotto5 = editText_prodotto5.getText().trim();
            note_ = note.getText().trim();
            titoloalcoltot2 = editText_titoloalcoltot2.getText().trim();
            titoloalcoltot5 = editText_titoloalcoltot5.getText().trim();
            titoloalcolpot5 = editText_titoloalcolpot5.getText().trim();
            titoloalcoleff5 = editText_titoloalcoleff5.getText().trim();
           
            // The null first item of a combo leaves the code empty.
            CodiceDescrizione drt = cmbx_tenorezucchero5.getSelectionModel().getSelectedItem();
            if (drt != null) {
                tenore_zucchero5 = drt.getCodice();
            }
            drt = cmbx_esoneroderoga.getSelectionModel().getSelectedItem();
            if (drt != null) {
                esonero_deroga = drt.getCodice();
            }
            // Dates are sent as LocalDate.toString text, year-month-day with hyphens, or empty
            // when unset.
            LocalDate fty = dtp_datadocgiust.getValue();
            if (fty != null) {
                data_doc_giust = fty.toString();
            }
            fty = dtp_data.getValue();
            if (fty != null) {
                data_operazione = fty.toString();
            }

            num_doc_giust = editText_numdocgiust.getText().trim();
            perc_igp5 = editText_percigp5.getText().trim();

            /*
             * CALCOLI tabelle
             */
            for (int i = 0; i < lista_1.size(); i++) {
                // Totals per table: two table-1 rows of 100 and 50 litres give qtaL1 = 150. The
                // table-1 and table-5 litre totals are checked below; the table-2 and table-5
                // totals are written by insert_update and the table-2 total also goes into the
                // unload document.
                qtaKg1 += lista_1.get(i).getColumn_qtaKg();
                qtaL1 += lista_1.get(i).getColumn_qtaL();
            }

            for (int i = 0; i < lista_2.size(); i++) {
                qtaKg2 += lista_2.get(i).getColumn_qtaKg();
                qtaL2 += lista_2.get(i).getColumn_qtaL();
            }

            for (int i = 0; i < lista_3.size(); i++) {
                qtaKg3 += lista_3.get(i).getColumn_qtaKg();
                qtaL3 += lista_3.get(i).getColumn_qtaL();
            }

             for (int i = 0; i < lista_4.size(); i++) {
                qtaKg4 += lista_4.get(i).getColumn_qtaKg();
                qtaL4 += lista_4.get(i).getColumn_qtaL();
            }

             for (int i = 0; i < lista_5.size(); i++) {
                qtaKg5 += lista_5.get(i).getColumn_qtaKg();
                qtaL5 += lista_5.get(i).getColumn_qtaL();
            }

            /*
             * VALIDAZIONE
             */
            String[] campi_vuoti = new String[30];
            // Blocking messages fill campi_vuoti in order from slot 0, with count as the next free
            // slot; only non-null slots are printed.
            int count = 0;
            
            String sian = "";
            String classificazione = "";
            String codice_zona_viticola = "";
            String stato_fisico = "";
            String pratica_enologica = "";
            String atto_cert = "";

            // Each table-1 row is checked against the last registry record of its product. The
            // five fields are reset first, so a product without a record fails the certificate,
            // practice, zone, state and classification checks; stato fisico must be exactly "1".
            for (int i = 0; i < table_scarico1.getItems().size(); i++) {    //scarico 1
                String prod = table_scarico1.getItems().get(i).getColumn_prodotto();
                
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prod);
                JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                atto_cert = "";
                classificazione = "";
                codice_zona_viticola = "";
                pratica_enologica = "";
                stato_fisico = "";
                for(int j = 0; j < arr.length(); j++){
                    JSONObject obj = arr.getJSONObject(j);
                    atto_cert = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                    codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
                if (prod.equals("")) {
                    campi_vuoti[count] = "(Prodotto scarico)  Campo bloccante";
                    count++;
                } 
                if (atto_cert.equals("")) {
                    campi_vuoti[count] = "(Atto/Certificato scarico)  Campo bloccante";
                    count++;
                }
                if (pratica_enologica.equals("")) {
                    campi_vuoti[count] = "(Pratica Enologica scarico)  Campo bloccante";
                    count++;
                }
                if (codice_zona_viticola.equals("")) {
                    campi_vuoti[count] = "(Zona Viticola scarico)  Campo bloccante";
                    count++;
                }
                if (!stato_fisico.equals("1")) {
                    campi_vuoti[count] = "(Stato Fisico scarico)  Campo bloccante";
                    count++;
                }
                if (classificazione.equals("")) {
                    campi_vuoti[count] = "(Classificazione scarico)  Campo bloccante";
                    count++;
                }
            }
            // Table 2 is checked once through its shared product, only when one is set: a blank or
            // "0.0" total strength, a stato fisico other than "1", or an empty classification
            // blocks the save.
            if (!prodotto2.equals("")) {
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
                JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                atto_cert = "";
                classificazione = "";
                codice_zona_viticola = "";
                pratica_enologica = "";
                stato_fisico = "";
                for(int j = 0; j < arr.length(); j++){
                    JSONObject obj = arr.getJSONObject(j);
                    atto_cert = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                    codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
                if (titoloalcoltot2.equals("") || titoloalcoltot2.equals("0.0")) {
                    campi_vuoti[count] = "(Titolo Alcol Tot scarico2)  Campo bloccante";
                    count++;
                }
                if (!stato_fisico.equals("1")) {
                    campi_vuoti[count] = "(Stato Fisico scarico2)  Campo bloccante";
                    count++;
                }
                if (classificazione.equals("")) {
                    campi_vuoti[count] = "(Classificazione scarico2)  Campo bloccante";
                    count++;
                }
            }

            // Tables 3 and 4 only require a non-empty stato fisico, whatever its value.
            for (int i = 0; i < table_scarico3.getItems().size(); i++) {
                String prod = table_scarico3.getItems().get(i).getColumn_prodotto();
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prod);
                JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                stato_fisico = "";
                for(int j = 0; j < arr.length(); j++){
                    JSONObject obj = arr.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
                if (stato_fisico.equals("")) {
                    campi_vuoti[count] = "(Stato Fisico scarico3)  Campo bloccante";
                    count++;
                }
            }

            for (int i = 0; i < table_scarico4.getItems().size(); i++) {
                String prod = table_scarico4.getItems().get(i).getColumn_prodotto();
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prod);
                JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                stato_fisico = "";
                for(int j = 0; j < arr.length(); j++){
                    JSONObject obj = arr.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
                if (stato_fisico.equals("")) {
                    campi_vuoti[count] = "(Stato Fisico scarico4)  Campo bloccante";
                    count++;
                }
            }

            // The load product is required; when set, its total strength, certificate, stato
            // fisico "1" and classification are checked as for the other products.
            if (prodotto5.equals("")) {
                campi_vuoti[count] = "(Prodotto Carico) Campo bloccante";
                count++;
            } else {
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto5);
                JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                atto_cert = "";
                classificazione = "";
                codice_zona_viticola = "";
                pratica_enologica = "";
                stato_fisico = "";
                for(int j = 0; j < arr.length(); j++){
                    JSONObject obj = arr.getJSONObject(j);
                    atto_cert = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                    codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
                if (titoloalcoltot5.equals("") || titoloalcoltot5.equals("0.0")) {
                    campi_vuoti[count] = "(Titolo Alcol Tot carico)  Campo bloccante";
                    count++;
                }
                if (atto_cert.equals("")) {
                    campi_vuoti[count] = "(Atto/Certificato carico)  Campo bloccante";
                    count++;
                }
                if (!stato_fisico.equals("1")) {
                    campi_vuoti[count] = "(Stato Fisico carico)  Campo bloccante";
                    count++;
                }
                if (classificazione.equals("")) {
                    campi_vuoti[count] = "(Classificazione carico)  Campo bloccante";
                    count++;
                }
            }
            HashMap lis = FXMLDocumentController.util.getParameters();
            String mx_col = lis.get("MEXAL_COLLEGAMENTO").toString();
            String mx_conf = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
            String mx_prod = lis.get("MEXAL_PRODUZIONE").toString();
            boolean gest_vasche = (boolean) lis.get("GESTIONE_VASCHE");
            String resulT = "";
            
            // In edit mode, when check_idSian is unchecked and checkIFSameDate reports a date
            // different from the stored one, a dialog asks for the word PROCEDI. Typing it sets
            // controlIfChangeDate; any other answer or cancel leaves it false and the save goes
            // on.
            if (flag_modifica == true) {
                boolean trap = check_idSian.isSelected();
                boolean dater = FXMLDocumentController.util.checkIFSameDate(idRowSelected, data_operazione);

                if (!trap && !dater) {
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

            // Zero totals block: an empty table 1, or rows whose litres are all 0, give qtaL1 = 0.
            if (qtaL1 == 0) {
                campi_vuoti[count] = "(Qta Scarico) campo bloccante ";
                count++;
            }
            if (qtaL5 == 0) {
                campi_vuoti[count] = "(Qta Carico) campo bloccante ";
                count++;
            }
            
            // Slot 0 is filled first, so it is non-null exactly when some message was collected.
            if (campi_vuoti[0] != null) {
               StringBuilder builder = new StringBuilder();
               for (String s : campi_vuoti) {
                   if (null != s) {
                      builder.append(s + "\r\n");
                   }
               }
               FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
               return;
            }

            String ret = "";
            resulT = "";
            // A fresh list for this save; each created document is appended so later failures can
            // delete it.
            docsMX = new ArrayList<>();
            List<String> prodotto = new ArrayList<>();
            List<Double> qta = new ArrayList<>();
            List<String> lotto = new ArrayList<>();
            List<Double> lotto_qta = new ArrayList<>();

            // The server status request must answer exactly "STARTED"; any other answer stops the
            // save before any document or database write.
            String shakeron = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER#@STATUS");
            if (shakeron.equals("STARTED")) {
                /*
                 * DOCUMENTO DI SCARICO
                 */
                prodotto.clear();
                // The four lists are reused for both documents and cleared before each, so each
                // document holds only its own products.
                qta.clear();
                lotto.clear();
                lotto_qta.clear();

                // For each table-1 row, checkArtMexal answers an error text containing "#ERR:",
                // which stops the save, or a number; above 0 adds the product with its kg
                // quantity, an empty lot and lot quantity 0. A non-numeric answer throws
                // NumberFormatException out of salva.
                for (int i = 0; i < table_scarico1.getItems().size(); i++) {
                    resulT = FXMLDocumentController.sk1Comm.checkArtMexal(table_scarico1.getItems().get(i).getColumn_prodotto());
                    if (resulT.contains("#ERR:")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
                        return;
                    } else {
                        int collegato = Integer.parseInt(resulT);
                        if (collegato > 0) {
                            String h = "";
                            prodotto.add(table_scarico1.getItems().get(i).getColumn_prodotto());
                            qta.add(table_scarico1.getItems().get(i).getColumn_qtaKg());
                            lotto.add("");
                            lotto_qta.add(0d);
                        }
                    }
                }

                if (!prodotto2.equals("")){
                    // The product is added only once its link is confirmed, together with its
                    // quantity and lot, so the four lists stay aligned by index.
                    Double massa = 0d;
                    // The unit of the product's category decides below which table-2 total goes
                    // into the document.
                    String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
                    String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

                    resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto2);
                    if (resulT.contains("#ERR:")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
                        return;
                    } else {
                        int collegato = Integer.parseInt(resulT);
                        if (collegato > 0) {
                            String h = "";
                            prodotto.add(prodotto2);
                            // Table-2 quantity: the litre total for litre products and for kg
                            // products with a known density, the kg total only when the density is
                            // 0. With 100 litres and 98 kg at density 0.98, 100 goes into the
                            // document.
                            if (um.toLowerCase().equals("l")){
                                qta.add(qtaL2);
                            } else {
                                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
                                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                                for(int j = 0; j < ar.length(); j++){
                                    JSONObject obj = ar.getJSONObject(j);
                                    massa = obj.getDouble("sian_massa_volumica");
                                }
                                if (massa > 0)
                                    qta.add(qtaL2);
                                else
                                    qta.add(qtaKg2);
                            }
                            
                            lotto.add("");
                            lotto_qta.add(0d);
                        }
                    }


                }

                // Tables 3 and 4 add each linked row with its own kg quantity, one document line
                // per row.
                for (int i = 0; i < table_scarico3.getItems().size(); i++) {
                    resulT = FXMLDocumentController.sk1Comm.checkArtMexal(table_scarico3.getItems().get(i).getColumn_prodotto());
                    if (resulT.contains("#ERR:")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
                        return;
                    } else {
                        int collegato = Integer.parseInt(resulT);
                        if (collegato > 0) {
                            String h = "";
                            prodotto.add(table_scarico3.getItems().get(i).getColumn_prodotto());
                            qta.add(table_scarico3.getItems().get(i).getColumn_qtaKg());
                            lotto.add("");
                            lotto_qta.add(0d);
                        }
                    }
                }

                for (int i = 0; i < table_scarico4.getItems().size(); i++) {
                    resulT = FXMLDocumentController.sk1Comm.checkArtMexal(table_scarico4.getItems().get(i).getColumn_prodotto());
                    if (resulT.contains("#ERR:")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
                        return;
                    } else {
                        int collegato = Integer.parseInt(resulT);
                        if (collegato > 0) {
                            String h = "";
                            prodotto.add(table_scarico4.getItems().get(i).getColumn_prodotto());
                            qta.add(table_scarico4.getItems().get(i).getColumn_qtaKg());
                            lotto.add("");
                            lotto_qta.add(0d);
                        }
                    }
                }

                // All linked unload products go into one document created with "SL", "SCA", "SPAB"
                // and idRowSelected; with no linked product no document is created and the save
                // continues.
                if (prodotto.size() > 0){
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "SPAB", lotto, lotto_qta, idRowSelected);
                    if (ret.contains("#ERR")) {
                        // remove the documents already created on Mexal
                        for (int i = 0; i < docsMX.size(); i++) {
                            String[] si = new String[1];
                            int[] se = new int[1];
                            int[] nu = new int[1];
                            String[] da = new String[1];
                            String[] cl = new String[1];
                            // Each docsMX entry is split on "|": sigla, series and number, parsed
                            // as decimals and floored so "3.0" becomes 3, and an eight-digit
                            // year-month-day date rebuilt with hyphens for deleteDocMexal.
                            String[] h = docsMX.get(i).toString().split("\\|");
                            si[0] = h[0];
                            se[0] = (int) Math.floor(Double.parseDouble(h[1]));
                            nu[0] = (int) Math.floor(Double.parseDouble(h[2]));
                            String anno = h[3].substring(0, 4);
                            String mese = h[3].substring(4, 6);
                            String gg = h[3].substring(6, 8);
                            da[0] = anno + "-" + mese + "-" + gg;
                            cl[0] = "";

                            FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);
                        }
                        // An error text mentioning "Documento" gets an extra line asking to close
                        // the document left open and confirm again.
                        if (ret.contains("Documento")) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                        } else {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                        }
                        return;
                    }
                    // Only a successful creation is recorded, so the rollback lists exactly the
                    // documents that exist.
                    docsMX.add(ret);
                }

                /*
                 *  DOCUMENTO DI CARICO
                 */
                prodotto.clear();
                // From here the lists describe only the load document.
                qta.clear();
                lotto.clear();
                lotto_qta.clear();

                // Link check of the load product; on an error every document already created, the
                // unload one if any, is deleted before the alert.
                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto5);
                if (resulT.contains("#ERR:")) {
                    // remove the unload document already created on Mexal
                    for (int i = 0; i < docsMX.size(); i++) {
                        String[] h = docsMX.get(i).split("\\|");
                        FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                                new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
                    }
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
                    return;
                } else {
                    int collegato = Integer.parseInt(resulT);
                    if (collegato > 0) {
                        String h = "";
                        prodotto.add(prodotto5);
                        // The load document uses the kg total of table 5.
                        qta.add(qtaKg5);
                        lotto.add("");
                        lotto_qta.add(0d);
                    }
                }
                if (prodotto.size() > 0){
                    // Created with "CL", "CAR", "SPAB"; a failure deletes every document in
                    // docsMX, which now includes the unload document.
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "CL", "CAR", "SPAB", lotto, lotto_qta, idRowSelected);
                    if (ret.contains("#ERR")) {
                        // remove the documents already created on Mexal
                        for (int i = 0; i < docsMX.size(); i++) {
                            String[] si = new String[1];
                            int[] se = new int[1];
                            int[] nu = new int[1];
                            String[] da = new String[1];
                            String[] cl = new String[1];
                            String[] h = docsMX.get(i).toString().split("\\|");
                            si[0] = h[0];
                            se[0] = (int) Math.floor(Double.parseDouble(h[1]));
                            nu[0] = (int) Math.floor(Double.parseDouble(h[2]));
                            String anno = h[3].substring(0, 4);
                            String mese = h[3].substring(4, 6);
                            String gg = h[3].substring(6, 8);
                            da[0] = anno + "-" + mese + "-" + gg;
                            cl[0] = "";

                            FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);
                        }
                        if (ret.contains("Documento")) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                        } else {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                        }
                        return;
                    }
                    docsMX.add(ret);
                }

                // Reached only when both document steps succeeded or were not needed;
                // insert_update writes the database and deletes the documents itself if that write
                // fails.
                insert_update(data_operazione, prodotto2, prodotto5, qtaKg1,
                        qtaL1, qtaKg2, qtaL2, qtaKg3, qtaL3, qtaKg4, qtaL4,
                        qtaKg5, qtaL5, perc_igp5, titoloalcoltot2,
                        titoloalcoltot5, titoloalcolpot5, titoloalcoleff5, tenore_zucchero5,
                        note_, esonero_deroga,num_doc_giust, data_doc_giust);
            } else {    //sheker
                // Nothing has been created at this point, so returning is enough.
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
                return;
            }
        } catch (JSONException | IOException | URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    }

    
    /**
     * Returns the form to a new-operation state: clears texts and dates, sets today's date, clears
     * flag_modifica and idRowSelected, empties all five tables and selects the first, null, combo
     * item.
     */
    public void resetta(){
    
         note.setText("");
         editText_prodotto2.setText(""); 
         editText_prodotto5.setText(""); 
         editText_prodottodescr2.setText(""); 
         editText_prodottodescr5.setText(""); 
         editText_percigp5.setText("");
         editText_titoloalcoltot2.setText(""); 
         editText_titoloalcoleff5.setText(""); 
         editText_titoloalcolpot5.setText(""); 
         editText_titoloalcoltot5.setText("");
         editText_numdocgiust.setText("");
         dtp_datadocgiust.setValue(null);
         
          flag_modifica=false;
         dtp_data.setValue(LocalDate.now());
         idRowSelected=0;
        
        // Clearing a table's items empties the lista object it shows once setItems has pointed the
        // table at it, so rows loaded later by modifica or the add buttons start from an empty
        // list.
        table_scarico1.getItems().clear();
        table_scarico2.getItems().clear();
        table_scarico3.getItems().clear();
        table_scarico4.getItems().clear();
        table_carico5.getItems().clear();
        cmbx_esoneroderoga.getSelectionModel().selectFirst(); 
        cmbx_tenorezucchero5.getSelectionModel().selectFirst(); 
    
    }
    
    /**
     * Loads operation rowID for editing. A first query sets the SIAN controls; a second fetches
     * each movement with its registry, sugar and exemption data, and each movement goes by
     * tipo_mov and prod_stato to one table: S/B table 1, S/I1 table 2, S/I2 table 3, S/I3 table 4,
     * C/F the load table. Vessel movements, when present, become one row per vessel.
     */
    public void modifica(int rowID) throws JSONException{
    
        try {
        
        HashMap lis=FXMLDocumentController.util.getParameters();
        lis.get("MEXAL_COLLEGAMENTO").toString();
        lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
         lis.get("MEXAL_PRODUZIONE").toString();
         boolean GESTIONE_VASCHE=(boolean) lis.get("GESTIONE_VASCHE");
        
         // resetta runs first so rows of a previous edit are gone; it zeroes idRowSelected, which
         // is set again just after.
         resetta();
         
         idRowSelected=rowID;
         
         int id_mov=0;
         List<String> tipoSQL = new ArrayList<String>();
         List<String> strSQL = new ArrayList<String>();
         List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
         List<Boolean> lastID = new ArrayList<Boolean>();  
         String str="",data_select="";
         String[][] tipo_ins=null;
         String[][] valore=null;
         String ente_cert_vecchio="",ente_cert="";
         lastID.add(false);  
         
         String data_ido_vecchio="";
         int id_sian=0;
         String data_sian="";
          lastID.add(false);
          tipoSQL.add("select");
          // The query returns '0000-00-00' as null, so only a real date reaches the checkbox logic
          // as a date.
          strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id="+idRowSelected+"");
          
         str=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,(String[][])null,(String[][])null,lastID, null);
         data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+str);
         
          if(!data_select.contains("#ERR:")){
          
           JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i=0;i<arrayJson.length();i++){
                    JSONObject rec = arrayJson.getJSONObject(i);
                    id_sian=rec.getInt("invio_sian_id");
                    data_sian=rec.getString("invio_sian_data");
                }
                
           // With an invio_sian_id above 0 the SIAN controls show it, and the box is checked only
           // when the date text is neither empty, '0000-00-00' nor "null". Otherwise the controls
           // are hidden and the text is "0", matching clearCampi.
           if(id_sian >0){  
               label_Sian.setVisible(true);
               check_idSian.setVisible(true);
               check_idSian.setText(id_sian+"");
                 if(!data_sian.equals("")){
                       if(!data_sian.equals("0000-00-00")){
                            if(data_sian.equals("null")) {
                                check_idSian.setSelected(false);
                            } else {
                                check_idSian.setSelected(true);
                            }
                       } else check_idSian.setSelected(false);
                 } else check_idSian.setSelected(false);
             }else {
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
         // Conditions on the registry alias z sit in the WHERE clause, so only movements whose
         // product has a registry row for the current company keys come back.
         strSQL.add("SELECT h.descrizione AS descr_cod_esonero_deroga,f.DESCRIZIONE AS descr_tenore_zucchero,z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,a.cod_esonero_deroga,b.tenore_zucchero,z.sian_massa_volumica,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,z.descrizione,b.cod_stato_fisico,z.codice,b.id,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume FROM c_operazioni AS a LEFT JOIN "
                 + "c_movimenti AS b ON b.id_oper=a.id LEFT JOIN gen_tipo_vino_ana AS z ON "
                 + "z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND "
                 + "z.icqrf=b.icqrf LEFT JOIN sian_t_tenore_zuccheri AS f ON b.tenore_zucchero=f.CODICE LEFT JOIN "
                 + "sian_t_causale_obbligo_deroga AS h ON a.cod_esonero_deroga=h.codice WHERE a.id="+idRowSelected+" AND "
                 + "z.azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' AND z.sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' AND "
                 + "z.icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' AND z.cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"'");
          
          
        str=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,(String[][])null,(String[][])null,lastID, null);
        data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+str);
        
        // A failed query shows the server text; the form stays reset with flag_modifica false, so
        // a save would record a new operation.
        if(!data_select.contains("#ERR:")){
        
             JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
             
              String tipo_mov="",cod_stato_fisico="",num_prot="";
              id_mov=0;
              String prodotto="",tipovino_car="",prod_stato="",descrizione="";
              String percigp="",titolo_alcol_tot="",titolo_alcol_pot="",titolo_alcol_eff="";
              String data_ido="",note="",prodottoMexal="";
              double qta_mov=0;
              double litri=0;
              String prodottoS="";
              String esonero_deroga="";
              String tenore_zucchero="";
              String descr_tenore_zucchero="";
              String prodottodescr="";
              String data_documento_giust="";
              String num_doc_giust="";
              String cod_prod_mx="";
              String atto_cert="";
              String data_oper="",descr_esonero="";
              double massa=0;
              int ls=0;
              
              
          // The label lets continue loop skip the fallback row without vessel once vessel rows for
          // a movement have been added.
          loop:   for (int i=0;i<arrayJson1.length();i++){
                
                try {
                    
                    JSONObject rec = arrayJson1.getJSONObject(i);
                    
                    tipo_mov=rec.getString("tipo_mov");
                    prod_stato=rec.getString("prod_stato");
                    descrizione=rec.getString("descrizione");
                    cod_prod_mx=rec.getString("cod_prod_mx");
                    percigp=rec.getString("perc_igp");
                    qta_mov=rec.getDouble("qta");
                    litri=rec.getDouble("litri");
                    titolo_alcol_pot=rec.getString("titolo_alcol_pot");
                    titolo_alcol_tot=rec.getString("titolo_alcol_tot");
                    titolo_alcol_eff=rec.getString("titolo_alcol_eff");
                    id_mov=rec.getInt("id");
                    atto_cert=rec.getString("sian_atto_certificato");
                    num_prot=rec.getString("num_prot_ido");
                    ente_cert=rec.getString("ente_cert");
                    // The text "null" is blanked; replace also removes that word inside a longer
                    // value.
                    data_ido=rec.getString("data_ido").replace("null","");
                    data_oper=rec.getString("data_oper");
                    percigp=rec.getString("perc_igp");
                    prodotto=rec.getString("cod_tipo_vino");
                    prodottodescr=rec.getString("descrizione");
                    // Only products in kg turn litres into kg through the density, as the entry handlers do.
                    massa=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto)).toLowerCase().equals("kg") ? rec.getDouble("sian_massa_volumica") : 0;
                    tenore_zucchero=rec.getString("tenore_zucchero");
                    descr_tenore_zucchero=rec.getString("descr_tenore_zucchero");
                    esonero_deroga=rec.getString("cod_esonero_deroga");
                    descr_esonero=rec.getString("descr_cod_esonero_deroga");
                    data_documento_giust=rec.getString("data_doc_giustificativo").replace("null","");
                    num_doc_giust=rec.getString("numero_doc_giustificativo").replace("null","");
                    note=rec.getString("note").replace("null","");
                    
                    
                    this.note.setText(note);
                     
                    // Dates go through LocalDate.parse, which needs year-month-day with hyphens;
                    // another format throws DateTimeParseException, which the catch clauses here
                    // do not cover.
                    if(!data_oper.equals(""))dtp_data.setValue(LocalDate.parse(data_oper));
                    if(!data_documento_giust.equals(""))dtp_datadocgiust.setValue(LocalDate.parse(data_documento_giust));
                    editText_numdocgiust.setText(num_doc_giust); 
                    
                    if(!esonero_deroga.equals("")){
                        CodiceDescrizione ert=new CodiceDescrizione(esonero_deroga,descr_esonero);
                        // A new CodiceDescrizione is built from the stored code and description;
                        // whether it matches one of the combo's items depends on
                        // CodiceDescrizione's equals.
                        cmbx_esoneroderoga.getSelectionModel().select(ert); 
                    } else cmbx_esoneroderoga.getSelectionModel().selectFirst();
                    
                    if(tipo_mov.equals("S") && prod_stato.equals("B")){
                        
                        tipoSQL = new ArrayList<String>();
                        strSQL = new ArrayList<String>();
                        lastID = new ArrayList<Boolean>();
                        lastID.add(false);
                        // Vessel movements of this movement, one row per vessel code and company
                        // keys, with flg_invio_sian defaulting to 0.
                        strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov="+id_mov+" "
                                    + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");        
                       
                        tipoSQL.add("select");
                        String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,(String[][])null,(String[][])null,lastID, null);
                        // A reply with "#ERR:" skips this movement silently and the loop moves to
                        // the next one.
                        data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
                        if(!data_select.contains("#ERR:")){
                               
                               double qta=0;
                                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                if(arrayo.length()>0){
                                    for (int k = 0; k < arrayo.length(); k++) {

                                        try {
                                            JSONObject recr = arrayo.getJSONObject(k);
                                            // Unload movements are stored negative; the sign is
                                            // flipped back, so qta_mov -100 shows as 100 litres.
                                            qta = recr.getDouble("qta_mov")*-1;
                                            int id = recr.getInt("id");
                                            JSONArray array = null;
                                            // With GESTIONE_VASCHE the stock query for a grouped
                                            // vessel, flg_gruppo '1', is restricted to this
                                            // product and its certification fields, while an
                                            // ungrouped vessel is matched by id alone. Text values
                                            // are embedded after doubling backslashes and quotes.
                                            if(GESTIONE_VASCHE==true) array = FXMLDocumentController.ricerca.giacenzaVasi("", new StringBuilder().append(" WHERE (cod_tipo_vino='").append(prodotto.replace("\\", "\\\\").replace("'", "''")).append("' AND num_prot_ido='").append(num_prot.replace("\\", "\\\\").replace("'", "''")).append("' AND ente_cert='").append(ente_cert.replace("\\", "\\\\").replace("'", "''")).append("' AND data_ido='").append(data_ido.replace("\\", "\\\\").replace("'", "''")).append("' AND id=").append(id).append(" AND flg_gruppo='1') OR (id=").append(id).append(" AND flg_gruppo='0')  GROUP BY id ").toString());
                                            else array = FXMLDocumentController.ricerca.giacenzaVasi("", new StringBuilder().append(" WHERE id=").append(id).append(" GROUP BY id ").toString());
                                            double capacita = recr.getDouble("capacita");
                                            double giacenza = 0;
                                            double residuo = 0;
                                            // If several stock records come back, the last one's
                                            // giacenza and residuo are kept.
                                            for (int j = 0; j < array.length(); j++) {
                                                JSONObject recd = array.getJSONObject(j);
                                                recd.getInt("id");
                                                giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                            }
                                            // Table-1 rows are always rebuilt with invio true; the
                                            // other tables read flg_invio_sian.
                                            boolean relbool = true;
                                            double kg=0;
                                            // Worked example: 100 litres at density 0.98 give 98
                                            // kg; when massa is 0 kg equals litres, and KG_ROUNDUP
                                            // then applies as in the edit handlers.
                                            if(massa>0 && massa<99) kg=FXMLDocumentController.util.MyMathRound((qta*massa),3);
                                            else kg=qta;
                                            
                                            double L=qta;
                                            boolean KG_ROUNDUP=(boolean) lis.get("KG_ROUNDUP");
                                            if(KG_ROUNDUP==true) kg=FXMLDocumentController.util.RoundUpCeiling(kg);  
                                            // The row keeps cod_prod_mx from the movement and the
                                            // capacity from the vessel record.
                                            lista_1.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr,recr.getString("codice_vaso"), recr.getString("descr_vaso"), giacenza,residuo,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",capacita));

                                            
                                        } catch (JSONException ex) {
                                             FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                            return;
                                        }
                                    }
                                    continue loop;
                                }

                                // No vessel movements: one row without vessel, whose id is the
                                // movement id, with stock from giacenzaVino and quantities from
                                // the movement negated, so litri -50 shows as 50.
                                JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                double giacenza_back=0.0;
                                for (int is = 0; is < ar.length(); is++) {
                                     JSONObject obj = ar.getJSONObject(is);
                                     giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                     
                                }
                                
                                
                                lista_1.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr,"", "", giacenza_back,0.0,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(-litri,3),FXMLDocumentController.util.MyMathRound(-qta_mov,3),false,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",0.0));
                        }
                        
                    } else if(tipo_mov.equals("S") && prod_stato.equals("I1")){
                      
                         // Setting the text fires the listener of editText_prodotto2, but
                         // handleProdotto2Change acts only on a one-character text, so a normal
                         // code opens no dialog.
                         editText_prodotto2.setText(prodotto); 
                         editText_prodottodescr2.setText(descrizione); 
                         editText_titoloalcoltot2.setText(titolo_alcol_tot); 
                      
                        tipoSQL = new ArrayList<String>();
                        strSQL = new ArrayList<String>();
                        lastID = new ArrayList<Boolean>();
                        lastID.add(false);
                        strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov="+id_mov+" "
                                    + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");        
                       
                        tipoSQL.add("select");
                        String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,(String[][])null,(String[][])null,lastID, null);
                        data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
                        if(!data_select.contains("#ERR:")){
                               
                               double qta=0;
                                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                lista_2.clear();
                                if(arrayo.length()>0){
                                    for (int k = 0; k < arrayo.length(); k++) {

                                        try {
                                            JSONObject recr = arrayo.getJSONObject(k);
                                            qta = recr.getDouble("qta_mov")*-1;
                                            int id = recr.getInt("id");
                                            JSONArray array = null;
                                            if(GESTIONE_VASCHE==true) array = FXMLDocumentController.ricerca.giacenzaVasi("", new StringBuilder().append(" WHERE (cod_tipo_vino='").append(prodotto.replace("\\", "\\\\").replace("'", "''")).append("' AND id=").append(id).append(" AND flg_gruppo='1') OR (id=").append(id).append(" AND flg_gruppo='0')  GROUP BY id ").toString());
                                            else array = FXMLDocumentController.ricerca.giacenzaVasi("", new StringBuilder().append(" WHERE id=").append(id).append(" GROUP BY id ").toString());
                                            double capacita = recr.getDouble("capacita");
                                            double giacenza = 0;
                                            double residuo = 0;
                                            for (int j = 0; j < array.length(); j++) {
                                                JSONObject recd = array.getJSONObject(j);
                                                giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                            }
                                            boolean relbool = false;
                                            // The invio flag comes from the stored flg_invio_sian,
                                            // where 1 means checked.
                                            if(recr.getInt("flg_invio_sian")==1) relbool = true;
                                            double kg=0;
                                            if(massa>0 && massa<99) kg=FXMLDocumentController.util.MyMathRound((qta*massa),3);
                                            else kg=qta;
                                            
                                            double L=qta;
                                            boolean KG_ROUNDUP=(boolean) lis.get("KG_ROUNDUP");
                                            if(KG_ROUNDUP==true) kg=FXMLDocumentController.util.RoundUpCeiling(kg);  
                                            // Same row layout as table 1, filled with the table-2
                                            // product's strengths and the vessel's stock and
                                            // residual.
                                            lista_2.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr,recr.getString("codice_vaso"), recr.getString("descr_vaso"), giacenza,residuo,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",capacita));

                                            
                                        } catch (JSONException ex) {
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                            return;
                                        }
                                    }
                                    continue loop;
                                }

                                // Fallback row for a table-2 product without vessel movements,
                                // with stock from giacenzaVino.
                                JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                double giacenza_back=0.0;
                                for (int is = 0; is < ar.length(); is++) {
                                     JSONObject obj = ar.getJSONObject(is);
                                     giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                     
                                }
                                
                                
                                lista_2.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr,"", "", giacenza_back,0.0,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(-litri,3),FXMLDocumentController.util.MyMathRound(-qta_mov,3),false,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",0.0));
                        }
                    } else if(tipo_mov.equals("S") && prod_stato.equals("I2")){
                       
                        
                         tipoSQL = new ArrayList<String>();
                        strSQL = new ArrayList<String>();
                        lastID = new ArrayList<Boolean>();
                        lastID.add(false);
                        strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov="+id_mov+" "
                                    + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");        
                       
                        tipoSQL.add("select");
                        String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,(String[][])null,(String[][])null,lastID, null);
                        data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
                        if(!data_select.contains("#ERR:")){
                               
                               double qta=0;
                                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                if(arrayo.length()>0){
                                    for (int k = 0; k < arrayo.length(); k++) {

                                        try {
                                            JSONObject recr = arrayo.getJSONObject(k);
                                            qta = recr.getDouble("qta_mov")*-1;
                                            int id = recr.getInt("id");
                                            JSONArray array = null;
                                            if(GESTIONE_VASCHE==true) array = FXMLDocumentController.ricerca.giacenzaVasi("", new StringBuilder().append(" WHERE (cod_tipo_vino='").append(prodotto.replace("\\", "\\\\").replace("'", "''")).append("' AND id=").append(id).append(" AND flg_gruppo='1') OR (id=").append(id).append(" AND flg_gruppo='0')  GROUP BY id ").toString());
                                            else array = FXMLDocumentController.ricerca.giacenzaVasi("", new StringBuilder().append(" WHERE id=").append(id).append(" GROUP BY id ").toString());
                                            double capacita = recr.getDouble("capacita");
                                            double giacenza = 0;
                                            double residuo = 0;
                                            for (int j = 0; j < array.length(); j++) {
                                                JSONObject recd = array.getJSONObject(j);
                                                giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                            }
                                            boolean relbool = false;
                                            if(recr.getInt("flg_invio_sian")==1) relbool = true;
                                            double kg=0;
                                            if(massa>0 && massa<99) kg=FXMLDocumentController.util.MyMathRound((qta*massa),3);
                                            else kg=qta;
                                            
                                            double L=qta;
                                            boolean KG_ROUNDUP=(boolean) lis.get("KG_ROUNDUP");
                                            if(KG_ROUNDUP==true) kg=FXMLDocumentController.util.RoundUpCeiling(kg);  
                                            lista_3.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr,recr.getString("codice_vaso"), recr.getString("descr_vaso"), giacenza,residuo,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",capacita));

                                            
                                        } catch (JSONException ex) {
                                           FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                            return;
                                        }
                                    }
                                    continue loop;
                                }
                              
                                qta=qta_mov*-1;
                                litri*=-1;
                                JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                double giacenza_back=0.0;
                                
                                for (int is = 0; is < ar.length(); is++) {
                                     JSONObject obj = ar.getJSONObject(is);
                                     giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                     
                                }
                                
                                
                                lista_3.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr,"", "", giacenza_back,0.0,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(-litri,3),FXMLDocumentController.util.MyMathRound(-qta_mov,3),false,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",0.0));
                        }
                            
                    } else  if(tipo_mov.equals("S") && prod_stato.equals("I3")){
                      
                            tipoSQL = new ArrayList<String>();
                        strSQL = new ArrayList<String>();
                        lastID = new ArrayList<Boolean>();
                        lastID.add(false);
                        strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov="+id_mov+" "
                                    + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");        
                       
                        tipoSQL.add("select");
                        String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,(String[][])null,(String[][])null,lastID, null);
                        data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
                        if(!data_select.contains("#ERR:")){
                               
                               double qta=0;
                                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                if(arrayo.length()>0){
                                    for (int k = 0; k < arrayo.length(); k++) {

                                        try {
                                            JSONObject recr = arrayo.getJSONObject(k);
                                            qta = recr.getDouble("qta_mov")*-1;
                                            int id = recr.getInt("id");
                                            JSONArray array = null;
                                            if(GESTIONE_VASCHE==true) array = FXMLDocumentController.ricerca.giacenzaVasi("", new StringBuilder().append(" WHERE (cod_tipo_vino='").append(prodotto.replace("\\", "\\\\").replace("'", "''")).append("' AND id=").append(id).append(" AND flg_gruppo='1') OR (id=").append(id).append(" AND flg_gruppo='0')  GROUP BY id ").toString());
                                            else array = FXMLDocumentController.ricerca.giacenzaVasi("", new StringBuilder().append(" WHERE id=").append(id).append(" GROUP BY id ").toString());
                                            double capacita = recr.getDouble("capacita");
                                            double giacenza = 0;
                                            double residuo = 0;
                                            for (int j = 0; j < array.length(); j++) {
                                                JSONObject recd = array.getJSONObject(j);
                                                giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                            }
                                            boolean relbool = false;
                                            if(recr.getInt("flg_invio_sian")==1) relbool = true;
                                            double kg=0;
                                            if(massa>0 && massa<99) kg=FXMLDocumentController.util.MyMathRound((qta*massa),3);
                                            else kg=qta;
                                            
                                            double L=qta;
                                            boolean KG_ROUNDUP=(boolean) lis.get("KG_ROUNDUP");
                                            if(KG_ROUNDUP==true) kg=FXMLDocumentController.util.RoundUpCeiling(kg);  
                                            lista_4.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr,recr.getString("codice_vaso"), recr.getString("descr_vaso"), giacenza,residuo,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",capacita));

                                            
                                        } catch (JSONException ex) {
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                            return;
                                        }
                                    }
                                    continue loop;
                                }
                              
                                qta=qta_mov*-1;
                                litri*=-1;
                                JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                double giacenza_back=0.0;
                                
                                for (int is = 0; is < ar.length(); is++) {
                                     JSONObject obj = ar.getJSONObject(is);
                                     giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                     
                                }
                                
                                
                                lista_4.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr,"", "", giacenza_back,0.0,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(-litri,3),FXMLDocumentController.util.MyMathRound(-qta_mov,3),false,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",0.0));
                        }
                      
                    } else if(tipo_mov.equals("C") && prod_stato.equals("F")){
                      
                         // Load movement: the header fields of the load product are filled from
                         // it, and the listener's length rule keeps handleProdotto5Change from
                         // opening a dialog.
                         editText_prodotto5.setText(prodotto); 
                         editText_prodottodescr5.setText(descrizione); 
                         editText_titoloalcoltot5.setText(titolo_alcol_tot); 
                         editText_titoloalcoleff5.setText(titolo_alcol_eff); 
                         editText_titoloalcolpot5.setText(titolo_alcol_pot); 
                          editText_percigp5.setText(percigp); 
                            // The description text "null" is blanked before the combo selection is
                            // made.
                            CodiceDescrizione ert=new CodiceDescrizione(tenore_zucchero,descr_tenore_zucchero.replace("null",""));
                         if(ert!=null) cmbx_tenorezucchero5.getSelectionModel().select(ert); 
                            else cmbx_tenorezucchero5.getSelectionModel().selectFirst(); 
                        
                        
                         tipoSQL = new ArrayList<String>();
                        strSQL = new ArrayList<String>();
                        lastID = new ArrayList<Boolean>();
                        lastID.add(false);
                        strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov="+id_mov+" "
                                    + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");        
                       
                        tipoSQL.add("select");
                        String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,(String[][])null,(String[][])null,lastID, null);
                        data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
                        if(!data_select.contains("#ERR:")){
                               
                               double qta=0;
                                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                lista_5.clear();
                                if(arrayo.length()>0){
                                    for (int k = 0; k < arrayo.length(); k++) {

                                        try {
                                            JSONObject recr = arrayo.getJSONObject(k);
                                            // Load quantities are stored positive and used as they
                                            // are.
                                            qta = recr.getDouble("qta_mov");
                                            int id = recr.getInt("id");
                                           JSONArray array = null;
                                            if(GESTIONE_VASCHE==true) array = FXMLDocumentController.ricerca.giacenzaVasi("", new StringBuilder().append(" WHERE (cod_tipo_vino='").append(prodotto.replace("\\", "\\\\").replace("'", "''")).append("' AND num_prot_ido='").append(num_prot.replace("\\", "\\\\").replace("'", "''")).append("' AND ente_cert='").append(ente_cert.replace("\\", "\\\\").replace("'", "''")).append("' AND data_ido='").append(data_ido.replace("\\", "\\\\").replace("'", "''")).append("' AND id=").append(id).append(" AND flg_gruppo='1') OR (id=").append(id).append(" AND flg_gruppo='0')  GROUP BY id ").toString());
                                            else array = FXMLDocumentController.ricerca.giacenzaVasi("", new StringBuilder().append(" WHERE id=").append(id).append(" GROUP BY id ").toString());
                                            double capacita = recr.getDouble("capacita");
                                            double giacenza = 0;
                                            double residuo = 0;
                                            for (int j = 0; j < array.length(); j++) {
                                                JSONObject recd = array.getJSONObject(j);
                                                recd.getInt("id");
                                                giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                            }
                                            boolean relbool = false;
                                            if(recr.getInt("flg_invio_sian")==1) relbool = true;
                                            double kg=0;
                                            if(massa>0 && massa<99) kg=FXMLDocumentController.util.MyMathRound((qta*massa),3);
                                            else kg=qta;
                                            
                                            double L=qta;
                                            boolean KG_ROUNDUP=(boolean) lis.get("KG_ROUNDUP");
                                            if(KG_ROUNDUP==true) kg=FXMLDocumentController.util.RoundUpCeiling(kg);  
                                            // Load rows keep the vessel's stock, residual and
                                            // capacity so the residual check applies to later
                                            // edits.
                                            lista_5.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr,recr.getString("codice_vaso"), recr.getString("descr_vaso"), giacenza,residuo,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",capacita));

                                            
                                        } catch (JSONException ex) {
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                            return;
                                        }
                                    }
                                    continue loop;
                                }
                              
                               
                                JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                double giacenza_back=0.0;
                                
                                for (int is = 0; is < ar.length(); is++) {
                                     JSONObject obj = ar.getJSONObject(is);
                                     giacenza_back=FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                     
                                }
                                
                                
                                // Fallback load row uses the stored litres and qta without sign
                                // change.
                                lista_5.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr,"", "", giacenza_back,0.0,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(litri,3),FXMLDocumentController.util.MyMathRound(qta_mov,3),false,"","",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",0.0));
                        }
                      
                    }
                 
                } catch (JSONException ex) {
                    // A parse error in any movement stops the load with flag_modifica still false
                    // from resetta, so a later save would insert a new operation.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }
                
            }
            table_scarico1.setItems(lista_1);
            table_carico5.setItems(lista_5);
            table_scarico4.setItems(lista_4);
            table_scarico3.setItems(lista_3);
            table_scarico2.setItems(lista_2);
            // Set only after every row was loaded; from now on the edit handlers skip stock checks
            // and the next save replaces operation idRowSelected.
            flag_modifica=true;
            
        } else {
        
              FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
        
    } else {
        
     FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
    }
    
         } catch (IOException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        
        } catch (URISyntaxException ex) {
           FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        
        } catch (JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        
        }
        
    }


/**
 * Writes the whole operation in one database request: an optional DELETE of the edited operation,
 * the operation row, then per table the movement rows and vessel movements, an optional invio
 * update and one row per external document. tipo_ins and valore hold one row of column types and
 * values per statement, indexed by iterator in the same order as strSQL.
 */
public void insert_update(String data_operazione,String prodotto2,String  prodotto5, double qtaKg1, double qtaL1, double qtaKg2, double qtaL2, double qtaKg3, double qtaL3, double qtaKg4, double qtaL4, double qtaKg5, double qtaL5, String percigp5, String titoloalcoltot2, String titoloalcoltot5,String titoloalcolpot5, String titoloalcoleff5, String tenore_zucchero5,String note, String esonero_deroga, String num_doc_giust, String data_doc_giust) {
        try {
            // Name of the SQL session variable holding the new operation id, passed as parent to
            // each document row.
            String identifierSQL_parent = "@id_oper";
            int iterator = 0;
            double qtaLVasca =  0.000;
            HashMap map = FXMLDocumentController.util.getParameters();
            boolean SIAN_INVIO_VASI = Boolean.parseBoolean( map.get("SIAN_INVIO_VASI").toString() );
            double quantitaVasi =  0.000;
            int iteratorVasca = 0;
            int iteratorProdotto = 0;
            double qtaKg = 0;
            String num_protC = "";
            String data_idoC = "";
            String ente_certC = "";
            String res = "";
            List<String> tipoSQL = new ArrayList<String>();
            List<String> strSQL = new ArrayList<String>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
            List<Boolean> lastID = new ArrayList<Boolean>();
            
        String strTemp = "";
        String data_select="";
        String[][] tipo_ins = null;
        String[][] valore = null;
        
        // Sizes are read once here; the counting pass and the writing pass both use them.
        int size1 = table_scarico1.getItems().size();
        int size2 = table_scarico2.getItems().size();
        int size3 = table_scarico3.getItems().size();
        int size4 = table_scarico4.getItems().size();
        int size5 = table_carico5.getItems().size();
        
        // Rows reserved for the operation itself: its insert and the SET @id_oper, plus one for
        // the DELETE in edit mode.
        int mo = 2;
        
        
        if(this.flag_modifica == true){ mo = 3;}
        
        
        int idsi = 0;
        // One more row when the checkbox text holds an id above 0, for the invio UPDATE at the
        // end.
        if(Integer.parseInt(check_idSian.getText()) > 0){ idsi = 1;}
        int mas1 = 0;
        int mas2 = 0;
        int mas3 = 0;
        int mas4 = 0;
        int mas5 = 0;
        
        String stato_fisico = "";
        String categoria = "";
        String um = "";
        String sian = "";
        JSONArray ar = null;
        JSONObject obj;
        double massa = 0;
        double volume_nominale = 0.000;
        
        
                // Counting pass mirroring the writing pass below: each table-1 row needs its
                // movement and its SET @id_mov, plus a vessel movement for products kept in
                // vessels, 3 rows, else 2.
                for (int i = 0; i < size1; i++) {
                    String prodotto = table_scarico1.getItems().get(i).getColumn_prodotto();
                    categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                    
                    
                    um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    
                    
                        sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                        ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                        massa = 0;
                        volume_nominale = 0.000;
                        for (int i2 = 0; i2 < ar.length(); i2++) {
                            obj = ar.getJSONObject(i2);
                            stato_fisico = obj.getString("sian_cod_stato_fisico");
                            massa = obj.getDouble("sian_massa_volumica");
                            volume_nominale = obj.getDouble("sian_volume_nominale");

                        }
                        
                        
                        if ((massa > 0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {
                            mas1 += 3;
                        } else {
                            mas1 += 2;
                        }
                }
                
                    // Table 2 needs one movement and one SET, plus one vessel movement per row
                    // when its product is kept in vessels; the count is made even with no table-2
                    // product, and those rows then stay empty.
                    categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
                    um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                        sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
                        ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                        massa = 0;
                        volume_nominale = 0.000;
                        for (int i2 = 0; i2 < ar.length(); i2++) {
                            obj = ar.getJSONObject(i2);
                            stato_fisico = obj.getString("sian_cod_stato_fisico");
                            massa = obj.getDouble("sian_massa_volumica");
                            volume_nominale = obj.getDouble("sian_volume_nominale");

                        }
                        if ((massa > 0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {
                            mas2 += 2 + size2;
                        } else {
                            mas2 += 2;
                        }
                
                
                // Tables 3 and 4 are counted like table 1, 3 rows per vessel-kept row and 2
                // otherwise.
                for (int i = 0; i < size3; i++) {
                    String prodotto = table_scarico3.getItems().get(i).getColumn_prodotto();
                    categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                    um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                    ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    massa = 0;
                    volume_nominale = 0.000;
                    for (int i2 = 0; i2 < ar.length(); i2++) {
                        obj = ar.getJSONObject(i2);
                        stato_fisico = obj.getString("sian_cod_stato_fisico");
                        massa = obj.getDouble("sian_massa_volumica");
                        volume_nominale = obj.getDouble("sian_volume_nominale");

                        }
                        if ((massa > 0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {
                            mas3 += 3;
                        } else {
                            mas3 += 2;
                        }
                }

                for (int i = 0; i < size4; i++) {
                    String prodotto = table_scarico4.getItems().get(i).getColumn_prodotto();
                    categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                    um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                    ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    massa = 0;
                    volume_nominale = 0.000;
                    for (int i2 = 0; i2 < ar.length(); i2++) {
                        obj = ar.getJSONObject(i2);
                        stato_fisico = obj.getString("sian_cod_stato_fisico");
                        massa = obj.getDouble("sian_massa_volumica");
                        volume_nominale = obj.getDouble("sian_volume_nominale");

                    }
                    if ((massa > 0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {
                        mas4 += 3;
                    } else {
                        mas4 += 2;
                    }
                }

                    categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto5);
                    um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

                        sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto5);
                        ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                        massa = 0;
                        volume_nominale = 0.000;
                        for (int i2 = 0; i2 < ar.length(); i2++) {
                            obj = ar.getJSONObject(i2);
                            stato_fisico = obj.getString("sian_cod_stato_fisico");
                            massa = obj.getDouble("sian_massa_volumica");
                            volume_nominale = obj.getDouble("sian_volume_nominale");

                        }
                        
                        if ((massa > 0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {
                            // The load side counts movement and SET plus one row per table-5 row
                            // for products kept in vessels.
                            mas5 += 2 + size5;
                        } else {
                            mas5 += 2;
                        }
               
         
        // numero di righe necessarie negli array delle istruzioni SQL
        int towt = mo + docsMX.size() + idsi + mas1 + mas2 + mas3 + mas4 + mas5;
        // Worked count for a new operation with two table-1 rows, one table-2 vessel and one load
        // vessel, all kept in vessels, and two documents: 2 + 2 + 0 + 6 + 3 + 0 + 0 + 3 = 16 rows,
        // the statements written below. Rows are 35 wide, but rows taken from sqlUtil are replaced
        // whole by arrays of their own length.
        tipo_ins = new String[towt][35];
        valore = new String[towt][35];

        // In edit mode the old operation row is deleted in the same request, before the new
        // insert, so the saved operation gets a new id.
        if (this.flag_modifica == true) {

        strSQL.add("DELETE FROM c_operazioni WHERE id=" + this.idRowSelected);
        tipoSQL.add("delete");
        lastID.add(false);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        lenghtBidimensionalArray.add(0);
        iterator++;

        }

        // insert_c_operazioni leaves its statement, types, values, lengths and lastID flags in
        // sqlUtil fields, which are copied right away; the next insert call replaces them, so each
        // copy must follow its own call.
        FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "SB", data_operazione, "0", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "0", FXMLDocumentController.GLOBAL_CODCOMM, esonero_deroga, note, "1", "", data_doc_giust, num_doc_giust, "0");
        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);// aggiungo il nome del campo via, naturalmente dovr essere uno per ogni campo str
        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);// aggiungo il valore del campo via, naturalmente dovr essere uno per ogni campo str
        iterator++;

        lastID.add(false);
        tipoSQL.add("insert");
        // Captured right after the operation insert, before any movement insert changes
        // LAST_INSERT_ID; movements then pass "@id_oper" as their parent.
        strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator++;

        // One movement per table-1 row, each followed by its SET and, for vessel-kept products,
        // its vessel movement.
        for (int i = 0; i < size1; i++) {
        String cod_prod_mx = "";
        res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(table_scarico1.getItems().get(i).getColumn_prodotto());
        // A product without an external code stops the whole save with an alert before anything is
        // sent.
        if (res.equals("#ERR")) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Codice Mexal non trovato per il prodotto " + table_scarico1.getItems().get(i).getColumn_prodotto() + ". Operazione non registrata.");
            return;
        } else {
            cod_prod_mx = res;
        }
                
          
                    stato_fisico = "";
                    
                    
                    String prodotto = table_scarico1.getItems().get(i).getColumn_prodotto();
                    categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                    um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    
                        sian = FXMLDocumentController.ricerca.getSianAnaProdotto(table_scarico1.getItems().get(i).getColumn_prodotto());
                        ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                        massa = 0;
                        for (int i2 = 0; i2 < ar.length(); i2++) {
                            obj = ar.getJSONObject(i2);
                            stato_fisico = obj.getString("sian_cod_stato_fisico");
                            massa = obj.getDouble("sian_massa_volumica");
                        }
                        String tenore = "";        
                        if(table_scarico1.getItems().get(i).getColumn_tenorezucchero() != null){
                        tenore = table_scarico1.getItems().get(i).getColumn_tenorezucchero().getCodice();
                        }
        // Unload movements are stored with negative kg and litres, so 100 litres become "-100.0";
        // table 1 uses prod_stato "B" and a fixed stato fisico "1".
        FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S", table_scarico1.getItems().get(i).getColumn_prodotto(), "", "", "", "0", -1 * table_scarico1.getItems().get(i).getColumn_qtaKg() + "", -1 * table_scarico1.getItems().get(i).getColumn_qtaL() + "", "1", FXMLDocumentController.GLOBAL_ICQRF, "B", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", table_scarico1.getItems().get(i).getColumn_percigp(), table_scarico1.getItems().get(i).getColumn_titoloalcoltot(), table_scarico1.getItems().get(i).getColumn_titoloalcolpot(), table_scarico1.getItems().get(i).getColumn_titoloalcoleff(), tenore, "", "", "", "", "");
        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);// aggiungo il nome del campo via, naturalmente dovr essere uno per ogni campo str
        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);// aggiungo il valore del campo via, naturalmente dovr essere uno per ogni campo str
        iterator++;
        lastID.add(false);
        tipoSQL.add("insert");
        // @id_mov is captured after every movement insert so the vessel movement that follows
        // links to it.
        strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
         
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator++;
        
        
        // Vessel movement only for products kept in vessels, with the negated litres and flg_invio
        // 1 for every table-1 row.
        if((um.toLowerCase().equals("l")) || ((um.toLowerCase().equals("kg")) && massa > 0)){
        int flg_invio = 1;
        
        FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", table_scarico1.getItems().get(i).getColumn_id() + "", "0", "SB", table_scarico1.getItems().get(i).getColumn_prodotto(), -1 * table_scarico1.getItems().get(i).getColumn_qtaL() + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);// aggiungo il nome del campo via, naturalmente dovr essere uno per ogni campo str
        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);// aggiungo il valore del campo via, naturalmente dovr essere uno per ogni campo str
        iterator++;

        }
        
        }

        String cod_prod_mx = "";
        // Table 2 becomes one movement with prod_stato "I1" and the summed quantities, followed by
        // one vessel movement per table-2 row.
        if (prodotto2.equals("") == false) {
            res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto2);
            if (res.equals("#ERR")) {
                // Here a missing external code stops the save without a message, as it does for
                // tables 3, 4 and the load product.
                return;
            } else {
                cod_prod_mx = res;
            }
                
            stato_fisico = "";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            for (int i2 = 0; i2 < ar.length(); i2++) {
                obj = ar.getJSONObject(i2);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
            }
            // Unlike table 1, the stato fisico of this movement comes from the product's registry
            // record.
            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S", prodotto2, "", "", "", "0", -1 * qtaKg2 + "", -1 * qtaL2 + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "I1", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", "", titoloalcoltot2, "", "", "", "", "", "", "", "");

        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);// aggiungo il nome del campo via, naturalmente dovr essere uno per ogni campo str
        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);// aggiungo il valore del campo via, naturalmente dovr essere uno per ogni campo str
        iterator++;

        lastID.add(false);
        tipoSQL.add("insert");
        strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator++;

            if ((um.toLowerCase().equals("l")) || ((um.toLowerCase().equals("kg")) && massa > 0)) {
                
                for (int i = 0; i < size2; i++) {
                    int flg_invio = 1;

                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", table_scarico2.getItems().get(i).getColumn_id() + "", "0", "SB", prodotto2, -1 * table_scarico2.getItems().get(i).getColumn_qtaL() + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);// aggiungo il nome del campo via, naturalmente dovr essere uno per ogni campo str
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);// aggiungo il valore del campo via, naturalmente dovr essere uno per ogni campo str
                    iterator++;
                }
            }
        }
        
        for (int i = 0; i < size3; i++) {
        cod_prod_mx = "";
        String prodotto = table_scarico3.getItems().get(i).getColumn_prodotto();
        // The text "null" is removed before the error check.
        res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto).replace("null", "");
        if (res.equals("#ERR")) {
            return;
        } else {
            cod_prod_mx = res;
        }

                stato_fisico = "";
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(table_scarico3.getItems().get(i).getColumn_prodotto());
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa = 0;
                for (int i2 = 0; i2 < ar.length(); i2++) {
                    obj = ar.getJSONObject(i2);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                }
                String tenore = "";
                if(table_scarico3.getItems().get(i).getColumn_tenorezucchero() != null){
                tenore = table_scarico3.getItems().get(i).getColumn_tenorezucchero().getCodice();
                }
        FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S", prodotto, "", "", "", "0", -1 * table_scarico3.getItems().get(i).getColumn_qtaKg() + "", -1 * table_scarico3.getItems().get(i).getColumn_qtaL() + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "I2", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", table_scarico3.getItems().get(i).getColumn_percigp(), table_scarico3.getItems().get(i).getColumn_titoloalcoltot(), table_scarico3.getItems().get(i).getColumn_titoloalcolpot(), table_scarico3.getItems().get(i).getColumn_titoloalcoleff(), tenore, "", "", "", "", "");

        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);// aggiungo il nome del campo via, naturalmente dovr essere uno per ogni campo str
        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);// aggiungo il valore del campo via, naturalmente dovr essere uno per ogni campo str
        iterator++;

        lastID.add(false);
        tipoSQL.add("insert");
        strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator++;
  
       
        // Tables 3 and 4 write flg_invio from each row's invio check.
        if ((um.toLowerCase().equals("l")) || ((um.toLowerCase().equals("kg")) && massa > 0)) {
        
                int flg_invio = 0;
                
                if (table_scarico3.getItems().get(i).getColumn_invio()) {
                    flg_invio = 1;
                }

                FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", table_scarico3.getItems().get(i).getColumn_id() + "", "0", "SB", table_scarico3.getItems().get(i).getColumn_prodotto(), -1 * table_scarico3.getItems().get(i).getColumn_qtaL() + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);// aggiungo il nome del campo via, naturalmente dovr essere uno per ogni campo str
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);// aggiungo il valore del campo via, naturalmente dovr essere uno per ogni campo str
                iterator++;

            
        }
        }
 
        
      for (int i = 0; i < size4; i++) {
        cod_prod_mx = "";
        String prodotto = table_scarico4.getItems().get(i).getColumn_prodotto();
        res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto).replace("null", "");
        if (res.equals("#ERR")) {
            return;
        } else {
            cod_prod_mx = res;
        }
       
                stato_fisico = "";
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(table_scarico4.getItems().get(i).getColumn_prodotto());
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa = 0;
                for (int i2 = 0; i2 < ar.length(); i2++) {
                    obj = ar.getJSONObject(i2);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                }
                String tenore = "";
                if(table_scarico4.getItems().get(i).getColumn_tenorezucchero() != null){
                tenore = table_scarico4.getItems().get(i).getColumn_tenorezucchero().getCodice();
                }
        FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S", prodotto, "", "", "", "0", -1 * table_scarico4.getItems().get(i).getColumn_qtaKg() + "", -1 * table_scarico4.getItems().get(i).getColumn_qtaL() + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "I3", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", table_scarico4.getItems().get(i).getColumn_percigp(), table_scarico4.getItems().get(i).getColumn_titoloalcoltot(), table_scarico4.getItems().get(i).getColumn_titoloalcolpot(), table_scarico4.getItems().get(i).getColumn_titoloalcoleff(), tenore, "", "", "", "", "");
        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);// aggiungo il nome del campo via, naturalmente dovr essere uno per ogni campo str
        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);// aggiungo il valore del campo via, naturalmente dovr essere uno per ogni campo str
        iterator++;

        lastID.add(false);
        tipoSQL.add("insert");
        strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator++;

        if ((um.toLowerCase().equals("l")) || ((um.toLowerCase().equals("kg")) && massa > 0)) {

            
                int flg_invio = 0;
                
                if (table_scarico4.getItems().get(i).getColumn_invio()) {
                    flg_invio = 1;
                }

                FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", table_scarico4.getItems().get(i).getColumn_id() + "", "0", "SB", table_scarico4.getItems().get(i).getColumn_prodotto(), -1 * table_scarico4.getItems().get(i).getColumn_qtaL() + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);// aggiungo il nome del campo via, naturalmente dovr essere uno per ogni campo str
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);// aggiungo il valore del campo via, naturalmente dovr essere uno per ogni campo str
                iterator++;

            
        }

        }
        
       //carico prodotto5
        cod_prod_mx = "";
        // Load movement: positive totals, tipo "C" and prod_stato "F".
        res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto5);
        if (res.equals("#ERR")) {
            return;
        } else {
            cod_prod_mx = res;
        }

            stato_fisico = "";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto5);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto5);
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa = 0;
                for (int i2 = 0; i2 < ar.length(); i2++) {
                    obj = ar.getJSONObject(i2);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
        // stato fisico comes from the last registry record of the load product.
        FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "C", prodotto5, "", "", "", "0", qtaKg5 + "", qtaL5 + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "F", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", percigp5, titoloalcoltot5, titoloalcolpot5, titoloalcoleff5, tenore_zucchero5, "", "", "", "", "");

        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);// aggiungo il nome del campo via, naturalmente dovr essere uno per ogni campo str
        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);// aggiungo il valore del campo via, naturalmente dovr essere uno per ogni campo str
        iterator++;

        lastID.add(false);
        tipoSQL.add("insert");
        strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator++;

        // One vessel movement per load row, with positive litres and flg_invio 1, written for
        // every row of table 5.
        for (int i = 0; i < size5; i++) {

                   
                int flg_invio = 1;

                FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", table_carico5.getItems().get(i).getColumn_id() + "", "0", "SB", prodotto5, table_carico5.getItems().get(i).getColumn_qtaL() + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");

                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);// aggiungo il nome del campo via, naturalmente dovr essere uno per ogni campo str
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);// aggiungo il valore del campo via, naturalmente dovr essere uno per ogni campo str
                iterator++;

            
        }
        ///////////////////////////////////////////////////////////
        //
        //INTERVENSIONE SIAN
        //
        ///////////////////////////////////////////////////////////
        if(Integer.parseInt(check_idSian.getText().trim()) > 0){
            // Three cases for the invio update: box checked, or unchecked without a date-change
            // confirmation, keep the id and set today's date; unchecked with controlIfChangeDate
            // true writes id 0 and '0000-00-00'. The WHERE uses @id_oper, the operation inserted
            // in this request.
            lastID.add(false);
            tipoSQL.add("update");
            boolean er = check_idSian.isSelected();
            String hj = "UPDATE c_operazioni SET invio_sian_id=";
            if(er == true){hj = hj + ""+Integer.parseInt(check_idSian.getText())+",invio_sian_data='"+LocalDate.now().toString()+"' ";}
            else if(er == false && controlIfChangeDate == false){hj = hj + ""+Integer.parseInt(check_idSian.getText())+",invio_sian_data='"+LocalDate.now().toString()+"' ";}
            else if(er == false && controlIfChangeDate == true){hj = hj + "0,invio_sian_data='0000-00-00' ";}
            hj = hj +"WHERE id=@id_oper";
            strSQL.add(hj);
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;
        }
        
        ///////////FINE SIAN
        
        
        ///////////////////////////////////////////////////
        // DOC MX
        ///////////////////////////////////////////////////
        for (int i = 0; i < docsMX.size(); i++) {
          
              // Each document string gives sigla, series, number, the eight-digit date rebuilt
              // with hyphens, tipo_mov, causale and magazzino at positions 0 to 6; series, number,
              // causale and magazzino are read as decimals and floored.
              String[] parts = docsMX.get(i).trim().split("\\|");
              String sigla = parts[0]; 
              int serie = (int) Math.floor(Double.parseDouble(parts[1])); 
              int numero = (int) Math.floor(Double.parseDouble(parts[2])); 
              int causale = (int)Math.floor(Double.parseDouble(parts[5])); 
              int magazzino = (int)Math.floor(Double.parseDouble(parts[6])); 
             
              String anno = parts[3].substring(0,4);
              String mese = parts[3].substring(4,6);
              String gg = parts[3].substring(6,8);
              String data = anno+"-"+mese+"-"+gg;
              
              
              String tipo_mov = parts[4]; 
            
            
            FXMLDocumentController.sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF,  identifierSQL_parent, sigla, serie+"", numero+"", data, causale+"", magazzino+"", "", "", "", "", "", "", "", "", "", "", "", "", "", tipo_mov, FXMLDocumentController.GLOBAL_CODCOMM);
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);// aggiungo il nome del campo via, naturalmente dovr essere uno per ogni campo str
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);// aggiungo il valore del campo via, naturalmente dovr essere uno per ogni campo str
            iterator++;                 
       }                                                     
       // All statements go in one request with "ON"; the reply decides between reset and rollback.
       String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
       
       data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
       if(data_select.contains("#ERR:") == false)
       {
           // On success the form returns to a new operation, the product fields are unlocked and
           // the list is reloaded.
           resetta();

                editText_prodotto2.setEditable(true);
                editText_prodotto5.setEditable(true);
                flag_modifica = false;
                refreshLista();
           
    
           clearCampi();
           FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
       }
       else{
           // On failure every external document created by salva is deleted, so none stays without
           // its database rows.
           for (int i = 0; i < docsMX.size(); i++) {
               String[] h = docsMX.get(i).split("\\|");
               FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                       new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
           }
           FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select); }
       
    } catch (IOException | URISyntaxException ex) {
        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
    } catch (JSONException ex) {
        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
    }
    }

    
    /**
     * Deletes operation id_delete after the user types PROCEDI: first the linked external
     * documents, then the operation row in a one-request batch that, for an operation with
     * invio_sian_id above 0, inserts a bare c_operazioni row keeping code, date and invio_sian_id
     * with tipo_oper "C". Returns false on every path; errors are shown as alerts.
     */
    public boolean elimina(int id_delete){
        int id_sian_deri = 0;
        String cod_oper_de = "";
        
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_oper = "";
        String data_select = "";
        String [][] tipo_ins = null;
        String [][] valore = null;
        String strJson = "";
        
        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\n" +
                               "Confermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        Optional<String> resultim = dialogim.showAndWait();
        // Anything but the exact word, or cancelling, skips the whole deletion.
        if (resultim.isPresent() && resultim.get().trim().trim().equals("PROCEDI")) {
            try{

                    List<String> tipo_ms = new ArrayList<>();
                    List<String> val_ms = new ArrayList<>();
                    strSQL = new ArrayList<>();
                    tipoSQL = new ArrayList<>();
                    lastID = new ArrayList<>();
                                
                    strSQL = new ArrayList<>();
                    tipoSQL = new ArrayList<>();
                    lastID = new ArrayList<>();

                    //ELIMINO IL DOCUMENTO SU MEXAL
                    lastID.add(false);
                    // Linked documents are read with sigla, series, number, warehouse, date and
                    // counterparty, all needed by deleteDocMexal.
                    strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx "
                             + " WHERE id_oper="+id_delete);
                    tipoSQL.add("select");
                    strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL,null, null, lastID, null);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
                    if(!data_select.contains("#ERR:")){
                        // A reply of exactly "[]" means no linked documents, and the deletion goes
                        // straight to the database part.
                        if(!data_select.equals("[]")){
                            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                            JSONObject rec;

                            int [] mx_num = new int[arrayJson.length()];
                            String [] mx_data = new String[arrayJson.length()];
                            String [] mx_cod_cli = new String[arrayJson.length()];
                            String [] mx_sigla = new String[arrayJson.length()];
                            int [] mx_ser = new int[arrayJson.length()];
                            int [] mx_mag = new int[arrayJson.length()];
                            
                            for (int i = 0; i < arrayJson.length(); i++) {
                                try {
                                    rec = arrayJson.getJSONObject(i);
                                    mx_sigla[i] = rec.getString("mx_doc_sigla");
                                    // Dates are passed without hyphens, eight digits
                                    // year-month-day.
                                    mx_data[i] = rec.getString("mx_doc_data").replace("-", "");
                                    mx_mag[i] = rec.getInt("mx_doc_magazzino");
                                    mx_num[i] = rec.getInt("mx_doc_num");
                                    mx_ser[i] = rec.getInt("mx_doc_ser");
                                    mx_cod_cli[i] = rec.getString("mx_doc_clifor");
                                } catch (JSONException ex) {
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                    return false;
                                }
                            }
                            
                            String err = FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla, mx_ser, mx_num, mx_data, mx_cod_cli);
                            // A reply with "#OK:", or one saying the document was not found, is
                            // accepted silently; any other reply shows a warning but the database
                            // deletion still goes on.
                            if (!err.contains("#OK:") && !err.toUpperCase().contains("DOCUMENTO NON TROVATO")) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING, "ATTENZIONE", "",err);
                            }
                        }

                        strSQL = new ArrayList<>();
                        tipoSQL = new ArrayList<>();
                        lastID = new ArrayList<>();
                        lastID.add(false);
                        // Code, date and invio_sian_id of the operation are kept for the
                        // replacement row.
                        strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni"
                                 + " WHERE id="+id_delete);
                        tipoSQL.add("select");
                        strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL,null, null, lastID, null);
                        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
                        if(!data_select.contains("#ERR:")){
                            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                            JSONObject rec;
                            for (int i = 0; i < arrayJson.length(); i++) {
                                try {
                                        rec = arrayJson.getJSONObject(i);
                                        id_sian_deri = rec.getInt("invio_sian_id");
                                        cod_oper_de = rec.getString("cod_oper");
                                        data_oper = rec.getString("data_oper");
                                } catch (JSONException ex) {
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                    return false;
                                }
                            }

                            int id_mov_ = 0;
                            strSQL = new ArrayList<>();
                            tipoSQL = new ArrayList<>();
                            lastID = new ArrayList<>();
                            lastID.add(false);
                            strSQL.add("SELECT id FROM c_movimenti"
                                     + " WHERE id_oper="+id_delete);
                            tipoSQL.add("select");
                            strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL,null, null, lastID, null);
                            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
                            if(!data_select.contains("#ERR:")){
                                JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                JSONObject rec1;
                                for (int i = 0; i < arrayJson1.length(); i++) {
                                    try {
                                            rec1 = arrayJson1.getJSONObject(i);
                                            id_mov_ = rec1.getInt("id");
                                    } catch (JSONException ex) {
                                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                        return false;
                                    }
                                }

                                strSQL = new ArrayList<>();
                                tipoSQL = new ArrayList<>();
                                lastID = new ArrayList<>();
                                lenghtBidimensionalArray = new ArrayList<>();
                                int x = 0;
                                // Two value rows when the replacement row is inserted, one
                                // otherwise; 14 columns match the 14 placeholders.
                                if (id_sian_deri > 0) {
                                    tipo_ins = new String[2][14];
                                    valore = new String[2][14];
                                } else {
                                    tipo_ins = new String[1][14];
                                    valore = new String[1][14];
                                }
                                
                                lastID.add(false);
                                // The DELETE is the first statement, so the replacement row, when
                                // present, gets a new id.
                                strSQL.add("DELETE FROM c_operazioni"+
                                           " WHERE id="+id_delete);
                                tipoSQL.add("delete");
                                lenghtBidimensionalArray.add(0);
                                tipo_ins[x][0] = "";
                                valore[x][0] = "";
                                x++;

                                lastID.add(false);
                                if (id_sian_deri > 0) {
                                    strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num," +
                                                                        "mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id) "+
                                               "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                                    tipoSQL.add("insert");
                                    lenghtBidimensionalArray.add(14);
                                    lastID.add(false);
                                    // Column types in placeholder order; the document fields get
                                    // empty strings and zeros.
                                    tipo_ins[x][0] = "string"; tipo_ins[x][1] = "string"; tipo_ins[x][2] = "string"; tipo_ins[x][3] = "date"; 
                                    tipo_ins[x][4] = "string"; tipo_ins[x][5] = "int";    tipo_ins[x][6] = "int";    tipo_ins[x][7] = "int";
                                    tipo_ins[x][8] = "string"; tipo_ins[x][9] = "int";    tipo_ins[x][10] = "string"; tipo_ins[x][11] = "string";
                                    tipo_ins[x][12] = "string";tipo_ins[x][13] = "int";
                                    valore[x][0] = FXMLDocumentController.GLOBAL_AZIENDA;                    valore[x][1]= FXMLDocumentController.GLOBAL_SOTTOAZZ;  valore[x][2] = cod_oper_de;
                                    valore[x][3] = data_oper;  valore[x][4] = "";                          valore[x][5] = "0";  valore[x][6] = "0";
                                    valore[x][7] = "0"; valore[x][8] = "";                                 valore[x][9] = "0";
                                    valore[x][10] = FXMLDocumentController.GLOBAL_ICQRF;                        valore[x][11] = FXMLDocumentController.GLOBAL_CODCOMM; valore[x][12] = "C";
                                    valore[x][13] = "" + id_sian_deri;
                                    x++;
                                }

                                strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
                                // Success resets the form and hides the SIAN controls;
                                // btnEliminaMovimento reloads the list afterwards.
                                if(!data_select.contains("#ERR:")){
                                    resetta();
                                    check_idSian.setVisible(false);
                                    label_Sian.setVisible(false);
                                    check_idSian.setText("0");
                                    check_idSian.setSelected(false);
                                    FXMLDocumentController.toast.startToast("Operazione completata.","SUCCESSO","SUCCESSO");
                                }else
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                            }else
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                        }else
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    }else
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);

            }catch (Exception ex) { FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.getMessage()); }
        }
        return false;
    }
    
    /**
     * Opens the load-product search when the text becomes exactly one character: the first
     * keystroke into an empty field, or deleting down to one. The search starts from that
     * character, limited to stato fisico 1 and three categories. A choice fills code and
     * description and locks the field; closing without one clears it and keeps it editable.
     */
    private void handleProdotto5Change(ObservableValue observable,String oldValue, String newValue) {
        try{
            if (!newValue.equals("") && newValue.length() == 1) {
                String search = editText_prodotto5.getText().trim();
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                Stage stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Prodotto");
                stage.setScene(new Scene(loader.load()));
                SearchProdottoPool controller = loader.getController();
                controller.setSearch(newValue," AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND "+
                                              "( (CAST(a.sian_cat_prodotto AS UNSIGNED)=24) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=25) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=26) )","");
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);
                stage.showAndWait();
                String codice = controller.getCodice();
                String descr = controller.getDesString();
                String atto_cert = controller.getAttoCert();
                String stato_fisico = controller.getStatoFisico();
                String anno = controller.getAnno();
                String capacita = String.valueOf(controller.getCapacita());
                String id = controller.getID();
                if (!codice.equals("")){
                    // This setText fires the listener again; a code longer than one character
                    // fails the length test, so no second dialog opens.
                    editText_prodotto5.setText(codice);
                    editText_prodotto5.setEditable(false);
                    editText_prodottodescr5.setText(descr);
                }else{
                    // Clearing fires the listener with an empty text, which the first test
                    // ignores.
                    editText_prodotto5.setText("");
                    editText_prodotto5.setEditable(true);
                    editText_prodottodescr5.setText("");
                }
                stage.close();
            }
        }catch(Exception ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.toString());
        }       
    }
    
    /**
     * Table-2 counterpart: same trigger and outcome, limited to one category, with ">0" as third
     * argument when GESTIONE_VASCHE is on.
     */
    private void handleProdotto2Change(ObservableValue observable,String oldValue, String newValue) {
        try{
            if (!newValue.equals("") && newValue.length() == 1) {
                String search = editText_prodotto2.getText().trim();
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                Stage stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Prodotto");
                stage.setScene(new Scene(loader.load()));
                SearchProdottoPool controller = loader.getController();
                if (GESTIONE_VASCHE) {
                    controller.setSearch(newValue," "+
                                                  " AND (CAST(a.sian_cat_prodotto AS UNSIGNED)=34) ",">0");
                }else
                    controller.setSearch(newValue," "+
                                                  " AND (CAST(a.sian_cat_prodotto AS UNSIGNED)=34) ","");
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);
                stage.showAndWait();
                String codice = controller.getCodice();
                String descr = controller.getDesString();
                String atto_cert = controller.getAttoCert();
                String anno = controller.getAnno();
                String capacita = String.valueOf(controller.getCapacita());
                String id = controller.getID();
                if (!codice.equals("")){
                    editText_prodottodescr2.setText(descr);
                    // Setting the code re-enters the listener, where the length test stops it for
                    // any code longer than one character.
                    editText_prodotto2.setText(codice);
                    editText_prodotto2.setEditable(false);
                }else{
                    editText_prodottodescr2.setText("");
                    editText_prodotto2.setText("");
                    editText_prodotto2.setEditable(true);
                }
                stage.close();
            }
        }catch(Exception ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.toString());
        }       
    }
}
