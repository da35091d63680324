/*
 * Runs a JavaFX tab recording an "EL" operation that takes quantity out of one product
 * (editText_prodotto1, rows in lista_1) and puts it into another (editText_prodotto2, rows in
 * lista_2). Each vessel row holds litres and kilograms, linked by the product's
 * sian_massa_volumica factor. initialize reads shared parameters and routes quantity edits through
 * the scarico/carico check methods, while the Aggiungi buttons add vessel rows. salva validates
 * both products, creates the outgoing and incoming documents through sk1Comm, then insert_update
 * sends all statements in one request. modifica loads a saved operation and sets flag_modifica and
 * idRowSelected, which the later steps read; resetta and clearCampi restore new-entry state.
 */
package vin.controller;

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

import javafx.beans.value.ChangeListener;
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
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.SingleSelectionModel;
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
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.CertificazioneComboBox;
import vin.Class.CheckBoxTableCell;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleCarico3;
import vin.Class.EditingCellDoubleScarico3;
import vin.Class.EditingCellDoubleString;
import vin.Uility.Utility;

public class TabELMCController implements Initializable {

    /**
     * Computed once, when the controller is constructed, from the four global identifiers in force
     * at that moment. It prefixes the openTabs key for the product registry tab, so a registry tab
     * opened under one company context is found again only by a controller built under the same
     * values.
     */
    String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ + FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;

    @FXML
    private AnchorPane anchormaster;

    /**
     * Rows of the outgoing (scarico) side, shown in table_1. btnAggiungi1 and modifica fill it,
     * scaricoControlloKg/L edit it, resetta empties it and salva sums it into qtaL1/qtaKg1;
     * insert_update writes one vessel movement per row with its qtaL negated.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    /**
     * Rows of the incoming (carico) side, shown in table_2. btnAggiungi2 and modifica build them
     * and caricoControlloKg/L check them; insert_update writes each row's qtaL unchanged as a
     * positive vessel movement.
     */
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_4 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_5 = FXCollections.observableArrayList();

    ObservableList<CertificazioneComboBox> items = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_metodope = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();
    /**
     * Choices for cmbx_esoneroderoga. riempiEsoneroDeroga puts a null first so the combo can show
     * no code, and modifica's selectFirst picks that empty entry when an operation has none.
     */
    ObservableList<CodiceDescrizione> lista_esoneroderoga = FXCollections.observableArrayList();

    /**
     * One pipe-separated string per document created during the current salva, as returned by
     * SLCLCreate and later split as sigla|series|number|8-character
     * date|tipo_mov|causale|magazzino. It is null until the first salva assigns a fresh list, and
     * annullaDocsMX and insert_update iterate it, so both must run only after salva has set it.
     */
    List<String> docsMX = null;

    /**
     * Id of the c_operazioni row being edited, 0 for a new operation. modificaMovimentazione and
     * modifica set it and resetta zeroes it. salva passes it to checkIFSameDate and SLCLCreate,
     * and insert_update deletes that row before re-inserting when flag_modifica is true.
     */
    int idRowSelected = 0;

    @FXML
    private Label label_Sian;
    @FXML
    private CheckBox check_idSian;
    @FXML
    private DatePicker dtp_dataoper;
    @FXML
    private TextArea note;

    @FXML
    private DatePicker dtp_datadocgiust;
    @FXML
    private TextField editText_numdocgiust;

    @FXML
    public TextField editText_prodotto2;
    @FXML
    private TextField editText_prodottodescr2;
    @FXML
    private TextField editText_titoloalcolpot2;

    @FXML
    private ComboBox<CodiceDescrizione> cmbx_esoneroderoga;

    @FXML
    private TextField editText_altrevarieta2;

    @FXML
    public TextField editText_prodotto1;
    @FXML
    private TextField editText_prodottodescr1;
    @FXML
    private TextField editText_titoloalcolpot1;

    @FXML
    private TextField editText_altrevarieta1;

    @FXML
    private TableView<ColumnTablePoolCompleta> table_1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_id1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codice1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrizione1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita1;

    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuo1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg1;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_id2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codice2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrizione2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuo2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg2;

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
     * Set true only by modifica, once every record has been read. While it is true the quantity
     * handlers skip their giacenza and residuo limits, and insert_update prepends a DELETE of
     * idRowSelected.
     */
    public boolean flag_modifica = false; // indica se si sta modificando o no un registro 

    /**
     * Copied from the shared parameters in initialize. GESTIONE_VASCHE enables the limits in the
     * edit handlers and keeps the giacenza and residuo columns visible; KG_ROUNDUP passes
     * kilograms derived from litres through RoundUpCeiling. btnAggiungi1/2, salva and modifica
     * read the parameter map again instead of these fields.
     */
    boolean GESTIONE_VASCHE = false;
    boolean KG_ROUNDUP = false;
    /**
     * Replaced, not refilled, by refreshLista, which assigns the list returned by
     * ricerca.refreshListaOperazioni and rebinds table_operazioni. Code must therefore read the
     * field afresh rather than keep an earlier reference to it.
     */
    public ObservableList<vin.Class.ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    /**
     * Passed negated to refreshListaOperazioni, so a setting of 30 is sent as -30.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;

    /**
     * Cleared at the start of every salva. It becomes true only when an edit with the Sian box
     * unchecked changes the operation date and the user types the confirmation word. insert_update
     * then writes invio_sian_id as 0 with the zero date instead of keeping the current id.
     */
    boolean controlIfChangeDate = false;

    /**
     * Opens the product registry on the code in editText_prodotto2; an empty field does nothing.
     * If openTabs already holds a registry tab under chiave, that tab's content is reloaded from
     * the FXML, replacing whatever it showed, and the tab is selected. Otherwise a new tab is
     * added to the pane that is anchormaster's grandparent and registered in openTabs.
     */
    @FXML
    void btnActionModificaProdotto2(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto2.getText();
        if (!prodotto.equals("")) {
            // The key joins chiave with the FXML name, the same key the close handler below
            // removes.
            Tab er = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
            if (er != null) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                er.setContent(loader.load());
                // The registry controller receives the product code before the tab is selected, so
                // it opens already positioned on that product.
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                TabPane node = ((TabPane) (er.getTabPane()));
                SingleSelectionModel<Tab> selectionModel = node.getSelectionModel();
                selectionModel.select(er);
            } else {

                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent pa = loader.load();
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                Tab tabe = new Tab("ANAGRAFICA PRODOTTI");
                tabe.setContent(pa);
                // Relies on anchormaster sitting two levels below the TabPane. A different nesting
                // makes this cast throw ClassCastException, which leaves the method unhandled.
                TabPane pane = ((TabPane) (anchormaster.getParent().getParent()));
                pane.getTabs().add(tabe);
                SingleSelectionModel<Tab> selectionModel = pane.getSelectionModel();
                selectionModel.select(tabe);
                NavigatorICQRFController.openTabs.put(chiave + "AnagProdotti.fxml", tabe);

                // Removing the entry on close lets the next click build a fresh tab instead of
                // looking up a closed one.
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
     * Same registry navigation as btnActionModificaProdotto2, driven by editText_prodotto1. Both
     * buttons share one openTabs entry, so whichever is pressed reuses the single registry tab.
     */
    @FXML
    void btnActionModificaProdotto(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto1.getText();
        if (!prodotto.equals("")) {
            Tab er = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
            if (er != null) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                er.setContent(loader.load());
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                TabPane node = ((TabPane) (er.getTabPane()));
                SingleSelectionModel<Tab> selectionModel = node.getSelectionModel();
                selectionModel.select(er);
            } else {

                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent pa = loader.load();
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                Tab tabe = new Tab("ANAGRAFICA PRODOTTI");
                tabe.setContent(pa);
                TabPane pane = ((TabPane) (anchormaster.getParent().getParent()));
                pane.getTabs().add(tabe);
                SingleSelectionModel<Tab> selectionModel = pane.getSelectionModel();
                selectionModel.select(tabe);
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
     * Commit handler for column_qtaKg1. It reads the product's unit and massa factor and derives
     * litres from the typed kilograms. For a new operation with GESTIONE_VASCHE on, a non-group
     * vessel, and a product in l or in kg with a positive factor, it refuses litres above the
     * row's giacenza. Example: massa 1.25 and 125 kg typed give 100 L. With giacenza 80 a toast
     * appears and the row keeps its previous values; with giacenza 120, 125 kg and 100 L are both
     * stored.
     */
    public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = t.getRowValue();

        double giacenza = d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();

        int id_vaso = d.getColumn_id();

        // Group vessels bypass the giacenza limit below, whatever the quantity.
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);

        String prodotto = d.getColumn_prodotto();

        String sian = "";
        String categoria = "";
        String um = "";

        String error = "";
        double massa = 0d;

        // With an empty product code no lookup happens: um stays empty and massa stays 0, so
        // litres equal kilograms and no limit applies.
        if (!prodotto.equals("")) {

            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);

            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

            JSONArray ar;

            massa = 0d;

            // An answer containing #ERR leaves massa at 0. When the array holds several records,
            // the last record's sian_massa_volumica wins.
            if (!sian.contains("#ERR")) {
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);

                    massa = obj.getDouble("sian_massa_volumica");
                }
            }

        }

        double qtaKg = 0d;
        double qtaL = 0d;

