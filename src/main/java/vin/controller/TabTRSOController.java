/*
 * Runs the form for operations of code "TR", which take one product out of the tanks in the first
 * table (lista_1) and put it into the tanks of the second table (lista_2). Each row keeps its
 * quantity in both litres and kilograms, converted through the product's density. The product
 * field opens a product search, the add buttons open a tank search, and the quantity edit handlers
 * check each entry against the tank's giacenza or residuo. salva validates the form and calls
 * insert_update, which sends every statement in one request through sk1Comm. modifica reloads a
 * saved operation and sets flag_modifica, so the next save deletes the old row first.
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
import javafx.beans.value.ObservableValue;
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
import javafx.scene.control.Button;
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
import vin.Uility.Utility;

public class TabTRSOController implements Initializable {

    /**
     * Built once, when the controller is created, from the global values at that moment. With the
     * view file name appended, it is the key under which the AnagProdotti tab is stored in
     * NavigatorICQRFController.openTabs, so there is one such tab per combination of those four
     * globals.
     */
    String chiave = GLOBAL_AZIENDA + GLOBAL_SOTTOAZZ + GLOBAL_ICQRF + GLOBAL_CODCOMM;

    @FXML
    public Button btn_documentiMexal;
    @FXML
    public CheckBox chk_creadocmexal_travaso;
    @FXML
    public Label label_Sian;
    /**
     * Its text holds the invio_sian_id of the loaded operation, or "0" when there is none.
     * insert_update parses it with Integer.parseInt, so every path that changes it must leave a
     * number. Its tick decides whether that id is kept on save.
     */
    @FXML
    public CheckBox check_idSian;
    /**
     * Its listener copies the tick into the invio flag of every row of both tank tables, and new
     * tank rows take its current state. It therefore acts as the default for the per-tank flags
     * that are saved as flg_invio_sian.
     */
    @FXML
    public CheckBox chk_invio_sian_operazione;
    @FXML
    private AnchorPane anchormaster;

    @FXML
    public TextField editText_prodotto1;
    @FXML
    public TextField editText_prodottodescr1;
    @FXML
    public TextField editText_percigp1;

    @FXML
    public TextField editText_titoloalcoltot1;
    @FXML
    public TextField editText_titoloalcolpot1;
    @FXML
    public TextField editText_titoloalcoleff1;
    /**
     * Filled by riempiComboBoxTenoreZucchero with a null first entry. Selecting the first item
     * therefore means no value, and salva then passes an empty tenore_zucchero.
     */
    @FXML
    public ComboBox<CodiceDescrizione> cmbx_tenorezucchero1;

    /**
     * Shows lista_1, the tanks the product is taken from. Its quantity columns are checked by the
     * scarico handlers against each row's giacenza.
     */
    @FXML
    public TableView<ColumnTablePoolCompleta> table_vasca1;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca1;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, Boolean> column_invio1;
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

    /**
     * Shows lista_2, the tanks the product goes into. Its quantity columns are checked by the
     * carico handlers against each row's residuo.
     */
    @FXML
    public TableView<ColumnTablePoolCompleta> table_vasca2;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca2;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, Boolean> column_invio2;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, String> column_codicevasca2;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, Double> column_capacita2;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, String> column_descrvasca2;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca2;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, Double> column_residuovasca2;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaL2;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaKg2;

    @FXML
    public CheckBox chk_creadocmexal;
    @FXML
    public DatePicker dtp_dataoper;
    @FXML
    public TextArea txtArea_note;

    /**
     * Lists saved operations of code "TR". Its selected row drives edit, delete and the document
     * lookup, and each of these reads only the row's id.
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
     * True only after modifica has loaded an operation completely. It switches off the quantity
     * limits in the edit handlers, makes salva ask about date changes, and makes insert_update
     * delete the old operation row before inserting the new one. resetta and a successful save set
     * it back to false.
     */
    public boolean flag_modifica = false;
    /**
     * Loaded from the parameter map in initialize. When false, the stock and residue columns are
     * hidden and the quantity limits are not enforced. btnAggiungi1, btnAggiungi2 and modifica
     * read the parameter again into a local of the same name instead of using this field.
     */
    boolean GESTIONE_VASCHE = false;
    /**
     * When true, every kilogram value derived from litres goes through RoundUpCeiling, both in the
     * edit handlers and when modifica rebuilds rows. Kilograms typed directly are stored as typed.
     */
    boolean KG_ROUNDUP = false;
    /**
     * Bound to table_operazioni. refreshLista replaces the object, so code must read this field
     * afresh rather than keep a reference to it.
     */
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    /**
     * Rows of the unloading table. salva sums their quantities as the operation totals, and
     * insert_update writes one tank movement per row with the litres negated.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    /**
     * Rows of the loading table. salva sums their litres only to compare them with the unloading
     * total, and insert_update writes one tank movement per row with positive litres.
     */
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    /**
     * Certification choices for cmbx_certificazione, always starting with a null entry that stands
     * for none. resetta and riempiComboBoxCertificazione rebuild it.
     */
    ObservableList<CertificazioneComboBox> items = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero = FXCollections.observableArrayList();

    @FXML
    private ComboBox<CertificazioneComboBox> cmbx_certificazione;

    /**
     * Set to an empty list by salva just before insert_update runs. insert_update both sizes its
     * matrices with it and reads each entry as a "|"-separated record, so it must not be null when
     * insert_update is called.
     */
    List<String> docsMX = null;

    /**
     * Id of the c_operazioni row being edited. salva uses it for the date check and insert_update
     * for the DELETE; resetta puts it back to 0.
     */
    int idRowSelected = 0;
    /**
     * Parameter read in initialize. refreshLista passes its negation to refreshListaOperazioni, so
     * a value of 30 is sent as -30.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
    /**
     * Cleared at the start of each salva and set only when the user confirms a date change by
     * typing "PROCEDI". insert_update then writes invio_sian_id 0 and a zero date instead of
     * keeping the current id.
     */
    boolean controlIfChangeDate = false;

    /**
     * Opens the AnagProdotti view with the current product code, handed over through
     * setProdottoModificaOperazione. It reuses the tab registered under chiave if there is one.
     * With an empty product field the click does nothing.
     */
    @FXML
    void btnActionModificaProdotto(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto1.getText();
        if (!prodotto.equals("")) {
            Tab er = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
            // An existing tab gets a freshly loaded view rather than keeping the old one, so the
            // handed-over product always replaces whatever that tab showed before.
            if (er != null) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                er.setContent(loader.load());
                AnagProdottiController controller = (AnagProdottiController) loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                TabPane node = (TabPane) er.getTabPane();
                node.getSelectionModel().select(er);
            } else {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent pa = loader.load();
                AnagProdottiController controller = (AnagProdottiController) loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                Tab tabe = new Tab("ANAGRAFICA PRODOTTI");
                tabe.setContent(pa);
                // Assumes this view's root sits two levels below a TabPane, as it does when loaded
                // as a tab's content. Placed anywhere else, the cast throws ClassCastException.
                TabPane pane = (TabPane) anchormaster.getParent().getParent();
                pane.getTabs().add(tabe);
                pane.getSelectionModel().select(tabe);
                // Registering the tab here and removing it in the onClosed handler keeps openTabs
                // in step with the tabs actually open. After the tab is closed, the next click
                // builds a new one instead of reusing a detached tab.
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
     * Commit handler of the unloading kilogram column. It looks up the product's unit and density
     * and derives the matching litres. When not editing and GESTIONE_VASCHE is on, it refuses
     * litres above the row's giacenza with a toast and leaves the row unchanged. Otherwise it
     * stores the typed value in qtaKg and the derived litres in qtaL.
     */
    public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza = d.getColumn_giacenza(), fr;
        String nomeColonna = t.getTableColumn().getText();
        int id_vaso = d.getColumn_id();
        // Tanks flagged as a group skip the giacenza limit below. The flag is read anew from the
        // tank id on each commit.
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
        String prodotto = d.getColumn_prodotto(), sian = "", categoria = "", um = "", error = "";
        double massa = 0.0;
        // With an empty product code, the unit stays empty and the density 0, so no conversion
        // happens and litres equal kilograms.
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0.0;
            // A lookup answer containing "#ERR" leaves the density at 0. When the answer holds
            // several records, the density of the last one wins.
            if (!sian.contains("#ERR")) {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }
        double qtaKg = 0, qtaL = 0;
        // The column is recognised by its header text: any header containing "kg", in any case, is
        // treated as the kilogram column. Renaming the headers in the FXML therefore changes which
        // conversion runs.
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0.0) {
                // Only kg products with a density above 0 and below 99 are converted. For example,
                // 100 kg at density 1.25 gives 80.0 litres, rounded to 3 decimals by MyMathRound.
                // A density of 99 or more, a zero density or an L product makes litres equal
                // kilograms.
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
            if (um.toLowerCase().equals("kg") && massa > 0.0) {
                if (massa < 99) {
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }
        // The limit applies only to new operations with GESTIONE_VASCHE on, only to tanks that are
        // not groups, and only to products measured in L or in kg with a known density. Every
        // other case stores the typed value unchecked.
        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if (!flg_gruppoVaso) {
                    if ((um.toLowerCase().equals("kg") && massa > 0.0) || um.toLowerCase().equals("l")) {
                        fr = giacenza;
                        // The comparison always uses litres, even when kilograms were typed. With
                        // density 1.25 and a giacenza of 70, typing 100 kg gives 80 litres and is
                        // refused.
                        if (qtaL <= fr) {
                            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                        } else {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                            // Returning here also skips the final synchronisation, so neither
                            // quantity of the row changes after a refused entry.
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
        // The other unit is filled from the derived value, so both columns agree with the last
        // edit.
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else {
            // Rounding up happens only when litres were typed and kilograms derived. For example,
            // 80 litres at density 1.2345 give 98.76 kg, which then goes through RoundUpCeiling.
            if (KG_ROUNDUP) {
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }
    }

    /**
     * Commit handler of the unloading litre column. It follows the same steps and limits as
     * scaricoControlloKg and differs only in storing the typed value through setColumn_qtaL.
     */
    public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza = d.getColumn_giacenza(), fr;
        String nomeColonna = t.getTableColumn().getText();
        int id_vaso = d.getColumn_id();
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
        String prodotto = d.getColumn_prodotto(), sian = "", categoria = "", um = "", error = "";
        double massa = 0.0;
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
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
        double qtaKg = 0, qtaL = 0;
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0.0) {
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
            if (um.toLowerCase().equals("kg") && massa > 0.0) {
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
                    if ((um.toLowerCase().equals("kg") && massa > 0.0) || um.toLowerCase().equals("l")) {
                        fr = giacenza;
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
     * Commit handler of the loading litre column. It derives the other unit as the unloading
     * handlers do, but its limit is the row's residuo times 100 and group tanks get no exemption.
     * Over the limit it shows a toast and leaves the row unchanged.
     */
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza = d.getColumn_giacenza(), fr, residuo = d.getColumn_residuo();
        String nomeColonna = t.getTableColumn().getText();

        String prodotto = d.getColumn_prodotto(), sian = "", categoria = "", um = "", error = "";
        double massa = 0.0;
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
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
        double qtaKg = 0, qtaL = 0;
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0.0) {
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
            if (um.toLowerCase().equals("kg") && massa > 0.0) {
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
                if ((um.toLowerCase().equals("kg") && massa > 0.0) || um.toLowerCase().equals("l")) {
                    // The residuo is scaled by 100 and rounded to 3 decimals before the
                    // comparison. A residuo of 12.5 allows up to 1250 litres, so typing 1300
                    // litres is refused.
                    fr = FXMLDocumentController.util.MyMathRound((residuo * 100), 3);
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
     * Commit handler of the loading kilogram column, with the same residuo limit as
     * caricoControlloL. It stores the typed value through setColumn_qtaKg and compares the derived
     * litres against the limit.
     */
    public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza = d.getColumn_giacenza(), fr, residuo = d.getColumn_residuo();
        String nomeColonna = t.getTableColumn().getText();

        String prodotto = d.getColumn_prodotto(), sian = "", categoria = "", um = "", error = "";
        double massa = 0.0;
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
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
        double qtaKg = 0, qtaL = 0;
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0.0) {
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
            if (um.toLowerCase().equals("kg") && massa > 0.0) {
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
                if ((um.toLowerCase().equals("kg") && massa > 0.0) || um.toLowerCase().equals("l")) {
                    fr = FXMLDocumentController.util.MyMathRound((residuo * 100), 3);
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
     * Deletion runs through elimina, which asks for confirmation itself. The form is then reset
     * and the list reloaded even if the user declined. An exception from elimina skips these steps
     * and leaves the form as it was.
     */
    @FXML
    void btnEliminaMovimento(ActionEvent event) {
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                int id_delete = oper.getColumn_id();
                elimina(id_delete);
                editText_prodotto1.setEditable(true);
                clearCampi();
                resetta();
                refreshLista();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens manuale_cert.pdf from the doc folder under the working directory with the desktop's
     * default viewer. It runs on a new thread so the open call does not block the FX thread, and
     * does nothing where Desktop is not supported.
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
     * Returns the form to a blank new operation. The product field becomes editable again,
     * clearCampi hides the check_idSian controls, resetta clears fields and tables and ends edit
     * mode, and the list is reloaded.
     */
    @FXML
    void btnNuovaOperazione(ActionEvent event) {
        try {
            editText_prodotto1.setEditable(true);
            clearCampi();
            resetta();
            refreshLista();
        } catch (Exception e) {
        }
    }

    /**
     * Opens the operation search as a modal window restricted to code "TR". When the search
     * returns rows, they replace the normal list in table_operazioni. The form is cleared
     * afterwards in every case that reaches the end of the handler.
     */
    @FXML
    void btnRicercaOperazione(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Ricerca");
            Scene scene = new Scene(loader.load());
            // The second entry returned by checkLayout names the theme. The three known names
            // choose a stylesheet; any other name leaves the scene without one.
            List<String> check = FXMLDocumentController.util.checkLayout();
            String layout = check.get(1).trim();
            if (layout.equals("Layout Default") || check.equals("")) {
                scene.getStylesheets().add(GLOBAL_themeDefault);
            } else if (layout.equals("Layout Chiaro")) {
                scene.getStylesheets().add(GLOBAL_themeLight);
            } else if (layout.equals("Layout Scuro")) {
                scene.getStylesheets().add(GLOBAL_themeDark);
            }

            stage.setScene(scene);
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/search.png")));
            RicercaStampaOperazioneController controller = (RicercaStampaOperazioneController) loader.getController();
            controller.setOperazione("TR");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            // showAndWait blocks until the window closes, so getResult below reads the final
            // choice.
            stage.showAndWait();
            String resultJSON = controller.getResult();
            // An empty result means nothing was chosen, so the normal list is reloaded. A result
            // starting with "#ERR:" is treated as an error.
            if (resultJSON.equals("")) {
                refreshLista();
            } else {
                if (!resultJSON.startsWith("#ERR:")) {
                    // lista_operazioni is the list bound to the table, so clearing it empties the
                    // view before the found rows are added.
                    lista_operazioni.clear();
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            // Dates arrive as year-month-day and are reordered for display by
                            // AnnoMeseGiornoTOGiornoMeseAnno. Each row starts unchecked.
                            String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                            lista_operazioni.add(new ColumnTableOperazioniCantina(false, rec.getInt("id"), currentDate, rec.getString("cod_oper"), rec.getDouble("qta"), rec.getString("cod_tipo_vino"), rec.getInt("progressivo")));
                        } catch (JSONException | ParseException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            // A bad record ends the handler here. The rows parsed so far stay in
                            // lista_operazioni, and the form reset below is skipped.
                            return;
                        }
                    }
                    table_operazioni.setItems(lista_operazioni);
                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));
                }
            }
            // Reached after a plain reload, after found rows and after a "#ERR:" alert alike, so
            // the form is emptied in all three cases.
            clearCampi();
            resetta();
        } catch (IOException | JSONException ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Any exception from saving is only logged. salva itself reports validation and server errors
     * in alert windows.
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
     * The form is cleared and the list reloaded before modifica fills the fields from the
     * database, so nothing from an earlier edit stays in the loaded operation. The product field
     * is locked so a different product cannot be typed into a loaded operation.
     */
    @FXML
    void modificaMovimentazione(ActionEvent event) {
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                editText_prodotto1.setEditable(false);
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
     * Clearing first empties the list object the table was showing. The field then points at the
     * new list from refreshListaOperazioni, which is bound to the table again.
     */
    public void refreshLista() throws JSONException {
        lista_operazioni.clear();
        lista_operazioni = FXMLDocumentController.ricerca.refreshListaOperazioni("TR", (-WBS_SHOW_LISTE_OPERAZIONI));
        table_operazioni.setItems(lista_operazioni);
    }

    /**
     * Shows the documents recorded in c_movimenti_mx for the selected operation, one line each.
     * With nothing selected the click does nothing.
     */
    @FXML
    void btnCheckMexalDoc(ActionEvent event) {
        try {
            ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
            if (oper != null) {
                List<String> strSQL = new ArrayList<>(), tipoSQL = new ArrayList<>();
                List<Boolean> lastID = new ArrayList<>();
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);
                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper=" + oper.getColumn_id());
                tipoSQL.add("select");
                // "DB.HD" is overwritten by the server's answer on the next line. The request is
                // the JSON from makeStringJsonDB prefixed with "dbInteraction#@", the same framing
                // every query in this class uses.
                String data_select = "DB.HD", strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (!data_select.contains("#ERR:")) {
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    List<String> stringa = new ArrayList<>();
                    for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        // Each line holds the sigla, then serie/numero, then the date reordered by
                        // AnnoMeseGiornoTOGiornoMeseAnno, and ends with a newline.
                        stringa.add(rec.getString("mx_doc_sigla") + " " + rec.getInt("mx_doc_ser") + "/" + rec.getInt("mx_doc_num") + " " + FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data")) + "\n");
                    }
                    // List.toString wraps the entries in brackets and separates them with commas.
                    // Stripping those leaves the lines separated by each entry's own newline, so
                    // two entries become two lines.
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
     * Adds a source tank for the product in the product field. For products measured in L, or in
     * kg with a known density, it opens the tank search and appends the chosen tank unless its
     * code is already listed. For other products it appends a tankless row carrying the product's
     * stock in litres. With GESTIONE_VASCHE on, the selected certification narrows the tank
     * search.
     */
    @FXML
    void btnAggiungi1(ActionEvent event) {
        try {
            CertificazioneComboBox cfr = cmbx_certificazione.getSelectionModel().getSelectedItem();
            String ente_cert = "", num_prot = "", data_ido = "", codice = "", descr = "";
            Double capacita = 0.0, residuo = 0.0, giacenza = 0.0;
            int id = 0;

            if (cfr != null) {
                ente_cert = cfr.getEntecert().trim();
                num_prot = cfr.getCodice().trim();
                data_ido = cfr.getDescrizione().trim();
            }
            // The parameter is read again into a local that hides the field of the same name, so
            // this handler follows the current parameter value.
            HashMap map = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = (boolean) map.get("GESTIONE_VASCHE");
            String prodotto = editText_prodotto1.getText().trim();
            JSONArray arrayJson = null;
            // These lookups run even for an empty product. The empty check below then skips
            // everything, so an empty field adds nothing.
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            double massa = 0.0;
            if (!prodotto.equals("")) {
                if (!sian.contains("#ERR")) {
                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");
                    }
                }
                // This condition is the exact negation of the one insert_update uses to decide
                // whether tank movements are written. Tankless rows therefore appear exactly for
                // the products whose tank rows would not be saved.
                if (!um.toLowerCase().equals("l") && !(um.toLowerCase().equals("kg") && massa > 0.0)) {
                    // With several stock records, the litres of the last one are used. A record
                    // that fails to parse is reported, and the loop goes on.
                    arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                    Double litri = 0.0;
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            litri = rec.getDouble("litri");
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        }
                    }
                    // Such rows have id 0, an empty tank code and no duplicate check, so every
                    // click adds another one.
                    lista_1.add(new ColumnTablePoolCompleta(0, prodotto, "", "", "", litri, 0.0, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3), false, "", "", null, null, "", "", "", 0.0, "", "", "", "", "", "", "", "", "", 0.0));
                    table_vasca1.setItems(lista_1);
                } else {
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene(loader.load()));
                    SearchVasca controller2 = (SearchVasca) loader.getController();
                    // With GESTIONE_VASCHE, the search is limited to tanks that hold stock of this
                    // product with the selected certification, and every value is passed through
                    // sqlText. Without it, every tank is offered, grouped by tank code.
                    if (GESTIONE_VASCHE) {
                        controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='" + sqlText(prodotto) + "' AND num_prot_ido='" + sqlText(num_prot) + "' AND data_ido='" + sqlText(data_ido) + "' AND ente_cert='" + sqlText(ente_cert) + "' GROUP BY codice_vaso ");
                    } else {
                        controller2.setSearch(" GROUP BY codice_vaso ", "");
                    }
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();
                    codice = controller2.getCodice();
                    descr = controller2.getDescrizione();
                    capacita = controller2.getCapacita();
                    residuo = controller2.getResiduo();
                    giacenza = controller2.getGiacenza();
                    id = controller2.getID();
                    // An empty code from the search adds nothing.
                    if (!codice.equals("")) {
                        int s = 0;
                        // Counting matching codes keeps the same tank from being listed twice. The
                        // new row takes its send flag from chk_invio_sian_operazione.
                        for (int i = 0; i < lista_1.size(); i++) {
                            if (lista_1.get(i).getColumn_codiceVasca().equals(codice)) {
                                s++;
                            }
                        }
                        if (s == 0) {
                            boolean ref = chk_invio_sian_operazione.isSelected();
                            lista_1.add(new ColumnTablePoolCompleta(id, prodotto, "", codice, descr, giacenza, residuo, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3), ref, "", "", null, null, "","","", 0.0, "", "", "", "", "", "", "", "", "", capacita));
                            table_vasca1.setItems(lista_1);
                        } else {
                            FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    /**
     * Removes the selected row of the unloading table. With no selection the index is -1 and
     * nothing happens.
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
     * Adds a destination tank the same way btnAggiungi1 adds a source tank, but with a search
     * filter built for loading.
     */
    @FXML
    void btnAggiungi2(ActionEvent event) {
        try {
            // Collects the ids of source tanks whose whole giacenza is being moved, that is, whose
            // litre quantity equals their stock exactly. With GESTIONE_VASCHE, these tanks are
            // offered as destinations alongside the empty ones. A tank with giacenza 500 and qtaL
            // 500 is collected; one with qtaL 499.5 is not.
            List<Integer> id_vasca = new ArrayList<>();
            for (int i = 0; i < lista_1.size(); i++) {
                double val = lista_1.get(i).getColumn_giacenza();
                double val2 = lista_1.get(i).getColumn_qtaL();
                if (val == val2) {
                    id_vasca.add(lista_1.get(i).getColumn_id());
                }
            }
            CertificazioneComboBox cfr = cmbx_certificazione.getSelectionModel().getSelectedItem();
            String ente_cert = "", num_prot = "", data_ido = "", codice = "", descr = "";
            Double capacita = 0.0, residuo = 0.0, giacenza = 0.0;
            int id = 0;

            if (cfr != null) {
                ente_cert = cfr.getEntecert().trim();
                num_prot = cfr.getCodice().trim();
                data_ido = cfr.getDescrizione().trim();
            }
            HashMap map = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = (boolean) map.get("GESTIONE_VASCHE");
            String prodotto = editText_prodotto1.getText().trim();
            JSONArray arrayJson = null;
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            double massa = 0.0;
            if (!prodotto.equals("")) {
                if (!sian.contains("#ERR")) {
                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");
                    }
                }
                if (!um.toLowerCase().equals("l") && !(um.toLowerCase().equals("kg") && massa > 0.0)) {
                    arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                    Double litri = 0.0;
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            litri = rec.getDouble("litri");
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        }
                    }
                    lista_2.add(new ColumnTablePoolCompleta(0, prodotto, "", "", "", litri, 0.0, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3), false, "", "", null, null, "", "", "", 0.0, "", "", "", "", "", "", "", "", "", 0.0));
                    table_vasca2.setItems(lista_2);
                } else {
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene(loader.load()));
                    SearchVasca controller2 = (SearchVasca) loader.getController();
                    // The first filter offers empty tanks plus the tanks collected above: for one
                    // collected id 7 it reads " WHERE giacenza=0  OR id=7  GROUP BY codice_vaso".
                    // The second offers tanks with residuo above 0 that either are non-group tanks
                    // with this product and certification, or are group tanks.
                    if (GESTIONE_VASCHE) {
                        String src = " WHERE giacenza=0 ";
                        for (int i = 0; i < id_vasca.size(); i++) {
                            src = src + " OR id=" + id_vasca.get(i) + " ";
                        }
                        src = src + " GROUP BY codice_vaso";
                        controller2.setSearch(src, " WHERE (residuo>0 AND cod_tipo_vino='" + sqlText(prodotto) + "' AND num_prot_ido='" + sqlText(num_prot) + "' AND data_ido='" + sqlText(data_ido) + "' AND ente_cert='" + sqlText(ente_cert) + "' AND flg_gruppo='0') OR (residuo>0 AND flg_gruppo='1') GROUP BY codice_vaso ");
                    } else {
                        controller2.setSearch(" GROUP BY codice_vaso ", "");
                    }
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();
                    codice = controller2.getCodice();
                    descr = controller2.getDescrizione();
                    capacita = controller2.getCapacita();
                    residuo = controller2.getResiduo();
                    giacenza = controller2.getGiacenza();
                    id = controller2.getID();
                    if (!codice.equals("")) {
                        int s = 0;
                        for (int i = 0; i < lista_2.size(); i++) {
                            if (lista_2.get(i).getColumn_codiceVasca().equals(codice)) {
                                s++;
                            }
                        }
                        if (s == 0) {
                            boolean ref = chk_invio_sian_operazione.isSelected();
                            lista_2.add(new ColumnTablePoolCompleta(id, prodotto, "", codice, descr, giacenza, residuo, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3), ref, "", "", null, null, "", "", "", 0.0, "", "", "", "", "", "", "", "", "", capacita));
                            table_vasca2.setItems(lista_2);
                        } else {
                            FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    /**
     * Removes the selected row of the loading table. With no selection nothing happens.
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
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    /**
     * Reads the parameters, binds the columns of the three tables, clears the form and loads the
     * operation list. It then installs the edit handlers and listeners and fills the sugar combo.
     * Any failure shows one error alert and skips the rest of the setup.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            // The casts assume the map holds a Boolean for GESTIONE_VASCHE and KG_ROUNDUP and an
            // Integer for WBS_SHOW_LISTE_OPERAZIONI. A missing boolean key makes the unboxing
            // throw, which skips the rest of initialize.
            HashMap lis = FXMLDocumentController.util.getParameters();
            GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
            KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
            WBS_SHOW_LISTE_OPERAZIONI = (Integer) lis.get("WBS_SHOW_LISTE_OPERAZIONI");
            checked.setCellValueFactory(new PropertyValueFactory<>("checked"));
            column_id.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_data.setCellValueFactory(new PropertyValueFactory<>("column_data"));
            column_operazione.setCellValueFactory(new PropertyValueFactory<>("column_operazione"));
            column_codicetipovino.setCellValueFactory(new PropertyValueFactory<>("column_codicetipovino"));
            column_qta.setCellValueFactory(new PropertyValueFactory<>("column_qta"));
            column_progressivo.setCellValueFactory(new PropertyValueFactory<>("column_progressivo"));
            // The check column of the operation list shows its values through CheckBoxTableCell.
            checked.setCellFactory(
                    new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
                @Override
                public TableCell<ColumnTableOperazioniCantina, Boolean> call(TableColumn<ColumnTableOperazioniCantina, Boolean> p) {
                    return new CheckBoxTableCell<>();
                }
            });
            //TABELLA1
            column_invio1.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
            column_idvasca1.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_codicevasca1.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
            column_descrvasca1.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
            column_giacenzavasca1.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
            column_residuovasca1.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
            column_qtavascaKg1.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
            column_qtavascaL1.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));

            column_capacita1.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));
            //TABELLA2
            column_capacita2.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));

            // Hiding these columns only changes the view; the rows still carry giacenza and
            // residuo.
            if (!GESTIONE_VASCHE) {
                column_giacenzavasca1.setVisible(false);
                column_giacenzavasca2.setVisible(false);
                column_residuovasca2.setVisible(false);
                column_residuovasca1.setVisible(false);
            }
            // resetta also sets today's date and selects the first entry of both combos. Both are
            // still empty at this point; they are bound and filled at the end of initialize.
            resetta();
            editText_prodotto1.setEditable(true);
            clearCampi();
            flag_modifica = false;
            refreshLista();
            //table1
            Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> cellFactoryInvio
                    = (TableColumn<ColumnTablePoolCompleta, Boolean> p) -> new EditingCellBoolean();

            // One Boolean cell factory serves both invio columns, and the commit handler writes
            // the new tick back into the edited row.
            column_invio1.setCellFactory(cellFactoryInvio);

            column_invio1.setOnEditCommit(t -> {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_invio(t.getNewValue());
            });

            // Unloading quantity cells use EditingCellDoubleScarico3. Their commit handlers route
            // the kilogram column to scaricoControlloKg and the litre column to scaricoControlloL,
            // and discard any exception.
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> cellFactoryScarico = (TableColumn<ColumnTablePoolCompleta, Double> p) -> new EditingCellDoubleScarico3("");

            //reso kg 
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
            //reso litri 
            column_qtavascaL1.setCellFactory(cellFactoryScarico);

            column_qtavascaL1.setOnEditCommit(t -> {
                try {
                    scaricoControlloL(t);
                } catch (Exception e) {
                }
            });

            //table2 
            column_invio2.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
            column_idvasca2.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_codicevasca2.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
            column_descrvasca2.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
            column_giacenzavasca2.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
            column_residuovasca2.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
            column_qtavascaKg2.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
            column_qtavascaL2.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));

            column_invio2.setCellFactory(cellFactoryInvio);

            column_invio2.setOnEditCommit(t -> {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_invio(t.getNewValue());
            });

            // Loading quantity cells use EditingCellDoubleCarico3. Their commit handlers route to
            // caricoControlloKg and caricoControlloL in the same way.
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> cellFactoryCarico = (TableColumn<ColumnTablePoolCompleta, Double> p) -> new EditingCellDoubleCarico3("");
            //reso kg 
            column_qtavascaKg2.setCellFactory(cellFactoryCarico);

            column_qtavascaKg2.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        caricoControlloKg(t);

                    } catch (Exception e) {
                    }
                }

            });
            //reso litri 
            column_qtavascaL2.setCellFactory(cellFactoryCarico);

            column_qtavascaL2.setOnEditCommit(t -> {
                try {
                    caricoControlloL(t);

                } catch (Exception e) {
                }
            });
            // The operation date starts at today. salva turns a null date into an empty
            // data_operazione.
            dtp_dataoper.setValue(LocalDate.now());

            // The product search opens only when the field goes from empty to one character, so
            // the first typed letter is passed as the starting search text. A choice fills the
            // code and description and locks the field. A cancelled search empties the field,
            // which fires this listener again with an empty value that is ignored.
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
                            SearchProdottoController controller = (SearchProdottoController) loader.getController();
                            String rt = "";
                            // With GESTIONE_VASCHE the third search argument is ">0"; otherwise it
                            // is an empty string.
                            if (GESTIONE_VASCHE) {
                                rt = ">0";
                            }
                            // The extra clause keeps only products whose sian_cod_stato_fisico is
                            // 1 and whose sian_cat_prodotto falls in the listed numeric ranges,
                            // both compared as unsigned integers.
                            controller.setSearch(newValue, " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)>=4 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)>=12 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=14) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=42) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)>=19 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=39))", rt);
                            stage.initModality(Modality.APPLICATION_MODAL);
                            stage.setResizable(false);
                            stage.showAndWait();
                            String codice = controller.getCodice();
                            String descr = controller.getDesString();
                            String atto_cert = controller.getAttoCert();
                            String stato_fisico = controller.getStatoFisico();
                            String anno = controller.getAnno();
                            String categoria_prod = controller.getCategoriaProd();
                            double capacita = controller.getCapacita();
                            String id = controller.getID();
                            if (!codice.equals("")) {
                                editText_prodotto1.setText(codice);
                                editText_prodotto1.setEditable(false);
                                editText_prodottodescr1.setText(descr);
                            } else {
                                editText_prodotto1.setText("");
                                editText_prodotto1.setEditable(true);
                                editText_prodottodescr1.setText("");
                            }
                            // Only products whose atto_cert is "2" refill the certification combo;
                            // for others the combo keeps its current entries.
                            if (atto_cert.equals("2")) {
                                riempiComboBoxCertificazione(codice);
                            }
                            stage.close();
                        }
                    }
                } catch (Exception ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                }
            });
            Utility util = FXMLDocumentController.util;
            // Caps the notes at 250 characters.
            util.addTextLimiter(txtArea_note, 250);
            // Each change rewrites the invio flag on every row of both tables, overriding any
            // per-row edits, and refreshes both tables so the cells show the new value.
            chk_invio_sian_operazione.selectedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    for (int i = 0; i < lista_1.size(); i++) {
                        lista_1.get(i).setColumn_invio(newValue);
                    }
                    for (int i = 0; i < lista_2.size(); i++) {
                        lista_2.get(i).setColumn_invio(newValue);
                    }
                    table_vasca2.setItems(lista_2);
                    table_vasca1.setItems(lista_1);
                    table_vasca2.refresh();
                    table_vasca1.refresh();
                }
            });
            // The sugar list is loaded from the server and bound to the combo. selectFirst then
            // picks its null entry.
            riempiComboBoxTenoreZucchero();
            cmbx_tenorezucchero1.setItems(lista_cmbx_tenorezucchero);
            cmbx_certificazione.setItems(items);
            cmbx_tenorezucchero1.getSelectionModel().selectFirst();
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    }

    /**
     * Loads every row of sian_t_tenore_zuccheri into lista_cmbx_tenorezucchero as code and
     * description, after a leading null entry. On a server error the list keeps its old content
     * and an alert is shown.
     */
    private void riempiComboBoxTenoreZucchero() {
        try {
            List<String> strSQL = new ArrayList<>(), tipoSQL = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
            
            lastID.add(false);
            strSQL.add("SELECT * FROM sian_t_tenore_zuccheri");
            tipoSQL.add("select");
            String data_select = "DB.HD", strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                lista_cmbx_tenorezucchero.clear();
                lista_cmbx_tenorezucchero.add(null);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_cmbx_tenorezucchero.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
                }
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }
        } catch (JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    }

    private void riempiComboBoxCertificazione(String prodotto) throws JSONException {
        String res = FXMLDocumentController.ricerca.idoneitaAnagGiacenza(prodotto);
        items.clear();
        items.add(null);
        if (!res.contains("#ERR:")) {
            if (!res.contains("[|null|]") && !res.contains("[]")) {
                String[] row = res.replace("[", "").replace("]", "").split(",");
                for (int i = 0; i < row.length; i++) {
                    // The limit -1 keeps trailing empty fields, so "A#@B#@" still splits into
                    // three fields, the third one empty. Pieces with any other field count are
                    // dropped.
                    String[] rowinrow = row[i].split("\\#@", -1);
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
     * Doubles backslashes and single quotes so that a value can sit inside a quoted SQL literal.
     * For example, O'Neil becomes O''Neil, a\b becomes a\\b, and null becomes an empty string.
     */
    private static String sqlText(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Hides the check_idSian controls and resets the checkbox's text to "0" and its tick to false.
     * insert_update reads that "0" as meaning that no invio_sian_id update is written.
     */
    public void clearCampi() {
        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        check_idSian.setText("0");
        check_idSian.setSelected(false);
    }

    /**
     * Collects and validates the form. Only if every check passes and the server reports STARTED
     * does it call insert_update with the unloading totals. Validation errors are gathered into
     * one alert rather than stopping at the first.
     */
    public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {
        // Reset on every save, so a confirmation from an earlier attempt is never reused.
        controlIfChangeDate = false;
        String prodotto1 = "", prodotto2 = "", prodotto3 = "", prodotto4 = "", titoloalcoltot1 = "", titoloalcolpot1 = "", titoloalcoleff1 = "", num_prot1 = "", ente_cert1 = "", data_ido1 = "", tenore_zucchero1 = "", tenore_zucchero3 = "",
                titoloalcoltot2 = "", titoloalcoltot3 = "",
                titoloalcolpot2 = "", titoloalcolpot3 = "",
                titoloalcoleff3 = "",
                perc_igp1 = "", perc_igp2 = "", perc_igp3 = "", note = "", data_operazione = "", temp_double = "";
        double qtaL1 = 0.0, qtaKg1 = 0.0, qtaL2 = 0.0, qtaKg2 = 0.0;
        String  invio_sian_oper = "";
        // The checkbox becomes "1" or "0" for the invio_sian_operazione value of the new
        // c_operazioni row.
        boolean ref = chk_invio_sian_operazione.isSelected();
        if (ref) {
            invio_sian_oper = "1";
        } else {
            invio_sian_oper = "0";
        }
        prodotto1 = editText_prodotto1.getText().trim();
        note = txtArea_note.getText().trim();
        titoloalcoleff1 = editText_titoloalcoleff1.getText().trim();
        titoloalcoltot1 = editText_titoloalcoltot1.getText().trim();
        titoloalcolpot1 = editText_titoloalcolpot1.getText().trim();
        //tenore zucchero 1 opzionale
        CodiceDescrizione er = cmbx_tenorezucchero1.getSelectionModel().getSelectedItem();
        if (er != null) {
            tenore_zucchero1 = er.getCodice();
        }
        CertificazioneComboBox cfr = cmbx_certificazione.getSelectionModel().getSelectedItem();
        if (cfr != null) {
            ente_cert1 = cfr.getEntecert().trim();
            num_prot1 = cfr.getCodice().trim();
            data_ido1 = cfr.getDescrizione().trim();
        }
        //totale scarico

        for (int i = 0; i < lista_1.size(); i++) {
            // These are the unloading totals. Only they are passed to insert_update, which uses
            // them for both the S movement and the C movement.
            qtaKg1 = qtaKg1 + lista_1.get(i).getColumn_qtaKg();
            qtaL1 = qtaL1 + lista_1.get(i).getColumn_qtaL();
        }

        //check in data operazione
        LocalDate dat = dtp_dataoper.getValue();
        if (dat != null) {
            data_operazione = dat.toString();
        }
        //EDITEXT - VALIDAZIONE 
        String[] campi_vuoti = new String[20];
        // Error messages fill this array from index 0 upwards. At most three can be added here,
        // well within its 20 slots.
        int count = 0;

        if (prodotto1.equals("")) {
            campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante ";
            count++;
        } else {
            // The record from getSianAnaProdotto supplies stato fisico, atto certificato and
            // classification. With several records, the last one wins; an empty classification is
            // itself an error.
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
            JSONArray ret = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            String stato_fisico = "", atto_certificato = "", classificazione = "";
            for (int i = 0; i < ret.length(); i++) {
                JSONObject obj = ret.getJSONObject(i);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                atto_certificato = obj.getString("sian_atto_certificato");
                classificazione = obj.getString("sian_classificazione");
            }
            if (classificazione.equals("")) {
                campi_vuoti[count] = "(Classificazione Scarico-Carico) Campo bloccante";
                count++;
            }
            // For products whose atto_certificato is "2", all three certification values must be
            // set, which means a certification must be chosen in the combo. Other products pass
            // without one.
            if ((atto_certificato.equals("2") && data_ido1.equals("")) || (atto_certificato.equals("2") && ente_cert1.equals("")) || (atto_certificato.equals("2") && num_prot1.equals("")) || (atto_certificato.equals("2") && data_ido1.equals("") && num_prot1.equals("") && num_prot1.equals(""))) {
                campi_vuoti[count] = "(Certificazione Scarico-Carico) Campo bloccante";
                count++;
            }

        }

        HashMap lis = FXMLDocumentController.util.getParameters();
        String mx_collegamento = lis.get("MEXAL_COLLEGAMENTO").toString();
        String MEXAL_COLLEGAMENTO_PRODOTTO_CONF = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String mx_produzione = lis.get("MEXAL_PRODUZIONE").toString();
        // When editing, an unticked check_idSian combined with a changed date (checkIFSameDate
        // returning false) asks the user to type "PROCEDI". Doing so sets controlIfChangeDate,
        // which makes insert_update drop the stored invio_sian_id. Any other answer, or a
        // cancelled dialog, lets the save go ahead with the id kept.
        if (flag_modifica) {
            boolean trap = check_idSian.isSelected();
            boolean dater = FXMLDocumentController.util.checkIFSameDate(idRowSelected, data_operazione);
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
        //totale carico
        for (int i = 0; i < lista_2.size(); i++) {
            // The loading totals feed only the comparison below. For example, 500 L unloaded
            // against 300 L + 150 L loaded gives 450 and adds the quantity error.
            qtaKg2 = qtaKg2 + lista_2.get(i).getColumn_qtaKg();
            qtaL2 = qtaL2 + lista_2.get(i).getColumn_qtaL();
        }
        // The litre totals are compared after rounding both to 3 decimals, so small differences
        // left by summing doubles do not count as a mismatch.
        if (FXMLDocumentController.util.MyMathRound(qtaL1, 3) != FXMLDocumentController.util.MyMathRound(qtaL2, 3)) {
            campi_vuoti[count] = "(Qta Scarico-Carico) la qta  totale deve essere uguale sia in carico che in scarico ";
            count++;
        }

        // The first slot is empty exactly when no error was recorded, because messages are stored
        // from index 0.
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
            // A fresh, empty docsMX is created on every save, so on this path insert_update finds
            // no document records to link.
            docsMX = new ArrayList<>();
            List<String> strSQL = new ArrayList<>(), tipoSQL = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
            String shakeron = "";
            // The server is asked for its status with "mdsZAPPER#@STATUS", and the save runs only
            // when the answer is exactly "STARTED". Otherwise an alert is shown and nothing is
            // written.
            shakeron = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "mdsZAPPER#@STATUS");
            if (shakeron.equals("STARTED")) {
                insert_update(data_operazione, prodotto1, qtaKg1, qtaL1, perc_igp1, titoloalcoltot1, titoloalcolpot1, titoloalcoleff1, tenore_zucchero1, note, invio_sian_oper, num_prot1, data_ido1, ente_cert1);
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
            }
        }

    }

    /**
     * Clears every field and both tank tables, sets today's date, and ends edit mode by setting
     * flag_modifica to false and idRowSelected to 0. The check_idSian controls are left to
     * clearCampi.
     */
    public void resetta() {
        txtArea_note.setText("");
        editText_prodotto1.setText("");
        editText_prodottodescr1.setText("");
        editText_percigp1.setText("");
        editText_titoloalcolpot1.setText("");
        editText_titoloalcoltot1.setText("");
        editText_titoloalcoleff1.setText("");
        flag_modifica = false;
        dtp_dataoper.setValue(LocalDate.now());
        cmbx_tenorezucchero1.getSelectionModel().selectFirst();
        lista_1.clear();
        lista_2.clear();
        table_vasca1.getItems().clear();
        table_vasca2.getItems().clear();
        table_vasca1.refresh();
        table_vasca2.refresh();
        idRowSelected = 0;
        // The certification selection is cleared and the list reduced to its null entry, so a
        // product chosen later starts with no certification.
        cmbx_certificazione.getSelectionModel().clearSelection();
        cmbx_certificazione.getSelectionModel().selectFirst();
        items.clear();
        items.add(null);
    }

    /**
     * Loads operation rowID into the form for editing. A first query reads its invio_sian_id and
     * date into the check_idSian controls. A second reads all its movements: the S/B movement
     * fills the header fields and lista_1, and the C/F movement fills lista_2, each with tank rows
     * from gen_vasi_vinari_mov. Notes, date and flag_modifica are set only when the second query
     * succeeds.
     */
    public void modifica(int rowID) throws IOException, JSONException, FileNotFoundException, URISyntaxException {
        HashMap lis = FXMLDocumentController.util.getParameters();
        String mx_collegamento = lis.get("MEXAL_COLLEGAMENTO").toString();
        String MEXAL_COLLEGAMENTO_PRODOTTO_CONF = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String mx_produzione = lis.get("MEXAL_PRODUZIONE").toString();
        boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
        // resetta clears idRowSelected, so it is set again right after.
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
        String ente_cert_vecchio = "", ente_cert = "";
        lastID.add(false);
        String data_ido_vecchio = "";
        int id_sian = 0;
        String data_sian = "";
        lastID.add(false);
        //check sian e data_sian
        tipoSQL.add("select");
        // The query turns a zero date into null, so the checkbox ends up ticked only for a real
        // date.
        strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id=" + idRowSelected + "");
        str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + str);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec = arrayJson.getJSONObject(i);
                id_sian = rec.getInt("invio_sian_id");
                data_sian = rec.getString("invio_sian_data");
            }
            // A positive id shows the check_idSian controls with the id as their text. Otherwise
            // they are hidden and the text goes back to "0", keeping it numeric for insert_update.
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

            //lettura movimenti dell'operazione
            tipoSQL = new ArrayList<>();
            strSQL = new ArrayList<>();
            lenghtBidimensionalArray = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            tipoSQL.add("select");
            // The WHERE clause filters on the product record matching GLOBAL_AZIENDA,
            // GLOBAL_SOTTOAZZ, GLOBAL_ICQRF and GLOBAL_CODCOMM. Movements whose product has no
            // such record are therefore not returned.
            strSQL.add("SELECT a.invio_sian_operazione,k.DESCRIZIONE AS descr_tenore_zucchero,z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,a.cod_esonero_deroga,b.tenore_zucchero,z.sian_massa_volumica,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,z.descrizione,b.cod_stato_fisico,z.codice,b.id,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume FROM c_operazioni AS a LEFT JOIN c_movimenti AS b ON b.id_oper=a.id LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf LEFT JOIN sian_t_tenore_zuccheri AS k ON k.CODICE=b.tenore_zucchero WHERE a.id=" + idRowSelected + " AND z.azienda='" + GLOBAL_AZIENDA + "' AND z.sotto_az='" + GLOBAL_SOTTOAZZ + "' AND z.icqrf='" + GLOBAL_ICQRF + "' AND z.cod_committente='" + GLOBAL_CODCOMM + "'");
            str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + str);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                String tipo_mov = "", cod_stato_fisico = "", num_prot = "", prodotto = "", tipovino_car = "", prod_stato = "", descrizione = "", note = "", prodottoMexal = ""
                        , percigp = "", titolo_alcol_tot = "", titolo_alcol_pot = "", titolo_alcol_eff = "",  data_ido = "";
                double qta_mov = 0.0, litri = 0.0;
                int invio_sian_operazione = 0;
                String prodottoS = "", esonero_deroga = "", tenore_zucchero = "", descr_tenore_zucchero = "", prodottodescr = "", data_documento_giust = "", num_doc_giust = "", cod_prod_mx = "";
                boolean relbool = false;
                String atto_cert = "", data_oper = "";
                double massa = 0.0;
                int ls = 0;
                // Each returned row is one movement. Values shared by both movements, such as
                // notes, date and density, end up as those of the last row.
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
                        invio_sian_operazione = rec.getInt("invio_sian_operazione");
                        // Setting the checkbox also fires its listener, which rewrites the invio
                        // flag of rows already in lista_1 and lista_2. relbool carries the same
                        // value into rows added afterwards.
                        if (invio_sian_operazione == 0) {
                            chk_invio_sian_operazione.setSelected(false);
                            relbool = false;
                        } else {
                            chk_invio_sian_operazione.setSelected(true);
                            relbool = true;
                        }

                        titolo_alcol_pot = rec.getString("titolo_alcol_pot");
                        titolo_alcol_tot = rec.getString("titolo_alcol_tot");
                        titolo_alcol_eff = rec.getString("titolo_alcol_eff");
                        id_mov = rec.getInt("id");
                        atto_cert = rec.getString("sian_atto_certificato");
                        num_prot = rec.getString("num_prot_ido");
                        ente_cert = rec.getString("ente_cert");
                        // Values that come back as the text "null" are blanked so the form shows
                        // empty fields.
                        data_ido = rec.getString("data_ido").replace("null", "");
                        data_oper = rec.getString("data_oper");
                        percigp = rec.getString("perc_igp");
                        prodotto = rec.getString("cod_tipo_vino");
                        prodottodescr = rec.getString("descrizione");
                        // Only products in kg turn litres into kg through the density, as the entry handlers do.
                        massa = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto)).toLowerCase().equals("kg") ? rec.getDouble("sian_massa_volumica") : 0;
                        tenore_zucchero = rec.getString("tenore_zucchero");
                        esonero_deroga = rec.getString("cod_esonero_deroga");
                        data_documento_giust = rec.getString("data_doc_giustificativo").replace("null", "");
                        num_doc_giust = rec.getString("numero_doc_giustificativo").replace("null", "");
                        note = rec.getString("note").replace("null", "");

                        if (tipo_mov.equals("S") && prod_stato.equals("B")) {
                            //movimento di scarico
                            qta_mov = qta_mov * -1.0;
                            // Stored unloading quantities are negative. The sign was flipped just
                            // above, so the form shows positive numbers.
                            editText_prodotto1.setText(prodotto);
                            editText_prodottodescr1.setText(descrizione);
                            editText_percigp1.setText(percigp);
                            editText_titoloalcolpot1.setText(titolo_alcol_pot);
                            editText_titoloalcoltot1.setText(titolo_alcol_tot);
                            editText_titoloalcoleff1.setText(titolo_alcol_eff);
                            if (tenore_zucchero.equals("")) {
                                cmbx_tenorezucchero1.getSelectionModel().selectFirst();
                            } else {
                                cmbx_tenorezucchero1.getSelectionModel().select(new CodiceDescrizione(tenore_zucchero, descr_tenore_zucchero));
                            }

                            // The certification list is rebuilt for this product before selecting.
                            // The saved certification is selected as a new object, so which entry
                            // ends up selected depends on that type's equality.
                            riempiComboBoxCertificazione(prodotto);
                            if (!num_prot.equals("")) {
                                CertificazioneComboBox er = new CertificazioneComboBox(num_prot, data_ido, ente_cert);
                                cmbx_certificazione.getSelectionModel().select(er);
                            } else {
                                cmbx_certificazione.getSelectionModel().selectFirst();
                            }
                            tipoSQL = new ArrayList<>();
                            strSQL = new ArrayList<>();
                            lastID = new ArrayList<>();
                            lastID.add(false);
                            // Reads the tank movements tied to this movement id, one row per tank
                            // code.
                            strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov"
                                    + " FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                            tipoSQL.add("select");
                            String strJson1 = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson1);
                            if (!data_select.contains("#ERR:")) {
                                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                lista_1.clear();
                                double qta = 0.0;
                                if (arrayo.length() > 0) {
                                    for (int k = 0; k < arrayo.length(); k++) {
                                        try {
                                            JSONObject recr = arrayo.getJSONObject(k);
                                            qta = recr.getDouble("qta_mov");
                                            // Unloading tank quantities are stored negative and
                                            // flipped to positive here, as for the movement
                                            // itself.
                                            qta = qta * -1.0;
                                            int id = recr.getInt("id");
                                            JSONArray array = null;
                                            // With GESTIONE_VASCHE, a tank's current stock and
                                            // residue are read if it is a non-group tank, or if it
                                            // is a group tank holding this product with the same
                                            // certification. Otherwise both stay 0.
                                            if (GESTIONE_VASCHE) {
                                                array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='" + sqlText(prodotto) + "' AND num_prot_ido='" + sqlText(num_prot) + "' AND ente_cert='" + sqlText(ente_cert) + "' AND data_ido='" + sqlText(data_ido) + "' AND id=" + id + " AND flg_gruppo='1') OR (id=" + id + " AND flg_gruppo='0')  GROUP BY id ");

                                            } else {
                                                array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                            }
                                            double capacita = recr.getDouble("capacita");
                                            double giacenza_back = 0.0, residuo_back = 0.0;
                                            // Giacenza is rounded to 3 decimals and residuo to 2.
                                            // With several records, the last one wins.
                                            for (int j = 0; j < array.length(); j++) {
                                                JSONObject recd = array.getJSONObject(j);
                                                recd.getInt("id");
                                                giacenza_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                residuo_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 2);
                                            }

                                            double kg = 0.0;
                                            // Kilograms are rebuilt from the stored litres: 80
                                            // litres at density 1.25 give 100.0 kg. Outside the
                                            // 0–99 density range, and for non-kg products where
                                            // massa is 0, kilograms equal litres.
                                            if (massa > 0.0 && massa < 99) {
                                                kg = FXMLDocumentController.util.MyMathRound((qta * massa), 3);
                                            } else {
                                                kg = qta;
                                            }
                                            double L = qta;
                                            boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                                            if (KG_ROUNDUP) {
                                                kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                                            }

                                            lista_1.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr, recr.getString("codice_vaso"), recr.getString("descr_vaso"), giacenza_back, residuo_back, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(L, 3), FXMLDocumentController.util.MyMathRound(kg, 3), relbool, "", "", null, null, cod_prod_mx,"","", 0.0, "", "", "", "", "", "", "", "", "", capacita));

                                        } catch (JSONException ex) {
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                            return;
                                        }

                                    }
                                } else {
                                    //nessun vaso: riga con la giacenza del prodotto
                                    JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                    // Without tank rows, a single row is built from the movement
                                    // itself. Its id is the movement id, its giacenza is the
                                    // product's stock in litres, and it shows the negated litres
                                    // and the already flipped qta.
                                    double giacenza_back = 0.0;
                                    for (int j = 0; j < ar.length(); j++) {
                                        JSONObject obj = ar.getJSONObject(j);
                                        giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                    }
                                    lista_1.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr, "", "", giacenza_back, 0.0, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(-litri, 3), FXMLDocumentController.util.MyMathRound(qta_mov, 3), false, "", "", null, null, cod_prod_mx,"","", 0.0, "", "", "", "", "", "", "", "", "", 0.0));
                                }
                            }
                            table_vasca1.setItems(lista_1);
                        } else if (tipo_mov.equals("C") && prod_stato.equals("F")) {
                            //movimento di carico
                            tipoSQL = new ArrayList<>();
                            // The loading side mirrors the unloading one, but its quantities are
                            // stored positive and used as they are.
                            strSQL = new ArrayList<>();
                            lastID = new ArrayList<>();
                            lastID.add(false);
                            strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov"
                                    + " FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                            tipoSQL.add("select");
                            String strJson1 = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson1);
                            if (!data_select.contains("#ERR:")) {
                                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                lista_2.clear();
                                double qta = 0.0;
                                if (arrayo.length() > 0) {
                                    for (int k = 0; k < arrayo.length(); k++) {
                                        try {
                                            JSONObject recr = arrayo.getJSONObject(k);
                                            qta = recr.getDouble("qta_mov");
                                            int id = recr.getInt("id");
                                            JSONArray array = null;
                                            if (GESTIONE_VASCHE) {
                                                // For loading, a group tank only needs to hold this
                                                // product; the certification condition used on the
                                                // unloading side does not apply.
                                                array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='" + sqlText(prodotto) + "'" + " AND id=" + id + " AND flg_gruppo='1' ) OR (id=" + id + " AND flg_gruppo='0' )   GROUP BY id ");

                                            } else {
                                                array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                            }
                                            double capacita = recr.getDouble("capacita");
                                            double giacenza_back = 0.0, residuo_back = 0.0;
                                            for (int j = 0; j < array.length(); j++) {
                                                JSONObject recd = array.getJSONObject(j);
                                                recd.getInt("id");
                                                giacenza_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                residuo_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 2);
                                            }
                                            double kg = 0.0;
                                            if (massa > 0.0 && massa < 99) {
                                                kg = FXMLDocumentController.util.MyMathRound((qta * massa), 3);
                                            } else {
                                                kg = qta;
                                            }
                                            double L = qta;

                                            boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                                            if (KG_ROUNDUP) {
                                                kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                                            }
                                            lista_2.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr, recr.getString("codice_vaso"), recr.getString("descr_vaso"), giacenza_back, residuo_back, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(L, 3), FXMLDocumentController.util.MyMathRound(kg, 3), relbool, "", "", null, null, cod_prod_mx,"","", 0.0, "", "", "", "", "", "", "", "", "", capacita));
                                        } catch (JSONException ex) {
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                            return;
                                        }
                                    }
                                } else {
                                    //nessun vaso: riga con la giacenza del prodotto
                                    JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                    double giacenza_back = 0.0;
                                    for (int j = 0; j < ar.length(); j++) {
                                        JSONObject obj = ar.getJSONObject(j);
                                        giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                    }
                                    // Here litres and qta are already positive, so neither is
                                    // negated.
                                    lista_2.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr, "", "", giacenza_back, 0.0, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(litri, 3), FXMLDocumentController.util.MyMathRound(qta_mov, 3), false, "", "", null, null, cod_prod_mx,"","", 0.0, "", "", "", "", "", "", "", "", "", 0.0));
                                }
                            }
                            table_vasca2.setItems(lista_2);
                        }
                    } catch (JSONException ex) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        return;
                    }
                }

                txtArea_note.setText(note);
                // data_oper must be an ISO date. If the movement query returned no rows, it is
                // still empty, LocalDate.parse throws, and flag_modifica stays false.
                dtp_dataoper.setValue(LocalDate.parse(data_oper));
                // Set last, so an operation that failed to load never puts the form into edit
                // mode.
                flag_modifica = true;
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }

    }

    /**
     * Builds and sends one request that writes the whole operation. It holds an optional DELETE of
     * the edited row, the c_operazioni insert, the S movement with its tank rows, the C movement
     * with its tank rows, the document links from docsMX, and an optional invio_sian_id update.
     * Four parallel lists and the rows of two matrices describe the statements and must grow in
     * step, one entry per statement. On success the form is reset, the list reloaded and true
     * returned.
     */
    public boolean insert_update(String data_operazione, String prodotto1, double qtaKg1, double qtaL1, String percigp1, String titoloalcoltot1, String titoloalcolpot1, String titoloalcoleff1, String tenore_zucchero1, String note, String invio_sian_oper, String num_prot1, String data_ido1, String ente_cert1) throws IOException, JSONException, FileNotFoundException, URISyntaxException {
        int iterator = 0;
        boolean rt = false;
        HashMap lis = FXMLDocumentController.util.getParameters();
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;
        //numero di vasi in scarico e in carico
        int size1 = table_vasca1.getItems().size();
        // The table item counts decide how many tank statements are written, and they size the
        // matrices below.
        int size2 = table_vasca2.getItems().size();
        // Two fixed statements, the c_operazioni insert and SET @id_oper, plus a third for the
        // DELETE when editing.
        int mo = 2;
        if (flag_modifica) {
            mo = 3;
            //delete
        }
        int idsi = 0;
        // One more row is needed for the invio_sian_id update when check_idSian holds a positive
        // id.
        if (Integer.parseInt(check_idSian.getText()) > 0) {
            idsi = 1;
        }
        //size contenitori
        int mas = 0;
        String stato_fisico = "", um = "";
        String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
        um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
        String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
        JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
        double massa = 0.0, volume_nominale = 0.0;
        for (int j = 0; j < ar.length(); j++) {
            JSONObject obj = ar.getJSONObject(j);
            stato_fisico = obj.getString("sian_cod_stato_fisico");
            massa = obj.getDouble("sian_massa_volumica");
            volume_nominale = obj.getDouble("sian_volume_nominale");
        }
        // Each side costs its movement insert plus its SET @id_mov, plus one row per tank when
        // tank movements are written, that is, for L products or kg products with a known density.
        if ((massa > 0.0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
            mas = mas + (2 + size1);
        } else {
            mas = mas + (2);
        }
        //size contenitori
        int mas2 = 0;
        // The same product is looked up again, so the loading side is counted with the same unit
        // and density as the unloading side.
        stato_fisico = "";
        um = "";
        categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
        um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
        sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
        ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
        massa = 0.0;
        volume_nominale = 0.0;
        for (int j = 0; j < ar.length(); j++) {
            JSONObject obj = ar.getJSONObject(j);
            stato_fisico = obj.getString("sian_cod_stato_fisico");
            massa = obj.getDouble("sian_massa_volumica");
            volume_nominale = obj.getDouble("sian_volume_nominale");
        }
        if ((massa > 0.0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
            mas2 = mas2 + (2 + size2);
        } else {
            mas2 = mas2 + (2);
        }
        // The matrices need exactly one row per statement. For a new L operation with two source
        // tanks, one destination tank, no documents and no id: mas2 3 + mo 2 + 0 + 0 + mas 4 = 9
        // rows. These are the c_operazioni insert, SET @id_oper, the S insert, SET @id_mov, two
        // tank rows, the C insert, SET @id_mov and one tank row.
        int towt = mas2 + mo + docsMX.size() + idsi + mas;
        // Each row has room for 35 typed parameters. Statements without parameters set only column
        // 0, to an empty string.
        tipo_ins = new String[towt][35];
        valore = new String[towt][35];
        //delete update
        if (flag_modifica) {
            // Editing replaces the operation: the old c_operazioni row is deleted in the same
            // request and a new one inserted, so the edited operation gets a new id.
            strSQL.add("DELETE FROM c_operazioni WHERE id=" + idRowSelected);
            tipoSQL.add("delete");
            lastID.add(false);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            lenghtBidimensionalArray.add(0);
            iterator++;
        }
        //insert
        FXMLDocumentController.sqlUtil.insert_c_operazioni(GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, GLOBAL_ICQRF, "TR", data_operazione, "0", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "0", GLOBAL_CODCOMM, "", note, invio_sian_oper, "", "", "", "0");
        //strSQL contiene query, tipoSQL contiene delete update insert
        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        // Each sqlUtil insert_* call leaves its statement, types, values, parameter count and
        // last-id flag in sqlUtil's lists. They are appended here and stored as the next matrix
        // row.
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
        iterator++;
        lastID.add(false);
        tipoSQL.add("insert");
        // The new operation id is kept in the @id_oper session variable. The movement inserts, the
        // document links and the final update of this request reference it by name.
        strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator++;
        String cod_prod_mx = "";
        // An answer of exactly "#ERR" leaves cod_prod_mx empty; any other answer has the text
        // "null" blanked.
        String res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto1);
        if (!res.equals("#ERR")) {
            cod_prod_mx = res.replace("null", "");
        }
        stato_fisico = "";
        um = "";
        categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
        um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
        sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
        ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
        massa = 0.0;
        volume_nominale = 0.0;
        for (int j = 0; j < ar.length(); j++) {
            JSONObject obj = ar.getJSONObject(j);
            stato_fisico = obj.getString("sian_cod_stato_fisico");
            massa = obj.getDouble("sian_massa_volumica");
            volume_nominale = obj.getDouble("sian_volume_nominale");
        }
        //scarico
        FXMLDocumentController.sqlUtil.insert_c_movimenti(GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, "@id_oper", "S", prodotto1, num_prot1, ente_cert1, data_ido1, "0", (-1.0 * qtaKg1) + "", (-1.0 * qtaL1) + "", stato_fisico, GLOBAL_ICQRF, "B", "0", GLOBAL_CODCOMM, cod_prod_mx, "", percigp1, titoloalcoltot1, titoloalcolpot1, titoloalcoleff1, tenore_zucchero1, "", "", "", "", "");
        // The S movement carries the unloading totals negated, so 500 L becomes -500.0, with
        // prod_stato "B". modifica looks for exactly this S/B pair.
        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
        iterator++;
        lastID.add(false);
        tipoSQL.add("insert");
        // @id_mov is reassigned after each movement insert. The unloading tank rows therefore
        // point to the S movement, and after the next @id_mov SET the loading rows point to the C movement.
        // The tank loops must stay right after their own movement.
        strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator++;
        // Tank rows are written only for L products or kg products with a known density. For other
        // products the movement stands alone, matching the tankless rows built in the form.
        if ((massa > 0.0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
            //vasche vino
            for (int i = 0; i < size1; i++) {
                int flg_invio = 0;
                if (lista_1.get(i).getColumn_invio()) {
                    flg_invio = 1;
                }
                // Each source tank gets its litres negated, so 200 L becomes -200.0, together with
                // its invio flag as 1 or 0.
                FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, "@id_mov", lista_1.get(i).getColumn_id() + "", "0", "TR", prodotto1, (lista_1.get(i).getColumn_qtaL() * -1.0) + "", GLOBAL_ICQRF, GLOBAL_CODCOMM, flg_invio + "");
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;
            }
        }
        // The product code and the getSianAnaProdotto record are read again for the loading side.
        // Since prodotto1 is unchanged, they match the values used above.
        res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto1);
        if (!res.equals("#ERR")) {
            cod_prod_mx = res.replace("null", "");
        }
        stato_fisico = "";
        um = "";
        categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
        um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
        sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
        ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
        massa = 0.0;
        volume_nominale = 0.0;
        for (int j = 0; j < ar.length(); j++) {
            JSONObject obj = ar.getJSONObject(j);
            stato_fisico = obj.getString("sian_cod_stato_fisico");
            massa = obj.getDouble("sian_massa_volumica");
            volume_nominale = obj.getDouble("sian_volume_nominale");
        }
        //carico
        FXMLDocumentController.sqlUtil.insert_c_movimenti(GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, "@id_oper", "C", prodotto1, num_prot1, ente_cert1, data_ido1, "0", (qtaKg1) + "", (qtaL1) + "", stato_fisico, GLOBAL_ICQRF, "F", "0", GLOBAL_CODCOMM, cod_prod_mx, "", percigp1, titoloalcoltot1, titoloalcolpot1, titoloalcoleff1, tenore_zucchero1, "", "", "", "", "");
        // The C movement carries the same unloading totals with a positive sign and prod_stato
        // "F". salva has already required the loading litres to match them.
        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
        iterator++;
        lastID.add(false);
        tipoSQL.add("insert");
        strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator++;
        if ((massa > 0.0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
            //vasche vino
            for (int i = 0; i < size2; i++) {
                int flg_invio = 0;
                if (lista_2.get(i).getColumn_invio()) {
                    flg_invio = 1;
                }
                // Destination tanks get their own litres with a positive sign, so each side's tank
                // rows add up to that table's total.
                FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, "@id_mov", lista_2.get(i).getColumn_id() + "", "0", "TR", prodotto1, lista_2.get(i).getColumn_qtaL() + "", GLOBAL_ICQRF, GLOBAL_CODCOMM, flg_invio + "");
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;
            }
        }

        //documenti mexal
        for (int i = 0; i < docsMX.size(); i++) {
            // Each entry is read as sigla|serie|numero|yyyymmdd date|tipo_mov|causale|magazzino.
            // Numeric fields may carry decimals, which floor cuts off, so a serie of 1.0 becomes
            // 1.
            String[] parts = docsMX.get(i).trim().split("\\|");
            String sigla = parts[0];
            int serie = (int) Math.floor(Double.parseDouble(parts[1]));
            int numero = (int) Math.floor(Double.parseDouble(parts[2]));
            int causale = (int) Math.floor(Double.parseDouble(parts[5]));
            int magazzino = (int) Math.floor(Double.parseDouble(parts[6]));
            // The date field must have at least 8 characters, or substring throws and nothing is
            // sent. It is rewritten from yyyymmdd to yyyy-mm-dd.
            String anno = parts[3].substring(0, 4);
            String mese = parts[3].substring(4, 6);
            String gg = parts[3].substring(6, 8);
            String data = anno + "-" + mese + "-" + gg;
            String tipo_mov = parts[4];
            FXMLDocumentController.sqlUtil.insert_c_movimenti_mx(GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, GLOBAL_ICQRF, "@id_oper", sigla, serie + "", numero + "", data, causale + "", magazzino + "", "", "", "", "", "", "", "", "", "", "", "", "", "", tipo_mov, GLOBAL_CODCOMM);
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
        }
        //id_sian
        if (Integer.parseInt(check_idSian.getText().trim()) > 0) {
            // The update targets @id_oper, the newly inserted row. A ticked box keeps the id and
            // stamps today's date. An unticked box does the same, unless the user confirmed the
            // date change in salva; then the id becomes 0 and the date '0000-00-00'.
            lastID.add(false);
            tipoSQL.add("update");
            boolean er = check_idSian.isSelected();
            String hj = "UPDATE c_operazioni SET invio_sian_id=";
            if (er) {
                hj = hj + Integer.parseInt(check_idSian.getText()) + ",invio_sian_data=" + "'" + LocalDate.now().toString() + "'" + " ";
            } else if (!er && controlIfChangeDate == false) {
                hj = hj + Integer.parseInt(check_idSian.getText()) + ",invio_sian_data=" + "'" + LocalDate.now().toString() + "'" + " ";
            } else if (!er && controlIfChangeDate == true) {
                hj = hj + "0,invio_sian_data=" + "'" + "0000-00-00" + "'" + " ";
            }
            hj = hj + "WHERE id=@id_oper";
            strSQL.add(hj);
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;
        }
        String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
        // Any reply containing "#ERR:" counts as failure and is shown in an alert. The form then
        // keeps everything the user entered.
        if (!data_select.contains("#ERR:")) {
            resetta();
            editText_prodotto1.setEditable(true);
            clearCampi();
            flag_modifica = false;
            refreshLista();
            rt = true;
            FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
        return rt;
    }

    /**
     * Asks for the word "PROCEDI", then removes operation id_delete. First the linked documents
     * are deleted through deleteDocMexal, then the c_operazioni row. When the operation had a
     * positive invio_sian_id, a new c_operazioni row with the same code, date and id is inserted
     * in the same request as the delete.
     */
    public boolean elimina(int id_delete) throws IOException, JSONException, FileNotFoundException, URISyntaxException {
        int id_sian_deri = 0;
        String cod_oper_de = "";
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String data_oper = "";
        String[][] valore = null;
        String strJson = "";
        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        Optional<String> resultim = dialogim.showAndWait();
        if (resultim.isPresent()) {
            // Any other text, or a cancelled dialog, deletes nothing.
            if (resultim.get().toString().trim().equals("PROCEDI")) {
                List<String> PostJsonList = new ArrayList<>(), partsList = new ArrayList<>();

                //ottenimento dati documento in base agli id_oper collegati nella tabella c_movimenti_mx
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);
                // Reads every document linked to the operation, so all of them can be removed in
                // one deleteDocMexal call with parallel arrays.
                strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx  WHERE id_oper=" + id_delete);
                tipoSQL.add("select");
                strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (!data_select.contains("#ERR:")) {
                    // An answer of "[]" means there are no linked documents, and the document
                    // delete is skipped.
                    if (!data_select.equals("[]")) {
                        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                        int[] mx_num = new int[arrayJson.length()];
                        String[] mx_data = new String[arrayJson.length()];
                        String[] mx_cod_cli = new String[arrayJson.length()];
                        String[] mx_sigla = new String[arrayJson.length()];
                        int[] mx_ser = new int[arrayJson.length()];
                        int[] mx_mag = new int[arrayJson.length()];
                        for (int i = 0; i < arrayJson.length(); i++) {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            mx_sigla[i] = rec.getString("mx_doc_sigla");
                            // Dashes are removed from the dates, so yyyy-mm-dd becomes yyyymmdd.
                            mx_data[i] = rec.getString("mx_doc_data").replace("-", "");
                            mx_mag[i] = rec.getInt("mx_doc_magazzino");
                            mx_num[i] = rec.getInt("mx_doc_num");
                            mx_ser[i] = rec.getInt("mx_doc_ser");
                            mx_cod_cli[i] = rec.getString("mx_doc_clifor");
                        }
                        //delete doc mexal
                        String err = FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla, mx_ser, mx_num, mx_data, mx_cod_cli);
                        // A reply without "#OK:" only raises a warning, and a reply saying the
                        // document was not found is accepted without one. In both cases the
                        // deletion of the operation continues.
                        if (!err.contains("#OK:") && !err.toUpperCase().contains("DOCUMENTO NON TROVATO")) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING, "ATTENZIONE", "", err);
                        }
                    }
                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    // A failed document lookup stops here, before anything is deleted.
                    return false;
                }
                //take id_sian c_operazioni
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);
                strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id=" + id_delete);
                tipoSQL.add("select");
                strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (!data_select.contains("#ERR:")) {
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    // With several rows, the values of the last one are used.
                    for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        id_sian_deri = rec.getInt("invio_sian_id");
                        cod_oper_de = rec.getString("cod_oper");
                        data_oper = rec.getString("data_oper");
                    }
                    //take id movimento   
                    int id_mov_ = 0;
                    strSQL = new ArrayList<>();
                    tipoSQL = new ArrayList<>();
                    lastID = new ArrayList<>();
                    lastID.add(false);
                    strSQL.add("SELECT id FROM c_movimenti WHERE id_oper=" + id_delete);
                    tipoSQL.add("select");
                    strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
                    if (!data_select.contains("#ERR:")) {
                        JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                        // Only the last movement id is kept.
                        for (int i = 0; i < arrayJson1.length(); i++) {
                            JSONObject rec = arrayJson1.getJSONObject(i);
                            id_mov_ = rec.getInt("id");
                        }
                        // delete 
                        strSQL = new ArrayList<>();
                        tipoSQL = new ArrayList<>();
                        lastID = new ArrayList<>();
                        lenghtBidimensionalArray = new ArrayList<>();
                        int iterator = 0;
                        // The matrices get one row for the DELETE and, when an id must be kept, a
                        // second for the reinsert. Each row has 14 columns, matching the 14
                        // placeholders of the INSERT.
                        if (id_sian_deri > 0) {
                            tipo_ins = new String[2][14];
                            valore = new String[2][14];

                        } else {
                            tipo_ins = new String[1][14];
                            valore = new String[1][14];
                        }
                        //delete primo 
                        lastID.add(false);
                        // The DELETE is sent without parameters, so its type and value cells are
                        // empty strings.
                        String query = "DELETE FROM c_operazioni WHERE id=" + id_delete;
                        strSQL.add(query);
                        tipoSQL.add("delete");
                        lenghtBidimensionalArray.add(0);
                        tipo_ins[iterator][0] = "";
                        valore[iterator][0] = "";
                        iterator++;
                        //insert se c'è id_sian
                        if (id_sian_deri > 0) {
                            // The reinserted row keeps the cod_oper, data_oper and invio_sian_id
                            // of the deleted one, with empty or zero document fields and tipo_oper
                            // "C". The invio_sian_id thus remains in c_operazioni after the
                            // operation itself is gone.
                            query = "INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                            strSQL.add(query);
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
                            valore[iterator][2] = cod_oper_de;
                            // The date is passed as the text read from the database, with its
                            // parameter typed as "date".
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
                        strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
                        // On success the form is reset and the check_idSian controls are hidden
                        // with text "0". The caller then reloads the list.
                        if (!data_select.contains("#ERR:")) {
                            resetta();
                            //clear id_sian
                            check_idSian.setVisible(false);
                            label_Sian.setVisible(false);
                            check_idSian.setText("0");
                            check_idSian.setSelected(false);
                            FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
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
            }
        }
        return false;
    }
}
