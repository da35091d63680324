/*
 * Drives a JavaFX screen for FG operations. The user picks source rows to unload (lista_1,
 * table_vasca1), then one target product and the vessels it is loaded into (lista_2,
 * table_vasca2), and can save, edit or delete the whole operation. Quantity edits go through the
 * scarico/carico handlers, which convert between litres and kilograms using the product density
 * and, when vessel tracking is on, cap the amounts. salva validates, creates the linked documents
 * through sk1Comm and calls insert_update for one batched write; if a later step fails, it deletes
 * the documents already created. Shared instance fields carry the state between calls, so the
 * reset methods must run between operations.
 */
package vin.controller;

import static vin.controller.FXMLDocumentController.*;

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
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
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

import vin.Class.CheckBoxTableCell;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;
import vin.Class.ComboBoxCell;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleCarico3;
import vin.Class.EditingCellDoublePoolCompleta;
import vin.Class.EditingCellDoubleScarico3;
import vin.Class.EditingCellDoubleString;
import vin.Uility.Utility;

public class TabFRGSController implements Initializable {
    @FXML
    public Label label_Sian;
    /**
     * check_idSian holds the operation's SIAN id as its text. insert_update reads that text with
     * Integer.parseInt, so it must always be a number; clearCampi and the no-id branch of modifica
     * set it to "0". Its ticked state says whether the SIAN send date is kept when saving.
     */
    @FXML
    public CheckBox check_idSian;
    @FXML
    public DatePicker dtp_data;
    @FXML
    public TextArea note;

    /**
     * Holds the rows being unloaded and is bound to lista_1 at the end of initialize. A row is
     * either a vessel chosen in SearchVasca or, for products not tracked by volume, a
     * product-level row with id 0 and no vessel code.
     */
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca1;
    @FXML
    private AnchorPane anchormaster;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodotto1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca1;
    /**
     * Prefix for this screen's keys in NavigatorICQRFController.openTabs. It is computed once,
     * when the loader constructs the controller, from the GLOBAL_* values current at that moment,
     * so a later change of those globals does not change this controller's key.
     */
    String chiave = GLOBAL_AZIENDA + GLOBAL_SOTTOAZZ + GLOBAL_ICQRF + GLOBAL_CODCOMM;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrvasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita1;

    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacitavasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltot1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpot1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleff1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_altrevarieta1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg1;

    /**
     * Target (carico) product fields. editText_prodotto2 is locked once a product is chosen, and
     * also by modificaMovimentazione; its text listener in initialize opens the product search
     * when the first character is typed.
     */
    @FXML
    public TextField editText_prodotto2, editText_prodottodescrizione2, editText_titolo_alcol_tot2, editText_titolo_alcol_eff2, editText_altrevarieta2;
    @FXML
    public ComboBox<CodiceDescrizione> cmbx_tenorezucchero2;
    /**
     * Holds the vessels being loaded with the target product and is bound to lista_2. When the
     * target product is volume-tracked, each of its rows becomes a tank movement row in
     * insert_update; otherwise only the summed quantities are used.
     */
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita2;

    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrizionevasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_giacenzavasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_residuovasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaL2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaKg2;
    //Tabella inserimenti movimentazioni caricate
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
     * True while a stored operation is loaded for editing. It turns off the stock and residue caps
     * in the edit handlers, makes salva ask about date changes, and makes insert_update delete the
     * old operation row first. modifica sets it last; resetta and a successful insert_update clear
     * it.
     */
    public boolean flag_modifica = false;

    /**
     * Copy of the GESTIONE_VASCHE parameter, read once in initialize. btnAggiungi1, btnAggiungi2
     * and modifica re-read the parameter into a local of the same name instead of using this copy.
     */
    boolean GESTIONE_VASCHE = false;
    /**
     * When true, a kilogram figure derived from litres is passed through util.RoundUpCeiling
     * before it is stored, both in the edit handlers and when modifica reloads vessel rows.
     */
    boolean KG_ROUNDUP = false;
    /**
     * Backing list of table_operazioni. refreshLista replaces this reference with the list
     * returned by ricerca, so any code still holding the old list object will not see later rows.
     */
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();

    /**
     * Unload rows. table_vasca1 shows this same list object once initialize binds it, so adding or
     * removing rows here updates the table directly.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    /**
     * Load rows, shown by table_vasca2 in the same way. insert_update reads it both through the
     * table's items and directly, which works because they are the same list.
     */
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_4 = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_esoneroderoga = FXCollections.observableArrayList();
    /**
     * Sugar-content choices for cmbx_tenorezucchero2. The first entry is always null so that no
     * choice can be shown; resetta selects it, and salva then leaves tenore_zucchero2 empty.
     */
    ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero = FXCollections.observableArrayList();
    /**
     * Keys of the documents created by sk1Comm.SLCLCreate during one salva call, one per document.
     * insert_update splits each key on '|' as sigla, serie, numero, eight-digit date, tipo_mov,
     * causale, magazzino. salva recreates the list on each call and uses it both for rollback and
     * to record the links.
     */
    List<String> docsMX = null;
    /**
     * Id of the operation loaded for editing, or 0. It is the target of the delete in
     * insert_update and the last argument of SLCLCreate.
     */
    int idRowSelected = 0;
    /**
     * Parameter that refreshLista passes negated to its query; it stays 0 until initialize reads
     * it.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
    /**
     * Set by salva when the user confirms, by typing the word, the date change of an edited
     * operation whose SIAN box is unticked. insert_update then clears the SIAN id instead of
     * keeping it. It is reset at the start of every salva.
     */
    boolean controlIfChangeDate = false;