        // The direction comes from the column header text, not from which handler is attached: a
        // header containing kg treats the new value as kilograms, so renaming a header in the FXML
        // changes the conversion. Example: a kg header, massa 0.8 and 40 typed give 40 / 0.8 = 50
        // L, passed through MyMathRound with 3.
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0d) {
                // Only factors below 99 convert. A factor of 99 or more, a zero factor, or a
                // product not in kg copies the quantity unchanged, so 200 kg with factor 120 stays
                // 200 L.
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
            if (um.toLowerCase().equals("kg") && massa > 0d) {
                if (massa < 99) {
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }

        }

        // Limits apply only to new entries. While flag_modifica is true, or with GESTIONE_VASCHE
        // off, the typed value is stored with no check.
        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if (!flg_gruppoVaso) {

                    // The comparison always uses the derived litres, even when kilograms were
                    // typed. A unit other than l, or kg without a positive factor, skips the
                    // limit, because litres and kilograms cannot be related for it.
                    if ((um.toLowerCase().equals("kg") && massa > 0d) || um.toLowerCase().equals("l")) {
                        double fr = giacenza;
                        // Equality passes: 80 L against a giacenza of 80 is accepted.
                        if (qtaL <= fr) {
                            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                        } else {

                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");

                            // Returning here skips both the store and the derived-column update,
                            // so the row keeps the values it had before the edit.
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
        } else {
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());

        }

        // Writes the quantity that was not typed. KG_ROUNDUP touches only kilograms derived from
        // litres, never kilograms the user typed.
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
     * Commit handler for column_qtaL1. It applies the same checks as scaricoControlloKg, but
     * stores the typed value as litres before deriving kilograms. Example: massa 1.25 and 100 L
     * typed under a header without kg give 125 kg, passed through RoundUpCeiling first when
     * KG_ROUNDUP is on. With giacenza 90 the edit is refused with the giacenza toast and nothing
     * changes.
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
        double massa = 0d;

        if (!prodotto.equals("")) {

            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);

            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

            JSONArray ar;

            massa = 0d;

            if (!sian.contains("#ERR")) {
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);

                    massa = obj.getDouble("sian_massa_volumica");
                }
            }

        }

        double qtaKg = 0d;
        double qtaL = 0d;

        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0d) {
                if (massa < 99) {
                    qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                } else {
                    qtaL = qtaKg;
                }
            } else {
                qtaL = qtaKg;
            }
        } else {
            // Litres typed: kilograms are litres × massa only for a kg product with 0 < massa <
            // 99; in every other case the same figure is used.
            qtaL = t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0d) {
                if (massa < 99) {
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }

        }

        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if (!flg_gruppoVaso) {

                    if ((um.toLowerCase().equals("kg") && massa > 0d) || um.toLowerCase().equals("l")) {
                        double fr = giacenza;
                        // Same giacenza rule as the kilogram handler, applied to the typed or
                        // derived litres.
                        if (qtaL <= fr) {
                            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                        } else {

                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");

                            return;

                        }
                    } else {
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());

                    }

                } else {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());

                }
            } else {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());

            }
        } else {
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());

        }

        // A header containing kg here would write derived litres after the typed value was stored
        // as qtaL; with a litre header the kilograms are derived and optionally rounded up.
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
     * Commit handler for column_qtaL2 on the incoming side. The conversion matches the outgoing
     * handlers, but the limit compares litres with the row's residuo multiplied by 100. The limit
     * applies to every vessel, with no group exemption, and giacenza plays no part. Example:
     * residuo 12.5 gives a limit of 1250, so 1300 L is refused with the residuo toast while 1250 L
     * is stored.
     */
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = t.getRowValue();

        double giacenza = d.getColumn_giacenza();
        double residuo = d.getColumn_residuo();
        String nomeColonna = t.getTableColumn().getText();

        String prodotto = d.getColumn_prodotto();

        String sian = "";
        String categoria = "";
        String um = "";

        String error = "";
        double massa = 0d;

        if (!prodotto.equals("")) {

            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);

            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

            JSONArray ar;

            massa = 0d;

            if (!sian.contains("#ERR")) {
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);

                    massa = obj.getDouble("sian_massa_volumica");
                }
            }

        }

        double qtaKg = 0d;
        double qtaL = 0d;

        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0d) {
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
            if (um.toLowerCase().equals("kg") && massa > 0d) {
                if (massa < 99) {
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }

        }

        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {

                if ((um.toLowerCase().equals("kg") && massa > 0d) || um.toLowerCase().equals("l")) {
                    // residuo × 100 goes through MyMathRound with 3. btnAggiungi2 divides by 100
                    // when it builds residuo for a vessel also on the outgoing side, and this
                    // multiplication undoes that division.
                    double fr = FXMLDocumentController.util.MyMathRound(residuo * 100d, 3);
                    if (qtaL <= fr) {
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                    } else {

                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");

                        return;

                    }
                } else {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());

                }

            } else {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());

            }
        } else {
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());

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
     * Commit handler for column_qtaKg2: the same residuo limit as caricoControlloL, with kilograms
     * typed and litres derived. Example: massa 1.25 and 500 kg typed give 400 L; with residuo 3.5
     * the limit is 350, so the edit is refused.
     */
    public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = t.getRowValue();

        double giacenza = d.getColumn_giacenza();
        double residuo = d.getColumn_residuo();
        String nomeColonna = t.getTableColumn().getText();

        String prodotto = d.getColumn_prodotto();

        String sian = "";
        String categoria = "";
        String um = "";

        String error = "";
        double massa = 0d;

        if (!prodotto.equals("")) {

            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);

            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

            JSONArray ar;

            massa = 0d;

            if (!sian.contains("#ERR")) {
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);

                    massa = obj.getDouble("sian_massa_volumica");
                }
            }

        }

        double qtaKg = 0d;
        double qtaL = 0d;

        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0d) {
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
            if (um.toLowerCase().equals("kg") && massa > 0d) {
                if (massa < 99) {
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }

        }

        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {

                if ((um.toLowerCase().equals("kg") && massa > 0d) || um.toLowerCase().equals("l")) {
                    double fr = FXMLDocumentController.util.MyMathRound(residuo * 100d, 3);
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
     * Deletes the operation selected in table_operazioni through elimina's confirmation; with no
     * selection nothing happens. The form is reset and the list reloaded whatever elimina did,
     * including after a cancelled confirmation. Any exception is caught without a message.
     */
    @FXML
    void btnEliminaMovimento(ActionEvent event) {

        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                int id_delete = oper.getColumn_id();
                boolean er = elimina(id_delete);
                editText_prodotto1.setEditable(true);
                editText_prodotto2.setEditable(true);
                clearCampi();
                resetta();
                refreshLista();

            } catch (Exception e) {
            }

        }

    }

    /**
     * Opens manuale_cert.pdf from the doc folder under the working directory with the desktop's
     * default handler. It runs on a separate thread, so the UI does not wait for the viewer.
     * getPathSO supplies the path separator, and where Desktop is unsupported nothing happens.
     */
    @FXML
    private void btnInfoAction(ActionEvent event) {

        new Thread(() -> {
        String br = "";
        String workingDir = "";
        try {
            if (Desktop.isDesktopSupported()) {
                br = FXMLDocumentController.util.getPathSO();
                workingDir = System.getProperty("user.dir");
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
     * Returns the tab to a blank new entry. Both product fields become editable, the Sian controls
     * and inputs are cleared (resetta also sets flag_modifica false and idRowSelected 0), and the
     * list is reloaded. Exceptions are caught with no message.
     */
    @FXML
    void btnNuovaOperazione(ActionEvent event) {
        try {
            editText_prodotto1.setEditable(true);
            editText_prodotto2.setEditable(true);
            clearCampi();
            resetta();
            refreshLista();

        } catch (Exception e) {
        }

    }

    /**
     * Opens the modal RicercaStampaOperazione search, limited to operation code EL, and blocks
     * until it closes. An empty result reloads the default list; a result starting with #ERR: is
     * shown as an error; any other result replaces lista_operazioni with one row per JSON record.
     * The form is cleared afterwards, so a search never leaves an operation in edit mode.
     */
    @FXML
    void btnRicercaOperazione(ActionEvent event) {
        try {

            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
            Stage stage = new Stage();

            stage.setMaximized(false);
            stage.setTitle("Ricerca");
            Scene scene = new Scene(loader.load());
            List<String> check = FXMLDocumentController.util.checkLayout();
            // checkLayout must return at least two entries; the second, trimmed, names the theme.
            // An unmatched name adds no stylesheet to the scene.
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

            controller.setOperazione("EL");

            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();

            // The controller's result is read only after showAndWait returns, when the user has
            // closed the dialog.
            String resultJSON = controller.getResult();
            if (resultJSON.equals("")) {

                refreshLista();

            } else {

                String r = "";

                // A result starting with "#ERR:" is treated as an error here. Any other string is
                // parsed as JSON.
                if (!resultJSON.startsWith("#ERR:")) {
                    lista_operazioni.clear();
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            String currentDate = "";

                            // data_oper arrives year-month-day and is shown day-month-year. A
                            // record that fails to parse stops the loop with an alert and returns,
                            // skipping setItems and the clearing steps below.
                            currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));

                            lista_operazioni.add(new ColumnTableOperazioniCantina(false, rec.getInt("id"), currentDate, rec.getString("cod_oper"), rec.getDouble("qta"), rec.getString("cod_tipo_vino"), rec.getInt("progressivo")));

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
            clearCampi();
            resetta();

        } catch (IOException | JSONException ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The only UI path into salva. Any exception escaping salva, such as a JSON parse failure in a
     * lookup, is logged at SEVERE and not shown to the user.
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
     * Starts editing the selected operation: the product fields are locked, the form is cleared,
     * then idRowSelected is set and modifica loads the rows. resetta, called here and again inside
     * modifica, zeroes idRowSelected, which is why modifica reassigns it from its argument.
     */
    @FXML
    void modificaMovimentazione(ActionEvent event) {
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {

                editText_prodotto1.setEditable(false);
                editText_prodotto2.setEditable(false);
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
     * Clears the current list object first, so a table still bound to it empties even if the
     * lookup then throws. It then binds table_operazioni to the new list returned for code EL.
     */
    public void refreshLista() throws JSONException {

        lista_operazioni.clear();

        lista_operazioni = FXMLDocumentController.ricerca.refreshListaOperazioni("EL", -WBS_SHOW_LISTE_OPERAZIONI);

        table_operazioni.setItems(lista_operazioni);

    }

    /**
     * Shows the external documents linked to the selected operation. It selects sigla, series,
     * number and date from c_movimenti_mx by id_oper and lists one line per record in an
     * information alert. Example: a record with sigla AB, series 1 and number 42 gives a line
     * starting "AB 1/42", followed by its date turned day-month-year.
     */
    @FXML
    void btnCheckMexalDoc(ActionEvent event) {

        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        try {
            if (oper != null) {

                List<String> strSQL = new ArrayList<>();
                List<String> tipoSQL = new ArrayList<>();
                List<Boolean> lastID = new ArrayList<>();

                String str = "";

                String data_select = "";
                String[][] tipo_ins = null;
                String[][] valore = null;

                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();

                lastID.add(false);
                // The id is an int from the table row, concatenated straight into the statement.
                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper=" + oper.getColumn_id());
                tipoSQL.add("select");

                // Uses the shared request format: parallel lists with one tipoSQL, strSQL and
                // lastID entry per statement, wrapped by makeStringJsonDB and sent with the
                // dbInteraction#@ prefix. Any answer containing #ERR: is treated as failure.
                str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, tipo_ins, valore, lastID, null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

                if (!data_select.contains("#ERR:")) {

                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

                    List<String> stringa = new ArrayList<>();

                    for (int i = 0; i < arrayJson.length(); i++) {

                        JSONObject rec = arrayJson.getJSONObject(i);
                        stringa.add(rec.getString("mx_doc_sigla") + " " + rec.getInt("mx_doc_ser") + "/" + rec.getInt("mx_doc_num") + " " + FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data")) + "\n");
                    }
                    // List.toString adds brackets and ", " separators, which the replace chain
                    // removes. The chain also removes any comma or bracket inside a sigla, leaving
                    // the newline-ended lines.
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
     * Adds a vessel row to the outgoing side for the product in editText_prodotto1; an empty
     * product adds nothing. For a product in l, or in kg with a positive massa factor, the user
     * picks one vessel in a modal SearchVasca, and with GESTIONE_VASCHE only vessels holding stock
     * of that product are offered. Any other product gets one row carrying the product's total
     * stock and no vessel.
     */
    @FXML
    void btnAggiungi1(ActionEvent event) {

        // aggiungi vasca
        try {
            String prodotto = editText_prodotto1.getText().trim();
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
            Stage stage = new Stage();

            stage.setMaximized(false);
            stage.setTitle("Vasca");
            stage.setScene(new Scene(loader.load()));

            SearchVasca controller = loader.getController();
            HashMap lis = FXMLDocumentController.util.getParameters();
            // Read from the parameter map on each click; this local hides the field of the same
            // name.
            boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

            JSONArray ar;
            double massa = 0d;

            if (!prodotto.equals("")) {

                if (!sian.contains("#ERR")) {
                    ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);

                        massa = obj.getDouble("sian_massa_volumica");
                    }
                }

                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0d)) {

                    loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    stage = new Stage();

                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene(loader.load()));

                    SearchVasca controller2 = loader.getController();

                    if (GESTIONE_VASCHE) {
                        // The product code is escaped because it is placed inside a quoted literal
                        // of the filter text.
                        controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='" + escapeSqlLiteral(prodotto) + "'  GROUP BY codice_vaso ");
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

                    // An empty code means the dialog closed with no choice, so nothing is added.
                    if (!codiceV.equals("")) {
                        // Duplicate guard: a vessel code already in lista_1 is refused with a
                        // toast, so each vessel appears at most once among the rows added here.
                        int s = 0;
                        for (int i = 0; i < lista_1.size(); i++) {
                            if (lista_1.get(i).getColumn_codiceVasca().equals(codiceV)) {
                                s++;
                            }
                        }

                        if (s == 0) {
                            // New vessel rows start at 0 L and 0 kg with column_invio true.
                            // giacenza, residuo and capacita come from the chosen vessel.
                            lista_1.add(new ColumnTablePoolCompleta(idV, prodotto, "", codiceV, descrV, giacenzaV, residuoV, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0d, 3), FXMLDocumentController.util.MyMathRound(0d, 3), true, "", "", null, null, "", "", "", 0d, "", "", "", "", "", "", "", "", "", capacitaV));

                        } else {
                            FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }

                    }

                } else {

                    // prodotto senza vasche: una sola riga con la giacenza complessiva
                    JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                    // When giacenzaVino returns several records the last litri value is kept. A
                    // record that fails to parse shows an alert, but the row is still added with
                    // the value read so far.
                    Double giacenza = 0d;
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            giacenza = rec.getDouble("litri");
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        }
                    }

                    // The row has id 0, no vessel code and column_invio false. The vessel loop in
                    // insert_update applies the same unit test, so such a row never produces a
                    // vessel movement.
                    lista_1.add(new ColumnTablePoolCompleta(0, prodotto, "", "", "", giacenza, 0d, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0d, 3), FXMLDocumentController.util.MyMathRound(0d, 3), false, "", "", null, null, "", "", "", 0d, "", "", "", "", "", "", "", "", "", 0d));

                }
            }

        } catch (IOException | JSONException | URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }

    }

    /**
     * Adds a vessel row to the incoming side for the product in editText_prodotto2. With
     * GESTIONE_VASCHE the vessel search gets two filters. The first takes empty vessels plus the
     * ids of outgoing rows that empty their vessel entirely. The second takes vessels with residuo
     * left that either hold this product and are not grouped, or are group vessels.
     */
    @FXML
    void btnAggiungi2(ActionEvent event) {

        try {

            List<Integer> id_vasca = new ArrayList<>();

            // A row counts as fully emptied only when its qtaL equals its giacenza exactly.
            // Example: outgoing row id 7 with giacenza 500 and qtaL 500 turns the first filter
            // into " WHERE giacenza=0  OR id=7 ", while a qtaL of 499.9 leaves vessel 7 out.
            for (int i = 0; i < lista_1.size(); i++) {
                double val = lista_1.get(i).getColumn_giacenza();
                double val2 = lista_1.get(i).getColumn_qtaL();
                if (val == val2) {
                    id_vasca.add(lista_1.get(i).getColumn_id());
                }
            }

            String prodotto1 = editText_prodotto2.getText().trim();

            if (!prodotto1.equals("")) {

                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                Stage stage = new Stage();

                stage.setMaximized(false);
                stage.setTitle("Vasca");
                stage.setScene(new Scene(loader.load()));

                SearchVasca controller2 = loader.getController();

                HashMap map = FXMLDocumentController.util.getParameters();
                boolean GESTIONE_VASCHE = (boolean) map.get("GESTIONE_VASCHE");

                if (GESTIONE_VASCHE) {
                    String src = " WHERE giacenza=0 ";

                    for (int i = 0; i < id_vasca.size(); i++) {
                        src = src + " OR id=" + id_vasca.get(i) + " ";
                    }
                    controller2.setSearch(src, " WHERE ((residuo>0 AND a.cod_tipo_vino='" + escapeSqlLiteral(prodotto1) + "' AND  a.flg_gruppo=0) OR (residuo>0 AND a.flg_gruppo=1)) GROUP BY codice_vaso ");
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

                if (!codiceV.equals("")) {
                    // Same duplicate guard as btnAggiungi1, checked against lista_2.
                    int s = 0;
                    for (int i = 0; i < lista_2.size(); i++) {
                        if (lista_2.get(i).getColumn_codiceVasca().equals(codiceV)) {
                            s++;
                        }
                    }

                    if (s == 0) {
                        boolean rer = false;
                        for (int i = 0; i < lista_1.size(); i++) {
                            if (lista_1.get(i).getColumn_codiceVasca().equals(codiceV)) {
                                rer = true;
                            }
                        }

                        // A vessel that is also on the outgoing side is shown with the stock it
                        // will have after that outflow and the room it gains. Example: giacenzaV
                        // 500, residuoV 2.0 and 300 L outgoing give giacenza 200 and residuo (200
                        // + 300) / 100 = 5.0, which caricoControlloL turns into a limit of 500.
                        if (rer) {
                            for (int i = 0; i < lista_1.size(); i++) {
                                if (lista_1.get(i).getColumn_codiceVasca().equals(codiceV)) {
                                    giacenzaV = giacenzaV - (lista_1.get(i).getColumn_qtaL());
                                    double residuo = FXMLDocumentController.util.MyMathRound(((residuoV * 100d) + lista_1.get(i).getColumn_qtaL()) / 100d, 3);

                                    // The row is added inside the loop, once per matching outgoing
                                    // row, with both quantities at 0 and column_invio true.
                                    lista_2.add(new ColumnTablePoolCompleta(idV, prodotto1, prodotto1, codiceV, descrV, giacenzaV, residuo, codiceV, codiceV, codiceV, codiceV, null, 0d, 0d, true, codiceV, codiceV, null, null, prodotto1, descrV, prodotto1, 0d, codiceV, codiceV, codiceV, codiceV, codiceV, codiceV, "", "", "", capacitaV));

                                }
                            }
                        } else {
                            // A vessel not being unloaded keeps its own remaining space as residuo.
                            lista_2.add(new ColumnTablePoolCompleta(idV, prodotto1, prodotto1, codiceV, descrV, giacenzaV, residuoV, codiceV, codiceV, codiceV, codiceV, null, 0d, 0d, true, codiceV, codiceV, null, null, prodotto1, descrV, prodotto1, 0d, codiceV, codiceV, codiceV, codiceV, codiceV, codiceV, "", "", "", capacitaV));

                        }
                        table_2.setItems(lista_2);

                    } else {
                        FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                    }

                }

            }
        } catch (IOException | URISyntaxException | JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }

    }

    /**
     * Opens the product registry as a maximized modal window to create a product from the code in
     * editText_prodotto2; an empty field does nothing. When the window closes, a returned code
     * fills the code and description and locks the field, and an empty code clears both and
     * unlocks it.
     */
    @FXML
    void btnCrea(ActionEvent event) {

        try {
            String prodotto1 = editText_prodotto2.getText().trim();

            if (!prodotto1.equals("")) {

                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent rootLayout = loader.load();
                Scene scene = new Scene(rootLayout);

                Stage stage = new Stage();
                stage.setTitle("ANAGRAFICA PRODOTTI");
                stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/registry.png")));
                stage.setScene(scene);

                AnagProdottiController controller = loader.getController();
                controller.setMyPrimaryStage(stage);
                controller.setTipoVinoCrea(prodotto1);

                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setMaximized(true);
                stage.setResizable(true);
                stage.showAndWait();

                stage.close();

                String codice = controller.getCodiceTipoVino();
                String attocert = controller.getAttocert();

                // Setting a one-character code here also fires the prodotto2 text listener, which
                // opens the product search.
                if (!codice.equals("")) {
                    editText_prodotto2.setText(codice);
                    editText_prodottodescr2.setText(controller.getDescrizioneTipoVino());
                    editText_prodotto2.setEditable(false);
                } else {
                    editText_prodotto2.setText("");
                    editText_prodottodescr2.setText("");
                    editText_prodotto2.setEditable(true);
                }

            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }

    }

    /**
     * Removes the selected outgoing row; getSelectedIndex is -1 with no selection, which the guard
     * skips. Rebinding and refresh redraw the table, and the removed row's quantities no longer
     * count in the totals salva computes.
     */
    @FXML
    void btnDelete1(ActionEvent event) {

        int idriga = table_1.getSelectionModel().getSelectedIndex();

        if (idriga != -1) {
            lista_1.remove(idriga);

            table_1.setItems(lista_1);
            table_1.refresh();
        }

    }

    /**
     * Same removal for the incoming table_2.
     */
    @FXML
    void btnDelete2(ActionEvent event) {

        int idriga = table_2.getSelectionModel().getSelectedIndex();

        if (idriga != -1) {
            lista_2.remove(idriga);

            table_2.setItems(lista_2);
            table_2.refresh();
        }

    }

    /**
     * Reads the three parameters, binds both pool tables and the operations table, installs the
     * edit handlers and product listeners, then loads the deroga choices. The casts expect
     * GESTIONE_VASCHE and KG_ROUNDUP as Boolean and WBS_SHOW_LISTE_OPERAZIONI as Integer. An
     * absent key or another type throws, and the outer catch only shows an alert, leaving every
     * later step here undone.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        try {

            HashMap lis = FXMLDocumentController.util.getParameters();
            GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
            KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
            WBS_SHOW_LISTE_OPERAZIONI = (Integer) lis.get("WBS_SHOW_LISTE_OPERAZIONI");

            // PropertyValueFactory finds a nameProperty() method or a getter for each string by
            // reflection, so each string must match an accessor of ColumnTableOperazioniCantina. A
            // mismatch leaves that column's cells empty rather than failing.
            checked.setCellValueFactory(new PropertyValueFactory<>("checked"));
            column_id.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_data.setCellValueFactory(new PropertyValueFactory<>("column_data"));
            column_operazione.setCellValueFactory(new PropertyValueFactory<>("column_operazione"));
            column_codicetipovino.setCellValueFactory(new PropertyValueFactory<>("column_codicetipovino"));
            column_qta.setCellValueFactory(new PropertyValueFactory<>("column_qta"));
            column_progressivo.setCellValueFactory(new PropertyValueFactory<>("column_progressivo"));

            // Uses the CheckBoxTableCell imported from vin.Class, not the JavaFX one.
            checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {

                @Override
                public TableCell<ColumnTableOperazioniCantina, Boolean> call(TableColumn<ColumnTableOperazioniCantina, Boolean> p) {
                    return new CheckBoxTableCell<>();
                }
            });

            // Both pool tables bind the same ColumnTablePoolCompleta properties. column_qtaL and
            // column_qtaKg are the fields that the commit handlers and salva read and write.
            column_id1.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_codice1.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
            column_descrizione1.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
            column_giacenza1.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
            column_residuo1.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
            column_qtaL1.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
            column_qtaKg1.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
            column_invio1.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
            column_capacita1.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));

            column_capacita2.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));
            column_invio2.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
            column_codice2.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
            column_descrizione2.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
            column_id2.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_giacenza2.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
            column_residuo2.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
            column_qtaL2.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
            column_qtaKg2.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));

            // Each factory creates a fresh cell per call. The scarico cell class goes on the
            // outgoing quantity columns, the carico class on the incoming ones, and
            // EditingCellBoolean on both column_invio columns.
            Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> invioflag
                    = new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellBoolean();
                }

            };
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> scarico
                    = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellDoubleScarico3("");
                }
            };
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> carico
                    = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellDoubleCarico3("");
                }
            };

            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> cellFactory
                    = new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellDoubleString();
                }
            };

            // senza gestione vasche nasconde le colonne di giacenza e residuo
            if (!GESTIONE_VASCHE) {
                column_giacenza1.setVisible(false);
                column_giacenza2.setVisible(false);

                column_residuo2.setVisible(false);
                column_residuo1.setVisible(false);

            }

            editText_prodotto1.setEditable(true);
            editText_prodotto2.setEditable(true);

            // The form is put in new-entry state and the list loaded before the edit handlers and
            // text listeners are attached.
            clearCampi();
            resetta();
            refreshLista();

            column_invio1.setCellFactory(invioflag);
            // Checkbox edits store the new flag directly on the row; insert_update writes it as
            // flg_invio 1 or 0 for that vessel.
            column_invio1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_invio(t.getNewValue());
                }
            }
            );

            column_qtaKg1.setCellFactory(scarico);
            // Kilogram edits on the outgoing side go through scaricoControlloKg. An exception from
            // its lookups is caught here without a message, leaving whatever the handler had
            // already written.
            column_qtaKg1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        scaricoControlloKg(t);

                    } catch (Exception e) {
                    }

                }
            }
            );

            // Litre edits on the outgoing side. scaricoControlloL decides the direction from the
            // header text, not from this wiring.
            column_qtaL1.setCellFactory(scarico);
            column_qtaL1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        scaricoControlloL(t);

                    } catch (Exception e) {
                    }
                }
            }
            );

            column_invio2.setCellFactory(invioflag);
            column_invio2.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_invio(t.getNewValue());
                }
            }
            );

            // Incoming edits use the residuo limit of caricoControlloKg and caricoControlloL
            // rather than giacenza.
            column_qtaKg2.setCellFactory(carico);
            column_qtaKg2.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        caricoControlloKg(t);
                    } catch (Exception e) {
                    }
                }
            }
            );

            column_qtaL2.setCellFactory(carico);
            column_qtaL2.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        caricoControlloL(t);
                    } catch (Exception e) {
                    }
                }
            }
            );

            // New entries default to today, and resetta sets the same default again on every
            // clear.
            dtp_dataoper.setValue(LocalDate.now());
            Utility util = FXMLDocumentController.util;

            Utility.addTextLimiter(note, 250);

            // Opens the product search when the field goes to exactly one character, as happens
            // with the first key typed into an empty field, and seeds the search with that
            // character. A chosen code replaces the text and locks the field, so later keystrokes
            // cannot reopen the popup; a cancelled search clears the field. Longer codes set by
            // modifica or by the search do not retrigger it.
            editText_prodotto1.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {

                try {

                    String prodotto1 = "";

                    if (!newValue.equals("") && newValue.length() == 1) {

                        prodotto1 = editText_prodotto1.getText().trim();

                        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                        Stage stage = new Stage();

                        stage.setMaximized(false);
                        stage.setTitle("Prodotto");
                        stage.setScene(new Scene(loader.load()));

                        SearchProdottoPool controller = loader.getController();

                        // With GESTIONE_VASCHE the third argument ">0" is added to the search; the
                        // category filter text is the same in both branches.
                        if (GESTIONE_VASCHE) {
                            controller.setSearch(newValue, " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=5) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=12) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=13) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=6) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=42) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=201) )", ">0");
                        } else {
                            controller.setSearch(newValue, " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=5) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=12) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=13) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=6) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=42) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=201) )", "");
                        }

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

                        // An empty code means the search closed without a choice; clearing and
                        // unlocking lets the user type again.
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

                } catch (Exception ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                }

            });

            // Same one-character trigger for the incoming product, with its own category filter
            // and no GESTIONE_VASCHE variant.
            editText_prodotto2.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {

                try {

                    String prodotto1 = "";

                    if (!newValue.equals("") && newValue.length() == 1) {

                        prodotto1 = editText_prodotto2.getText().trim();

                        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                        Stage stage = new Stage();

                        stage.setMaximized(false);
                        stage.setTitle("Prodotto");
                        stage.setScene(new Scene(loader.load()));

                        SearchProdottoPool controller = loader.getController();

                        controller.setSearch(newValue, " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=5) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=6) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=42) OR ((CAST(a.sian_cat_prodotto AS UNSIGNED)>=9) AND (CAST(a.sian_cat_prodotto AS UNSIGNED)<=13)) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=201) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=202) )", "");

                        stage.initModality(Modality.APPLICATION_MODAL);
                        stage.setResizable(false);
                        stage.showAndWait();

                        String codice = controller.getCodice();
                        String descr = controller.getDesString();
                        controller.getAttoCert();
                        controller.getAnno();
                        controller.getCapacita();
                        controller.getID();

                        if (!codice.equals("")) {
                            editText_prodottodescr2.setText(descr);
                            editText_prodotto2.setText(codice);
                            editText_prodotto2.setEditable(false);
                        } else {
                            editText_prodottodescr2.setText("");
                            editText_prodotto2.setText("");
                            editText_prodotto2.setEditable(true);
                        }

                        stage.close();
                    }

                } catch (Exception ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                }

            });

            // The tables are bound to the shared lists, so later adds and removals in lista_1 and
            // lista_2 show without rebinding.
            table_1.setItems(lista_1);
            table_2.setItems(lista_2);

            riempiEsoneroDeroga();
            cmbx_esoneroderoga.setItems(lista_esoneroderoga);

        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }

    }

    /**
     * Fills lista_esoneroderoga from sian_t_causale_obbligo_deroga, with null first and then one
     * CodiceDescrizione per record. An answer containing #ERR: is shown and leaves only the null
     * entry. A record that fails to parse stops the loop after an alert, keeping the entries
     * already added.
     */
    private void riempiEsoneroDeroga() throws JSONException {

        lista_esoneroderoga.clear();
        // The null entry lets the combo show no code; salva sends an empty esonero_deroga when it
        // is selected.
        lista_esoneroderoga.add(null);

        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();

        lastID.add(false);

        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_causale_obbligo_deroga ");

        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);

                    lista_esoneroderoga.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));

                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    break;
                }
            }

        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);

        }

    }

    /**
     * Prepares a value for a single-quoted SQL literal: null becomes an empty string, and each
     * backslash and each single quote is doubled. Example: VINO'1\x becomes VINO''1\\x. It is
     * applied to the product and lot values placed inside quotes in the vessel filters.
     */
    private static String escapeSqlLiteral(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Deletes on Mexal every document created during the current salva().
     */
    private void annullaDocsMX() {
        // Each docsMX entry is split on |. Series and number are parsed as doubles and floored, so
        // "1.0" becomes 1, and the 8-character date field is cut 4-2-2 and joined with dashes.
        // Each document is deleted by its own call, and the returned text is not examined. The
        // first exception stops the loop with an alert, leaving later documents in place.
        try {
            for (int i = 0; i < docsMX.size(); i++) {
                String[] si = new String[1];
                int[] se = new int[1];
                int[] nu = new int[1];
                String[] da = new String[1];
                String[] cl = new String[1];
                String[] h = docsMX.get(i).trim().split("\\|");
                si[0] = h[0];
                se[0] = (int) Math.floor(Double.parseDouble(h[1]));
                nu[0] = (int) Math.floor(Double.parseDouble(h[2]));
                da[0] = h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8);
                cl[0] = "";
                FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);
            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Hides the Sian id controls and sets check_idSian's text to "0". insert_update parses that
     * text as an integer, so it has to stay numeric; "0" means the operation has no Sian id and no
     * Sian update statement is added.
     */
    public void clearCampi() {
        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        check_idSian.setText("0");
        check_idSian.setSelected(false);

    }

    /**
     * Validates and saves the current form. It sums the row quantities, checks that each product
     * is set, classified and has sian_cod_stato_fisico "1", and when editing may ask to confirm a
     * date change. If the server reports mdsZAPPER status STARTED, it creates an outgoing and an
     * incoming document through SLCLCreate for linked products, collecting them in docsMX, and
     * calls insert_update. A document failure deletes those created so far and stops.
     */
    public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {
        // Cleared on every save so a confirmation given in an earlier save cannot carry over.
        controlIfChangeDate = false;

        String prodotto2 = "";
        String prodotto3 = "";
        String prodotto1 = "";
        String prodotto5 = "";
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
        String titoloalcoleff3 = "";
        String titoloalcoleff1 = "";
        String titoloalcoleff2 = "";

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
        String data_operazione = "";

        String temp_double = "";

        double qtaL1 = 0d;
        double qtaKg1 = 0d;
        double qtaL2 = 0d;
        double qtaKg2 = 0d;
        double qtaL3 = 0d;
        double qtaKg3 = 0d;
        double qtaL4 = 0d;
        double qtaKg4 = 0d;
        double qtaL5 = 0d;
        double qtaKg5 = 0d;
        String tenore_zucchero1 = "";
        String tenore_zucchero3 = "";
        String metodope1 = "";
        String metodope3 = "";
        String altre_varieta1 = "";
        String altre_varieta2 = "";
        String esonero_deroga = "";
        String num_doc_giust = "";
        String data_doc_giust = "";

        prodotto2 = editText_prodotto2.getText().trim();
        prodotto1 = editText_prodotto1.getText().trim();

        altre_varieta2 = editText_altrevarieta2.getText().trim();
        altre_varieta1 = editText_altrevarieta1.getText().trim();

        note_ = note.getText().trim();

        // A cleared date picker leaves data_operazione empty, and it is passed on as is to
        // checkIFSameDate, SLCLCreate and insert_update.
        LocalDate fty = dtp_dataoper.getValue();
        if (fty != null) {

            data_operazione = fty.toString();

        }

        fty = dtp_datadocgiust.getValue();
        if (fty != null) {
            data_doc_giust = fty.toString();

        }

        // With the null first entry selected the code stays empty.
        CodiceDescrizione des = cmbx_esoneroderoga.getSelectionModel().getSelectedItem();
        if (des != null) {
            esonero_deroga = des.getCodice();
        }

        num_doc_giust = editText_numdocgiust.getText().trim();
        titoloalcolpot1 = editText_titoloalcolpot1.getText().trim();
        titoloalcolpot2 = editText_titoloalcolpot2.getText().trim();

        // Totals per side are plain sums of the rows. Example: outgoing rows of 100 L / 125 kg and
        // 50 L / 62.5 kg give qtaL1 150 and qtaKg1 187.5.
        for (int i = 0; i < lista_1.size(); i++) {
            qtaKg1 += lista_1.get(i).getColumn_qtaKg();
            qtaL1 += lista_1.get(i).getColumn_qtaL();
        }

        for (int i = 0; i < lista_2.size(); i++) {
            qtaKg2 += lista_2.get(i).getColumn_qtaKg();
            qtaL2 += lista_2.get(i).getColumn_qtaL();
        }

        // Messages fill from index 0, and each product adds at most two, so the 30 slots are never
        // exhausted and campi_vuoti[0] alone tells whether any check failed.
        String[] campi_vuoti = new String[30];
        int count = 0;

        if (prodotto1.equals("")) {
            campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante";
            count++;
        } else {
            // The last record of the lookup supplies the values. A product with no record leaves
            // classificazione and stato_fisico empty, which produces both messages.
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
            JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);

            String atto_cert = "";
            String classificazione = "";
            String codice_zona_viticola = "";
            String pratica_enologica = "";
            String stato_fisico = "";

            for (int j = 0; j < arr.length(); j++) {
                JSONObject obj = arr.getJSONObject(j);

                atto_cert = obj.getString("sian_atto_certificato");
                classificazione = obj.getString("sian_classificazione");
                codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                pratica_enologica = obj.getString("sian_pratiche_eno");
                stato_fisico = obj.getString("sian_cod_stato_fisico");

            }

            if (classificazione.equals("")) {
                campi_vuoti[count] = "(Prodotto scarico) Classificazione Campo bloccante";
                count++;

            }

            // Any sian_cod_stato_fisico other than "1", including an empty one, blocks the save.
            if (!stato_fisico.equals("1")) {
                campi_vuoti[count] = "(Prodotto scarico) StatoFisico Campo bloccante";
                count++;

            }

        }

        if (prodotto2.equals("")) {
            campi_vuoti[count] = "(Prodotto Carico) Campo bloccante";
            count++;
        } else {
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
            JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);

            String atto_cert = "";
            String classificazione = "";
            String codice_zona_viticola = "";
            String pratica_enologica = "";
            String stato_fisico = "";
            double massa_vol = 0d;

            for (int j = 0; j < arr.length(); j++) {
                JSONObject obj = arr.getJSONObject(j);

                atto_cert = obj.getString("sian_atto_certificato");
                classificazione = obj.getString("sian_classificazione");
                codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                pratica_enologica = obj.getString("sian_pratiche_eno");
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa_vol = obj.getDouble("sian_massa_volumica");

            }

            if (classificazione.equals("")) {
                campi_vuoti[count] = "(Prodotto carico) Classificazione Campo bloccante";
                count++;

            }

            if (!stato_fisico.equals("1")) {
                campi_vuoti[count] = "(Prodotto carico) StatoFisico Campo bloccante";
                count++;

            }

        }

        HashMap lis = FXMLDocumentController.util.getParameters();

        String MEXAL_COLLEGAMENTO = lis.get("MEXAL_COLLEGAMENTO").toString();
        String MEXAL_COLLEGAMENTO_PRODOTTO_CONF = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String MEXAL_PRODUZIONE = lis.get("MEXAL_PRODUZIONE").toString();
        Boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
        String resulT = "";

        // The user is asked for the confirmation word only for an edit whose Sian box is unchecked
        // and whose date differs from the stored one according to checkIFSameDate. Typing it sets
        // controlIfChangeDate. Cancelling, or any other word, does not stop the save; it only
        // leaves the flag false, and that flag decides how insert_update writes invio_sian_id.
        if (flag_modifica) {

            boolean trap = check_idSian.isSelected();
            boolean dater = FXMLDocumentController.util.checkIFSameDate(idRowSelected, data_operazione);

            if (!trap && !dater) {

                TextInputDialog dialogim = new TextInputDialog("");
                dialogim.setTitle("SICUREZZA");
                dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                dialogim.setContentText("Password (PROCEDI):");

                Optional<String> resultim = dialogim.showAndWait();
                String passw;

                if (resultim.isPresent()) {
                    passw = resultim.get().trim().trim();
                    if (passw.trim().equals("PROCEDI")) {

                        controlIfChangeDate = true;

                    }
                }
            }
        }

        // All validation errors are shown together, one per line, and nothing is sent.
        if (campi_vuoti[0] != null) {
            StringBuilder builder = new StringBuilder();
            for (String s : campi_vuoti) {
                if (s != null) {
                    builder.append(s + "\r\n");
                }
            }
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());

        } else {

            String ret = "";
            resulT = "";
            // A fresh list per attempt, so documents from an earlier save are never deleted or
            // recorded again.
            docsMX = new ArrayList<>();

            List<String> prodotto = new ArrayList<>();
            List<Double> qta = new ArrayList<>();
            List<String> lotto = new ArrayList<>();
            List<Double> lotto_qta = new ArrayList<>();

            // Any status other than exactly STARTED ends the save with an alert before any
            // document or statement is created.
            String shakeron = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER#@STATUS");

            if (shakeron.equals("STARTED")) {
                // scarico
                String stato_fisico = "";
                String categoria = "";
                String um = "";

                String sian = "";

                double massa = 0d;
                double volume_nominale = 0d;

                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa = 0d;
                volume_nominale = 0d;

                // The last record supplies stato_fisico, massa and volume_nominale, which decide
                // below whether the outgoing document carries litres or kilograms.
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                }

                // controllo su mexal se abilitato
                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto1);
                // An answer containing #ERR: stops the save before any document exists. Otherwise
                // the answer must parse as an integer, and 0 or less means no outgoing document is
                // created for this product.
                if (resulT.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                    return;
                }
                int collegato = Integer.parseInt(resulT);

                if (collegato > 0) {
                    String y = "";

                    // Litres are sent when the product is in l, or in kg with a positive massa
                    // factor, and also has stato fisico "1"; otherwise kilograms are sent.
                    // Example: a kg product with massa 0 sends qtaKg1.
                    if (((massa > 0d && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) && stato_fisico.equals("1")) {

                        prodotto.add(prodotto1);
                        qta.add(qtaL1);
                        lotto.add("");
                        lotto_qta.add(0d);

                    } else {
                        prodotto.add(prodotto1);
                        qta.add(qtaKg1);
                        lotto.add("");
                        lotto_qta.add(0d);

                    }

                }

                if (prodotto.size() > 0) {
                    // SLCLCreate returns either the pipe-separated document string kept in docsMX
                    // or a text containing #ERR. At this first step docsMX is still empty, so the
                    // cleanup loop below deletes nothing; the same loop matters in the incoming
                    // step.
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "ELMC", lotto, lotto_qta, idRowSelected);
                    if (ret.contains("#ERR")) {
                        // Parses each recorded document as annullaDocsMX does and deletes it; the
                        // results are not examined.
                        for (int i = 0; i < docsMX.size(); i++) {
                            String[] si = new String[1];
                            int[] se = new int[1];
                            int[] nu = new int[1];
                            String[] da = new String[1];
                            String[] cl = new String[1];
                            String[] h = docsMX.get(i).trim().split("\\|");
                            si[0] = h[0];
                            se[0] = (int) Math.floor(Double.parseDouble(h[1]));
                            nu[0] = (int) Math.floor(Double.parseDouble(h[2]));
                            String anno_ = h[3].substring(0, 4);
                            String mese_ = h[3].substring(4, 6);
                            String gg_ = h[3].substring(6, 8);
                            da[0] = anno_ + "-" + mese_ + "-" + gg_;
                            cl[0] = "";
                            FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);
                        }
                        // An error mentioning Documento gets an extra line asking the user to
                        // close the document left open in the external program and confirm again.
                        if (ret.contains("Documento")) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");

                        } else {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                        }

                        return;
                    } else {
                        docsMX.add(ret);
                    }
                }

                // carico
                prodotto.clear();
                // The four parallel lists are reused for the incoming product, so they are emptied
                // first and the outgoing entry is not sent twice.
                qta.clear();
                lotto.clear();
                lotto_qta.clear();

                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa = 0d;
                volume_nominale = 0d;

                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                }

                // controllo su mexal se abilitato
                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto2);
                if (resulT.contains("#ERR:")) {
                    // The outgoing document already created is deleted before the error is
                    // reported.
                    annullaDocsMX();
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                    return;
                }
                int collegato1 = Integer.parseInt(resulT);

                if (collegato1 > 0) {
                    String y = "";

                    if (((massa > 0d && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) && stato_fisico.equals("1")) {
                        prodotto.add(prodotto2);
                        qta.add(qtaL2);
                        lotto.add("");
                        lotto_qta.add(0d);

                    } else {
                        prodotto.add(prodotto2);
                        qta.add(qtaKg2);
                        lotto.add("");
                        lotto_qta.add(0d);

                    }
                }
                if (prodotto.size() > 0) {
                    // On failure this loop deletes the outgoing document already recorded in
                    // docsMX. On success docsMX ends with one entry per linked side.
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "CL", "CAR", "ELMC", lotto, lotto_qta, idRowSelected);

                    if (ret.contains("#ERR")) {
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
                            String anno_ = h[3].substring(0, 4);
                            String mese_ = h[3].substring(4, 6);
                            String gg_ = h[3].substring(6, 8);
                            da[0] = anno_ + "-" + mese_ + "-" + gg_;
                            cl[0] = "";
                            FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);
                        }
                        if (ret.contains("Documento")) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");

                        } else {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                        }

                        return;
                    } else {
                        docsMX.add(ret);
                    }
                }

                // Reached only after both document steps succeeded, or were skipped for unlinked
                // products; the totals computed above go to the database write.
                insert_update(data_operazione, prodotto2, prodotto1, qtaKg1, qtaL1, qtaKg2, qtaL2, titoloalcolpot2, titoloalcolpot1, note_, altre_varieta2, altre_varieta1, num_doc_giust, data_doc_giust, esonero_deroga);
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
            }

        }

    }

    /**
     * Clears every input, both vessel lists, the edit flag and idRowSelected, and sets the
     * operation date back to today. It leaves the Sian controls, the deroga combo and the fields'
     * editable state alone, so callers pair it with clearCampi and setEditable.
     */
    public void resetta() {

        note.setText("");

        editText_prodotto2.setText("");
        editText_prodotto1.setText("");

        editText_prodottodescr2.setText("");
        editText_prodottodescr1.setText("");
        editText_titoloalcolpot1.setText("");
        editText_titoloalcolpot2.setText("");

        editText_altrevarieta1.setText("");
        editText_altrevarieta2.setText("");

        // The justification date is cleared to null, not to today, so salva sends an empty
        // data_doc_giust unless the user picks one.
        dtp_datadocgiust.setValue(null);
        editText_numdocgiust.setText("");

        flag_modifica = false;
        // date
        dtp_dataoper.setValue(LocalDate.now());

        idRowSelected = 0;

        // Clearing the lists empties both tables, which stay bound to them.
        lista_1.clear();
        lista_2.clear();
    }

    /**
     * Loads operation rowID into the form for editing. The first query reads invio_sian_id and
     * invio_sian_data to set the Sian checkbox. The second joins the operation with its movements
     * and product data, and each movement row fills the header fields plus either the outgoing
     * side (tipo_mov S, prod_stato B) or the incoming side (C, F), reading that movement's vessel
     * rows. flag_modifica becomes true only after every record has been read.
     */
    public void modifica(int rowID) throws JSONException {

        try {
            HashMap lis = FXMLDocumentController.util.getParameters();

            String MEXAL_COLLEGAMENTO = lis.get("MEXAL_COLLEGAMENTO").toString();
            String MEXAL_COLLEGAMENTO_PRODOTTO_CONF = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
            String MEXAL_PRODUZIONE = lis.get("MEXAL_PRODUZIONE").toString();
            boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");

            // resetta zeroes idRowSelected, so the id is restored right after it.
            resetta();

            idRowSelected = rowID;

            int id_mov = 0;
            List<String> tipoSQL = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();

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
            // The IF turns the zero date into SQL NULL, so the checkbox logic below sees either a
            // real date or a null.
            strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id=" + idRowSelected + "");

            str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    id_sian = rec.getInt("invio_sian_id");
                    data_sian = rec.getString("invio_sian_data");
                }
                // The checkbox is shown for any positive id and checked only for a real date; an
                // empty date, the zero date or the text "null" leave it unchecked. An id of 0
                // hides the controls and restores the text "0" that insert_update parses.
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

                tipoSQL = new ArrayList<>();
                strSQL = new ArrayList<>();
                lenghtBidimensionalArray = new ArrayList<>();
                lastID = new ArrayList<>();

                lastID.add(false);

                tipoSQL.add("select");
                // The z.* conditions in the WHERE keep only rows whose product record belongs to
                // the four global identifiers. A movement with no matching product record is
                // therefore not returned at all, despite the LEFT JOIN.
                strSQL.add("SELECT b.altre_varieta,b.trattamenti,u.DESCRIZIONE AS descr_trattamenti,h.descrizione AS descr_cod_esonero_deroga,f.DESCRIZIONE AS descr_tenore_zucchero,z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,a.cod_esonero_deroga,b.tenore_zucchero,z.sian_massa_volumica,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,z.descrizione,b.cod_stato_fisico,z.codice,b.id,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume,b.metodope,t.DESCRIZIONE AS descr_metodope FROM c_operazioni AS a LEFT JOIN c_movimenti AS b ON b.id_oper=a.id LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf LEFT JOIN sian_t_tenore_zuccheri AS f ON b.tenore_zucchero=f.CODICE LEFT JOIN sian_t_causale_obbligo_deroga AS h ON a.cod_esonero_deroga=h.codice LEFT JOIN sian_t_metodo_pratiche_enologiche AS t ON b.metodope=t.CODICE LEFT JOIN sian_t_trattamenti AS u ON b.trattamenti=u.CODICE WHERE a.id=" + idRowSelected + " " + "AND z.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' " + "AND z.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' " + "AND z.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' " + "AND z.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");

                str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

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

                    double qta_mov = 0d;
                    double litri = 0d;
                    String prodottoS = "";
                    String trattamenti = "";
                    String esonero_deroga = "";

                    String tenore_zucchero = "";
                    String descr_tenore_zucchero = "";
                    String prodottodescr = "";
                    String data_documento_giust = "";
                    String num_doc_giust = "";
                    String cod_prod_mx = "";
                    String atto_cert = "";
                    String data_oper = "";
                    String altre_varieta = "";
                    String descr_esonero = "";
                    String descr_trattamenti = "";
                    String descr_metodope = "";
                    String metodope = "";

                    double massa = 0d;
                    int ls = 0;
                    // Header fields such as note, dates and deroga are set again for every
                    // movement row; they come from the same operation, so the last row's values
                    // remain.
                    for (int i = 0; i < arrayJson1.length(); i++) {
                        try {
                            JSONObject rec = arrayJson1.getJSONObject(i);
                            tipo_mov = rec.getString("tipo_mov");

                            prod_stato = rec.getString("prod_stato");
                            descrizione = rec.getString("descrizione");
                            cod_prod_mx = rec.getString("cod_prod_mx");
                            percigp = rec.getString("perc_igp");
                            qta_mov = rec.getDouble("qta");
                            litri = rec.getDouble("litri");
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

                            // Only products in kg turn litres into kg through the density, as the entry handlers do.
                            massa = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto)).toLowerCase().equals("kg") ? rec.getDouble("sian_massa_volumica") : 0d;

                            tenore_zucchero = rec.getString("tenore_zucchero");
                            descr_tenore_zucchero = rec.getString("descr_tenore_zucchero");

                            esonero_deroga = rec.getString("cod_esonero_deroga");
                            descr_esonero = rec.getString("descr_cod_esonero_deroga");

                            trattamenti = rec.getString("trattamenti").replace("null", "");
                            descr_trattamenti = rec.getString("descr_trattamenti").replace("null", "");

                            data_documento_giust = rec.getString("data_doc_giustificativo").replace("null", "");
                            num_doc_giust = rec.getString("numero_doc_giustificativo").replace("null", "");

                            note = rec.getString("note").replace("null", "");
                            altre_varieta = rec.getString("altre_varieta").replace("null", "");

                            descr_metodope = rec.getString("descr_metodope").replace("null", "");
                            metodope = rec.getString("metodope").replace("null", "");

                            this.note.setText(note);
                            // LocalDate.parse expects ISO year-month-day. An empty date leaves the
                            // picker at the today default set by resetta.
                            if (!data_oper.equals("")) {
                                dtp_dataoper.setValue(LocalDate.parse(data_oper));

                            }

                            if (!data_documento_giust.equals("")) {
                                dtp_datadocgiust.setValue(LocalDate.parse(data_documento_giust));

                            }

                            editText_numdocgiust.setText(num_doc_giust);

                            // An empty code selects the null first entry loaded by
                            // riempiEsoneroDeroga.
                            if (esonero_deroga.equals("")) {
                                cmbx_esoneroderoga.getSelectionModel().selectFirst();
                            } else {
                                CodiceDescrizione ert = new CodiceDescrizione(esonero_deroga, descr_esonero);
                                cmbx_esoneroderoga.getSelectionModel().select(ert);
                            }

                            // Other combinations of tipo_mov and prod_stato only refresh the
                            // header fields.
                            if (tipo_mov.equals("S") && prod_stato.equals("B")) { // scarico
                                editText_prodotto1.setText(prodotto);
                                editText_prodottodescr1.setText(descrizione);
                                editText_titoloalcolpot1.setText(titolo_alcol_pot);
                                editText_altrevarieta1.setText(altre_varieta);

                                // riempi lista vasche per gestione vasche  
                                tipoSQL = new ArrayList<>();
                                strSQL = new ArrayList<>();
                                lastID = new ArrayList<>();
                                lastID.add(false);

                                // Vessel movements of this movement id, one row per vessel code
                                // within a company context, with flg_invio_sian defaulting to 0.
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " " + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                tipoSQL.add("select");

                                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);

                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

                                if (!data_select.contains("#ERR:")) {
                                    double qta = 0d;

                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    if (arrayo.length() > 0) {
                                        for (int k = 0; k < arrayo.length(); k++) {
                                            try {
                                                JSONObject recr = arrayo.getJSONObject(k);
                                                // insert_update stores outgoing vessel quantities
                                                // negative, so the sign is flipped for display: -300
                                                // shows as 300.
                                                qta = -1d * recr.getDouble("qta_mov");
                                                int id = recr.getInt("id");
                                                JSONArray array = null;
                                                // With GESTIONE_VASCHE, a vessel with flg_gruppo 1
                                                // must also match the movement's product,
                                                // num_prot_ido, ente_cert and data_ido, while one
                                                // with flg_gruppo 0 matches on id alone. The text
                                                // values are escaped because they sit inside quoted
                                                // literals.
                                                if (GESTIONE_VASCHE) {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='" + escapeSqlLiteral(prodotto) + "' AND num_prot_ido='" + escapeSqlLiteral(num_prot) + "' AND ente_cert='" + escapeSqlLiteral(ente_cert) + "' AND data_ido='" + escapeSqlLiteral(data_ido) + "' AND id=" + id + " AND flg_gruppo='1') OR (id=" + id + " AND flg_gruppo='0')  GROUP BY id ");
                                                } else {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                                }

                                                double capacita = recr.getDouble("capacita");

                                                double giacenza = 0d;
                                                double residuo = 0d;
                                                // No stock record leaves giacenza and residuo at 0;
                                                // with several records, the last wins.
                                                for (int j = 0; j < array.length(); j++) {
                                                    JSONObject recd = array.getJSONObject(j);
                                                    int id2 = recd.getInt("id");
                                                    giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                    residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                                }

                                                boolean relbool = false;
                                                // flg_invio_sian 1 restores the row's send checkbox,
                                                // the value insert_update writes back as flg_invio.
                                                if (recr.getInt("flg_invio_sian") == 1) {
                                                    relbool = true;
                                                }

                                                double kg = 0d;
                                                // The same mass rule as the cell editors: kg = L *
                                                // massa only for kg products with 0 < massa < 99,
                                                // otherwise kg = L.
                                                if (massa > 0d && massa < 99) {
                                                    kg = FXMLDocumentController.util.MyMathRound(qta * massa, 3);
                                                } else {
                                                    kg = qta;
                                                }

                                                // Example: 300 L with massa 1.25 on a kg product
                                                // gives 375 kg, while on an l product massa is 0 and
                                                // kg equals 300.
                                                double L = qta;

                                                // Read from the map for each row; when it is on, kg
                                                // goes through RoundUpCeiling before the row is
                                                // built, as in the entry handlers.
                                                boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                                                if (KG_ROUNDUP) {
                                                    kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                                                }

                                                lista_1.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr, recr.getString("codice_vaso"), recr.getString("descr_vaso"), giacenza, residuo, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(L, 3), FXMLDocumentController.util.MyMathRound(kg, 3), relbool, "", "", null, null, cod_prod_mx, "", "", 0d, "", "", "", "", "", "", "", "", "", capacita));

                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                return;
                                            }
                                        }

                                    } else {

                                        // No vessel movements: a single row without a vessel,
                                        // keyed by the movement id, carrying the product's total
                                        // stock and the movement's own litri and qta with the sign
                                        // flipped back. Example: litri -200 and qta -250 show as
                                        // 200 L and 250 kg.
                                        JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");

                                        double giacenza_back = 0d;
                                        for (int j = 0; j < ar.length(); j++) {
                                            JSONObject obj = ar.getJSONObject(j);

                                            giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                        }

                                        lista_1.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr, "", "", giacenza_back, 0d, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(-1d * litri, 3), FXMLDocumentController.util.MyMathRound(-1d * qta_mov, 3), false, "", "", null, null, cod_prod_mx, "", "", 0d, "", "", "", "", "", "", "", "", "", 0d));
                                    }

                                }

                            } else if (tipo_mov.equals("C") && prod_stato.equals("F")) { // carico
                                editText_prodotto2.setText(prodotto);
                                editText_prodottodescr2.setText(descrizione);
                                editText_titoloalcolpot2.setText(titolo_alcol_pot);
                                editText_altrevarieta2.setText(altre_varieta);

                                // riempi lista vasche per gestione vasche  
                                tipoSQL = new ArrayList<>();
                                strSQL = new ArrayList<>();
                                lastID = new ArrayList<>();
                                lastID.add(false);

                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " " + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                tipoSQL.add("select");

                                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);

                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

                                if (!data_select.contains("#ERR:")) {
                                    double qta = 0d;

                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    if (arrayo.length() > 0) {
                                        for (int k = 0; k < arrayo.length(); k++) {
                                            try {
                                                JSONObject recr = arrayo.getJSONObject(k);
                                                // Incoming vessel quantities are stored positive, so
                                                // no sign change here.
                                                qta = recr.getDouble("qta_mov");
                                                int id = recr.getInt("id");
                                                JSONArray array = null;
                                                if (GESTIONE_VASCHE) {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='" + escapeSqlLiteral(prodotto) + "' AND num_prot_ido='" + escapeSqlLiteral(num_prot) + "' AND ente_cert='" + escapeSqlLiteral(ente_cert) + "' AND data_ido='" + escapeSqlLiteral(data_ido) + "' AND id=" + id + " AND flg_gruppo='1') OR (id=" + id + " AND flg_gruppo='0')  GROUP BY id ");

                                                } else {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");

                                                }

                                                double capacita = recr.getDouble("capacita");
                                                double giacenza = 0d;
                                                double residuo = 0d;

                                                for (int j = 0; j < array.length(); j++) {
                                                    JSONObject recd = array.getJSONObject(j);

                                                    giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                    residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);

                                                }

                                                boolean relbool = false;
                                                if (recr.getInt("flg_invio_sian") == 1) {
                                                    relbool = true;

                                                }

                                                double kg = 0d;
                                                if (massa > 0d && massa < 99) {
                                                    kg = FXMLDocumentController.util.MyMathRound(qta * massa, 3);

                                                } else {
                                                    kg = qta;

                                                }

                                                double L = qta;

                                                boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                                                if (KG_ROUNDUP) {
                                                    kg = FXMLDocumentController.util.RoundUpCeiling(kg);

                                                }

                                                lista_2.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr, recr.getString("codice_vaso"), recr.getString("descr_vaso"), giacenza, residuo, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(L, 3), FXMLDocumentController.util.MyMathRound(kg, 3), relbool, "", "", null, null, cod_prod_mx, "", "", 0d, "", "", "", "", "", "", "", "", "", capacita));

                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                return;
                                            }
                                        }

                                    } else {

                                        JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");

                                        double giacenza_back = 0d;
                                        for (int j = 0; j < ar.length(); j++) {
                                            JSONObject obj = ar.getJSONObject(j);

                                            giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                        }

                                        // Incoming row without vessels: litri and qta are already
                                        // positive.
                                        lista_2.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr, "", "", giacenza_back, 0d, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(litri, 3), FXMLDocumentController.util.MyMathRound(qta_mov, 3), false, "", "", null, null, cod_prod_mx, "", "", 0d, "", "", "", "", "", "", "", "", "", 0d));
                                    }
                                }

                            }

                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }
                    }

                    // Reached only when every record was read. A JSON error returns earlier with
                    // flag_modifica still false, and a later save then inserts a new operation
                    // instead of replacing rowID.
                    flag_modifica = true;

                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                }
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }

        } catch (IOException | URISyntaxException | JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());

        }

    }

    /**
     * Builds and sends every statement of the operation in one request. These are an optional
     * DELETE of the edited row, the c_operazioni insert, the outgoing and incoming c_movimenti
     * inserts with their vessel movements, an optional Sian update, and one c_movimenti_mx row per
     * entry in docsMX. Each statement adds one entry to the parallel lists and one row to
     * tipo_ins/valore, whose size towt is computed first.
     */
    public void insert_update(String data_operazione, String prodotto2, String prodotto1, double qtaKg1, double qtaL1, double qtaKg2, double qtaL2, String titoloalcolpot2, String titoloalcolpot1, String note, String altra_varieta2, String altra_varieta1, String num_doc_giust, String data_doc_giust, String esoneroderoga) {

        try {
            //riga
            int iterator = 0;
            double temp_double = 0d;

            HashMap map = FXMLDocumentController.util.getParameters();
            Boolean SIAN_INVIO_VASI = Boolean.parseBoolean(map.get("SIAN_INVIO_VASI").toString());
            double temp_vol = 0d;

            int iteratorVasca = 0;
            int iteratorProdotto = 0;
            double qtaKg = 0d;
            String num_protC = "";
            String data_idoC = "";
            String ente_certC = "";

            List<String> tipoSQL = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();

            String str = "";
            String data_select = "";
            String[][] tipo_ins = null;
            String[][] valore = null;

            // Row counts of the two tables, used both to size the arrays and to bound the vessel
            // loops.
            int size1 = table_1.getItems().size();
            int size2 = table_2.getItems().size();

            // Base rows: the c_operazioni insert and the SET @id_oper line, plus the DELETE when
            // editing.
            int mo = 2;

            if (flag_modifica) {
                mo = 3;
            }
            int idsi = 0;
            // check_idSian's text must parse as an integer; clearCampi and modifica keep it
            // numeric.
            if (Integer.parseInt(check_idSian.getText()) > 0) {
                idsi = 1;

            }

            int mas1 = 0;
            int mas2 = 0;
            int mas3 = 0;
            String stato_fisico = "";
            String categoria = "";
            String um = "";

            String sian = "";
            JSONArray ar = null;
            double massa = 0d;
            double volume_nominale = 0d;

            String prodotto = prodotto2;

            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0d;
            volume_nominale = 0d;

            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }

            // Each side needs its c_movimenti insert and SET @id_mov row, plus one row per vessel
            // when the vessel loop will run; the test mirrors the one in front of that loop.
            if ((massa > 0d && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {
                mas2 = mas2 + 2 + size2;

            } else {
                mas2 = mas2 + 2;
            }

            prodotto = prodotto1;

            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0d;
            volume_nominale = 0d;

            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }

            if ((massa > 0d && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {
                mas1 = mas1 + 2 + size1;

            } else {
                mas1 = mas1 + 2;
            }

            // Example: a new operation with two outgoing and one incoming vessel, both products in
            // l, two documents and no Sian id gives 2 + 2 + 0 + (2 + 2) + (2 + 1) + 0 = 11 rows,
            // exactly where iterator ends. If this sizing and the statements below fall out of
            // step, writing past towt throws ArrayIndexOutOfBoundsException.
            int towt = mo + docsMX.size() + idsi + mas1 + mas2 + mas3;

            tipo_ins = new String[towt][35];
            valore = new String[towt][35];

            // Editing deletes the stored operation and writes it again as new rows, whose id comes
            // from LAST_INSERT_ID.
            if (flag_modifica) { // modifica
                strSQL.add("DELETE FROM c_operazioni WHERE id=" + idRowSelected);
                tipoSQL.add("delete");
                lastID.add(false);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                lenghtBidimensionalArray.add(0);

                iterator++;

            }
            //c_operazioni-------------------------------------------------------------------------------------------//
            FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "EL", data_operazione,
                    "0", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "0",
                    FXMLDocumentController.GLOBAL_CODCOMM, esoneroderoga, note, "1", "", data_doc_giust, num_doc_giust, "0");

            // The helper's statement, types, lengths and lastID flags are copied right after each
            // call, before the next helper call, and its value lists become this statement's row
            // in tipo_ins/valore.
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);

            iterator++;

            //@id --SOLO PER MYSQL--
            lastID.add(false);
            tipoSQL.add("insert");
            // Must stay directly after the c_operazioni insert: the movements below pass
            // "@id_oper" as their operation id, so the variable has to hold that insert's id.
            strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";

            iterator++;

            String cod_prod_mx = "";

            String res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto1);
            // Nothing has been sent at this point, so returning here writes no database row and
            // shows no message.
            if (res.equals("#ERR")) {
                return; // non trovato il codice prodotto su MEXAL
            } else {
                cod_prod_mx = res.replace("null", "");
            }

            stato_fisico = "";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0d;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");

            }

            //c_movimenti scarico-----------------------------------------------------------------------------------//
            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S", prodotto1, "", "", "", "0", (-1d * qtaKg1) + "", (-1d * qtaL1) + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "B", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", "", "", titoloalcolpot1, "", "", "", "", "", "", altra_varieta1);

            // The outgoing movement was written with kg and litres negated, so totals of 187.5 kg
            // and 150 L become -187.5 and -150.0, with tipo_mov S and prod_stato B, the pair
            // modifica reads back as the outgoing side.
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);

            iterator++;

            lastID.add(false);
            tipoSQL.add("insert");
            // @id_mov now holds the outgoing movement's id for the vessel rows that follow.
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";

            iterator++;

            // inserimento elenco tables vasche
            if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0d)) {
                for (int i = 0; i < size1; i++) {

                    int flg_invio = 0;
                    boolean ert = lista_1.get(i).getColumn_invio();
                    if (ert) {
                        flg_invio = 1;
                    }

                    // The vessel quantity is the row's qtaL negated; column_invio becomes
                    // flg_invio 1 or 0.
                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", lista_1.get(i).getColumn_id() + "", "0", "EL", prodotto1, (-1d * lista_1.get(i).getColumn_qtaL()) + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");

                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);

                    iterator++;

                }
            }

            cod_prod_mx = "";

            res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto2);
            if (res.equals("#ERR")) {
                return; // non trovato il codice prodotto su MEXAL
            } else {
                cod_prod_mx = res.replace("null", "");
            }

            stato_fisico = "";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0d;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");

            }

            //c_movimenti carico------------------------------------------------------------------------------------//
            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "C", prodotto2, "", "", "", "0", qtaKg2 + "", qtaL2 + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "F", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", "", "", titoloalcolpot2, "", "", "", "", "", "", altra_varieta2);

            // The incoming movement keeps positive quantities, with tipo_mov C and prod_stato F.
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);

            iterator++;

            lastID.add(false);
            tipoSQL.add("insert");
            // Reassigned so the incoming vessel rows reference the incoming movement, not the
            // outgoing one.
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";

            iterator++;

            // inserimento elenco tables vasche
            if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0d)) {
                for (int i = 0; i < size2; i++) {

                    int flg_invio = 0;
                    boolean ert = lista_2.get(i).getColumn_invio();
                    if (ert) {
                        flg_invio = 1;
                    }

                    // Incoming vessel quantities are written positive.
                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", lista_2.get(i).getColumn_id() + "", "0", "EL", prodotto2, lista_2.get(i).getColumn_qtaL() + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");

                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);

                    iterator++;

                }
            }

            // stato invio SIAN dell'operazione
            if (Integer.parseInt(check_idSian.getText().trim()) > 0) {
                lastID.add(false);
                tipoSQL.add("update");
                boolean er = check_idSian.isSelected();
                String hj = "UPDATE c_operazioni SET invio_sian_id=";
                if (er) {
                    hj = hj + Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
                } else if (!er && !controlIfChangeDate) {
                    hj = hj + Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
                } else if (!er && controlIfChangeDate) {
                    hj = hj + "0,invio_sian_data='0000-00-00' ";
                }
                // @id_oper targets the operation just inserted, since an edit has deleted the old
                // id.
                hj = hj + "WHERE id=@id_oper";
                strSQL.add(hj);
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";

                iterator++;
            }

            // documenti Mexal collegati all'operazione
            for (int i = 0; i < docsMX.size(); i++) {
                String[] a = docsMX.get(i).trim().split("\\|");
                String sigla = a[0];
                int serie = (int) Math.floor(Double.parseDouble(a[1]));
                int numero = (int) Math.floor(Double.parseDouble(a[2]));
                int causale = (int) Math.floor(Double.parseDouble(a[5]));
                int magazzino = (int) Math.floor(Double.parseDouble(a[6]));
                String anno = a[3].substring(0, 4);
                String mese = a[3].substring(4, 6);
                String gg = a[3].substring(6, 8);
                String data = anno + "-" + mese + "-" + gg;
                String tipo_mov = a[4];

                FXMLDocumentController.sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "@id_oper", sigla, serie + "", numero + "", data, causale + "", magazzino + "", "", "", "", "", "", "", "", "", "", "", "", "", "", tipo_mov, FXMLDocumentController.GLOBAL_CODCOMM);

                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);

                iterator++;
            }

            // One request carries every statement. Success returns the tab to new-entry state and
            // shows a toast; failure deletes the documents created by salva, so they are not left
            // without a database record.
            String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

            if (!data_select.contains("#ERR:")) {
                resetta();
                editText_prodotto2.setEditable(true);
                editText_prodotto1.setEditable(true);
                flag_modifica = false;
                clearCampi();
                refreshLista();
                FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
            } else {
                annullaDocsMX();
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }

        } catch (IOException | URISyntaxException | JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    }

    /**
     * Deletes operation id_delete after the user types the confirmation word. It first deletes the
     * linked external documents listed in c_movimenti_mx, then reads the operation's Sian id, code
     * and date, then removes the operation. When that operation had a positive Sian id, the same
     * request inserts a new c_operazioni row keeping it. Every return path gives false, so success
     * shows only through the toast and the reset form.
     */
    public boolean elimina(int id_delete) {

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
        // A cancelled dialog or any other text returns without touching anything.
        if (resultim.isPresent() && resultim.get().trim().trim().equals("PROCEDI")) {
            try {

                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();

                // documenti Mexal collegati all'operazione
                lastID.add(false);
                strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx  WHERE id_oper=" + id_delete);
                tipoSQL.add("select");

                strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

                if (!data_select.contains("#ERR:")) {

                    // An answer of exactly [] means no linked documents, so the external deletion
                    // is skipped.
                    if (!data_select.equals("[]")) {
                        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

                        // Parallel arrays with one slot per document, so a single deleteDocMexal
                        // call handles them all; dates lose their dashes to become yyyymmdd.
                        int[] mx_num = new int[arrayJson.length()];
                        String[] mx_data = new String[arrayJson.length()];
                        String[] mx_cod_cli = new String[arrayJson.length()];
                        String[] mx_sigla = new String[arrayJson.length()];
                        int[] mx_ser = new int[arrayJson.length()];
                        int[] mx_mag = new int[arrayJson.length()];

                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                mx_sigla[i] = rec.getString("mx_doc_sigla");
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
                        // An answer without #OK: is only shown as a warning, and one containing
                        // DOCUMENTO NON TROVATO is ignored; the database deletion continues in
                        // both cases.
                        if (!err.contains("#OK:") && !err.toUpperCase().contains("DOCUMENTO NON TROVATO")) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING, "ATTENZIONE", "", err);
                        }
                    }

                    String data_oper = "";

                    strSQL = new ArrayList<>();
                    tipoSQL = new ArrayList<>();
                    lastID = new ArrayList<>();

                    lastID.add(false);
                    // Reads the Sian id, code and date needed for the kept row. With no record
                    // they stay 0 and empty, so no kept row is written.
                    strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id=" + id_delete);
                    tipoSQL.add("select");

                    strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

                    if (!data_select.contains("#ERR:")) {
                        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                JSONObject rec = arrayJson.getJSONObject(i);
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
                        strSQL.add("SELECT id FROM c_movimenti WHERE id_oper=" + id_delete);
                        tipoSQL.add("select");

                        strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

                        if (!data_select.contains("#ERR:")) {
                            JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                            for (int i1 = 0; i1 < arrayJson1.length(); i1++) {
                                try {
                                    JSONObject rec = arrayJson1.getJSONObject(i1);
                                    id_mov_ = rec.getInt("id");
                                } catch (JSONException ex) {
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                    return false;
                                }
                            }

                            strSQL = new ArrayList<>();
                            tipoSQL = new ArrayList<>();
                            lastID = new ArrayList<>();
                            lenghtBidimensionalArray = new ArrayList<>();

                            int iterator = 0;

                            // One row for the DELETE, plus one for the insert when a Sian id has
                            // to be kept.
                            if (id_sian_deri > 0) {
                                tipo_ins = new String[2][14];
                                valore = new String[2][14];
                            } else {
                                tipo_ins = new String[1][14];
                                valore = new String[1][14];
                            }

                            lastID.add(false);
                            strSQL.add("DELETE FROM c_operazioni WHERE id=" + id_delete);
                            tipoSQL.add("delete");
                            lenghtBidimensionalArray.add(0);
                            tipo_ins[iterator][0] = "";
                            valore[iterator][0] = "";

                            iterator++;

                            lastID.add(false);

                            // operazione gia' inviata al SIAN: si conserva un record con lo stesso invio_sian_id
                            if (id_sian_deri > 0) {
                                // The new row carries company, sub-company, cod_oper, data_oper,
                                // icqrf and committente from the deleted operation, tipo_oper "C",
                                // zeroed document fields and the old invio_sian_id.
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
                                valore[iterator][13] = "" + id_sian_deri;

                                iterator++;
                            }

                            strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

                            if (!data_select.contains("#ERR:")) {
                                // Success clears the form and the Sian controls;
                                // btnEliminaMovimento then reloads the list.
                                resetta();
                                check_idSian.setVisible(false);
                                label_Sian.setVisible(false);
                                check_idSian.setText("0");
                                check_idSian.setSelected(false);
                                FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
                                return false;
                            } else {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                                return false;
                            }
                        } else {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                            return false;
                        }
                    } else {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                        return false;
                    }
                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    return false;
                }

            } catch (Exception ex) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
                return false;
            }
        }

        return false;
    }

}
