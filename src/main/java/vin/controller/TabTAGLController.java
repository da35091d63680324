/*
 * Runs one kind of cellar operation, coded "TA", in which the stock of two or more source products
 * and their tanks is discharged and the total is loaded as one destination product into one or
 * more tanks. The user fills the scarico rows (lista_1 shown in table_vasca1) and the carico rows
 * (lista_2 shown in table_vasca2), and each quantity edit converts between litres and kilograms
 * from the product's unit and density. salva validates the form, creates the linked external
 * documents through sk1Comm and then calls insert_update. insert_update sends one batch that
 * writes the operation, its movements, the tank movements and the document links. modifica reloads
 * a saved operation and sets flag_modifica, so that the next save deletes the old record and
 * rewrites it, while resetta returns the form to new-entry mode.
 */
package vin.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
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
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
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
import vin.Class.ComboBoxCell;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleCarico3;
import vin.Class.EditingCellDoubleScarico3;
import vin.Class.EditingCellDoubleString;
import vin.Uility.Utility;

public class TabTAGLController implements Initializable {

    /**
     * Shown only while an operation loaded by modifica has an invio_sian_id above 0. clearCampi
     * hides it again.
     */
    @FXML
    public Label label_Sian;
    /**
     * The checkbox text holds the numeric SIAN id as a string ("0" when there is none), and
     * insert_update reads it back with Integer.parseInt. Any non-numeric text would therefore make
     * a save fail. The ticked state decides which invio_sian_data is written.
     */
    @FXML
    public CheckBox check_idSian;
    /**
     * Operation date. It defaults to today in initialize and resetta, and its ISO string
     * (yyyy-MM-dd) becomes data_operazione in salva.
     */
    @FXML
    public DatePicker dtp_data;
    /**
     * Free-text note, capped at 250 characters by Utility.addTextLimiter and saved trimmed with
     * the operation.
     */
    @FXML
    public TextArea note;
    //---------------------TABLE VASCHE1---------------------
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca1;
    /**
     * The check state of each row becomes flg_invio (1 or 0) on the tank movement that
     * insert_update writes for that row.
     */
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodotto1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr1;
    @FXML
    private AnchorPane anchormaster;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_numprotido1;
    /**
     * Cells of this column use a ComboBoxCell over lista_entecertificatore2. The chosen value's
     * description is saved as the movement's ente_cert.
     */
    @FXML
    private TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_entecert1;
    /**
     * Rendered by FormattedTableCell as dd/MM/yyyy. The Date is turned back into a string by
     * parseDateToStringEngland when saved.
     */
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Date> column_dataido1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrvasca1;
    /**
     * This column and the other stock and residuo columns are hidden when GESTIONE_VASCHE is
     * false.
     */
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita1;
    /**
     * Despite its name, this column is bound to column_residuo and not to column_capacita.
     */
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacitavasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_percigp1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltot1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleff1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_tenorezucchero1;
    /**
     * Edits are committed through scaricoControlloL, which also fills the kilogram column of the
     * same row.
     */
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL1;
    /**
     * Edits are committed through scaricoControlloKg, which also fills the litre column of the
     * same row.
     */
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg1;
    //---------------------DESTINAZIONE---------------------
    @FXML
    public TextField editText_prodotto2;
    /**
     * Description of the carico product. It is set together with editText_prodotto2 by the product
     * search, btnCrea and modifica.
     */
    @FXML
    public TextField editText_prodottodescrizione2;
    @FXML
    public TextField editText_percigp2;
    @FXML
    public TextField editText_titolo_alcol_tot2;
    @FXML
    public TextField editText_titolo_alcol_eff2;
    /**
     * Items come from lista_cmbx_tenorezucchero, whose first element is null, so selectFirst in
     * resetta means "no value". The selected code is saved as tenore_zucchero2.
     */
    @FXML
    public ComboBox<CodiceDescrizione> cmbx_tenorezucchero2;
    @FXML
    public TextField editText_nprotidoneita2;
    @FXML
    public DatePicker dtp_dataidoneita2;
    /**
     * Items come from lista_entecertificatore, whose first entry is null. The selected description
     * is used both as a tank-search filter in btnAggiungi2 and as ente_cert2 in salva.
     */
    @FXML
    public ComboBox<CodiceDescrizione> cmbx_entecertificatore;
    //---------------------TABLE VASCHE2---------------------
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrizionevasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca2;
    /**
     * Hidden, together with the stock column, when GESTIONE_VASCHE is false.
     */
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuovasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita2;
    /**
     * Committed through caricoControlloL, which checks the value against the tank residuo and
     * fills the kilogram column.
     */
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaL2;
    /**
     * Committed through caricoControlloKg. The value summed over all rows is the kilogram quantity
     * of the carico movement and of the CL document.
     */
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaKg2;
    //---------------------TABLE OPERAZIONI CANTINA---------------------
    @FXML
    public TableView<ColumnTableOperazioniCantina> table_operazioni;
    /**
     * Columns of the saved-operations list, bound by PropertyValueFactory in initialize to getters
     * of ColumnTableOperazioniCantina.
     */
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
     * True only after modifica has loaded an operation. While it is set, the quantity handlers
     * skip their stock checks, salva may ask about losing the SIAN progressive, and insert_update
     * deletes the old c_operazioni row before inserting it again.
     */
    public boolean flag_modifica = false;
    /**
     * Loaded from the parameter map in initialize. btnAggiungi1, btnAggiungi2 and modifica re-read
     * the same key into locals of the same name, which hide this field inside those methods.
     */
    boolean GESTIONE_VASCHE = false;
    /**
     * When true, a kilogram value derived from litres is passed through RoundUpCeiling before it
     * is stored.
     */
    boolean KG_ROUNDUP = false;
    /**
     * refreshLista replaces this reference with a new list on each call, so any code that keeps
     * the old list sees stale data.
     */
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    /**
     * Computed once, when the controller is built, from the static globals. It is used as the
     * prefix of the key under which a product-registry tab is stored in
     * NavigatorICQRFController.openTabs.
     */
    String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ + FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;
    /**
     * Scarico rows. They are edited by btnAggiungi1 and btnElimina1, filled by modifica and summed
     * in salva.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    /**
     * Carico tank rows, filled by btnAggiungi2 and modifica. Its kilogram and litre totals become
     * qtaKg2 and qtaL2.
     */
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    /**
     * Idoneità choices for the dialog of btnAggiungi1. riempiComboBoxCertificazione rebuilds it
     * with a leading null entry.
     */
    ObservableList<CertificazioneComboBox> items = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero = FXCollections.observableArrayList();

    /**
     * The two lists are always filled with the same certifying bodies. The first feeds the
     * destination combo box and the second feeds the table cells, so each control owns its own
     * list.
     */
    ObservableList<CodiceDescrizione> lista_entecertificatore = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_entecertificatore2 = FXCollections.observableArrayList();
    /**
     * Created fresh by each salva. Each entry is a "|"-separated result of SLCLCreate: index 0 is
     * the sigla, 1 the series, 2 the number, 3 an eight-digit yyyymmdd date, 4 tipo_mov, 5 causale
     * and 6 magazzino. insert_update and the rollback loops parse it.
     */
    List<String> docsMX = null;
    /**
     * Id of the operation being edited, or 0 for a new one. It is passed to SLCLCreate and used in
     * the DELETE of insert_update.
     */
    int idRowSelected = 0;
    /**
     * Passed to refreshListaOperazioni with its sign flipped, for example 30 becomes -30.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
    /**
     * Set by salva only when the user confirms with PROCEDI. insert_update then clears
     * invio_sian_id instead of keeping it.
     */
    boolean controlIfChangeDate = false;

    /**
     * Opens the product registry for the carico code. If a registry tab is already registered
     * under chiave + "AnagProdotti.fxml", its content is reloaded so that a fresh controller
     * receives the product. Otherwise a new tab is created, registered and selected.
     */
    @FXML
    void btnActionModificaProdotto2(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = this.editText_prodotto2.getText();
        // An empty code does nothing, so no registry is opened without a product.
        if (!prodotto.equals("")) {
            Tab er = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");

            if (er != null) {

                // The view is loaded again and not reused, because the product is passed to the
                // controller of the new load through setProdottoModificaOperazione.
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                er.setContent(loader.load());
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);

                TabPane node = er.getTabPane();
                node.getSelectionModel().select(er);
            } else {

                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent pa = (Parent) loader.load();
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);

                Tab tabe = new Tab("ANAGRAFICA PRODOTTI");
                tabe.setContent(pa);

                // Takes the TabPane as the grandparent of anchormaster. The cast fails if the view
                // is not placed two levels inside a TabPane.
                TabPane pane = (TabPane) anchormaster.getParent().getParent();
                pane.getTabs().add(tabe);
                pane.getSelectionModel().select(tabe);

                NavigatorICQRFController.openTabs.put(chiave + "AnagProdotti.fxml", tabe);

                // Removes the key when the tab closes, so that the next call builds a new tab and
                // does not reuse a closed one.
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
     * Commit handler of column_qtaKg1. It looks up the row product's unit and density, derives the
     * other unit, checks the litres against the row's giacenza when required, and then writes both
     * quantities. For example, with unit kg and density 1.25, entering 100 gives qtaL 80 when
     * passed through MyMathRound with precision 3.
     */
    public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza = d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        int id_vaso = d.getColumn_id();
        // Tanks flagged as a group skip the stock check further down.
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);

        String prodotto = d.getColumn_prodotto();
        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        double massa = 0;
        // With an empty product, um stays "" and massa stays 0. Both units then receive the same
        // number and the stock check is not reached.
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0;
            // If the lookup reports "#ERR", massa stays 0. When several records are returned, the
            // density of the last one wins.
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

        // The branch is chosen by whether the column header text contains "kg", ignoring case, and
        // not by which column fired. Renaming a header changes the conversion direction.
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = t.getNewValue();
            // Conversion applies only to kilogram products with a density. A density of 99 or more
            // leaves the two numbers equal, and litre products also take litres equal to
            // kilograms.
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