    /**
     * Opens the product master on the code in editText_prodotto2, reusing the tab registered under
     * chiave + "AnagProdotti.fxml" if it is still open. An empty field does nothing.
     */
    @FXML
    void btnActionModificaProdotto2(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto2.getText();
        if (prodotto.equals("")) {
        } else {
            // openTabs is shared with the navigator, so the onClosed handler below removes the
            // same key when the tab closes; without that, a reopen would reuse a closed tab.
            Tab er = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
            if (er != null) {
                //gia aperta
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                // The existing tab gets a freshly loaded view so that the new controller can
                // receive the product; the old content and its controller are dropped.
                er.setContent(loader.load());
                // The product is handed over before the tab is selected, so the view opens already
                // positioned on it.
                AnagProdottiController controller = (AnagProdottiController) loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                TabPane node = er.getTabPane();
                node.getSelectionModel().select(er);
            } else {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent pa = loader.load();
                AnagProdottiController controller = (AnagProdottiController) loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                Tab tabe = new Tab("ANAGRAFICA PRODOTTI");
                tabe.setContent(pa);
                // The new tab goes into the TabPane two parents above anchormaster, which is the
                // pane holding this screen's own tab; this cast depends on that nesting in the
                // layout.
                TabPane pane = (TabPane) anchormaster.getParent().getParent();
                pane.getTabs().add(tabe);
                pane.getSelectionModel().select(tabe);
                // The tab is registered under the shared key only after it is added, so the next
                // call finds it and takes the reuse branch.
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
     * Commit handler for the unload kilogram column (column_qtaKg1). It looks up the row product's
     * unit and density, stores the typed value, derives the other unit and, for new operations
     * with vessel tracking, refuses litres above the row's giacenza unless the vessel is a group
     * vessel. Example: a kg product with density 1.05 and 105 typed gives qtaL = round(105 / 1.05,
     * 3) = 100.0; with giacenza 80 a toast is shown and nothing is stored.
     */
    public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza = d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        int id_vaso = d.getColumn_id();
        // Group vessels, as flagged by util.getFlagGruppoVaso, skip the stock cap below.
        boolean flg_gruppoVaso = util.getFlagGruppoVaso(id_vaso);
        String prodotto = d.getColumn_prodotto();
        String sian = "", categoria = "", um = "", error = "";
        double massa = 0;
        // An empty product leaves um as "" and massa as 0, so both units get the same figure and
        // no cap applies.
        if (prodotto.equals("")) {
        } else {
            sian = ricerca.getSianAnaProdotto(prodotto);
            categoria = ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = ricerca.getUMfromCategoriaProdotto(categoria);
            JSONArray ar = null;
            massa = 0;
            // A SIAN lookup containing #ERR leaves massa at 0, which makes the conversion below
            // one-to-one. Otherwise the density of the last array element is the one kept.
            if (sian.contains("#ERR")) {
            } else {
                JSONObject obj = null;
                ar = jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }

        double qtaKg = 0, qtaL = 0;
        // The unit is chosen from the header text of the edited column, not from the column
        // object. Any header containing "kg", in any case, is taken as kilograms, so renaming a
        // header in the FXML changes how the typed value is read.
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = (double) t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0) {
                // Densities of 99 or more are not applied, and the amount is copied unchanged.
                // Example: density 1.2 and 60 kg give 50.0 L; density 120 and 60 kg give 60 L.
                if (massa < 99) {
                    qtaL = util.MyMathRound(qtaKg / massa, 3);
                } else {
                    qtaL = qtaKg;
                }
            } else {
                qtaL = qtaKg;
            }
        } else {
            qtaL = (double) t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaKg = util.MyMathRound(qtaL * massa, 3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }
        // The cap applies only to new operations; while editing (flag_modifica), every value is
        // stored as typed. It also needs a product measured in litres, or in kg with a positive
        // density, so that qtaL is a real volume.
        if (flag_modifica == false) {
            if (GESTIONE_VASCHE == true) {
                if (flg_gruppoVaso == false) {
                    if ((um.toLowerCase().equals("kg") && massa > 0) || um.toLowerCase().equals("l")) {
                        double fr = giacenza;
                        // A value equal to giacenza is accepted. With giacenza 500, 500 passes and
                        // 500.001 is refused.
                        if (qtaL <= fr) {
                            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());
                        } else {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            toast.startToast(error, "ERRORE", "ERRORE");
                            // Returning here leaves both quantities of the row as they were before
                            // the edit.
                            return;
                        }
                    } else {
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());
                    }
                } else {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());
                }
            } else {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());
            }
        } else {
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());
        }
        // The raw value was stored first; this step fills the other unit. On a header without
        // "kg", the derived kilograms, rounded by util.RoundUpCeiling when KG_ROUNDUP is on,
        // overwrite the qtaKg that was just stored.
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else {
            if (KG_ROUNDUP == true) {
                qtaKg = util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }

    }

    /**
     * Commit handler for the unload litre column (column_qtaL1). It does the same lookup,
     * conversion and stock cap as scaricoControlloKg, but stores the typed value as litres first.
     * Example: 100 typed for a kg product with density 1.05 gives qtaKg = 105.0.
     */
    public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza = d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        int id_vaso = d.getColumn_id();
        boolean flg_gruppoVaso = util.getFlagGruppoVaso(id_vaso);
        String prodotto = d.getColumn_prodotto();
        String sian = "", categoria = "", um = "", error = "";
        double massa = 0;
        if (prodotto.equals("")) {
        } else {
            sian = ricerca.getSianAnaProdotto(prodotto);
            categoria = ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = ricerca.getUMfromCategoriaProdotto(categoria);
            JSONArray ar = null;
            massa = 0;
            if (sian.contains("#ERR")) {
            } else {
                JSONObject obj = null;
                ar = jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }

        double qtaKg = 0, qtaL = 0;
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = (double) t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaL = util.MyMathRound(qtaKg / massa, 3);
                } else {
                    qtaL = qtaKg;
                }
            } else {
                qtaL = qtaKg;
            }
        } else {
            qtaL = (double) t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaKg = util.MyMathRound(qtaL * massa, 3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }
        // Same stock cap as the kg handler: new operation, vessel tracking on, not a group vessel,
        // and a volume-measured product.
        if (flag_modifica == false) {
            if (GESTIONE_VASCHE == true) {
                if (flg_gruppoVaso == false) {
                    if ((um.toLowerCase().equals("kg") && massa > 0) || um.toLowerCase().equals("l")) {
                        double fr = giacenza;
                        if (qtaL <= fr) {
                            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
                        } else {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            toast.startToast(error, "ERRORE", "ERRORE");
                            return;
                        }
                    } else {
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
                    }
                } else {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
                }
            } else {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
            }
        } else {
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
        }
        // A litre header does not contain "kg", so this path sets qtaKg from the converted litres,
        // while qtaL keeps the value stored above.
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else {
            if (KG_ROUNDUP == true) {
                qtaKg = util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }

    }

    /**
     * Commit handler for the load litre column (column_qtavascaL2). It converts like the unload
     * handlers, but the cap is the vessel's residuo scaled by 100, and there is no group-vessel
     * exemption.
     */
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza = d.getColumn_giacenza();

        String nomeColonna = t.getTableColumn().getText();
        double residuo = d.getColumn_residuo();
        String prodotto = d.getColumn_prodotto();
        String sian = "", categoria = "", um = "", error = "";
        double massa = 0;
        if (prodotto.equals("")) {
        } else {
            sian = ricerca.getSianAnaProdotto(prodotto);
            categoria = ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = ricerca.getUMfromCategoriaProdotto(categoria);
            JSONArray ar = null;
            massa = 0;
            if (sian.contains("#ERR")) {
            } else {
                JSONObject obj = null;
                ar = jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }

        double qtaKg = 0, qtaL = 0;
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = (double) t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaL = util.MyMathRound(qtaKg / massa, 3);
                } else {
                    qtaL = qtaKg;
                }
            } else {
                qtaL = qtaKg;
            }
        } else {
            qtaL = (double) t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaKg = util.MyMathRound(qtaL * massa, 3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }
        if (flag_modifica == false) {
            if (GESTIONE_VASCHE == true) {
                if ((um.toLowerCase().equals("kg") && massa > 0) || um.toLowerCase().equals("l")) {
                    // Limit = round(residuo × 100, 3). Example: residuo 12.5 gives 1250.0, so 1250
                    // L is accepted and 1250.5 L is refused with a toast and no change to the row.
                    double fr = util.MyMathRound(residuo * 100, 3);
                    if (qtaL <= fr) {
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
                    } else {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        toast.startToast(error, "ERRORE", "ERRORE");
                        return;
                    }
                } else {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
                }
            } else {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
            }
        } else {
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
        }
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else {
            if (KG_ROUNDUP == true) {
                qtaKg = util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }

    }

    /**
     * Kilogram counterpart of caricoControlloL, on column_qtavascaKg2. The typed kilograms are
     * stored, litres are derived through the density, and for new operations with vessel tracking
     * the litres are checked against residuo × 100.
     */
    public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza = d.getColumn_giacenza();

        String nomeColonna = t.getTableColumn().getText();
        double residuo = d.getColumn_residuo();
        String prodotto = d.getColumn_prodotto();
        String sian = "", categoria = "", um = "", error = "";
        double massa = 0;
        if (prodotto.equals("")) {
        } else {
            sian = ricerca.getSianAnaProdotto(prodotto);
            categoria = ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = ricerca.getUMfromCategoriaProdotto(categoria);
            JSONArray ar = null;
            massa = 0;
            if (sian.contains("#ERR")) {
            } else {
                JSONObject obj = null;
                ar = jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }

        double qtaKg = 0, qtaL = 0;
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = (double) t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaL = util.MyMathRound(qtaKg / massa, 3);
                } else {
                    qtaL = qtaKg;
                }
            } else {
                qtaL = qtaKg;
            }
        } else {
            qtaL = (double) t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaKg = util.MyMathRound(qtaL * massa, 3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }
        if (flag_modifica == false) {
            if (GESTIONE_VASCHE == true) {
                if ((um.toLowerCase().equals("kg") && massa > 0) || um.toLowerCase().equals("l")) {
                    double fr = util.MyMathRound(residuo * 100, 3);
                    if (qtaL <= fr) {
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());
                    } else {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        toast.startToast(error, "ERRORE", "ERRORE");
                        return;
                    }
                } else {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());
                }
            } else {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());
            }
        } else {
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());
        }
        // A "kg" header sets only the derived litres. qtaKg keeps the raw typed value stored
        // above, so KG_ROUNDUP never changes typed kilograms.
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else {
            if (KG_ROUNDUP == true) {
                qtaKg = util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }

    }

    /**
     * Deletes the operation selected in table_operazioni through elimina, then unlocks the product
     * field, clears the form and reloads the list. With no selection nothing happens; exceptions
     * are discarded, so only the messages elimina itself shows reach the user.
     */
    @FXML
    void btnEliminaMovimento(ActionEvent event) {
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper == null) {
        } else {
            try {
                int id_delete = oper.getColumn_id();
                // elimina's result is not checked, so the form is reset and the list reloaded even
                // when the user cancels its confirmation dialog.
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
     * Opens doc/manuale_cert.pdf under the working directory with the desktop's default viewer,
     * only when java.awt.Desktop is supported.
     */
    @FXML
    private void btnInfoAction(ActionEvent event) {
        // The open runs on a new thread so the FX thread is not held while the desktop launches
        // the viewer.
        new Thread(() -> {
        try {
            if (Desktop.isDesktopSupported()) {
                // The value from util.getPathSO is used as the separator between the working
                // directory, "doc" and the file name.
                String br = util.getPathSO();
                String workingDir = System.getProperty("user.dir");
                String pathToSave = workingDir + br + "doc" + br + "manuale_cert.pdf";
                File myFile = new File(pathToSave);
                Desktop.getDesktop().open(myFile);
            }
        } catch (Exception ex) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
        }).start();
    }

    /**
     * Starts a blank operation: unlocks the product field, hides the SIAN widgets, empties both
     * vessel lists and reloads the operation list. resetta also clears flag_modifica and
     * idRowSelected, so the next save inserts a new operation instead of replacing one.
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
     * Opens the modal search for FG operations. An empty result restores the default list, an
     * #ERR: result is shown as an error, and any other result replaces the rows of
     * table_operazioni. The form is cleared afterwards, except when a returned row fails to parse.
     */
    @FXML
    void btnRicercaOperazione(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Ricerca");
            Scene scene = new Scene(loader.load());
            // The stylesheet follows the layout name in element 1 of util.checkLayout(); a name
            // matching none of the three branches adds no stylesheet.
            List<String> check = util.checkLayout();
            String layout = check.get(1).trim();
            if (layout.equals("Layout Default") || check.equals("")) {
                scene.getStylesheets().add(GLOBAL_themeDefault);
            } else {
                if (layout.equals("Layout Chiaro")) {
                    scene.getStylesheets().add(GLOBAL_themeLight);
                } else if (layout.equals("Layout Scuro")) {
                    scene.getStylesheets().add(GLOBAL_themeDark);
                }
            }
            stage.setScene(scene);
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/search.png")));
            RicercaStampaOperazioneController controller = (RicercaStampaOperazioneController) loader.getController();
            controller.setOperazione("FG");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            // showAndWait blocks until the dialog closes, so getResult reads the final choice.
            stage.showAndWait();
            String resultJSON = controller.getResult();
            // An empty result brings back the standard list from refreshLista.
            if (resultJSON.equals("")) {
                refreshLista();
            } else {
                String r = "";
                if (!resultJSON.startsWith("#ERR:")) {
                    lista_operazioni.clear();
                    JSONObject rec = null;
                    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(resultJSON);
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            rec = arrayJson.getJSONObject(i);
                            // Stored dates are year-month-day and are shown day-month-year. A row
                            // that fails to parse shows an error and stops the fill; rows already
                            // added stay in lista_operazioni.
                            String currentDate = util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                            lista_operazioni.add(new ColumnTableOperazioniCantina(false, rec.getInt("id"), currentDate, rec.getString("cod_oper"), rec.getDouble("qta"), rec.getString("cod_tipo_vino"), rec.getInt("progressivo")));
                        } catch (JSONException | ParseException ex) {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }
                    }
                    table_operazioni.setItems(lista_operazioni);
                } else {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));
                }
            }
            clearCampi();
            resetta();
        } catch (IOException | JSONException ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Runs salva. Exceptions from it are logged rather than shown to the user.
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
     * Loads the selected operation for editing. It locks the product field, clears the form and
     * reloads the list, then modifica fills both tables and sets flag_modifica. resetta zeroes
     * idRowSelected, which is why the id is assigned after it.
     */
    @FXML
    void modificaMovimentazione(ActionEvent event) {
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper == null) {
        } else {
            try {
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
     * Reloads the FG operation list from ricerca, passing WBS_SHOW_LISTE_OPERAZIONI negated (30
     * becomes -30). The returned list is a new object, so table_operazioni is rebound to it; the
     * old list is cleared first.
     */
    public void refreshLista() throws JSONException {
        lista_operazioni.clear();
        lista_operazioni = ricerca.refreshListaOperazioni("FG", -(WBS_SHOW_LISTE_OPERAZIONI));
        table_operazioni.setItems(lista_operazioni);
    }

    /**
     * Shows the documents linked to the selected operation, read from c_movimenti_mx, one per line
     * as sigla, serie/numero and the date in day-month-year. Example: serie 1 and numero 25 appear
     * as "1/25" after the sigla.
     */
    @FXML
    void btnCheckMexalDoc(ActionEvent event) {
        try {
            ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
            if (oper == null) {
            } else {
                List<String> strSQL = new ArrayList<>();
                List<String> tipoSQL = new ArrayList<>();
                List<Boolean> lastID = new ArrayList<>();
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);
                // The lookup is by operation id, so it finds the link rows that insert_update
                // wrote for this operation from docsMX.
                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper=" + oper.getColumn_id());
                tipoSQL.add("select");
                String strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                JSONObject rec = null;
                // Server requests are a command name and its JSON payload joined by "#@"; a reply
                // containing "#ERR:" is error text, not JSON.
                String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction" + "#@" + strJson);
                if (!data_select.contains("#ERR:")) {
                    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                    List<String> stringa = new ArrayList<>();
                    for (int i = 0; i < arrayJson.length(); i++) {
                        rec = arrayJson.getJSONObject(i);
                        stringa.add(rec.getString("mx_doc_sigla") + " " + rec.getInt("mx_doc_ser") + "/" + rec.getInt("mx_doc_num") + " " + util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data")) + "\n");
                    }
                    // List.toString wraps the entries in brackets and separates them with ", ".
                    // Removing "[", "]" and "," leaves one entry per line, because every entry
                    // already ends in a newline.
                    util.alertWindow(Alert.AlertType.INFORMATION, "INFORMAZIONE", "Documenti collegati su Mexal", stringa.toString().replace("[", "").replace("]", "").replace(",", "").trim());
                } else {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                }
            }
        } catch (JSONException | ParseException e) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }
    }

    /**
     * Adds an unload row. A modal product search comes first, then, for volume-tracked products, a
     * vessel search. A product without volume tracking gets a single product-level row whose
     * giacenza is the litri of the last row from ricerca.giacenzaVino.
     */
    @FXML
    void btnAggiungi1(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Prodotto");
            stage.setScene(new Scene(loader.load()));
            SearchProdottoPool controller = (SearchProdottoPool) loader.getController();
            HashMap lis = util.getParameters();
            // This local shadows the field and is read again from the parameters on every press.
            boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
            String rt = "";
            if (GESTIONE_VASCHE == true) {
                rt = ">0";
            }
            // The search receives SQL fragments: physical state 1 and the listed category codes,
            // compared after a CAST to unsigned. With tracking, ">0" is passed as the third
            // argument.
            controller.setSearch("", " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) " + "AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=4)"
                    + " OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) "
                    + "OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) "
                    + "OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=23) "
                    + "OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21)) ", rt);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            String prodotto = controller.getCodice();
            String descrd = controller.getDesString();
            String attocert = controller.getAttoCert();
            String annoProduzione = controller.getAnno();
            Double capacita = controller.getCapacita();
            String idNothing = controller.getID();
            stage.close();
            // An empty code means the dialog closed without a choice, so nothing is added.
            if (prodotto.equals("")) {
            } else {
                String sian = ricerca.getSianAnaProdotto(prodotto);
                String categoria = ricerca.getCategoriaProdottofromProdotto(prodotto);
                String um = ricerca.getUMfromCategoriaProdotto(categoria);

                double massa = 0;
                if (prodotto.equals("")) {
                } else {
                    JSONArray ar = null;

                    if (sian.contains("#ERR")) {
                    } else {
                        JSONObject obj = null;
                        ar = jsonUtil.strJsonToJSONArray(sian);
                        for (int i = 0; i < ar.length(); i++) {
                            obj = ar.getJSONObject(i);
                            massa = obj.getDouble("sian_massa_volumica");
                        }
                    }
                }
                // A vessel is chosen only when the amount can be a volume: unit L, or unit kg with
                // a positive density.
                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                    loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene(loader.load()));
                    SearchVasca controller2 = (SearchVasca) loader.getController();
                    if (GESTIONE_VASCHE == true) {
                        // With tracking, only vessels holding this product with positive stock are
                        // offered, one per vessel code. Without tracking, every vessel code is
                        // offered.
                        controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='" + prodotto + "' GROUP BY codice_vaso ");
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

                    if (codice.equals("")) {
                    } else {
                        // A vessel code may appear only once in lista_1, and a second pick only
                        // shows a toast. Product-level rows below have no such check, so repeated
                        // presses add more of them.
                        int s = 0;
                        for (int i = 0; i < lista_1.size(); i++) {
                            if (lista_1.get(i).getColumn_codiceVasca().equals(codice)) {
                                s++;
                            }
                        }
                        if (s == 0) {
                            // New rows start at 0 litres and 0 kg with invio true. giacenza and
                            // residuo come from the vessel search, whose capacity replaces the one
                            // from the product search.
                            lista_1.add(new ColumnTablePoolCompleta(idd, prodotto, descrd, codice, descr, giacenza, residuo, "", "", "", "", null, util.MyMathRound(0, 3), util.MyMathRound(0, 3), true, "", "", null, null, "", "", "", 0.0, "", "", "", "", "0.0", "0.0", "", "", "", capacita));
                        } else {
                            toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }
                    }
                } else {
                    double giacenza = 0;
                    // Only the last row's litri is kept as the product-level stock; a JSON error
                    // on a row is shown and the loop goes on.
                    JSONArray arrayJson = ricerca.giacenzaVino(prodotto, "", "");
                    JSONObject rec = null;
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            rec = arrayJson.getJSONObject(i);
                            giacenza = rec.getDouble("litri");
                        } catch (JSONException ex) {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        }
                    }
                    lista_1.add(new ColumnTablePoolCompleta(0, prodotto, "", "", "", giacenza, 0, "", "", "", "", null, util.MyMathRound(0, 3), util.MyMathRound(0, 3), false, "", "", null, null, "", "", "", 0.0, "", "", "", "", "0.0", "0.0", "", "", "", 0.0));
                }

            }
        } catch (IOException | URISyntaxException | JSONException e) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    /**
     * Removes the selected unload row; with no selection the index is -1 and nothing happens.
     * table_vasca1 shows lista_1 itself, so the refresh only redraws.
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
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    /**
     * Adds a load vessel for the product in editText_prodotto2. Source vessels that this operation
     * empties completely are made selectable as targets, even though their stock is still above
     * zero, by adding their ids to the filter.
     */
    @FXML
    void btnAggiungi2(ActionEvent event) {
        try {
            List<Integer> id_vasca = new ArrayList<>();
            // A vessel counts as emptied only when its giacenza equals its qtaL exactly: giacenza
            // 500 with qtaL 500 adds its id, qtaL 499.999 does not.
            for (int i = 0; i < lista_1.size(); i++) {
                double val = lista_1.get(i).getColumn_giacenza();
                double val2 = lista_1.get(i).getColumn_qtaL();
                if (val == val2) {
                    id_vasca.add(lista_1.get(i).getColumn_id());
                }
            }
            HashMap map = util.getParameters();
            boolean GESTIONE_VASCHE = (boolean) map.get("GESTIONE_VASCHE");
            String prodotto = editText_prodotto2.getText().trim();

            String sian = ricerca.getSianAnaProdotto(prodotto);
            String categoria = ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um = ricerca.getUMfromCategoriaProdotto(categoria);
            JSONArray ar = null;
            double massa = 0;
            // With no target product nothing is searched or added; the lookups above still run
            // with the empty code.
            if (prodotto.equals("")) {
            } else {
                if (sian.contains("#ERR")) {
                } else {
                    JSONObject obj = null;
                    ar = jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) {
                        obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");
                    }
                }
                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene(loader.load()));
                    SearchVasca controller2 = (SearchVasca) loader.getController();
                    if (GESTIONE_VASCHE == true) {
                        // Example: emptied vessels 7 and 12 give " WHERE giacenza=0  OR id=7  OR
                        // id=12  GROUP BY codice_vaso".
                        String src = " WHERE giacenza=0 ";
                        for (int i = 0; i < id_vasca.size(); i++) {
                            src += " OR id=" + id_vasca.get(i) + " ";
                        }
                        src += " GROUP BY codice_vaso";
                        // The second filter offers vessels with residue left that either hold this
                        // product and are not groups, or are group vessels of any product.
                        controller2.setSearch(src, " WHERE (residuo>0 AND cod_tipo_vino='" + prodotto + "' AND flg_gruppo='0') OR (residuo>0 AND flg_gruppo='1') GROUP BY codice_vaso ");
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
                    if (codice.equals("")) {
                    } else {
                        int s = 0;
                        for (int i = 0; i < lista_2.size(); i++) {
                            if (lista_2.get(i).getColumn_codiceVasca().equals(codice)) {
                                s++;
                            }
                        }
                        // Load rows start with zero quantities and invio true. A vessel code
                        // already in lista_2 is refused with a toast, as in btnAggiungi1.
                        if (s == 0) {
                            lista_2.add(new ColumnTablePoolCompleta(id, prodotto, "", codice, descr, giacenza, residuo, "", "", "", "", null, util.MyMathRound(0, 3), util.MyMathRound(0, 3), true, "", "", null, null, "", "", "", 0.0, "", "", "", "", "", "", "", "", "", capacita));
                        } else {
                            toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }
                    }
                } else {
                    double giacenza = 0;
                    JSONArray arrayJson = ricerca.giacenzaVino(prodotto, "", "");
                    JSONObject rec = null;
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            rec = arrayJson.getJSONObject(i);
                            giacenza = rec.getDouble("litri");
                        } catch (JSONException ex) {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        }
                    }
                    // Products without volume tracking get a product-level row with id 0 and the
                    // product's stock from the last giacenzaVino row.
                    lista_2.add(new ColumnTablePoolCompleta(0, prodotto, "", "", "", giacenza, 0, "", "", "", "", null, util.MyMathRound(0, 3), util.MyMathRound(0, 3), true, "", "", null, null, "", "", "", 0.0, "", "", "", "", "", "", "", "", "", 0.0));
                }
            }
        } catch (IOException | URISyntaxException | JSONException e) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }

    }

    /**
     * Removes the selected load row; an index of -1 means no selection, and nothing happens.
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
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    /**
     * Runs once after injection. It reads the parameters, binds every column by property name,
     * resets the form, installs editing cells and commit handlers, fills the sugar list and binds
     * the tables last. Any exception shows a single error and skips the rest of the setup, so a
     * missing parameter leaves later columns without handlers.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            HashMap lis = util.getParameters();
            // These casts throw if a parameter is missing or of another type, which jumps to the
            // catch at the end.
            GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
            KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
            WBS_SHOW_LISTE_OPERAZIONI = (Integer) lis.get("WBS_SHOW_LISTE_OPERAZIONI");
            // PropertyValueFactory resolves these names against the row class by reflection; a
            // name with no matching property or getter leaves the column empty.
            checked.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Boolean>("checked"));
            column_id.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Integer>("column_id"));
            column_data.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_data"));
            column_operazione.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_operazione"));
            column_codicetipovino.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_codicetipovino"));
            column_qta.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Double>("column_qta"));
            column_progressivo.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Integer>("column_progressivo"));
            checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
                @Override
                public TableCell<ColumnTableOperazioniCantina, Boolean> call(TableColumn<ColumnTableOperazioniCantina, Boolean> column) {
                    return new CheckBoxTableCell<>();
                }
            });
            column_capacita1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_capacita"));
            column_capacita2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_capacita"));

            column_invio1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));
            column_idvasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
            column_codicevasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
            column_descrvasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_descrVasca"));
            column_giacenzavasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_giacenza"));
            // column_capacitavasca1 is fed from column_residuo, so in table 1 this column shows
            // the residue.
            column_capacitavasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_residuo"));
            column_prodotto1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodotto"));
            column_prodottodescr1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottodescr"));
            column_titoloalcolpot1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcolpot"));
            column_titoloalcoleff1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoleff"));
            column_qtaKg1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
            column_qtaL1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL"));
            column_altrevarieta1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_altrevarieta"));
            column_titoloalcoltot1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoltot"));
            column_invio2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));
            column_idvasca2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
            column_codicevasca2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
            column_descrizionevasca2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_descrVasca"));
            column_giacenzavasca2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_giacenza"));
            column_residuovasca2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_residuo"));
            column_qtavascaKg2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
            column_qtavascaL2.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL"));
            editText_prodotto2.setEditable(true);
            // resetta runs here, before lista_1 and lista_2 are bound to the tables, so it clears
            // both the lists and the tables' own items.
            clearCampi();
            refreshLista();
            flag_modifica = false;
            resetta();
            // Without vessel tracking, the stock and residue columns are hidden; the caps that use
            // those values are skipped in that mode.
            if (GESTIONE_VASCHE == false) {
                column_giacenzavasca1.setVisible(false);
                column_giacenzavasca2.setVisible(false);
                column_residuovasca2.setVisible(false);
                column_capacitavasca1.setVisible(false);
            }
            // One factory per cell kind, each returning a new cell on every call, since a
            // TableView asks for many cells.
            Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> invioflag
                    = new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
                @Override
                public TableCell call(TableColumn column) {
                    return new EditingCellBoolean();
                }
            };
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> scarico
                    = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                @Override
                public TableCell call(TableColumn column) {
                    return new EditingCellDoubleScarico3("");
                }
            };
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> carico
                    = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                @Override
                public TableCell call(TableColumn column) {
                    return new EditingCellDoubleCarico3("");
                }
            };
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> cellDoubleString
                    = new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                @Override
                public TableCell call(TableColumn column) {
                    return new EditingCellDoubleString();
                }
            };
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> cellDouble
                    = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                @Override
                public TableCell call(TableColumn column) {
                    return new EditingCellDoublePoolCompleta();
                }
            };
            Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> cellFactory_cmbx_tenorezucchero
                    = new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new ComboBoxCell(lista_cmbx_tenorezucchero);
                }
            };
            column_invio1.setCellFactory(invioflag);
            // Writes the checkbox state into the row; insert_update turns it into flg_invio 1 or 0
            // for tank movements.
            column_invio1.setOnEditCommit((CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow()).setColumn_invio((boolean) t.getNewValue());
            });
            column_qtaKg1.setCellFactory(scarico);
            // Unload quantity commits go through the conversion and stock cap. Any exception there
            // is discarded, so the row keeps whatever the handler set before the failure.
            column_qtaKg1.setOnEditCommit((CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
                try {
                    scaricoControlloKg(t);

                } catch (Exception e) {
                }
            });
            column_qtaL1.setCellFactory(scarico);
            column_qtaL1.setOnEditCommit((CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
                try {
                    scaricoControlloL(t);

                } catch (Exception e) {
                }
            });
            // The alcohol and variety columns store the typed text as is; insert_update copies
            // these values into each unload movement.
            column_titoloalcolpot1.setCellFactory(cellDoubleString);
            column_titoloalcolpot1.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {

                    t.getTableView().getItems().get(
                            t.getTablePosition().getRow()).setColumn_titoloalcolpot(t.getNewValue());
                }
            });
            column_titoloalcoleff1.setCellFactory(cellDoubleString);
            column_titoloalcoleff1.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {

                    t.getTableView().getItems().get(
                            t.getTablePosition().getRow()).setColumn_titoloalcoleff(t.getNewValue());
                }
            });
            column_altrevarieta1.setCellFactory(cellDoubleString);
            column_altrevarieta1.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {

                    t.getTableView().getItems().get(
                            t.getTablePosition().getRow()).setColumn_altrevarieta(t.getNewValue());
                }
            });
            column_titoloalcoltot1.setCellFactory(cellDoubleString);
            column_titoloalcoltot1.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {

                    t.getTableView().getItems().get(
                            t.getTablePosition().getRow()).setColumn_titoloalcoltot(t.getNewValue());
                }
            });
            column_invio2.setCellFactory(invioflag);
            column_invio2.setOnEditCommit((CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow()).setColumn_invio((boolean) t.getNewValue());
            });

            // Load quantity commits go through the carico checks, which cap by residue instead of
            // stock.
            column_qtavascaKg2.setCellFactory(carico);
            column_qtavascaKg2.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        caricoControlloKg(t);

                    } catch (Exception e) {
                    }
                }
            });
            column_qtavascaL2.setCellFactory(carico);
            column_qtavascaL2.setOnEditCommit((CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
                try {
                    caricoControlloL(t);

                } catch (Exception e) {
                }
            });

            // The sugar list is filled before cmbx_tenorezucchero2 is bound to it below.
            riempiTenoreZucchero();

            // Today is the default date, as in resetta, and notes are limited to 250 characters.
            dtp_data.setValue(LocalDate.now());
            Utility.addTextLimiter(note, 250);
            // typing the first character opens the product search
            editText_prodotto2.textProperty().addListener((ChangeListener) (ObservableValue observable, Object oldValue, Object newValue) -> {
                try {
                    if (newValue.equals("")) {
                    } else {
                        // Only a one-character text opens the search. Further typing does not
                        // reopen it, and neither does the setText below with a full code;
                        // setText("") is ignored by the empty check above.
                        if (((String) newValue).length() == 1) {
                            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                            Stage stage = new Stage();
                            stage.setMaximized(false);
                            stage.setTitle("Prodotto");
                            stage.setScene(new Scene(loader.load()));
                            SearchProdottoPool controller = (SearchProdottoPool) loader.getController();
                            String rt = "";
                            // The target product search is restricted to category code 29 and gets
                            // no third filter.
                            controller.setSearch("", " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=29)) ", rt);
                            stage.initModality(Modality.APPLICATION_MODAL);
                            stage.setResizable(false);
                            stage.showAndWait();
                            String codice = controller.getCodice();
                            String descr = controller.getDesString();
                            String attocert = controller.getAttoCert();
                            String statoFisico = controller.getStatoFisico();
                            String annoProduzione = controller.getAnno();
                            Double capacita = controller.getCapacita();
                            String idNothing = controller.getID();
                            // No choice clears the field and keeps it editable. A choice fills the
                            // code and description and locks the field, which btnNuovaOperazione
                            // or a successful save unlock again.
                            if (codice.equals("")) {
                                editText_prodotto2.setText("");
                                editText_prodotto2.setEditable(true);
                                editText_prodottodescrizione2.setText("");
                            } else {
                                editText_prodotto2.setText(codice);
                                editText_prodotto2.setEditable(false);
                                editText_prodottodescrizione2.setText(descr);
                            }
                            stage.close();
                        }
                    }
                } catch (Exception ex) {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                }
            });

            // The tables are bound only here, after resetta, so lista_1 and lista_2 are the lists
            // that all later code edits.
            table_vasca1.setItems(lista_1);
            table_vasca2.setItems(lista_2);
            cmbx_tenorezucchero2.setItems(lista_cmbx_tenorezucchero);
        } catch (Exception ex) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Hides the SIAN id widgets and sets check_idSian to "0", meaning no SIAN id, so insert_update
     * adds no SIAN update row.
     */
    public void clearCampi() {
        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        check_idSian.setText("0");
        check_idSian.setSelected(false);

    }

    /**
     * Loads code/description pairs from sian_t_tenore_zuccheri through the server, after the null
     * first entry. A #ERR: reply or a row that fails to parse shows an error and leaves the
     * entries read so far.
     */
    private void riempiTenoreZucchero() throws JSONException {
        lista_cmbx_tenorezucchero.clear();
        lista_cmbx_tenorezucchero.add(null);
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        lastID.add(false);
        JSONObject rec = null;
        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_tenore_zuccheri ");
        String str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction" + "#@" + str);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    rec = arrayJson.getJSONObject(i);
                    lista_cmbx_tenorezucchero.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
                } catch (JSONException ex) {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }
            }
        } else {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

    /**
     * Saves the form. It sums the quantities and validates both sides, asks about date changes
     * when editing, and then, only if the server status is STARTED, creates the unload and load
     * documents and calls insert_update. A document error, an article-check error or a failed
     * insert_update deletes every document already in docsMX, so no document is left for an
     * operation that was not written.
     */
    public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {
        controlIfChangeDate = false;
        String prodotto1 = "", prodotto2 = "", prodotto3 = "", prodotto4 = "", titoloalcoltot1 = "", titoloalcolpot1 = "",
                titoloalcoleff1 = "", num_prot1 = "", ente_cert1 = "", data_ido1 = "", tenore_zucchero1 = "",
                tenore_zucchero3 = "", titoloalcoltot2 = "", titoloalcoltot3 = "", titoloalcolpot2 = "",
                titoloalcolpot4 = "", titoloalcoleff2 = "", tenore_zucchero2 = "", montegradi = "", perc_igp1 = "", perc_igp2 = "",
                perc_igp3 = "", note = "", data_operazione = "", temp_double = "";
        double qtaL1 = 0, qtaKg2 = 0, qtaL2 = 0, qtaKg1 = 0, qtaL3 = 0, qtaKg3 = 0;
        String invio_sian_oper = "", altre_varieta2 = "", num_doc_giust = "", data_doc_giust = "";
        prodotto2 = editText_prodotto2.getText().trim();
        note = this.note.getText().trim();

        titoloalcoltot2 = editText_titolo_alcol_tot2.getText().trim();

        titoloalcoleff2 = editText_titolo_alcol_eff2.getText().trim();
        altre_varieta2 = editText_altrevarieta2.getText().trim();
        CodiceDescrizione er = cmbx_tenorezucchero2.getSelectionModel().getSelectedItem();
        if (er != null) {
            tenore_zucchero2 = er.getCodice();
        }

        // Example: load rows of 300 L and 200 L give qtaL2 = 500. Only the load totals go into a
        // document; all four totals go to insert_update.
        for (int i = 0; i < lista_1.size(); i++) {
            qtaKg1 += lista_1.get(i).getColumn_qtaKg();
            qtaL1 += lista_1.get(i).getColumn_qtaL();
        }
        for (int i = 0; i < lista_2.size(); i++) {
            qtaKg2 += lista_2.get(i).getColumn_qtaKg();
            qtaL2 += lista_2.get(i).getColumn_qtaL();
        }
        // A cleared date picker leaves data_operazione empty; it is passed on unchanged.
        LocalDate dat = dtp_data.getValue();
        if (dat != null) {
            data_operazione = dat.toString();
        }
        // Room for 20 messages. Each failed check writes to the next free slot, so slot 0 is
        // non-null exactly when at least one check failed.
        String[] campi_vuoti = new String[20];
        int count = 0;
        for (int i = 0; i < lista_1.size(); i++) {
            prodotto1 = lista_1.get(i).getColumn_prodotto();
            if (prodotto1.equals("")) {
                campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante ";
                count++;
            } else {
                String sian = ricerca.getSianAnaProdotto(prodotto1);
                JSONArray ret = jsonUtil.strJsonToJSONArray(sian);
                JSONObject obj = null;
                String stato_fisico = "";
                String atto_certificato = "";
                String classificazione = "";
                String pratica_enologica = "";
                // For each field, only the value from the last element of the SIAN array is kept.
                for (int k = 0; k < ret.length(); k++) {
                    obj = ret.getJSONObject(k);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    atto_certificato = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                }

                titoloalcolpot1 = lista_1.get(i).getColumn_titoloalcolpot();
                titoloalcoleff1 = lista_1.get(i).getColumn_titoloalcoleff();
                if (classificazione.equals("")) {
                    campi_vuoti[count] = "(Classificazione Scarico) Campo bloccante";
                    count++;
                }
                if (atto_certificato.equals("")) {
                    campi_vuoti[count] = "(Atto/Certificato Scarico) Campo bloccante";
                    count++;
                }
                // Unload products must have physical state code "1", the same code the unload
                // product search filters on.
                if (!stato_fisico.equals("1")) {
                    campi_vuoti[count] = "(StatoFisico Scarico) Campo bloccante";
                    count++;
                }
                if (pratica_enologica.equals("")) {
                    campi_vuoti[count] = "(Prodotto Scarico) Pratica Enologica Campo bloccante";
                    count++;
                }
            }
        }
        // The target product gets the same state, practice and classification checks, but not the
        // act/certificate check.
        if (prodotto2.equals("")) {
            campi_vuoti[count] = "(Prodotto Carico) Campo bloccante ";
            count++;
        } else {
            String sian = ricerca.getSianAnaProdotto(prodotto2);
            JSONArray ret = jsonUtil.strJsonToJSONArray(sian);
            JSONObject obj = null;
            String stato_fisico = "";
            String pratica_enologica = "";
            String classificazione = "";
            for (int i = 0; i < ret.length(); i++) {
                obj = ret.getJSONObject(i);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                pratica_enologica = obj.getString("sian_pratiche_eno");
                classificazione = obj.getString("sian_classificazione");
            }
            if (!stato_fisico.equals("1")) {
                campi_vuoti[count] = "(Prodotto carico) Stato Fisico Campo bloccante";
                count++;
            }
            if (pratica_enologica.equals("")) {
                campi_vuoti[count] = "(Prodotto carico) Pratica Enologica Campo bloccante";
                count++;
            }
            if (classificazione.equals("")) {
                campi_vuoti[count] = "(Prodotto carico) Classificazione Campo bloccante";
                count++;
            }
        }
        HashMap lis = util.getParameters();
        String MEXAL_COLLEGAMENTO = lis.get("MEXAL_COLLEGAMENTO").toString();
        String MEXAL_COLLEGAMENTO_PRODOTTO_CONF = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String MEXAL_PRODUZIONE = lis.get("MEXAL_PRODUZIONE").toString();
        // When editing, an operation whose SIAN box is unticked and whose date differs from the
        // stored one asks for the word PROCEDI. Confirming sets controlIfChangeDate, so
        // insert_update clears the SIAN id; declining does not stop the save.
        if (flag_modifica == true) {
            boolean trap = check_idSian.isSelected();
            boolean dater = util.checkIFSameDate(idRowSelected, data_operazione);
            if (!(trap == true || dater == true)) {
                TextInputDialog dialogim = new TextInputDialog("");
                dialogim.setTitle("SICUREZZA");
                dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                dialogim.setContentText("Password (PROCEDI):");
                Optional<String> resultim = dialogim.showAndWait();
                if (resultim.isPresent() && resultim.get().trim().trim().equals("PROCEDI")) {
                    controlIfChangeDate = true;
                }
            }
        }
        // Any message blocks the save, and all messages are shown together.
        if (campi_vuoti[0] != null) {
            StringBuilder builder = new StringBuilder();
            for (String s : campi_vuoti) {
                if (s != null) {
                    builder.append(s + "\r\n");
                }
            }
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
        } else {
            String ret = "";
            String resulT = "";
            docsMX = new ArrayList<>();
            List<String> prodotto = new ArrayList<>();
            List<Double> qta = new ArrayList<>();
            List<String> lotto = new ArrayList<>();
            List<Double> lotto_qta = new ArrayList<>();
            // Everything below needs the server's mdsZAPPER status to be STARTED; otherwise an
            // error is shown and nothing is written.
            String shakeron = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "mdsZAPPER#@STATUS");
            //MEXAL
            if (shakeron.equals("STARTED")) {
                //SCARICO
                prodotto.clear();
                qta.clear();
                lotto.clear();
                lotto_qta.clear();
                // Adds one document line for each unload row whose article check returns a
                // positive number. Rows that return 0 are left out of the document but still saved
                // by insert_update.
                for (ColumnTablePoolCompleta liss : lista_1) {
                    String categoria = ricerca.getCategoriaProdottofromProdotto(liss.getColumn_prodotto());
                    String um = ricerca.getUMfromCategoriaProdotto(categoria);
                    // Volume-tracked products, meaning unit L or unit kg with a positive density,
                    // send litres; all others send kilograms.
                    Double massa = ricerca.getMassaFromProdottoReturn(liss.getColumn_prodotto());
                    resulT = sk1Comm.checkArtMexal(liss.getColumn_prodotto());
                    if (resulT.contains("#ERR:")) {
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT);
                        return;
                    } else {
                        int collegato = Integer.parseInt(resulT);
                        if (collegato > 0) {
                            String h = "";
                            if ((massa > 0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
                                prodotto.add(liss.getColumn_prodotto());
                                qta.add(liss.getColumn_qtaL());
                                lotto.add("");
                                lotto_qta.add(0D);
                            } else {
                                prodotto.add(liss.getColumn_prodotto());
                                qta.add(liss.getColumn_qtaKg());
                                lotto.add("");
                                lotto_qta.add(0D);
                            }
                        }
                    }

                }
                // No unload document is created when no line qualified.
                if (prodotto.size() > 0) {
                    // SLCLCreate builds the unload document ("SL", "SCA") for the operation date.
                    // idRowSelected is passed along and is 0 for new operations.
                    ret = sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "FRGS", lotto, lotto_qta, idRowSelected);
                    if (ret.contains("#ERR")) {
                        //DELETE DOCUMENTO
                        for (int i = 0; i < docsMX.size(); i++) {
                            String[] si = new String[1];
                            int[] se = new int[1];
                            int[] nu = new int[1];
                            String[] da = new String[1];
                            String[] cl = new String[1];
                            // Each key is split on '|'. Parts 1 and 2 are decimals floored to int
                            // ("3.0" gives 3), and part 3 is an eight-digit date rebuilt as
                            // year-month-day from substrings 0-4, 4-6 and 6-8.
                            String h[] = docsMX.get(i).split("\\|");
                            si[0] = h[0];
                            se[0] = (int) Math.floor(Double.parseDouble(h[1]));
                            nu[0] = (int) Math.floor(Double.parseDouble(h[2]));
                            String anno = h[3].substring(0, 4);
                            String mese = h[3].substring(4, 6);
                            String gg = h[3].substring(6, 8);
                            da[0] = anno + "-" + mese + "-" + gg;
                            cl[0] = "";
                            sk1Comm.deleteDocMexal(si, se, nu, da, cl);
                        }
                        // A message containing "Documento" gets an extra hint: close the document
                        // left open and confirm the operation again.
                        if (ret.contains("Documento")) {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \n" + "Chiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                            return;
                        } else {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                            return;
                        }
                    } else {
                        docsMX.add(ret);
                    }
                }

                //CARICO
                prodotto.clear();
                qta.clear();
                lotto.clear();
                lotto_qta.clear();
                // The load side uses the single target product with the summed load quantities.
                String categoria = ricerca.getCategoriaProdottofromProdotto(prodotto2);
                String um = ricerca.getUMfromCategoriaProdotto(categoria);
                Double massa = ricerca.getMassaFromProdottoReturn(prodotto2);
                resulT = sk1Comm.checkArtMexal(prodotto2);
                if (resulT.contains("#ERR:")) {
                    // An article-check error here can come after the unload document was created,
                    // so docsMX is rolled back before returning.
                    for (int i = 0; i < docsMX.size(); i++) {
                        String[] h = docsMX.get(i).split("\\|");
                        sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                                new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
                    }
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT);
                    return;
                } else {
                    int collegato = Integer.parseInt(resulT);
                    if (collegato > 0) {
                        String h = "";
                        if ((massa > 0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
                            prodotto.add(prodotto2);
                            qta.add(qtaL2);
                            lotto.add("");
                            lotto_qta.add(0D);
                        } else {
                            prodotto.add(prodotto2);
                            qta.add(qtaKg2);
                            lotto.add("");
                            lotto_qta.add(0D);
                        }
                    }
                }
                if (prodotto.size() > 0) {
                    // Load document ("CL", "CAR"); on error, both this step and any earlier unload
                    // document are handled by the rollback loop below.
                    ret = sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "CL", "CAR", "FRGS", lotto, lotto_qta, idRowSelected);
                    if (ret.contains("#ERR")) {
                        //DELETE DOCUMENTO
                        for (int i = 0; i < docsMX.size(); i++) {
                            String[] si = new String[1];
                            int[] se = new int[1];
                            int[] nu = new int[1];
                            String[] da = new String[1];
                            String[] cl = new String[1];
                            String h[] = docsMX.get(i).split("\\|");
                            si[0] = h[0];
                            se[0] = (int) Math.floor(Double.parseDouble(h[1]));
                            nu[0] = (int) Math.floor(Double.parseDouble(h[2]));
                            String anno = h[3].substring(0, 4);
                            String mese = h[3].substring(4, 6);
                            String gg = h[3].substring(6, 8);
                            da[0] = anno + "-" + mese + "-" + gg;
                            cl[0] = "";
                            sk1Comm.deleteDocMexal(si, se, nu, da, cl);
                        }
                        if (ret.contains("Documento")) {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \n" + "Chiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                            return;
                        } else {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                            return;
                        }
                    } else {
                        docsMX.add(ret);
                    }
                }
                // insert_update returns false when the batched write reports #ERR:. The documents
                // already exist at that point, so they are deleted to match.
                if (!insert_update(data_operazione, prodotto2, qtaKg1, qtaL1, qtaKg2, qtaL2, titoloalcoltot2, titoloalcoleff2, altre_varieta2, note, tenore_zucchero2)) {
                    for (int i = 0; i < docsMX.size(); i++) {
                        String[] h = docsMX.get(i).split("\\|");
                        sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                                new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
                    }
                }
            } else {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
            }
        }
    }

    /**
     * Clears the form to a new-operation state: text fields, date set to today, both vessel lists,
     * sugar choice on the null first entry, idRowSelected 0 and flag_modifica false. It neither
     * unlocks the product field nor hides the SIAN widgets; callers pair it with setEditable and
     * clearCampi.
     */
    public void resetta() {
        note.setText("");
        // Setting the product text to "" fires the search listener, which ignores empty text.
        editText_prodotto2.setText("");
        editText_prodottodescrizione2.setText("");
        editText_titolo_alcol_tot2.setText("");
        editText_titolo_alcol_eff2.setText("");
        editText_altrevarieta2.setText("");
        flag_modifica = false;
        dtp_data.setValue(LocalDate.now());
        lista_1.clear();
        lista_2.clear();
        // The tables' own item lists are cleared too, because they differ from lista_1 and lista_2
        // until initialize binds them.
        table_vasca1.getItems().clear();
        table_vasca2.getItems().clear();
        cmbx_tenorezucchero2.getSelectionModel().selectFirst();
        table_vasca1.refresh();
        table_vasca2.refresh();
        idRowSelected = 0;
        note.setText("");
    }

    /**
     * Loads operation rowID in two steps. First its SIAN id and send date set the SIAN widgets.
     * Then one joined row per movement: unload movements (tipo_mov S, prod_stato B) fill lista_1,
     * and the load movement (C, F) fills the target fields and lista_2. Each gets one row per
     * vessel movement or, with none, a product-level row. flag_modifica is set only after
     * everything has loaded.
     */
    public void modifica(int rowID) throws IOException, JSONException, FileNotFoundException, URISyntaxException {
        HashMap lis = util.getParameters();
        String MEXAL_COLLEGAMENTO = lis.get("MEXAL_COLLEGAMENTO").toString();
        String MEXAL_COLLEGAMENTO_PRODOTTO_CONF = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String MEXAL_PRODUZIONE = lis.get("MEXAL_PRODUZIONE").toString();
        boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");

        // resetta zeroes idRowSelected, so the id is stored again right after.
        resetta();
        idRowSelected = rowID;
        int id_mov = 0;
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String strJson = "", data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;
        JSONArray arrayJson = null;
        JSONObject rec = null, recd = null;
        String ente_cert_vecchio = "", ente_cert = "";
        lastID.add(false);
        String data_ido_vecchio = "";
        int id_sian = 0;
        String data_sian = "";
        lastID.add(false);
        tipoSQL.add("select");
        // A zero date is mapped to SQL null, so the checkbox below stays unticked.
        strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id=" + idRowSelected + "");
        str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction" + "#@" + str);
        if (!data_select.contains("#ERR:")) {
            arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                rec = arrayJson.getJSONObject(i);
                id_sian = rec.getInt("invio_sian_id");
                data_sian = rec.getString("invio_sian_data");
            }
            // The box is ticked only for a real send date: "", "0000-00-00" and the text "null"
            // all leave it unticked.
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
            // The WHERE conditions on z, the left-joined product table, drop any movement whose
            // product has no master row for the current company keys.
            strSQL.add("SELECT b.altre_varieta,IFNULL(b.montegradi,0) AS montegradi,IFNULL(b.grado_acidita,0) AS grado_acidita,u.descrizione AS descr_cod_esonero_deroga,a.invio_sian_operazione,k.DESCRIZIONE AS descr_tenore_zucchero,z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,a.cod_esonero_deroga,b.tenore_zucchero,z.sian_massa_volumica,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,z.descrizione,b.cod_stato_fisico,z.codice,b.id,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume FROM c_operazioni AS a LEFT JOIN c_movimenti AS b ON b.id_oper=a.id "
                    + "LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf "
                    + "LEFT JOIN sian_t_tenore_zuccheri AS k ON k.CODICE=b.tenore_zucchero LEFT JOIN sian_t_causale_obbligo_deroga AS u ON a.cod_esonero_deroga=u.codice "
                    + "WHERE a.id=" + idRowSelected + " AND z.azienda='" + GLOBAL_AZIENDA + "' AND z.sotto_az='" + GLOBAL_SOTTOAZZ + "' AND z.icqrf='" + GLOBAL_ICQRF + "' AND z.cod_committente='" + GLOBAL_CODCOMM + "'"
            );
            str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction" + "#@" + str);
            if (!data_select.contains("#ERR:")) {
                arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                String tipo_mov = "";
                String cod_stato_fisico = "";
                String prod_stato = "";
                String atto_cert = "";
                String num_prot = "";
                id_mov = 0;
                String prodotto = "";
                String tipovino_car = "";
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
                int invio_sian_operazione = 0;
                String prodottoS = "";
                String esonero_deroga = "";
                String descr_esonero_deroga = "";
                String tenore_zucchero = "";
                String descr_tenore_zucchero = "";
                String prodottodescr = "";
                String data_documento_giust = "";
                String num_doc_giust = "";
                String altre_varieta = "";
                String cod_prod_mx = "";
                boolean relbool = false;
                String data_oper = "";
                double massa = 0;
                int ls = 0;
                double grado_acidita = 0.0;
                double montegradi = 0.0;
                // Every joined row repeats the operation fields. The loop variables are
                // overwritten per row, so the note and date applied after the loop come from the
                // last row.
                for (int i = 0; i < arrayJson.length(); i++) {
                    try {
                        rec = arrayJson.getJSONObject(i);
                        tipo_mov = rec.getString("tipo_mov");
                        prod_stato = rec.getString("prod_stato");
                        descrizione = rec.getString("descrizione");
                        cod_prod_mx = rec.getString("cod_prod_mx");
                        descr_tenore_zucchero = rec.getString("descr_tenore_zucchero").replace("null", "");
                        percigp = rec.getString("perc_igp");
                        qta_mov = rec.getDouble("qta");
                        litri = rec.getDouble("litri");
                        invio_sian_operazione = rec.getInt("invio_sian_operazione");
                        montegradi = rec.getDouble("montegradi");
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
                        massa = ricerca.getUMfromCategoriaProdotto(ricerca.getCategoriaProdottofromProdotto(prodotto)).toLowerCase().equals("kg") ? rec.getDouble("sian_massa_volumica") : 0;
                        tenore_zucchero = rec.getString("tenore_zucchero").replace("null", "");
                        esonero_deroga = rec.getString("cod_esonero_deroga");
                        descr_esonero_deroga = rec.getString("descr_cod_esonero_deroga");
                        data_documento_giust = rec.getString("data_doc_giustificativo").replace("null", "");
                        num_doc_giust = rec.getString("numero_doc_giustificativo").replace("null", "");
                        note = rec.getString("note").replace("null", "");

                        if (tipo_mov.equals("S") && prod_stato.equals("B")) {
                            // Unload quantities are stored negative, and the sign is flipped back
                            // here for display.
                            qta_mov *= -1;
                            //vasca scarico
                            tipoSQL = new ArrayList<>();
                            strSQL = new ArrayList<>();
                            lastID = new ArrayList<>();
                            lastID.add(false);
                            // Reads the vessel movements linked to this movement, grouped to one
                            // row per vessel code.
                            strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " "
                                    + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b"
                            );
                            tipoSQL.add("select");
                            strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction" + "#@" + strJson);
                            if (!data_select.contains("#ERR:")) {
                                JSONObject recr = null;
                                double qta = 0;
                                JSONArray arrayo = jsonUtil.strJsonToJSONArray(data_select);
                                if (arrayo.length() > 0) {
                                    for (int k = 0; k < arrayo.length(); k++) {
                                        try {
                                            recr = arrayo.getJSONObject(k);
                                            // qta_mov is stored negative for unloads; for example,
                                            // -100 becomes 100 L.
                                            qta = -1 * recr.getDouble("qta_mov");
                                            int id = recr.getInt("id");
                                            JSONArray array = null;
                                            if (GESTIONE_VASCHE == true) {
                                                // With tracking, giacenza and residuo are read again
                                                // for the vessel. Group vessels must also match the
                                                // product and certification fields; other vessels
                                                // match by id only.
                                                array = ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='" + prodotto + "' AND num_prot_ido='" + num_prot + "' AND ente_cert='" + ente_cert + "' AND data_ido='" + data_ido + "' AND id=" + id + " AND flg_gruppo='1') OR (id=" + id + " AND flg_gruppo='0')  GROUP BY id ");
                                            } else {
                                                array = ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                            }
                                            double capacita = recr.getDouble("capacita");
                                            double giacenza_back = 0, residuo_back = 0;
                                            // The last returned row wins. Stock is rounded to 3
                                            // decimals and residue to 2.
                                            for (int j = 0; j < array.length(); j++) {
                                                recd = array.getJSONObject(j);
                                                int idfr = recd.getInt("id");
                                                giacenza_back = util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                residuo_back = util.MyMathRound(recd.getDouble("residuo"), 2);
                                            }
                                            relbool = false;
                                            if (recr.getInt("flg_invio_sian") == 1) {
                                                relbool = true;
                                            }
                                            double kg = 0, L = 0;
                                            // Example: 100 L with density 1.05 gives 105.0 kg. A
                                            // density of 0, or of 99 and above, keeps kg at 100.
                                            if (massa > 0 && massa < 99) {
                                                kg = util.MyMathRound(qta * massa, 3);
                                            } else {
                                                kg = qta;
                                            }
                                            L = qta;
                                            boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                                            if (KG_ROUNDUP == true) {
                                                kg = util.RoundUpCeiling(kg);
                                            }
                                            // Unload vessel row with litres and kilograms rounded
                                            // to 3 decimals. The movement's alcohol, IGP, variety,
                                            // acidity and montegradi values are copied onto every
                                            // vessel row.
                                            lista_1.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr, recr.getString("codice_vaso"), recr.getString("descr_vaso"), giacenza_back, residuo_back, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, util.MyMathRound(L, 3), util.MyMathRound(kg, 3), relbool, "", "", null, null, cod_prod_mx, "", "", 0.0, "", "", "", "", grado_acidita + "", montegradi + "", "", "", altre_varieta, capacita));
                                        } catch (JSONException ex) {
                                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                            return;
                                        }
                                    }
                                } else {
                                    //litri
                                    JSONArray ar = ricerca.giacenzaVino(prodotto, "", "");
                                    double giacenza_back = 0;
                                    for (int j = 0; j < ar.length(); j++) {
                                        JSONObject obj = ar.getJSONObject(j);
                                        giacenza_back = util.MyMathRound(obj.getDouble("litri"), 3);
                                    }
                                    lista_1.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr, "", "", giacenza_back, 0.0, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, util.MyMathRound(-1 * litri, 3), util.MyMathRound(qta_mov, 3), false, "", "", null, null, cod_prod_mx, "", "", 0.0, "", "", "", "", String.valueOf(grado_acidita), String.valueOf(montegradi), "", "", "", 0.0));
                                }

                            }
                        }
                        if (tipo_mov.equals("C") && prod_stato.equals("F")) {
                            // The load movement fills the target fields. The sugar selection is
                            // built from the stored code and description.
                            editText_prodotto2.setText(prodotto);
                            editText_prodottodescrizione2.setText(descrizione);
                            editText_titolo_alcol_tot2.setText(titolo_alcol_tot);
                            editText_titolo_alcol_eff2.setText(titolo_alcol_eff);
                            editText_altrevarieta2.setText(altre_varieta);
                            CodiceDescrizione er = new CodiceDescrizione(tenore_zucchero, descr_tenore_zucchero);
                            if (er != null) {
                                cmbx_tenorezucchero2.getSelectionModel().select(er);
                            } else {
                                cmbx_tenorezucchero2.getSelectionModel().selectFirst();
                            }
                            //vasca carico
                            tipoSQL = new ArrayList<>();
                            strSQL = new ArrayList<>();
                            lastID = new ArrayList<>();
                            lastID.add(false);
                            strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " "
                                    + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b"
                            );
                            tipoSQL.add("select");
                            strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction" + "#@" + strJson);
                            if (!data_select.contains("#ERR:")) {
                                JSONObject recr = null;
                                double qta = 0;
                                JSONArray arrayo = jsonUtil.strJsonToJSONArray(data_select);
                                if (arrayo.length() > 0) {
                                    for (int k = 0; k < arrayo.length(); k++) {
                                        try {
                                            recr = arrayo.getJSONObject(k);
                                            // Load quantities are stored positive, so no sign
                                            // change is needed.
                                            qta = recr.getDouble("qta_mov");
                                            int id = recr.getInt("id");
                                            JSONArray array = null;
                                            if (GESTIONE_VASCHE == true) {
                                                // For load vessels, group vessels match only on the
                                                // product, not on the certification fields.
                                                array = ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='" + prodotto + "' AND id=" + id + " AND flg_gruppo='1' ) OR (id=" + id + " AND flg_gruppo='0' )   GROUP BY id ");
                                            } else {
                                                array = ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                            }
                                            double capacita = recr.getDouble("capacita");
                                            double giacenza_back = 0, residuo_back = 0;
                                            for (int j = 0; j < array.length(); j++) {
                                                recd = array.getJSONObject(j);
                                                int idfr = recd.getInt("id");
                                                giacenza_back = util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                residuo_back = util.MyMathRound(recd.getDouble("residuo"), 2);
                                            }
                                            relbool = false;
                                            if (recr.getInt("flg_invio_sian") == 1) {
                                                relbool = true;
                                            }
                                            double kg = 0, L = 0;
                                            if (massa > 0 && massa < 99) {
                                                kg = util.MyMathRound(qta * massa, 3);
                                            } else {
                                                kg = qta;
                                            }
                                            L = qta;
                                            boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                                            if (KG_ROUNDUP == true) {
                                                kg = util.RoundUpCeiling(kg);
                                            }
                                            lista_2.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr, recr.getString("codice_vaso"), recr.getString("descr_vaso"), giacenza_back, residuo_back, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, util.MyMathRound(L, 3), util.MyMathRound(kg, 3), relbool, "", "", null, null, cod_prod_mx, "", "", 0.0, "", "", "", "", String.valueOf(grado_acidita), String.valueOf(montegradi), "", "", "", capacita));
                                        } catch (JSONException ex) {
                                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                            return;
                                        }
                                    }
                                } else {
                                    //litri
                                    JSONArray ar = ricerca.giacenzaVino(prodotto, "", "");
                                    double giacenza_back = 0;
                                    for (int j = 0; j < ar.length(); j++) {
                                        JSONObject obj = ar.getJSONObject(j);
                                        giacenza_back = util.MyMathRound(obj.getDouble("litri"), 3);
                                    }
                                    // Product-level load row; litri and qta_mov are both already
                                    // positive.
                                    lista_2.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr, "", "", giacenza_back, 0.0, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, util.MyMathRound(litri, 3), util.MyMathRound(qta_mov, 3), false, "", "", null, null, cod_prod_mx, "", "", 0.0, "", "", "", "", String.valueOf(grado_acidita), String.valueOf(montegradi), "", "", "", 0.0));
                                }
                            }
                        }
                    } catch (JSONException ex) {
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        return;
                    }
                }
                table_vasca1.refresh();
                table_vasca2.refresh();
                // flag_modifica switches salva and insert_update to edit mode, and is set only
                // after every row has loaded.
                this.note.setText(note);
                dtp_data.setValue(LocalDate.parse(data_oper));
                flag_modifica = true;
            } else {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }
        } else {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

    public boolean insert_update(String data_operazione, String prodotto2, double qtaKg1, double qtaL1, double qtaKg2, double qtaL2, String titoloalcoltot2,
            String titoloalcoleff2, String altre_varieta2, String note, String tenore_zucchero2) throws IOException, JSONException, FileNotFoundException, URISyntaxException {
        int iterator = 0;
        boolean rt = false;
        HashMap map = util.getParameters();
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String strJson = "", data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;
        int size1 = table_vasca1.getItems().size();
        int size2 = table_vasca2.getItems().size();
        // Fixed rows: the operation insert and its SET @id_oper, plus the delete when editing.
        int mo = 2;
        if (flag_modifica == true) {
            mo = 3;
        }
        int idsi = 0;
        // One more row when check_idSian holds a positive id; the same test adds the SIAN update
        // at the end.
        if (Integer.parseInt(check_idSian.getText()) > 0) {
            idsi = 1;
        }

        String stato_fisico = "", sian = "", categoria = "", um = "";
        JSONArray ar = null;
        JSONObject obj = null;
        double massa = 0, volume_nominale = 0;

        // number of statement rows needed for the batch
        int mas2 = 0;
        stato_fisico = "";
        categoria = ricerca.getCategoriaProdottofromProdotto(prodotto2);
        um = ricerca.getUMfromCategoriaProdotto(categoria);
        sian = ricerca.getSianAnaProdotto(prodotto2);
        ar = jsonUtil.strJsonToJSONArray(sian);
        massa = 0;
        volume_nominale = 0;
        for (int j = 0; j < ar.length(); j++) {
            obj = ar.getJSONObject(j);
            stato_fisico = obj.getString("sian_cod_stato_fisico");
            massa = obj.getDouble("sian_massa_volumica");
            volume_nominale = obj.getDouble("sian_volume_nominale");
        }
        // Load side: the movement insert and its SET @id_mov, plus one tank row per lista_2 row
        // when the target product is volume-tracked.
        if ((massa > 0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
            mas2 += 2 + size2;
        } else {
            mas2 += 2;
        }
        int mas = 0;
        for (int i = 0; i < size1; i++) {
            stato_fisico = "";

            categoria = ricerca.getCategoriaProdottofromProdotto(table_vasca1.getItems().get(i).getColumn_prodotto());
            um = ricerca.getUMfromCategoriaProdotto(categoria);
            sian = ricerca.getSianAnaProdotto(table_vasca1.getItems().get(i).getColumn_prodotto());
            ar = jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            volume_nominale = 0;
            for (int j = 0; j < ar.length(); j++) {
                obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            // Unload side: 3 rows per volume-tracked row (movement, SET @id_mov, tank movement)
            // and 2 for any other row.
            if ((massa > 0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
                mas += 3;
            } else {
                mas += 2;
            }
        }
        // Worked count: editing (mo 3), two volume-tracked unload rows (mas 6), a volume-tracked
        // load into one vessel (mas2 3), two documents and a SIAN id give 3+6+3+2+1 = 15 rows of
        // 35 slots. iterator must end at this total, so any new batch row must also be added here.
        int towt = mas2 + mo + docsMX.size() + idsi + mas;
        tipo_ins = new String[towt][35];
        valore = new String[towt][35];
        if (flag_modifica == true) {
            // When editing, the stored operation row is deleted first and then written again by
            // the insert below.
            strSQL.add("DELETE FROM c_operazioni WHERE id=" + idRowSelected);
            tipoSQL.add("delete");
            lastID.add(false);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            lenghtBidimensionalArray.add(0);
            iterator++;
        }
        // Each sqlUtil.insert_* call fills sqlUtil's lists. They are then appended to the batch,
        // and the values and types go into row iterator of the 2-D arrays.
        sqlUtil.insert_c_operazioni(GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, GLOBAL_ICQRF, "FG", data_operazione, "0",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "0", GLOBAL_CODCOMM, "", note, "1", "", "", "", "0");
        strSQL.addAll(sqlUtil.strSQL);
        tipoSQL.addAll(sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
        lastID.addAll(sqlUtil.lastID);
        tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
        iterator++;
        lastID.add(false);
        tipoSQL.add("insert");
        // Must come directly after the operation insert, because every movement insert refers to
        // @id_oper.
        strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator++;
        String cod_prod_mx = "";
        String res = "";
        for (int k = 0; k < size1; k++) {
            String prodotto1 = "";
            prodotto1 = table_vasca1.getItems().get(k).getColumn_prodotto();
            res = ricerca.getMXProdottoFromProdotto(prodotto1);
            if (!res.equals("#ERR")) {
                cod_prod_mx = res.replace("null", "");
            }
            stato_fisico = "";

            sian = ricerca.getSianAnaProdotto(prodotto1);
            categoria = ricerca.getCategoriaProdottofromProdotto(prodotto1);
            um = ricerca.getUMfromCategoriaProdotto(categoria);
            ar = jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            volume_nominale = 0;
            for (int j = 0; j < ar.length(); j++) {
                obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            // Unload movements are written with negated kilograms and litres and state "B", which
            // is how modifica recognises them as unload rows.
            sqlUtil.insert_c_movimenti(GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, "@id_oper", "S", prodotto1, "", "", "", "0", -1 * table_vasca1.getItems().get(k).getColumn_qtaKg() + "", -1 * table_vasca1.getItems().get(k).getColumn_qtaL() + "", stato_fisico, GLOBAL_ICQRF, "B", "0", GLOBAL_CODCOMM, cod_prod_mx, "", table_vasca1.getItems().get(k).getColumn_percigp(), table_vasca1.getItems().get(k).getColumn_titoloalcoltot(), table_vasca1.getItems().get(k).getColumn_titoloalcolpot(), table_vasca1.getItems().get(k).getColumn_titoloalcoleff(), "", table_vasca1.getItems().get(k).getColumn_gradoacidita(), table_vasca1.getItems().get(k).getColumn_montegradi(), "", "", table_vasca1.getItems().get(k).getColumn_altrevarieta());
            strSQL.addAll(sqlUtil.strSQL);
            tipoSQL.addAll(sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
            lastID.addAll(sqlUtil.lastID);
            tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
            lastID.add(false);
            tipoSQL.add("insert");
            // Sets @id_mov for the tank row written just after it; the next movement insert
            // overwrites it.
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;
            // Tank rows are written only for volume-tracked products, and the row's invio flag
            // becomes flg_invio 1 or 0.
            if ((massa > 0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
                int flg_invio = 0;
                if (table_vasca1.getItems().get(k).getColumn_invio() == true) {
                    flg_invio = 1;
                }
                // The unload tank movement carries negated litres and the vessel id taken from the
                // row.
                sqlUtil.insert_gen_vasi_vinari_mov(GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, "@id_mov", table_vasca1.getItems().get(k).getColumn_id() + "", "0", "FG", prodotto1, -1 * table_vasca1.getItems().get(k).getColumn_qtaL() + "", GLOBAL_ICQRF, GLOBAL_CODCOMM, flg_invio + "");

                strSQL.addAll(sqlUtil.strSQL);
                tipoSQL.addAll(sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                lastID.addAll(sqlUtil.lastID);
                tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;
            }
        }
        res = ricerca.getMXProdottoFromProdotto(prodotto2);
        if (!res.equals("#ERR")) {
            cod_prod_mx = res.replace("null", "");
        }
        stato_fisico = "";
        categoria = ricerca.getCategoriaProdottofromProdotto(prodotto2);
        um = ricerca.getUMfromCategoriaProdotto(categoria);
        sian = ricerca.getSianAnaProdotto(prodotto2);
        ar = jsonUtil.strJsonToJSONArray(sian);
        massa = 0;
        volume_nominale = 0;
        for (int j = 0; j < ar.length(); j++) {
            obj = ar.getJSONObject(j);
            stato_fisico = obj.getString("sian_cod_stato_fisico");
            massa = obj.getDouble("sian_massa_volumica");
            volume_nominale = obj.getDouble("sian_volume_nominale");
        }
        // The load movement uses the summed qtaKg2/qtaL2, state "F" and the sugar code; it and the
        // tank rows below point to @id_oper and the new @id_mov.
        sqlUtil.insert_c_movimenti(GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, "@id_oper", "C", prodotto2, "", "", "", "0", qtaKg2 + "", qtaL2 + "", stato_fisico, GLOBAL_ICQRF, "F", "0", GLOBAL_CODCOMM, cod_prod_mx, "", "", titoloalcoltot2, "", titoloalcoleff2, tenore_zucchero2, "", "", "", "", altre_varieta2);
        strSQL.addAll(sqlUtil.strSQL);
        tipoSQL.addAll(sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
        lastID.addAll(sqlUtil.lastID);
        tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
        iterator++;
        lastID.add(false);
        tipoSQL.add("insert");
        strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator++;

        if ((massa > 0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
            for (int i = 0; i < size2; i++) {
                int flg_invio = 0;
                if (lista_2.get(i).getColumn_invio() == true) {
                    flg_invio = 1;
                }
                // Load tank rows carry positive litres per vessel.
                sqlUtil.insert_gen_vasi_vinari_mov(GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, "@id_mov", lista_2.get(i).getColumn_id() + "", "0", "FG", prodotto2, lista_2.get(i).getColumn_qtaL() + "", GLOBAL_ICQRF, GLOBAL_CODCOMM, flg_invio + "");
                strSQL.addAll(sqlUtil.strSQL);
                tipoSQL.addAll(sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                lastID.addAll(sqlUtil.lastID);
                tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;
            }
        }
        // Each document key is recorded against @id_oper. Part 4 is the movement type, and parts 5
        // and 6 are floored to give causale and magazzino.
        for (int i = 0; i < docsMX.size(); i++) {
            String a[] = docsMX.get(i).trim().split("\\|");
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
            sqlUtil.insert_c_movimenti_mx(GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, GLOBAL_ICQRF, "@id_oper", sigla, serie + "", numero + "", data, causale + "", magazzino + "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "",
                    tipo_mov, GLOBAL_CODCOMM);
            strSQL.addAll(sqlUtil.strSQL);
            tipoSQL.addAll(sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
            lastID.addAll(sqlUtil.lastID);
            tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
        }
        // A ticked box, or an unticked box without a confirmed date change, keeps the SIAN id with
        // today's date. A confirmed date change on an unticked box resets the id to 0 and the date
        // to the zero date.
        if (Integer.parseInt(check_idSian.getText().trim()) > 0) {
            //idsian
            lastID.add(false);
            tipoSQL.add("update");
            boolean er = check_idSian.isSelected();
            String hj = "UPDATE c_operazioni SET invio_sian_id=";
            if (er == true) {
                hj += Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
            } else if (er == false && controlIfChangeDate == false) {
                hj += Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
            } else if (er == false && controlIfChangeDate == true) {
                hj += "0,invio_sian_data='0000-00-00' ";
            }
            hj += "WHERE id=@id_oper";
            strSQL.add(hj);
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;
        }
        // The whole batch goes in one request. On success the form returns to a new-operation
        // state and the list is reloaded; on #ERR: the form keeps its contents.
        strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
        data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction" + "#@" + strJson);
        if (!data_select.contains("#ERR:")) {
            resetta();
            editText_prodotto2.setEditable(true);
            clearCampi();
            flag_modifica = false;
            refreshLista();
            rt = true;
            toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
        } else {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
        return rt;
    }

    /**
     * Deletes operation id_delete once the user types PROCEDI. It first removes the linked
     * documents through sk1Comm.deleteDocMexal, then reads the SIAN id and sends one batch that
     * deletes the operation row and, if the operation had a SIAN id, inserts the placeholder. Any
     * #ERR: reply from the server stops it with an alert.
     */
    public boolean elimina(int id_delete) throws IOException, JSONException, FileNotFoundException, URISyntaxException {
        int id_sian_deri = 0;
        String cod_oper_de = "";
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String strJson = "", data_select = "";
        JSONObject rec = null;
        String[][] tipo_ins = null;
        String[][] valore = null;
        JSONArray arrayJson;
        String data_oper = "";
        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        Optional<String> resultim = dialogim.showAndWait();
        // Any answer other than PROCEDI, after trimming, or a cancelled dialog skips everything.
        if (resultim.isPresent() && resultim.get().trim().equals("PROCEDI")) {
            List<String> prodotti = new ArrayList<>();
            List<Double> totale = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            strSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            //MEXAL
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx  WHERE id_oper=" + id_delete);
            tipoSQL.add("select");
            strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction" + "#@" + strJson);
            if (data_select.contains("#ERR:")) {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return false;
            } else {
                String err = "";
                // An empty result "[]" means no documents are linked, so no delete is sent.
                if (!data_select.equals("[]")) {
                    arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                    int[] mx_num = new int[arrayJson.length()];
                    String[] mx_data = new String[arrayJson.length()];
                    String[] mx_cod_cli = new String[arrayJson.length()];
                    String[] mx_sigla = new String[arrayJson.length()];
                    int[] mx_ser = new int[arrayJson.length()];
                    int[] mx_mag = new int[arrayJson.length()];
                    for (int i = 0; i < arrayJson.length(); i++) {
                        rec = arrayJson.getJSONObject(i);
                        mx_sigla[i] = rec.getString("mx_doc_sigla");
                        // Dates go to the delete call as eight digits, with the dashes removed.
                        mx_data[i] = rec.getString("mx_doc_data").replace("-", "");
                        mx_mag[i] = rec.getInt("mx_doc_magazzino");
                        mx_num[i] = rec.getInt("mx_doc_num");
                        mx_ser[i] = rec.getInt("mx_doc_ser");
                        mx_cod_cli[i] = rec.getString("mx_doc_clifor");
                    }
                    err = sk1Comm.deleteDocMexal(mx_sigla, mx_ser, mx_num, mx_data, mx_cod_cli);
                    // A reply that is neither #OK: nor a not-found message is shown as a warning,
                    // but the delete goes on.
                    if (!err.contains("#OK:") && !err.toUpperCase().contains("DOCUMENTO NON TROVATO")) {
                        util.alertWindow(Alert.AlertType.WARNING, "ATTENZIONE", "", err);
                    }
                }
                //SIAN
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);
                strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id=" + id_delete);
                tipoSQL.add("select");
                strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction" + "#@" + strJson);
                if (data_select.contains("#ERR:")) {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    return false;
                }
                arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    rec = arrayJson.getJSONObject(i);
                    id_sian_deri = rec.getInt("invio_sian_id");
                    cod_oper_de = rec.getString("cod_oper");
                    data_oper = rec.getString("data_oper");
                }
                int id_mov_ = 0;
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);
                strSQL.add("SELECT id FROM c_movimenti WHERE id_oper=" + id_delete);
                tipoSQL.add("select");
                strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction" + "#@" + strJson);
                if (data_select.contains("#ERR:")) {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    return false;
                }
                JSONArray arrayJson1 = jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson1.length(); i++) {
                    JSONObject rec1 = arrayJson1.getJSONObject(i);
                    id_mov_ = rec1.getInt("id");
                }
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lenghtBidimensionalArray = new ArrayList<>();
                int iterator = 0;
                if (id_sian_deri > 0) {
                    // One parameter row per statement: the delete uses none, the placeholder
                    // insert uses 14.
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
                // an operation already sent to SIAN leaves a placeholder row with its SIAN id
                if (id_sian_deri > 0) {
                    // The placeholder keeps the operation code, date, company keys and SIAN id,
                    // with zeroed document fields and tipo_oper "C". The 14 type entries below
                    // must match the 14 placeholders in order.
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
                    valore[iterator][0] = GLOBAL_AZIENDA;
                    valore[iterator][1] = GLOBAL_SOTTOAZZ;
                    valore[iterator][2] = cod_oper_de;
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
                    valore[iterator][13] = id_sian_deri + "";
                    iterator++;
                }
                strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction" + "#@" + strJson);
                if (data_select.contains("#ERR:")) {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    return false;
                }
                // After a successful delete, the form is cleared and the SIAN widgets are hidden
                // and reset, as clearCampi does.
                resetta();
                check_idSian.setVisible(false);
                label_Sian.setVisible(false);
                check_idSian.setText("0");
                check_idSian.setSelected(false);
                toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
            }
        }
        // Reached after a completed delete and after a cancelled dialog, so false does not tell a
        // caller which of the two happened.
        return false;
    }

}
