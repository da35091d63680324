/*
 * Runs a JavaFX tab that records operations of type "BA". Products are discharged from the vessels
 * of two tables, and one product, entered in the carico fields, is loaded into the vessels of a
 * third table. Rows arrive through modal product and vessel pickers. Cell edits convert between
 * litres and kilograms with the product's massa factor, and for new operations they check giacenza
 * or residuo. Saving first asks sk1Comm for external discharge and load documents and then sends
 * one transactional batch for the operation, its movements, vessel movements and document links;
 * the documents are deleted again if that batch does not complete. Editing reloads a stored
 * operation into the same tables, and the fields flag_modifica, idRowSelected, docsMX and
 * controlIfChangeDate carry state from modifica and salva into insert_update.
 */
package vin.controller;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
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
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;
import java.awt.Desktop;
import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;
import javafx.scene.control.TableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;
import vin.Class.CheckBoxTableCell;
import vin.Class.ComboBoxCell;
import vin.Class.DatePickerCell;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleCarico3;
import vin.Class.EditingCellDoublePoolCompleta;
import vin.Class.EditingCellDoubleScarico3;
import vin.Class.EditingCellDoubleString;
import vin.Class.EditingCellStringDocumenti;
import vin.Uility.Utility;
import java.io.FileNotFoundException;
import java.util.Optional;
import javafx.scene.control.TextInputDialog;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import javafx.beans.value.ObservableValue;
public class TabBABSController implements Initializable {

    /**
     * Made visible together with check_idSian only when modifica loads an operation whose
     * invio_sian_id is above zero. clearCampi and elimina hide it again, so its visibility follows
     * the loaded operation.
     */
    @FXML // fx:id="label_Sian"
    public Label label_Sian; // Value injected by FXMLLoader

    /**
     * Root pane of this tab. btnActionModificaProdotto3 climbs two parents from it to reach the
     * hosting TabPane, so the FXML nesting above this pane must keep that depth.
     */
    @FXML // fx:id="anchormaster"
    private AnchorPane anchormaster; // Value injected by FXMLLoader

    /**
     * Serves as storage as well as a control. Its text holds the operation's invio_sian_id ("0"
     * when there is none), and its tick state decides what insert_update writes back.
     * insert_update calls Integer.parseInt on the text, so only digits may ever be put there;
     * clearCampi and elimina restore "0".
     */
    @FXML // fx:id="check_idSian"
    public CheckBox check_idSian; // Value injected by FXMLLoader

    /**
     * Computed once, when the controller object is built, from four global values, so later
     * changes to those globals do not reach it. It prefixes the openTabs key of the product tab,
     * and the put and the remove in btnActionModificaProdotto3 must build the same key.
     */
    String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ + FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;

    /**
     * Operation date. initialize and resetta set it to today and modifica sets it from data_oper.
     * salva sends LocalDate.toString, which is year-month-day text, or an empty string when the
     * picker is cleared.
     */
    @FXML // fx:id="dtp_data"
    public DatePicker dtp_data; // Value injected by FXMLLoader

    /**
     * Free text saved with the operation. initialize caps it at 250 characters through
     * addTextLimiter, and resetta empties it.
     */
    @FXML // fx:id="note"
    public TextArea note; // Value injected by FXMLLoader

    /**
     * First discharge table, bound to lista_1 in initialize. insert_update saves its rows as "S"
     * movements of type "B", with certification fields, and modifica refills it from stored
     * movements of that kind.
     */
    @FXML // fx:id="table_vasca1"
    private TableView<ColumnTablePoolCompleta> table_vasca1;

    @FXML // fx:id="column_invio1"
    private TableColumn<ColumnTablePoolCompleta,Boolean> column_invio1;

    @FXML // fx:id="column_prodotto1"
    private TableColumn<ColumnTablePoolCompleta, String> column_prodotto1;

    @FXML // fx:id="column_prodottodescr1"
    private TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr1;

    @FXML // fx:id="column_idvasca1"
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca1;

    @FXML // fx:id="column_codicevasca1"
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca1;

    @FXML // fx:id="column_descrvasca1"
    private TableColumn<ColumnTablePoolCompleta, String> column_descrvasca1;

    @FXML // fx:id="column_giacenzavasca1"
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca1;

    @FXML // fx:id="column_capacitavasca1"
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacitavasca1;

    @FXML // fx:id="column_capacita1"
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita1;

    @FXML // fx:id="column_titoloalcoltot1"
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltot1;

    @FXML // fx:id="column_titoloalcolpot1"
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpot1;

    @FXML // fx:id="column_numprot1"
    private TableColumn<ColumnTablePoolCompleta, String> column_numprot1;

    @FXML // fx:id="column_entecert1"
    private TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_entecert1;

    @FXML // fx:id="column_dataido1"
    private TableColumn<ColumnTablePoolCompleta, Date> column_dataido1;

    @FXML // fx:id="column_titoloalcoleff1"
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleff1;

    @FXML // fx:id="column_altrevarieta1"
    private TableColumn<ColumnTablePoolCompleta, String> column_altrevarieta1;

    @FXML // fx:id="column_tenorezucchero1"
    private TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_tenorezucchero1;

    @FXML // fx:id="column_qtaL1"
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL1;

    @FXML // fx:id="column_qtaKg1"
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg1;

    /**
     * Second discharge table, bound to lista_2. Its rows are saved as "S" movements of type "I1",
     * with no protocol number, certification body, date or sugar content.
     */
    @FXML // fx:id="table_vasca2"
    private TableView<ColumnTablePoolCompleta> table_vasca2;

    @FXML // fx:id="column_invio2"
    private TableColumn<ColumnTablePoolCompleta,Boolean> column_invio2;

    @FXML // fx:id="column_prodotto2"
    private TableColumn<ColumnTablePoolCompleta, String> column_prodotto2;

    @FXML // fx:id="column_prodottodescr2"
    private TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr2;

    @FXML // fx:id="column_idvasca2"
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca2;

    @FXML // fx:id="column_codicevasca2"
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca2;

    @FXML // fx:id="column_descrvasca2"
    private TableColumn<ColumnTablePoolCompleta, String> column_descrvasca2;

    @FXML // fx:id="column_giacenzavasca2"
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca2;

    @FXML // fx:id="column_capacitavasca2"
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacitavasca2;

    @FXML // fx:id="column_capacita2"
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita2;

    @FXML // fx:id="column_titoloalcoltot2"
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltot2;

    @FXML // fx:id="column_titoloalcoleff2"
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleff2;

    @FXML // fx:id="column_altrevarieta2"
    private TableColumn<ColumnTablePoolCompleta, String> column_altrevarieta2;

    @FXML // fx:id="column_qtaL2"
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL2;

    @FXML // fx:id="column_qtaKg2"
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg2;

    /**
     * Code of the single product being loaded. Typing a first character opens the product picker
     * through handleProdotto3Input. After a pick the field is locked until btnNuovaOperazione,
     * btnEliminaMovimento or a successful insert_update makes it editable again.
     */
    @FXML // fx:id="editText_prodotto3"
    public TextField editText_prodotto3; // Value injected by FXMLLoader

    @FXML // fx:id="editText_prodottodescrizione3"
    public TextField editText_prodottodescrizione3; // Value injected by FXMLLoader

    @FXML // fx:id="editText_titolo_alcol_tot3"
    public TextField editText_titolo_alcol_tot3; // Value injected by FXMLLoader

    @FXML // fx:id="editText_titolo_alcol_eff3"
    public TextField editText_titolo_alcol_eff3; // Value injected by FXMLLoader

    @FXML // fx:id="editText_percigp3"
    public TextField editText_percigp3; // Value injected by FXMLLoader

    @FXML // fx:id="editText_altrevarieta3"
    public TextField editText_altrevarieta3; // Value injected by FXMLLoader

    /**
     * Justification-document date and number travel with the operation header. resetta leaves them
     * as they are, and modifica fills them from the stored row.
     */
    @FXML // fx:id="dtp_datadocgiust"
    private DatePicker dtp_datadocgiust; // Value injected by FXMLLoader

    @FXML // fx:id="editText_numdocgiust"
    private TextField editText_numdocgiust; // Value injected by FXMLLoader

    @FXML // fx:id="cmbx_esoneroderoga"
    private ComboBox<CodiceDescrizione> cmbx_esoneroderoga; // Value injected by FXMLLoader

    /**
     * Load table, bound to lista_3. Each row is a target vessel for the product in
     * editText_prodotto3, and salva sums the rows' quantities into qtaKg3 and qtaL3 for the load
     * movement.
     */
    @FXML // fx:id="table_vasca3"
    private TableView<ColumnTablePoolCompleta> table_vasca3;

    @FXML // fx:id="column_idvasca3"
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca3;

    @FXML // fx:id="column_invio3"
    private TableColumn<ColumnTablePoolCompleta,Boolean> column_invio3;

    @FXML // fx:id="column_codicevasca3"
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca3;

    @FXML // fx:id="column_descrizionevasca3"
    private TableColumn<ColumnTablePoolCompleta, String> column_descrizionevasca3;

    @FXML // fx:id="column_capacita3"
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita3;

    @FXML // fx:id="column_giacenzavasca3"
    private TableColumn<ColumnTablePoolCompleta, String> column_giacenzavasca3;

    @FXML // fx:id="column_residuovasca3"
    private TableColumn<ColumnTablePoolCompleta, String> column_residuovasca3;

    @FXML // fx:id="column_qtavascaL3"
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaL3;

    @FXML // fx:id="column_qtavascaKg3"
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaKg3;

    /**
     * Stored operations of type "BA". The selected row drives modificaMovimentazione,
     * btnEliminaMovimento and btnCheckMexalDoc.
     */
    @FXML // fx:id="table_operazioni"
    public TableView<ColumnTableOperazioniCantina> table_operazioni;
    @FXML // fx:id="checked"
    TableColumn<ColumnTableOperazioniCantina, Boolean> checked;
    @FXML // fx:id="column_id"
    TableColumn<ColumnTableOperazioniCantina, Integer> column_id;
    @FXML // fx:id="column_progressivo"
    TableColumn<ColumnTableOperazioniCantina, Integer> column_progressivo;
    @FXML // fx:id="column_data"
    TableColumn<ColumnTableOperazioniCantina, String> column_data;
    @FXML // fx:id="column_operazione"
    TableColumn<ColumnTableOperazioniCantina, String> column_operazione;
    @FXML // fx:id="column_codicetipovino"
    TableColumn<ColumnTableOperazioniCantina, String> column_codicetipovino;
    @FXML // fx:id="column_qta"
    TableColumn<ColumnTableOperazioniCantina, Double> column_qta;

    /**
     * True while a stored operation is loaded for editing. It is set only at the very end of
     * modifica and is cleared by resetta and by a successful insert_update. While it is true, the
     * cell handlers accept any quantity, and insert_update starts its batch with a DELETE of the
     * old operation.
     */
    public boolean flag_modifica = false;
    /**
     * Copied from the parameters in initialize. When true the quantity handlers enforce giacenza
     * or residuo limits, and the giacenza and residuo columns stay visible. btnAggiungi1,
     * btnAggiungi2, btnAggiungi3 and modifica re-read the same parameter into a local variable
     * instead of using this field.
     */
    boolean GESTIONE_VASCHE = false;
    /**
     * When true, a kilogram value derived from litres is passed through RoundUpCeiling before it
     * is stored. A kilogram value typed directly is stored as entered.
     */
    boolean KG_ROUNDUP = false;

    /**
     * refreshLista replaces this field with a new list object and rebinds the table, so no other
     * code should keep a reference to an older instance.
     */
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    /**
     * The three vessel lists are bound to their tables once in initialize. Every later method
     * clears and adds to these same objects rather than assigning new lists, which keeps the
     * tables in sync.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    /**
     * Each combo source here starts with a null entry, so "no value" can be chosen and is what
     * selectFirst selects.
     */
    ObservableList<CodiceDescrizione> lista_esoneroderoga = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_ente = FXCollections.observableArrayList();
    /**
     * Descriptors of the documents created during the current salva. Each is a pipe-separated
     * string whose fields 0 to 6 are read as sigla, serie, numero, date as yyyymmdd, movement
     * type, causale and magazzino. insert_update sizes its parameter arrays from this list and
     * adds one link row per entry, so salva must set it before calling insert_update.
     */
    List<String> docsMX = null;

    /**
     * Id of the operation being edited, 0 for a new one. insert_update uses it for the DELETE,
     * salva passes it to SLCLCreate and checkIFSameDate, and resetta puts it back to 0.
     */
    int idRowSelected = 0;
    /**
     * Read from the parameters in initialize. refreshLista passes its negation to
     * refreshListaOperazioni, so a null value would fail on unboxing there.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
    /**
     * Cleared at the start of every salva. It turns true only when, while editing with
     * check_idSian clear and checkIFSameDate returning false, the user types PROCEDI;
     * insert_update then writes invio_sian_id 0 instead of the stored id.
     */
    boolean controlIfChangeDate = false;

    /**
     * Opens the product registry form for the code in editText_prodotto3. If a tab for it is
     * already registered in openTabs under chiave, its content is reloaded and the tab selected.
     * Otherwise a new tab is added to the enclosing TabPane and registered, and its close handler
     * removes the key so the next call builds a fresh tab. An empty code does nothing.
     */
    @FXML
    void btnActionModificaProdotto3(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto3.getText();
        if (!prodotto.equals("")) {
            Tab er = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
            if (er != null) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                // Loading a new view replaces the tab's old content, so whatever was shown there
                // before is dropped and the new controller receives the product code.
                er.setContent((Node) loader.load());
                AnagProdottiController controller = (AnagProdottiController) loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                TabPane node = er.getTabPane();
                // The tab may sit in a different TabPane than this one, so the pane is taken from
                // the tab itself.
                node.getSelectionModel().select(er);
            } else {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent pa = loader.load();
                AnagProdottiController controller = (AnagProdottiController) loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                Tab tabe = new Tab("ANAGRAFICA PRODOTTI");
                tabe.setContent(pa);
                // The cast relies on anchormaster being two levels below a TabPane. Another layout
                // raises ClassCastException, which is not caught here.
                TabPane pane = (TabPane) anchormaster.getParent().getParent();
                pane.getTabs().add(tabe);
                pane.getSelectionModel().select(tabe);
                // The key is registered before the close handler is attached, and both use the
                // same string, so closing the tab always frees the slot.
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
     * Commit handler for the kilogram columns of tables 1 and 2. It looks up the product's unit
     * and massa and derives litres from the typed kilograms. For a new operation with vessel
     * management on, a single vessel and a convertible product (unit "l", or "kg" with massa above
     * 0), it refuses a quantity whose litres exceed the row's giacenza. Otherwise it writes the
     * typed value and its derived counterpart to the row. Example: massa 0.98 and 100 kg give
     * 102.041 L; with giacenza 90 the edit is refused with a toast.
     */
    public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza = d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        int id_vaso = d.getColumn_id();
        // Group flag of the row's vessel id. Grouped vessels bypass the giacenza check further
        // down.
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);

        String prodotto = d.getColumn_prodotto();
        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        double massa = 0;
        // An empty product code leaves the unit empty and massa 0. No conversion and no limit then
        // apply, and both units receive the typed value.
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0;

            // The product lookup may return text containing #ERR; massa then stays 0. When several
            // records come back, the massa of the last one is kept.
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

        // The unit is chosen from the header text of the edited column, compared in lower case.
        // Renaming a header in the FXML therefore changes which conversion runs.
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = t.getNewValue();
            // conversione da kg a litri
            if (um.toLowerCase().equals("kg") && massa > 0) {
                // A massa of 99 or more is not used as a factor, and the quantity is copied
                // unchanged. Example: massa 1.2 and 60 kg give 50.0 L, while massa 120 and 60 kg
                // give 60 L.
                if (massa < 99) {
                    qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                } else {
                    qtaL = qtaKg;
                }
            } else {
                // Products that are not convertible keep the same number in both units.
                qtaL = qtaKg;
            }
        } else {
            qtaL = t.getNewValue();
            // conversione da litri a kg
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }

