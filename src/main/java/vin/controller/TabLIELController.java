/*
 * Records a cellar operation of code "LI" in a JavaFX tab. Outflows are gathered as rows in two
 * tank tables (lista_1 and lista_2), and one inflow product, typed or searched into
 * editText_prodotto3, is spread over the tanks of a third table (lista_3). Cell-edit handlers keep
 * each row's kilograms and litres in step through the product's mass per volume and, outside edit
 * mode, reject quantities above a tank's stock or residue. salva validates the form, asks sk1Comm
 * for outflow and inflow documents, then lets insert_update send every row as one batched SQL
 * request, deleting the documents again if that fails. modifica reloads a stored operation into
 * the same tables and sets flag_modifica, which relaxes the checks and makes the next save delete
 * and re-insert the operation, while elimina removes it after a typed confirmation; resetta
 * returns the shared lists, flag_modifica and idRowSelected to the new-operation state.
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
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleCarico3;
import vin.Class.EditingCellDoublePoolCompleta;
import vin.Class.EditingCellDoubleScarico3;
import vin.Class.EditingCellDoubleString;
import vin.Uility.Utility;
import java.io.FileNotFoundException;
import java.util.Optional;
import javafx.scene.control.TextInputDialog;
import javafx.beans.value.ObservableValue;

public class TabLIELController implements Initializable {

    @FXML
    public Label label_Sian;

    @FXML
    public CheckBox check_idSian;
    @FXML
    private AnchorPane anchormaster;
    @FXML
    public DatePicker dtp_data;
    @FXML
    public TextArea note;

    /**
     * Outflow tank rows. insert_update writes each one as a movement of type "S" with operation
     * "B", plus a negative tank movement when the product is measured in litres, or in kg with a
     * positive mass per volume.
     */
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio1;
    /**
     * Concatenated once, when the controller is constructed, from four global context values; it
     * prefixes the key under which the product registry tab is kept in
     * NavigatorICQRFController.openTabs, and later changes to those globals do not alter it.
     */
    String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ
            + FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodotto1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrvasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca1;
    /**
     * initialize binds this column to column_residuo, not to a capacity, and hides it together
     * with the stock column when tank management is off.
     */
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacitavasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltot1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpot1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleff1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_altrevarieta1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_percigp1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg1;
    /**
     * Second outflow table, saved like table_vasca1 but with operation "I1"; salva blocks the save
     * unless its total quantity is non-zero too.
     */
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodotto2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita2;

    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrvasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacitavasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltot2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpot2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleff2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_altrevarieta2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg2;

    /**
     * Code of the inflow product. Typing the first character opens the product search through
     * onProdotto3Search, and salva, btnAggiungi3 and insert_update all read the trimmed text.
     */
    @FXML
    public TextField editText_prodotto3;
    @FXML
    public TextField editText_prodottodescrizione3;

    @FXML
    public TextField editText_titolo_alcol_tot3;
    @FXML
    public TextField editText_titolo_alcol_eff3;
    @FXML
    public TextField editText_altrevarieta3;
    /**
     * Date of the supporting document; salva stores its ISO text (yyyy-mm-dd from
     * LocalDate.toString) and modifica fills it only when the stored value is not empty.
     */
    @FXML
    private DatePicker dtp_datadocgiust;

    @FXML
    private TextField editText_numdocgiust;
    /**
     * Shows lista_esoneroderoga, whose first entry is null; resetta selects that entry, and salva
     * then sends an empty code for the exemption.
     */
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_esoneroderoga;

    /**
     * Inflow tank rows for the product in editText_prodotto3; insert_update links all of them to
     * the single "C"/"F" movement it writes for that product.
     */
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita3;

    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrizionevasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_giacenzavasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_residuovasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaL3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaKg3;

    /**
     * Saved operations of code "LI"; refreshLista and the search dialog fill it, and the delete,
     * edit and linked-document buttons act on its selected item.
     */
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
     * True only after modifica has loaded an operation. While set, the edit handlers skip the
     * stock and residue limits, salva may ask to confirm a date change, and insert_update prepends
     * a DELETE of the old operation; resetta and a successful insert_update clear it.
     */
    public boolean flag_modifica = false;

    /**
     * Loaded from the parameters in initialize and used by the edit handlers; several button
     * handlers read the same parameter again into a local variable instead of using this field.
     */
    boolean GESTIONE_VASCHE = false;
    /**
     * When true, a kilogram value derived from litres is passed through util.RoundUpCeiling before
     * being stored; a kilogram value typed by the user is left as typed.
     */
    boolean KG_ROUNDUP = false;

    /**
     * Backs table_operazioni. refreshLista clears it and then reassigns the field to the list
     * returned by the search helper, so a reference taken before a refresh no longer follows the
     * table.
     */
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    /**
     * lista_1, lista_2 and lista_3 become the items of the three tank tables in initialize; every
     * add or remove here shows up in the matching table, and salva and insert_update sum and
     * iterate them.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();

    /**
     * Starts with a null entry so the combo can show a blank choice; riempiEsoneroDeroga appends
     * the stored codes after it.
     */
    ObservableList<CodiceDescrizione> lista_esoneroderoga = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero = FXCollections.observableArrayList();

    /**
     * Replies of each successful SLCLCreate call in the current save, one pipe-separated string
     * per document; salva creates a fresh list at each run, insert_update turns each entry into a
     * link row and counts them when sizing its arrays, and the rollback loops delete exactly these
     * documents.
     */
    List<String> docsMX = null;
    /**
     * Id of the operation being edited, 0 for a new one. modifica sets it after resetting the
     * form; salva passes it to SLCLCreate and the date check, and insert_update uses it in the
     * DELETE that replaces the old operation.
     */
    int idRowSelected = 0;
    /**
     * Read from the parameters in initialize and passed negated to refreshListaOperazioni, so a
     * parameter of 30 is sent as -30; a missing parameter leaves null here and the negation in
     * refreshLista then throws.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
    /**
     * Set only when the user types PROCEDI in salva's date-change dialog; insert_update then
     * writes a SIAN id of 0 and the date '0000-00-00' instead of keeping the stored id.
     */
    boolean controlIfChangeDate = false;

    /**
     * Opens the product registry for the code in editText_prodotto3, reusing the tab stored under
     * chiave + "AnagProdotti.fxml" if one is open, otherwise adding a new tab; in both cases the
     * loaded controller receives the code through setProdottoModificaOperazione.
     */
    @FXML
    void btnActionModificaProdotto3(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = this.editText_prodotto3.getText();
        // An empty code leaves everything as it is; surrounding spaces are not trimmed here, so a
        // code of only spaces still opens the registry.
        if (prodotto.equals(""))
            return;
        // The lookup key must be built exactly as in the put and in the close handler below; a
        // different spelling would open a second tab and leave a stale entry in openTabs.
        Tab existingTab = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
        if (existingTab != null) {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
            // The existing tab gets freshly loaded content, so the new controller sees the product
            // code; whatever was shown in that tab before is replaced.
            existingTab.setContent((Node) loader.load());
            AnagProdottiController controller = loader.<AnagProdottiController>getController();
            controller.setProdottoModificaOperazione(prodotto);
            TabPane tabPane = existingTab.getTabPane();
            tabPane.getSelectionModel().select(existingTab);
        } else {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
            Parent content = loader.load();
            AnagProdottiController controller = loader.<AnagProdottiController>getController();
            controller.setProdottoModificaOperazione(prodotto);
            Tab newTab = new Tab("ANAGRAFICA PRODOTTI");
            newTab.setContent(content);
            // Assumes anchormaster sits two levels under a TabPane, which holds when this view is
            // the content of a tab; any other placement makes the cast throw ClassCastException.
            TabPane tabPane = (TabPane)this.anchormaster.getParent().getParent();
            tabPane.getTabs().add(newTab);
            tabPane.getSelectionModel().select(newTab);
            NavigatorICQRFController.openTabs.put(chiave + "AnagProdotti.fxml", newTab);
            // Removing the key when the tab closes makes the next click build a new tab instead of
            // selecting one that is no longer shown.
            newTab.setOnClosed(new EventHandler<Event>() {
                public void handle(Event t) {
                    NavigatorICQRFController.openTabs.remove(TabLIELController.this.chiave + "AnagProdotti.fxml");
                }
            });
        }
    }

    /**
     * Commit handler for the kilogram columns of the outflow tables. It looks up the product's
     * unit and mass per volume, derives the other quantity, checks litres against the row's stock
     * when the limit applies, then writes both quantities to the row; scaricoControlloL differs
     * only in writing the entered value to the litre field first.
     */
    public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) throws JSONException {
        String sian, categoria, um, prodotto, error;
        ColumnTablePoolCompleta row = event.getRowValue();
        double giacenza = row.getColumn_giacenza();
        String nomeColonna = event.getTableColumn().getText();
        int id_vaso = row.getColumn_id();
        // util.getFlagGruppoVaso is asked for the row's id; when it returns true the stock limit
        // below is skipped for this row.
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
        prodotto = row.getColumn_prodotto();
        sian = categoria = um = error = "";
        double limit = 0.0D;
        double massa = 0.0D;
        // With an empty product the unit stays "" and the mass 0, so both quantities end up equal
        // to the entered value and the limit check is never reached, because the unit is neither
        // "kg" nor "l".
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0.0D;
            // A reply containing "#ERR" leaves massa at 0, which makes the code treat kilograms
            // and litres as equal.
            if (!sian.contains("#ERR")) {
                JSONArray array = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                // the last entry's mass per volume is the one used
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    massa = object.getDouble("sian_massa_volumica");
                }
            }
        }
        double qtaKg = 0.0D;
        double qtaL = 0.0D;
        // The branch depends on the column header text, not on which column object fired the
        // event: any header containing "kg", in any case, means the entered value is a weight.
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = event.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0.0D) {
                // Only a positive mass per volume below 99 converts; from 99 upward the value is
                // copied one to one. For a product in kg with massa 0.8, entering 100 kg gives
                // MyMathRound(100 / 0.8, 3), that is 125 litres.
                if (massa < 99.0D) {
                    qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                } else {
                    qtaL = qtaKg;
                }
            } else {
                qtaL = qtaKg;
            }
        } else {
            qtaL = event.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0.0D) {
                if (massa < 99.0D) {
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }
        // The stock limit applies only when not editing a stored operation, tank management is on,
        // the row is not in a vessel group, and the product is in litres or in kg with a positive
        // mass per volume; every other combination writes the value unchecked.
        if (!this.flag_modifica) {
            if (this.GESTIONE_VASCHE) {
                if (!flg_gruppoVaso) {
                    if ((um.toLowerCase().equals("kg") && massa > 0.0D) || um
                            .toLowerCase().equals("l")) {
                        // The limit is the row's stock, and it is compared with litres even for a
                        // kilogram entry. With stock 500 and massa 0.8, entering 420 kg gives 525
                        // litres and is refused, while 400 kg gives 500 litres and passes.
                        limit = giacenza;
                        if (qtaL <= limit) {
                            // Writes the entered value unconverted into the kilogram field of the
                            // row at the edited position, which is the same row returned by
                            // getRowValue.
                            event.getTableView().getItems()
                                    .get(event.getTablePosition().getRow())
                                    .setColumn_qtaKg(event.getNewValue());
                        } else {
                            // On refusal a toast is shown and the method returns before any write,
                            // so both quantities of the row keep their previous values.
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                            return;
                        }
                    } else {
                        // Products that are neither in litres nor in kg with a known mass per
                        // volume get no limit at all.
                        event.getTableView().getItems()
                                .get(event.getTablePosition().getRow()).setColumn_qtaKg(event.getNewValue());
                    }
                } else {
                    event.getTableView().getItems()
                            .get(event.getTablePosition().getRow()).setColumn_qtaKg(event.getNewValue());
                }
            } else {
                event.getTableView().getItems()
                        .get(event.getTablePosition().getRow()).setColumn_qtaKg(event.getNewValue());
            }
        } else {
            event.getTableView().getItems()
                    .get(event.getTablePosition().getRow()).setColumn_qtaKg(event.getNewValue());
        }
        // Final sync of the paired value: for a kilogram header the litres are replaced by the
        // derived value; for any other header the kilograms written above are overwritten by the
        // derived ones.
        if (nomeColonna.toLowerCase().contains("kg")) {
            row.setColumn_qtaL(qtaL);
        } else {
            // Rounding up happens only on this litre path; when kilograms are typed they are
            // stored exactly as entered.
            if (this.KG_ROUNDUP)
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            row.setColumn_qtaKg(qtaKg);
        }
    }

    /**
     * Commit handler for the litre columns of the outflow tables. It follows scaricoControlloKg
     * step for step, with the same conversion, the same stock limit on litres and the same
     * group-vessel exception, but writes the entered value into the litre field.
     */
    public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) throws JSONException {
        String sian, categoria, um, prodotto, error;
        ColumnTablePoolCompleta row = event.getRowValue();
        double giacenza = row.getColumn_giacenza();
        String nomeColonna = event.getTableColumn().getText();
        int id_vaso = row.getColumn_id();
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
        prodotto = row.getColumn_prodotto();
        sian = categoria = um = error = "";
        double limit = 0.0D;
        double massa = 0.0D;
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0.0D;
            if (!sian.contains("#ERR")) {
                JSONArray array = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                // the last entry's mass per volume is the one used
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    massa = object.getDouble("sian_massa_volumica");
                }
            }
        }
        double qtaKg = 0.0D;
        double qtaL = 0.0D;
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = event.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0.0D) {
                if (massa < 99.0D) {
                    qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                } else {
                    qtaL = qtaKg;
                }
            } else {
                qtaL = qtaKg;
            }
        } else {
            qtaL = event.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0.0D) {
                if (massa < 99.0D) {
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }
        if (!this.flag_modifica) {
            if (this.GESTIONE_VASCHE) {
                if (!flg_gruppoVaso) {
                    if ((um.toLowerCase().equals("kg") && massa > 0.0D) || um
                            .toLowerCase().equals("l")) {
                        limit = giacenza;
                        if (qtaL <= limit) {
                            // The raw entered value goes to the litre field; for a litre header it
                            // is the final value, because the sync at the end only recomputes
                            // kilograms.
                            event.getTableView().getItems()
                                    .get(event.getTablePosition().getRow())
                                    .setColumn_qtaL(event.getNewValue());
                        } else {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                            return;
                        }
                    } else {
                        event.getTableView().getItems()
                                .get(event.getTablePosition().getRow()).setColumn_qtaL(event.getNewValue());
                    }
                } else {
                    event.getTableView().getItems()
                            .get(event.getTablePosition().getRow()).setColumn_qtaL(event.getNewValue());
                }
            } else {
                event.getTableView().getItems()
                        .get(event.getTablePosition().getRow()).setColumn_qtaL(event.getNewValue());
            }
        } else {
            event.getTableView().getItems()
                    .get(event.getTablePosition().getRow()).setColumn_qtaL(event.getNewValue());
        }
        // If this handler is ever attached to a column whose header contains "kg", the litres
        // written above are replaced by the converted value here.
        if (nomeColonna.toLowerCase().contains("kg")) {
            row.setColumn_qtaL(qtaL);
        } else {
            if (this.KG_ROUNDUP)
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            row.setColumn_qtaKg(qtaKg);
        }
    }

    /**
     * Commit handler for the litre column of the inflow table. It converts like the outflow
     * handlers but limits against the row's residue, with no group-vessel exception, because the
     * quantity goes into the tank.
     */
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) throws JSONException {
        ColumnTablePoolCompleta row = event.getRowValue();
        row.getColumn_giacenza();
        String nomeColonna = event.getTableColumn().getText();
        // The residue is read once here; for rows added without a tank it was set to 0, which
        // under tank management refuses any positive litre quantity.
        double residuo = row.getColumn_residuo();
        String prodotto = row.getColumn_prodotto();
        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        double massa = 0.0D;
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0.0D;
            if (!sian.contains("#ERR")) {
                JSONArray array = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                // the last entry's mass per volume is the one used
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    massa = object.getDouble("sian_massa_volumica");
                }
            }
        }
        double limit = 0.0D;
        double qtaKg = 0.0D;
        double qtaL = 0.0D;
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = event.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0.0D) {
                if (massa < 99.0D) {
                    qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                } else {
                    qtaL = qtaKg;
                }
            } else {
                qtaL = qtaKg;
            }
        } else {
            qtaL = event.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0.0D) {
                if (massa < 99.0D) {
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }
        // As in the outflow handlers, edit mode, a disabled tank management or a product without a
        // litre or kilogram measure writes the value unchecked.
        if (!this.flag_modifica) {
            if (this.GESTIONE_VASCHE) {
                if ((um.toLowerCase().equals("kg") && massa > 0.0D) || um
                        .toLowerCase().equals("l")) {
                    // The residue is multiplied by 100 and rounded to three decimals before
                    // comparing with litres: a residue of 12.5 allows up to 1250 litres, so 1300
                    // is refused.
                    limit = FXMLDocumentController.util.MyMathRound(residuo * 100.0D, 3);
                    if (qtaL <= limit) {
                        event.getTableView().getItems()
                                .get(event.getTablePosition().getRow())
                                .setColumn_qtaL(event.getNewValue());
                    } else {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                        return;
                    }
                } else {
                    event.getTableView().getItems()
                            .get(event.getTablePosition().getRow()).setColumn_qtaL(event.getNewValue());
                }
            } else {
                event.getTableView().getItems()
                        .get(event.getTablePosition().getRow()).setColumn_qtaL(event.getNewValue());
            }
        } else {
            event.getTableView().getItems()
                    .get(event.getTablePosition().getRow()).setColumn_qtaL(event.getNewValue());
        }
        // Same final sync as the outflow handlers: a kilogram header updates litres, otherwise
        // kilograms are derived from litres and optionally rounded up.
        if (nomeColonna.toLowerCase().contains("kg")) {
            row.setColumn_qtaL(qtaL);
        } else {
            if (this.KG_ROUNDUP)
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            row.setColumn_qtaKg(qtaKg);
        }
    }

	
	/**
	 * Kilogram counterpart of caricoControlloL for the inflow table: it applies the same residue
	 * limit to the litres derived from the typed weight and writes the entered value to the
	 * kilogram field.
	 */
	public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) throws JSONException {
		
		ColumnTablePoolCompleta d=event.getRowValue();
		
		d.getColumn_giacenza();
		
		String nomeColonna=event.getTableColumn().getText();
		double residuo=d.getColumn_residuo();
		String prodotto=d.getColumn_prodotto();
		
		String sian="";
		String categoria="";
		String um="";
		String error="";
		double massa=0;
		
		if (!prodotto.equals("")) {
			sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
			categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
			um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
				
			massa = 0;
			if(!sian.contains("#ERR")) {
				JSONArray ar=	FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
			     for (int i = 0; i < ar.length(); i++) {
			         // recuperiamo l'i-esimo record
			         JSONObject obj = ar.getJSONObject(i);
			         massa=obj.getDouble("sian_massa_volumica");
			     }
			}
		}
				
		double qtaKg=0;
		double qtaL=0;

		if (nomeColonna.toLowerCase().contains("kg")) {
			// The cast to double unboxes the committed value, so a null commit throws
			// NullPointerException; the caller in initialize discards that exception and the row
			// stays unchanged.
			qtaKg=(double)event.getNewValue();
			
			if ((um.toLowerCase().equals("kg")) && (massa>0)) {
				if (massa<99) {
					qtaL=FXMLDocumentController.util.MyMathRound(qtaKg/massa,3);
				}else {
					qtaL=qtaKg;
				}
			}else {
				qtaL=qtaKg;
			}
		}else {
			qtaL=(double)event.getNewValue();
			if ((um.toLowerCase().equals("kg")) && (massa>0)) {
				if (massa<99) {
					qtaKg=FXMLDocumentController.util.MyMathRound(qtaL*massa,3);
				}else {
					qtaKg=qtaL;
				}
			}else {
				qtaKg=qtaL;
			}
		}
		
		// The residue check applies only outside edit mode with tank management on and a product
		// measured in litres or kg with a known mass per volume.
		if (!flag_modifica) {
			if (GESTIONE_VASCHE == true) {
				//Controllo che la quantità dell'operazione non sia superiore a quella attualmente disponiblie nella vasca.
				if (((um.toLowerCase().equals("kg")) && (massa>0)) || (um.toLowerCase().equals("l"))) {
					// Same residue-times-100 limit as caricoControlloL; with a residue of 3,
					// entering 240 kg of a product at massa 0.8 gives 300 litres, which equals the
					// limit and is accepted.
					double fr=FXMLDocumentController.util.MyMathRound((residuo*100),3);
					
					if (qtaL<=fr) {
						event.getTableView().getItems().get(event.getTablePosition().getRow()).setColumn_qtaKg(event.getNewValue());
					}else{
						error="La Qta inserita non può essere superiore al Residuo.";
						FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
						return;
					}	
				}else {
					event.getTableView().getItems().get(event.getTablePosition().getRow()).setColumn_qtaKg(event.getNewValue());
				}
			}else {
				event.getTableView().getItems().get(event.getTablePosition().getRow()).setColumn_qtaKg(event.getNewValue());
			}
		}else {
			event.getTableView().getItems().get(event.getTablePosition().getRow()).setColumn_qtaKg(event.getNewValue());
		}

		// Because the kilogram header branch runs here, a typed weight keeps its exact value and
		// only the litres are recomputed.
		if (nomeColonna.toLowerCase().contains("kg")) {
			d.setColumn_qtaL(qtaL);
		}else {
			if (KG_ROUNDUP == true) {
				qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);
			}			
			d.setColumn_qtaKg(qtaKg);
		}
	}
	

	/**
	 * Deletes the selected saved operation; with no selection nothing happens.
	 */
	@FXML
	void btnEliminaMovimento(ActionEvent event) {
		final ColumnTableOperazioniCantina oper=table_operazioni.getSelectionModel().getSelectedItem();
		if (oper !=null) {
			try {
				// CANCELLA UNA RIGA DAL DATABASE

				int id_delete=oper.getColumn_id();
				
				// elimina shows its own confirmation dialog; the lines after it run whatever it
				// returns, so the form is reset and the list reloaded even when the user cancels.
				elimina(id_delete);

				//CARICA LA NUOVA LISTA
				editText_prodotto3.setEditable(true);
				// clearCampi hides the SIAN id controls, resetta empties fields and tables and
				// leaves edit mode, and refreshLista reloads the saved operations; the same
				// sequence starts a new operation in btnNuovaOperazione.
				clearCampi();
				resetta();
				refreshLista();					
			}catch(Exception e) {
				
			}
		}
		
	}

	/**
	 * Opens the PDF manual with the desktop's default viewer.
	 */
	@FXML
	private void btnInfoAction(ActionEvent event) {
		// Runs on a separate thread so the JavaFX thread is not held while the operating system
		// opens the viewer; when Desktop is not supported nothing happens.
		new Thread(() -> {
		try {
			
			if (Desktop.isDesktopSupported()) {
				String br=FXMLDocumentController.util.getPathSO();

				String workingDir = System.getProperty("user.dir");

				// The path is the process working directory, then a doc folder, then
				// manuale_cert.pdf, joined with the separator returned by util.getPathSO.
				String pathToSave=workingDir+br+"doc"+br+"manuale_cert.pdf";
				File myFile = new File(pathToSave);
	
				Desktop.getDesktop().open(myFile);
			} 
		} catch (Exception ex) {
			FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
		} 		
		}).start();
	}
	
	/**
	 * Discards the current form and starts a blank operation, unlocking the product field first so
	 * a new inflow product can be typed.
	 */
	@FXML
	void btnNuovaOperazione(ActionEvent event) {
		try {

			editText_prodotto3.setEditable(true);
			clearCampi();
			resetta();
			refreshLista();		
			
		}catch(Exception e) {
			
		}
	}
	/**
	 * Opens the modal operation search for code "LI" and shows its result in table_operazioni: an
	 * empty result reloads the default list, a "#ERR:" result shows the error, anything else is
	 * parsed as a JSON array of operations.
	 */
	@FXML
	void btnRicercaOperazione(ActionEvent event) {
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));

			Stage stage = new Stage();
		    stage.setMaximized(false);
			stage.setTitle("Ricerca");
			
			Scene scene = new Scene((Pane) loader.load());
			
			// util.checkLayout must return at least two entries, because the layout name is read
			// at index 1; fewer entries throw IndexOutOfBoundsException, which is not among the
			// caught exceptions.
			List<String> check = FXMLDocumentController.util.checkLayout();
			
			String layout=check.get(1).trim();

			// Stylesheets are chosen by exact, trimmed layout name; a name matching none of the
			// three branches leaves the scene without a stylesheet.
			if (layout.equals("Layout Default") || (check.equals(""))) {
				scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
			}else if (layout.equals("Layout Chiaro")) {
				scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);				
			}else if (layout.equals("Layout Scuro")) {
				scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
			}
			
			stage.setScene(scene);
			
			stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/search.png")));
		        
			RicercaStampaOperazioneController controller =   loader.getController();
	            controller.setOperazione("LI");
			
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setResizable(false);
			// showAndWait blocks until the dialog closes, so getResult below reads the user's
			// final choice.
			stage.showAndWait();
					
			// Each record's data_oper is reformatted by AnnoMeseGiornoTOGiornoMeseAnno from
			// year-month-day order to day-month-year before display.
			String resultJSON = controller.getResult();

			// An empty result also covers a search closed without a choice; the default list is
			// then restored.
			if (resultJSON.equals("")) {
				refreshLista();
			}else {
			
				String r = "";
				// The old rows are removed before parsing; if a record fails to parse, an alert is
				// shown and the method returns with only the rows read so far, without clearing
				// the form.
				if(!resultJSON.startsWith("#ERR:")) {
				   lista_operazioni.clear();
				  //Acquisisco le operazioni trovate
				  JSONArray arrayJson =	FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
				  for (int i = 0; i < arrayJson.length(); i++) {
					  
				      try {
				    	//Recupero il record i-esimo
				         JSONObject rec = arrayJson.getJSONObject(i);
					     String currentDate=FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
				         lista_operazioni.add(new ColumnTableOperazioniCantina(false,rec.getInt("id"),currentDate,rec.getString("cod_oper"),rec.getDouble("qta"),rec.getString("cod_tipo_vino"),rec.getInt("progressivo")));
				      } catch (JSONException | ParseException ex) {
				    	  FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
				    	  return; //Esco
				      }
				   }
				   table_operazioni.setItems(lista_operazioni);
				}else {
					FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",resultJSON.replace("#ERR:", ""));
				}
			}
			// After a successful load the form is cleared, so showing search results always leaves
			// edit mode.
			clearCampi();
			resetta();
		} catch (IOException | JSONException ex) {
			// Only IOException and JSONException are logged here; the logger used is the one named
			// after TabCERTController.
			Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	/**
	 * salva reports its own validation and server errors in dialogs; exceptions it throws end up
	 * only in the log.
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
	 * Loads the selected operation for editing. The product field is locked because the inflow
	 * product of a stored operation comes from modifica and is not searched again.
	 */
	@FXML
	void modificaMovimentazione(ActionEvent event) {
		final ColumnTableOperazioniCantina oper=table_operazioni.getSelectionModel().getSelectedItem();
		if (oper !=null) {
				try {	
					// The form is fully reset before loading, so rows from a previous edit cannot
					// mix with the ones modifica adds.
					editText_prodotto3.setEditable(false);
					clearCampi();
					resetta();
					refreshLista();	
					
					// Stored here and again inside modifica, after resetta has zeroed it; the
					// second assignment is the one that lasts.
					idRowSelected=oper.getColumn_id();
					
					modifica(idRowSelected);
				} catch (Exception ex) {
					Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
				}
		}
	}
	/**
	 * Reloads saved operations through refreshListaOperazioni with the negated
	 * WBS_SHOW_LISTE_OPERAZIONI; clearing first empties the table before the new list is set.
	 */
	public void refreshLista() throws JSONException {
		lista_operazioni.clear();
		lista_operazioni=FXMLDocumentController.ricerca.refreshListaOperazioni("LI",-WBS_SHOW_LISTE_OPERAZIONI);
		table_operazioni.setItems(lista_operazioni);		
	}
	/**
	 * Shows the external documents linked to the selected operation, read from c_movimenti_mx, one
	 * per line as sigla, series/number and date.
	 */
	@FXML
	void btnCheckMexalDoc(ActionEvent event) {
		try {
			final ColumnTableOperazioniCantina oper=table_operazioni.getSelectionModel().getSelectedItem();
			if (oper != null) {
				// 1. Costruisco il messaggio JSON DELLE QUERY DA ESEGUIRE
				List<String> strSQL=new ArrayList<String>();
				List<String> tipoSQL=new ArrayList<String>();
				List<Boolean> lastID = new ArrayList<Boolean>();
				
				strSQL=new ArrayList<String>();
				tipoSQL=new ArrayList<String>();
				lastID=new ArrayList<Boolean>();
	
				lastID.add(false);
				// The operation id is an int taken from the table row and concatenated into the
				// query text.
				strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper="+oper.getColumn_id());
				tipoSQL.add("select");
							
				// Read-only requests here use the "OFF" mode of makeStringJsonDB, while the write
				// batches in insert_update and elimina use "ON"; every request is sent as
				// "dbInteraction#@" followed by the JSON, and a reply containing "#ERR:" signals
				// failure.
				String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, null);	
				
				//CHIEDO AL SERVER L'ESECUZIONE DEL MESSAGGIO JSON
				
				String data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);				
				// The document date is converted to day-month-year; series and number are read as
				// integers, so the line for series 2, number 15 reads "sigla 2/15 date".
				if (!data_select.contains("#ERR:")){
					JSONArray arrayJson =	FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
					List<String> stringa=new ArrayList<String>();
					for (int i = 0; i < arrayJson.length(); i++) {
				        JSONObject rec = arrayJson.getJSONObject(i);				        
						String currentDate=FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data"));
						stringa.add(rec.getString("mx_doc_sigla")+" "+rec.getInt("mx_doc_ser")+"/"+rec.getInt("mx_doc_num")+" "+currentDate+"\n");
					}
					// The list is turned into text with toString and then every bracket and comma
					// is removed, so a comma inside a sigla would also disappear; each entry
					// already ends with a newline.
					FXMLDocumentController.util.alertWindow(Alert.AlertType.INFORMATION,"INFORMAZIONE","Documenti collegati su Mexal",stringa.toString().replace("[", "").replace("]","").replace(",", "").trim());									
				} else {
					FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
				}
			}
		}catch(JSONException | ParseException e) {
			FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",e.toString());
		}
	}
	/**
	 * Adds an outflow row to table 1: the user picks a product, then, for products in litres or in
	 * kg with a known mass per volume, a tank holding it; other products get one row without a
	 * tank, carrying the product's overall stock.
	 */
	@FXML
	void btnAggiungi1(ActionEvent event) {
		try {
			   
	      FXMLLoader loader =new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
		    	 
	      Stage stage = new Stage();
	      stage.setMaximized(false);
	      stage.setTitle("Prodotto");
	  	  stage.setScene(new Scene((Pane) loader.load()));
					  	           
	      SearchProdottoPool controller =   loader.getController();
	         

		    // Tank management is read again from the parameters on each click into a local that
		    // hides the field of the same name.
		    HashMap lis=FXMLDocumentController.util.getParameters();
		    boolean GESTIONE_VASCHE=(Boolean)lis.get("GESTIONE_VASCHE");
		    
		    String rt="";

	    	// With tank management on, ">0" is passed as the third argument of the product search;
	    	// otherwise an empty string is passed.
	    	if(GESTIONE_VASCHE == true) {
	    		rt=">0";
	    	}


			// The filter restricts the search to products whose SIAN physical state is 1 and whose
			// category is one of the listed codes; table 2 uses a different category list.
			controller.setSearch(
					"",
					" AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=22) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=14) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21)) ",
					rt
			);
			
	      stage.initModality(Modality.APPLICATION_MODAL);
	      stage.setResizable(false);
	  	  stage.showAndWait();
		        	   
	  	  //Acquisisco il dato scelto
	  	  String prodotto= controller.getCodice();
	  	  String descrd	= controller.getDesString();
	  	  controller.getAttoCert();
	  	  controller.getAnno();
	  	  Double capacita = controller.getCapacita();
	  	  controller.getID();

	      stage.close();
		        	   
		  // An empty code means the product dialog was closed without a choice, and nothing is
		  // added.
		  if(!prodotto.equals("")) {
			  //SELEZIONO UNA VASCA DALL'ELENCO ASSOCIATO AL PRODOTTO DI CERCO
			  
				String sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
				String categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
				String um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
				
				double massa = 0;
				if(!prodotto.equals("")) {
					if(!sian.contains("#ERR")) {
						JSONArray ar=	FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
					     for (int i = 0; i < ar.length(); i++) {
					         // recuperiamo l'i-esimo record
					         JSONObject obj = ar.getJSONObject(i);
					         massa=obj.getDouble("sian_massa_volumica");
					     }
					}
					// The tank dialog appears only for products measured in litres, or in kg with
					// a positive mass per volume, the same test the edit handlers use to enforce
					// limits.
					if ((um.toLowerCase().equals("l")) || ((um.toLowerCase().equals("kg")) && (massa>0))) {
						loader =new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
							
					    stage = new Stage();
					    stage.setMaximized(false);
						stage.setTitle("Vasca");
						stage.setScene(new Scene((Pane) loader.load()));
							     
					    SearchVasca controller2 =   loader.getController();
					         
						// With tank management on, only tanks with positive stock of this product
						// are offered; single quotes in the code are doubled so it stays inside
						// the SQL literal, for example O'X becomes O''X.
						if(GESTIONE_VASCHE == true) {
							controller2.setSearch(
									"",
									" WHERE giacenza>0 AND cod_tipo_vino='"+prodotto.replace("'", "''")+"' GROUP BY codice_vaso "
							);
						}else{
							controller2.setSearch(
									" GROUP BY codice_vaso ",
									"");
						}
						
						stage.initModality(Modality.APPLICATION_MODAL);
				        stage.setResizable(false);
					  	stage.showAndWait();
				    
					  	//Acquisisco i dati scelti dell'array di supporto
					  	String codice= controller2.getCodice();
					  	String descr = controller2.getDescrizione();
					  	Double capacitaVasca = controller2.getCapacita();
					  	Double residuo = controller2.getResiduo();
					  	Double giacenza = controller2.getGiacenza();
					  	int idd = controller2.getID();

					  	// An empty tank code means the tank dialog was cancelled; no row is added
					  	// then.
					  	if (!codice.equals("")) {
					        int s=0;
					        
					        //Controllo che questa vasca non sia già stata inserita nella tabella
					        for (int i = 0; i < lista_1.size(); i++) {
					          // Tanks are compared by code; a tank already in table 1 is not added
					          // twice, and a toast tells the user instead.
					          if (lista_1.get(i).getColumn_codiceVasca().equals(codice)) { //codice_vaso
					        	  s=s+1;
					          }
					        }				
					        if (s == 0) {
					           // New rows start with both quantities at 0 and the send flag true;
					           // the tank's stock and residue are copied from the dialog so the
					           // edit handlers can check against them.
					           lista_1.add(new ColumnTablePoolCompleta(
							      idd,
							      prodotto, descrd,codice, descr
							      ,giacenza
							      ,residuo,"", "", "", "",
							      null,
							      FXMLDocumentController.util.MyMathRound(0.0, 3),
							      FXMLDocumentController.util.MyMathRound(0.0, 3),
							      true,"","",null,null,"","","",0.0,"","","","","0.0","0.0","","","",capacitaVasca						     
					           )); 
					        }else{
					        	 FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
					        }
					  	}  	      
					}else {
						//Prodotto senza vasca: uso la giacenza complessiva del prodotto
						JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
						// Stock for a product without tanks is the "litri" value of the last
						// record returned; a record that fails to parse shows an alert and the
						// loop goes on with the next one.
						Double giacenza = 0.0;
						for (int i = 0; i < arrayJson.length(); i++) {
							try {
								JSONObject rec = arrayJson.getJSONObject(i);
								giacenza = rec.getDouble("litri");
							} catch (JSONException ex) {
								FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
							}
						}
						// The tankless row has id 0, empty tank fields, a residue of 0 and the
						// send flag false.
						lista_1.add(new ColumnTablePoolCompleta(
							  0,
							  prodotto, "","", ""
							  ,giacenza
							  ,0.0,"", "", "", "",
							  null,
							  FXMLDocumentController.util.MyMathRound(0.0, 3),
							  FXMLDocumentController.util.MyMathRound(0.0, 3),
							  false,"","",null,null,"","","",0.0,"","","","","0.0","0.0","","","",0.0
						));
					}
			    }
			}
		   }catch(IOException | URISyntaxException | JSONException e) {
			   FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",e.getMessage());
		   }
	}


    /**
     * Same flow as btnAggiungi1 for table 2, with its own list of product categories.
     */
    @FXML
    void btnAggiungi2(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Prodotto");
            stage.setScene(new Scene((Pane) loader.load()));
            SearchProdottoPool controller = loader.<SearchProdottoPool>getController();
            HashMap lis = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
            String rt = "";
            if (GESTIONE_VASCHE == true) {
                rt = ">0";
            }
            // The category list here differs from table 1's; the physical-state condition and the
            // ">0" argument are the same.
            controller.setSearch("", " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=9) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=12) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=113)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=114)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=115)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=124)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=125)) ", rt);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            String prodotto = controller.getCodice();
            String descrd = controller.getDesString();
            controller.getAttoCert();
            controller.getAnno();
            Double capacita = controller.getCapacita();
            controller.getID();
            stage.close();
            if (!prodotto.equals("")) {
//<editor-fold defaultstate="collapsed" desc="VERIFICO SE E' LIQUIDO O SOLIDO">
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                double massa = 0;
                if (!prodotto.equals("")) {
                    if (!sian.contains("#ERR")) {
                        JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                        for (int i = 0; i < ar.length(); i++) {
                            JSONObject obj = ar.getJSONObject(i);
                            massa = obj.getDouble("sian_massa_volumica");
                        }
                    }
                    if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                        //</editor-fold>
//<editor-fold defaultstate="collapsed" desc="FINESTRA VASCA">
                        loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                        stage = new Stage();
                        stage.setMaximized(false);
                        stage.setTitle("Vasca");
                        stage.setScene(new Scene((Pane) loader.load()));
                        SearchVasca controller2 = loader.<SearchVasca>getController();
                        if (GESTIONE_VASCHE == true) {
                            controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='" + prodotto.replace("'", "''") + "' GROUP BY codice_vaso ");
                        } else {
                            controller2.setSearch(" GROUP BY codice_vaso ", "");
                        }
                        stage.initModality(Modality.APPLICATION_MODAL);
                        stage.setResizable(false);
                        stage.showAndWait();
                        String codice = controller2.getCodice();
                        String descr = controller2.getDescrizione();
                        // The capacity chosen in the tank dialog replaces the product's capacity
                        // read earlier, so the row carries the tank's capacity.
                        capacita = controller2.getCapacita();
                        Double residuo = controller2.getResiduo();
                        Double giacenza = controller2.getGiacenza();
                        int idd = controller2.getID();
                        if (!codice.equals("")) {
                            int s = 0;
                            for (int i = 0; i < lista_2.size(); i++) {
                                if (lista_2.get(i).getColumn_codiceVasca().equals(codice)) {
                                    s++;
                                }
                            }
                            if (s == 0) {
                                lista_2.add(new ColumnTablePoolCompleta(idd, prodotto, descrd, codice, descr, giacenza, residuo, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.00, 3), FXMLDocumentController.util.MyMathRound(0.00, 3), true, "", "", null, null, "", "", "", 0.00, "", "", "", "", "0.0", "0.0", "", "", "", capacita));
                            } else {
                                FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                            }
                        }
//</editor-fold>
                    } else {
//<editor-fold defaultstate="collapsed" desc="SOLIDI">
                        JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                        Double giacenza = 0D;
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                giacenza = rec.getDouble("litri");
                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            }
                        }
                        lista_2.add(new ColumnTablePoolCompleta(0, prodotto, "", "", "", giacenza, 0D, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.00, 3), FXMLDocumentController.util.MyMathRound(0.00, 3), false, "", "", null, null, "", "", "", 0.00, "", "", "", "", "0.0", "0.0", "", "", "", 0D));