        // Stock is checked only for a new operation with tank management and a non-group tank. In
        // edit mode, any value is accepted.
        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if (!flg_gruppoVaso) {
                    // A limit is applied only when litres can be known: a kilogram product with a
                    // density, or a litre product.
                    if ((um.toLowerCase().equals("kg") && massa > 0) || um.toLowerCase().equals("l")) {
                        double fr = giacenza;

                        // The derived litres are compared with the tank's giacenza. With giacenza
                        // 500 and density 1.25, entering 600 kg gives 480 L and is accepted, while
                        // 700 kg gives 560 L and is refused.
                        if (qtaL <= fr) {
                            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                        } else {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                            // The return leaves the row model as it was, so neither quantity is
                            // updated after a refused entry.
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
        // Fills the counterpart field. An entry in the kg column sets litres, and any other column
        // sets kilograms, rounded up when KG_ROUNDUP is on.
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
     * Commit handler of column_qtaL1. Its logic is the same as scaricoControlloKg, including the
     * giacenza check, except that the entered value is stored as litres.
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

        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if (!flg_gruppoVaso) {
                    if ((um.toLowerCase().equals("kg") && massa > 0) || um.toLowerCase().equals("l")) {
                        double fr = giacenza;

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
     * Commit handler of column_qtavascaL2 for destination tanks. It is like the scarico handlers,
     * but the limit comes from the tank's residuo and group tanks get no exemption.
     */
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {

        ColumnTablePoolCompleta d = t.getRowValue();
        d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        // Read before the lookups because the limit below is derived from it.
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
        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if ((um.toLowerCase().equals("kg") && massa > 0) || um.toLowerCase().equals("l")) {
                    // The limit is residuo × 100, passed through MyMathRound. For example, a
                    // residuo of 12.5 allows up to 1250 L, so 1300 L is refused with the toast.
                    double fr = FXMLDocumentController.util.MyMathRound(residuo * 100, 3);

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
     * Commit handler of column_qtavascaKg2. It runs the same residuo check as caricoControlloL but
     * stores the entered value as kilograms.
     */
    public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {

        ColumnTablePoolCompleta d = t.getRowValue();
        d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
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
        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if ((um.toLowerCase().equals("kg") && massa > 0) || um.toLowerCase().equals("l")) {
                    // The same limit as in caricoControlloL, compared against the derived litres
                    // and not against the kilograms typed.
                    double fr = FXMLDocumentController.util.MyMathRound(residuo * 100, 3);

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
     * Deletes the selected saved operation through elimina, which asks for the PROCEDI password.
     * The form is reset and the list reloaded afterwards whether or not the deletion went ahead,
     * since the boolean result is not checked.
     */
    @FXML
    void btnEliminaMovimento(ActionEvent event) {

        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                int id_delete = oper.getColumn_id();

                // Any exception thrown from here on is swallowed, so the form may be left
                // unchanged with no message.
                elimina(id_delete);
                editText_prodotto2.setEditable(true);
                clearCampi();
                resetta();
                refreshLista();

            } catch (Exception e) {
            }
        }

    }

    /**
     * Opens the manual manuale_cert.pdf under the working directory's doc folder. A separate
     * thread is used so that Desktop.open does not block the JavaFX thread.
     */
    @FXML
    private void btnInfoAction(ActionEvent event) {
        new Thread(() -> {
        try {
            if (Desktop.isDesktopSupported()) {
                // The separator comes from getPathSO, so the path is built per operating system.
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
     * Switches back to new-entry mode. The product field is unlocked, the form cleared and the
     * operations list reloaded.
     */
    @FXML
    void btnNuovaOperazione(ActionEvent event) {

        try {
            editText_prodotto2.setEditable(true);
            clearCampi();
            resetta();
            refreshLista();
        } catch (Exception e) {

        }

    }

    /**
     * Opens the modal operation search restricted to "TA". It then either reloads the full list
     * (empty result), shows the error ("#ERR:" prefix), or replaces the list with the returned
     * JSON rows.
     */
    @FXML
    void btnRicercaOperazione(ActionEvent event) {

        FXMLLoader loader;
        try {
            loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Ricerca");
            Scene scene = new Scene(loader.load());
            // The second entry of the checkLayout result names the theme. "Layout Chiaro" and
            // "Layout Scuro" pick the light and dark sheets, and "Layout Default" gets the default
            // sheet.
            List<String> check = FXMLDocumentController.util.checkLayout();
            String layout = check.get(1).trim();

            if (!layout.equals("Layout Default") && !check.equals("")) {
                if (layout.equals("Layout Chiaro")) {
                    scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
                } else if (layout.equals("Layout Scuro")) {
                    scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
                }

            } else {
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
            }
            stage.setScene(scene);
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/search.png")));
            RicercaStampaOperazioneController controller = loader.getController();
            controller.setOperazione("TA");

            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            // showAndWait blocks until the dialog closes, so getResult below reads the final
            // choice.
            stage.showAndWait();

            String resultJSON = controller.getResult();
            if (resultJSON.equals("")) {
                refreshLista();
            } else {
                String r = "";
                // Errors are recognised only by the "#ERR:" prefix. Any other non-empty text is
                // parsed as a JSON array.
                if (!resultJSON.startsWith("#ERR:")) {
                    lista_operazioni.clear();
                    JSONArray arrayJson;

                    arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);

                    int l = arrayJson.length();

                    for (int i = 0; i < l; i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            // The stored date comes in year-month-day order and is shown in
                            // day-month-year order.
                            String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                            this.lista_operazioni.add(new ColumnTableOperazioniCantina(false, rec.getInt("id"), currentDate, rec.getString("cod_oper"), rec.getDouble("qta"), rec.getString("cod_tipo_vino"), rec.getInt("progressivo")));
                        } catch (JSONException | ParseException ex) {
                            // The first malformed record stops the loop. The list keeps only the
                            // rows added so far, and the form is not cleared because the return
                            // skips the steps below.
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }

                    }
                    table_operazioni.setItems(lista_operazioni);
                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));

                }
            }
            // Runs after any non-failing outcome, so a search always leaves an empty entry form.
            clearCampi();
            resetta();

        } catch (IOException | JSONException ex) {
            // The log entry is written under the TabCERTController logger name.
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Only logs failures. Validation and server messages come from salva itself.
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
     * Loads the selected operation for editing. The product code is locked because modifica fills
     * it from the stored carico movement.
     */
    @FXML
    void modificaMovimentazione(ActionEvent event) {

        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                editText_prodotto2.setEditable(false);
                clearCampi();
                resetta();
                refreshLista();
                // Stored before modifica is called. modifica resets the form and sets the same id
                // again after its own resetta.
                idRowSelected = oper.getColumn_id();
                modifica(idRowSelected);

            } catch (Exception ex) {
                Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Clearing the old list first also empties the table at once, before the new list from the
     * server is bound.
     */
    public void refreshLista() throws JSONException {
        lista_operazioni.clear();
        // The new list object replaces the field, so table_operazioni must be rebound on the next
        // line.
        lista_operazioni = FXMLDocumentController.ricerca.refreshListaOperazioni("TA", -WBS_SHOW_LISTE_OPERAZIONI);
        table_operazioni.setItems(lista_operazioni);
    }

    /**
     * Lists the external documents recorded in c_movimenti_mx for the selected operation, one line
     * each.
     */
    @FXML
    void btnCheckMexalDoc(ActionEvent event) {
        try {
            ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();

            if (oper != null) {
                List<String> strSQL = new ArrayList<>();
                List<String> tipoSQL = new ArrayList<>();
                List<Boolean> lastID = new ArrayList<>();
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);

                // The id comes from the selected row as an int, so only a number is placed into
                // the query text.
                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper=" + oper.getColumn_id());
                tipoSQL.add("select");
                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);

                // Every database call in this class uses this request form: "dbInteraction#@"
                // followed by the JSON built by makeStringJsonDB.
                String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"
                        + strJson);

                if (!data_select.contains("#ERR:")) {
                    JSONArray arrayJson;
                    arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    List<String> stringa = new ArrayList<>();
                    for (int i = 0; i < arrayJson.length(); i++) {

                        JSONObject rec = arrayJson.getJSONObject(i);
                        // Each line reads "sigla series/number date". For example, sigla BC,
                        // series 1 and number 45 give "BC 1/45 " followed by the converted date.
                        stringa.add(rec.getString("mx_doc_sigla") + " " + rec.getInt("mx_doc_ser") + "/" + rec.getInt("mx_doc_num") + " " + FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data")) + "\n");
                    }

                    // The brackets and commas that List.toString adds are stripped. Commas inside
                    // the values are removed as well.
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
     * Adds one scarico row. The user picks a product, may pick an idoneità when the product
     * requires it, and then picks a tank. The row starts with zero quantities and invio set.
     */
    @FXML
    void btnAggiungi1(ActionEvent event) {
        try {
            FXMLLoader loader;

            loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Prodotto");
            stage.setScene(new Scene(loader.load()));
            SearchProdottoPool controller = loader.getController();

            HashMap lis = FXMLDocumentController.util.getParameters();
            // Hides the field of the same name. The parameter is re-read here, so a change in
            // parameters is honoured without reopening the tab.
            boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
            if (GESTIONE_VASCHE) {
                // Both filters list the same category codes. With tank management, the third
                // argument ">0" is also passed to the product search.
                controller.setSearch("", " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ( (CAST(a.sian_cat_prodotto AS UNSIGNED)=1) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=2) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=3) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=5) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=6) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=9) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=42) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=12) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=13) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=14) OR ((CAST(a.sian_cat_prodotto AS UNSIGNED)>=21) AND (CAST(a.sian_cat_prodotto AS UNSIGNED)<=31)) )", ">0");
            } else {
                controller.setSearch("", " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ( (CAST(a.sian_cat_prodotto AS UNSIGNED)=1) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=2) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=3) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=5) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=6) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=42) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=9) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=12) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=13) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=14) OR ((CAST(a.sian_cat_prodotto AS UNSIGNED)>=21) AND (CAST(a.sian_cat_prodotto AS UNSIGNED)<=31)) )", "");
            }

            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();

            String prodotto = controller.getCodice();
            String descr = controller.getDesString();
            String atto_cert = controller.getAttoCert();
            controller.getAnno();
            Double capacita = controller.getCapacita();
            controller.getID();

            stage.close();

            if (!prodotto.equals("")) {
                CertificazioneComboBox ido = null;
                // Only products whose atto_cert is "2" ask for an idoneità. Otherwise num_prot,
                // data_ido and ente stay empty, and the tank search below filters on those empty
                // values.
                if (atto_cert.equals("2")) {
                    riempiComboBoxCertificazione(prodotto);
                    // The list starts with a null entry, so choosing it or closing the dialog
                    // leaves ido null.
                    ido = choiceInputDialog("Idoneita", "Scegli l'idoneità", "Idoneita ", items);
                }

                double perc = 0;

                CodiceDescrizione ente_cert = null;
                String data_ido = "";
                String num_prot = "";
                String ente = "";
                if (ido != null) {
                    num_prot = ido.getCodice();
                    data_ido = ido.getDescrizione();
                    ente = ido.getEntecert();
                    // The id of the certifying body is looked up by its description. An empty
                    // reply leaves ente_cert null on the row.
                    String resw = FXMLDocumentController.ricerca.getIdEnteCertificatore(ido.getEntecert());
                    if (!resw.equals("")) {
                        ente_cert = new CodiceDescrizione(resw, ido.getEntecert());
                    }
                }
                loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Vasca");
                stage.setScene(new Scene(loader.load()));
                SearchVasca controller2 = loader.getController();
                if (GESTIONE_VASCHE) {
                    // Every value placed inside quotes goes through sqlLiteral, so a quote in a
                    // product code or protocol cannot end the literal early.
                    controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='" + sqlLiteral(prodotto) + "' AND data_ido='" + sqlLiteral(data_ido) + "' AND ente_cert='" + sqlLiteral(ente) + "' AND num_prot_ido='" + sqlLiteral(num_prot) + "' GROUP BY codice_vaso ");
                } else {
                    controller2.setSearch(" GROUP BY codice_vaso ", "");
                }

                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);
                stage.showAndWait();

                String codicevasca = controller2.getCodice();
                String descrVasca = controller2.getDescrizione();
                capacita = controller2.getCapacita();
                Double residuo = controller2.getResiduo();
                Double giacenza = controller2.getGiacenza();
                int id_vasca = controller2.getID();
                int s = 0;

                // If no tank is chosen, nothing is added and the product picked earlier is
                // dropped.
                if (!codicevasca.equals("")) {
                    Date dt = null;
                    if (!data_ido.equals("")) {
                        // The date of the chosen idoneità is rebuilt with slashes before parsing,
                        // so the row's Date comes from it and not from the empty-string check
                        // above.
                        data_ido = ido.getDescrizione().replace("-", "/");
                        dt = FXMLDocumentController.util.parseStringToDate(data_ido);
                    }
                    // The tank's id, stock, residuo and capacity come from the tank dialog. Unlike
                    // btnAggiungi2, no check stops the same tank from being added twice.
                    lista_1.add(new ColumnTablePoolCompleta(id_vasca, prodotto, descr, codicevasca, descrVasca, giacenza, residuo, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0, 3), FXMLDocumentController.util.MyMathRound(0, 3), true, "", num_prot, ente_cert, dt, "", "", "", 0, "", "", "", "", "", "", "", "", "", capacita));
                    table_vasca1.setItems(lista_1);
                    table_vasca1.refresh();
                }
            }
        } catch (IOException | URISyntaxException | JSONException | ParseException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Shows a ChoiceDialog with no preselected item over the given choices and returns the item
     * selected when it closes, or null when the result is empty.
     */
    public CertificazioneComboBox choiceInputDialog(String title, String headerText, String contentText, ObservableList<CertificazioneComboBox> choices) {

        ChoiceDialog<CertificazioneComboBox> choice = new ChoiceDialog<>(null, choices);
        // The converter returns the selected item. The values copied into locals are not used
        // outside the lambda.
        choice.setResultConverter(buttonType -> {
            ButtonBar.ButtonData data = buttonType == null ? null : buttonType.getButtonData();

            CertificazioneComboBox res = choice.getSelectedItem();
            String num_prot = "";
            String data_ido = "";
            String ente_cert = "";
            if (res != null) {
                num_prot = res.getCodice();
                ente_cert = res.getEntecert();
                data_ido = res.getDescrizione();
            }
            return res;
        });
        choice.setTitle(title);
        choice.setHeaderText(headerText);
        choice.setContentText(contentText);
        // The dialog result stays empty when no item is selected, so the method then returns null.
        Optional<CertificazioneComboBox> result = choice.showAndWait();
        if (result.isPresent()) {
            return choice.getSelectedItem();
        } else {
            return null;
        }

    }

    /**
     * Adds one carico tank for the product typed in editText_prodotto2. It offers empty tanks plus
     * the scarico tanks that are being emptied completely, and adjusts their stock and residuo by
     * the quantity leaving them.
     */
    @FXML
    void btnAggiungi2(ActionEvent event) {
        try {
            FXMLLoader loader;
            // A scarico tank is collected only when its litres exactly equal its giacenza. For
            // example, giacenza 500 and qtaL 500 qualifies, while 499.9 does not.
            List<Integer> id_vasca = new ArrayList<>();
            for (int i = 0; i < lista_1.size(); i++) {
                double val = lista_1.get(i).getColumn_giacenza();
                double val2 = lista_1.get(i).getColumn_qtaL();
                if (val == val2) {
                    id_vasca.add(lista_1.get(i).getColumn_id());
                }
            }
            // The destination idoneità fields filter the tanks that may receive this product.
            String num_prot = editText_nprotidoneita2.getText().trim();
            String data_ido = "";
            LocalDate enddtpw = dtp_dataidoneita2.getValue();
            if (enddtpw != null) {
                data_ido = enddtpw.toString();
            }
            String ente_cert = "";
            CodiceDescrizione enter = null;
            CodiceDescrizione we = cmbx_entecertificatore.getSelectionModel().getSelectedItem();
            if (we != null) {
                ente_cert = we.getDescrizione();
                enter = new CodiceDescrizione(we.getCodice(), we.getDescrizione());
            }

            // A local copy of the parameter, read at each click.
            HashMap map = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = (boolean) map.get("GESTIONE_VASCHE");
            String prodotto = editText_prodotto2.getText().trim();
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            double massa = 0;
            // With an empty carico product, the click does nothing.
            if (!prodotto.equals("")) {
                if (!sian.contains("#ERR")) {
                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");
                    }
                }
                // Litre products and kilogram products with a density go through tank selection.
                // Any other unit adds a single row for the product's overall stock.
                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                    loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene(loader.load()));
                    SearchVasca controller2 = loader.getController();
                    if (GESTIONE_VASCHE) {
                        // The first filter admits empty tanks and, for example, ids 7 and 9 as "
                        // WHERE giacenza=0  OR id=7  OR id=9 ".
                        String src = " WHERE giacenza=0 ";
                        for (int i = 0; i < id_vasca.size(); i++) {
                            src += " OR id=" + id_vasca.get(i) + " ";
                        }
                        // The second filter admits tanks with residuo that either hold the same
                        // product and idoneità and are not grouped, or are grouped.
                        controller2.setSearch(src, " WHERE ((residuo>0 AND a.cod_tipo_vino='" + sqlLiteral(prodotto) + "' AND a.data_ido='" + sqlLiteral(data_ido) + "' AND a.ente_cert='" + sqlLiteral(ente_cert) + "' AND a.num_prot_ido='" + sqlLiteral(num_prot) + "' AND a.flg_gruppo=0) OR (residuo>0 AND a.flg_gruppo=1)) GROUP BY codice_vaso ");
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

                    // An empty code means the tank dialog was closed without a choice.
                    if (!codice.equals("")) {
                        int s = 0;
                        // Duplicates are detected by tank code, and a repeated tank only shows the
                        // "Vasca già inserita." toast.
                        for (int i = 0; i < lista_2.size(); i++) {
                            if (lista_2.get(i).getColumn_codiceVasca().equals(codice)) {
                                s++;
                            }
                        }
                        if (s == 0) {
                            boolean rer = false;
                            // Checks whether the chosen tank is also being emptied in the scarico
                            // list.
                            for (int i = 0; i < this.lista_1.size(); i++) {
                                if (this.lista_1.get(i).getColumn_codiceVasca().equals(codice)) {
                                    rer = true;
                                }
                            }
                            if (rer) {
                                for (int i = 0; i < this.lista_1.size(); i++) {
                                    if (this.lista_1.get(i).getColumn_codiceVasca().equals(codice)) {
                                        // The scarico quantity leaving the tank is taken out of
                                        // its stock, for example 500 − 200 = 300.
                                        giacenza = giacenza - this.lista_1.get(i).getColumn_qtaL();
                                        // The residuo, stored as a hundredth of litres, gets the
                                        // outgoing litres back. With residuo 3 and qtaL 200, the
                                        // result is (300 + 200) / 100 = 5.
                                        double capacitas = FXMLDocumentController.util.MyMathRound(((residuo * 100) + this.lista_1.get(i).getColumn_qtaL()) / 100, 3);

                                        lista_2.add(new ColumnTablePoolCompleta(id, prodotto, "", codice, descr, giacenza, capacitas, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0, 3), FXMLDocumentController.util.MyMathRound(0, 3), true, "", "", enter, null, "", "", "", 0, "", "", "", "", "", "", "", "", "", capacita));
                                    }
                                }

                            } else {
                                // A tank that is not in the scarico list keeps the residuo
                                // returned by the tank search.
                                lista_2.add(new ColumnTablePoolCompleta(id, prodotto, "", codice, descr, giacenza, residuo, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0, 3), FXMLDocumentController.util.MyMathRound(0, 3), true, "", "", enter, null, "", "", "", 0, "", "", "", "", "", "", "", "", "", capacita));
                            }
                            table_vasca2.setItems(lista_2);
                        } else {
                            FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }

                    }
                } else {
                    // Products without tank handling use their total stock. The last record's
                    // litri wins, and 0.0 is used when there is none.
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
                    // The row has tank id 0, no tank code, invio false and capacity 0. This path
                    // performs no duplicate check.
                    lista_2.add(new ColumnTablePoolCompleta(0, prodotto, "", "", "", giacenza, 0.0, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0, 3), FXMLDocumentController.util.MyMathRound(0, 3), false, "", "", enter, null, "", "", "", 0, "", "", "", "", "", "", "", "", "", 0));
                    table_vasca2.setItems(lista_2);
                }
            }

        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }

    }

    /**
     * Removes the selected carico row by index. An index of -1 (no selection) does nothing.
     */
    @FXML
    void btnElimina2(ActionEvent event) {
        try {
            int idriga = table_vasca2.getSelectionModel().getSelectedIndex();
            if (idriga != -1) {
                lista_2.remove(idriga);
                table_vasca2.setItems(lista_2);
            }
        } catch (Exception e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }
    }

    /**
     * Removes the selected scarico row by index. Rows already derived into carico tank adjustments
     * are not recalculated.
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
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    /**
     * Reads the parameters, binds every column, installs editing cells and commit handlers, resets
     * the form, loads the operations list, and finally fills the two lookup lists and their combo
     * boxes.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {

            Utility.addTextLimiter(note, 250);
            // The casts need GESTIONE_VASCHE, KG_ROUNDUP and WBS_SHOW_LISTE_OPERAZIONI to be
            // present with Boolean and Integer values. A missing key fails when it is unboxed.
            HashMap lis = FXMLDocumentController.util.getParameters();
            GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
            KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
            WBS_SHOW_LISTE_OPERAZIONI = (Integer) lis.get("WBS_SHOW_LISTE_OPERAZIONI");

            // Each PropertyValueFactory name must match a getter or property of the row class. A
            // mismatch simply leaves the column blank.
            checked.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Boolean>("checked"));
            column_id.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Integer>("column_id"));
            column_data.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_data"));
            column_operazione.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_operazione"));
            column_codicetipovino.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_codicetipovino"));
            column_qta.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Double>("column_qta"));
            column_progressivo.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Integer>("column_progressivo"));
            // Gives the saved-operations table a checkbox column via CheckBoxTableCell.
            checked.setCellFactory((TableColumn<ColumnTableOperazioniCantina, Boolean> p) -> new CheckBoxTableCell<>());

            column_invio1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));
            column_idvasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
            column_codicevasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
            column_descrvasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_descrVasca"));
            column_giacenzavasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_giacenza"));
            column_capacita1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_capacita"));
            column_capacitavasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_residuo"));
            column_prodotto1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodotto"));
            column_prodottodescr1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottodescr"));
            column_dataido1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Date>("column_dataido"));
            column_entecert1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_entecert"));
            column_numprotido1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_numprot"));
            column_titoloalcoleff1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoleff"));
            column_titoloalcoltot1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoltot"));
            column_percigp1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_percigp"));
            column_tenorezucchero1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_tenorezucchero"));
            column_qtaKg1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
            column_qtaL1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL"));

            column_capacita2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_capacita"));
            column_invio2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));
            column_idvasca2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
            column_codicevasca2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
            column_descrizionevasca2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_descrVasca"));
            column_giacenzavasca2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_giacenza"));
            column_residuovasca2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_residuo"));
            column_qtavascaL2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL"));
            column_qtavascaKg2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));

            // Each factory returns a new cell per call, so one factory can serve several columns.
            Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> invioflag
                    = new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellBoolean();
                }
            };

            // The scarico cell type serves both quantity columns of table_vasca1, and the carico
            // type serves both of table_vasca2.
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

            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> cellDouble
                    = new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellDoubleString();
                }
            };

            // The cells share the observable lists, so filling the lists at the end of initialize
            // also reaches cells that already exist.
            Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> cellCombobox
                    = new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new ComboBoxCell(lista_cmbx_tenorezucchero);
                }
            };

            Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> cellCombobox2
                    = new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new ComboBoxCell(lista_entecertificatore2);
                }
            };

            // Without tank management, the stock and residuo columns are hidden but still bound.
            if (!GESTIONE_VASCHE) {
                column_giacenzavasca1.setVisible(false);
                column_giacenzavasca2.setVisible(false);
                column_residuovasca2.setVisible(false);
                column_capacitavasca1.setVisible(false);
            }
            // At this point the lookup lists are still empty, so the selectFirst calls inside
            // resetta select nothing.
            editText_prodotto2.setEditable(true);
            clearCampi();
            refreshLista();
            this.flag_modifica = false;
            resetta();

            // Check edits in the first table are written straight to the row.
            column_invio1.setCellFactory(invioflag);
            column_invio1.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_invio(t.getNewValue());

            });

            column_qtaKg1.setCellFactory(scarico);
            // Exceptions from the stock check are discarded. A lookup failure therefore leaves the
            // row unchanged with no message.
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

            column_qtaL1.setCellFactory(scarico);
            column_qtaL1.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
                try {
                    scaricoControlloL(t);
                } catch (Exception e) {
                }

            });

            column_tenorezucchero1.setCellFactory(cellCombobox);
            column_tenorezucchero1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_tenorezucchero(t.getNewValue());
                }
            }
            );

            column_entecert1.setCellFactory(cellCombobox2);
            column_entecert1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_entecert(t.getNewValue());
                }
            }
            );

            column_titoloalcoleff1.setCellFactory(cellDouble);
            column_titoloalcoleff1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_titoloalcoleff(t.getNewValue());
                }
            }
            );

            column_titoloalcoltot1.setCellFactory(cellDouble);
            column_titoloalcoltot1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_titoloalcoltot(t.getNewValue());
                }
            }
            );

            column_percigp1.setCellFactory(cellDouble);
            column_percigp1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_percigp(t.getNewValue());
                }
            }
            );

            // Dates of the scarico table are shown as dd/MM/yyyy.
            column_dataido1.setCellFactory(new FormattedTableCell<>(new SimpleDateFormat("dd/MM/yyyy")));

            column_invio2.setCellFactory(invioflag);
            // Check edits in the destination table become flg_invio of each carico tank movement.
            column_invio2.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_invio(t.getNewValue());

            });

            // Kilogram edits in the destination table are checked against the residuo by
            // caricoControlloKg.
            column_qtavascaKg2.setCellFactory(carico);
            column_qtavascaKg2.setOnEditCommit(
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

            column_qtavascaL2.setCellFactory(carico);
            column_qtavascaL2.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {

                try {
                    caricoControlloL(t);

                } catch (Exception e) {
                }

            });

            Utility.addTextLimiter(note, 250);
            // Today becomes the default date. resetta sets the same value again.
            dtp_data.setValue(LocalDate.now());
            // When the carico product field changes to exactly one character and scarico rows
            // exist, a product search opens with that character as the filter. A choice fills and
            // locks the field, and no choice clears it.
            editText_prodotto2.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {

                try {
                    if (!newValue.equals("")) {

                        // Only the first typed character triggers the search. Setting a longer
                        // code from the dialog does not reopen it.
                        if ((newValue.length() == 1)) {
                            String prodotto = editText_prodotto2.getText().trim();
                            // With no scarico rows, typing does not open the search.
                            if (lista_1.size() > 0) {

                                FXMLLoader loader;

                                loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                                Stage stage = new Stage();
                                stage.setMaximized(false);
                                stage.setTitle("Prodotto");
                                stage.setScene(new Scene(loader.load()));
                                SearchProdottoPool controller = loader.getController();
                                // Here the category filter uses ranges instead of the single
                                // values used by btnAggiungi1.
                                controller.setSearch(newValue, " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)>=12 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=14) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=42) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)>=21 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=31))", "");
                                stage.initModality(Modality.APPLICATION_MODAL);
                                stage.setResizable(false);
                                stage.showAndWait();

                                String codice = controller.getCodice();
                                String descr = controller.getDesString();
                                controller.getAttoCert();
                                controller.getAnno();
                                controller.getCapacita();
                                controller.getID();

                                // An empty code means the dialog was closed without a selection.
                                if (!codice.equals("")) {

                                    editText_prodottodescrizione2.setText(descr);
                                    editText_prodotto2.setText(codice);
                                    editText_prodotto2.setEditable(false);

                                } else {

                                    editText_prodottodescrizione2.setText("");
                                    editText_prodotto2.setText("");
                                    editText_prodotto2.setEditable(true);
                                }
                                stage.close();
                            }

                        }
                    }
                } catch (Exception ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());

                }

            });
            // The lists are filled last, after all handlers are installed.
            riempiTenoreZucchero();
            riempiComboBoxEnteCertificatore();
            // Only the destination combo box is bound here. The table cells already hold
            // lista_entecertificatore2.
            cmbx_entecertificatore.setItems(lista_entecertificatore);

        } catch (IOException | URISyntaxException | JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());

        }

    }

    /**
     * Loads the certifying bodies of the current company and sub-company into both lists as
     * id/description pairs.
     */
    private void riempiComboBoxEnteCertificatore() throws JSONException {
        lista_entecertificatore.clear();
        // A leading null entry gives each list an empty choice.
        lista_entecertificatore.add(null);

        lista_entecertificatore2.clear();
        lista_entecertificatore2.add(null);

        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        lastID.add(false);

        tipoSQL.add("select");
        // The two global values are placed inside quotes as they are.
        strSQL.add("SELECT id,descrizione FROM ente_certificatore WHERE azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' ");
        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);

        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        // An error reply shows an alert and leaves the lists holding only the null entry.
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson;
            arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

            int l = arrayJson.length();

            for (int i = 0; i < l; i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    // The numeric id is turned into text to serve as the CodiceDescrizione code.
                    this.lista_entecertificatore.add(new CodiceDescrizione(rec.getInt("id") + "", rec.getString("descrizione")));
                    this.lista_entecertificatore2.add(new CodiceDescrizione(rec.getInt("id") + "", rec.getString("descrizione")));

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
     * Builds the idoneità choices of one product from a plain-text reply and not from JSON.
     */
    private void riempiComboBoxCertificazione(String prodotto) throws JSONException {
        String res = FXMLDocumentController.ricerca.idoneitaAnagGiacenza(prodotto);
        items.clear();
        // The null first entry lets the dialog close with no idoneità chosen.
        items.add(null);
        if (!res.contains("#ERR:")) {
            // A reply containing "[]" or "[|null|]" is treated as having no idoneità.
            if (!res.contains("[|null|]") && !res.contains("[]")) {
                // Brackets are removed and the rows split on commas. For example, "[A#@B#@C,
                // D#@E]" gives the rows "A#@B#@C" and " D#@E".
                String[] row = res.replace("[", "").replace("]", "").split(",");
                for (int i = 0; i < row.length; i++) {
                    // The -1 limit keeps empty trailing fields, so "A#@B#@" still has three parts.
                    String[] rowinrow = row[i].split("\\#@", -1);
                    // Only rows with exactly three parts are kept. In the example, "A#@B#@C"
                    // becomes an item and "D#@E" is skipped. btnAggiungi1 reads the parts back as
                    // protocol number, idoneità date and certifying body.
                    if (rowinrow.length == 3) {
                        items.add(new CertificazioneComboBox(rowinrow[0].trim(), rowinrow[1].trim(), rowinrow[2].trim()));
                    }
                }
            }
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res);

        }
    }

    /**
     * Doubles each backslash first and then doubles each single quote, so "a'b\c" becomes
     * "a''b\\c". Because String.valueOf is used, a null value becomes the text "null".
     */
    private static String sqlLiteral(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Hides the SIAN controls and resets them to id "0" and unticked, which later counts as "no
     * SIAN id".
     */
    public void clearCampi() {
        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        // The text must stay numeric because insert_update parses it with Integer.parseInt.
        check_idSian.setText("0");
        check_idSian.setSelected(false);
    }

    /**
     * Validates the form, stops on any message, and then creates an SL document for the linked
     * scarico products and a CL document for the linked carico product. Each failure deletes the
     * documents already created, and only when both steps succeed are the records written through
     * insert_update.
     */
    public void salva() throws ParseException {

        try {
            // Cleared on every save, so a PROCEDI answer given for an earlier save does not carry
            // over.
            controlIfChangeDate = false;
            String prodotto1 = "";
            String prodotto2 = "";
            String prodotto3 = "";
            String titoloalcoltot1 = "";
            String titoloalcoleff2 = "";
            String titoloalcoltot2 = "";
            String titoloalcoltot3 = "";
            String titoloalcolpot2 = "";
            String titoloalcolpot3 = "";
            String perc_igp1 = "";
            String perc_igp2 = "";
            String perc_igp3 = "";
            String ente_cert1 = "";
            String num_prot1 = "";
            String data_ido2 = "";
            String ente_cert3 = "";
            String num_prot3 = "";
            String data_ido3 = "";
            String data_operazione = "";
            String temp_double = "";
            double qtaL1 = 0.0;
            double qtaKg1 = 0.0;
            double qtaL2 = 0.0;
            double qtaKg2 = 0.0;
            double qtaL3 = 0.0;
            double qtaKg3 = 0.0;
            String tenore_zucchero1 = "";
            String tenore_zucchero2 = "";

            String note = "";
            String ente_cert2 = "";

            // An unselected combo box and its null first entry both leave ente_cert2 empty.
            CodiceDescrizione we = cmbx_entecertificatore.getSelectionModel().getSelectedItem();

            if (we != null) {
                ente_cert2 = we.getDescrizione();
            }
            String num_prot2 = editText_nprotidoneita2.getText().trim();
            LocalDate dr = dtp_dataidoneita2.getValue();
            if (dr != null) {
                data_ido2 = dr.toString();
            }

            CodiceDescrizione er = cmbx_tenorezucchero2.getSelectionModel().getSelectedItem();
            if (er != null) {
                tenore_zucchero2 = er.getCodice();

            }

            prodotto2 = editText_prodotto2.getText().trim();

            titoloalcoltot2 = editText_titolo_alcol_tot2.getText().trim();
            titoloalcoleff2 = editText_titolo_alcol_eff2.getText().trim();
            perc_igp2 = editText_percigp2.getText().trim();

            // The totals sum every row. For example, scarico rows of 100 L and 250 L give qtaL1
            // 350.
            for (int i = 0; i < lista_1.size(); i++) {
                qtaKg1 = qtaKg1 + lista_1.get(i).getColumn_qtaKg();
                qtaL1 = qtaL1 + lista_1.get(i).getColumn_qtaL();
            }

            for (int i = 0; i < lista_2.size(); i++) {
                qtaKg2 = qtaKg2 + lista_2.get(i).getColumn_qtaKg();
                qtaL2 = qtaL2 + lista_2.get(i).getColumn_qtaL();
            }

            LocalDate dat = dtp_data.getValue();
            if (dat != null) {
                data_operazione = dat.toString();
            }
            note = this.note.getText().trim();
            // Messages are stored in order, and count is the next free slot.
            String[] campi_vuoti = new String[30];
            int count = 0;
            // Each scarico product is checked on its own, so one row can add up to three messages.
            for (int i = 0; i < lista_1.size(); i++) {
                prodotto1 = lista_1.get(i).getColumn_prodotto();

                if (prodotto1.equals("")) {
                    campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante ";
                    count++;
                } else {
                    String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                    JSONArray ret = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    String stato_fisico = "";
                    String pratica_enologica = "";
                    String classificazione = "";
                    for (int j = 0; j < ret.length(); j++) {
                        JSONObject obj = ret.getJSONObject(j);
                        stato_fisico = obj.getString("sian_cod_stato_fisico");
                        pratica_enologica = obj.getString("sian_pratiche_eno");
                        classificazione = obj.getString("sian_classificazione");
                    }
                    // Only stato fisico "1" is accepted. When several records are returned, the
                    // values of the last one decide.
                    if (!stato_fisico.equals("1")) {
                        campi_vuoti[count] = "(Stato fisico Scarico) Campo bloccante";
                        count++;
                    }
                    // An empty classificazione blocks only scarico products. The carico product
                    // below is checked for stato fisico alone.
                    if (classificazione.equals("")) {
                        campi_vuoti[count] = "(Classificazione Scarico) Campo bloccante";
                        count++;
                    }

                }

            }

            if (prodotto2.equals("")) {
                campi_vuoti[count] = "(Prodotto Carico) Campo bloccante ";
                count++;
            } else {
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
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
                if (!stato_fisico.equals("1")) {
                    campi_vuoti[count] = "(Stato fisico Carico) Campo bloccante";
                    count++;
                }

            }
            HashMap lis = FXMLDocumentController.util.getParameters();
            String MEXAL_COLLEGAMENTO = lis.get("MEXAL_COLLEGAMENTO").toString();
            String MEXAL_COLLEGAMENTO_PRODOTTO_CONF = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
            String MEXAL_PRODUZIONE = lis.get("MEXAL_PRODUZIONE").toString();
            // In edit mode, if the SIAN box is unticked and checkIFSameDate reports a different
            // date, the user is asked to confirm losing the SIAN progressive.
            if (flag_modifica) {
                boolean trap = check_idSian.isSelected();
                boolean dater = FXMLDocumentController.util.checkIFSameDate(idRowSelected, data_operazione);
                if (!trap && !dater) {
                    TextInputDialog dialogim = new TextInputDialog("");
                    dialogim.setTitle("SICUREZZA");
                    dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                    dialogim.setContentText("Password (PROCEDI):");
                    Optional<String> resultim = dialogim.showAndWait();
                    // Only the exact word PROCEDI sets controlIfChangeDate. Any other answer still
                    // lets the save continue, keeping the SIAN id.
                    if (resultim.isPresent() && resultim.get().trim().trim().equals("PROCEDI")) {
                        controlIfChangeDate = true;
                    }
                }
            }

            // Exact zero blocks, so all-empty quantities stop the save.
            if (qtaL1 == 0) {
                campi_vuoti[count] = "(Qta Scarico) campo bloccante ";
                count++;
            }

            if (qtaL2 == 0) {
                campi_vuoti[count] = "(Qta Carico) campo bloccante ";
                count++;
            }

            int size1 = lista_1.size();

            // At least two scarico rows are required. A single row produces this message even if
            // it is valid.
            if (size1 <= 1) {
                campi_vuoti[count] = "(Prodotti) inserire almeno due o più prodotti nello scarico ";
                count++;
            }

            // The first slot is filled exactly when any message was added, so it is enough to test
            // it.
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
                String resulT = "";
                // A fresh list for this save. insert_update later stores every entry as a document
                // link and deletes them all if the batch fails.
                docsMX = new ArrayList<>();

                List<String> prodotto = new ArrayList<>();
                List<Double> qta = new ArrayList<>();
                List<String> lotto = new ArrayList<>();
                List<Double> lotto_qta = new ArrayList<>();
                // Nothing is created or written unless the server status reply is exactly
                // "STARTED".
                String shakeron = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER#@STATUS");
                if (!shakeron.equals("STARTED")) {

                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");

                } else {
                    prodotto.clear();
                    qta.clear();
                    lotto.clear();
                    lotto_qta.clear();

                    // Each scarico row's own product decides whether that row is sent.
                    for (int i = 0; i < table_vasca1.getItems().size(); i++) {
                        // Any "#ERR:" reply stops the whole save before any document exists.
                        resulT = FXMLDocumentController.sk1Comm.checkArtMexal(table_vasca1.getItems().get(i).getColumn_prodotto());
                        if (resulT.contains("#ERR:")) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                            return;
                        }

                        // The reply must be an integer when it is not an error.
                        int collegato = Integer.parseInt(resulT);

                        // A result above 0 is treated as the article being linked. Only then is
                        // the row sent, with its kg quantity.
                        if (collegato > 0) {
                            prodotto.add(table_vasca1.getItems().get(i).getColumn_prodotto());
                            qta.add(table_vasca1.getItems().get(i).getColumn_qtaKg());
                            lotto.add("");
                            lotto_qta.add(0.0);
                        }
                    }
                    // One SL document covers every linked scarico row, with kilogram quantities.
                    // idRowSelected is 0 for a new operation.
                    if (prodotto.size() > 0) {
                        ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "TAGL", lotto, lotto_qta, idRowSelected);

                        // docsMX is still empty at this point, so no document is deleted. Only the
                        // message differs when the error mentions "Documento".
                        if (ret.contains("#ERR")) {
                            for (int i = 0; i < docsMX.size(); i++) {
                                String[] si = new String[1];
                                int[] se = new int[1];
                                int[] nu = new int[1];
                                String[] da = new String[1];
                                String[] cl = new String[1];

                                // Splits the stored result into sigla, series, number and yyyymmdd
                                // date. Series and number are parsed as doubles and floored, so
                                // "12.0" becomes 12.
                                String[] h = docsMX.get(i).split("\\|");
                                si[0] = h[0];
                                se[0] = (int) Math.floor(Double.parseDouble(h[1]));
                                nu[0] = (int) Math.floor(Double.parseDouble(h[2]));
                                String anno = h[3].substring(0, 4);
                                String mese = h[3].substring(4, 6);
                                String gg = h[3].substring(6, 8);
                                da[0] = anno + "-" + mese + "-" + gg;
                                cl[0] = "";

                                String db = FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);

                            }
                            if (ret.contains("Documento")) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                            } else {

                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                            }
                            return;
                        } else {
                            // The SL result is kept so the carico step and insert_update can refer
                            // to it and delete it if needed.
                            docsMX.add(ret);

                        }

                    }
                    // The same lists are reused for the carico document.
                    prodotto.clear();
                    qta.clear();
                    lotto.clear();
                    lotto_qta.clear();

                    // The carico product is checked the same way as the scarico products.
                    resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto2);
                    if (resulT.contains("#ERR:")) {
                        // The scarico document created just before is removed again.
                        for (int i = 0; i < docsMX.size(); i++) {
                            String[] h = docsMX.get(i).split("\\|");
                            FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                                    new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
                        }
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                        return;
                    }

                    // The reply must be an integer, as in the scarico loop.
                    int collegato1 = Integer.parseInt(resulT);

                    if (collegato1 > 0) {
                        prodotto.add(prodotto2);
                        // The carico document carries the total kilograms of all destination rows.
                        qta.add(qtaKg2);
                        lotto.add("");
                        lotto_qta.add(0.0);

                    }
                    if (prodotto.size() > 0) {
                        // On error, the SL document already in docsMX is deleted before returning,
                        // so no scarico document outlives a failed save.
                        ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "CL", "CAR", "TAGL", lotto, lotto_qta, idRowSelected);

                        if (ret.contains("#ERR")) {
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
                                String anno = h[3].substring(0, 4);
                                String mese = h[3].substring(4, 6);
                                String gg = h[3].substring(6, 8);
                                da[0] = anno + "-" + mese + "-" + gg;
                                cl[0] = "";

                                String db = FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);

                            }

                            if (ret.contains("Documento")) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                            } else {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                            }
                            return;
                        } else {
                            // After this, docsMX can hold up to two entries, and insert_update
                            // sizes its batch from that count.
                            docsMX.add(ret);
                        }

                    }

                    // Reached only when both document steps succeeded or were skipped because no
                    // product was linked.
                    insert_update(data_operazione, prodotto2, qtaKg1, qtaL1, qtaKg2, qtaL2, perc_igp2, titoloalcoltot2, titoloalcoleff2, tenore_zucchero2, num_prot2, data_ido2, ente_cert2, note);

                }
            }
        } catch (JSONException | IOException | URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    }