        // Limits apply only when flag_modifica is false. While an operation is being edited, any
        // value is accepted.
        if (flag_modifica == false) { //se non sono in modifica ma in nuovo    
            if (GESTIONE_VASCHE) {
                if (flg_gruppoVaso == false) { //controllo solo se vasca singola, nn negli accorpamenti
                    // Only convertible products are compared with giacenza. Other products pass
                    // unchecked, since their litre figure is just a copy of the kilograms.
                    if ((um.toLowerCase().equals("kg") && massa > 0) || um.toLowerCase().equals("l")) {
                        double fr = giacenza;
                        // The limit is in litres whatever unit was typed, and equality passes.
                        // With giacenza 50, a value of 50 L is accepted and 50.001 L is not.
                        if (qtaL <= fr) {
                            t.getTableView().getItems().get(
                                    t.getTablePosition().getRow()).setColumn_qtaKg(
                                    t.getNewValue());
                        } else {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                            // Returning here skips every setter, so neither unit of the row
                            // changes.
                            return;
                        }
                    } else {
                        // Products that are not convertible, grouped vessels, disabled vessel
                        // management and edit mode all end in the same unchecked write.
                        t.getTableView().getItems().get(
                                t.getTablePosition().getRow()).setColumn_qtaKg(
                                t.getNewValue());
                    }
                } else {
                    t.getTableView().getItems().get(
                            t.getTablePosition().getRow()).setColumn_qtaKg(
                            t.getNewValue());
                }
            } else {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow()).setColumn_qtaKg(
                        t.getNewValue());
            }
        } else {  //sono in modifica
            t.getTableView().getItems().get(
                    t.getTablePosition().getRow()).setColumn_qtaKg(
                    t.getNewValue());
        }

        // After the typed value is stored, the other unit is filled in. A kg column receives the
        // derived litres; any other column receives the derived kilograms, rounded up with
        // RoundUpCeiling when KG_ROUNDUP is set.
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else { //nomecolonna = L
            if (KG_ROUNDUP) {
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }
    }

    /**
     * Litre counterpart of scaricoControlloKg, attached to the litre columns of tables 1 and 2. It
     * uses the same lookups, conversion and giacenza rule. The typed value goes into qtaL and the
     * kilograms are derived. Example: massa 0.98, 100 L typed and giacenza 150 are accepted,
     * giving qtaKg 98.0, then RoundUpCeiling when KG_ROUNDUP is set.
     */
    public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = t.getRowValue();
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
        // An empty product means no unit and massa 0, so both units take the typed figure and no
        // limit applies.
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0;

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
            qtaKg = t.getNewValue();
            // conversione da kg a litri
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                } else {
                    qtaL = qtaKg;
                }
            } else {
                qtaL = qtaKg;
            }
        } else {
            // Litres to kilograms for a "kg" product: 40 L at massa 1.05 gives 42.0 kg after
            // MyMathRound to three decimals.
            qtaL = t.getNewValue();
            // conversione da litri a kg
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }

        if (flag_modifica == false) { //se non sono in modifica ma in nuovo    
            if (GESTIONE_VASCHE) {
                if (flg_gruppoVaso == false) { //controllo solo se vasca singola, nn negli accorpamenti
                    // Same limit as the kilogram handler: the row's giacenza in litres, enforced
                    // only for new operations on single vessels holding a convertible product.
                    if ((um.toLowerCase().equals("kg") && massa > 0) || um.toLowerCase().equals("l")) {
                        double fr = giacenza;
                        if (qtaL <= fr) {
                            t.getTableView().getItems().get(
                                    t.getTablePosition().getRow()).setColumn_qtaL(
                                    t.getNewValue());
                        } else {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                            // On refusal nothing is written, and the toast is the only feedback.
                            return;
                        }
                    } else {
                        t.getTableView().getItems().get(
                                t.getTablePosition().getRow()).setColumn_qtaL(
                                t.getNewValue());
                    }
                } else {
                    t.getTableView().getItems().get(
                            t.getTablePosition().getRow()).setColumn_qtaL(
                            t.getNewValue());
                }
            } else {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow()).setColumn_qtaL(
                        t.getNewValue());
            }
        } else {  //sono in modifica
            t.getTableView().getItems().get(
                    t.getTablePosition().getRow()).setColumn_qtaL(
                    t.getNewValue());
        }

        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else { //nomecolonna = L
            // Only derived kilograms are rounded up. A litre value is never rounded here.
            if (KG_ROUNDUP) {
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }
    }

    /**
     * Commit handler for the litre column of the load table. Instead of giacenza it caps the
     * litres at the vessel's residuo times 100, rounded to three decimals. The cap applies only to
     * new operations with vessel management on and a convertible product, and grouped vessels are
     * not exempt. Example: residuo 12.5 allows up to 1250 L, so 1300 L is refused with a toast.
     */
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = t.getRowValue();
        d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        // The cap is based on residuo. giacenza plays no part in load checks.
        double residuo = d.getColumn_residuo();

        String prodotto = d.getColumn_prodotto();
        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        double massa = 0;
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0;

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
            qtaKg = t.getNewValue();
            // conversione da kg a litri
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                } else {
                    qtaL = qtaKg;
                }
            } else {
                qtaL = qtaKg;
            }
        } else {
            qtaL = t.getNewValue();
            // conversione da litri a kg
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }

        if (flag_modifica == false) { //se non sono in modifica ma in nuovo    
            if (GESTIONE_VASCHE) {
                if ((um.toLowerCase().equals("kg") && massa > 0) || um.toLowerCase().equals("l")) {
                    // Example: residuo 3.456 gives a cap of 345.6 L, and a value equal to the cap
                    // is accepted.
                    double fr = FXMLDocumentController.util.MyMathRound(residuo * 100, 3);
                    if (qtaL <= fr) {
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                    } else {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                        return;
                    }
                } else {
                    // Products that are not convertible, disabled vessel management and edit mode
                    // take the value unchecked.
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                }
            } else {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
            }
        } else {  //sono in modifica
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
        }

        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else { //nomecolonna = L
            // As in the discharge handlers, derived kilograms are rounded up only when KG_ROUNDUP
            // is set.
            if (KG_ROUNDUP) {
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }
    }


    /**
     * Kilogram counterpart of caricoControlloL, attached to the load table's kg column through the
     * inline handler in initialize. It turns kilograms into litres with the massa factor and
     * applies the same cap of residuo times 100 to those litres. Example: massa 0.98, residuo 2
     * and 200 kg give 204.082 L, above the 200 L cap, so the edit is refused.
     */
    public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = t.getRowValue();
        d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        double residuo = d.getColumn_residuo();
        String tipo = d.getColumn_prodotto();
        String sian = "", categoria = "", um = "", error = "";
        double massa = 0.0;
        if (!tipo.equals("")) {
            // Same three lookups as the other handlers: registry record for massa, category, then
            // the unit of that category.
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(tipo); //MASSA
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(tipo); //UM
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria); // UM
            massa = 0.0;
            if (!sian.contains("#ERR")) {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }

        }
        double qtaKg = 0, qtaL = 0;
        if (nomeColonna.toLowerCase().contains("kg")) {//inserisce valore kg
            qtaKg = t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                } else {
                    qtaL = qtaKg;
                }
            } else {
                qtaL = qtaKg;
            }
        } else {// related to L
            qtaL = t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }
        // Without vessel management, or while editing, the kilograms are stored as typed and only
        // the litres are derived.
        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if (um.toLowerCase().equals("kg") && massa > 0 || um.toLowerCase().equals("l")) {
                    // The litre figure checked here comes from the typed kilograms, so the cap is
                    // enforced in litres even when kilograms were entered.
                    double fr = FXMLDocumentController.util.MyMathRound(residuo * 100.0, 3);
                    if (qtaL <= fr) {
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                    } else {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                        return;
                    }
                } else {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                }
            } else {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
            }
        } else {
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
        }

        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else {
            if (KG_ROUNDUP) {
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }

    }

    /**
     * Deletes the selected stored operation through elimina, which asks for the PROCEDI
     * confirmation. Whether the user confirms or cancels, and whatever elimina returns, the form
     * is then reset, the product field unlocked and the list reloaded. Exceptions are swallowed,
     * so a failure shows only what elimina itself displayed.
     */
    @FXML
    void btnEliminaMovimento(ActionEvent event) {
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                int id_delete = oper.getColumn_id();
                elimina(id_delete);
                editText_prodotto3.setEditable(true);
                clearCampi();
                resetta();
                refreshLista();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens doc/manuale_cert.pdf under the working directory with the desktop's default viewer,
     * building the path with the separator from getPathSO. The work runs on a new thread, so the
     * FX thread is not held while the viewer starts. Nothing happens where Desktop is unsupported.
     */
    @FXML
    private void btnInfoAction(ActionEvent event) {
        new Thread(() -> {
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
        }).start();
    }

    /**
     * Starts a blank operation. It unlocks the product field, hides the send-id controls, clears
     * every input and table (resetta also drops flag_modifica and idRowSelected) and reloads the
     * list. Errors are ignored.
     */
    @FXML
    void btnNuovaOperazione(ActionEvent event) {
       
        try {
              editText_prodotto3.setEditable(true);
            clearCampi();
            resetta();
            refreshLista();
        } catch (Exception e) {
        }
    }

    /**
     * Opens the search dialog for "BA" operations modally and applies what it returns. An empty
     * result reloads the normal list, an error result is shown in an alert, and any other result
     * replaces the list with the returned records. The form is then cleared, except when a record
     * fails to parse: that stops the loop early with the records read so far and skips the
     * clearing.
     */
    @FXML
    void btnRicercaOperazione(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Ricerca");
            Scene scene = new Scene((Pane) loader.load());
            // The theme comes from the second entry of checkLayout. A layout name matching none of
            // the three branches leaves the scene without an extra stylesheet.
            List<String> check = FXMLDocumentController.util.checkLayout();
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

            RicercaStampaOperazioneController controller
                    = (RicercaStampaOperazioneController) loader.getController();

            controller.setOperazione("BA");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            // showAndWait blocks until the dialog closes, so getResult below reads the user's
            // final choice.
            stage.showAndWait();
            String resultJSON = controller.getResult();

            if (resultJSON.equals("")) {
                refreshLista();
            } else {
                String r = "";
                // A result starting with "#ERR:" is shown as an error. Any other text is parsed
                // as JSON.
                if (!resultJSON.startsWith("#ERR:")) {
                    lista_operazioni.clear();
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            // data_oper is converted with AnnoMeseGiornoTOGiornoMeseAnno before
                            // display. A JSONException or ParseException shows an alert and stops
                            // the whole method.
                            String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                            lista_operazioni.add(new ColumnTableOperazioniCantina(false, rec.getInt("id"), currentDate, rec.getString("cod_oper"), rec.getDouble("qta"), rec.getString("cod_tipo_vino"), rec.getInt("progressivo")));
                        } catch (JSONException | ParseException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }
                    }
                    // The table is rebound to the same list object whose contents were replaced
                    // above.
                    table_operazioni.setItems(lista_operazioni);
                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));
                }
            }
            clearCampi();
            resetta();
        } catch (IOException | JSONException ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Runs salva. Any exception, from a lookup, a document call or the batch, is only logged, so
     * the user sees just the alerts that salva and insert_update raise themselves.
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
     * Loads the selected operation for editing. The form is cleared and the list reloaded first,
     * then modifica fills the tables, and the product field stays locked while the stored
     * operation is shown. oper is captured before refreshLista rebinds the table, so the reload
     * does not lose the chosen id.
     */
    @FXML
    void modificaMovimentazione(ActionEvent event) {
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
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
     * Clears the old list, then replaces the field with the list returned by
     * refreshListaOperazioni and binds that list to the table. The clear empties the old object,
     * which matters only if something else still holds it.
     */
    public void refreshLista() throws JSONException {
        lista_operazioni.clear();
        lista_operazioni = FXMLDocumentController.ricerca.refreshListaOperazioni("BA", -WBS_SHOW_LISTE_OPERAZIONI);
        table_operazioni.setItems(lista_operazioni);
    }

   
    /**
     * Shows the external documents linked to the selected operation, read from c_movimenti_mx by
     * id_oper. Each line reads "sigla serie/numero date". The list's toString is stripped of
     * brackets and commas to form the message, so two documents appear on separate lines with a
     * leading space before the second. Nothing happens when no row is selected.
     */
    @FXML
    void btnCheckMexalDoc(ActionEvent event) {
        try {
            ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
            if (oper != null) {
                List<String> strSQL = new ArrayList<>();
                List<String> tipoSQL = new ArrayList<>();
                List<Boolean> lastID = new ArrayList<>();

                // documenti Mexal collegati all'operazione selezionata
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);

                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper=" + oper.getColumn_id());
                tipoSQL.add("select");
                // Builds the request for the dbInteraction command. The reply is either a JSON
                // array or text containing #ERR:, which is shown as it is.
                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (!data_select.contains("#ERR:")) {
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    List<String> stringa = new ArrayList<>();
                    for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        // serie and numero are read as integers and the date goes through
                        // AnnoMeseGiornoTOGiornoMeseAnno. A ParseException ends in the error alert
                        // below.
                        stringa.add(rec.getString("mx_doc_sigla") + " " + rec.getInt("mx_doc_ser") + "/" + rec.getInt("mx_doc_num") + " " + FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data")) + "\n");
                    }
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.INFORMATION, "INFORMAZIONE", "Documenti collegati su Mexal", stringa.toString().replace("[", "").replace("]", "").replace(",", "").trim());
                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                }
            }
        } catch (JSONException | ParseException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }
    }

    /**
     * Adds a discharge row to table 1 in two modal steps. First a product is picked, filtered by
     * physical state and a fixed set of category codes. Then, for a convertible product (unit "l",
     * or "kg" with massa above 0), a vessel is picked; with vessel management on, only vessels
     * with giacenza above zero holding that product are offered. A vessel already in the table is
     * refused with a toast. A product that is not convertible gets one row with no vessel and the
     * giacenza from giacenzaVino.
     */
    @FXML
    void btnAggiungi1(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Prodotto");
            stage.setScene(new Scene((Pane) loader.load()));
            SearchProdottoPool controller
                    = (SearchProdottoPool) loader.getController();
            // Re-reads GESTIONE_VASCHE into a local that shadows the field, so the filters below
            // follow the current parameter value.
            HashMap lis = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
            String rt = "";
            if (GESTIONE_VASCHE) {
                // Passed to setSearch as the third argument only when vessel management is on;
                // otherwise the argument is empty.
                rt = ">0";
            }
            controller.setSearch("", " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1 || CAST(a.sian_cod_stato_fisico AS UNSIGNED)=0) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)>=4 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=12) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)>=14 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=17) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)>=21 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=31) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)>=113 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=115) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=125) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=131)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=134)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=42)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=116)) ", rt);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            // An empty code means the picker was closed without a choice, and the method ends
            // without adding anything.
            String prodotto = controller.getCodice();
            String descrd = controller.getDesString();
            controller.getAttoCert();
            controller.getAnno();
            Double capacita = controller.getCapacita();
            controller.getID();
            stage.close();

            if (!prodotto.equals("")) {
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto); //MASSA
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto); //UM
                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria); // UM
                double massa = 0.0;
                if (!prodotto.equals("")) {
                    if (!sian.contains("#ERR")) {
                        JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                        for (int i = 0; i < ar.length(); i++) {
                            JSONObject obj = ar.getJSONObject(i);
                            massa = obj.getDouble("sian_massa_volumica");
                        }
                    }
                    // && binds tighter than ||, so this reads: unit "l", or unit "kg" with massa
                    // above 0.
                    if (um.toLowerCase().equals("l") || um.toLowerCase().equals("kg") && massa > 0) {
                        loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                        stage = new Stage();
                        stage.setMaximized(false);
                        stage.setTitle("Vasca");
                        stage.setScene(new Scene((Pane) loader.load()));
                        SearchVasca controller2
                                = (SearchVasca) loader.getController();
                        if (GESTIONE_VASCHE) {
                            // Single quotes in the code are doubled so the value stays inside the
                            // SQL literal.
                            controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='" + prodotto.replace("'", "''") + "' GROUP BY codice_vaso ");
                        } else {
                            controller2.setSearch(" GROUP BY codice_vaso ", "");
                        }
                        stage.initModality(Modality.APPLICATION_MODAL);
                        stage.setResizable(false);
                        stage.showAndWait();
                        String codice = controller2.getCodice();
                        String descr = controller2.getDescrizione();
                        capacita = controller2.getCapacita();
                        Double residuo = controller2.getResiduo();
                        Double giacenza = controller2.getGiacenza();

                        // Vessel id, code, description, capacity, residuo and giacenza all come
                        // from the vessel picker's selection.
                        int idd = controller2.getID();
                        if (!codice.equals("")) {
                            int s = 0;
                            // Duplicates are detected by vessel code, not by id.
                            for (int i = 0; i < lista_1.size(); i++) {
                                if (lista_1.get(i).getColumn_codiceVasca().equals(codice)) {
                                    s++;
                                }
                            }
                            if (s == 0) {
                                // New vessel row: both quantities 0.000, invio ticked, and
                                // giacenza, residuo and capacity as reported by the picker.
                                lista_1.add(new ColumnTablePoolCompleta(idd, prodotto, descrd, codice, descr, giacenza, residuo, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3), true, "", "", null, null, "", "", "", 0.0, "", "", "", "", "0.0", "0.0", "", "", "", capacita));
                            } else {
                                FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                            }
                        }
                    } else {
                        // If several records come back, the last litri value is kept. A malformed
                        // record shows an error, but the row is still added with the value read so
                        // far.
                        JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                        Double giacenza = 0.0;
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                giacenza = rec.getDouble("litri");
                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            }
                        }
                        // The fallback row has id 0, no vessel, residuo 0 and invio clear.
                        // insert_update creates no vessel movement for it.
                        lista_1.add(new ColumnTablePoolCompleta(0, prodotto, "", "", "", giacenza, 0.0, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3), false, "", "", null, null, "", "", "", 0.0, "", "", "", "", "0.0", "0.0", "", "", "", 0.0));

                    }
                }
            }
        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }


    /**
     * Same two-step flow as btnAggiungi1, for table 2. The product filter uses a different set of
     * category codes, and the vessel filter escapes backslashes as well as quotes.
     */
    @FXML
    void btnAggiungi2(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Prodotto");
            stage.setScene(new Scene((Pane) loader.load()));
            SearchProdottoPool controller = loader.getController();

            HashMap lis = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");

            String rt = "";
            if (GESTIONE_VASCHE) {
                rt = ">0";
            }
            controller.setSearch("", " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1 || CAST(a.sian_cod_stato_fisico AS UNSIGNED)=0) AND ("
                    + "(CAST(a.sian_cat_prodotto AS UNSIGNED)=102) OR "
                    + "(CAST(a.sian_cat_prodotto AS UNSIGNED)>=113 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=117) OR "
                    + "(CAST(a.sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=125) OR "
                    + "(CAST(a.sian_cat_prodotto AS UNSIGNED)>=201 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=209) "
                    + ") ", rt);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();

            String prodotto = controller.getCodice();
            String descrd = controller.getDesString();//descrizione prodotto
            controller.getAttoCert();
            controller.getAnno();
            Double capacita = controller.getCapacita();
            controller.getID();

            stage.close();

            if (!prodotto.equals("")) {
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);//contine il json come stringa con tutti i campi della tab sian_ana_prodotto
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                double massa = 0.0;
                if (!prodotto.equals("")) {
                    if (!sian.contains("#ERR")) {
                        JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                        for (int i = 0; i < ar.length(); i++) {
                            JSONObject obj = ar.getJSONObject(i);
                            massa = obj.getDouble("sian_massa_volumica"); //massa volumica
                        }
                    }
                    // Only convertible products go through the vessel picker. Any other product
                    // gets the vessel-less fallback row below.
                    if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                        loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                        stage = new Stage();
                        stage.setMaximized(false);
                        stage.setTitle("Vasca");
                        stage.setScene(new Scene((Pane) loader.load()));
                        SearchVasca controller2 = loader.getController();

                        if (GESTIONE_VASCHE) {
                            // apici e backslash raddoppiati per non uscire dal letterale SQL
                            controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='"
                                    + prodotto.replace("\\", "\\\\").replace("'", "''") + "'"
                                    + " GROUP BY codice_vaso ");
                        } else {
                            controller2.setSearch(" GROUP BY codice_vaso ", "");
                        }
                        stage.initModality(Modality.APPLICATION_MODAL);
                        stage.setResizable(false);
                        stage.showAndWait();

                        String codice = controller2.getCodice();
                        String descr = controller2.getDescrizione();
                        capacita = controller2.getCapacita();
                        Double residuo = controller2.getResiduo();
                        Double giacenza = controller2.getGiacenza();
                        int idd = controller2.getID();

                        // An empty vessel code means the vessel picker was cancelled.
                        if (!codice.equals("")) {
                            int s = 0;
                            for (int i = 0; i < lista_2.size(); i++) {
                                if (lista_2.get(i).getColumn_codiceVasca().equals(codice)) {
                                    s += 1;
                                }
                            }
                            if (s == 0) {
                                lista_2.add(new ColumnTablePoolCompleta(idd, prodotto, descrd, codice, descr, giacenza, residuo,
                                        "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0., 3), FXMLDocumentController.util.MyMathRound(0., 3),
                                        true, "", "", null, null, "", "", "", 0, "", "", "", "", "0.0", "0.0", "", "", "", capacita));
                            } else {
                                FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                            }
                        }
                    } else {
                        JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                        Double giacenza = 0.;
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                giacenza = rec.getDouble("litri");
                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            }
                        }
                        // Vessel-less row for a product that is not convertible: giacenza from
                        // giacenzaVino, everything else zero or empty, invio clear.
                        lista_2.add(new ColumnTablePoolCompleta(0, prodotto, "", "", "", giacenza, 0,
                                "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0., 3), FXMLDocumentController.util.MyMathRound(0., 3),
                                false, "", "", null, null, "", "", "", 0, "", "", "", "", "0.0", "0.0", "", "", "", 0));
                    }
                }
            }
        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    /**
     * Removes the selected row of table 1. The index is -1 when nothing is selected, and that case
     * is skipped. Because lista_1 is bound to the table, removing from it updates the view.
     */
    @FXML
    void btnElimina1(ActionEvent event) {
        try {
            int idriga = table_vasca1.getSelectionModel().getSelectedIndex();
            if (idriga != -1) {
                lista_1.remove(idriga);
                table_vasca1.refresh();
            }
        } catch (Exception e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    /**
     * Adds a target vessel for the load product typed in editText_prodotto3. With vessel
     * management on, the first search fragment offers empty vessels (giacenza 0) plus the table-1
     * vessels whose whole giacenza is being discharged. The second fragment offers vessels with
     * residuo above zero that are either ungrouped and hold the same product, or grouped.
     * Duplicates by vessel code are refused, and a product that is not convertible gets one row
     * without a vessel.
     */
    @FXML
    void btnAggiungi3(ActionEvent event) {
        try {
            List<Integer> id_vasca = new ArrayList<>();
            for (int i = 0; i < lista_1.size(); i++) {//raccoglie le vasche la cui giacenza è uguale alla quantità utilizzata
                double val = lista_1.get(i).getColumn_giacenza();
                double val2 = lista_1.get(i).getColumn_qtaL();
                // Exact double equality: a vessel counts as emptied only when qtaL matches
                // giacenza exactly, so 120.0 against 120.0 qualifies and 119.9995 does not.
                if (val == val2) {
                    id_vasca.add(lista_1.get(i).getColumn_id());
                }
            }
            HashMap map = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = (boolean) map.get("GESTIONE_VASCHE");

            String prodotto = editText_prodotto3.getText().trim();
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);//contine il json come stringa con tutti i campi della tab sian_ana_prodotto
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            double massa = 0.0;
            // With an empty product code nothing is added, although the three lookups above have
            // already run.
            if (!prodotto.equals("")) {
                if (!sian.contains("#ERR")) {
                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica"); //massa volumica
                    }
                }
                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchVasca controller2 = loader.getController();

                    if (GESTIONE_VASCHE) {
                        // Example: emptied vessels 7 and 9 give " WHERE giacenza=0  OR id=7  OR
                        // id=9  GROUP BY codice_vaso".
                        String src = " WHERE giacenza=0 ";
                        for (int i = 0; i < id_vasca.size(); i++) {
                            src += " OR id=" + id_vasca.get(i) + " ";
                        }

                        src += " GROUP BY codice_vaso";
                        // apici e backslash raddoppiati per non uscire dal letterale SQL
                        controller2.setSearch(src, " WHERE (residuo>0 AND cod_tipo_vino='"
                                + prodotto.replace("\\", "\\\\").replace("'", "''") + "' AND flg_gruppo='0') "
                                + "OR (residuo>0 AND flg_gruppo='1') GROUP BY codice_vaso ");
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

                    if (!codice.equals("")) {
                        int s = 0;
                        for (int i = 0; i < lista_3.size(); i++) {
                            if (lista_3.get(i).getColumn_codiceVasca().equals(codice)) {
                                s += 1;
                            }
                        }
                        // New load row: quantities 0.000, invio ticked, with giacenza and residuo
                        // from the picker. The product description stays empty in the row because
                        // the header fields carry it.
                        if (s == 0) {
                            lista_3.add(new ColumnTablePoolCompleta(id, prodotto, "", codice, descr, giacenza, residuo, "", "", "",
                                    "", null, FXMLDocumentController.util.MyMathRound(0., 3), FXMLDocumentController.util.MyMathRound(0., 3),
                                    true, "", "", null, null, "", "", "", 0, "", "", "", "", "", "", "", "", "", capacita));
                        } else {
                            FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }
                    }
                } else {
                    JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                    Double giacenza = 0.;
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            giacenza = rec.getDouble("litri");
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        }
                    }
                    // Unlike the fallback rows of the discharge tables, this row is created with
                    // invio ticked.
                    lista_3.add(new ColumnTablePoolCompleta(0, prodotto, "", "", "", giacenza, 0,
                            "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0., 3), FXMLDocumentController.util.MyMathRound(0., 3),
                            true, "", "", null, null, "", "", "", 0, "", "", "", "", "", "", "", "", "", 0));
                }
            }
        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    /**
     * Removes the selected row of table 2. A -1 index, meaning no selection, is ignored.
     */
    @FXML
    void btnElimina2(ActionEvent event) {
        try {
            int idriga = table_vasca2.getSelectionModel().getSelectedIndex();
            if (idriga != -1) {
                lista_2.remove(idriga);
                table_vasca2.refresh();
            }
        } catch (Exception e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    /**
     * Removes the selected row of table 3. A -1 index, meaning no selection, is ignored.
     */
    @FXML
    void btnElimina3(ActionEvent event) {
        try {
            int idriga = table_vasca3.getSelectionModel().getSelectedIndex();
            if (idriga != -1) {
                lista_3.remove(idriga);
                table_vasca3.refresh();
            }
        } catch (Exception e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    /**
     * Fills lista_ente, the options of the certification-body cell in table 1, with the bodies of
     * the current company and sub-company. Each option keeps the numeric id, as text, in the code
     * and the description in the text. The leading null lets a row have no body. A malformed
     * record stops the fill with the entries read so far, and a #ERR: reply leaves only the null
     * entry.
     */
    private void riempiComboBoxEnteCertificatore() throws JSONException {
        lista_ente.clear();
        lista_ente.add(null);

        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT id,descrizione FROM ente_certificatore "
                + "WHERE azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' "
                + "AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' ");

        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, null);
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_ente.add(new CodiceDescrizione(rec.getInt("id") + "", rec.getString("descrizione")));
                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }
            }
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }


   
    /**
     * Reads the parameters, fills the body list, binds each column to its row property, installs
     * editing cells and commit handlers, then binds the tables and fills the remaining combo
     * lists. Any exception aborts the rest of this setup and is shown in one alert, so an early
     * failure, such as a missing parameter, leaves the later columns without editors.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
     try {   
          HashMap lis =  FXMLDocumentController.util.getParameters();
                     // Casting a missing parameter value to boolean throws here and skips all the
                     // wiring below.
                     GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
                    KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                 
                   riempiComboBoxEnteCertificatore();   
                      WBS_SHOW_LISTE_OPERAZIONI = (Integer)lis.get("WBS_SHOW_LISTE_OPERAZIONI");
       
                         checked.setCellValueFactory(new PropertyValueFactory<>("checked"));
          column_id.setCellValueFactory(new PropertyValueFactory<>("column_id"));
          column_data.setCellValueFactory(new PropertyValueFactory<>("column_data"));
          column_operazione.setCellValueFactory(new PropertyValueFactory<>("column_operazione"));
          column_codicetipovino.setCellValueFactory(new PropertyValueFactory<>("column_codicetipovino"));
          column_qta.setCellValueFactory(new PropertyValueFactory<>("column_qta"));
          column_progressivo.setCellValueFactory(new PropertyValueFactory<>("column_progressivo"));
          // The selection column uses CheckBoxTableCell from vin.Class.
          checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
              @Override
              public TableCell<ColumnTableOperazioniCantina, Boolean> call(TableColumn<ColumnTableOperazioniCantina, Boolean> p) {
              return new CheckBoxTableCell(); }
        });
     
          
          column_invio1.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
          column_idvasca1.setCellValueFactory(new PropertyValueFactory<>("column_id"));
          column_codicevasca1.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
          column_descrvasca1.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
          column_giacenzavasca1.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
          // The capacitavasca columns of tables 1 and 2 show the residuo property, and the
          // column_capacita columns show capacita.
          column_capacitavasca1.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
          column_prodotto1.setCellValueFactory(new PropertyValueFactory<>("column_prodotto"));
          column_prodottodescr1.setCellValueFactory(new PropertyValueFactory<>("column_prodottodescr"));
          column_titoloalcolpot1.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcolpot"));
          column_titoloalcoleff1.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcoleff"));
          column_qtaKg1.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
          column_qtaL1.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
          column_altrevarieta1.setCellValueFactory(new PropertyValueFactory<>("column_altrevarieta"));
          column_titoloalcoltot1.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcoltot"));
          column_tenorezucchero1.setCellValueFactory(new PropertyValueFactory<>("column_tenorezucchero"));
          column_capacita1.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));
          column_dataido1.setCellValueFactory(new PropertyValueFactory<>("column_dataido"));
          column_numprot1.setCellValueFactory(new PropertyValueFactory<>("column_numprot"));
          column_entecert1.setCellValueFactory(new PropertyValueFactory<>("column_entecert"));
          column_invio2.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
          column_idvasca2.setCellValueFactory(new PropertyValueFactory<>("column_id"));
          column_codicevasca2.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
          column_descrvasca2.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
          column_giacenzavasca2.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
          column_capacitavasca2.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
          column_prodotto2.setCellValueFactory(new PropertyValueFactory<>("column_prodotto"));
          column_prodottodescr2.setCellValueFactory(new PropertyValueFactory<>("column_prodottodescr"));
          column_titoloalcoleff2.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcoleff"));
          column_qtaKg2.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
          column_qtaL2.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
          column_altrevarieta2.setCellValueFactory(new PropertyValueFactory<>("column_altrevarieta"));
          column_titoloalcoltot2.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcoltot"));
          column_capacita2.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));          
          column_invio3.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
          column_idvasca3.setCellValueFactory(new PropertyValueFactory<>("column_id"));
          column_codicevasca3.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
          column_descrizionevasca3.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
          column_giacenzavasca3.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
          column_residuovasca3.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
          column_qtavascaKg3.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
          column_qtavascaL3.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
          column_capacita3.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));
          
          
          // Without vessel management, the giacenza and residuo columns are hidden in all three
          // tables.
          if (!GESTIONE_VASCHE) {column_giacenzavasca1.setVisible(false);
          column_giacenzavasca2.setVisible(false);
          column_giacenzavasca3.setVisible(false);
          column_capacitavasca1.setVisible(false);
          column_capacitavasca2.setVisible(false);
          column_residuovasca3.setVisible(false); }
          
         
          // This reset runs before the tables are bound to lista_1, lista_2 and lista_3 further
          // down. resetta's clearing of table items therefore touches the tables' initial empty
          // lists.
          editText_prodotto3.setEditable(true);
             clearCampi();
       resetta();  
          refreshLista();
          
           // The combo cells receive the list objects themselves, so lista_ente and
           // lista_cmbx_tenorezucchero, filled before or after this point, show their current
           // contents.
           Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> cellEnti = 
            new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
             @Override
             public TableCell call(TableColumn p) {
             return new ComboBoxCell(lista_ente); }
         };  
          
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> cellString
           = new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
           @Override
           public TableCell call(TableColumn p) {
             return new EditingCellStringDocumenti();
         }
     };
     
           Callback<TableColumn<ColumnTablePoolCompleta, Date>, TableCell<ColumnTablePoolCompleta, Date>> cellDate
           = new Callback<TableColumn<ColumnTablePoolCompleta, Date>, TableCell<ColumnTablePoolCompleta, Date>>() {
           @Override
           public TableCell call(TableColumn p) {
             return new DatePickerCell();
         }
     };
           
                Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> invioflag = 
           new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
           @Override
           public TableCell call(TableColumn p) {
           return new EditingCellBoolean(); }
       };  

              // One discharge editor class serves both the kg and the litre columns of tables 1
              // and 2. Which unit logic runs is decided by the commit handler attached to each
              // column, not by the cell.
              Callback<TableColumn<ColumnTablePoolCompleta, Double> , TableCell<ColumnTablePoolCompleta,Double>> scarico =
           new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
           @Override
           public TableCell call(TableColumn p) {
           return new EditingCellDoubleScarico3(""); }
       };
              
                 Callback<TableColumn<ColumnTablePoolCompleta, Double> , TableCell<ColumnTablePoolCompleta,Double>> carico =
           new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
           @Override
           public TableCell call(TableColumn p) {
           return new EditingCellDoubleCarico3(""); }
       };
              
              Callback<TableColumn<ColumnTablePoolCompleta,String> , TableCell<ColumnTablePoolCompleta,String>> cellDoubleString =
           new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
           @Override
           public TableCell call(TableColumn p) {
           return new EditingCellDoubleString(); }
       };
              
                Callback<TableColumn<ColumnTablePoolCompleta,Double> , TableCell<ColumnTablePoolCompleta,Double>> cellDoublePoolCompleta =
           new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
           @Override
           public TableCell call(TableColumn p) {
           return new EditingCellDoublePoolCompleta(); }
       };
         
  
                Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> cellCombobox = 
         new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
          @Override
          public TableCell call(TableColumn p) {
          return new ComboBoxCell(lista_cmbx_tenorezucchero); }
          };

           // Each plain commit handler copies the new value into the row object at the edited
           // position. The quantity columns below use the checking handlers instead.
           column_numprot1.setCellFactory(cellString); 
          column_numprot1.setOnEditCommit(new EventHandler <TableColumn.CellEditEvent<ColumnTablePoolCompleta,String>>(){ @Override
           public void handle(TableColumn.CellEditEvent <ColumnTablePoolCompleta,String > event){
               (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_numprot(event.getNewValue()); }
            });
        
            
          // Certification body picked from lista_ente. insert_update later stores its description,
          // not its id.
          column_entecert1.setCellFactory(cellEnti);
          column_entecert1.setOnEditCommit(new EventHandler <TableColumn.CellEditEvent<ColumnTablePoolCompleta,CodiceDescrizione>>(){ @Override
           public void handle(TableColumn.CellEditEvent <ColumnTablePoolCompleta,CodiceDescrizione > event){
               (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_entecert(event.getNewValue()); }
            });
            
     
          // IDO date cell. insert_update formats the stored Date as yyyy-MM-dd, or saves an empty
          // string when it is null.
          column_dataido1.setCellFactory(cellDate); 
          column_dataido1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent <ColumnTablePoolCompleta,Date>>(){ @Override
           public void handle(TableColumn.CellEditEvent <ColumnTablePoolCompleta,Date> event){
               (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_dataido(event.getNewValue()); }
            });        
           
          
        column_invio1.setCellFactory(invioflag);
        // The quantity commit handlers go through wrappers that swallow exceptions. A failed
        // lookup therefore leaves the row unchanged without any message.
        column_invio1.setOnEditCommit(t -> onInvioEdit1(t));

          column_qtaKg1.setCellFactory(scarico);
          column_qtaKg1.setOnEditCommit(t -> onScaricoKgEdit1(t));

          column_qtaL1.setCellFactory(scarico);
          column_qtaL1.setOnEditCommit(t -> onScaricoLEdit1(t));

          column_titoloalcolpot1.setCellFactory(cellDoubleString);
          column_titoloalcolpot1.setOnEditCommit(new EventHandler <TableColumn.CellEditEvent<ColumnTablePoolCompleta,String>>(){ @Override
           public void handle(TableColumn.CellEditEvent <ColumnTablePoolCompleta,String> event){
               (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_titoloalcolpot(event.getNewValue()); }
            });
          
          
           column_titoloalcoleff1.setCellFactory(cellDoubleString);
          column_titoloalcoleff1.setOnEditCommit(new EventHandler <TableColumn.CellEditEvent<ColumnTablePoolCompleta,String>>(){ @Override
           public void handle(TableColumn.CellEditEvent <ColumnTablePoolCompleta,String> event){
               (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_titoloalcoleff(event.getNewValue()); }
            });

           column_altrevarieta1.setCellFactory(cellDoubleString);
          column_altrevarieta1.setOnEditCommit(new EventHandler <TableColumn.CellEditEvent<ColumnTablePoolCompleta,String>>(){ @Override
           public void handle(TableColumn.CellEditEvent <ColumnTablePoolCompleta,String> event){
               (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_altrevarieta(event.getNewValue()); }
            });
          
          column_titoloalcoltot1.setCellFactory(cellDoubleString);
          column_titoloalcoltot1.setOnEditCommit(new EventHandler <TableColumn.CellEditEvent<ColumnTablePoolCompleta,String>>(){ @Override
           public void handle(TableColumn.CellEditEvent <ColumnTablePoolCompleta,String> event){
               (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_titoloalcoltot(event.getNewValue()); }
            });

           
            // Sugar content is editable only in table 1, and insert_update saves its code only for
            // table-1 movements.
            column_tenorezucchero1.setCellFactory(cellCombobox);
            
        column_tenorezucchero1.setOnEditCommit(new EventHandler <TableColumn.CellEditEvent<ColumnTablePoolCompleta,CodiceDescrizione>>(){ @Override
           public void handle(TableColumn.CellEditEvent <ColumnTablePoolCompleta,CodiceDescrizione> event){
               (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_tenorezucchero(event.getNewValue()); }
            });
           
   
     column_invio2.setCellFactory(invioflag);
        column_invio2.setOnEditCommit(t -> onInvioEdit2(t));

   // Table 2 uses the same discharge handlers as table 1, so its rows follow the same giacenza
   // rule.
   column_qtaKg2.setCellFactory(scarico); column_qtaKg2.setOnEditCommit(t -> onScaricoKgEdit2(t));
    
   column_qtaL2.setCellFactory(scarico);
          column_qtaL2.setOnEditCommit(t -> onScaricoLEdit2(t));

   column_titoloalcoleff2.setCellFactory(cellDoubleString);
          column_titoloalcoleff2.setOnEditCommit(new EventHandler <TableColumn.CellEditEvent<ColumnTablePoolCompleta,String>>(){ @Override
           public void handle(TableColumn.CellEditEvent <ColumnTablePoolCompleta,String> event){
               (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_titoloalcoleff(event.getNewValue()); }
            });

           column_altrevarieta2.setCellFactory(cellDoubleString);
          column_altrevarieta2.setOnEditCommit(new EventHandler <TableColumn.CellEditEvent<ColumnTablePoolCompleta,String>>(){ @Override
           public void handle(TableColumn.CellEditEvent <ColumnTablePoolCompleta,String> event){
               (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_altrevarieta(event.getNewValue()); }
            });
          
          column_titoloalcoltot2.setCellFactory(cellDoubleString);
          column_titoloalcoltot2.setOnEditCommit(new EventHandler <TableColumn.CellEditEvent<ColumnTablePoolCompleta,String>>(){ @Override
           public void handle(TableColumn.CellEditEvent <ColumnTablePoolCompleta,String> event){
               (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_titoloalcoltot(event.getNewValue()); }
            });

                  
           column_invio3.setCellFactory(invioflag);
           column_invio3.setOnEditCommit(t -> onInvioEdit3(t));

           // The load table uses the carico editor and the residuo-based handlers.
           column_qtavascaKg3.setCellFactory(carico);
          // Inline equivalent of the other wrappers: exceptions from caricoControlloKg are
          // ignored.
          column_qtavascaKg3.setOnEditCommit(new EventHandler <TableColumn.CellEditEvent<ColumnTablePoolCompleta,Double>>(){ @Override
           public void handle(TableColumn.CellEditEvent <ColumnTablePoolCompleta,Double> t){
               try {
                        caricoControlloKg(t); }
                        catch (Exception ex) {} } });
            
          
          column_qtavascaL3.setCellFactory(carico);
            column_qtavascaL3.setOnEditCommit(t -> onCaricoLEdit3(t));
            
     // Default date for a new operation. resetta sets the same value again.
     dtp_data.setValue(LocalDate.now());
      Utility util = FXMLDocumentController.util;
      util.addTextLimiter(note, 250);
     
    // The listener opens the product picker when the field's text becomes a single character.
    editText_prodotto3.textProperty().addListener((observable, oldValue, newValue) -> handleProdotto3Input(observable, oldValue, newValue));

       
      // From here on the tables show lista_1, lista_2 and lista_3 directly, so adding to or
      // clearing those lists updates the view.
      table_vasca1.setItems(lista_1);  table_vasca2.setItems(lista_2);  table_vasca3.setItems(lista_3);
               
      // The exemption list is filled before being bound to its combo. Its first entry is the null
      // placeholder that resetta selects.
      riempiEsoneroDeroga(); cmbx_esoneroderoga.setItems(lista_esoneroderoga);
       riempiTenoreZucchero();} 
     catch (Exception ex) {
               FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
           }
       
      
    }


    /**
     * Loads the exemption and derogation causes into lista_esoneroderoga after a leading null. A
     * reply containing #ERR: leaves only the null entry and shows the message. A malformed record
     * stops the fill with the entries read so far.
     */
    private void riempiEsoneroDeroga() throws JSONException {
        lista_esoneroderoga.clear();
        lista_esoneroderoga.add(null);
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<String[]> Columns = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_causale_obbligo_deroga ");
        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, null);
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_esoneroderoga.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }
            }
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

    /**
     * Hides the send-id controls and resets them to id "0", unticked. insert_update parses this
     * text, so it has to be back to digits before the next save.
     */
    public void clearCampi() {
        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        check_idSian.setText("0");
        check_idSian.setSelected(false);
    }

    //----------------------------------SECONDO GRUPPO DI INSERIMENTO------------------------------------------------//
    public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {
        // Entry point of saving. It validates the form and asks for PROCEDI when an edited
        // operation's date handling calls for it. It then creates the discharge and load documents
        // through sk1Comm, calls insert_update, and deletes those documents if the local write
        // does not complete. controlIfChangeDate is cleared first, so a confirmation from an
        // earlier save never carries over.
        controlIfChangeDate = false;
        String sian = "";

        String prodotto1 = "", prodotto2 = "", prodotto3 = "", prodotto4 = "";
        String titoloalcoltot1 = "", titoloalcolpot1 = "", titoloalcoleff1 = "", num_prot1 = "", ente_cert1 = "", data_ido1 = "", tenore_zucchero1 = "";
        String tenore_zucchero3 = "", titoloalcoltot3 = "", titoloalcoleff3 = "", titoloalcolpot3 = "";
        String titoloalcolpot4 = "";
        String titoloalcoleff2 = "", tenore_zucchero2 = "";
        String montegradi = "";
        String perc_igp1 = "", perc_igp2 = "", perc_igp3 = "";
        String note = "", data_operazione = "", temp_double = "";
        double qtaL1 = 0, qtaKg2 = 0, qtaL2 = 0, qtaKg1 = 0, qtaL3 = 0, qtaKg3 = 0;
        String invio_sian_oper = "";
        String esonero_deroga = "";
        String altre_varieta3 = "";

        String num_doc_giust = "";
        String data_doc_giust = "";

        prodotto3 = editText_prodotto3.getText().trim();

        note = this.note.getText().trim();
        //data_operazione
        LocalDate dat = dtp_data.getValue();
        // A cleared date picker leaves data_operazione empty, and it is sent that way.
        if (dat != null) {
            data_operazione = dat.toString();
        }
        dat = dtp_datadocgiust.getValue();
        if (dat != null) {
            data_doc_giust = dat.toString();
        }
        // The null placeholder of the combo leaves esonero_deroga empty.
        CodiceDescrizione des = cmbx_esoneroderoga.getSelectionModel().getSelectedItem();
        if (des != null) {
            esonero_deroga = des.getCodice();
        }
        
        num_doc_giust = editText_numdocgiust.getText().trim();
        perc_igp3 = editText_percigp3.getText().trim();
        titoloalcoltot3 = editText_titolo_alcol_tot3.getText().trim();
        titoloalcoleff3 = editText_titolo_alcol_eff3.getText().trim();
        altre_varieta3 = editText_altrevarieta3.getText().trim();

        // Per-table totals feed both the zero-quantity checks and the load movement. Example:
        // table-3 rows of 100 L and 50 L give qtaL3 150.
        for (int i = 0; i < lista_1.size(); i++) {
            qtaKg1 = qtaKg1 + lista_1.get(i).getColumn_qtaKg();
            qtaL1 = qtaL1 + lista_1.get(i).getColumn_qtaL();
        }
        for (int i = 0; i < lista_2.size(); i++) {
            qtaKg2 = qtaKg2 + lista_2.get(i).getColumn_qtaKg();
            qtaL2 = qtaL2 + lista_2.get(i).getColumn_qtaL();
        }
        for (int i = 0; i < lista_3.size(); i++) {
            qtaKg3 = qtaKg3 + lista_3.get(i).getColumn_qtaKg();
            qtaL3 = qtaL3 + lista_3.get(i).getColumn_qtaL();
        }

        //Controlli sui campi
        String[] campi_vuoti = new String[20];
        // Index of the next free slot in campi_vuoti, which has room for 20 messages. Messages are
        // added in check order and printed in that order.
        int count = 0;

        //Elenco dei problemi
        for (int i = 0; i < lista_1.size(); i++) {
            prodotto1 = lista_1.get(i).getColumn_prodotto();
            // A row with an empty product code blocks the save.
            if (prodotto1.equals("")) {
                campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante ";
                count = count + 1;
            } else {
                String stato_fisico = "", atto_certificato = "", classificazione = "", pratica_enologica = "";
                String titoloalcolpot = "", titoloalcoleff = "";
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                JSONArray ret = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int k = 0; k < ret.length(); k++) {
                    JSONObject obj = ret.getJSONObject(k);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    atto_certificato = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                }
                titoloalcolpot = lista_1.get(i).getColumn_titoloalcolpot();
                titoloalcoleff = lista_1.get(i).getColumn_titoloalcoleff();
            }
        }
        for (int i = 0; i < lista_2.size(); i++) {
            prodotto1 = lista_2.get(i).getColumn_prodotto();
            if (prodotto1.equals("")) {
                campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante ";
                count = count + 1;
            } else {
                String stato_fisico = "", atto_certificato = "", classificazione = "", pratica_enologica = "";
                String titoloalcolpot = "", titoloalcoleff = "";
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                JSONArray ret = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int k = 0; k < ret.length(); k++) {
                    JSONObject obj = ret.getJSONObject(k);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    atto_certificato = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                }
                titoloalcolpot = lista_2.get(i).getColumn_titoloalcolpot();
                titoloalcoleff = lista_2.get(i).getColumn_titoloalcoleff();
            }
        }
        //Controllo prodotto3
        if (prodotto3.equals("")) {
            campi_vuoti[count] = "(Prodotto Carico) Campo bloccante ";
            count = count + 1;
        } else {
            String stato_fisico = "", pratica_enologica = "", classificazione = "";
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
            JSONArray ret = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            for (int i = 0; i < ret.length(); i++) {
                JSONObject obj = ret.getJSONObject(i);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                pratica_enologica = obj.getString("sian_pratiche_eno");
                classificazione = obj.getString("sian_classificazione");
            }
            // If the product lookup returns no record, stato_fisico stays empty and the load
            // product is refused.
            if (stato_fisico.equals("")) {
                campi_vuoti[count] = "(Prodotto carico) Stato Fisico Campo bloccante";

                count = count + 1;
            }
        }
        // These lookups throw NullPointerException when a key is missing, which aborts the save
        // before anything is written.
        HashMap lis = FXMLDocumentController.util.getParameters();
        String mexal_col = lis.get("MEXAL_COLLEGAMENTO").toString();
        String mexal_col_prod = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String mexal_col_prod_produ = lis.get("MEXAL_PRODUZIONE").toString();

        if (flag_modifica == true) {

            boolean trap = check_idSian.isSelected();
            boolean dater = FXMLDocumentController.util.checkIFSameDate(idRowSelected, data_operazione);

            // When check_idSian is clear and checkIFSameDate returns false, typing PROCEDI sets
            // controlIfChangeDate. Any other answer, or a cancel, leaves it false and the save
            // still continues.
            if (!trap && !dater) {
                TextInputDialog dialogim = new TextInputDialog("");
                String loresIM = "";
                dialogim.setTitle("SICUREZZA");
                dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                dialogim.setContentText("Password (PROCEDI):");
                Optional<String> resultim = dialogim.showAndWait();
                if (resultim.isPresent()) {

                    loresIM = resultim.get().trim().trim();
                    if (loresIM.equals("PROCEDI")) {
                        controlIfChangeDate = true;
                    }
                }
            }

        }

        // Zero in both units counts as no quantity. The sums are not otherwise range-checked.
        if (qtaKg1 == 0 && qtaL1 == 0) {
            campi_vuoti[count] = "Prodotto Scarico Qta bloccante";
            count = count + 1;
        }
        if (qtaKg3 == 0 && qtaL3 == 0) {
            campi_vuoti[count] = "Prodotto Carico Qta bloccante";
            count = count + 1;
        }
        // Any blocking message stops the save before any external call, and every collected
        // message is listed at once.
        if (campi_vuoti[0] != null) {
            StringBuilder builder = new StringBuilder();
            for (String s : campi_vuoti) {
                if (s != null) {
                    builder.append(s + "\r\n");
                }

            }
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
            return;//Interrompo tutto
        }

        String ret = "", resulT = "";

        // A fresh list for this save. Each successful SLCLCreate appends its descriptor, and
        // insert_update later reads this same field.
        docsMX = new ArrayList<>();
        int collegato = 0;
        List<String> prodotto = new ArrayList<>();
        List<Double> qta = new ArrayList<>();

        //per lotti funzione deve essere modificata
        List<String> lotto = new ArrayList<>();
        List<Double> lotto_qta = new ArrayList<>();
        // The external channel must answer STARTED. Otherwise the save stops with an alert and
        // nothing is created or written.
        String shakeron = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER#@STATUS");
        if (shakeron.equals("STARTED")) {
            prodotto.clear();
            qta.clear();
            lotto.clear();
            lotto_qta.clear();
            //LOOP PER SCARICO PRODOTTO 1
            for (ColumnTablePoolCompleta liss : lista_1) {
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(liss.getColumn_prodotto());
                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                Double massa = FXMLDocumentController.ricerca.getMassaFromProdottoReturn(liss.getColumn_prodotto());
                // checkArtMexal answers with a number as text. Only products with a value above
                // zero go into the document, and a #ERR: reply stops the save.
                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(liss.getColumn_prodotto());
                if (resulT.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT);
                    return;//Interrompo tutto
                }
                collegato = Integer.parseInt(resulT);
                if (collegato > 0) {
                    String h = "";
                    // Convertible products (unit "l", or "kg" with massa above 0) go into the
                    // document in litres; other products go in kilograms.
                    if ((massa > 0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
                        prodotto.add(liss.getColumn_prodotto());
                        qta.add(liss.getColumn_qtaL());
                        //LOTTO
                        lotto.add("");
                        lotto_qta.add(0.0);
                    } else {
                        prodotto.add(liss.getColumn_prodotto());
                        qta.add(liss.getColumn_qtaKg());
                        //LOTTO
                        lotto.add("");
                        lotto_qta.add(0.0);
                    }
                }
            }
            //LOOP PER SCARICO PRODOTTO 2
            for (ColumnTablePoolCompleta liss : lista_2) {
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(liss.getColumn_prodotto());
                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                Double massa = FXMLDocumentController.ricerca.getMassaFromProdottoReturn(liss.getColumn_prodotto());
                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(liss.getColumn_prodotto());
                if (resulT.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT);
                    return;//Interrompo tutto
                }
                collegato = Integer.parseInt(resulT);
                if (collegato > 0) {
                    String h = "";
                    if ((massa > 0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
                        prodotto.add(liss.getColumn_prodotto());
                        qta.add(liss.getColumn_qtaL());
                        //LOTTO
                        lotto.add("");
                        lotto_qta.add(0.0);
                    } else {
                        prodotto.add(liss.getColumn_prodotto());
                        qta.add(liss.getColumn_qtaKg());
                        //LOTTO
                        lotto.add("");
                        lotto_qta.add(0.0);
                    }
                }
            }

            // The rows of tables 1 and 2 go into a single discharge document. No document is
            // created when no product is linked.
            if (prodotto.size() > 0) {
                ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "BABS", lotto, lotto_qta, idRowSelected);
                // On failure the documents already created in this save are deleted before
                // returning. A reply containing "Documento" gets an extra instruction in the
                // alert.
                if (ret.contains("#ERR")) {
                    for (int i = 0; i < docsMX.size(); i++) {
                        String[] si = new String[1], da = new String[1], cl = new String[1];
                        int[] se = new int[1], nu = new int[1];
                        // Descriptor fields are split on "|". parseDouble followed by floor
                        // accepts both "2" and "2.0" for serie and numero, and the yyyymmdd date
                        // is rebuilt as yyyy-mm-dd from characters 0-4, 4-6 and 6-8.
                        String[] h = docsMX.get(i).split("\\|");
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

            // The lists are emptied so the load document carries only the load product.
            prodotto.clear();
            qta.clear();
            lotto.clear();
            lotto_qta.clear();
            //LOOP PER CARICO PRODOTTO 3
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            Double massa = FXMLDocumentController.ricerca.getMassaFromProdottoReturn(prodotto3);

            // The load product is checked separately. A #ERR: reply here also deletes the
            // discharge document created above.
            resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto3);
            if (resulT.contains("#ERR:")) {
                for (int i = 0; i < docsMX.size(); i++) {
                    String[] h = docsMX.get(i).split("\\|");
                    FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                            new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
                }
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT);
                return;//Interrompo tutto
            }
            collegato = Integer.parseInt(resulT);

            if (collegato > 0) {
                String h = "";
                if ((massa > 0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
                    prodotto.add(prodotto3);
                    // The load quantity is the table-3 total computed earlier, in litres or in
                    // kilograms by the same unit rule.
                    qta.add(qtaL3);
                    //LOTTO
                    lotto.add("");
                    lotto_qta.add(0.0);
                } else {
                    prodotto.add(prodotto3);
                    qta.add(qtaKg3);
                    //LOTTO
                    lotto.add("");
                    lotto_qta.add(0.0);
                }
            }

            if (prodotto.size() > 0) {
                // Load document. On failure both documents created so far are deleted.
                ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "CL", "CAR", "BABS", lotto, lotto_qta, idRowSelected);
                if (ret.contains("#ERR")) {
                    for (int i = 0; i < docsMX.size(); i++) {
                        String[] si = new String[1], da = new String[1], cl = new String[1];
                        int[] se = new int[1], nu = new int[1];
                        String[] h = docsMX.get(i).split("\\|");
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

            // salvato stays false if insert_update returns false or throws, so the finally block
            // deletes this save's documents in both cases. An exception still propagates to
            // btnSalvaMovimento afterwards.
            boolean salvato = false;
            try {
                salvato = insert_update(data_operazione, prodotto3, qtaKg1, qtaL1, qtaKg2, qtaL2, qtaKg3, qtaL3, titoloalcoltot3, titoloalcoleff3, altre_varieta3, note, data_doc_giust, num_doc_giust, esonero_deroga, perc_igp3);
            } finally {
                if (!salvato) {
                    // The local write did not complete, so the documents created in this save
                    // are deleted to keep Mexal and the local operations paired.
                    for (int i = 0; i < docsMX.size(); i++) {
                        String[] si = new String[1], da = new String[1], cl = new String[1];
                        int[] se = new int[1], nu = new int[1];
                        // Entries are trimmed before the split, so surrounding whitespace in a
                        // descriptor does not reach the sigla or the date.
                        String[] h = docsMX.get(i).trim().split("\\|");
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
                }
            }

        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
        }

    }

    
    
    /**
     * Loads the sugar-content codes into lista_cmbx_tenorezucchero, the options of the sugar cell
     * in table 1, after a leading null. A #ERR: reply shows the text and keeps only the null. A
     * malformed record stops the fill with the entries read so far.
     */
    private void riempiTenoreZucchero() throws JSONException{
        lista_cmbx_tenorezucchero.clear();
        lista_cmbx_tenorezucchero.add(null);
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<String[]> vet_insert = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        lastID.add(false);
        
        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_tenore_zuccheri ");
  
        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, null);
        
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str);
        if(data_select.contains("#ERR:")){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            return;
        }
        
        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
        for(int i=0;i<arrayJson.length(); i++){
            
            JSONObject rec;
            try {
                rec = arrayJson.getJSONObject(i);
                lista_cmbx_tenorezucchero.add(new CodiceDescrizione(rec.getString("codice"),
                                                                    rec.getString("descrizione")));

            } catch (JSONException ex) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                return;
            }

            }
        }
    
    /**
     * Returns the form to a blank new operation. It empties the text fields and the three tables
     * and their lists, sets today's date, leaves edit mode, clears the selected id and selects the
     * first exemption entry, which is the null placeholder once the list is loaded. The send-id
     * controls, the product-field lock and the justification fields are left to the caller.
     */
    public void resetta(){
        note.setText("");
        
        editText_prodotto3.setText("");
        editText_prodottodescrizione3.setText("");
        editText_titolo_alcol_tot3.setText("");
        editText_titolo_alcol_eff3.setText("");
        
        editText_altrevarieta3.setText("");
        editText_percigp3.setText("");
        
        flag_modifica = false;
        
        dtp_data.setValue(LocalDate.now());
        lista_1.clear();
        lista_2.clear();
        lista_3.clear();
        
        // Once initialize has bound them, the table items are the same lists cleared just above,
        // so these calls find them already empty.
        table_vasca1.getItems().clear();
        table_vasca2.getItems().clear();
        table_vasca3.getItems().clear();
        
        table_vasca1.refresh();
        table_vasca2.refresh();
        table_vasca3.refresh();
        
        // insert_update and salva read this id, so a new operation must start from 0.
        idRowSelected = 0;

        cmbx_esoneroderoga.getSelectionModel().selectFirst(); 
        note.setText("");
        
    }

    
    /**
     * Escapes text for a single-quoted SQL literal by doubling backslashes and single quotes.
     * Example: d'oro becomes d''oro, and a\b becomes a\\b.
     */
    private static String sqlString(String value)
    {
        return value.replace("\\", "\\\\").replace("'", "''");
    }
    
    
        /**
         * Reloads stored operation rowID into the form. It first reads the send id and date to set
         * check_idSian, then reads each movement joined with product, sugar and exemption
         * descriptions. Each movement goes into a table by kind: S/B to table 1, S/I1 to table 2,
         * and C/F to table 3 plus the load fields. A movement's vessels come from
         * gen_vasi_vinari_mov, and a movement with none becomes one summary row. Edit mode
         * switches on only if every row loads.
         */
        public void modifica(int rowID) throws IOException, JSONException,
            FileNotFoundException, URISyntaxException
    {
        
        HashMap lis = FXMLDocumentController.util.getParameters();
        lis.get("MEXAL_COLLEGAMENTO").toString();
        lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        lis.get("MEXAL_PRODUZIONE").toString();
        boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
        
       // resetta clears idRowSelected, so the id is set again right after it.
       resetta();
       idRowSelected = rowID;
       
        int id_mov = 0;

        List<String> tipoSQL = new ArrayList<String>();
        List<String> strSQL = new ArrayList<String>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
        List<Boolean> lastID = new ArrayList<Boolean>();
        String str = "";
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
           // A zero date comes back as null, so the code below can tell an operation with no send
           // date from one with a real date.
           strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id="+idRowSelected+"");

        str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL,(String[][])null, (String[][]) null, lastID, null);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
            FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        if (data_select.contains("#ERR:"))
        {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);

        } else
        {
             JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
             for (int i = 0; i < arrayJson.length(); i++)
                    {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        id_sian = rec.getInt("invio_sian_id");
                        data_sian = rec.getString("invio_sian_data");
                        
                    } 
            
             // The box is ticked only when a send id exists and the date is a real value. The
             // texts "", "0000-00-00" and "null" each leave it clear.
             if(id_sian > 0){
                this.label_Sian.setVisible(true);
                 this.check_idSian.setVisible(true);
                 check_idSian.setText(id_sian+"");
                 if(!data_sian.equals("")){
                     if(!data_sian.equals("0000-00-00")){
                        if(data_sian.equals("null"))
                            check_idSian.setSelected(false);
                        else
                            check_idSian.setSelected(true);
                     }else
                         check_idSian.setSelected(false);
                 }else
                  check_idSian.setSelected(false);
   
             }else{
                 check_idSian.setSelected(false);
                 check_idSian.setText("0");
                 this.label_Sian.setVisible(false);
                 this.check_idSian.setVisible(false);
                 
             }
             
             tipoSQL = new ArrayList<String>();
             strSQL = new ArrayList<String>();
             lenghtBidimensionalArray = new ArrayList<Integer>();
             lastID = new ArrayList<Boolean>();
             lastID.add(false);
             tipoSQL.add("select");

 // The conditions on z in the WHERE clause keep only movements whose product belongs to the
 // current company, sub-company, office and client.
 strSQL.add("SELECT b.altre_varieta,IFNULL(b.montegradi,0) AS montegradi,IFNULL(b.grado_acidita,0) AS grado_acidita,u.descrizione AS descr_cod_esonero_deroga,a.invio_sian_operazione,k.DESCRIZIONE AS descr_tenore_zucchero,z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,a.cod_esonero_deroga,b.tenore_zucchero,z.sian_massa_volumica,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,z.descrizione,b.cod_stato_fisico,z.codice,b.id,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume FROM c_operazioni AS a LEFT JOIN c_movimenti AS b ON b.id_oper=a.id LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf LEFT JOIN sian_t_tenore_zuccheri AS k ON k.CODICE=b.tenore_zucchero LEFT JOIN sian_t_causale_obbligo_deroga AS u ON a.cod_esonero_deroga=u.codice WHERE a.id=" + idRowSelected + " AND z.azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' AND z.sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' AND z.icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' AND z.cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"'");   

 
           str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL,(String[][])null, (String[][]) null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
            if (data_select.contains("#ERR:"))
            {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);

            } else
            {

                JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                String tipo_mov = "";
                
                String cod_stato_fisico = "";
                String num_prot = "";
                boolean relbool = false;
                String atto_cert = "";
                
                String data_oper = "";
            
                double litri = 0;
                double massa = 0;
        
                double qta_mov = 0;
                double capacita = 0;
                int ls = 0;
                String data_ido = "";
                String prodottoMexal = "";
                String descr_tenore_zucchero = "";
                String esonero_deroga = "";
                String descr_esonero_deroga = "";
                String tenore_zucchero = "";
               
                String data_documento_giust="";
                String num_doc_giust = "";
              
                String cod_prod_mx = "";   
                
                double montegradi= 0;
                double grado_acidita=0;
                String percigp = "";
                String tipovino_car = "";
                
                 String altre_varieta = "";
                 String prodottoS = "";
                String titolo_alcol_tot = "0";
                String titolo_alcol_eff = "0";
                String titolo_alcol_pot = "0";
                String descrizione = "";
                    
                    String prod_stato = "";
                    String prodotto = "";
                    String prodottodescr = "";
                    
                double giacenza_back = 0.0;
                double residuo_back = 0.0;

                String note = "";
                double kg = 0;
                double L = 0;
                CodiceDescrizione ente = null;
                 
                 int invio_sian_operazione=0;
                
                 String note_ext = "";

           for (int i = 0; i < arrayJson1.length(); i++)
                    {
                        try
                        {
                            JSONObject rec = arrayJson1.getJSONObject(i);
                            tipo_mov = rec.getString("tipo_mov");
                            prod_stato = rec.getString("prod_stato");
                            descrizione = rec.getString("descrizione");
                            cod_prod_mx = rec.getString("cod_prod_mx");
                            // Null columns arrive as the text "null" and are turned into empty
                            // strings here.
                            descr_tenore_zucchero = rec.getString("descr_tenore_zucchero").replace("null", "");
                            percigp = rec.getString("perc_igp");
                            
                            qta_mov = rec.getDouble("qta");
                            litri = rec.getDouble("litri");
                            invio_sian_operazione = rec.getInt("invio_sian_operazione");

                            montegradi= rec.getDouble("montegradi");
                             grado_acidita= rec.getDouble("grado_acidita");
                           
                            titolo_alcol_pot = rec.getString("titolo_alcol_pot");
                            titolo_alcol_tot = rec.getString("titolo_alcol_tot");
                            titolo_alcol_eff = rec.getString("titolo_alcol_eff");
                            id_mov = rec.getInt("id");
                            atto_cert = rec.getString("sian_atto_certificato");
                            num_prot = rec.getString("num_prot_ido");
                            ente_cert = rec.getString("ente_cert");
                            data_ido = rec.getString("data_ido").replace("null", "");
                           
                            
                            data_oper = rec.getString("data_oper");

                          
                            percigp = rec.getString("perc_igp");
                            prodotto = rec.getString("cod_tipo_vino");
                            prodottodescr = rec.getString("descrizione");
                           altre_varieta = rec.getString("altre_varieta");
                              // Only products in kg turn litres into kg through the density, as the entry handlers do.
                              massa = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto)).toLowerCase().equals("kg") ? rec.getDouble("sian_massa_volumica") : 0;
                               tenore_zucchero = rec.getString("tenore_zucchero").replace("null", "");
                            esonero_deroga = rec.getString("cod_esonero_deroga");
                     descr_esonero_deroga = rec.getString("descr_cod_esonero_deroga");
                     data_documento_giust = rec.getString("data_doc_giustificativo").replace("null","");
                     num_doc_giust = rec.getString("numero_doc_giustificativo").replace("null","");
                                note = rec.getString("note").replace("null", "");
                                
                                
                                CodiceDescrizione ten = null;
                                ente = null;
                                  // The stored certification body is a description.
                                  // getIdEnteCertificatore maps it back to an id so the combo cell
                                  // can show a CodiceDescrizione, and an unknown description
                                  // leaves ente null.
                                  if(!ente_cert.equals("")){
                                        String id_ente = FXMLDocumentController.ricerca.getIdEnteCertificatore(ente_cert);
                                        if(!id_ente.equals(""))
                                        ente = new CodiceDescrizione(id_ente,ente_cert);
                                    }
                      
                                
                                // Discharge quantities are stored negative. They are flipped to
                                // positive for display here, and insert_update negates them again
                                // on save.
                                if(tipo_mov.equals("S") && prod_stato.equals("B")){

                                    qta_mov = qta_mov * -1;
                                    
                                      tipoSQL = new ArrayList<String>();
                                strSQL = new ArrayList<String>();
                                lastID = new ArrayList<Boolean>();
                                lastID.add(false);
                                // Vessels linked to this movement, one row per vessel code, with
                                // capacity and the signed quantity moved.
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                                        + "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN "
                                        + "gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                            tipoSQL.add("select");
                            String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, null);
                            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                                    FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                            if (!data_select.contains("#ERR:"))
                            {
                                double qta = 0;
                                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                if (arrayo.length() > 0)
                                {
                                    for (int k = 0; k < arrayo.length(); k++)
                                            {
                                                try
                                                {
                                                    JSONObject recr = arrayo.getJSONObject(k);
                                                    
                                                    qta = recr.getDouble("qta_mov") * -1;
                                                    
                                                    int id = recr.getInt("id");
                                                
                                          
                                          JSONArray array = null;
                                        // With vessel management on, a grouped vessel matches only
                                        // when product, protocol number, certification body and
                                        // IDO date also match. An ungrouped vessel matches by id
                                        // alone.
                                        if (GESTIONE_VASCHE)
                                        {
                                            array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE "
                                                    + "(cod_tipo_vino='" + sqlString(prodotto) + "' AND num_prot_ido='" + sqlString(num_prot) + "' AND ente_cert='" + sqlString(ente_cert) + "' AND data_ido='" + sqlString(data_ido) + "' AND id=" + id + " AND flg_gruppo='1') OR "
                                                    + "(id=" + id + " AND flg_gruppo='0') "
                                                    + " GROUP BY id ");
                                        } else
                                        {
                                            array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                        }
                                                    
                                     
                                                    capacita = recr.getDouble("capacita");

                                        giacenza_back = 0;
                                        residuo_back = 0;

                                        for (int j = 0; j < array.length(); j++)
                                        {
                                            JSONObject recd = array.getJSONObject(j);
                                            // If several records match, the last giacenza and
                                            // residuo are kept. If none matches, both stay 0.
                                            giacenza_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                            residuo_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 2);

                                        }
                                       
                                                     
                                                     relbool = false;
                                                     if(recr.getInt("flg_invio_sian") ==1 )
                                                       relbool = true;
                                                     
                                                    kg = 0;
                                                // Same conversion as the cell handlers: litres times
                                                // massa, rounded to three decimals, for massa
                                                // between 0 and 99. Example: 200 L at 0.98 gives
                                                // 196.0 kg. massa is 0 for products not measured in
                                                // kg, so their kilograms equal the litres.
                                                if (massa > 0 && massa < 99)
                                                {
                                                    kg = FXMLDocumentController.util.MyMathRound(qta * massa, 3);
                                                } else
                                                {
                                                    kg = qta;
                                                }
                                                L = qta;

                                                boolean KG_ROUNDUP = (Boolean) lis.get("KG_ROUNDUP");

                                                if (KG_ROUNDUP)
                                                {
                                                    kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                                                }
                                                
                                                ten = null;
                                     if(!tenore_zucchero.equals(""))
                                         ten = new CodiceDescrizione(tenore_zucchero,descr_tenore_zucchero);
                                 
                                     
                                     Date date=null;
                                     if(!data_ido.equals("")){
                                        // data_ido is parsed as yyyy-MM-dd for the date cell. Any
                                        // other format throws ParseException, which the catch
                                        // below reports before returning early.
                                        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                        date = format.parse(data_ido);
                                     }
                                     
                                       lista_1.add(new ColumnTablePoolCompleta(id,prodotto,prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"),
                                    giacenza_back,
                                    residuo_back,
                                    percigp,
                                    titolo_alcol_tot,
                                    titolo_alcol_pot,
                                    titolo_alcol_eff,
                                    ten,
                                    FXMLDocumentController.util.MyMathRound(L, 3),
                                    FXMLDocumentController.util.MyMathRound(kg, 3),
                                    relbool,
                                    note_ext,
                                    num_prot,
                                    ente,
                                    date,
                                     cod_prod_mx, "", "", 0, "", "", "", "", String.valueOf(grado_acidita), String.valueOf(montegradi), "","",altre_varieta,capacita));
                                                    
                                                }
                                                catch (Exception ex)
                                                {
                                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                    return;
                                                }
                                            }
                                } else
                                {
                                 // nessun vaso: riga riepilogativa sul prodotto
                                 JSONArray ar1 = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");

                        giacenza_back = 0;
                      
                        for (int j = 0; j < ar1.length(); j++)
                        {
                            JSONObject recd = ar1.getJSONObject(j);
                            giacenza_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("litri"), 3);
                         

                        }
                                
                                    // Summary row keyed by the movement id. The litres are negated
                                    // from the stored value, and the kilograms come from qta_mov,
                                    // which was already flipped above.
                                    lista_1.add(new ColumnTablePoolCompleta(id_mov,prodotto,prodottodescr,"","", 
                                    giacenza_back,
                                    0,
                                    percigp,
                                    titolo_alcol_tot,
                                    titolo_alcol_pot,
                                    titolo_alcol_eff,
                                    null,
                                    FXMLDocumentController.util.MyMathRound(litri * -1, 3),
                                    FXMLDocumentController.util.MyMathRound(qta_mov, 3),
                                    false,"","",null,null,cod_prod_mx, "", "", 0, "", "", "", "", String.valueOf(grado_acidita), String.valueOf(montegradi), "","","",0));
                                }
                                   
                            }
                                

                                }else  if(tipo_mov.equals("S") && prod_stato.equals("I1")){

                                    // Same flow as table 1 for the second discharge type, without
                                    // sugar content, IDO date or certification body in the row.
                                    qta_mov = qta_mov * -1;
                                    
                                      tipoSQL = new ArrayList<String>();
                                strSQL = new ArrayList<String>();
                                lastID = new ArrayList<Boolean>();
                                lastID.add(false);
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                                        + "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN "
                                        + "gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                            tipoSQL.add("select");
                            String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, null);
                            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                                    FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                            if (!data_select.contains("#ERR:"))
                            {
                                double qta = 0;
                                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                if (arrayo.length() > 0)
                                {
                                    for (int k = 0; k < arrayo.length(); k++)
                                            {
                                                try
                                                {
                                                    JSONObject recr = arrayo.getJSONObject(k);
                                                    
                                                    qta = recr.getDouble("qta_mov") * -1;
                                                    
                                                    int id = recr.getInt("id");
                                                
                                          
                                          JSONArray array = null;
                                        if (GESTIONE_VASCHE)
                                        {
                                            array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE "
                                                    + "(cod_tipo_vino='" + sqlString(prodotto) + "' AND num_prot_ido='" + sqlString(num_prot) + "' AND ente_cert='" + sqlString(ente_cert) + "' AND data_ido='" + sqlString(data_ido) + "' AND id=" + id + " AND flg_gruppo='1') OR "
                                                    + "(id=" + id + " AND flg_gruppo='0') "
                                                    + " GROUP BY id ");
                                        } else
                                        {
                                            array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                        }
                                                    
                                     
                                                    capacita = recr.getDouble("capacita");

                                        giacenza_back = 0;
                                        residuo_back = 0;

                                        for (int j = 0; j < array.length(); j++)
                                        {
                                            JSONObject recd = array.getJSONObject(j);
                                            giacenza_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                            residuo_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 2);

                                        }
                                       
                                                     
                                                     relbool = false;
                                                     if(recr.getInt("flg_invio_sian") ==1 )
                                                       relbool = true;
                                                     
                                                    kg = 0;
                                                if (massa > 0 && massa < 99)
                                                {
                                                    kg = FXMLDocumentController.util.MyMathRound(qta * massa, 3);
                                                } else
                                                {
                                                    kg = qta;
                                                }
                                                L = qta;

                                                boolean KG_ROUNDUP = (Boolean) lis.get("KG_ROUNDUP");

                                                if (KG_ROUNDUP)
                                                {
                                                    kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                                                }
                                                
                                                    // Rows for table 2 carry no sugar content, body or
                                                    // date, matching what insert_update saves for type
                                                    // "I1".
                                                    lista_2.add(new ColumnTablePoolCompleta(id,prodotto,prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"),
                                                            giacenza_back,residuo_back,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,
                                                            FXMLDocumentController.util.MyMathRound(L, 3),
                                                            FXMLDocumentController.util.MyMathRound(kg, 3),
                                                            relbool,"","",null,null, cod_prod_mx, "", "", 0, "", "", "", "", String.valueOf(grado_acidita), String.valueOf(montegradi), "","",altre_varieta,capacita));
                                                    
                                                }
                                                catch (JSONException ex)
                                                {
                                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                       return;
                                                }
                                            }
                                } else
                                {
                        // nessun vaso: riga riepilogativa sul prodotto
                        JSONArray ar1 = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");

                        giacenza_back = 0;
                       
                        for (int j = 0; j < ar1.length(); j++)
                        {
                            JSONObject recd = ar1.getJSONObject(j);
                            giacenza_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("litri"), 3);
                            

                        }
                                 
                                    lista_2.add(new ColumnTablePoolCompleta(id_mov,prodotto,prodottodescr,"","", 
                                    giacenza_back,
                                    0,
                                    percigp,
                                    titolo_alcol_tot,
                                    titolo_alcol_pot,
                                    titolo_alcol_eff,
                                    null,
                                    FXMLDocumentController.util.MyMathRound(litri * -1, 3),
                                    FXMLDocumentController.util.MyMathRound(qta_mov, 3),
                                    false,"","",null,null,cod_prod_mx, "", "", 0, "", "", "", "", String.valueOf(grado_acidita), String.valueOf(montegradi), "","","",0));
                                }

                                    }
                                
                             
                                }else  if(tipo_mov.equals("C") && prod_stato.equals("F")){
                                    
                                    // The load movement fills the carico fields. Setting the
                                    // product text fires the product listener, which opens the
                                    // picker only when the text is a single character.
                                    editText_prodotto3.setText(prodotto);
                                    editText_prodottodescrizione3.setText(descrizione);
                                    
                                    
                                     editText_titolo_alcol_tot3.setText(titolo_alcol_tot);
                                     editText_titolo_alcol_eff3.setText(titolo_alcol_eff);
                                   
                               editText_altrevarieta3.setText(altre_varieta);
                                     
                                     tipoSQL = new ArrayList<String>();
                                strSQL = new ArrayList<String>();
                                lastID = new ArrayList<Boolean>();
                                lastID.add(false);
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                                        + "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN "
                                        + "gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                            tipoSQL.add("select");
                            String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, null);
                            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                                    FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                            if (!data_select.contains("#ERR:"))
                            {
                                double qta = 0;
                                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                if (arrayo.length() > 0)
                                {
                                    for (int k = 0; k < arrayo.length(); k++)
                                            {
                                                try
                                                {
                                                    JSONObject recr = arrayo.getJSONObject(k);
                                                    
                                                    // Load quantities are stored positive and kept as
                                                    // they are.
                                                    qta = recr.getDouble("qta_mov");
                                                    
                                                    int id = recr.getInt("id");
                                                
                                          
                                          JSONArray array = null;
                                        if (GESTIONE_VASCHE)
                                        {
                                            // For load vessels the grouped-vessel filter checks
                                            // only the product code and the id.
                                            array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='" + sqlString(prodotto) + "' AND id=" + id + " AND flg_gruppo='1' ) OR (id=" + id + " AND flg_gruppo='0' )   GROUP BY id ");
                                        } else
                                        {
                                            array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                        }
                                                    
                                     
                                                    capacita = recr.getDouble("capacita");

                                        giacenza_back = 0;
                                        residuo_back = 0;

                                        for (int j = 0; j < array.length(); j++)
                                        {
                                            JSONObject recd = array.getJSONObject(j);
                                            giacenza_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                            residuo_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 2);

                                        }
                                       
                                                     
                                                     relbool = false;
                                                     if(recr.getInt("flg_invio_sian") ==1 )
                                                       relbool = true;
                                                     
                                                    kg = 0;
                                                if (massa > 0 && massa < 99)
                                                {
                                                    kg = FXMLDocumentController.util.MyMathRound(qta * massa, 3);
                                                } else
                                                {
                                                    kg = qta;
                                                }
                                                L = qta;

                                                boolean KG_ROUNDUP = (Boolean) lis.get("KG_ROUNDUP");

                                                if (KG_ROUNDUP)
                                                {
                                                    kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                                                }
                                                
                                       lista_3.add(new ColumnTablePoolCompleta(id,prodotto,prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"),
                                    giacenza_back,
                                    residuo_back,
                                    percigp,
                                    titolo_alcol_tot,
                                    titolo_alcol_pot,
                                    titolo_alcol_eff,null,
                                    FXMLDocumentController.util.MyMathRound(L, 3),
                                    FXMLDocumentController.util.MyMathRound(kg, 3),
                                    relbool,
                                    "","",null,null, cod_prod_mx, "", "", 0, "", "", "", "", String.valueOf(grado_acidita), String.valueOf(montegradi), "","","",capacita));
                                                
                                                }
                                                catch (JSONException ex)
                                                {
                                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                       return;
                                                }
                                            }
                                } else
                                {
                                // nessun vaso: riga riepilogativa sul prodotto
                                JSONArray ar1 = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");

                        giacenza_back = 0;
                       
                        for (int j = 0; j < ar1.length(); j++)
                        {
                            JSONObject recd = ar1.getJSONObject(j);
                            giacenza_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("litri"), 3);
                            

                        }
                                 
                                    // Summary load row: litri and qta_mov are shown as stored,
                                    // without a sign change.
                                    lista_3.add(new ColumnTablePoolCompleta(id_mov,prodotto,prodottodescr,"","", 
                                    giacenza_back,
                                    0,
                                    percigp,
                                    titolo_alcol_tot,
                                    titolo_alcol_pot,
                                    titolo_alcol_eff,
                                    null,
                                    FXMLDocumentController.util.MyMathRound(litri, 3),
                                    FXMLDocumentController.util.MyMathRound(qta_mov, 3),
                                    false,"","",null,null,cod_prod_mx, "", "", 0, "","", "", "", String.valueOf(grado_acidita), String.valueOf(montegradi), "","","",0));
                                }

                                    }
                               
                                }
                             
                        } catch (JSONException ex)
                        {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }
                    }
           
           this.table_vasca1.refresh();
           this.table_vasca2.refresh();
           this.table_vasca3.refresh();
           
            // Only a non-empty justification date is parsed into the picker.
            if(!data_documento_giust.equals(""))
                dtp_datadocgiust.setValue(LocalDate.parse(data_documento_giust));
            editText_numdocgiust.setText(num_doc_giust);
            
            if(esonero_deroga.equals("")){
             cmbx_esoneroderoga.getSelectionModel().selectFirst();
            }else{
                // The exemption is selected through a new object built from its code and
                // description.
                CodiceDescrizione ert = new CodiceDescrizione(esonero_deroga,descr_esonero_deroga);
                cmbx_esoneroderoga.getSelectionModel().select(ert);
            }
            
           this.note.setText(note);
             this.dtp_data.setValue(LocalDate.parse(data_oper));
           
            // Edit mode switches on only here, after all rows have loaded.
            flag_modifica = true;
            
            
            } 
        }
        
        
    }


    public boolean insert_update(String data_operazione, String prodotto3, double qtaKg1, double qtaL1,
                                 double qtaKg2, double qtaL2, double qtaKg3, double qtaL3,
                                 String titoloalcoltot3, String titoloalcoleff3, String altre_varieta3, String note,
                                 String data_doc_giust, String num_doc_giust, String esonero_deroga, String percigp3) throws IOException, JSONException, FileNotFoundException, URISyntaxException {
        int iterator = 0;
        boolean risultato = false;
        //prendi parametri
        FXMLDocumentController.util.getParameters();

        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String stringa = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;

        int size1 = table_vasca1.getItems().size();
        int size2 = table_vasca2.getItems().size();
        int size3 = table_vasca3.getItems().size();

        // Rows for the parameter arrays, one per statement: the operation insert and SET @id_oper,
        // plus the DELETE when editing.
        int righeBase = 2;
        if (flag_modifica) {
            righeBase = 3;
        }
        int idSianRighe = 0;
        // parseInt fails on text that is not digits. check_idSian holds "0" or an id written by
        // modifica.
        if (Integer.parseInt(check_idSian.getText())>0){
            idSianRighe = 1;
        }

        int righeVasca3 = 0;
        String stato_fisico = "";
        String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
        String unitaMisura = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
        String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
        JSONArray arraySian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
        double massa = 0.00;
        double volume_nominale = 0.00;
        for (int j = 0; j < arraySian.length(); j++) {
            JSONObject obj = arraySian.getJSONObject(j);
            stato_fisico = obj.getString("sian_cod_stato_fisico");
            massa = obj.getDouble("sian_massa_volumica");
            volume_nominale = obj.getDouble("sian_volume_nominale");
        }

        // Load rows: the movement and its SET @id_mov, plus one vessel movement per table-3 row
        // when the load product is convertible.
        if (massa > 0.00 && unitaMisura.toLowerCase().equals("kg") || unitaMisura.toLowerCase().equals("l")) {
            righeVasca3 =righeVasca3+2+size3;
        } else {
            righeVasca3 = righeVasca3+2;
        }

        int righeVasca1 = 0;
        for (int i = 0; i < size1; i++) {
            //per lo stato fisico
            stato_fisico = "";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(table_vasca1.getItems().get(i).getColumn_prodotto());
            unitaMisura = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(table_vasca1.getItems().get(i).getColumn_prodotto());
            arraySian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0.00;
            volume_nominale = 0.00;
            for (int j = 0; j < arraySian.length(); j++) {
                JSONObject obj = arraySian.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }

            // Three rows for a convertible product (movement, SET, vessel movement), two
            // otherwise. The same test decides later whether the vessel movement is emitted.
            if (massa > 0.00 && unitaMisura.toLowerCase().equals("kg") || unitaMisura.toLowerCase().equals("l")) {
                righeVasca1 = righeVasca1+3;
            } else {
                righeVasca1 = righeVasca1+2;
            }
        }
        int righeVasca2 = 0;


        for (int i = 0; i < size2; i++) {
            //per lo stato fisico
            stato_fisico = "";
            categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(table_vasca2.getItems().get(i).getColumn_prodotto());
            unitaMisura = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(table_vasca2.getItems().get(i).getColumn_prodotto());
            arraySian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0.00;
            volume_nominale = 0.00;
            for (int j = 0; j < arraySian.length(); j++) {
                JSONObject obj = arraySian.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            if (massa > 0.00 && unitaMisura.toLowerCase().equals("kg") || unitaMisura.toLowerCase().equals("l")) {
                righeVasca2 = righeVasca2+3;
            } else {
                righeVasca2 = righeVasca2+2;
            }
        }

        // Example: editing (3), two litre rows in table 1 (6), one kg row without massa in table 2
        // (2), a litre load into one vessel (3), two documents (2) and a send id (1) give 17 rows.
        int totaleRighe = (righeVasca2 + righeBase +docsMX.size()+idSianRighe+righeVasca1+righeVasca3);


        // Each row holds the parameter types or the values of one statement. Statements without
        // parameters get an empty first cell.
        tipo_ins = new String[totaleRighe][35];
        valore = new String[totaleRighe][35];

        //MODIFICA
        if (flag_modifica) {
            // The DELETE is first in the batch, so the replacement operation is inserted only
            // after the old one has been removed.
            strSQL.add("DELETE FROM c_operazioni WHERE id="+idRowSelected );
            tipoSQL.add("delete");
            lastID.add(false);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            lenghtBidimensionalArray.add(0);
            iterator++;
        }

        //AGGIUNGO OPERAZIONE
        FXMLDocumentController.sqlUtil.insert_c_operazioni(
                FXMLDocumentController.GLOBAL_AZIENDA,
                FXMLDocumentController.GLOBAL_SOTTOAZZ,
                FXMLDocumentController.GLOBAL_ICQRF,
                "BA", //costante per identificare il tipo di operazione
                data_operazione, //data
                "0", //MX_NUM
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
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "0", //MX
                FXMLDocumentController.GLOBAL_CODCOMM,
                esonero_deroga, //ESONERO
                note, //NOTE
                "1", //ESEGUITO
                "", //DATA ESECUZIONE
                data_doc_giust,//DATA DOCUMENTO GIUSTIFICATIVO
                num_doc_giust,//NUM DOCUMENTO GIUSTIFICATIVO
                "0" //flg_delete
        );
        // The statement, its types and its values are copied from sqlUtil's public lists right
        // after each call, one row per call, with iterator advancing in step.
        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
        iterator = iterator + 1;

        //SETTO ID OPERAZIONE
        lastID.add(false);
        tipoSQL.add("insert");
        // Stores the new operation id in a session variable, so every later insert in the same
        // batch can refer to it as @id_oper.
        strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator = iterator + 1;

        //AGGIUNGO MOVIMENTI
        String cod_prod_mx = "";
        String resMX = "";
        //aggiungo movimento su vasca1 per ogni vino preso
        String tenore_zucchero="";
        String data_ido1 = "";
        Date dataIdo;
        CodiceDescrizione enteCert;
        String ente1 ="";
        String num_prot1 = "";
        int flg_invio = 0;

        for (int k = 0; k < size1; k++) {
            String prodotto1 = table_vasca1.getItems().get(k).getColumn_prodotto();

            resMX = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto1);
            if (!resMX.equals("#ERR")) {
                cod_prod_mx = resMX.replace("null", "");
            }
            //per lo stato fisico
            stato_fisico = "";
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
            unitaMisura = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            arraySian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0.00;
            volume_nominale = 0.00;
            for (int j = 0; j < arraySian.length(); j++) {
                JSONObject obj = arraySian.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            tenore_zucchero="";
            if (table_vasca1.getItems().get(k).getColumn_tenorezucchero()!=null){
                CodiceDescrizione codiceTenore =table_vasca1.getItems().get(k).getColumn_tenorezucchero();
                tenore_zucchero = codiceTenore.getCodice();
            }

            data_ido1 = "";
            dataIdo = table_vasca1.getItems().get(k).getColumn_dataido();
            if (dataIdo!=null){
                // Saved as yyyy-MM-dd text. A row without a date saves an empty string.
                data_ido1 = new SimpleDateFormat("yyyy-MM-dd").format(dataIdo);
            }
            enteCert = table_vasca1.getItems().get(k).getColumn_entecert();
            ente1 = "";
            if (enteCert!=null){
                // The body is saved by description, which is how modifica maps it back through
                // getIdEnteCertificatore.
                ente1 = enteCert.getDescrizione();
            }

            num_prot1 = table_vasca1.getItems().get(k).getColumn_numprot();
            // Discharge movement of type "B" linked through @id_oper. Both quantities are negated
            // and saved as text, so 12.5 L becomes "-12.5".
            FXMLDocumentController.sqlUtil.insert_c_movimenti(
                    FXMLDocumentController.GLOBAL_AZIENDA,
                    FXMLDocumentController.GLOBAL_SOTTOAZZ,
                    "@id_oper", //ID OPERAZIONE
                    "S", //MOVIMENTO
                    prodotto1, //codice prodotto
                    num_prot1,//num prot doc accompagnamento
                    ente1, //ente certificatore
                    data_ido1, //DATA IDO
                    "0", //progressivo
                    -1.0*table_vasca1.getItems().get(k).getColumn_qtaKg()+"", //QTa padre KG
                    -1.0*table_vasca1.getItems().get(k).getColumn_qtaL()+"", //QTa padre L
                    stato_fisico, //STATO FISICO
                    FXMLDocumentController.GLOBAL_ICQRF, //ICQRF
                    "B", //TIPO MOV
                    "0",  //ESTERO
                    FXMLDocumentController.GLOBAL_CODCOMM, //COD COMM
                    cod_prod_mx+"", //MXCODE
                    "", //INT_ID
                    table_vasca1.getItems().get(k).getColumn_percigp(),
                    table_vasca1.getItems().get(k).getColumn_titoloalcoltot(),
                    table_vasca1.getItems().get(k).getColumn_titoloalcolpot(),
                    table_vasca1.getItems().get(k).getColumn_titoloalcoleff(),
                    tenore_zucchero,
                    table_vasca1.getItems().get(k).getColumn_gradoacidita(),
                    table_vasca1.getItems().get(k).getColumn_montegradi(),
                    "",
                    "",
                    /*altre_varieta*/table_vasca1.getItems().get(k).getColumn_altrevarieta()
            );

            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator = iterator + 1;

            //SETTO ID MOV
            lastID.add(false);
            tipoSQL.add("insert");
            // Captures the movement id for the vessel movement that follows.
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator = iterator + 1;


            // Vessel movements are emitted only for convertible products, matching the row count
            // computed above.
            if (massa > 0.00 && unitaMisura.toLowerCase().equals("kg") || unitaMisura.toLowerCase().equals("l")) {
                flg_invio = 0;
                if (table_vasca1.getItems().get(k).getColumn_invio()){
                    flg_invio = 1;
                }

                // Vessel movement in litres, negated like the movement, with invio saved as 1 or
                // 0.
                FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(
                        FXMLDocumentController.GLOBAL_AZIENDA,
                        FXMLDocumentController.GLOBAL_SOTTOAZZ,
                        "@id_mov",
                        table_vasca1.getItems().get(k).getColumn_id()+"",
                        "0",
                        "BA", //costante per identificare il tipo di operazione
                        prodotto1,
                        -1.0*table_vasca1.getItems().get(k).getColumn_qtaL()+"",
                        FXMLDocumentController.GLOBAL_ICQRF,
                        FXMLDocumentController.GLOBAL_CODCOMM,
                        flg_invio+""
                );
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;
            }

        }

        //aggiungo movimento su vasca2 per ogni vino preso
        for (int k = 0; k < size2; k++) {
            String prodotto1 = table_vasca2.getItems().get(k).getColumn_prodotto();
            resMX = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto1);
            if (!resMX.equals("#ERR")) {
                cod_prod_mx = resMX.replace("null", "");
            }
            //per lo stato fisico
            stato_fisico = "";
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
            unitaMisura = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            arraySian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0.00;
            volume_nominale = 0.00;
            for (int j = 0; j < arraySian.length(); j++) {
                JSONObject obj = arraySian.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }

            // Second discharge type "I1". No protocol, body, date or sugar content is stored for
            // these rows.
            FXMLDocumentController.sqlUtil.insert_c_movimenti(
                    FXMLDocumentController.GLOBAL_AZIENDA,
                    FXMLDocumentController.GLOBAL_SOTTOAZZ,
                    "@id_oper", //ID OPERAZIONE
                    "S", //MOVIMENTO
                    prodotto1, //codice prodotto
                    "",//num prot doc accompagnamento
                    "", //ente certificatore
                    "", //DATA IDO
                    "0", //progressivo
                    -1.0*table_vasca2.getItems().get(k).getColumn_qtaKg()+"", //QTa padre KG
                    -1.0*table_vasca2.getItems().get(k).getColumn_qtaL()+"", //QTa padre L
                    stato_fisico, //STATO FISICO
                    FXMLDocumentController.GLOBAL_ICQRF, //ICQRF
                    "I1", //TIPO MOV
                    "0",  //ESTERO
                    FXMLDocumentController.GLOBAL_CODCOMM, //COD COMM
                    cod_prod_mx+"", //MXCODE
                    "", //INT_ID
                    table_vasca2.getItems().get(k).getColumn_percigp(),
                    table_vasca2.getItems().get(k).getColumn_titoloalcoltot(),
                    table_vasca2.getItems().get(k).getColumn_titoloalcolpot(),
                    table_vasca2.getItems().get(k).getColumn_titoloalcoleff(),
                    "",
                    table_vasca2.getItems().get(k).getColumn_gradoacidita(),
                    table_vasca2.getItems().get(k).getColumn_montegradi(),
                    "",
                    "",
                    /*altre_varieta*/table_vasca2.getItems().get(k).getColumn_altrevarieta()
            );

            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator = iterator + 1;

            //SETTO ID MOV
            lastID.add(false);
            tipoSQL.add("insert");
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator = iterator + 1;

            if (massa > 0.00 && unitaMisura.toLowerCase().equals("kg") || unitaMisura.toLowerCase().equals("l")) {
                flg_invio = 0;
                if (table_vasca2.getItems().get(k).getColumn_invio()){
                    flg_invio = 1;
                }

                FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(
                        FXMLDocumentController.GLOBAL_AZIENDA,
                        FXMLDocumentController.GLOBAL_SOTTOAZZ,
                        "@id_mov",
                        table_vasca2.getItems().get(k).getColumn_id()+"",
                        "0",
                        "BA", //costante per identificare il tipo di operazione
                        prodotto1,
                        -1.0*table_vasca2.getItems().get(k).getColumn_qtaL()+"",
                        FXMLDocumentController.GLOBAL_ICQRF,
                        FXMLDocumentController.GLOBAL_CODCOMM,
                        flg_invio+""
                );
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;
            }

        }

        //prendo il codice prodotto MX
        resMX = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto3);
        if (!resMX.equals("#ERR")) {
            cod_prod_mx = resMX.replace("null", "");
        }
        //per lo stato fisico
        stato_fisico = "";
        // The load product's unit and massa decide below whether the table-3 vessels get
        // movements.
        categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
        unitaMisura = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
        sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
        arraySian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
        massa = 0.00;
        volume_nominale = 0.00;
        for (int j = 0; j < arraySian.length(); j++) {
            JSONObject obj = arraySian.getJSONObject(j);
            stato_fisico = obj.getString("sian_cod_stato_fisico");
            massa = obj.getDouble("sian_massa_volumica");
            volume_nominale = obj.getDouble("sian_volume_nominale");
        }

        //movimento di carico del prodotto finale
        FXMLDocumentController.sqlUtil.insert_c_movimenti(
                FXMLDocumentController.GLOBAL_AZIENDA,
                FXMLDocumentController.GLOBAL_SOTTOAZZ,
                "@id_oper", //ID OPERAZIONE
                "C", //MOVIMENTO
                prodotto3, //codice prodotto
                "",//num prot doc accompagnamento
                "", //ente certificatore
                "", //DATA IDO
                "0", //progressivo
                qtaKg3+"", //QTa padre KG
                qtaL3+"", //QTa padre L
                stato_fisico, //STATO FISICO
                FXMLDocumentController.GLOBAL_ICQRF, //ICQRF
                "F", //TIPO MOV
                "0",  //ESTERO
                FXMLDocumentController.GLOBAL_CODCOMM, //COD COMM
                cod_prod_mx, //MXCODE
                "", //INT_ID
                percigp3,
                titoloalcoltot3,
                "",
                titoloalcoleff3,
                "",
                "",
                "",
                "",
                "",
                altre_varieta3
        );
        // The load movement, type "F", carries the totals qtaKg3 and qtaL3 from salva, unsigned,
        // rather than any single row's figures.
        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
        iterator = iterator + 1;

        //SETTO ID MOV
        lastID.add(false);
        tipoSQL.add("insert");
        strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator = iterator + 1;
        /*MuovoMovAVasca*/

        if (massa > 0.00 && unitaMisura.toLowerCase().equals("kg") || unitaMisura.toLowerCase().equals("l")) {
            // Each target vessel gets its own positive litre quantity, all tied to the load
            // movement's @id_mov.
            for (int i = 0; i < size3; i++) {
                flg_invio=0;
                if (lista_3.get(i).getColumn_invio()){
                    flg_invio=1;
                }

                FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(
                        FXMLDocumentController.GLOBAL_AZIENDA,
                        FXMLDocumentController.GLOBAL_SOTTOAZZ,
                        "@id_mov",
                        lista_3.get(i).getColumn_id()+"",
                        "0",
                        "BA", //costante per identificare il tipo di operazione
                        prodotto3,
                        lista_3.get(i).getColumn_qtaL()+"",
                        FXMLDocumentController.GLOBAL_ICQRF,
                        FXMLDocumentController.GLOBAL_CODCOMM,
                        flg_invio+""
                );
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;
            }
        }

        //aggiongo i movimenti derivati dei documenti di giustificazione movimenti
        for (int i=0;i<docsMX.size();i++){
            // Descriptor fields: 0 sigla, 1 serie, 2 numero, 3 date yyyymmdd, 4 movement type, 5
            // causale, 6 magazzino. Trimming removes surrounding whitespace before the split.
            String[] campi = docsMX.get(i).trim().split("\\|");
            String sigla =campi[0];
            int serie = (int) Math.floor(Double.parseDouble(campi[1]));
            int numero = (int) Math.floor(Double.parseDouble(campi[2]));
            // Example: causale "12.0" becomes 12 after parseDouble and floor.
            int causale = (int) Math.floor(Double.parseDouble(campi[5]));
            int magazzino = (int) Math.floor(Double.parseDouble(campi[6]));
            //data nel formato aaaammgg
            String anno = campi[3].substring(0,4);
            String mese = campi[3].substring(4,6);
            String gg = campi[3].substring(6,8);
            // yyyymmdd is rearranged into yyyy-mm-dd by fixed substrings, so field 3 must have at
            // least eight characters.
            String data = anno+"-"+mese+"-"+gg;
            String tipo_mov = campi[4];
            FXMLDocumentController.sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA,
                    FXMLDocumentController.GLOBAL_SOTTOAZZ,
                    FXMLDocumentController.GLOBAL_ICQRF,
                    "@id_oper",
                    sigla,
                    serie+"",
                    numero+"",
                    data,
                    causale+"",
                    magazzino+"",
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
                    "",
                    "",
                    tipo_mov,
                    FXMLDocumentController.GLOBAL_CODCOMM);

            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator = iterator + 1;
        }

        //CONTROLLO IDSIAN PER NUOVO NUMERO
        if (Integer.parseInt(check_idSian.getText().trim())>0){
            // Only an operation with a send id writes it back onto the new row. If the box is
            // ticked, or left clear without the PROCEDI confirmation, the id and today's date are
            // stored. If the box is clear and PROCEDI was typed, the id becomes 0 and the date
            // '0000-00-00'.
            lastID.add(false);
            tipoSQL.add("update");

            boolean selezionato = check_idSian.isSelected();
            String sqlUpdate = "UPDATE c_operazioni SET invio_sian_id=";
            if (selezionato){
                sqlUpdate = sqlUpdate +
                        Integer.parseInt(check_idSian.getText())+
                        ",invio_sian_data='"+
                        LocalDate.now().toString()+
                        "' ";
            } else if (!selezionato && controlIfChangeDate == false){
                sqlUpdate = sqlUpdate +
                        Integer.parseInt(check_idSian.getText())+
                        ",invio_sian_data='"+
                        LocalDate.now().toString()+
                        "' ";
            } else if (!selezionato && controlIfChangeDate == true){
                sqlUpdate = sqlUpdate +
                        "0,invio_sian_data='0000-00-00' ";
            }
            // @id_oper points at the operation inserted in this batch, not the one deleted at its
            // start.
            sqlUpdate = sqlUpdate +
                    "WHERE id=@id_oper";
            strSQL.add(sqlUpdate);
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator = iterator + 1;

        }


        String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);

        // All statements go out in one request, and success is judged by the absence of #ERR: in
        // the reply.
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

        // On success the form, the send-id controls and edit mode are reset before the list
        // reload. salva decides its cleanup from the returned flag alone.
        if (!data_select.contains("#ERR:")) {
            this.resetta();
            editText_prodotto3.setEditable(true);
            this.clearCampi();
            flag_modifica = false;

            this.refreshLista();
            risultato=true;
            FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
        return risultato;
    }


    /**
     * Deletes stored operation id_delete after the user types PROCEDI. It first deletes the linked
     * external documents, then reads the operation's send id, code and date. It then sends one
     * batch that deletes the operation and, if the operation had a send id, inserts a new
     * operation row of tipo_oper "C" carrying that id, code and date. Any #ERR: reply shows an
     * alert and stops.
     */
    public boolean elimina (int id_delete) throws IOException, JSONException, FileNotFoundException, URISyntaxException{ // Elimina Movimento
        int id_sian_deri = 0;
        String cod_oper_de = "";
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;
        String strJson = "";
        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        Optional<String> resultim = dialogim.showAndWait();
        if (resultim.isPresent() && resultim.get().trim().equals("PROCEDI"))
        {
            List<String> doc_sigla = new ArrayList<>();

            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();

            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            // Linked documents. Their dates are passed to deleteDocMexal with the dashes removed.
            strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx  WHERE id_oper="+id_delete);
            tipoSQL.add("select");
            strJson = FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL, strSQL,null,null,lastID,null);

            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);

            if (data_select.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
                return false;
            }

            // An empty array reply skips the external deletion.
            if (!data_select.equals("[]")) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

                int[] mx_num=new int[arrayJson.length()];
                String[] mx_data=new String[arrayJson.length()];
                String[] mx_cod_cli=new String[arrayJson.length()];
                String[] mx_sigla=new String[arrayJson.length()];
                int[] mx_ser=new int[arrayJson.length()];
                int[] mx_mag=new int[arrayJson.length()];
                for (int i = 0; i<arrayJson.length();i++)
                {
                    JSONObject rec=arrayJson.getJSONObject(i);

                    mx_sigla[i]=rec.getString("mx_doc_sigla");
                    mx_data[i]=rec.getString("mx_doc_data").replace("-","");
                    mx_mag[i]=rec.getInt("mx_doc_magazzino");
                    mx_num[i]=rec.getInt("mx_doc_num");
                    mx_ser[i]=rec.getInt("mx_doc_ser");
                    mx_cod_cli[i]=rec.getString("mx_doc_clifor");
                }

                String err = FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla, mx_ser, mx_num, mx_data,mx_cod_cli);

                // A reply containing #OK: or "documento non trovato", in any letter case, is
                // silent. Any other reply gives a warning, but the deletion continues.
                if (!err.contains("#OK:") && !err.toUpperCase().contains("DOCUMENTO NON TROVATO"))
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING,"ATTENZIONE","",err);

            }
            String data_oper = "";
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            // If several rows come back, the last values are kept. If none comes back, the id
            // stays 0 and the code and date stay empty.
            strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id="+id_delete);
            tipoSQL.add("select");
            strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL, strSQL,null,null,lastID,null);

            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);

            if (data_select.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
                return false;
            }

            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);


            for (int i = 0; i<arrayJson.length();i++)
            {
                JSONObject rec=arrayJson.getJSONObject(i);
                id_sian_deri= rec.getInt("invio_sian_id");
                cod_oper_de = rec.getString("cod_oper");
                data_oper = rec.getString("data_oper");

            }
            int id_mov_ = 0;
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            strSQL.add("SELECT id FROM c_movimenti WHERE id_oper="+id_delete);
            tipoSQL.add("select");
            strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL, strSQL,null,null,lastID,null);

            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);

            if (data_select.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
                return false;
            }

            JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

            for (int i = 0; i<arrayJson1.length();i++)
            {
                JSONObject rec=arrayJson1.getJSONObject(i);
                id_mov_= rec.getInt("id");

            }

            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lenghtBidimensionalArray = new ArrayList<>();

            //iteratore per determinare le posizioni degli array di inserimento
            int iterator = 0;
            // One parameter row for the DELETE, and a second row when a replacement operation is
            // inserted.
            if(id_sian_deri>0){
                tipo_ins = new String[2][14];
                valore = new String[2][14];
            }else {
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
            // operazione gia' inviata al SIAN: si reinserisce un'operazione di cancellazione
            if(id_sian_deri>0){

                // Fourteen placeholders, matched by the fourteen types and values below. The
                // document fields are zero or blank.
                strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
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
                valore[iterator][0] = FXMLDocumentController.GLOBAL_AZIENDA;
                valore[iterator][1] = FXMLDocumentController.GLOBAL_SOTTOAZZ;
                valore[iterator][2] = cod_oper_de;
                valore[iterator][3] = data_oper;
                valore[iterator][4] = "";
                valore[iterator][5] = "0";
                valore[iterator][6] = "0";
                valore[iterator][7] = "0";
                valore[iterator][8] = "";
                valore[iterator][9] = "0";
                valore[iterator][10] = FXMLDocumentController.GLOBAL_ICQRF;
                valore[iterator][11] = FXMLDocumentController.GLOBAL_CODCOMM;
                valore[iterator][12] = "C";
                valore[iterator][13] = id_sian_deri+"";
                iterator++;
            }
            strJson = FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL, strSQL,tipo_ins,valore,lastID,lenghtBidimensionalArray);

            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);

            if (data_select.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
                return false;
            }
            // Clears the form and the send-id controls after a successful batch.
            resetta();
            check_idSian.setVisible(false);
            label_Sian.setVisible(false);
            check_idSian.setText("0");
            check_idSian.setSelected(false);
            FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
        }
        return false;
    }

    // ricerca prodotto alla digitazione del primo carattere
    private void handleProdotto3Input(ObservableValue observable, String oldValue, String newValue) {
        // Fires only when the text becomes exactly one character. Clearing the field, the reset in
        // resetta and a picked code longer than one character do not reopen the picker. The picker
        // is filtered to a fixed list of category codes. A pick fills code and description and
        // locks the field; a cancel empties and unlocks it.
        try {
            if (!newValue.equals("") && newValue.length() == 1) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                Stage stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Prodotto");
                stage.setScene(new Scene((Pane) loader.load()));
                SearchProdottoPool controller = (SearchProdottoPool) loader.getController();
                String rt = "";
                controller.setSearch("",
                        " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=113) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=134)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=133)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=132)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=131)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=114)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=115)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=123)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=124)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=125)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=126)) ",
                        rt);
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);
                stage.showAndWait();
                String codice = controller.getCodice();
                String descr = controller.getDesString();
                controller.getAttoCert();
                controller.getStatoFisico();
                controller.getAnno();
                controller.getCapacita();
                controller.getID();
                // Writing the chosen code back fires this listener again with the new text.
                if (!codice.equals("")) {
                    editText_prodotto3.setText(codice);
                    editText_prodotto3.setEditable(false);
                    editText_prodottodescrizione3.setText(descr);
                } else {
                    editText_prodotto3.setText("");
                    editText_prodotto3.setEditable(true);
                    editText_prodottodescrizione3.setText("");
                }
                stage.close();
            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    // gli errori di controllo della cella vengono ignorati
    private void onCaricoLEdit3(TableColumn.CellEditEvent t) {
        // Bound to the litre column of the load table in initialize. A failure leaves the row as
        // it was.
        try {
            caricoControlloL(t);
        } catch (Exception e) {}
    }

    /**
     * Stores the ticked state of the invio cell in the edited row of table 3. insert_update writes
     * it as flg_invio 1 or 0.
     */
    private static void onInvioEdit3(TableColumn.CellEditEvent t) {
        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow()))
                .setColumn_invio((Boolean) t.getNewValue());
    }

    /**
     * Bound to table 2's litre column. Failures inside scaricoControlloL are swallowed and leave
     * the row unchanged.
     */
    private void onScaricoLEdit2(TableColumn.CellEditEvent t) {
        try {
            scaricoControlloL(t);
        } catch (Exception e) {}
    }

    /**
     * Bound to table 2's kilogram column. Exceptions from scaricoControlloKg are dropped without a
     * message.
     */
    private void onScaricoKgEdit2(TableColumn.CellEditEvent t) {
        try {
            scaricoControlloKg(t);
        } catch (Exception e) {}
    }

    /**
     * Stores the invio flag of the edited table-2 row. It becomes flg_invio on that row's vessel
     * movement.
     */
    private static void onInvioEdit2(TableColumn.CellEditEvent t) {
        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow()))
                .setColumn_invio((Boolean) t.getNewValue());
    }

    /**
     * Bound to table 1's litre column. Exceptions from scaricoControlloL are dropped without a
     * message.
     */
    private void onScaricoLEdit1(TableColumn.CellEditEvent t) {
        try {
            scaricoControlloL(t);
        } catch (Exception e) {}
    }

    /**
     * Bound to table 1's kilogram column. Exceptions from scaricoControlloKg are dropped without a
     * message.
     */
    private void onScaricoKgEdit1(TableColumn.CellEditEvent t) {
        try {
            scaricoControlloKg(t);
        } catch (Exception e) {}
    }

    /**
     * Stores the invio flag of the edited table-1 row. It becomes flg_invio on that row's vessel
     * movement.
     */
    private static void onInvioEdit1(TableColumn.CellEditEvent t) {
        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow()))
                .setColumn_invio((Boolean) t.getNewValue());
    }
}