//</editor-fold>
                    }
                }
            }
        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    /**
     * Removes the selected row of table 1; getSelectedIndex returns -1 when nothing is selected.
     */
    @FXML
    void btnElimina1(ActionEvent event) {
        try {
            int idriga = table_vasca1.getSelectionModel().getSelectedIndex();
            // Removing from lista_1 updates the table through its binding; refresh only redraws
            // the cells.
            if (idriga != -1) {
                lista_1.remove(idriga);
                table_vasca1.refresh();
            }
        } catch (Exception e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    /**
     * Adds an inflow row to table 3 for the product already entered in editText_prodotto3; with no
     * product entered nothing is added.
     */
    @FXML
    void btnAggiungi3(ActionEvent event) {
        try {
            List<Integer> id_vasca = new ArrayList<>();
            // Collects the ids of table-1 tanks whose outflow in litres equals their whole stock;
            // table 2 rows are not considered.
            for (int i = 0; i < lista_1.size(); i++) {
                double val = lista_1.get(i).getColumn_giacenza();
                double val2 = lista_1.get(i).getColumn_qtaL();
                // Exact double equality: a row with stock 300.0 and 300.0 litres qualifies, one
                // with 299.999 does not.
                if (val == val2) {
                    id_vasca.add(lista_1.get(i).getColumn_id());
                }
            }
            // The parameter is read again here, independent of the field loaded in initialize.
            HashMap map = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = (boolean) map.get("GESTIONE_VASCHE");
            String prodotto = editText_prodotto3.getText().trim();
//<editor-fold defaultstate="collapsed" desc="VERIFICO SE E' LIQUIDO O SOLIDO">
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            double massa = 0;
            if (!prodotto.equals("")) {
                if (!sian.contains("#ERR")) {
                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");
                    }
                }
                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="SE SONO LIQUIDI FINESTRA VASCA">
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchVasca controller2 = loader.<SearchVasca>getController();
                    if (GESTIONE_VASCHE == true) {
                        // Tanks emptied by this same operation still show stock, so they are
                        // allowed explicitly; with ids 12 and 15 the text becomes " WHERE
                        // giacenza=0  OR id=12  OR id=15  GROUP BY codice_vaso".
                        String src = " WHERE giacenza=0 ";
                        for (int i = 0; i < id_vasca.size(); i++) {
                            src = src + " OR id=" + id_vasca.get(i) + " ";
                        }
                        src = src + " GROUP BY codice_vaso";
                        // The second filter offers tanks with positive residue that either hold
                        // this product outside a group or belong to a group whatever product they
                        // hold.
                        controller2.setSearch(src, " WHERE (residuo>0 AND cod_tipo_vino='" + prodotto.replace("'", "''") + "' AND flg_gruppo='0') OR (residuo>0 AND flg_gruppo='1') GROUP BY codice_vaso ");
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
                    // As in the outflow tables, a cancelled dialog adds nothing and a tank code
                    // already present is refused with a toast.
                    if (!codice.equals("")) {
                        int s = 0;
                        for (int i = 0; i < lista_3.size(); i++) {
                            if (lista_3.get(i).getColumn_codiceVasca().equals(codice)) {
                                s++;
                            }
                        }
                        if (s == 0) {
                            // The row gets the typed inflow product, an empty product description
                            // and zero quantities; the residue from the dialog is the limit the
                            // carico handlers check.
                            lista_3.add(new ColumnTablePoolCompleta(id, prodotto, "", codice, descr, giacenza, residuo, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.00, 3), FXMLDocumentController.util.MyMathRound(0.00, 3), true, "", "", null, null, "", "", "", 0.00, "", "", "", "", "", "", "", "", "", capacita));
                        } else {
                            FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }
                    }
//</editor-fold>
                } else {
//<editor-fold defaultstate="collapsed" desc="SE E' SOLIDO">
                    JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                    Double giacenza = 0D;
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            giacenza = rec.getDouble("litri");
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        }
                    }
                    // A product without a tank measure gets one row with id 0 and the product's
                    // overall stock, but unlike the outflow tables its send flag is true.
                    lista_3.add(new ColumnTablePoolCompleta(0, prodotto, "", "", "", giacenza, 0D, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.00, 3), FXMLDocumentController.util.MyMathRound(0.00, 3), true, "", "", null, null, "", "", "", 0.00, "", "", "", "", "", "", "", "", "", 0D));
//</editor-fold>
                }
            }
        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }

    }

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
     * Reads the parameters, binds every table column to its row property, installs the editing
     * cells and commit handlers, loads the saved operations and the exemption combo, and sets the
     * form to a new operation.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            // GESTIONE_VASCHE and KG_ROUNDUP are unboxed into boolean fields, so a missing key
            // throws NullPointerException; the catch below then shows an alert and the rest of the
            // setup is skipped.
            HashMap parameters = FXMLDocumentController.util.getParameters();

            GESTIONE_VASCHE =  (Boolean) parameters.get("GESTIONE_VASCHE");
            KG_ROUNDUP = (Boolean) parameters.get("KG_ROUNDUP");
            WBS_SHOW_LISTE_OPERAZIONI = (Integer)  parameters.get("WBS_SHOW_LISTE_OPERAZIONI");


            // PropertyValueFactory finds values by property name, so each string must match a
            // getter on the row class; a mismatch leaves the column empty without an error.
            checked.setCellValueFactory( new PropertyValueFactory<>( "checked" ) );
            column_id.setCellValueFactory( new PropertyValueFactory<>( "column_id" ) );
            column_data.setCellValueFactory( new PropertyValueFactory<>( "column_data" ) );
            column_operazione.setCellValueFactory( new PropertyValueFactory<>( "column_operazione" ) );
            column_codicetipovino.setCellValueFactory( new PropertyValueFactory<>( "column_codicetipovino" ) );
            column_qta.setCellValueFactory( new PropertyValueFactory<>( "column_qta" ) );
            column_progressivo.setCellValueFactory( new PropertyValueFactory<>( "column_progressivo" ) );
            // The selection column of the operations table uses the project's CheckBoxTableCell.
            checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
                @Override
                public TableCell<ColumnTableOperazioniCantina, Boolean> call( TableColumn<ColumnTableOperazioniCantina, Boolean> column ) {
                    return new CheckBoxTableCell<>();
                }
            });

            //*********************************** CONFIGURAZIONE COLONNE TABELLA VASCHE ********
            column_invio1.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
            // The three tank tables share the same row class, so each property is bound with the
            // same name in every table.
            column_idvasca1.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_codicevasca1.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
            column_descrvasca1.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
            column_giacenzavasca1.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
            // This column shows the residue; the column with capacity in its name below shows
            // column_capacita.
            column_capacitavasca1.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
            column_prodotto1.setCellValueFactory(new PropertyValueFactory<>("column_prodotto"));
            column_prodottodescr1.setCellValueFactory(new PropertyValueFactory<>("column_prodottodescr"));
            column_titoloalcolpot1.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcolpot"));
            column_titoloalcoleff1.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcoleff"));
            column_qtaKg1.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
            column_qtaL1.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
            column_altrevarieta1.setCellValueFactory(new PropertyValueFactory<>("column_altrevarieta"));
            column_titoloalcoltot1.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcoltot"));
            column_percigp1.setCellValueFactory(new PropertyValueFactory<>("column_percigp"));

            // Capacity columns of all three tables come from column_capacita, which the add
            // handlers fill from the tank dialog.
            column_capacita1.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));
            column_capacita2.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));
            column_capacita3.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));

            column_invio2.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
            column_idvasca2.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_codicevasca2.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
            column_descrvasca2.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
            column_giacenzavasca2.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
            column_capacitavasca2.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
            column_prodotto2.setCellValueFactory(new PropertyValueFactory<>("column_prodotto"));
            column_prodottodescr2.setCellValueFactory(new PropertyValueFactory<>("column_prodottodescr"));
            column_titoloalcolpot2.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcolpot"));
            column_titoloalcoleff2.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcoleff"));
            column_qtaKg2.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
            column_qtaL2.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
            column_altrevarieta2.setCellValueFactory(new PropertyValueFactory<>("column_altrevarieta"));
            column_titoloalcoltot2.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcoltot"));

            column_invio3.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
            column_idvasca3.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_codicevasca3.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
            column_descrizionevasca3.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
            column_giacenzavasca3.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
            column_residuovasca3.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
            column_qtavascaKg3.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
            column_qtavascaL3.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));

            // Cell factories for the editable columns; each call returns a new cell, since a
            // TableCell instance can belong to only one position.
            Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> invioflag =
                    new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
                        @Override
                        public TableCell call(TableColumn p) {
                            return new EditingCellBoolean();
                        }
                    };
            // Outflow quantity columns get EditingCellDoubleScarico3 cells, the inflow ones
            // EditingCellDoubleCarico3.
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> scarico =
                    new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public TableCell call(TableColumn p) {
                            return new EditingCellDoubleScarico3("");
                        }
                    };
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> carico =
                    new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public TableCell call(TableColumn p) {
                            return new EditingCellDoubleCarico3("");
                        }
                    };
            // Alcohol strengths, other varieties and the percigp value are edited as text through
            // EditingCellDoubleString and written unchanged into the row.
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> cellDoubleString =
                    new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                        @Override
                        public TableCell call(TableColumn p) {
                            return new EditingCellDoubleString();
                        }
                    };
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> cellDouble =
                    new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public TableCell call(TableColumn p) {
                            return new EditingCellDoublePoolCompleta();
                        }
                    };
            Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> cellComboBoxTenoreZucchero =
                    new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                        @Override
                        public TableCell call(TableColumn p) {
                            return new ComboBoxCell(lista_cmbx_tenorezucchero);
                        }
                    };

            // Without tank management the stock and residue columns are hidden, which matches the
            // edit handlers skipping their limits in that case.
            if (GESTIONE_VASCHE == false) {
                column_giacenzavasca1.setVisible(false);
                column_giacenzavasca2.setVisible(false);
                column_giacenzavasca3.setVisible(false);
                column_capacitavasca1.setVisible(false);
                column_capacitavasca2.setVisible(false);
                column_residuovasca3.setVisible(false);
            }

            // The product field is unlocked so the first character typed triggers the product
            // search.
            editText_prodotto3.setEditable(true);

            // clearCampi sets the SIAN checkbox text to "0", which insert_update later parses as
            // an integer.
            clearCampi();

            // Runs before the cell factories below are set; a failure here skips the rest of
            // initialize through the outer catch.
            refreshLista();

            flag_modifica = false;

            // resetta leaves edit mode again, sets today's date and selects the blank exemption
            // entry.
            resetta();

            // Tables 1 and 2 share one cell factory per kind; their commit handlers go through
            // wrappers that call the same scarico checks.
            column_invio1.setCellFactory(invioflag);
            column_invio1.setOnEditCommit(t -> onInvioEdit1(t));

            // The kilogram column of table 1 commits through scaricoKgEdit1, which calls
            // scaricoControlloKg and ignores any exception.
            column_qtaKg1.setCellFactory(scarico);
            column_qtaKg1.setOnEditCommit(t -> scaricoKgEdit1(t));

            column_qtaL1.setCellFactory(scarico);
            column_qtaL1.setOnEditCommit(t -> scaricoLEdit1(t));

            // Text fields are copied straight into the row with no check; an empty string stays
            // empty.
            column_titoloalcolpot1.setCellFactory(cellDoubleString);
            column_titoloalcolpot1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_titoloalcolpot(t.getNewValue());
                }
            });

            column_titoloalcoleff1.setCellFactory(cellDoubleString);
            column_titoloalcoleff1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_titoloalcoleff(t.getNewValue());
                }
            });

            column_altrevarieta1.setCellFactory(cellDoubleString);
            column_altrevarieta1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_altrevarieta(t.getNewValue());
                }
            });

            column_titoloalcoltot1.setCellFactory(cellDoubleString);
            column_titoloalcoltot1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_titoloalcoltot(t.getNewValue());
                }
            });
            column_percigp1.setCellFactory(cellDoubleString);
            column_percigp1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_percigp(t.getNewValue());
                }
            });

            column_invio2.setCellFactory(invioflag);
            column_invio2.setOnEditCommit(t -> onInvioEdit2(t));

            column_qtaKg2.setCellFactory(scarico);
            column_qtaKg2.setOnEditCommit(t -> scaricoKgEdit2(t));
            column_qtaL2.setCellFactory(scarico);
            column_qtaL2.setOnEditCommit(t -> scaricoLEdit2(t));

            column_titoloalcolpot2.setCellFactory(cellDoubleString);
            column_titoloalcolpot2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_titoloalcolpot(t.getNewValue());
                }
            });
            column_titoloalcoleff2.setCellFactory(cellDoubleString);
            column_titoloalcoleff2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_titoloalcoleff(t.getNewValue());
                }
            });
            column_altrevarieta2.setCellFactory(cellDoubleString);
            column_altrevarieta2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_altrevarieta(t.getNewValue());
                }
            });
            column_titoloalcoltot2.setCellFactory(cellDoubleString);
            column_titoloalcoltot2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_titoloalcoltot(t.getNewValue());
                }
            });

            // The send flag of each inflow row is stored by insert_update as flg_invio 1 or 0 on
            // that tank movement.
            column_invio3.setCellFactory(invioflag);
            column_invio3.setOnEditCommit(t -> onInvioEdit3(t));

            // Inflow quantities are checked against the residue by the carico handlers; exceptions
            // are discarded, leaving the row unchanged.
            column_qtavascaKg3.setCellFactory(carico);
            column_qtavascaKg3.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        caricoControlloKg(t);
                    } catch (Exception e) { }
                }
            });


            // The litre column of table 3 commits through onCaricoLEdit, which calls
            // caricoControlloL.
            column_qtavascaL3.setCellFactory(carico);
            column_qtavascaL3.setOnEditCommit(t -> onCaricoLEdit(t));

            // Default operation date is today; resetta sets it again whenever the form is cleared.
            dtp_data.setValue(LocalDate.now());

            // Limits the note text to 250 characters through Utility.addTextLimiter.
            Utility.addTextLimiter(note, 250);

            // Every text change reaches onProdotto3Search, which only reacts when the new text has
            // exactly one character.
            editText_prodotto3.textProperty().addListener((observable, oldValue, newValue) -> onProdotto3Search(observable, oldValue, newValue));

            // Binding happens after resetta, so from here on resetta clears the same lists the
            // tables display.
            table_vasca1.setItems(lista_1);
            table_vasca2.setItems(lista_2);
            table_vasca3.setItems(lista_3);


            // Fills the list first and then assigns it, so the combo opens with the blank entry
            // and every stored exemption code.
            riempiEsoneroDeroga();
            cmbx_esoneroderoga.setItems(lista_esoneroderoga);


        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow( Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Hides the SIAN id controls and resets them to an unselected box with text "0"; insert_update
     * reads that text to decide whether to add the SIAN update.
     */
    public void clearCampi() {
        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        // The text must stay a number: insert_update calls Integer.parseInt on it, and any other
        // text would throw NumberFormatException during save.
        check_idSian.setText("0");
        check_idSian.setSelected(false);
    }



    /**
     * Loads the exemption and derogation codes from sian_t_causale_obbligo_deroga into
     * lista_esoneroderoga, after a leading null entry.
     */
    private void riempiEsoneroDeroga() throws JSONException{
        lista_esoneroderoga.clear();
        //vuoto iniziale
        lista_esoneroderoga.add(null);
        // Builds a single-statement select request in the same three parallel lists used for every
        // server call in this class.
        List <String> tipoSQL=new ArrayList<>();
        List <String> strSQL=new ArrayList<>();
        List<Boolean> lastID= new ArrayList<>();
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_causale_obbligo_deroga ");
        String str=FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID,null);
        String data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+str);
        // On a server error the list keeps only its null entry and an alert shows the reply.
        if (data_select.contains("#ERR:")==false){
            JSONArray arrayJson=FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i=0;i<arrayJson.length();i++) {
                JSONObject rec= null;
                try {
                    rec = arrayJson.getJSONObject(i);
                    lista_esoneroderoga.add(new CodiceDescrizione(rec.getString("codice"),rec.getString("descrizione")));
                } catch (JSONException ex) {
                    // A record that fails to parse stops loading; the codes read before it stay in
                    // the list.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }
            }
        }else{
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }


    }


    /**
     * Validates the form, creates the outflow and inflow documents through sk1Comm, then stores
     * everything with insert_update, deleting the documents again if the store fails; nothing is
     * written while validation messages remain.
     */
    public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {
        controlIfChangeDate=false;
        String prodotto1="";
        String prodotto2="";
        String prodotto3="";
        String prodotto4="";
        String titoloalcoltot1="";
        String titoloalcolpot1="";
        String titoloalcoleff1="";
        String num_prot1="";
        String ente_cert1="";
        String data_ido1="";
        String tenore_zucchero1="";
        String tenore_zucchero3="";
        String titoloalcoltot3="";
        String titoloalcoleff3="";
        String titoloalcolpot3="";
        String titoloalcolpot4="";
        String titoloalcoleff2="";
        String tenore_zucchero2="";
        String montegradi="";
        String perc_igp1="";
        String perc_igp2="";
        String perc_igp3="";
        String note="";
        String data_operazione="";
        String temp_double="";
        double qtaL1=0;
        double qtaKg2=0;
        double qtaL2=0;
        double qtaKg1=0;
        double qtaL3=0;
        double qtaKg3=0;
        String invio_sian_oper="";
        String esonero_deroga ="";
        String altre_varieta3="";
        String num_doc_giust="";
        String data_doc_giust="";

        // The inflow product comes from the text field, not from table 3, whose rows only supply
        // tank quantities.
        prodotto3=editText_prodotto3.getText().trim();
        note=this.note.getText().trim();

        LocalDate dat=null;
        // Dates are taken as LocalDate.toString text (yyyy-mm-dd); an empty date picker leaves an
        // empty string.
        dat=dtp_data.getValue();
        if (dat!=null){
            data_operazione=dat.toString();
        }
        dat=dtp_datadocgiust.getValue();
        if (dat!=null){
            data_doc_giust=dat.toString();
        }

       // The leading null entry gives no code, so an empty exemption is stored.
       CodiceDescrizione des= cmbx_esoneroderoga.getSelectionModel().getSelectedItem();
       if (des!=null){
           esonero_deroga=des.getCodice();
       }

        num_doc_giust=editText_numdocgiust.getText().trim();
        titoloalcoltot3=editText_titolo_alcol_tot3.getText().trim();
        titoloalcoleff3=editText_titolo_alcol_eff3.getText().trim();
        altre_varieta3=editText_altrevarieta3.getText().trim();

        // Each table is summed separately; table-1 rows of 100 and 50 litres give qtaL1 = 150.
        // Only the inflow totals are stored directly, the outflow totals feed the checks.
        for (int i=0;i<lista_1.size();i++) {
            qtaKg1 += lista_1.get(i).getColumn_qtaKg();
            qtaL1 += lista_1.get(i).getColumn_qtaL();
        }

        for (int i=0;i<lista_2.size();i++) {
            qtaKg2 += lista_2.get(i).getColumn_qtaKg();
            qtaL2 += lista_2.get(i).getColumn_qtaL();
        }

        for (int i=0;i<lista_3.size();i++) {
            qtaKg3 += lista_3.get(i).getColumn_qtaKg();
            qtaL3 += lista_3.get(i).getColumn_qtaL();
        }


        // Holds the validation messages in order; count is the next free slot, and only non-null
        // entries are shown.
        String [] campi_vuoti = new String[20];

        // Every blocking message is appended here first; the save stops only after all checks have
        // run, so the user sees every problem at once.
        int count=0;

        //CONTROLLI VALIDAZIONE DATI POOL1
        for (int i=0;i<lista_1.size();i++) {
            // prodotto1 is reused for table 2 below; it only holds the row being checked.
            prodotto1 = lista_1.get(i).getColumn_prodotto();
            if (prodotto1.equals("")){
                campi_vuoti[count]=("(Prodotto Scarico) Campo bloccante ");count++;
            }else{

                // The SIAN data is a JSON array; as elsewhere in this class, the last record's
                // fields are the ones kept.
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                JSONArray ret=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                String stato_fisico="";
                String atto_certificato="";
                String classificazione="";
                String pratica_enologica="";

                for (int k=0;k<ret.length();k++){
                    JSONObject obj=ret.getJSONObject(k);
                     stato_fisico=obj.getString("sian_cod_stato_fisico");
                     atto_certificato=obj.getString("sian_atto_certificato");
                     classificazione=obj.getString("sian_classificazione");
                     pratica_enologica=obj.getString("sian_pratiche_eno");
                }

                String tit_tem = lista_1.get(i).getColumn_titoloalcolpot();
                String tit_eff = lista_1.get(i).getColumn_titoloalcoleff();

                    // Table-1 products need a SIAN classification and physical state "1"; table-2
                    // products below are checked only for the physical state.
                    if (classificazione.equals("")) {
                    campi_vuoti[count] = ("(Classificazione Scarico) Campo bloccante"); count++;
                }

                // The physical state is compared as the string "1"; a missing product record
                // leaves it empty, which also blocks.
                if (stato_fisico.equals("1") == false){
                    campi_vuoti[count] = ("(StatoFisico Scarico) Campo bloccante"); count++;
                }

            }

        }

        //CONTROLLI VALIDAZIONE DATI POOL2
        for (int i=0;i<lista_2.size();i++) {
            // Each table-2 row is checked for a product code and physical state "1"; a row without
            // a product blocks with the same message as table 1.
            prodotto1 = lista_2.get(i).getColumn_prodotto();
            if (prodotto1.equals("")){
                campi_vuoti[count]=("(Prodotto Scarico) Campo bloccante ");count++;
            }else{

                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                JSONArray ret=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                String stato_fisico="";
                String atto_certificato="";
                String classificazione="";
                String pratica_enologica="";

                for (int k=0;k<ret.length();k++){
                    JSONObject obj=ret.getJSONObject(k);
                    stato_fisico=obj.getString("sian_cod_stato_fisico");
                    atto_certificato=obj.getString("sian_atto_certificato");
                    classificazione=obj.getString("sian_classificazione");
                    pratica_enologica=obj.getString("sian_pratiche_eno");
                }


                String tit_tem = lista_2.get(i).getColumn_titoloalcolpot();
                String tit_eff = lista_2.get(i).getColumn_titoloalcoleff();


                if (stato_fisico.equals("1") == false){
                    campi_vuoti[count] = ("(StatoFisico Scarico) Campo bloccante"); count++;
                }

            }

        }

        //CONTROLLI VALIDAZIONE DATI POOL3
        if (prodotto3.equals("")) {
            // The inflow product is required and must have physical state "1", a winemaking
            // practice and a classification in its SIAN data.
            campi_vuoti[count] = ("(Prodotto Carico) Campo bloccante ");
            count++;
        }else {

            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
            JSONArray ret = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            String stato_fisico = "";
            String pratica_enologica = "";
            String classificazione = "";


            for (int i = 0; i < ret.length(); i++) {
                JSONObject obj = ret.getJSONObject(i);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                pratica_enologica = obj.getString("sian_pratiche_eno");
                classificazione = obj.getString("sian_classificazione");
            }
            if (stato_fisico.equals("1") == false) {
                campi_vuoti[count] = ("(Prodotto carico) Stato Fisico Campo bloccante");
                count++;
            }
            if (pratica_enologica.equals("")) {
                campi_vuoti[count] = ("(Prodotto carico) Pratica Enologica Campo bloccante");
                count++;
            }
            if (classificazione.equals("")) {
                campi_vuoti[count] = ("(Prodotto carico) Classificazione Campo bloccante");
                count++;
            }
        }

        HashMap lis = FXMLDocumentController.util.getParameters();
        String  mexal_collegamento=lis.get("MEXAL_COLLEGAMENTO").toString();
        String  mexal_collegamento_prodotto_conf=lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String  mexal_produzione=lis.get("MEXAL_PRODUZIONE").toString();


        // Editing a saved operation that is not marked as sent to SIAN, whose date
        // util.checkIFSameDate does not confirm as unchanged, asks for the word PROCEDI; typing it
        // sets controlIfChangeDate, which makes insert_update clear the stored SIAN id.
        if (flag_modifica==true){
            //richiedo la password per andare avanti
            boolean trap=check_idSian.isSelected();
            // Compares the stored operation idRowSelected with the new date text.
            boolean dater=FXMLDocumentController.util.checkIFSameDate(idRowSelected,data_operazione);

            if (!(trap) && !(dater)) {
                TextInputDialog dialogim = new TextInputDialog("");
                dialogim.setTitle("SICUREZZA");
                dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                dialogim.setContentText("Password (PROCEDI):");
                Optional<String> resultim = dialogim.showAndWait();
                // Cancelling or typing anything other than PROCEDI does not stop the save; it only
                // leaves controlIfChangeDate false.
                if (resultim.isPresent()) {
                    if (resultim.get().trim().trim().equals("PROCEDI")) {
                        //se si procede sarà cambiata la data della operazione
                        controlIfChangeDate=true;
                    }
                }
            }
        }


        // A table passes when either of its totals is non-zero: a row with 10 litres and 0 kg
        // passes, an empty table does not. All three tables need a quantity.
        if ((qtaKg1 ==0) && (qtaL1 ==0)){
            campi_vuoti[count]=("Prodotto Scarico Qta bloccante");count++;
        }
        if ((qtaKg2 ==0) && (qtaL2 ==0)){
            campi_vuoti[count]=("Prodotto Scarico2 Qta bloccante");count++;
        }
        if ((qtaKg3 ==0) && (qtaL3 ==0)){
            campi_vuoti[count]=("Prodotto Carico Qta bloccante");count++;
        }


        // The first slot is filled exactly when at least one check failed, so this single test
        // decides whether to stop.
        if (campi_vuoti[0]!=null){
            StringBuilder builder = new StringBuilder();
            for (String s : campi_vuoti){
                if (s!=null) {
                    builder.append(s+"\r\n");
                }
            }
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE:","VALIDAZIONE",builder.toString());
            return;
        }


        String ret="";

        // A fresh docsMX per run means a rollback deletes only documents created by this save.
        docsMX=new ArrayList<>();
        List<String> prodotto= new ArrayList<>();;
        List<Double> qta=new ArrayList<>();
        List <String> lotto=new ArrayList<>();
        List <Double> lotto_qta=new ArrayList<>();
        String resulT="";


        // A status request to the same server must answer exactly "STARTED"; any other reply ends
        // the save before any document or database write.
        String shakeron = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER#@STATUS");
        if (shakeron.equals("STARTED")) {
            //preparo i dati del movimento e chiamo la funzione del collegamento
            prodotto.clear();
            qta.clear();
            lotto.clear();
            lotto_qta.clear();
            // Collects the outflow products of tables 1 and 2 that sk1Comm reports as linked, each
            // with its quantity and an empty lot.
            for (ColumnTablePoolCompleta liss : lista_1) {
                String categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(liss.getColumn_prodotto());
                String um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                Double massa=FXMLDocumentController.ricerca.getMassaFromProdottoReturn(liss.getColumn_prodotto());
                //controllo se va collegato con mexal o no
                resulT=FXMLDocumentController.sk1Comm.checkArtMexal(liss.getColumn_prodotto());
                // An error from the article check stops the save; no document has been created yet
                // at this point.
                if (resulT.contains("#ERR:")){
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:","",resulT);
                    return;
                }
                // The reply must be an integer; a positive value marks the product as linked.
                // Non-numeric text throws NumberFormatException out of salva, which
                // btnSalvaMovimento only logs.
                int collegato=Integer.parseInt(resulT);
                if (collegato>0){
                    String h="";
                    // && binds tighter than ||, so litres are sent for a kg product with positive
                    // mass per volume and for any product in litres; all other products send
                    // kilograms.
                    if ((massa>0) && (um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))){
                        prodotto.add(liss.getColumn_prodotto());
                        qta.add(liss.getColumn_qtaL());
                        lotto.add("");
                        lotto_qta.add(0.0);
                    }else{
                        prodotto.add(liss.getColumn_prodotto());
                        qta.add(liss.getColumn_qtaKg());
                        lotto.add("");
                        lotto_qta.add(0.0);
                    }
                }

            }

            // Table-2 products join the same lists, so all outflows of both tables go into one
            // outflow document.
            for (ColumnTablePoolCompleta liss : lista_2) {
                String categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(liss.getColumn_prodotto());
                String um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                Double massa=FXMLDocumentController.ricerca.getMassaFromProdottoReturn(liss.getColumn_prodotto());
                //controllo se va collegato con mexal o no
                resulT=FXMLDocumentController.sk1Comm.checkArtMexal(liss.getColumn_prodotto());
                if (resulT.contains("#ERR:")){
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:","",resulT);
                    return;
                }
                int collegato=Integer.parseInt(resulT);
                if (collegato>0){
                    String h="";
                    if ((massa>0) && (um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))){
                        prodotto.add(liss.getColumn_prodotto());
                        qta.add(liss.getColumn_qtaL());
                        lotto.add("");
                        lotto_qta.add(0.0);
                    }else{
                        prodotto.add(liss.getColumn_prodotto());
                        qta.add(liss.getColumn_qtaKg());
                        lotto.add("");
                        lotto_qta.add(0.0);
                    }
                }

            }
            //genero i documenti
            if (prodotto.size()>0) {

                //scarico prima
                ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "LIEL", lotto, lotto_qta, idRowSelected);
                // The reply of the outflow SLCLCreate call just above, made with the codes "SL",
                // "SCA" and "LIEL" and idRowSelected (0 for a new operation), is a failure when it
                // contains "#ERR"; otherwise it is stored in docsMX.
                if (ret.contains("#ERR")) {
                    //se arriva errore da mexal prima di uscire cancello tutti i documenti gia creati nella lista docsmx
                    for (int i = 0; i < docsMX.size(); i++) {
                        // At this first call docsMX is still empty, so the loop deletes nothing;
                        // the same loop after the inflow call deletes the outflow document.
                        String[] si = new String[1];
                        int[] se = new int[1];
                        int[] nu = new int[1];
                        String[] da = new String[1];
                        String[] cl = new String[1];
                        // Each stored reply is split on "|"; series and number are parsed as
                        // decimals and floored, so "2.0" gives 2.
                        String[] h = docsMX.get(i).split("\\|");
                        si[0] = h[0];
                        se[0] = (int) Math.floor(Double.parseDouble(h[1]));
                        nu[0] = (int) Math.floor(Double.parseDouble(h[2]));
                        // The yyyymmdd text of the fourth field is rewritten as yyyy-mm-dd for the
                        // delete call.
                        String anno=h[3].substring(0,4);
                        String mese=h[3].substring(4,6);
                        String gg=h[3].substring(6,8);
                        da[0] =anno+"-"+mese+"-"+gg;
                        cl[0] = "";
                        //cancello il tutto
                        FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);
                    }
                    // A reply containing "Documento" also tells the user to close the document
                    // left open in the external system before saving again.
                    if (ret.contains("Documento")){
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                        return;
                    }
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                    return;
                }else{
                    // The reply is kept in docsMX so insert_update can link the document to the
                    // operation and a later failure can delete it.
                    docsMX.add(ret);
                }
            }

            // The lists are emptied so the inflow document below carries only the inflow product.
            prodotto.clear();
            qta.clear();
            lotto.clear();
            lotto_qta.clear();


            // Unit, category and mass per volume of the inflow product decide whether litres or
            // kilograms are sent.
            String categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
            String um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            Double massa=FXMLDocumentController.ricerca.getMassaFromProdottoReturn(prodotto3);
            //controllo se va collegato con mexal o no
            resulT=FXMLDocumentController.sk1Comm.checkArtMexal(prodotto3);
            // If the article check fails, the outflow document already created is deleted before
            // returning.
            if (resulT.contains("#ERR:")){
                //cancello il documento di scarico gia creato nella lista docsmx
                for (int i = 0; i < docsMX.size(); i++) {
                    String[] h = docsMX.get(i).split("\\|");
                    // Same parsing as the other rollback loops, written inline: sigla, floored
                    // series and number, and the date rebuilt as yyyy-mm-dd.
                    FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                            new String[]{h[3].substring(0,4)+"-"+h[3].substring(4,6)+"-"+h[3].substring(6,8)}, new String[]{""});
                }
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:","",resulT);
                return;
            }
            // Non-numeric replies throw here as in the outflow loop; a value of 0 or less means no
            // inflow document.
            int collegato=Integer.parseInt(resulT);
            if (collegato>0){
                String h="";
                // The inflow document carries the whole table-3 total, in litres or kilograms by
                // the same rule as the outflows.
                if ((massa>0) && (um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))){
                    prodotto.add(prodotto3);
                    qta.add(qtaL3);
                    lotto.add("");
                    lotto_qta.add(0.0);
                }else{
                    prodotto.add(prodotto3);
                    qta.add(qtaKg3);
                    lotto.add("");
                    lotto_qta.add(0.0);
                }
            }


            // The inflow document is created only if the inflow product is linked; an unlinked
            // product leaves docsMX with at most the outflow document.
            if (prodotto.size()>0) {
                //carico la vasca
                ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "CL", "CAR", "LIEL", lotto, lotto_qta, idRowSelected);
                // On failure every document created in this save, outflow included, is deleted
                // before the error is shown.
                if (ret.contains("#ERR")) {
                    //se arriva errore da mexal prima di uscire cancello tutti i documenti gia creati nella lista docsmx
                    for (int i = 0; i < docsMX.size(); i++) {
                        String[] si = new String[1];
                        int[] se = new int[1];
                        int[] nu = new int[1];
                        String[] da = new String[1];
                        String[] cl = new String[1];
                        String[] h = docsMX.get(i).split("\\|");
                        si[0] = h[0];
                        se[0] = (int) Math.floor(Double.parseDouble(h[1]));
                        nu[0] = (int) Math.floor(Double.parseDouble(h[2]));
                        String anno=h[3].substring(0,4);
                        String mese=h[3].substring(4,6);
                        String gg=h[3].substring(6,8);
                        da[0] =anno+"-"+mese+"-"+gg;
                        cl[0] = "";
                        //cancello il tutto
                        FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);
                    }
                    if (ret.contains("Documento")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                        return;
                    }
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                    return;
                } else {
                    // Both documents are now in docsMX, outflow first and inflow second, in the
                    // order insert_update writes their link rows.
                    docsMX.add(ret);
                }
            }


            // insert_update resets the form itself on success; on failure it has already shown the
            // server error, and this loop only removes the documents.
            if (!insert_update(data_operazione,prodotto3,qtaKg1,qtaL1,qtaKg2,qtaL2,qtaKg3,qtaL3,titoloalcoltot3,titoloalcoleff3,altre_varieta3,note,data_doc_giust,num_doc_giust,esonero_deroga)) {
                //se il salvataggio fallisce cancello tutti i documenti gia creati nella lista docsmx
                for (int i = 0; i < docsMX.size(); i++) {
                    // Each stored document is deleted with its sigla, series, number and date, as
                    // in the earlier rollbacks.
                    String[] h = docsMX.get(i).split("\\|");
                    String[] si = new String[]{h[0]};
                    int[] se = new int[]{(int) Math.floor(Double.parseDouble(h[1]))};
                    int[] nu = new int[]{(int) Math.floor(Double.parseDouble(h[2]))};
                    String[] da = new String[]{h[3].substring(0,4)+"-"+h[3].substring(4,6)+"-"+h[3].substring(6,8)};
                    String[] cl = new String[]{""};
                    FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);
                }
            }


        }else{
            // Without the "STARTED" status nothing is created or stored.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
            return;
        }


    }

    /**
     * Puts the form back to a new operation: clears the text fields and the three tank lists,
     * leaves edit mode, sets today's date, selects the blank exemption and zeroes idRowSelected.
     * The supporting-document fields are not cleared here.
     */
    public void resetta() {

        note.setText("");
        editText_prodotto3.setText("");
        editText_prodottodescrizione3.setText("");
        editText_titolo_alcol_tot3.setText("");
        editText_titolo_alcol_eff3.setText("");
        editText_altrevarieta3.setText("");
        flag_modifica = false;
        // Date back to today so a new operation does not inherit an edited one's date.
        dtp_data.setValue(LocalDate.now());
        lista_1.clear();
        lista_2.clear();
        lista_3.clear();
        table_vasca1.getItems().clear();
        table_vasca2.getItems().clear();
        table_vasca3.getItems().clear();
        table_vasca1.refresh();
        table_vasca2.refresh();
        table_vasca3.refresh();
        // selectFirst picks the null entry that riempiEsoneroDeroga puts first.
        cmbx_esoneroderoga.getSelectionModel().selectFirst();

        // Zeroing idRowSelected makes the next SLCLCreate call and insert_update treat the form as
        // a new operation.
        idRowSelected=0;
        note.setText("");
    }

    
    /**
     * Loads operation rowID into the form for editing: the SIAN id and send date, then every
     * movement, which goes to table 1, table 2 or the inflow fields and table 3 by its type and
     * state. flag_modifica is set only once everything has loaded.
     */
    public void modifica(int rowID) throws IOException, JSONException, FileNotFoundException, URISyntaxException {
        HashMap lis = FXMLDocumentController.util.getParameters();
        String MEXAL_COLLEGAMENTO = lis.get("MEXAL_COLLEGAMENTO").toString();
        String MEXAL_COLLEGAMENTO_PRODOTTO_CONF = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String MEXAL_PRODUZIONE = lis.get("MEXAL_PRODUZIONE").toString();
        // Parameters are read again here; a missing key throws during the unboxing or toString.
        boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
        // resetta clears all three tables and zeroes idRowSelected, so the id is stored only after
        // this call.
        this.resetta();
        idRowSelected = rowID;
        String strJson = "";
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
        // The SQL turns the date '0000-00-00' into null, and the code below also treats the text
        // "null", an empty string and '0000-00-00' as no send date.
        strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id=" + idRowSelected + "");
        str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        // Only the last record's id and date are kept; with no record the id stays 0 and the SIAN
        // controls are hidden.
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec = arrayJson.getJSONObject(i);
                id_sian = rec.getInt("invio_sian_id");
                data_sian = rec.getString("invio_sian_data");
            }
            // A positive SIAN id shows the checkbox with that id as its text; insert_update later
            // parses this text to rewrite the id on save.
            if (id_sian > 0) {
                this.label_Sian.setVisible(true);
                this.check_idSian.setVisible(true);
                this.check_idSian.setText(id_sian + "");
                // The box is checked only for a real send date; every form of missing date leaves
                // it unchecked.
                if (!data_sian.equals("")) {
                    if (!data_sian.equals("0000-00-00")) {
                        if (data_sian.equals("null")) {
                            this.check_idSian.setSelected(false);
                        } else {
                            this.check_idSian.setSelected(true);
                        }
                    } else {
                        this.check_idSian.setSelected(false);
                    }
                } else {
                    this.check_idSian.setSelected(false);
                }                

            } else {
                this.check_idSian.setSelected(false);
                this.check_idSian.setText("0");
                this.label_Sian.setVisible(false);
                this.check_idSian.setVisible(false);
            }

            tipoSQL = new ArrayList<String>();
            strSQL = new ArrayList<String>();
            lenghtBidimensionalArray = new ArrayList<Integer>();
            lastID = new ArrayList<Boolean>();
            lastID.add(false);
            tipoSQL.add("select");
            
            // Joins the operation, its movements, the product data, the sugar-content and
            // exemption descriptions, limited to the products of the current company context,
            // which are concatenated from the global values.
            strSQL.add("SELECT b.altre_varieta,IFNULL(b.montegradi,0) AS montegradi,IFNULL(b.grado_acidita,0) AS grado_acidita,u.descrizione AS descr_cod_esonero_deroga,a.invio_sian_operazione,k.DESCRIZIONE AS descr_tenore_zucchero,z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,a.cod_esonero_deroga,b.tenore_zucchero,z.sian_massa_volumica,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,z.descrizione,b.cod_stato_fisico,z.codice,b.id,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume FROM c_operazioni AS a "
                    + "LEFT JOIN c_movimenti AS b ON b.id_oper=a.id "
                    + "LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf "
                    + "LEFT JOIN sian_t_tenore_zuccheri AS k ON k.CODICE=b.tenore_zucchero "
                    + "LEFT JOIN sian_t_causale_obbligo_deroga AS u ON a.cod_esonero_deroga=u.codice "
                    + "WHERE a.id=" + idRowSelected + " "
                    + "AND z.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND z.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND z.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND z.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
            str =  FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select =  FXMLDocumentController.sk1Comm.ServerEsecuteRequest( FXMLDocumentController.GLOBAL_IP,  FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
            // A server error here ends the load with an alert; the SIAN controls set above stay as
            // they are.
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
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
                double litri = 0.0;
                int invio_sian_operazione = 0;
                String prodottoS = "";
                String esonero_deroga = "";
                String descr_esonero_deroga = "";
                String tenore_zucchero = "";
                String descr_tenore_zucchero = "";
                String prodottodescr = "";
                String data_documento_giust = "";
                String num_doc_giust = "";
                String altre_varieta="";
                String cod_prod_mx = "";
                boolean relbool = false;
                String atto_cert = "";
                String data_oper = "";
                double massa = 0;
                int ls = 0;
                double grado_acidita = 0.0;
                double montegradi = 0.0;
                // Each record is one movement; the scalar fields are overwritten by every record,
                // so the operation-level values shown at the end come from the last record.
                for (int i = 0; i < arrayJson1.length(); i++) {
                    try {
                        JSONObject rec = arrayJson1.getJSONObject(i);
                        tipo_mov = rec.getString("tipo_mov");
                        prod_stato = rec.getString("prod_stato");
                        descrizione = rec.getString("descrizione");
                        cod_prod_mx=rec.getString("cod_prod_mx");
                        // Fields that may be empty are read as text with the word "null" stripped,
                        // so a missing value becomes an empty string.
                        descr_tenore_zucchero = rec.getString("descr_tenore_zucchero").replace("null", "");
                        percigp = rec.getString("perc_igp");
                        qta_mov = rec.getDouble("qta");
                        litri = rec.getDouble("litri");
                        invio_sian_operazione = rec.getInt("invio_sian_operazione");
                        montegradi =  rec.getDouble("montegradi");
                        grado_acidita = rec.getDouble("grado_acidita");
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
                        data_documento_giust = rec.getString("data_doc_giustificativo").replace("null", "");
                        num_doc_giust = rec.getString("numero_doc_giustificativo").replace("null", "");
                        note = rec.getString("note").replace("null", "");
                        /**
                         * 
                         * MODIFICA PRODOTTO SUI BIANCHI (tipo movimento S prodotto_stato) POI SULL'IMBOTTIGLIATO I1
                         * 
                         */
                        if (tipo_mov.equals("S") && prod_stato.equals("B")) {
                            // Outflow movements are stored negative, so the sign is flipped for
                            // display: a stored -100 becomes 100.
                            qta_mov = qta_mov * -1;
                            tipoSQL = new ArrayList<String>();
                            strSQL = new ArrayList<String>();
                            lastID = new ArrayList<Boolean>();
                            lastID.add(false);
                            // Finds the tanks touched by this movement through
                            // gen_vasi_vinari_mov, one row per tank code, with the send flag
                            // defaulting to 0 and the stored quantity.
                            strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM ("
                                            + "SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a "
                                            + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso "
                                            + "WHERE b.id_mov=" + id_mov + " "
                                            + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                            tipoSQL.add("select");
                            strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                            data_select =  FXMLDocumentController.sk1Comm.ServerEsecuteRequest( FXMLDocumentController.GLOBAL_IP,  FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                            if (!data_select.contains("#ERR:")) {
                                int id = 0;
								double qta = 0;
								JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
								// No tank rows means the movement had no tank, and a single
								// tankless row is built in the else branch below.
								if(arrayo.length()>0){
									for (int k = 0; k < arrayo.length(); k++) {
										try {
											JSONObject recr = arrayo.getJSONObject(k);
											qta = recr.getDouble("qta_mov");
											// The tank quantity is also stored negative and is
											// flipped back in the same way.
											qta = qta*-1;
											id = recr.getInt("id");
											JSONArray array=null;
											if(GESTIONE_VASCHE){
												// With tank management, a group tank must match this
												// product and its certification fields, while a
												// non-group tank is found by id alone; single quotes
												// are doubled in each value.
												array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='" + prodotto.replace("'", "''") + "' AND num_prot_ido='" + num_prot.replace("'", "''") + "' AND ente_cert='" + ente_cert.replace("'", "''") + "' AND data_ido='" + data_ido.replace("'", "''") + "' AND id=" + id + " AND flg_gruppo='1') OR (id=" + id + " AND flg_gruppo='0')  GROUP BY id ");
											}else{
												array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
											}
											if(array.length()>0){
												for(int j=0;j<array.length();j++){
													JSONObject recd = array.getJSONObject(j);
													recd.getInt("id");
													// Stock is rounded to 3 decimals and residue to 2
													// before being shown.
													double giacenza_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
													double residuo_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 2);
													relbool=false;
													// A stored flag of 1 keeps the tank's send flag
													// checked when the row is rebuilt.
													if(recr.getInt("flg_invio_sian") ==1){
														relbool=true;
													}
													double kg = 0;
													// Kilograms are recomputed from litres instead of
													// being read back: 125 litres at massa 0.8 give 100
													// kg, and a massa of 0, or of 99 or more, gives
													// kilograms equal to litres.
													if (massa > 0 && massa < 99) {
														kg = FXMLDocumentController.util.MyMathRound((qta * massa), 3);
													} else {
														kg = qta;
													}
													double L = qta;
													// Rounding up follows the same rule as the edit
													// handlers, read again from the parameters.
													boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
													if (KG_ROUNDUP) {
														kg = FXMLDocumentController.util.RoundUpCeiling(kg);

													}
													// Table-1 rows are added inside the stock loop, so a
													// tank whose stock lookup returns nothing is not
													// shown at all.
													this.lista_1.add(new ColumnTablePoolCompleta(
														id,
														prodotto,
														prodottodescr,
														recr.getString("codice_vaso"),
														recr.getString("descr_vaso"),
														giacenza_back,
														residuo_back,
														percigp,
														titolo_alcol_tot,
														titolo_alcol_pot,
														titolo_alcol_eff,
														null,
														(FXMLDocumentController.util.MyMathRound(L, 3)),
														(FXMLDocumentController.util.MyMathRound(kg, 3)),
														relbool,
														"",
														"",
														null,
														null,
														cod_prod_mx,
														"",
														"",
														0.0,
														"",
														"",
														"",
														"",
														(grado_acidita + ""),
														(montegradi + ""),
														"",
														"",
														altre_varieta,
														recd.getDouble("capacita")
													)
													);
												}		
											}
										} catch (JSONException ex) {
											FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
											return;
										}
									}
								}else{
									// A movement without tanks gets one row carrying the product's
									// overall stock, taken from the last "litri" record.
									JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto,"","");
									double giacenza_back=0;
									for(int j=0;j<ar.length();j++){
										JSONObject obj = ar.getJSONObject(j);
										giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"),3);
									} 
									// The tankless row uses the movement id as its id, flips the
									// sign of the stored litres and uses qta_mov, already made
									// positive above.
									this.lista_1.add(new ColumnTablePoolCompleta(
											id_mov,
											prodotto,
											prodottodescr,
											"",
											"",
											giacenza_back,
											0.0,
											percigp,
											titolo_alcol_tot,
											titolo_alcol_pot,
											titolo_alcol_eff,
											null,
											(FXMLDocumentController.util.MyMathRound(-litri, 3)),
											(FXMLDocumentController.util.MyMathRound(qta_mov, 3)),
											false,
											"",
											"",
											null,
											null,
											cod_prod_mx,
											"",
											"",
											0.0,
											"",
											"",
											"",
											"",
											String.valueOf(grado_acidita),
											String.valueOf(montegradi),
											"",
											"",
											"",
											0.0
									)
									); 
								}
                            }
                        } else if (tipo_mov.equals("S") && prod_stato.equals("I1")) {
                            // Same loading as the "B" branch, for the "I1" outflows that go to
                            // table 2.
                            qta_mov = qta_mov * -1;
                            tipoSQL = new ArrayList<String>();
                            strSQL = new ArrayList<String>();
                            lastID = new ArrayList<Boolean>();
                            lastID.add(false);
                            // The tank query is identical to the table-1 branch; only the
                            // destination list differs.
                            strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM ("
                                            + "SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a "
                                            + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso "
                                            + "WHERE b.id_mov=" + id_mov + " "
                                            + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                            tipoSQL.add("select");
                            strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                            data_select =  FXMLDocumentController.sk1Comm.ServerEsecuteRequest( FXMLDocumentController.GLOBAL_IP,  FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                            if (!data_select.contains("#ERR:")) {
                                int id = 0;
								double qta = 0;
								JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
								if (arrayo.length() > 0) {
									for (int k = 0; k < arrayo.length(); k++) {
										try {
											JSONObject recr = arrayo.getJSONObject(k);
											qta = recr.getDouble("qta_mov");
											qta = qta*-1;
											id = recr.getInt("id");
											JSONArray array=null;
											if(GESTIONE_VASCHE){
												array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='" + prodotto.replace("'", "''") + "' AND num_prot_ido='" + num_prot.replace("'", "''") + "' AND ente_cert='" + ente_cert.replace("'", "''") + "' AND data_ido='" + data_ido.replace("'", "''") + "' AND id=" + id + " AND flg_gruppo='1') OR (id=" + id + " AND flg_gruppo='0')  GROUP BY id ");
											}else{
												array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
											}
											// Capacity here comes from the tank record of this
											// movement.
											double capacita = recr.getDouble("capacita");
											double giacenza_back=0;
											double residuo_back=0;
											// Unlike the table-1 branch, the row is added after
											// the stock loop, so a tank with no stock record still
											// appears, with stock and residue 0.
											for (int j = 0; j < array.length(); j++) {
												JSONObject recd = array.getJSONObject(j);
												giacenza_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
												residuo_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 2);
											}
											relbool = false;
											if (recr.getInt("flg_invio_sian") == 1) {
												relbool = true;
											}
											double kg = 0;
											if (massa > 0 && massa < 99) {
												kg = FXMLDocumentController.util.MyMathRound((qta * massa), 3);
											} else {
												kg = qta;
											}
											double L = qta;
											boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
											if (KG_ROUNDUP) {
												kg = FXMLDocumentController.util.RoundUpCeiling(kg);
											}
											// Quantities and kilograms are rebuilt as in table 1,
											// with the sign already flipped.
											this.lista_2.add(
												new ColumnTablePoolCompleta(
													id,
													prodotto,
													prodottodescr,
													recr.getString("codice_vaso"),
													recr.getString("descr_vaso"),
													giacenza_back,
													residuo_back,
													percigp,
													titolo_alcol_tot,
													titolo_alcol_pot,
													titolo_alcol_eff,
													null,
													(FXMLDocumentController.util.MyMathRound(L, 3)),
													(FXMLDocumentController.util.MyMathRound(kg, 3)),
													relbool,
													"",
													"",
													null,
													null,
													cod_prod_mx,
													"",
													"",
													0.0,
													"",
													"",
													"",
													"",
													(grado_acidita + ""),
													(montegradi + ""),
													"",
													"",
													altre_varieta,
													capacita
												)
											);
										} catch (JSONException ex) {
											FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
											return;
										}
									}
								}else{
									// Tankless fallback for table 2, built like the table-1 one.
									JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto,"","");
									double giacenza_back=0;
									for(int j=0;j<ar.length();j++){
										JSONObject obj = ar.getJSONObject(j);
										giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"),3);
									} 
									this.lista_2.add(new ColumnTablePoolCompleta(
										id_mov,
										prodotto,
										prodottodescr,
										"",
										"",
										giacenza_back,
										0.0,
										percigp,
										titolo_alcol_tot,
										titolo_alcol_pot,
										titolo_alcol_eff,
										null,
										(FXMLDocumentController.util.MyMathRound(-litri, 3)),
										(FXMLDocumentController.util.MyMathRound(qta_mov, 3)),
										false,
										"",
										"",
										null,
										null,
										cod_prod_mx,
										"",
										"",
										0.0,
										"",
										"",
										"",
										"",
										String.valueOf(grado_acidita),
										String.valueOf(montegradi),
										"",
										"",
										"",
										0.0
									)
									); 
								}
                            }
                        } else if (tipo_mov.equals("C") && prod_stato.equals("F")) {
                            /**
                             * 
                             * CARICO DI UN VINO FINITO NELLE VASCHE
                             * 
                             */
                            this.editText_prodotto3.setText(prodotto);
                            // Inflow movements refill the product, strength and variety fields;
                            // the product field itself was set just above and stays locked by the
                            // caller.
                            this.editText_prodottodescrizione3.setText(descrizione);
                            this.editText_titolo_alcol_tot3.setText(titolo_alcol_tot);
                            this.editText_titolo_alcol_eff3.setText(titolo_alcol_eff);
                            this.editText_altrevarieta3.setText(altre_varieta);
                            tipoSQL = new ArrayList<String>();
                            strSQL = new ArrayList<String>();
                            lastID = new ArrayList<Boolean>();
                            lastID.add(false);
                            strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM ("
                                            + "SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a "
                                            + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso "
                                            + "WHERE b.id_mov=" + id_mov + " "
                                            + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                            tipoSQL.add("select");
                            strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                            data_select =  FXMLDocumentController.sk1Comm.ServerEsecuteRequest( FXMLDocumentController.GLOBAL_IP,  FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                            if (!data_select.contains("#ERR:")) {
                                int id = 0;
								double qta = 0;
                                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                if (arrayo.length() > 0) {
                                    for (int k = 0; k < arrayo.length(); k++) {
                                        try {
                                            JSONObject recr = arrayo.getJSONObject(k);
                                            qta = recr.getDouble("qta_mov");
                                            // Inflow quantities are stored positive, so no sign
                                            // flip is needed here.
                                            id = recr.getInt("id");
                                            JSONArray array=null;
											if(GESTIONE_VASCHE){
												// For inflow tanks with tank management, group tanks
												// are matched by product and id only, without the
												// certification fields the outflow branches use.
												array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='" + prodotto.replace("'", "''") + "' AND id=" + id + " AND flg_gruppo='1' ) OR (id=" + id + " AND flg_gruppo='0' )   GROUP BY id ");
											}else{
												array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
											}
                                            double capacita = recr.getDouble("capacita");
                                            double giacenza_back=0;
                                            double residuo_back=0;
											for (int j = 0; j < array.length(); j++) {
												JSONObject recd = array.getJSONObject(j);
												recd.getInt("id");
												giacenza_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
												residuo_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 2);
											}
                                            relbool = false;
                                            if (recr.getInt("flg_invio_sian") == 1) {
                                                relbool = true;
                                            } else {
                                                relbool = false;
                                            }
                                            double kg = 0;
                                            if (massa > 0 && massa < 99) {
                                                kg = FXMLDocumentController.util.MyMathRound((qta * massa), 3);
                                            } else {
                                                kg = qta;
                                            }
                                            double L = qta;
                                            boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                                            if (KG_ROUNDUP) {
                                                kg = FXMLDocumentController.util.RoundUpCeiling(kg);

                                            }
                                            // Table-3 rows carry the same derived kilograms, send
                                            // flag and stock as the outflow rows.
                                            this.lista_3.add(new ColumnTablePoolCompleta(id,
                                                            prodotto,
                                                            prodottodescr,
                                                            recr.getString("codice_vaso"),
                                                            recr.getString("descr_vaso"),
                                                            giacenza_back,
                                                            residuo_back,
                                                            percigp,
                                                            titolo_alcol_tot,
                                                            titolo_alcol_pot,
                                                            titolo_alcol_eff,
                                                            null,
                                                            (FXMLDocumentController.util.MyMathRound(L, 3)),
                                                            (FXMLDocumentController.util.MyMathRound(kg, 3)),
                                                            relbool,
                                                            "",
                                                            "",
                                                            null,
                                                            null,
                                                            cod_prod_mx,
                                                            "",
																									"",
                                                            0.0,
                                                            "",
																									"",
																									"",
																									"",
                                                            String.valueOf(grado_acidita),
                                                            String.valueOf(montegradi),
                                                            "",
																									"",
																									"",
                                                            capacita
                                            )
                                            );                                   
                                        } catch (JSONException ex) {
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                            return;
                                        }
                                    }
                                }else{
									JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto,"","");
									double giacenza_back=0;
									for(int j=0;j<ar.length();j++){
										JSONObject obj = ar.getJSONObject(j);
										giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"),3);
								    }
									// The tankless inflow row keeps the stored litres and quantity
									// without negation.
									this.lista_3.add(new ColumnTablePoolCompleta(
										id_mov,
										prodotto,
										prodottodescr,
										"",
										"",
										giacenza_back,
										0.0,
										percigp,
										titolo_alcol_tot,
										titolo_alcol_pot,
										titolo_alcol_eff,
										null,
										(FXMLDocumentController.util.MyMathRound(litri, 3)),
										(FXMLDocumentController.util.MyMathRound(qta_mov, 3)),
										false,
										"",
										"",
										null,
										null,
										cod_prod_mx,
										"",
										"",
										0.0,
										"",
										"",
										"",
										"",
										String.valueOf(grado_acidita),
										String.valueOf(montegradi),
										"",
										"",
										"",
										0.0
									)); 
								}
                            }
                        }
                    } catch (JSONException ex) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        return;
                    }

                }
                
                // The lists were filled directly, so the tables are refreshed to redraw the new
                // rows.
                table_vasca1.refresh();
                table_vasca2.refresh();
                table_vasca3.refresh();
                
                // LocalDate.parse expects yyyy-mm-dd; an empty value, including a stored "null",
                // leaves the picker as resetta left it.
                if(!data_documento_giust.equals("")){
                    this.dtp_datadocgiust.setValue(LocalDate.parse(data_documento_giust));
                }
                this.editText_numdocgiust.setText(num_doc_giust);
                // An empty exemption code selects the blank first entry.
                if(esonero_deroga.equals("")) {
                    this.cmbx_esoneroderoga.getSelectionModel().selectFirst();
                    
                }else{
                    // A new CodiceDescrizione is selected by value; whether it matches an item of
                    // lista_esoneroderoga depends on that class's equals.
                    CodiceDescrizione ert = new CodiceDescrizione(esonero_deroga, descr_esonero_deroga);
                    this.cmbx_esoneroderoga.getSelectionModel().select(ert);
                }
                
                // Note and date come from the last record read, as for every operation-level
                // field.
                this.note.setText(note);
                // The stored operation date must parse as yyyy-mm-dd; a parse failure throws out
                // of modifica before edit mode is set.
                this.dtp_data.setValue(LocalDate.parse(data_oper));
                // Set last, so any error return above leaves the form in new-operation mode.
                this.flag_modifica=true;
            } else {
                // Errors from the movement query end the load after the alert; the tables are left
                // empty by the earlier resetta.
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            return;
        }
        
    }


    /**
     * Builds one batch of statements for the whole operation and sends it in a single request.
     * Preconditions: docsMX set by salva, and the SIAN checkbox text numeric. Returns true only
     * when the server reply has no "#ERR:"; on success it also resets the form and reloads the
     * list.
     */
    public boolean insert_update(String data_operazione, String prodotto3, double qtaKg1, double qtaL1,
                                 double qtaKg2, double qtaL2, double qtaKg3, double qtaL3,
                                 String titoloalcoltot3, String titoloalcoleff3,
                                 String altre_varieta3,String note,String data_doc_giust,String num_doc_giust,String esonero_deroga) throws IOException, JSONException, FileNotFoundException, URISyntaxException {
        // Index of the next row in tipo_ins and valore; every statement that adds a row must
        // advance it, so it always ends at totRighe.
        int iterator=0;
        boolean rt=false;
        FXMLDocumentController.util.getParameters();

        List<String> tipoSQL=new ArrayList<>();
        List<String> strSQL=new ArrayList<>();
        List<Integer> lenghtBidimensionalArray=new ArrayList<>();
        List<Boolean> lastID=new ArrayList<>();
        String testo="";
        String data_select = "";
        String [][] tipo_ins=null;
        String [][] valore=null;

        // The tables show the same lists as lista_1 to lista_3, so these counts match the rows
        // salva summed.
        int size1 = table_vasca1.getItems().size(); //numero elementi in vasca 1
        int size2 = table_vasca2.getItems().size(); //numero elementi in vasca 2
        int size3 = table_vasca3.getItems().size(); //numero elementi in vasca 3


        // A new operation needs the operation insert and the SET of @id_oper; editing adds the
        // DELETE of the old operation in front.
        int numFissi=2; //operazioni fisse aggiungi nuovo per insert o elimina per update
        if(flag_modifica){numFissi=3;}

        // A positive SIAN id adds one final UPDATE row.
        int haIdSian=0;
        if(Integer.parseInt(check_idSian.getText())>0){
            haIdSian=1;
        }
        // Row count for the inflow: its movement insert and the SET of @id_mov, plus one tank row
        // per table-3 entry when the product is bulk.
        int righeVasca3=0;
        //conteggio 1 : vasca3 per INS_J_MOVIMENTI si hanno 2 istruzioni sql + size3
        String stato_fisico="";
        // The SIAN data of the inflow product is read here only to decide, by the same unit test
        // as below, how many rows the inflow will need.
        String categoria= FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
        String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
        // verifica se è uno sfuso
        String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
        JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
        double massa=0;
        double volume_nominale=0;
        for(int j=0; j<ar.length(); j++) {
            JSONObject obj = ar.getJSONObject(j);
            stato_fisico = obj.getString("sian_cod_stato_fisico");
            massa = obj.getDouble("sian_massa_volumica");
            volume_nominale = obj.getDouble("sian_volume_nominale");
        }
        // Same precedence as elsewhere: a product in litres, or in kg with positive mass per
        // volume, counts as bulk.
        if (massa > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
            //è sfuso quindi
            righeVasca3+=2+size3;
        }else{ //non va in vasca 3 quindi 2
            righeVasca3+=2;

        }

        //conteggio 2 : vasca1, per ogni riga 3 istruzioni sql se sfuso, altrimenti 2
        int righeVasca1=0;
        // Each outflow row needs a movement insert and a SET of @id_mov, plus a tank movement when
        // bulk: 3 rows, otherwise 2.
        for(int i=0;i<size1;i++) {
            stato_fisico="";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(table_vasca1.getItems().get(i).getColumn_prodotto());
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            // verifica se è uno sfuso
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(table_vasca1.getItems().get(i).getColumn_prodotto());
            ar= FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa=0;
            volume_nominale=0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            if (massa > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                //è sfuso quindi 3
                righeVasca1 += 3;
            }else{ //non sfuso quindi 2
                righeVasca1+=2;
            }
        }

        //conteggio 3 : vasca2, per ogni riga 3 istruzioni sql se sfuso, altrimenti 2
        int righeVasca2=0;
        // Table 2 is counted by the same rule as table 1.
        for(int i=0;i<size2;i++) {
            stato_fisico="";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(table_vasca2.getItems().get(i).getColumn_prodotto());
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            // verifica se è uno sfuso
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(table_vasca2.getItems().get(i).getColumn_prodotto());
            ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa=0;
            volume_nominale=0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            if (massa > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                //è sfuso quindi 3
                righeVasca2 +=3;
            }else{ //non sfuso quindi 2
                righeVasca2+=2;
            }
        }

        // For an edit with two bulk rows in table 1, one in table 2, a bulk inflow with one tank,
        // two documents and a SIAN id: 3 + 6 + 3 + 3 + 2 + 1 = 18 rows.
        int totRighe=righeVasca2+numFissi+docsMX.size()+haIdSian+righeVasca1+ righeVasca3;


        // Every row is sized for 35 values; rows without placeholders use only their first cell.
        tipo_ins = new String[totRighe][35];
        valore = new String[totRighe][35];


        // 1 istruzione (solo in modifica)
        if(flag_modifica){
            // The old operation is deleted first in the same batch, and the insert below creates
            // the operation anew, with a new id.
            strSQL.add("DELETE FROM c_operazioni WHERE id="+idRowSelected);
            tipoSQL.add("delete");
            lastID.add(false);
            // Statements without placeholders carry an empty first cell and a length of 0.
            tipo_ins[iterator][0]="";
            valore[iterator][0]="";
            lenghtBidimensionalArray.add(0);

            iterator++;
        }

        // 2 istruzione (condiviso sia solo insert che insert/update)
        FXMLDocumentController.sqlUtil.insert_c_operazioni(
                FXMLDocumentController.GLOBAL_AZIENDA,
                FXMLDocumentController.GLOBAL_SOTTOAZZ,
                FXMLDocumentController.GLOBAL_ICQRF,
                "LI",
                data_operazione,
                "0",//progressivo
                "",//fornitore
                "",
                "",
                "",
                "",
                "",//indirizzo_destin
                "",
                "",
                "",//comuned_destin
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                //contatti
                "","","0",
                FXMLDocumentController.GLOBAL_CODCOMM,//codcomm
                esonero_deroga,//esonero o deroga
                note,//note
                "1",
                "",
                data_doc_giust,
                num_doc_giust,
                "0"
        );
        // sqlUtil exposes the statement it just built in public lists; they are copied right after
        // each call, before the next insert_* call builds another statement.
        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        tipo_ins[iterator]= FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator]= FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
        iterator++;


        // 3 istr.
        lastID.add(false);
        tipoSQL.add("insert");
        // LAST_INSERT_ID is read right after the operation insert so every later statement can use
        // @id_oper; placing any other insert between them would change that id.
        strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0]="";
        valore[iterator][0]="";
        iterator++;

        // per ogni prodotti dalla vasca 1 - alimenta quindi una uscita dalla vasca 1 aggiungendo una istruzione SQL
        String cod_prod_mx="";
        // A "#ERR" reply leaves cod_prod_mx as it was; the lookup result has the word "null"
        // removed.
        String res="";
        // One movement per table-1 row, each followed by the SET of @id_mov and, when bulk, its
        // tank movement.
        for(int k=0;k<size1;k++) {
            String prodotto1 = table_vasca1.getItems().get(k).getColumn_prodotto(); //nome prodotto in k-esima posizione
            res= FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto1);
            if(!res.equals("#ERR")) {
                cod_prod_mx = res.replace("null", "");
            }

            //calcolo e verifico unità di misura
            stato_fisico="";
            // The unit and SIAN data decide whether this row also gets a tank movement, by the
            // same rule used when counting rows.
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
            categoria= FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa=0;
            volume_nominale=0;
            for(int j=0; j<ar.length(); j++){
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico=obj.getString("sian_cod_stato_fisico");
                massa=obj.getDouble("sian_massa_volumica");
                volume_nominale=obj.getDouble("sian_volume_nominale");
            }


            // Outflows are written as negative quantities. For example, a tank-1 row of 100 kg and
            // 98 l becomes -100.0 and -98.0. Tank 1 uses operation type "B" and tank 2 "I1",
            // both with reason "LI".
            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,
                    FXMLDocumentController.GLOBAL_SOTTOAZZ,
                    "@id_oper",//id
                    "S", //Carico o scarico (S-C)
                    prodotto1,
                    "",
                    "",
                    "",
                    "0",//progress Q
                    (-1*table_vasca1.getItems().get(k).getColumn_qtaKg()) +"",
                    (-1*table_vasca1.getItems().get(k).getColumn_qtaL()) +"",
                    stato_fisico,
                    FXMLDocumentController.GLOBAL_ICQRF,
                    "B",//tipo operazione
                    "0",
                    FXMLDocumentController.GLOBAL_CODCOMM,
                    cod_prod_mx,
                    "",
                    table_vasca1.getItems().get(k).getColumn_percigp(),
                    table_vasca1.getItems().get(k).getColumn_titoloalcoltot(),
                    table_vasca1.getItems().get(k).getColumn_titoloalcolpot(),
                    table_vasca1.getItems().get(k).getColumn_titoloalcoleff(),
                    "",
                    table_vasca1.getItems().get(k).getColumn_gradoacidita(),//grado acidita
                    table_vasca1.getItems().get(k).getColumn_montegradi(),
                    "",
                    "",
                    table_vasca1.getItems().get(k).getColumn_altrevarieta() //alt varieta
            );
            // The outflow movement just built is copied into the batch, taking the next row index.
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator]= FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator]= FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;

            // 1 istr.
            lastID.add(false);
            tipoSQL.add("insert");
            // @id_mov is taken from LAST_INSERT_ID straight after the movement insert, so the tank
            // movement below points at that movement.
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0]="";
            valore[iterator][0]="";
            iterator++;

            //solo prodotto sfuso, cioè la umm è kg o lt
            if(massa>0 && um.toLowerCase().equals("kg")
                    || um.toLowerCase().equals("l")){

                // The row's send flag is stored as 1 or 0 on the tank movement.
                int flg_invio=0;
                if(table_vasca1.getItems().get(k).getColumn_invio())
                    flg_invio=1;
                // The tank movement uses the row's id as the tank id, reason "LI" and the negated
                // litres, so 80 litres become -80.0.
                FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,
                        FXMLDocumentController.GLOBAL_SOTTOAZZ,
                        "@id_mov",
                        table_vasca1.getItems().get(k).getColumn_id()+"",
                        "0",
                        "LI",//causale
                        prodotto1,
                        (-1*table_vasca1.getItems().get(k).getColumn_qtaL())+"",
                        FXMLDocumentController.GLOBAL_ICQRF,
                        FXMLDocumentController.GLOBAL_CODCOMM,
                        flg_invio+""
                        );
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

                tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;

            }

        }

        // per ogni prodotti dalla vasca 2 - alimenta quindi una uscita dalla vasca 2 - aggiunta una o più istruzioni SQL
        for(int k=0;k<size2;k++) {
            // Table-2 rows produce the same statements as table 1, except that the movement uses
            // operation "I1".
            String prodotto1 = table_vasca2.getItems().get(k).getColumn_prodotto(); //nome prodotto in k-esima posizione
            res= FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto1);
            if(!res.equals("#ERR")) {
                cod_prod_mx = res.replace("null", "");
            }

            //calcolo e verifico unità di misura
            stato_fisico="";
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
            categoria= FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa=0;
            volume_nominale=0;
            for(int j=0; j<ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }

            // Kilograms and litres are negated as for table 1.
            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,
                    FXMLDocumentController.GLOBAL_SOTTOAZZ,
                    "@id_oper",
                    "S", //Carico o scarico
                    prodotto1,
                    "",
                    "",
                    "",
                    "0",//progress Q
                    (-1*table_vasca2.getItems().get(k).getColumn_qtaKg()) + "",
                    (-1*table_vasca2.getItems().get(k).getColumn_qtaL()) + "",
                    stato_fisico,
                    FXMLDocumentController.GLOBAL_ICQRF,
                    "I1",//tipo operazione
                    "0",
                    FXMLDocumentController.GLOBAL_CODCOMM,
                    cod_prod_mx,
                    "",
                    table_vasca2.getItems().get(k).getColumn_percigp(),
                    table_vasca2.getItems().get(k).getColumn_titoloalcoltot(),
                    table_vasca2.getItems().get(k).getColumn_titoloalcolpot(),
                    table_vasca2.getItems().get(k).getColumn_titoloalcoleff(),
                    "",
                    table_vasca2.getItems().get(k).getColumn_gradoacidita(),//grado acidita
                    table_vasca2.getItems().get(k).getColumn_montegradi(),
                    "",
                    "",
                    table_vasca2.getItems().get(k).getColumn_altrevarieta() //alt varieta
                    );
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator]= FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator]= FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
            // 1 istr.
            lastID.add(false);
            tipoSQL.add("insert");
            // Each table-2 movement gets its own @id_mov before its tank movement.
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0]="";
            valore[iterator][0]="";
            iterator++;

            //solo prodotto sfuso, cioè la umm è kg o lt
            if(massa>0 && um.toLowerCase().equals("kg") ||
                        um.toLowerCase().equals("l")){

                // Send flags of table-2 rows are stored the same way as in table 1.
                int flg_invio=0;
                if(table_vasca2.getItems().get(k).getColumn_invio())
                    flg_invio=1;
                FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,
                        FXMLDocumentController.GLOBAL_SOTTOAZZ,
                        "@id_mov",
                        table_vasca2.getItems().get(k).getColumn_id()+"",
                        "0",
                        "LI",//causale
                        prodotto1,
                        (-1*table_vasca2.getItems().get(k).getColumn_qtaL()) + "",
                        FXMLDocumentController.GLOBAL_ICQRF,
                        FXMLDocumentController.GLOBAL_CODCOMM,
                        flg_invio+""
                        );
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;
            }
        }

        // 1 istruzione vasca3
        res= FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto3);
        // The inflow product's code lookup follows the same rule as the outflow rows.
        if(!res.equals("#ERR")) {
            cod_prod_mx = res.replace("null", "");
        }

        //calcolo e verifico unità di misura
        stato_fisico="";
        // The inflow unit decides whether table-3 tank rows are written at all.
        categoria= FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
        um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
        // verifica se è uno sfuso
        sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
        ar= FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
        massa=0;
        volume_nominale=0;
        for (int j = 0; j < ar.length(); j++) {
            JSONObject obj = ar.getJSONObject(j);
            stato_fisico = obj.getString("sian_cod_stato_fisico");
            massa = obj.getDouble("sian_massa_volumica");
            volume_nominale = obj.getDouble("sian_volume_nominale");
        }

        // One inflow movement of type "C" with operation "F" carries the form totals qtaKg3 and
        // qtaL3 as positive values, with strengths and varieties taken from the inflow fields.
        FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,
                FXMLDocumentController.GLOBAL_SOTTOAZZ,
                "@id_oper",
                "C", //Carico o scarico (S-C)
                prodotto3,
                "",
                "",
                "",
                "0",//progress Q
                qtaKg3 + "",
                qtaL3 + "",
                stato_fisico,
                FXMLDocumentController.GLOBAL_ICQRF,
                "F",//tipo operazione
                "0",
                FXMLDocumentController.GLOBAL_CODCOMM,
                cod_prod_mx,
                "",
                "",
                titoloalcoltot3,
                "",
                titoloalcoleff3,
                "",
                "",//grado acidita
                "",
                "",
                "",
                altre_varieta3 //alt varieta
                );
        // The inflow movement is copied into the batch in the same way as the outflows.
        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        tipo_ins[iterator]= FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator]= FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
        iterator++;