    /**
     * Returns the form to new-entry mode: fields empty, today's date, no operation id,
     * flag_modifica false, and both tables and the idoneità choices empty.
     */
    public void resetta() {
        //-------------------resetto tutti i campi--------------
        this.note.setText("");

        editText_prodotto2.setText("");
        editText_prodottodescrizione2.setText("");

        editText_percigp2.setText("");
        // Selects the null first entry once the lists are filled. Before that, nothing is
        // selected.
        cmbx_tenorezucchero2.getSelectionModel().selectFirst();
        editText_titolo_alcol_tot2.setText("");
        editText_titolo_alcol_eff2.setText("");
        cmbx_entecertificatore.getSelectionModel().selectFirst();
        editText_nprotidoneita2.setText("");
        dtp_dataidoneita2.setValue(null);
        // Clearing these two fields makes the next save an insert and not a replacement.
        this.flag_modifica = false;
        dtp_data.setValue(LocalDate.now());
        this.idRowSelected = 0;
        // Clearing the tables' item lists also empties lista_1 and lista_2 once the tables have
        // been bound to them by setItems.
        table_vasca1.getItems().clear();
        table_vasca2.getItems().clear();
        this.items.clear();
        clearCampi();

    }

    /**
     * Loads a saved operation into the form. It reads the SIAN state, then all movements joined
     * with product, sugar level and certifying body, and rebuilds the scarico rows from "S"/"B"
     * movements and the carico fields and tanks from the "C"/"F" movement.
     */
    public void modifica(int rowID) throws JSONException {

        try {
            HashMap lis = FXMLDocumentController.util.getParameters();
            String MEXAL_COLLEGAMENTO = lis.get("MEXAL_COLLEGAMENTO").toString();
            String MEXAL_COLLEGAMENTO_PRODOTTO_CONF = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
            String MEXAL_PRODUZIONE = lis.get("MEXAL_PRODUZIONE").toString();
            boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");

            // resetta clears idRowSelected, so the id is stored again right after.
            resetta();

            this.idRowSelected = rowID;

            int id_mov = 0;
            List<String> tipoSQL = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
            String str = "";
            String data_select = "";
            String strJson = "";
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
            // The SQL IF turns a zero date into NULL, so an unsent operation does not appear with
            // a zero date.
            strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id=" + this.idRowSelected + "");
            str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);

            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson;
                arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

                int l = arrayJson.length();

                for (int i = 0; i < l; i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    // With no matching row, id_sian stays 0 and the SIAN controls are hidden
                    // below.
                    id_sian = rec.getInt("invio_sian_id");
                    data_sian = rec.getString("invio_sian_data");
                }
                if (id_sian > 0) {
                    label_Sian.setVisible(true);
                    check_idSian.setVisible(true);
                    check_idSian.setText(id_sian + "");
                    // The box is ticked only when the date is non-empty, is not the zero date and
                    // is not the text "null".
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

                // Fresh lists, because each makeStringJsonDB call expects lists that describe only
                // its own queries.
                tipoSQL = new ArrayList<>();
                strSQL = new ArrayList<>();
                lenghtBidimensionalArray = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);
                tipoSQL.add("select");
                // The conditions on z in the WHERE clause drop movements whose product has no
                // matching row for the current company and committente.
                strSQL.add("SELECT h.id AS id_ente,f.DESCRIZIONE AS descr_tenore_zucchero,z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,a.cod_esonero_deroga,b.tenore_zucchero,z.sian_massa_volumica,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,z.descrizione,b.cod_stato_fisico,z.codice,b.id,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume FROM c_operazioni AS a LEFT JOIN c_movimenti AS b ON b.id_oper=a.id LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf LEFT JOIN sian_t_tenore_zuccheri AS f ON b.tenore_zucchero=f.CODICE LEFT JOIN ente_certificatore AS h ON b.ente_cert=h.descrizione WHERE a.id=" + this.idRowSelected + " AND z.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND z.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND z.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND z.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
                str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

                if (!data_select.contains("#ERR:")) {
                    JSONArray arrayJson1;
                    arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

                    String tipo_mov = "";
                    String cod_stato_fisico = "";
                    String num_prot = "";
                    id_mov = 0;
                    int id_ente = 0;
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

                    double qta_mov = 0.0;
                    double litri = 0.0;
                    String prodottoS = "";
                    String esonero_deroga = "";
                    String tenore_zucchero = "";

                    String descr_tenore_zucchero = "";
                    String prodottodescr = "";
                    String data_documento_giust = "";
                    String num_doc_giust = "";
                    String cod_prod_mx = "";
                    String atto_cert = "";
                    String data_oper = "";
                    double massa = 0.0;
                    int ls = 0;
                    // Every field is read from each movement row. The note and the date are also
                    // set once per row with the same values.
                    for (int i = 0; i < arrayJson1.length(); i++) {
                        try {
                            JSONObject rec = arrayJson1.getJSONObject(i);

                            tipo_mov = rec.getString("tipo_mov");
                            prod_stato = rec.getString("prod_stato");
                            descrizione = rec.getString("descrizione");
                            cod_prod_mx = rec.getString("cod_prod_mx");
                            percigp = rec.getString("perc_igp").trim();
                            qta_mov = rec.getDouble("qta");
                            litri = rec.getDouble("litri");
                            titolo_alcol_pot = rec.getString("titolo_alcol_pot");
                            titolo_alcol_tot = rec.getString("titolo_alcol_tot");
                            titolo_alcol_eff = rec.getString("titolo_alcol_eff");
                            id_mov = rec.getInt("id");
                            // A null certifying-body id is read as "null", changed to "0" and
                            // parsed as 0.
                            id_ente = Integer.parseInt(rec.get("id_ente").toString().replace("null", "0"));
                            atto_cert = rec.getString("sian_atto_certificato");
                            num_prot = rec.getString("num_prot_ido");
                            ente_cert = rec.getString("ente_cert");
                            // A null idoneità date becomes an empty string, so it is neither
                            // parsed nor placed in filters as "null".
                            data_ido = rec.getString("data_ido").replace("null", "");
                            data_oper = rec.getString("data_oper");
                            percigp = rec.getString("perc_igp");
                            prodotto = rec.getString("cod_tipo_vino");
                            prodottodescr = rec.getString("descrizione");
                            // Only products in kg turn litres into kg through the density, as the entry handlers do.
                            massa = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto)).toLowerCase().equals("kg") ? rec.getDouble("sian_massa_volumica") : 0;
                            tenore_zucchero = rec.getString("tenore_zucchero");
                            descr_tenore_zucchero = rec.getString("descr_tenore_zucchero");
                            esonero_deroga = rec.getString("cod_esonero_deroga");
                            data_documento_giust = rec.getString("data_doc_giustificativo").replace("null", "");
                            num_doc_giust = rec.getString("numero_doc_giustificativo").replace("null", "");
                            note = rec.getString("note").replace("null", "");
                            this.note.setText(note);
                            // LocalDate.parse needs the stored yyyy-MM-dd form.
                            if (!data_oper.equals("")) {
                                dtp_data.setValue(LocalDate.parse(data_oper));
                            }

                            // Scarico movements are the ones saved as tipo "S" with prod_stato
                            // "B", which is what insert_update writes.
                            if (tipo_mov.equals("S") && prod_stato.equals("B")) {
                                tipoSQL = new ArrayList<>();
                                strSQL = new ArrayList<>();
                                lastID = new ArrayList<>();
                                lastID.add(false);
                                // Fetches the tank movements of this movement, one per tank code.
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                tipoSQL.add("select");
                                strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"
                                        + strJson);

                                if (!data_select.contains("#ERR:")) {

                                    double qta = 0.0;
                                    JSONArray arrayo;
                                    arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

                                    if (arrayo.length() > 0) {
                                        for (int k = 0; k < arrayo.length(); k++) {
                                            try {
                                                JSONObject recr = arrayo.getJSONObject(k);
                                                // Scarico quantities are stored negative, so they
                                                // are negated for display. For example, -200 becomes
                                                // 200.
                                                qta = recr.getDouble("qta_mov") * -1.0;
                                                int id = recr.getInt("id");
                                                JSONArray array = null;
                                                // With tank management, the tank's stock is looked
                                                // up with the idoneità filter for grouped tanks and
                                                // by id alone for the others.
                                                if (GESTIONE_VASCHE) {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='" + sqlLiteral(prodotto) + "' AND num_prot_ido='" + sqlLiteral(num_prot) + "' AND ente_cert='" + sqlLiteral(ente_cert) + "' AND data_ido='" + sqlLiteral(data_ido) + "' AND id=" + id + " AND flg_gruppo='1') OR (id=" + id + " AND flg_gruppo='0')  GROUP BY id ");
                                                } else {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                                }

                                                double capacita = recr.getDouble("capacita");
                                                double giacenza = 0.0;
                                                double residuo = 0.0;
                                                // The last record's stock and residuo win, and an
                                                // empty reply leaves both at 0.
                                                for (int j = 0; j < array.length(); j++) {
                                                    JSONObject recd = array.getJSONObject(j);
                                                    int idd = recd.getInt("id");
                                                    giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                    residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                                }

                                                // Reloaded scarico rows are always marked for
                                                // sending, whatever flg_invio_sian holds.
                                                boolean relbool = true;

                                                double kg = 0;
                                                // With density 1.25, 200 L gives 250 kg. A density
                                                // of 0, used for non-kilogram products, or 99 and
                                                // above keeps kilograms equal to litres.
                                                if (massa > 0 && massa < 99) {
                                                    kg = FXMLDocumentController.util.MyMathRound(qta * massa, 3);
                                                } else {
                                                    kg = qta;
                                                }
                                                double L = qta;

                                                // KG_ROUNDUP is re-read from the parameters and not
                                                // taken from the field.
                                                boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                                                if (KG_ROUNDUP) {
                                                    kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                                                }
                                                CodiceDescrizione tf = null;
                                                if (!tenore_zucchero.equals("")) {
                                                    tf = new CodiceDescrizione(tenore_zucchero, descr_tenore_zucchero);
                                                }

                                                Date dt = null;
                                                if (!data_ido.equals("")) {
                                                    dt = FXMLDocumentController.util.parseStringToDate(data_ido.replace("-", "/"));
                                                }
                                                CodiceDescrizione enter = null;
                                                if (!ente_cert.equals("")) {
                                                    enter = new CodiceDescrizione(String.valueOf(id_ente), ente_cert);
                                                }
                                                lista_1.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr, recr.getString("codice_vaso"), recr.getString("descr_vaso"), giacenza, residuo, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, tf, FXMLDocumentController.util.MyMathRound(L, 3), FXMLDocumentController.util.MyMathRound(kg, 3), relbool, "", num_prot, enter, dt, cod_prod_mx, "", "", 0.0, "", "", "", "", "", "", "", "", "", capacita));
                                            } catch (JSONException | ParseException ex) {
                                                // An error in one tank row stops the whole load
                                                // before flag_modifica is set, so a later save would
                                                // insert the operation again and not replace it.
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());

                                                return;
                                            }
                                        }
                                    } else {

                                        // Without tank movements, one row holds the product's
                                        // overall stock, and litri and qta of the movement are
                                        // negated as stored.
                                        JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");

                                        double giacenza_back = 0.0;
                                        for (int j = 0; j < ar.length(); j++) {
                                            JSONObject obj = ar.getJSONObject(j);
                                            giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                        }

                                        CodiceDescrizione tf = null;
                                        if (!tenore_zucchero.equals("")) {
                                            tf = new CodiceDescrizione(tenore_zucchero, descr_tenore_zucchero);
                                        }
                                        CodiceDescrizione enter = null;
                                        if (!ente_cert.equals("")) {
                                            enter = new CodiceDescrizione(String.valueOf(id_ente), ente_cert);
                                        }
                                        Date dt = null;
                                        if (!data_ido.equals("")) {
                                            dt = FXMLDocumentController.util.parseStringToDate(data_ido.replace("-", "/"));
                                        }
                                        lista_1.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr, "", "", giacenza_back, 0.0, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, tf, FXMLDocumentController.util.MyMathRound(litri * -1, 3), FXMLDocumentController.util.MyMathRound(qta_mov * -1, 3), false, "", num_prot, enter, dt, cod_prod_mx, "", "", 0.0, "", "", "", "", "", "", "", "", "", 0.0));
                                    }

                                }
                            } else if (tipo_mov.equals("C") && prod_stato.equals("F")) {
                                // The carico product comes from the stored movement and is locked,
                                // so it cannot be changed during an edit.
                                editText_prodotto2.setText(prodotto);
                                editText_prodotto2.setEditable(false);

                                editText_prodottodescrizione2.setText(descrizione);
                                this.editText_percigp2.setText(percigp);
                                editText_titolo_alcol_tot2.setText(titolo_alcol_tot);
                                editText_titolo_alcol_eff2.setText(titolo_alcol_eff);

                                CodiceDescrizione tf = null;
                                if (!tenore_zucchero.equals("")) {
                                    tf = new CodiceDescrizione(tenore_zucchero, descr_tenore_zucchero);
                                    // Selection uses a new CodiceDescrizione built from the stored
                                    // code and description.
                                    cmbx_tenorezucchero2.getSelectionModel().select(tf);
                                } else {
                                    cmbx_tenorezucchero2.getSelectionModel().selectFirst();
                                }

                                if (ente_cert.equals("")) {
                                    cmbx_entecertificatore.getSelectionModel().selectFirst();
                                } else {

                                    CodiceDescrizione we = new CodiceDescrizione(id_ente + "", ente_cert);
                                    if (we != null) {
                                        cmbx_entecertificatore.getSelectionModel().select(we);
                                    }
                                }
                                // The idoneità fields are restored so that btnAggiungi2 filters
                                // tanks with the same values.
                                this.editText_nprotidoneita2.setText(num_prot);
                                if (!data_ido.equals("")) {
                                    // The date must be in yyyy-MM-dd form for LocalDate.parse.
                                    dtp_dataidoneita2.setValue(LocalDate.parse(data_ido));
                                } else {
                                    dtp_dataidoneita2.setValue(null);
                                }

                                tipoSQL = new ArrayList<>();
                                strSQL = new ArrayList<>();
                                lastID = new ArrayList<>();
                                lastID.add(false);
                                // The same tank query as for scarico, here for the carico movement
                                // id.
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                tipoSQL.add("select");
                                strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"
                                        + strJson);

                                if (!data_select.contains("#ERR:")) {

                                    double qta = 0.0;
                                    JSONArray arrayo;
                                    arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    // Cleared so that a second carico movement would replace the
                                    // earlier rows and not append to them.
                                    this.lista_2.clear();
                                    if (arrayo.length() > 0) {
                                        for (int k = 0; k < arrayo.length(); k++) {
                                            try {
                                                JSONObject recr = arrayo.getJSONObject(k);
                                                // Carico quantities are stored positive and are used
                                                // as they are.
                                                qta = recr.getDouble("qta_mov");
                                                int id = recr.getInt("id");
                                                JSONArray array = null;
                                                if (GESTIONE_VASCHE) {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='" + sqlLiteral(prodotto) + "' AND num_prot_ido='" + sqlLiteral(num_prot) + "' AND ente_cert='" + sqlLiteral(ente_cert) + "' AND data_ido='" + sqlLiteral(data_ido) + "' AND id=" + id + " AND flg_gruppo='1') OR (id=" + id + " AND flg_gruppo='0')  GROUP BY id ");
                                                } else {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                                }

                                                // One row is added per stock record returned for the
                                                // tank, so an empty reply adds no row for that tank.
                                                for (int j = 0; j < array.length(); j++) {
                                                    JSONObject recd = array.getJSONObject(j);
                                                    int idd = recd.getInt("id");
                                                    double giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                    double residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);

                                                    boolean relbool = false;
                                                    // For carico tanks, the send flag follows the stored
                                                    // flg_invio_sian.
                                                    if (recr.getInt("flg_invio_sian") == 1) {
                                                        relbool = true;
                                                    }
                                                    double kg = 0;
                                                    if (massa > 0 && massa < 99) {
                                                        kg = FXMLDocumentController.util.MyMathRound(qta * massa, 3);
                                                    } else {
                                                        kg = qta;
                                                    }
                                                    double L = qta;

                                                    boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                                                    if (KG_ROUNDUP) {
                                                        kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                                                    }
                                                    // The capacity here comes from the stock record,
                                                    // while the scarico rows take it from the tank
                                                    // movement.
                                                    lista_2.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr, recr.getString("codice_vaso"), recr.getString("descr_vaso"), giacenza, residuo, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(L, 3), FXMLDocumentController.util.MyMathRound(kg, 3), relbool, "", "", null, null, cod_prod_mx, "", "", 0.0, "", "", "", "", "", "", "", "", "", recd.getDouble("capacita")));
                                                }
                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                return;
                                            }
                                        }
                                    } else {
                                        JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");

                                        double giacenza_back = 0.0;
                                        for (int j = 0; j < ar.length(); j++) {
                                            JSONObject obj = ar.getJSONObject(j);
                                            giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                        }

                                        // A carico without tank movements shows the product's
                                        // total stock and the movement's own quantities.
                                        lista_2.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr, "", "", giacenza_back, 0.0, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(litri, 3), FXMLDocumentController.util.MyMathRound(qta_mov, 3), false, "", "", null, null, cod_prod_mx, "", "", 0.0, "", "", "", "", "", "", "", "", "", 0.0));
                                    }
                                }
                            }

                        } catch (JSONException | ParseException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        }
                    }

                    // The tables are bound only after both lists are complete.
                    table_vasca2.setItems(lista_2);
                    table_vasca1.setItems(lista_1);

                    // Set only when every step above has run, which marks the form as editing
                    // operation idRowSelected.
                    this.flag_modifica = true;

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
     * Builds and sends one batch: an optional DELETE of the old operation, the operation insert,
     * each scarico movement with its tank movement, the carico movement with its tanks, the
     * document links and an optional SIAN update. The lists strSQL, tipoSQL, lastID and
     * lenghtBidimensionalArray grow together, while tipo_ins and valore gain one row per statement
     * group at index iterator.
     */
    public void insert_update(String data_operazione, String prodotto2, double qtaKg1, double qtaL1, double qtaKg2, double qtaL2, String percigp2, String titoloalcoltot2, String titoloalcoleff2, String tenore_zucchero2, String num_prot2, String data_ido2, String ente_cert2, String note) {
        try {
            int iterator = 0;
            double qtaKg = 0.0;
            HashMap map = FXMLDocumentController.util.getParameters();
            // Parsed with Boolean.parseBoolean, so any value other than "true" means false.
            boolean SIAN_INVIO_VASI = Boolean.parseBoolean(map.get("SIAN_INVIO_VASI").toString());
            double giacenza = 0.0;
            int iteratorVasca = 0;
            int iteratorProdotto = 0;

            qtaKg = 0.0;

            String num_protC = "";
            String data_idoC = "";
            String ente_certC = "";
            List<String> tipoSQL = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
            String str = "";
            String data_select = "";
            String strJson = "";
            String[][] tipo_ins = null;
            String[][] valore = null;
            int size2 = table_vasca2.getItems().size();
            int size1 = table_vasca1.getItems().size();

            // Fixed rows: the operation insert and its SET @id_oper, plus the DELETE when editing.
            int mo = 2;
            if (flag_modifica) {
                mo = 3;
            }
            int idsi = 0;
            // One extra row is reserved for the SIAN update when the checkbox text holds an id
            // above 0.
            if (Integer.parseInt(check_idSian.getText()) > 0) {

                idsi = 1;
            }

            int mas2 = 0;

            String stato_fisico = "";
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
            JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            double massa = 0.0;
            double volume_nominale = 0.0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }

            // By Java precedence this reads (massa > 0 and unit kg) or unit l. The carico adds its
            // movement and SET row, plus one row per destination tank when tank movements are
            // written. For example, a litre product with 3 tanks gives 5.
            if ((massa) > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                mas2 = mas2 + 2 + size2;
            } else {
                mas2 = mas2 + 2;
            }

            int mas = 0;
            // Each scarico row adds 3 rows (movement, SET @id_mov, tank movement) when tank
            // movements apply, and 2 otherwise.
            for (int i = 0; i < size1; i++) {
                stato_fisico = "";
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(table_vasca1.getItems().get(i).getColumn_prodotto());
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(table_vasca1.getItems().get(i).getColumn_prodotto());
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                 massa = 0.0;
                 volume_nominale = 0.0;
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                }
               
                if ((massa) > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                    mas = mas + 3;
                } else {
                    mas = mas + 2;
                }
            }
            // The total must equal the rows filled below, or an index goes out of range. For
            // example, a new operation with 2 litre scarico rows, 3 carico tanks, 2 documents and
            // no SIAN gives 5 + 2 + 2 + 0 + 6 = 15.
            int towt = mas2 + mo + (docsMX.size()) + idsi + mas;

            // Each row has room for 35 typed values.
            tipo_ins = new String[towt][35];
            valore = new String[towt][35];

            // When editing, the old operation row is deleted first in the same batch.
            if (flag_modifica) {
                strSQL.add("DELETE FROM c_operazioni WHERE id=" + this.idRowSelected);
                tipoSQL.add("delete");
                lastID.add(false);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                lenghtBidimensionalArray.add(0);
                iterator++;
            }

            //c_operazioni
            FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "TA", data_operazione, "0", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "0", FXMLDocumentController.GLOBAL_CODCOMM, "", note, "1", "", "", "", "0");

            // sqlUtil keeps its last statement in shared lists, so they are copied right after
            // each builder call, before the next call replaces them.
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;

            // The manual rows that follow carry no parameters, so their first cell is set to ""
            // and their length to 0.
            lastID.add(false);
            tipoSQL.add("insert");
            // Saves the new operation id in @id_oper. It must follow the insert directly, because
            // LAST_INSERT_ID changes with each later insert.
            strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;

            String cod_prod_mx = "";
            String res = "";

            // Each scarico row becomes a movement of tipo "S" and prod_stato "B" linked to
            // @id_oper.
            for (int k = 0; k < size1; k++) {
                cod_prod_mx = "";
                String prodotto1 = table_vasca1.getItems().get(k).getColumn_prodotto();
                // Only the exact reply "#ERR" is skipped, and a "null" code part is removed.
                res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto1);
                if (!res.equals("#ERR")) {
                    cod_prod_mx = res.replace("null", "");
                }

                stato_fisico = "";
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                 massa = 0.0;
                 volume_nominale = 0.0;
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                }

                String data_ido = "";
                // Reads lista_1 by the same index, which is the table's own list once it has been
                // bound.
                Date dt = lista_1.get(k).getColumn_dataido();
                if (dt != null) {
                    data_ido = FXMLDocumentController.util.parseDateToStringEngland(dt);
                }

                CodiceDescrizione rt = table_vasca1.getItems().get(k).getColumn_tenorezucchero();
                String tenore_zucchero = "";
                if (rt != null) {
                    tenore_zucchero = rt.getCodice();
                }

                CodiceDescrizione rtw = table_vasca1.getItems().get(k).getColumn_entecert();
                String ente = "";
                if (rtw != null) {
                    ente = rtw.getDescrizione();
                }

                // Scarico quantities are written negated. For example, 200 L is sent as "-200.0".
                FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S", prodotto1, lista_1.get(k).getColumn_numprot(), ente, data_ido, "0", -1 * table_vasca1.getItems().get(k).getColumn_qtaKg() + "", -1 * table_vasca1.getItems().get(k).getColumn_qtaL() + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "B", "0",
                        FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", table_vasca1.getItems().get(k).getColumn_percigp(), table_vasca1.getItems().get(k).getColumn_titoloalcoltot(), table_vasca1.getItems().get(k).getColumn_titoloalcolpot(), table_vasca1.getItems().get(k).getColumn_titoloalcoleff(), tenore_zucchero, "", "", "", "", "");
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;

                // @id_mov holds the movement just inserted, for its tank movement.
                lastID.add(false);
                tipoSQL.add("insert");
                strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator++;

                // Uses the same condition as the row count above, so the rows reserved match the
                // rows filled.
                if ((massa) > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {

                    int flg_invio = 0;
                    if (table_vasca1.getItems().get(k).getColumn_invio()) {
                        flg_invio = 1;
                    }

                    // The tank movement takes the negated litres and the row's send flag.
                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", (table_vasca1.getItems().get(k).getColumn_id()) + "", "0", "TA", prodotto1, -1 * table_vasca1.getItems().get(k).getColumn_qtaL() + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");

                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;
                }

            }
            // The product code of the carico is looked up before its movement is built.
            res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto2);
            if (!res.equals("#ERR")) {
                cod_prod_mx = res.replace("null", "");
            }

            stato_fisico = "";
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
             massa = 0.0;
             volume_nominale = 0.0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }

            // The carico movement of tipo "C" and prod_stato "F" takes the positive totals and the
            // destination idoneità.
            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "C", prodotto2, num_prot2, ente_cert2, data_ido2, "0", qtaKg2 + "", qtaL2 + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "F", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", percigp2, titoloalcoltot2, "", titoloalcoleff2, tenore_zucchero2, "", "", "", "", "");

            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
            // A new @id_mov for the carico movement, which its tank rows below refer to.
            lastID.add(false);
            tipoSQL.add("insert");
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;

            // Destination tank movements are written only for litre products and kilogram products
            // with a density, matching mas2.
            if ((massa) > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                for (int i = 0; i < size2; i++) {

                    int flg_invio = 0;
                    if (table_vasca2.getItems().get(i).getColumn_invio()) {
                        flg_invio = 1;
                    }

                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", (table_vasca2.getItems().get(i).getColumn_id()) + "", "0", "TA", prodotto2, table_vasca2.getItems().get(i).getColumn_qtaL() + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");

                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;
                }
            }

            // Each document result is stored as a link to @id_oper. Index 5 holds causale and 6
            // holds magazzino, and both are floored like the series and number.
            for (int i = 0; i < docsMX.size(); i++) {
                String[] a = docsMX.get(i).trim().split("\\|");
                String sigla = a[0];

                int serie = (int) Math.floor(Double.parseDouble(a[1]));
                int numero = (int) Math.floor(Double.parseDouble(a[2]));
                int causale = (int) Math.floor(Double.parseDouble(a[5]));
                int magazzino = (int) Math.floor(Double.parseDouble(a[6]));
                // The eight-digit date is split at characters 4 and 6 and joined with dashes into
                // yyyy-mm-dd.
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

            // Only an operation with a SIAN id above 0 gets this update.
            if (Integer.parseInt(check_idSian.getText().trim()) > 0) {

                lastID.add(false);
                tipoSQL.add("update");
                // Ticked, or unticked without confirmation, keeps the id and sets today as the
                // send date. Unticked with the PROCEDI confirmation resets the id to 0 with the
                // zero date.
                boolean er = check_idSian.isSelected();
                String hj = "UPDATE c_operazioni SET invio_sian_id=";
                if (er) {
                    hj = hj + Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
                } else if (!er && !controlIfChangeDate) {
                    hj = hj + Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
                } else if (!er && controlIfChangeDate) {
                    // This case is reached only after the confirmation salva asked for when the
                    // date changed.
                    hj = hj + "0,invio_sian_data='0000-00-00' ";
                }
                // The update targets the newly inserted row through @id_oper.
                hj = hj + "WHERE id=@id_oper";
                strSQL.add(hj);
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator++;
            }

            // The whole batch goes in one request with the "ON" flag, unlike the single selects,
            // which use "OFF".
            strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"
                    + strJson);

            // On success, the form returns to new-entry mode and the list is reloaded.
            if (!data_select.contains("#ERR:")) {
                resetta();
                editText_prodotto2.setEditable(true);
                flag_modifica = false;
                clearCampi();
                refreshLista();
                FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");

            } else {
                // On failure, every document created for this save is deleted, so none stays
                // without matching records.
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
                    da[0] = h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8);
                    cl[0] = "";

                    FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);
                }
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }
        } catch (IOException | URISyntaxException | JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    }

    /**
     * Deletes an operation after the PROCEDI password. It deletes its linked external documents,
     * then the c_operazioni row, and when the operation had a SIAN id it inserts a placeholder row
     * with the same cod_oper, date and id. Every path returns false.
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
        String data_oper = "";
        String[][] tipo_ins = null;
        String[][] valore = null;
        String strJson = "";

        // A dialog that is cancelled or answered with any other word deletes nothing.
        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\n"
                + "Confermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");

        Optional<String> resultim = dialogim.showAndWait();
        if (resultim.isPresent() && resultim.get().trim().trim().equals("PROCEDI")) {
            try {
                //-----------------------ELIMINO DOCUMENTI MEXAL----------------------------------
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();

                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);

                // Reads the documents linked to the operation so they can be deleted first.
                strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx  WHERE id_oper=" + id_delete);
                tipoSQL.add("select");
                // This select uses "ON", while the other selects use "OFF".
                strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);

                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"
                        + strJson);
                if (!data_select.contains("#ERR:")) {

                    // "[]" means no linked documents, so the remote deletion is skipped.
                    if (!data_select.equals("[]")) {
                        JSONArray arrayJson;
                        arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                        // The parallel arrays send all documents in one deleteDocMexal call.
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
                                // Dashes are removed from the date, turning yyyy-mm-dd into
                                // yyyymmdd.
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
                        // A failed remote deletion only warns, unless the reply has "#OK:" or says
                        // the document was not found. The local deletion continues either way.
                        if (!err.contains("#OK:") && !err.toUpperCase().contains("DOCUMENTO NON TROVATO")) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING, "ATTENZIONE", "", err);
                        }

                    }

                    strSQL = new ArrayList<>();
                    tipoSQL = new ArrayList<>();
                    lastID = new ArrayList<>();
                    lastID.add(false);

                    // The SIAN id, cod_oper and date are read here to build the placeholder row.
                    strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id=" + id_delete);
                    tipoSQL.add("select");
                    strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"
                            + strJson);

                    if (!data_select.contains("#ERR:")) {
                        JSONArray arrayJson;
                        arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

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

                        // The movement ids read here are not used by the statements built below.
                        strSQL.add("SELECT id FROM c_movimenti WHERE id_oper=" + id_delete);
                        tipoSQL.add("select");
                        strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"
                                + strJson);

                        if (!data_select.contains("#ERR:")) {
                            JSONArray arrayJson1;
                            arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

                            for (int i = 0; i < arrayJson1.length(); i++) {
                                try {
                                    JSONObject rec = arrayJson1.getJSONObject(i);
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
                            // Two value rows are needed when the placeholder insert follows the
                            // delete, and one otherwise.
                            if (id_sian_deri > 0) {

                                tipo_ins = new String[2][14];
                                valore = new String[2][14];
                            } else {

                                tipo_ins = new String[1][14];
                                valore = new String[1][14];
                            }

                            lastID.add(false);
                            // The delete and the optional insert go in the same batch.
                            strSQL.add("DELETE FROM c_operazioni WHERE id=" + id_delete);
                            tipoSQL.add("delete");
                            lenghtBidimensionalArray.add(0);
                            tipo_ins[iterator][0] = "";
                            valore[iterator][0] = "";
                            iterator++;
                            lastID.add(false);
                            if (id_sian_deri > 0) {
                                // The placeholder keeps cod_oper, data_oper and invio_sian_id,
                                // uses tipo_oper "C", and puts empty or 0 in the document fields.
                                strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                                tipoSQL.add("insert");
                                lenghtBidimensionalArray.add(14);
                                lastID.add(false);
                                // Each type in tipo_ins matches the value at the same index in
                                // valore, and there are 14 of each, the length given above.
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
                                valore[iterator][13] = id_sian_deri + "";
                                iterator++;
                            }

                            strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"
                                    + strJson);

                            // On success the form is reset and the SIAN controls hidden, as
                            // clearCampi does.
                            if (!data_select.contains("#ERR:")) {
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
        } else {
            return false;
        }
    }

    /**
     * Loads the sugar-level codes with a leading null entry and binds them to the destination
     * combo box.
     */
    private void riempiTenoreZucchero() throws JSONException {
        lista_cmbx_tenorezucchero.clear();
        lista_cmbx_tenorezucchero.add(null);

        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        lastID.add(false);

        tipoSQL.add("select");
        // The table lookup is global, with no company filter.
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_tenore_zuccheri ");
        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);

        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson;
            arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

            int l = arrayJson.length();

            for (int i = 0; i < l; i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    this.lista_cmbx_tenorezucchero.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }
            }
            // Bound only when the whole load succeeded. A JSON error returns earlier and leaves
            // the combo box with its previous items.
            this.cmbx_tenorezucchero2.setItems(lista_cmbx_tenorezucchero);
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

    /**
     * Opens the product registry to create the carico product, using as a template the scarico
     * product with the largest litres. The returned code fills and locks the carico product field.
     */
    @FXML
    private void btnCrea() {
        try {
            double qtab = 0;
            String prodottob = "";
            for (int i = 0; i < lista_1.size(); i++) {
                // Strictly greater means ties keep the first row, and rows with 0 L are never
                // chosen. For example, A 100, B 250 and C 250 pick B.
                if (lista_1.get(i).getColumn_qtaL() > qtab) {
                    qtab = lista_1.get(i).getColumn_qtaL();
                    prodottob = lista_1.get(i).getColumn_prodotto();
                }
            }

            // With no rows, or with every quantity at 0, nothing opens.
            if (!prodottob.equals("")) {
                String prodotto1 = prodottob;

                if (!prodotto1.equals("")) {

                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                    Parent rootLayout = (Parent) loader.load();
                    Scene scene = new Scene(rootLayout);
                    Stage stage = new Stage();
                    stage.setTitle("ANAGRAFICA PRODOTTI");
                    stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/vin/images/registry.png")));

                    stage.setScene(scene);
                    AnagProdottiController controller = loader.getController();
                    controller.setMyPrimaryStage(stage);
                    controller.setTipoVinoCrea(prodotto1);
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setMaximized(true);
                    stage.setResizable(true);
                    // The stage is maximized and modal, and the code below waits for it to close.
                    stage.showAndWait();
                    stage.close();
                    String codice = controller.getCodiceTipoVino();
                    controller.getAttocert();

                    // A returned code fills and locks the carico product field, while an empty
                    // code clears it and unlocks it.
                    if (!codice.equals("")) {

                        editText_prodotto2.setText(codice);
                        editText_prodottodescrizione2.setText(controller.getDescrizioneTipoVino());
                        editText_prodotto2.setEditable(false);
                    } else {
                        editText_prodotto2.setText("");
                        editText_prodottodescrizione2.setText("");
                        editText_prodotto2.setEditable(true);
                    }
                }
            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }

    }

    /**
     * A cell factory that shows each value through the given Format. Empty cells and null values
     * show no text.
     */
    public class FormattedTableCell<S, T> implements Callback<TableColumn<S, T>, TableCell<S, T>> {

        /**
         * Shared by every cell this factory creates.
         */
        private Format format;

        public FormattedTableCell(Format format) {
            this.format = format;
        }

        @Override
        public TableCell<S, T> call(TableColumn<S, T> param) {
            return new TableCell<S, T>() {
                @Override
                protected void updateItem(T item, boolean empty) {
                    super.updateItem(item, empty);

                    if (item != null && !empty) {
                        // Format.format throws IllegalArgumentException for a value the format
                        // cannot handle. With the SimpleDateFormat used in initialize, this means
                        // anything that is not a Date or a Number.
                        setText(format.format(item));
                    } else {
                        setText(null);
                    }
                }

            };
        }

    }

}