// 1 istr.
        lastID.add(false);
        tipoSQL.add("insert");
        // The last @id_mov becomes the inflow movement, so every table-3 tank row is linked to it.
        strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0]="";
        valore[iterator][0]="";
        iterator++;

        //se è sfuso, aggiungi riga vasca 3
        if(massa>0 && um.toLowerCase().equals("kg") ||
                um.toLowerCase().equals("l")) {

            // per ogni prodotti dalla vasca 3 (combinazione di vasca1,vasca2) - aggiunta una o più istruzioni SQL
            for(int i=0;i<size3;i++) {
                // For a bulk product each table-3 row adds a tank movement with positive litres;
                // otherwise table 3 is not written.
                int flg_invio=0;
                if(lista_3.get(i).getColumn_invio())
                    flg_invio=1;
                // Reason "LI", the row's tank id and its litres, unnegated, are stored for each
                // inflow tank.
                FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,
                        FXMLDocumentController.GLOBAL_SOTTOAZZ,
                        "@id_mov",
                        lista_3.get(i).getColumn_id()+"",
                        "0",
                        "LI",//causale
                        prodotto3,
                        (lista_3.get(i).getColumn_qtaL()) + "",
                        FXMLDocumentController.GLOBAL_ICQRF,
                        FXMLDocumentController.GLOBAL_CODCOMM,
                        flg_invio +""
                        );
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;

            }
        }


        for(int i=0;i<docsMX.size();i++) {
            // formato: sigla|serie|numero|aaaammgg|tipo_mov|causale|magazzino
            String [] parti = docsMX.get(i).trim().split("\\|");
            // Each entry needs at least seven fields; sigla, series and number come first, and
            // fields 5 and 6 are parsed as the reason and the store.
            String sigla = parti[0];
            int serie = (int)Math.floor(Double.parseDouble(parti[1]));
            int numero = (int)Math.floor(Double.parseDouble(parti[2]));
            // Reason and store codes are parsed as decimals and floored, so "3.0" becomes 3.
            int causale = (int)Math.floor(Double.parseDouble(parti[5]));
            int magazzino = (int)Math.floor(Double.parseDouble(parti[6]));
            String anno = parti[3].substring(0, 4);
            String mese = parti[3].substring(4, 6);
            String gg = parti[3].substring(6, 8);
            String data = anno + "-" + mese + "-" + gg;
            // The fifth field is passed on as text as the movement type of the link row.
            String tipo_mov = parti[4];
            // Every document created in this save is linked to the new operation through @id_oper.
            FXMLDocumentController.sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA,
                    FXMLDocumentController.GLOBAL_SOTTOAZZ,
                    FXMLDocumentController.GLOBAL_ICQRF,
                    "@id_oper",
                    sigla,
                    serie + "",
                    numero + "",
                    data,
                    causale + "",
                    magazzino + "",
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
            tipo_ins[iterator]=FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
        }

        // per ultimo inserisco l'id_sian dentro c_operazione
        if(Integer.parseInt(check_idSian.getText().trim())>0) {
            // The SIAN update is the last statement, so it targets the operation inserted in this
            // batch through @id_oper.
            lastID.add(false);
            tipoSQL.add("update");
            // A checked box keeps the SIAN id and records today's date.
            boolean checked=check_idSian.isSelected();
            String updateSql="UPDATE c_operazioni SET invio_sian_id=";
            if(checked){
                updateSql+=Integer.parseInt(check_idSian.getText())+",invio_sian_data='"+ LocalDate.now().toString()+"' ";
            }else{
                // An unchecked box with no confirmed date change also keeps the id with today's
                // date; only after PROCEDI is typed in salva are the id and date cleared.
                if(!checked && !controlIfChangeDate){
                    updateSql+=Integer.parseInt(check_idSian.getText())+",invio_sian_data='"+ LocalDate.now().toString()+"' ";
                }else if(!checked && controlIfChangeDate){
                    // The cleared state stores id 0 and '0000-00-00', which modifica reads back as
                    // not sent.
                    updateSql += "0,invio_sian_data='0000-00-00' ";
                }
            }
            // Without this WHERE clause the update would apply to every operation; @id_oper
            // restricts it to the new one.
            updateSql+="WHERE id=@id_oper";
            strSQL.add(updateSql);
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0]="";
            valore[iterator][0]="";
            iterator++;
        }


        // The "ON" mode sends the typed values in tipo_ins and valore together with each
        // statement's placeholder count.
        String strJson = FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
        // The whole batch travels in one request; a reply containing "#ERR:" reports failure.
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

        // On success the form is reset and the saved list reloaded before returning true, so
        // salva's rollback does not run.
        if (!data_select.contains("#ERR:")) {
            resetta();
            editText_prodotto3.setEditable(true);
            clearCampi();
            flag_modifica=false;
            refreshLista();
            rt=true;
            FXMLDocumentController.toast.startToast("Operazione completata.","SUCCESSO","SUCCESSO");
        }else{
            // On failure the form keeps the user's entries, and salva deletes the documents
            // already created.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }

        // false tells salva to delete the created documents.
        return rt;
    }


	/**
	 * Deletes a stored operation after the user types PROCEDI: first its linked external
	 * documents, then the operation row, which is replaced by a row of type "C" with the same SIAN
	 * id when it had been sent.
	 */
	@SuppressWarnings({ "resource", "unchecked", "unused" })
	public boolean elimina(int id_delete) throws IOException, JSONException, FileNotFoundException, URISyntaxException {
		int id_sian_deri=0;
		String cod_oper_de="";
		List<String> tipoSQL=new ArrayList<String>();
		List<String> strSQL=new ArrayList<String>();
		List<Integer> lenghtBidimensionalArray=new ArrayList<Integer>();
		List<Boolean> lastID=new ArrayList<Boolean>();
		String sql="",data_select="",strJson="";
		String[][] tipo_ins=null,valore=null;
		String data_oper="";
		// Cancelling the dialog or typing anything else skips every step below.
		TextInputDialog dialogim = new TextInputDialog("");
		dialogim.setTitle("SICUREZZA");
		dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
		dialogim.setContentText("Password (PROCEDI):");
		Optional<String> resultim = dialogim.showAndWait();
		// The typed word is trimmed before comparison, so surrounding spaces are accepted.
		if (resultim.isPresent() && resultim.get().trim().equals("PROCEDI")){
			List<String> mx_doc_sigla = new ArrayList<String>();
			List<String> mx_doc_code = new ArrayList<String>();
			strSQL=new ArrayList<String>();
			tipoSQL=new ArrayList<String>();
			lastID=new ArrayList<Boolean>();
			
			strSQL=new ArrayList<String>();
			tipoSQL=new ArrayList<String>();
			lastID=new ArrayList<Boolean>();
			lastID.add(false);
			// Every external document linked to the operation is read so it can be deleted before
			// the operation itself.
			strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx  WHERE id_oper="+id_delete);
			tipoSQL.add("select");
			// This read uses the "ON" mode, unlike the other selects in this class.
			strJson=FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL, strSQL, null, null, lastID, null);
			data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
			if(data_select.contains("#ERR:")){
				FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",data_select);
				return false;
			}
			JSONArray ArrayJson=null;
			// An empty array reply means no linked documents, and the delete call is skipped.
			if(!data_select.equals("[]")){
				ArrayJson=FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
				int[] mx_num=new int[ArrayJson.length()];
				String[] mx_data=new String[ArrayJson.length()];
				String[] mx_cod_cli=new String[ArrayJson.length()];
				String[] mx_sigla=new String[ArrayJson.length()];
				int[] mx_ser=new int[ArrayJson.length()];
				int[] mx_mag=new int[ArrayJson.length()];
				for (int i = 0; i < ArrayJson.length(); i++) {
					JSONObject rec = ArrayJson.getJSONObject(i);
					mx_sigla[i]=rec.getString("mx_doc_sigla");
					// Dashes are removed, so a stored yyyy-mm-dd date is passed as yyyymmdd.
					mx_data[i]=rec.getString("mx_doc_data").replace("-", "");
					mx_mag[i]=rec.getInt("mx_doc_magazzino");
					mx_num[i]=rec.getInt("mx_doc_num");
					mx_ser[i]=rec.getInt("mx_doc_ser");
					mx_cod_cli[i]=rec.getString("mx_doc_clifor");
				}
				// All documents are deleted in one call with parallel arrays of sigla, series,
				// number, date and customer code.
				String err=FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla, mx_ser, mx_num, mx_data,mx_cod_cli);
				// A reply without "#OK:" raises a warning, unless it contains DOCUMENTO NON
				// TROVATO in any case; in both cases the operation is still deleted below.
				if(!err.contains("#OK:")){
					if(!err.toUpperCase().contains("DOCUMENTO NON TROVATO")){
						FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING, "ATTENZIONE", "",err);
					}
				}
			}
			
			strSQL=new ArrayList<String>();
			tipoSQL=new ArrayList<String>();
			lastID=new ArrayList<Boolean>();
			lastID.add(false);
			// The SIAN id, operation code and date are read so a sent operation can be replaced by
			// a record carrying the same values.
			strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id="+id_delete);
			tipoSQL.add("select");
			strJson=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL, strSQL, null, null, lastID, null);
			data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
			if(data_select.contains("#ERR:")){
				FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",data_select);
				return false;
			}
			ArrayJson=FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
			// With no record the id stays 0 and no replacement row is written.
			for (int i = 0; i < ArrayJson.length(); i++) {
				JSONObject rec = ArrayJson.getJSONObject(i);
				id_sian_deri=rec.getInt("invio_sian_id");
				cod_oper_de=rec.getString("cod_oper");
				data_oper=rec.getString("data_oper");
			}
			
			int id_mov_=0;
			strSQL=new ArrayList<String>();
			tipoSQL=new ArrayList<String>();
			lastID=new ArrayList<Boolean>();
			lastID.add(false);
			strSQL.add("SELECT id FROM c_movimenti WHERE id_oper="+id_delete);
			tipoSQL.add("select");
			strJson=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL, strSQL, null, null, lastID, null);
			data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
			if(data_select.contains("#ERR:")){
				FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",data_select);
				return false;
			}
			JSONArray ArrayJson1=FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);			
			for (int i = 0; i < ArrayJson1.length(); i++) {
				JSONObject rec = ArrayJson1.getJSONObject(i);
				id_mov_=rec.getInt("id");
			}
			
			strSQL=new ArrayList<String>();
			tipoSQL=new ArrayList<String>();
			lastID=new ArrayList<Boolean>();
			lenghtBidimensionalArray=new ArrayList<Integer>();
			int iterator=0;
			// The arrays hold one row for the DELETE and a second for the replacement insert, each
			// with 14 cells to match its 14 placeholders.
			if(id_sian_deri>0){
				tipo_ins=new String [2][14];
				valore=new String [2][14]; 
			}else{
				tipo_ins=new String [1][14];
				valore=new String [1][14];
			}
			lastID.add(false);
			// The operation id is an int and is concatenated into the statement.
			strSQL.add("DELETE FROM c_operazioni WHERE id="+id_delete);
			tipoSQL.add("delete");
			lenghtBidimensionalArray.add(0);
			tipo_ins[iterator][0]="";
			valore[iterator][0]="";
			iterator++;
			// an operation already sent to SIAN is replaced by a record of type "C" with the same SIAN id
			if(id_sian_deri>0){
				// The replacement row keeps company, code, date, context and SIAN id, with empty
				// or zero document fields.
				strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				tipoSQL.add("insert");
				lenghtBidimensionalArray.add(14);
				lastID.add(false);
				tipo_ins[iterator][0]="string";
				tipo_ins[iterator][1]="string";
				tipo_ins[iterator][2]="string";
				tipo_ins[iterator][3]="date";
				tipo_ins[iterator][4]="string";//sigla
				tipo_ins[iterator][5]="int";//Ser
				tipo_ins[iterator][6]="int";//num
				tipo_ins[iterator][7]="int";//mx_causale
				tipo_ins[iterator][8]="string";//mx_cod_cli
				tipo_ins[iterator][9]="int";//magazzino
				tipo_ins[iterator][10]="string";//icqrf
				tipo_ins[iterator][11]="string";//cod_committente
				tipo_ins[iterator][12]="string";//tipo_oper
				tipo_ins[iterator][13]="int";
				valore[iterator][0]=FXMLDocumentController.GLOBAL_AZIENDA;
				valore[iterator][1]=FXMLDocumentController.GLOBAL_SOTTOAZZ;
				valore[iterator][2]=cod_oper_de;
				// The date read from c_operazioni is sent back with type "date".
				valore[iterator][3]=data_oper;
				valore[iterator][4]="";
				valore[iterator][5]="0";
				valore[iterator][6]="0";
				valore[iterator][7]="0";
				valore[iterator][8]="";//mx_cod_cli
				valore[iterator][9]="0";//magazzino
				valore[iterator][10]=FXMLDocumentController.GLOBAL_ICQRF;
				valore[iterator][11]=FXMLDocumentController.GLOBAL_CODCOMM;
				// tipo_oper "C" marks the replacement row.
				valore[iterator][12]="C";//tipo_oper
				valore[iterator][13]=""+id_sian_deri;
				iterator++;
			}
			
			// DELETE and optional insert go in one "ON" batch.
			strJson=FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
			data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
			if(data_select.contains("#ERR:")){
				FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",data_select);
				return false;
			}
			// After a successful delete the form and the SIAN controls return to the new-operation
			// state; the saved list is reloaded by the caller.
			resetta();
			check_idSian.setVisible(false);
			label_Sian.setVisible(false);
			check_idSian.setText("0");
			check_idSian.setSelected(false);
			FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
		}
		return false;
	}
	
	/**
	 * Listener on the inflow product text: when the text becomes exactly one character it opens
	 * the product search limited to category 22 and puts the chosen code and description into the
	 * form.
	 */
	@SuppressWarnings({ "unused", "rawtypes" })
	private void onProdotto3Search(ObservableValue observable, String oldValue,String newValue) {
		try{
			// Clearing the field fires the listener with an empty string, which is ignored.
			if(!newValue.equals("")){
				// Only the first typed character opens the search; pasting a longer code skips it,
				// and setting the text to a one-character code from here would open the dialog
				// again.
				if(newValue.length() == 1){
					FXMLLoader loader =new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
					Stage stage = new Stage();
					stage.setMaximized(false);
					stage.setTitle("Prodotto");
					Scene scene = null;
					scene = new Scene((Pane) loader.load());
					stage.setScene(scene);
			        SearchProdottoPool controller= ((SearchProdottoPool)loader.getController());
					String rt="";
					// Only the category condition is passed; the third argument is always empty
					// here.
					controller.setSearch("", " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=22)) ",rt);
					stage.initModality(Modality.APPLICATION_MODAL);
					stage.setResizable(false);
					stage.showAndWait();
					String codice=controller.getCodice();
					String descr=controller.getDesString();
					controller.getAttoCert();
					controller.getStatoFisico();
					controller.getAnno();
					controller.getCapacita();
					controller.getID();
					// A chosen code locks the field so later edits cannot fire a new search.
					if(!codice.equals("")){
						editText_prodotto3.setText(codice);
						editText_prodotto3.setEditable(false);
						editText_prodottodescrizione3.setText(descr);
					}else{
						// Cancelling empties the field and unlocks it, so typing again reopens the
						// search.
						editText_prodotto3.setText("");
						editText_prodotto3.setEditable(true);
						editText_prodottodescrizione3.setText("");
					}
					// showAndWait has already returned here, so close only releases the stage.
					stage.close();
				}
			}
		}catch(Exception ex){
			FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.toString());
		}
	}
	
	/**
	 * Raw-typed wrapper for the inflow litre column; any exception from caricoControlloL is
	 * discarded and the row keeps its values.
	 */
	private void onCaricoLEdit(TableColumn.CellEditEvent t) {
		try{
			caricoControlloL(t);
		}catch(Exception ex){}
	}
	
	/**
	 * Copies the committed send flag into the row at the edited position; a null value is stored
	 * as null.
	 */
	@SuppressWarnings({ "static-access", "rawtypes" })
	private static void  onInvioEdit3(TableColumn.CellEditEvent t){
		((ColumnTablePoolCompleta) t.getTableView().getItems().get( t.getTablePosition().getRow()) ).setColumn_invio((Boolean)t.getNewValue());
	}
	
	/**
	 * Wrapper that calls scaricoControlloL for table 2's litre column and discards any exception.
	 */
	private void  scaricoLEdit2(TableColumn.CellEditEvent t){
		try{
			scaricoControlloL(t);
		}catch(Exception ex){}
	}
	
	private void  scaricoKgEdit2(TableColumn.CellEditEvent t){
		try{
			scaricoControlloKg(t);
		}catch(Exception ex){}
	}
	
	/**
	 * Send-flag commit handler for table 2, identical to the table-1 and table-3 handlers.
	 */
	@SuppressWarnings({ "static-access", "rawtypes" })
	private static void  onInvioEdit2(TableColumn.CellEditEvent t){
		((ColumnTablePoolCompleta) t.getTableView().getItems().get( t.getTablePosition().getRow()) ).setColumn_invio((Boolean)t.getNewValue());
	}
	
	/**
	 * Litre column wrapper for table 1; it calls the same check as table 2.
	 */
	private void  scaricoLEdit1(TableColumn.CellEditEvent t){
		try{
			scaricoControlloL(t);
		}catch(Exception ex){}
	}
	
	/**
	 * Kilogram column wrapper for table 1; exceptions from scaricoControlloKg are discarded.
	 */
	private void  scaricoKgEdit1(TableColumn.CellEditEvent t){
		try{
			scaricoControlloKg(t);
		}catch(Exception ex){}
	}
	
	/**
	 * Send-flag commit handler for table 1; insert_update stores the flag as 1 or 0 on the tank
	 * movement.
	 */
	@SuppressWarnings({ "static-access", "rawtypes" })
	private static void  onInvioEdit1(TableColumn.CellEditEvent t){
		((ColumnTablePoolCompleta) t.getTableView().getItems().get( t.getTablePosition().getRow()) ).setColumn_invio((Boolean)t.getNewValue());
	}
}
