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

public class TabAARDController implements Initializable {

    /**
     * Source rows: the vessels the first product leaves. btnAggiungi1 or modifica fills them, the
     * user edits them through column_qtaL1 and column_qtaKg1, salva sums them, and insert_update
     * stores their litres with a negative sign.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    /**
     * Destination rows: the vessels that receive the second product. btnAggiungi2 or modifica
     * fills them, and insert_update stores their litres as positive values.
     */
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_4 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_5 = FXCollections.observableArrayList();

    ObservableList<CertificazioneComboBox> items = FXCollections.observableArrayList();

    ObservableList<CodiceDescrizione> lista_metodope = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_esoneroderoga = FXCollections.observableArrayList();

    /**
     * Descriptors of the external documents created by the current salva, one pipe-separated
     * string per document. The field is null until the first salva assigns a new list.
     * insert_update reads it to size its batch and to write one link row per document, and
     * rollbackDocsMX reads it to delete those documents again.
     */
    List<String> docsMX = null;
    /**
     * Id of the c_operazioni row being edited, or 0 for a new operation. resetta zeroes it. It is
     * passed to SLCLCreate and checkIFSameDate, and it is used in the DELETE that insert_update
     * issues in edit mode.
     */
    int idRowSelected = 0;
    /**
     * True only after the user typed PROCEDI in salva's date-change prompt. insert_update reads it
     * to clear the stored SIAN id instead of keeping it.
     */
    boolean controlIfChangeDate = false;
    /**
     * Read from the parameters in initialize. When true, quantity edits are checked against stock
     * and free space, the vessel searches in btnAggiungi2 are filtered by product, and the
     * giacenza and residuo columns stay visible.
     */
    boolean GESTIONE_VASCHE = false;
    /**
     * Read from the parameters in initialize. When true, kg values derived from litres pass
     * through RoundUpCeiling before they are stored on a row.
     */
    boolean KG_ROUNDUP = false;
    
    /**
     * Rows shown in table_operazioni. refreshLista replaces the list, btnRicercaOperazione refills
     * it, and the edit, delete and document buttons read its selected entry.
     */
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    
    @FXML
    private Label label_Sian;
    /**
     * The text holds the SIAN id of the loaded operation as a number, "0" when there is none, and
     * insert_update parses it. The selected state shows whether that id already has a real send
     * date.
     */
    @FXML
    private CheckBox check_idSian;
    @FXML
    private DatePicker dtp_dataoper;
    @FXML
    private DatePicker dtp_datadocgiust;
    @FXML
    private TextField editText_numdocgiust;
    @FXML
    private TextArea note;

    @FXML
    public TextField editText_prodotto2;
    @FXML
    private TextField editText_prodottodescr2;
    @FXML
    private TextField editText_igp2;
    @FXML
    private TextField editText_titoloalcoltot2;
    @FXML
    private TextField editText_titoloalcolpot2;
    @FXML
    private TextField editText_titoloalcoleff2;
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_metodope2;
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_esoneroderoga;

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

    /**
     * Read from the parameters in initialize and passed negated to refreshListaOperazioni.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
    
    @FXML
    public TextField editText_prodotto1;
    @FXML
    public TextField editText_prodottodescr1;
    @FXML
    private TextField editText_igp1;
    @FXML
    private TextField editText_titoloalcoltot1;
    @FXML
    private TextField editText_titoloalcolpot1;
    @FXML
    private TextField editText_titoloalcoleff1;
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
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita2;
    @FXML
    private AnchorPane anchormaster;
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
     * True while a stored operation is loaded for editing. In that state the quantity handlers
     * skip their capacity checks, salva may ask about a changed date, and insert_update deletes
     * the old operation before it inserts the new one. modifica sets it only at the end of a
     * complete load, and resetta and a successful insert_update clear it.
     */
    public boolean flag_modifica = false;

    /**
     * Key prefix for NavigatorICQRFController.openTabs, built from the four GLOBAL_ values of
     * FXMLDocumentController. It is built once, when the controller instance is created, so later
     * changes to those statics are not seen by this instance.
     */
    String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ + FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;

    /**
     * Opens the product registry for the code in editText_prodotto1 and hands it that code through
     * setProdottoModificaOperazione; an empty field does nothing. One registry tab per chiave is
     * tracked in openTabs. If the tab exists, its content is replaced with a freshly loaded view
     * and selected; otherwise a new tab is added to the enclosing TabPane and registered.
     */
    @FXML
    void btnActionModificaProdotto(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto1.getText();
        if (!prodotto.equals("")) {
            Tab er = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
            if (er != null) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                // A new loader and view replace the tab's content on each click, so the new
                // controller receives the product and whatever the previous registry view held is
                // dropped.
                er.setContent(loader.load());
                AnagProdottiController controller = ((AnagProdottiController) loader.getController());
                controller.setProdottoModificaOperazione(prodotto);
                //apri il tab
                TabPane node = er.getTabPane();
                node.getSelectionModel().select(er);
            } else {
                //i valori devono essere passati tramite il controllore
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent pa = loader.load();
                AnagProdottiController controller = ((AnagProdottiController) loader.getController());
                controller.setProdottoModificaOperazione(prodotto);
                //crea il tab
                Tab tabe = new Tab("ANAGRAFICA PRODOTTI");
                tabe.setContent(pa);
                // anchormaster sits two levels below the TabPane that holds this tab. The cast
                // throws ClassCastException if the node found there is not a TabPane.
                TabPane pane = (TabPane) anchormaster.getParent().getParent();
                pane.getTabs().add(tabe);
                pane.getSelectionModel().select(tabe);
                // The entry is removed again when the tab closes, so a later click builds a new
                // tab instead of selecting a closed one.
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
     * Same flow as btnActionModificaProdotto, driven by editText_prodotto2. Both methods use the
     * same openTabs key, so they share one registry tab.
     */
    @FXML
    void btnActionModificaProdotto2(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto2.getText();
        if (!prodotto.equals("")) {
            Tab er = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
            if (er != null) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                er.setContent(loader.load());
                AnagProdottiController controller = ((AnagProdottiController) loader.getController());
                controller.setProdottoModificaOperazione(prodotto);
                //apri il tab
                TabPane node = er.getTabPane();
                node.getSelectionModel().select(er);
            } else {
                //i valori devono essere passati tramite il controllore
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent pa = loader.load();
                AnagProdottiController controller = ((AnagProdottiController) loader.getController());
                controller.setProdottoModificaOperazione(prodotto);
                //crea il tab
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
     * Commit handler for column_qtaKg1 on the source table. It looks up the row product's unit and
     * density, derives the counterpart quantity, and checks the litres against the vessel's
     * giacenza when the check applies. It then stores the entered value as the row's kg together
     * with the derived value. When the check fails, an error toast appears and the method returns
     * early, so the row keeps its previous quantities.
     */
    public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {

        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza = d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        int id_vaso = d.getColumn_id();

        // Vessels flagged as a group by getFlagGruppoVaso are exempt from the stock check below.
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
        String prodotto = d.getColumn_prodotto();
        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        double massa = 0;
        // With an empty product code, the unit stays "" and the density stays 0, so the conversion
        // is 1:1 and the stock check is skipped.
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0;
            // A reply containing "#ERR" leaves the density at 0. Otherwise the density of the last
            // record in the returned array is used.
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
        // The header text of the edited column, not the handler, decides the direction. A header
        // containing "kg" in any case treats the value as kg and derives litres; any other header
        // treats the value as litres and derives kg.
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = (double) t.getNewValue();
            // Only products measured in "kg" with a density above 0 and below 99 are converted.
            // Example: 120 kg at density 1.2 give MyMathRound(120 / 1.2, 3) = 100 L. Every other
            // case copies the value unchanged.
            if (um.toLowerCase().equals("kg")) {
                if (massa > 0) {
                    if (massa < 99) {
                        qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                    } else {
                        qtaL = qtaKg;
                    }
                } else {
                    qtaL = qtaKg;
                }
            } else {
                qtaL = qtaKg;
            }
        } else {
            qtaL = (double) t.getNewValue();
            if (um.toLowerCase().equals("kg")) {
                if (massa > 0) {
                    if (massa < 99) {
                        qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                    } else {
                        qtaKg = qtaL;
                    }
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }
        // Every branch stores the entered value as the row's kg except one. That case is a new
        // operation (flag_modifica false) with GESTIONE_VASCHE on, a non-group vessel, and a
        // product in litres or in kg with a known density, whose litres exceed the giacenza.
        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if (!flg_gruppoVaso) {
                    if ((um.toLowerCase().equals("kg") && massa > 0) || (um.toLowerCase().equals("l"))) {
                        double fr = giacenza;
                        // The limit is inclusive. Example: with giacenza 500, an entry of 600 L
                        // gives qtaL 600 > 500, so the toast is shown and nothing is stored, while
                        // 500 L passes.
                        if (qtaL <= fr) {
                            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());
                        } else {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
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
        // The counterpart is written last. For a kg header it is the derived litres; otherwise it
        // is the derived kg, rounded up first when KG_ROUNDUP is set.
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
     * Commit handler for column_qtaL1. It follows scaricoControlloKg step for step but stores the
     * entered value as the row's litres. Example: a kg product with density 1.25 and an entry of
     * 100 under a header without "kg" store 100 L and derive 125 kg.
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
            qtaKg = (double) t.getNewValue();
            if (um.toLowerCase().equals("kg")) {
                if (massa > 0) {
                    if (massa < 99) {
                        qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                    } else {
                        qtaL = qtaKg;
                    }
                } else {
                    qtaL = qtaKg;
                }
            } else {
                qtaL = qtaKg;
            }
        } else {
            qtaL = (double) t.getNewValue();
            if (um.toLowerCase().equals("kg")) {
                if (massa > 0) {
                    if (massa < 99) {
                        qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                    } else {
                        qtaKg = qtaL;
                    }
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
                    if ((um.toLowerCase().equals("kg") && massa > 0) || (um.toLowerCase().equals("l"))) {
                        double fr = giacenza;
                        if (qtaL <= fr) {
                            // The same inclusive limit applies as in the kg handler: the litres,
                            // entered or derived, may equal the vessel's giacenza but not exceed
                            // it.
                            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
                        } else {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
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
        // With a header containing "kg", the litres derived above overwrite the value just stored,
        // so the row ends up holding the converted litres.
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
     * Commit handler for column_qtaL2 on the destination table. It converts exactly like the
     * discharge handlers, but it checks against the vessel's free space instead of its stock, and
     * it has no group-vessel exemption.
     */
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {

        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza = d.getColumn_giacenza();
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
            qtaKg = (double) t.getNewValue();
            if (um.toLowerCase().equals("kg")) {
                if (massa > 0) {
                    if (massa < 99) {
                        qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                    } else {
                        qtaL = qtaKg;
                    }
                } else {
                    qtaL = qtaKg;
                }
            } else {
                qtaL = qtaKg;
            }
        } else {
            qtaL = (double) t.getNewValue();
            if (um.toLowerCase().equals("kg")) {
                if (massa > 0) {
                    if (massa < 99) {
                        qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                    } else {
                        qtaKg = qtaL;
                    }
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }
        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if ((um.toLowerCase().equals("kg") && massa > 0) || (um.toLowerCase().equals("l"))) {
                    // residuo is multiplied by 100 before the comparison, the same /100 scale
                    // btnAggiungi2 uses when it adjusts the free space. Example: residuo 2.5
                    // allows up to 250 L, and 260 L triggers the error toast and leaves the row
                    // unchanged.
                    double fr = FXMLDocumentController.util.MyMathRound((residuo * 100), 3);
                    if (qtaL <= fr) {
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
                    } else {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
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
            if (KG_ROUNDUP) {
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }

    }

    /**
     * Commit handler for column_qtaKg2. It runs the free-space check of caricoControlloL and
     * stores the entered value as the row's kg.
     */
    public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {

        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza = d.getColumn_giacenza();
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
            qtaKg = (double) t.getNewValue();
            if (um.toLowerCase().equals("kg")) {
                if (massa > 0) {
                    if (massa < 99) {
                        qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                    } else {
                        qtaL = qtaKg;
                    }
                } else {
                    qtaL = qtaKg;
                }
            } else {
                qtaL = qtaKg;
            }
        } else {
            qtaL = (double) t.getNewValue();
            if (um.toLowerCase().equals("kg")) {
                if (massa > 0) {
                    if (massa < 99) {
                        qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                    } else {
                        qtaKg = qtaL;
                    }
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }
        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if ((um.toLowerCase().equals("kg") && massa > 0) || (um.toLowerCase().equals("l"))) {
                    double fr = FXMLDocumentController.util.MyMathRound((residuo * 100), 3);
                    if (qtaL <= fr) {
                        // The comparison uses litres even here, so a kg entry on a product with a
                        // density is turned into litres first. Example: 300 kg at density 1.2 give
                        // 250 L, which passes when residuo is at least 2.5.
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());
                    } else {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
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
     * Deletes the operation selected in table_operazioni through elimina, then unlocks the product
     * fields, resets the form and reloads the list. The reset also runs when the confirmation
     * inside elimina is refused. Without a selection nothing happens.
     */
    @FXML
    void btnEliminaMovimento(ActionEvent event) {
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                int id_delete = oper.getColumn_id();
                elimina(id_delete);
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
     * Opens the PDF manual in the desktop's default viewer on a separate thread, so the FX thread
     * does not wait for the desktop call. Nothing happens where java.awt.Desktop is not supported.
     */
    @FXML
    private void btnInfoAction(ActionEvent event) {
        new Thread(() -> {
        try {

            if (Desktop.isDesktopSupported()) {
                String br = FXMLDocumentController.util.getPathSO();
                String workingDir = System.getProperty("user.dir");
                // The file is looked up as doc/manuale_cert.pdf under the working directory, with
                // the parts joined by the separator string returned by getPathSO.
                String pathToSave = workingDir + br + "doc" + br + "manuale_cert.pdf";
                File myFile = new File(pathToSave);
                Desktop.getDesktop().open(myFile);
            }

        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
        }
        }).start();

    }

    /**
     * Starts a blank operation: it unlocks both product fields, hides the SIAN checkbox, clears
     * every field and both vessel tables through resetta, and reloads the operation list.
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
     * Opens the modal operation search and, after it closes, shows the result in table_operazioni.
     * An empty result reloads the default list, and a result starting with "#ERR:" is shown as an
     * error without its prefix. Any other result is parsed as a JSON array of operations.
     */
    @FXML
    void btnRicercaOperazione(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Ricerca");
            Scene scene = new Scene(loader.load());
            stage.setScene(scene);
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/search.png")));
            RicercaStampaOperazioneController controller = (RicercaStampaOperazioneController) loader.getController();
            // "AA" tells the search which operation type to list.
            controller.setOperazione("AA");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            String resultJSON = controller.getResult();
            // Only editText_prodotto1 is unlocked here. clearCampi and resetta below run for every
            // branch that does not return early.
            if (resultJSON.equals("")) {
                editText_prodotto1.setEditable(true);
                refreshLista();
            } else {
                String r = "";
                if (!resultJSON.startsWith("#ERR:")) {
                    lista_operazioni.clear();
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            // data_oper is converted with AnnoMeseGiornoTOGiornoMeseAnno for
                            // display. A bad record stops the loop with an alert, which keeps the
                            // rows already added and skips the reset below.
                            String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                            lista_operazioni.add(new ColumnTableOperazioniCantina(false, rec.getInt("id"), currentDate, rec.getString("cod_oper"), rec.getDouble("qta"), rec.getString("cod_tipo_vino"), rec.getInt("progressivo")));
                        } catch (JSONException | ParseException ex) {
                            FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }
                    }
                    table_operazioni.setItems(lista_operazioni);
                } else {
                    FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));
                }
            }
            clearCampi();
            resetta();
        } catch (IOException | JSONException ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Saves the current form through salva. Any exception, including a non-numeric reply that
     * salva parses as a number, is only logged.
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
     * Loads the selected operation into the form for editing, with both product fields locked.
     * idRowSelected is set here and set again inside modifica after its own resetta zeroes it.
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
                idRowSelected = oper.getColumn_id();
                modifica(idRowSelected);
            } catch (Exception ex) {
                Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Reloads the operations of type "AA" through refreshListaOperazioni. The old list is cleared
     * before the reference is replaced, so the table is empty rather than stale if the call
     * throws.
     */
    public void refreshLista() throws JSONException {
        lista_operazioni.clear();
        lista_operazioni = FXMLDocumentController.ricerca.refreshListaOperazioni("AA",-WBS_SHOW_LISTE_OPERAZIONI);
        table_operazioni.setItems(lista_operazioni);
    }

    /**
     * Shows the external documents linked to the selected operation as read from c_movimenti_mx,
     * one line each in the form "sigla serie/numero date". An error reply is shown as it is.
     */
    @FXML
    void btnCheckMexalDoc(ActionEvent event) {
        try {
            ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
            if (oper != null) {
                List<String> strSQL = new ArrayList<>();
                List<String> tipoSQL = new ArrayList<>();
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                List<Boolean> lastID = new ArrayList<>();
                lastID.add(false);
                // The operation id is an int, so it is concatenated into the query directly.
                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper=" + oper.getColumn_id());
                tipoSQL.add("select");

                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (!data_select.contains("#ERR:")) {
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    List<String> stringa = new ArrayList<>();
                    for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        stringa.add(rec.getString("mx_doc_sigla") + " " + rec.getInt("mx_doc_ser") + "/" + rec.getInt("mx_doc_num") + " " + FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data")) + "\n");
                    }
                    // The text is the list's toString with brackets and commas removed. Example:
                    // the entries "A 1/2 d\n" and "B 1/3 d\n" become "A 1/2 d\n B 1/3 d" after
                    // trim. Any comma inside a field is removed as well.
                    FXMLDocumentController.util.alertWindow(AlertType.INFORMATION, "INFORMAZIONE", "Documenti collegati su Mexal", stringa.toString().replace("[", "").replace("]", "").replace(",", "").trim());
                } else {
                    FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
                }
            }
        } catch (JSONException | ParseException e) {
            FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", e.toString());
        }
    }

    /**
     * Adds a destination vessel to table_2 through the modal vessel search. With GESTIONE_VASCHE
     * on, the first filter string names empty vessels plus source vessels being fully emptied. The
     * second asks for vessels with free space that hold the same product or are groups. A vessel
     * already present in table_2 is refused with a toast.
     */
    @FXML
    void btnAggiungi2(ActionEvent event) {
        try {
            List<Integer> id_vasca = new ArrayList<>();
            for (int i = 0; i < lista_1.size(); i++) {
                double val = lista_1.get(i).getColumn_giacenza();
                double val2 = lista_1.get(i).getColumn_qtaL();
                // A source vessel counts as fully emptied only when its outgoing litres equal its
                // giacenza exactly. Example: giacenza 300 with qtaL 300 adds its id, and qtaL
                // 299.5 does not.
                if (val == val2) {
                    id_vasca.add(lista_1.get(i).getColumn_id());
                }
            }
            String prodotto = editText_prodotto2.getText().trim();
            // Without a destination product nothing is opened, since both the filter and the new
            // row need that code.
            if (!prodotto.equals("")) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                Stage stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Vasca");
                stage.setScene(new Scene(loader.load()));
                SearchVasca controller2 = (SearchVasca) loader.getController();
                if (GESTIONE_VASCHE) {
                    String src = " WHERE giacenza=0 ";
                    for (int i = 0; i < id_vasca.size(); i++) {
                        src += " OR id=" + id_vasca.get(i) + " ";
                    }
                    // The product code goes through escapeSqlString before it is placed between
                    // quotes.
                    controller2.setSearch(src, " WHERE ((residuo>0 AND a.cod_tipo_vino='" + escapeSqlString(prodotto) + "' AND  a.flg_gruppo=0) OR (residuo>0 AND a.flg_gruppo=1)) GROUP BY codice_vaso ");
                } else {
                    controller2.setSearch(" GROUP BY codice_vaso ", "");
                }
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);
                stage.showAndWait();
                // An empty code means the search was closed without a choice, and nothing is
                // added.
                String codiceV = controller2.getCodice();
                String descrV = controller2.getDescrizione();
                Double capacitaV = controller2.getCapacita();

                Double residuoV = controller2.getResiduo();
                Double giacenzaV = controller2.getGiacenza();
                int idV = controller2.getID();
                if (!codiceV.equals("")) {
                    // s counts rows with the chosen vessel code; only 0 lets the vessel in, so
                    // each vessel appears at most once in table_2.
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
                        // When the chosen vessel is also a source in table_1, its giacenza is
                        // lowered and its free space is raised by the litres leaving it. This way
                        // the load check sees the state after the discharge. Example: giacenza
                        // 300, leaving 300 L, residuo 0 gives giacenza 0 and residuo
                        // (0*100+300)/100 = 3 on the /100 scale.
                        if (rer) {
                            for (int i = 0; i < lista_1.size(); i++) {
                                if (lista_1.get(i).getColumn_codiceVasca().equals(codiceV)) {
                                    giacenzaV = giacenzaV - lista_1.get(i).getColumn_qtaL();
                                    double residuo = FXMLDocumentController.util.MyMathRound(((residuoV * (double) 100) + lista_1.get(i).getColumn_qtaL()) / 100, 3);
                                    lista_2.add(new ColumnTablePoolCompleta(idV, prodotto, prodotto, codiceV, descrV, giacenzaV, residuo, codiceV, codiceV, codiceV, codiceV, null, 0d, 0d, true, codiceV, codiceV, null, null, prodotto, descrV, prodotto, 0d, codiceV, codiceV, codiceV, codiceV, codiceV, codiceV, "", "", "", capacitaV));

                                }
                            }
                        } else {
                            // A vessel that is not also a source keeps the giacenza and residuo
                            // returned by the search.
                            lista_2.add(new ColumnTablePoolCompleta(idV, prodotto, prodotto, codiceV, descrV, giacenzaV, residuoV, codiceV, codiceV, codiceV, codiceV, null, 0d, 0d, true, codiceV, codiceV, null, null, prodotto, descrV, prodotto, 0d, codiceV, codiceV, codiceV, codiceV, codiceV, codiceV, "", "", "", capacitaV));

                        }
                        table_2.setItems(lista_2);
                    } else {
                        FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                    }
                }
            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Adds a source vessel to table_1 through the modal vessel search. With vessel management on,
     * the filter asks for vessels with giacenza above 0 that hold the first product. Unlike
     * btnAggiungi2, it runs even with an empty product field, and it reads GESTIONE_VASCHE from
     * the parameters again instead of using the field.
     */
    @FXML
    void btnAggiungi1(ActionEvent event) {
        try {
            String prodotto = editText_prodotto1.getText().trim();
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Vasca");
            stage.setScene(new Scene(loader.load()));
            SearchVasca controller = (SearchVasca) loader.getController();
            HashMap lis = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = (Boolean) lis.get("GESTIONE_VASCHE");
            if (GESTIONE_VASCHE) {
                controller.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='" + escapeSqlString(prodotto) + "' ");
            } else {
                controller.setSearch(" GROUP BY codice_vaso ", "");
            }
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();

            String codiceV = controller.getCodice();
            String descrV = controller.getDescrizione();
            Double capacitaV = controller.getCapacita();

            Double residuoV = controller.getResiduo();
            Double giacenzaV = controller.getGiacenza();
            int idV = controller.getID();
            if (!codiceV.equals("")) {
                int s = 0;
                for (int i = 0; i < lista_1.size(); i++) {
                    if (lista_1.get(i).getColumn_codiceVasca().equals(codiceV)) {
                        s++;
                    }
                }
                if (s == 0) {
                    // New source rows start with zero litres and zero kg, with invio set to true,
                    // and with the vessel's capacity as the last argument.
                    lista_1.add(new ColumnTablePoolCompleta(idV, prodotto, "", codiceV, descrV, giacenzaV, residuoV, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0, 3), FXMLDocumentController.util.MyMathRound(0, 3), true, "", "", null, null, "", "", "", 0d, "", "", "", "", "", "", "", "", "", capacitaV));
                    table_1.setItems(lista_1);
                } else {
                    FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                }
            }
        } catch (IOException | JSONException | URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Opens the product registry as a maximized modal window, seeded with the first product
     * through setTipoVinoCrea. The code it returns becomes the second product and locks that
     * field, while an empty code clears and unlocks the field. Nothing happens without a first
     * product.
     */
    @FXML
    void btnCrea(ActionEvent event) {
        try {
            String prodotto1 = editText_prodotto1.getText().trim();
            if (!prodotto1.equals("")) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent rootLayout = loader.load();
                Scene scene = new Scene(rootLayout);
                Stage stage = new Stage();
                stage.setTitle("ANAGRAFICA PRODOTTI");
                stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/registry.png")));
                stage.setScene(scene);
                AnagProdottiController controller = ((AnagProdottiController) loader.getController());
                controller.setMyPrimaryStage(stage);
                controller.setTipoVinoCrea(prodotto1);
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setMaximized(true);
                stage.setResizable(true);
                stage.showAndWait();
                stage.close();
                String codice = controller.getCodiceTipoVino();
                String attocert = controller.getAttocert();
                // Setting editText_prodotto2 fires its text listener, which opens a search only
                // for a one-character value.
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
            FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Removes the selected source row; an index of -1 means no selection. The removal goes through
     * lista_1 itself, so the totals in salva and the rows in insert_update no longer include that
     * row.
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
     * Same as btnDelete1, for the destination table and lista_2.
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
     * Reads the three parameters, binds the columns of the operation list and of both vessel
     * tables, resets the form and loads the list. It then installs the edit cells, commit handlers
     * and product listeners, and finally fills the two combo boxes. A JSONException is shown in an
     * alert, and an IO or URI error is only logged.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            // The casts expect a Boolean under GESTIONE_VASCHE and KG_ROUNDUP and an Integer under
            // WBS_SHOW_LISTE_OPERAZIONI. A missing boolean entry makes the unboxing throw
            // NullPointerException, which the catches below do not handle.
            HashMap lis = FXMLDocumentController.util.getParameters();
            GESTIONE_VASCHE = (Boolean) lis.get("GESTIONE_VASCHE");
            KG_ROUNDUP = (Boolean) lis.get("KG_ROUNDUP");
            WBS_SHOW_LISTE_OPERAZIONI=(Integer) lis.get("WBS_SHOW_LISTE_OPERAZIONI");

            // PropertyValueFactory looks up the property or getter with the given name on the row
            // class at runtime, so a renamed getter leaves the column empty instead of failing to
            // compile.
            checked.setCellValueFactory(new PropertyValueFactory<>("checked"));
            column_id.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_data.setCellValueFactory(new PropertyValueFactory<>("column_data"));
            column_operazione.setCellValueFactory(new PropertyValueFactory<>("column_operazione"));
            column_codicetipovino.setCellValueFactory(new PropertyValueFactory<>("column_codicetipovino"));
            column_qta.setCellValueFactory(new PropertyValueFactory<>("column_qta"));
            column_progressivo.setCellValueFactory(new PropertyValueFactory<>("column_progressivo"));
            
            // The checked column of the operation list uses the project's CheckBoxTableCell.
            checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
                @Override
                public TableCell<ColumnTableOperazioniCantina, Boolean> call(
                        TableColumn<ColumnTableOperazioniCantina, Boolean> p) {
                    CheckBoxTableCell<ColumnTableOperazioniCantina, Boolean> cell = new CheckBoxTableCell<>();
                    return cell;
                }
            });
            
            // Both vessel tables bind the same ColumnTablePoolCompleta fields, so one row object
            // can describe a source or a destination vessel.
            column_id1.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_codice1.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
            column_descrizione1.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
            column_capacita1.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));
            column_giacenza1.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
            column_residuo1.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
            column_qtaL1.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
            column_qtaKg1.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
            column_invio1.setCellValueFactory(new PropertyValueFactory<>("column_invio"));

            column_capacita2.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));

            column_id2.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_codice2.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
            column_descrizione2.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
            column_giacenza2.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
            column_residuo2.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
            column_qtaL2.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
            column_qtaKg2.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
            column_invio2.setCellValueFactory(new PropertyValueFactory<>("column_invio"));

            // clearCampi, resetta and refreshLista run before the product text listeners are
            // attached, so the text resets made here cannot open a search window.
            editText_prodotto1.setEditable(true);
            editText_prodotto2.setEditable(true);
            clearCampi();
            resetta();
            refreshLista();

            // The invio columns get EditingCellBoolean cells. The quantity columns get
            // EditingCellDoubleScarico3 cells in table_1 and EditingCellDoubleCarico3 cells in
            // table_2.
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

            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> stringa
                    = new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellDoubleString();
                }
            };

            // Without vessel management the stock and free-space columns are hidden, since only
            // the checks that need GESTIONE_VASCHE use them.
            if (!GESTIONE_VASCHE) {
                column_giacenza1.setVisible(false);
                column_giacenza2.setVisible(false);
                column_residuo1.setVisible(false);
                column_residuo2.setVisible(false);
            }

            column_invio1.setCellFactory(invioflag);
            // An invio edit is written straight to the row without any check, and insert_update
            // stores it as flg_invio 1 or 0.
            column_invio1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {

                            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_invio(t.getNewValue());
                        }

                    }
            );
            // Each quantity column has its own handler. A JSONException from a product lookup is
            // logged, and the row is left unchanged because the lookups happen before any value is
            // stored.
            column_qtaKg1.setCellFactory(scarico);
            column_qtaKg1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                            try {
                                scaricoControlloKg(t);
                            } catch (JSONException ex) {
                                Logger.getLogger(TabAARDController.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
            );
            column_qtaL1.setCellFactory(scarico);
            column_qtaL1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                            try {
                                scaricoControlloL(t);
                            } catch (JSONException ex) {
                                Logger.getLogger(TabAARDController.class.getName()).log(Level.SEVERE, null, ex);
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
            column_qtaKg2.setCellFactory(carico);
            column_qtaKg2.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {

                            try {
                                caricoControlloKg(t);
                            } catch (JSONException ex) {
                                Logger.getLogger(TabAARDController.class.getName()).log(Level.SEVERE, null, ex);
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
                            } catch (JSONException ex) {
                                Logger.getLogger(TabAARDController.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }

                    }
            );

            // A new operation defaults to today's date.
            dtp_dataoper.setValue(LocalDate.now());

            // Passes 250 as the length limit for the note area.
            Utility.addTextLimiter(note, 250);

            // Typing the first character into the source product field opens the product search,
            // filtered by that character. Picking a product fills the code and description and
            // locks the field; closing without a choice clears it and leaves it editable.
            editText_prodotto1.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
                try {
                    if (!newValue.equals("")) {

                        // Only a value of length 1 opens the search. When setText puts a full code
                        // in the field (from the search, modifica or resetta), this listener fires
                        // again but opens nothing, unless that code is itself one character long.
                        if (newValue.length() == 1) {
                            String prodotto = editText_prodotto1.getText().trim();
                            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                            Stage stage = new Stage();
                            stage.setMaximized(false);
                            stage.setTitle("Prodotto");
                            stage.setScene(new Scene(loader.load()));
                            SearchProdottoPool controller = (SearchProdottoPool) loader.getController();
                            // Both branches pass the same category conditions in a different
                            // order. The source search passes ">0" as the third argument, where
                            // the destination search passes "".
                            if (GESTIONE_VASCHE) {
                                controller.setSearch(newValue, " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) )", ">0");
                            } else {
                                controller.setSearch(newValue, " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21) )", ">0");
                            }
                            stage.initModality(Modality.APPLICATION_MODAL);
                            stage.setResizable(false);
                            stage.showAndWait();

                            String codice = controller.getCodice();
                            String descr = controller.getDesString();
                            String attoCert = controller.getAttoCert();
                            String annoCert = controller.getAnno();
                            Double capacita = controller.getCapacita();
                            String id = controller.getID();
                            // An empty code means the search was closed without a choice.
                            if (!codice.equals("")) {
                                editText_prodottodescr1.setText(descr);
                                editText_prodotto1.setText(codice);
                                editText_prodotto1.setEditable(false);
                            } else {
                                editText_prodottodescr1.setText("");
                                editText_prodotto1.setText("");
                                editText_prodotto1.setEditable(true);
                            }
                            stage.close();
                        }
                    }

                } catch (Exception ex) {
                    FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                }
            });

            // The destination product field works the same way as the source field, with one
            // filter for both settings of GESTIONE_VASCHE.
            editText_prodotto2.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
                try {
                    if (!newValue.equals("")) {

                        if (newValue.length() == 1) {
                            String prodotto = editText_prodotto2.getText().trim();
                            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                            Stage stage = new Stage();
                            stage.setMaximized(false);
                            stage.setTitle("Prodotto");
                            stage.setScene(new Scene(loader.load()));
                            SearchProdottoPool controller = (SearchProdottoPool) loader.getController();
                            // The destination search passes "" as the third argument, unlike the
                            // ">0" of the source search.
                            controller.setSearch(newValue, " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21) )", "");
                            stage.initModality(Modality.APPLICATION_MODAL);
                            stage.setResizable(false);
                            stage.showAndWait();

                            String codice = controller.getCodice();
                            String descr = controller.getDesString();

                            String attoCert = controller.getAttoCert();
                            String statoFisico = controller.getStatoFisico();
                            String annoCert = controller.getAnno();
                            Double capacita = controller.getCapacita();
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
                    FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                }
            });

            table_1.setItems(lista_1);
            table_2.setItems(lista_2);

            // Both combo lists start with a null entry, so selectFirst leaves the method and
            // exemption codes empty, and salva then sends "".
            riempiMetodoPraticheEno();

            riempiEsoneroDeroga();

            cmbx_esoneroderoga.setItems(lista_esoneroderoga);

            cmbx_metodope2.setItems(lista_metodope);

        } catch (JSONException ex) {
            FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
        } catch (IOException | URISyntaxException ex) {
            Logger.getLogger(TabAARDController.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Fills lista_esoneroderoga with a leading null followed by the codice/descrizione rows of
     * sian_t_causale_obbligo_deroga. An error reply or a bad record stops with an alert and keeps
     * the entries added so far.
     */
    private void riempiEsoneroDeroga() throws JSONException {
        lista_esoneroderoga.clear();
        lista_esoneroderoga.add(null);
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<String> strSQLCond = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_causale_obbligo_deroga ");

        String json = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        // The query travels through sk1Comm as a "dbInteraction#@" request carrying the JSON built
        // by makeStringJsonDB. A reply containing "#ERR:" is an error; any other reply is read as
        // a JSON array of rows.
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + json);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_esoneroderoga.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }
            }
        } else {
            FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

    /**
     * Fills lista_metodope the same way from sian_t_metodo_pratiche_enologiche. Here a bad record
     * throws JSONException up to initialize, which shows it in an alert.
     */
    private void riempiMetodoPraticheEno() throws JSONException {
        lista_metodope.clear();
        lista_metodope.add(null);
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<String> strSQLCond = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_metodo_pratiche_enologiche ");
        String json = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + json);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec = arrayJson.getJSONObject(i);
                lista_metodope.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
            }
        } else {
            FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

    /**
     * Prepares a value for a single-quoted SQL literal: backslashes are doubled first, then each
     * single quote is doubled, and null becomes "". Example: it's\x becomes it''s\\x.
     */
    private static String escapeSqlString(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Deletes from Mexal the documents listed in docsMX and empties the list.
     */
    private void rollbackDocsMX() {
        // Each descriptor is split on "|". Field 0 is the sigla, fields 1 and 2 are serie and
        // numero, parsed as doubles and floored so "3.0" gives 3, and field 3 is a yyyymmdd date
        // rewritten as yyyy-mm-dd. The list is emptied only after every delete call has returned;
        // an exception stops with an alert and leaves all entries in place.
        try {
            for (int i = 0; i < docsMX.size(); i++) {
                String[] campi = docsMX.get(i).trim().split("\\|");
                String data = campi[3].substring(0, 4) + "-" + campi[3].substring(4, 6) + "-" + campi[3].substring(6, 8);
                FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{campi[0]}, new int[]{(int) Math.floor(Double.parseDouble(campi[1]))}, new int[]{(int) Math.floor(Double.parseDouble(campi[2]))}, new String[]{data}, new String[]{""});
            }
            docsMX.clear();
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Hides the SIAN id checkbox and its label and sets the text to "0", which insert_update
     * parses as "no SIAN id".
     */
    public void clearCampi() {
        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        check_idSian.setText("0");
        check_idSian.setSelected(false);
    }

    /**
     * Collects the form, checks both products, creates the external discharge and load documents
     * for linked articles, and passes the totals to insert_update. A validation error, a stopped
     * service or a failed document step ends the save with an alert, and documents already created
     * are deleted on the failures that come after them.
     */
    public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {

        // Reset on every save, so a confirmation given in an earlier attempt is not reused.
        controlIfChangeDate = false;
        String prodotto1 = "";

        String prodotto2 = "";
        String prodotto3 = "";
        String prodotto4 = "";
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

        String metodope1 = "";
        String metodope2 = "";

        String altre_varieta1 = "";
        String altre_varieta3 = "";

        String esonero_deroga = "";

        String num_doc_giust = "";
        String data_doc_giust = "";

        prodotto2 = editText_prodotto2.getText().trim();
        prodotto1 = editText_prodotto1.getText().trim();
        note_ = note.getText().trim();

        // A missing date leaves the string empty. LocalDate.toString gives yyyy-mm-dd, the form
        // that checkIFSameDate and SLCLCreate receive.
        LocalDate fty = dtp_dataoper.getValue();
        if (fty != null) {
            data_operazione = fty.toString();
        }

        fty = dtp_datadocgiust.getValue();
        if (fty != null) {
            data_doc_giust = fty.toString();
        }

        num_doc_giust = editText_numdocgiust.getText().trim();

        //PARTENZA
        perc_igp1 = editText_igp1.getText().trim();

        //ARRIVO
        perc_igp2 = editText_igp2.getText().trim();

        titoloalcoltot1 = editText_titoloalcoltot1.getText().trim();
        titoloalcolpot1 = editText_titoloalcolpot1.getText().trim();
        titoloalcoleff1 = editText_titoloalcoleff1.getText().trim();

        titoloalcoltot2 = editText_titoloalcoltot2.getText().trim();
        titoloalcolpot2 = editText_titoloalcolpot2.getText().trim();
        titoloalcoleff2 = editText_titoloalcoleff2.getText().trim();

        CodiceDescrizione des = cmbx_metodope2.getSelectionModel().getSelectedItem();
        if (des != null) {
            metodope2 = des.getCodice();
        }

        des = cmbx_esoneroderoga.getSelectionModel().getSelectedItem();
        if (des != null) {
            esonero_deroga = des.getCodice();
        }

        // Totals of the table rows. Example: source rows of 120 L and 80 L give qtaL1 = 200. Only
        // these totals reach the movements and documents, while insert_update writes each vessel
        // row separately.
        for (int i = 0; i < lista_1.size(); i++) {
            qtaKg1 += lista_1.get(i).getColumn_qtaKg();
            qtaL1 += lista_1.get(i).getColumn_qtaL();
        }

        for (int i = 0; i < lista_2.size(); i++) {
            qtaKg2 += lista_2.get(i).getColumn_qtaKg();
            qtaL2 += lista_2.get(i).getColumn_qtaL();
        }

        // There is room for 30 messages. This method adds at most four, always filling from index
        // 0 upward.
        String[] campi_vuoti = new String[30];
        int count = 0;

        if (prodotto1.equals("")) {
            campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante";
            count++;
        } else {

            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
            JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            String atto_cert = "";
            String classificazione = "";
            String codice_zona_viticola = "";
            String pratica_enologica = "";
            String stato_fisico = "";
            // The last record in the product's SIAN data wins. A product with no record keeps the
            // physical state "", and the check below refuses it, since only "1" passes.
            for (int j = 0; j < arr.length(); j++) {
                JSONObject obj = arr.getJSONObject(j);
                atto_cert = obj.getString("sian_atto_certificato");
                classificazione = obj.getString("sian_classificazione");
                codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                pratica_enologica = obj.getString("sian_pratiche_eno");
                stato_fisico = obj.getString("sian_cod_stato_fisico");

            }
            if (!stato_fisico.equals("1")) {
                campi_vuoti[count] = "(Prodotto scarico) Stato Fisico Campo bloccante";
                count++;
            }

            if (pratica_enologica.equals("")) {
                campi_vuoti[count] = "(Prodotto scarico) Pratica Enologica Campo bloccante";
                count++;
            }

        }

        // The destination product gets the same two checks as the source product.
        if (prodotto2.equals("")) {
            campi_vuoti[count] = "(Prodotto Scarico2) Campo bloccante";
            count++;
        } else {

            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
            JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            String atto_cert = "";
            String classificazione = "";
            String codice_zona_viticola = "";
            String pratica_enologica = "";
            String stato_fisico = "";
            double massa_vol = 0;
            for (int j = 0; j < arr.length(); j++) {
                JSONObject obj = arr.getJSONObject(j);
                atto_cert = obj.getString("sian_atto_certificato");
                classificazione = obj.getString("sian_classificazione");
                codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                pratica_enologica = obj.getString("sian_pratiche_eno");
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa_vol = obj.getDouble("sian_massa_volumica");

            }
            if (!stato_fisico.equals("1")) {
                campi_vuoti[count] = "(Prodotto scarico) Stato Fisico Campo bloccante";
                count++;
            }

            if (pratica_enologica.equals("")) {
                campi_vuoti[count] = "(Prodotto scarico) Pratica Enologica Campo bloccante";
                count++;
            }

        }

        HashMap lis = FXMLDocumentController.util.getParameters();
        String MEXAL_COLLEGAMENTO = lis.get("MEXAL_COLLEGAMENTO").toString();
        String MEXAL_COLLEGAMENTO_PRODOTTO_CONF = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String MEXAL_PRODUZIONE = lis.get("MEXAL_PRODUZIONE").toString();
        boolean GESTIONE_VASCHE = (Boolean) lis.get("GESTIONE_VASCHE");

        String resulT = "";

        // In edit mode, when the operation is not yet marked as sent to SIAN and its date differs
        // from the stored one, the user must type PROCEDI to accept losing its progressive number.
        // Any other answer leaves controlIfChangeDate false, and saving still continues.
        if (flag_modifica && !check_idSian.isSelected()) {
            if (!FXMLDocumentController.util.checkIFSameDate(idRowSelected, data_operazione)) {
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

        // Validation errors are reported only after the date prompt, so a user may confirm a date
        // change and still be stopped here. Since the entries start at index 0, testing the first
        // slot is enough, and any message makes the save return before anything is created.
        if (campi_vuoti[0] != null) {
            StringBuilder builder = new StringBuilder();
            for (String s : campi_vuoti) {
                if (s != null) {
                    builder.append(s + "\r\n");
                }
            }
            FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
            return;
        }

        String ret = "";
        resulT = "";
        // Each save starts a new list, so documents from an earlier failed attempt are neither
        // linked nor deleted again.
        docsMX = new ArrayList<>();
        List<String> prodotto = new ArrayList<>();
        List<Double> qta = new ArrayList<>();
        List<String> lotto = new ArrayList<>();
        List<Double> lotto_qta = new ArrayList<>();

        // The save goes on only when the "mdsZAPPER#@STATUS" request answers exactly "STARTED".
        // Any other reply ends it with an alert before any document is created.
        String shakeron = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER#@STATUS");
        if (shakeron.equals("STARTED")) {

            String stato_fisico = "";
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
            JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);

            // checkArtMexal answers with an error text or a number. A number above 0 means the
            // article is linked and gets a document. A reply that is neither makes parseInt throw,
            // and btnSalvaMovimento logs the exception.
            resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto1);
            if (resulT.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE:", "", resulT.trim());
                return;
            }
            int collegato = Integer.parseInt(resulT);
            if (collegato > 0) {
                double massa = 0;
                double volume_nominale = 0;
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                }
                // The document quantity follows the unit: the litres total for "l" and the kg
                // total for "kg". Any other unit adds nothing, so no document is made for that
                // product.
                if (um.toLowerCase().equals("l")) {
                    prodotto.add(prodotto1);
                    qta.add(qtaL1);
                    lotto.add("");
                    lotto_qta.add(0d);
                } else if (um.toLowerCase().equals("kg")) {
                    prodotto.add(prodotto1);
                    qta.add(qtaKg1);
                    lotto.add("");
                    lotto_qta.add(0d);
                }
            }

            if (prodotto.size() > 0) {
                // Requests the discharge document with "SL", "SCA" and "AARD" and with
                // idRowSelected. On success the returned descriptor is kept in docsMX for linking
                // or undo.
                ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "AARD", lotto, lotto_qta, idRowSelected);
                if (ret.contains("#ERR")) {
                    // On failure, every document already in docsMX is deleted. For this first
                    // document the list is still empty, so only the alert is shown.
                    for (int i = 0; i < docsMX.size(); i++) {
                        String[] sigle = new String[1];
                        int[] serie = new int[1];
                        int[] numeri = new int[1];
                        String[] date = new String[1];
                        String[] clienti = new String[1];
                        String[] campi = docsMX.get(i).trim().split("\\|");
                        sigle[0] = campi[0];
                        serie[0] = (int) Math.floor(Double.parseDouble(campi[1]));
                        numeri[0] = (int) Math.floor(Double.parseDouble(campi[2]));
                        String anno = campi[3].substring(0, 4);
                        String mese = campi[3].substring(4, 6);
                        String gg = campi[3].substring(6, 8);
                        date[0] = anno + "-" + mese + "-" + gg;
                        clienti[0] = "";
                        FXMLDocumentController.sk1Comm.deleteDocMexal(sigle, serie, numeri, date, clienti);
                    }
                    // An error text containing "Documento" gets an extra line asking the user to
                    // close the document left open and confirm again.
                    if (ret.contains("Documento")) {
                        FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                    } else {
                        FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ret);
                    }
                    return;
                } else {
                    docsMX.add(ret);
                }
            }

            // The four lists are reused for the load document, so they are emptied first.
            prodotto.clear();
            qta.clear();
            lotto.clear();
            lotto_qta.clear();

            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto2);
            if (resulT.contains("#ERR:")) {
                // The discharge document may already exist at this point, so it is deleted before
                // returning.
                rollbackDocsMX();
                FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE:", "", resulT.trim());
                return;
            }
            int collegato1 = Integer.parseInt(resulT);
            if (collegato1 > 0) {

                double massa = 0;
                double volume_nominale = 0;
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                }
                if (um.toLowerCase().equals("l")) {
                    prodotto.add(prodotto2);
                    qta.add(qtaL2);
                    lotto.add("");
                    lotto_qta.add(0d);
                } else if (um.toLowerCase().equals("kg")) {
                    prodotto.add(prodotto2);
                    qta.add(qtaKg2);
                    lotto.add("");
                    lotto_qta.add(0d);
                }
            }

            if (prodotto.size() > 0) {
                // Requests the load document with "CL", "CAR" and "AARD". On failure the loop
                // below deletes the discharge document created above.
                ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "CL", "CAR", "AARD", lotto, lotto_qta, idRowSelected);

                if (ret.contains("#ERR")) {
                    for (int i = 0; i < docsMX.size(); i++) {
                        String[] sigle = new String[1];
                        int[] serie = new int[1];
                        int[] numeri = new int[1];
                        String[] date = new String[1];
                        String[] clienti = new String[1];
                        String[] campi = docsMX.get(i).toString().split("\\|");
                        sigle[0] = campi[0];
                        serie[0] = (int) Math.floor(Double.parseDouble(campi[1]));
                        numeri[0] = (int) Math.floor(Double.parseDouble(campi[2]));
                        String anno = campi[3].substring(0, 4);
                        String mese = campi[3].substring(4, 6);
                        String gg = campi[3].substring(6, 8);
                        date[0] = anno + "-" + mese + "-" + gg;
                        clienti[0] = "";
                        FXMLDocumentController.sk1Comm.deleteDocMexal(sigle, serie, numeri, date, clienti);
                    }
                    if (ret.contains("Documento")) {
                        FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                    } else {
                        FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ret);
                    }
                    return;

                } else {
                    docsMX.add(ret);
                }
            }

            // Reached only when every document step succeeded. docsMX now holds zero, one or two
            // descriptors, and insert_update writes one link row for each.
            insert_update(data_operazione, prodotto1, prodotto2, qtaKg1, qtaL1,
                    qtaKg2, qtaL2, perc_igp1, titoloalcoltot1, titoloalcolpot1, titoloalcoleff1, perc_igp2, titoloalcoltot2, titoloalcolpot2, titoloalcoleff2, note_, metodope2, num_doc_giust, data_doc_giust, esonero_deroga);
        } else {
            //Sheker non avviato
            FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
        }
    }

    /**
     * Empties every input, both vessel tables and the edit state (flag_modifica false,
     * idRowSelected 0) and sets the operation date to today. The SIAN checkbox is handled
     * separately by clearCampi.
     */
    public void resetta() {
        note.setText("");
        editText_prodotto2.setText("");
        editText_prodotto1.setText("");
        editText_prodottodescr2.setText("");
        editText_prodottodescr1.setText("");
        dtp_datadocgiust.setValue(null);
        editText_igp1.setText("");
        editText_igp2.setText("");
        editText_numdocgiust.setText("");
        editText_titoloalcoltot1.setText("");
        editText_titoloalcolpot1.setText("");
        editText_titoloalcoleff1.setText("");

        editText_titoloalcoltot2.setText("");
        editText_titoloalcolpot2.setText("");
        editText_titoloalcoleff2.setText("");

        flag_modifica = false;
        dtp_dataoper.setValue(LocalDate.now());
        idRowSelected = 0;
        lista_1.clear();
        lista_2.clear();
        
        // Selects the leading null entry, which salva reads as no method.
        cmbx_metodope2.getSelectionModel().selectFirst();
    }

    /**
     * Loads operation rowID into the form: first its SIAN id and send date, then every movement
     * row with its product data. The discharge movement fills the source side and the load
     * movement fills the destination side, each with its vessel rows. Errors are shown in alerts.
     */
    public void modifica(int rowID) throws JSONException {
        try {
            HashMap lis = FXMLDocumentController.util.getParameters();
            String MEXAL_COLLEGAMENTO = lis.get("MEXAL_COLLEGAMENTO").toString();
            String MEXAL_COLLEGAMENTO_PRODOTTO_CONF = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
            String MEXAL_PRODUZIONE = lis.get("MEXAL_PRODUZIONE").toString();
            boolean GESTIONE_VASCHE = (Boolean) lis.get("GESTIONE_VASCHE");

            // resetta zeroes idRowSelected, so the id is set again right after it.
            resetta();
            idRowSelected = rowID;
            int id_mov = 0;
            List<String> tipoSQL = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();

            List<Integer> lenghtBidimensionalArray = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
            String json = "";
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
            // The IF turns a zero send date into SQL null.
            strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id=" + idRowSelected + "");
            json = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);

            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + json);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    id_sian = rec.getInt("invio_sian_id");
                    data_sian = rec.getString("invio_sian_data");
                }

                // A SIAN id above 0 shows the checkbox with the id as its text. The box is ticked
                // only when a real send date exists, meaning one that is not "", "0000-00-00" or
                // "null".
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
                    //NASCONDO LA CHECK BOX SIAN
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
                // Returns one row per movement of the operation, joined with the product, sugar
                // content, exemption, method and treatment tables. Because the WHERE clause
                // filters the product join on the GLOBAL_ values, a movement whose product is
                // missing for the current codes drops out.
                strSQL.add("SELECT b.altre_varieta,b.trattamenti,u.DESCRIZIONE AS descr_trattamenti,h.descrizione AS descr_cod_esonero_deroga,f.DESCRIZIONE AS descr_tenore_zucchero,z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,a.cod_esonero_deroga,b.tenore_zucchero,z.sian_massa_volumica,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,z.descrizione,b.cod_stato_fisico,z.codice,b.id,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume,b.metodope,t.DESCRIZIONE AS descr_metodope FROM c_operazioni AS a "
                        + "LEFT JOIN c_movimenti AS b ON b.id_oper=a.id "
                        + "LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf "
                        + "LEFT JOIN sian_t_tenore_zuccheri AS f ON b.tenore_zucchero=f.CODICE "
                        + "LEFT JOIN sian_t_causale_obbligo_deroga AS h ON a.cod_esonero_deroga=h.codice "
                        + "LEFT JOIN sian_t_metodo_pratiche_enologiche AS t ON b.metodope=t.CODICE "
                        + "LEFT JOIN sian_t_trattamenti AS u ON b.trattamenti=u.CODICE WHERE a.id=" + idRowSelected + " "
                        + "AND z.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' "
                        + "AND z.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                        + "AND z.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' "
                        + "AND z.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
                json = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + json);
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

                    double massa = 0;

                    int ls = 0;
                    // Each row is read into the same locals. Shared fields such as the note, the
                    // dates and the exemption end up with the last row's values, while tipo_mov
                    // and prod_stato send each row to one side of the form.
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
                            // Any "null" text inside these values is removed, which turns a null
                            // field into "".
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
                            if (!data_oper.equals("")) {
                                dtp_dataoper.setValue(LocalDate.parse(data_oper));
                            }
                            if (!data_documento_giust.equals("")) {
                                dtp_datadocgiust.setValue(LocalDate.parse(data_documento_giust));
                            }

                            editText_numdocgiust.setText(num_doc_giust);

                            // The exemption is selected through a new CodiceDescrizione, so
                            // whether it matches an entry in the list depends on how that class
                            // compares objects. An empty code selects the leading null.
                            if (esonero_deroga.equals("")) {
                                cmbx_esoneroderoga.getSelectionModel().selectFirst();
                            } else {
                                CodiceDescrizione ert = new CodiceDescrizione(esonero_deroga, descr_esonero);
                                cmbx_esoneroderoga.getSelectionModel().select(ert);
                            }
                            // A discharge ("S") in state "B" fills the source side, and a load
                            // ("C") in state "F" fills the destination side. Any other row only
                            // sets the shared fields.
                            if (tipo_mov.equals("S") && prod_stato.equals("B")) {
                                editText_igp1.setText(percigp);
                                editText_titoloalcoltot1.setText(titolo_alcol_tot);
                                editText_titoloalcolpot1.setText(titolo_alcol_pot);
                                editText_titoloalcoleff1.setText(titolo_alcol_eff);
                                editText_prodotto1.setText(prodotto);
                                editText_prodottodescr1.setText(descrizione);
                                tipoSQL = new ArrayList<>();
                                strSQL = new ArrayList<>();
                                lastID = new ArrayList<>();
                                lastID.add(false);

                                // Reads the vessel movements that belong to movement id_mov, one
                                // row per vessel code.
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                                        + "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a "
                                        + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");

                                tipoSQL.add("select");

                                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                                if (!data_select.contains("#ERR:")) {
                                    double qta = 0;
                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    if (arrayo.length() > 0) {
                                        for (int k = 0; k < arrayo.length(); k++) {
                                            try {
                                                JSONObject recr = arrayo.getJSONObject(k);
                                                // Stored discharge quantities are negative, so the
                                                // sign is flipped back for display.
                                                qta = recr.getDouble("qta_mov") * -1;
                                                int id = recr.getInt("id");
                                                JSONArray array = null;
                                                // With vessel management, a group vessel (flg_gruppo
                                                // '1') must also match the product and the
                                                // certification fields read from the movement, while
                                                // a normal vessel matches on its id alone. Without
                                                // vessel management only the id is used.
                                                if (GESTIONE_VASCHE) {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='" + escapeSqlString(prodotto) + "' AND num_prot_ido='" + escapeSqlString(num_prot) + "' AND ente_cert='" + escapeSqlString(ente_cert) + "' AND data_ido='" + escapeSqlString(data_ido) + "' AND id=" + id + " AND flg_gruppo='1') OR (id=" + id + " AND flg_gruppo='0')  GROUP BY id ");
                                                } else {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                                }
                                                double capacita = recr.getDouble("capacita");
                                                double giacenza = 0;
                                                double residuo = 0;
                                                // The last record wins, and no record leaves
                                                // giacenza and residuo at 0.
                                                for (int j = 0; j < array.length(); j++) {
                                                    JSONObject recd = array.getJSONObject(j);
                                                    int id_vas = recd.getInt("id");
                                                    giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                    residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                                }
                                                boolean relbool = false;
                                                if (recr.getInt("flg_invio_sian") == 1) {
                                                    relbool = true;
                                                }
                                                double kg = 0;

                                                // Example: 100 L at density 1.1 give 110 kg. massa
                                                // is 0 for products not measured in kg, so kg then
                                                // equals the litres.
                                                if (massa > 0 && massa < 99) {
                                                    kg = FXMLDocumentController.util.MyMathRound(qta * massa, 3);
                                                } else {
                                                    kg = qta;
                                                }
                                                double litriMov = qta;
                                                // KG_ROUNDUP is read again from the parameters here
                                                // instead of from the field.
                                                boolean KG_ROUNDUP = (Boolean) lis.get("KG_ROUNDUP");
                                                if (KG_ROUNDUP) {
                                                    kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                                                }
                                                // The row carries the stored litres and kg, the
                                                // product's cod_prod_mx, and invio set from the
                                                // vessel movement, where flg_invio_sian 1 gives
                                                // true.
                                                lista_1.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr, recr.getString("codice_vaso"), recr.getString("descr_vaso"), giacenza, residuo, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(litriMov, 3), FXMLDocumentController.util.MyMathRound(kg, 3), relbool, "", "", null, null, cod_prod_mx, "", "", 0d, "", "", "", "", "", "", "", "", "", capacita));
                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                                                return;
                                            }
                                        }
                                        // con vasi collegati non si aggiunge la riga di sola giacenza
                                        continue;
                                    }
                                    // Reached only when the movement has no vessel rows. A single
                                    // row then shows the product's litres from giacenzaVino as
                                    // giacenza, residuo 0 and no vessel code.
                                    JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");

                                    double giacenza_back = 0;
                                    for (int j = 0; j < ar.length(); j++) {
                                        JSONObject obj = ar.getJSONObject(j);
                                        giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                    }
                                    // The movement's litres and kg are stored negative, so they
                                    // are flipped back to positive.
                                    lista_1.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr, "", "", giacenza_back, 0d, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(litri * -1, 3), FXMLDocumentController.util.MyMathRound(qta_mov * -1, 3), false, "", "", null, null, cod_prod_mx, "", "", 0d, "", "", "", "", "", "", "", "", "", 0d));
                                }

                            } else if (tipo_mov.equals("C") && prod_stato.equals("F")) {
                                // The destination side also restores the winemaking method into
                                // cmbx_metodope2.
                                editText_prodotto2.setText(prodotto);
                                editText_prodottodescr2.setText(descrizione);
                                editText_igp2.setText(percigp);
                                editText_titoloalcoltot2.setText(titolo_alcol_tot);
                                editText_titoloalcolpot2.setText(titolo_alcol_pot);
                                editText_titoloalcoleff2.setText(titolo_alcol_eff);

                                // A non-empty code is selected through a new CodiceDescrizione,
                                // and an empty code selects the leading null.
                                if (!metodope.equals("")) {
                                    CodiceDescrizione ert = new CodiceDescrizione(metodope, descr_metodope.replace("null", ""));
                                    if (ert != null) {
                                        cmbx_metodope2.getSelectionModel().select(ert);
                                    }
                                } else {
                                    cmbx_metodope2.getSelectionModel().selectFirst();
                                }

                                tipoSQL = new ArrayList<>();
                                strSQL = new ArrayList<>();
                                lastID = new ArrayList<>();
                                lastID.add(false);
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                                        + "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a "
                                        + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");

                                tipoSQL.add("select");

                                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                                if (!data_select.contains("#ERR:")) {
                                    double qta = 0;
                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    if (arrayo.length() > 0) {
                                        for (int k = 0; k < arrayo.length(); k++) {
                                            try {
                                                JSONObject recr = arrayo.getJSONObject(k);
                                                // Load quantities are stored positive, so they are
                                                // used as they are.
                                                qta = recr.getDouble("qta_mov");
                                                int id = recr.getInt("id");
                                                JSONArray array = null;
                                                if (GESTIONE_VASCHE) {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='" + escapeSqlString(prodotto) + "' AND num_prot_ido='" + escapeSqlString(num_prot) + "' AND ente_cert='" + escapeSqlString(ente_cert) + "' AND data_ido='" + escapeSqlString(data_ido) + "' AND id=" + id + " AND flg_gruppo='1') OR (id=" + id + " AND flg_gruppo='0')  GROUP BY id ");
                                                } else {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                                }
                                                double capacita = recr.getDouble("capacita");
                                                double giacenza = 0;
                                                double residuo = 0;
                                                for (int j = 0; j < array.length(); j++) {
                                                    JSONObject recd = array.getJSONObject(j);
                                                    int id_vas = recd.getInt("id");
                                                    giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                    residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                                }
                                                boolean relbool = false;
                                                if (recr.getInt("flg_invio_sian") == 1) {
                                                    relbool = true;
                                                }
                                                double kg = 0;
                                                if (massa > 0 && massa < 99) {
                                                    kg = FXMLDocumentController.util.MyMathRound(qta * massa, 3);
                                                } else {
                                                    kg = qta;
                                                }
                                                double litriMov = qta;

                                                boolean KG_ROUNDUP = (Boolean) lis.get("KG_ROUNDUP");
                                                if (KG_ROUNDUP) {
                                                    kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                                                }
                                                lista_2.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr, recr.getString("codice_vaso"), recr.getString("descr_vaso"), giacenza, residuo, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(litriMov, 3), FXMLDocumentController.util.MyMathRound(kg, 3), relbool, "", "", null, null, cod_prod_mx, "", "", 0d, "", "", "", "", "", "", "", "", "", capacita));
                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                                                return;
                                            }
                                        }
                                        // con vasi collegati non si aggiunge la riga di sola giacenza
                                        continue;
                                    }
                                    JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");

                                    double giacenza_back = 0;
                                    for (int j = 0; j < ar.length(); j++) {
                                        JSONObject obj = ar.getJSONObject(j);
                                        giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                    }
                                    // The destination fallback row keeps the stored positive
                                    // litres and kg.
                                    lista_2.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr, "", "", giacenza_back, 0d, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(litri, 3), FXMLDocumentController.util.MyMathRound(qta_mov, 3), false, "", "", null, null, cod_prod_mx, "", "", 0d, "", "", "", "", "", "", "", "", "", 0d));
                                }
                            }
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }
                    }
                    // Set only after every row has been read. An early return on a JSON error
                    // leaves it false.
                    flag_modifica = true;
                } else {
                    FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
                }
            } else {
                FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
            }
        } catch (IOException | URISyntaxException | JSONException ex) {
            FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    }

    /**
     * Builds and sends one batch that creates the operation or, in edit mode, replaces it. The
     * batch holds an optional DELETE of the old row, the c_operazioni insert, the discharge
     * movement with its vessel rows, the load movement with its vessel rows, an optional SIAN
     * update and one link per external document. Each statement appends one entry to the
     * statement, type, length and lastID lists and fills row iterator of the two parameter arrays.
     */
    public void insert_update(String data_operazione, String prodotto1,
            String prodotto2, double qtaKg1, double qtaL1,
            double qtaKg2, double qtaL2, String percigp1, String titoloalcoltot1, String titoloalcolpot1,
            String titoloalcoleff1, String percigp2, String titoloalcoltot2, String titoloalcolpot2, String titoloalcoleff2, String note, String metodope2, String num_doc_giust, String data_doc_giust, String esoneroderoga) {
        try {
            int iterator = 0;
            Double residuo_prev = 0d;
            HashMap map = FXMLDocumentController.util.getParameters();
            boolean SIAN_INVIO_VASI = Boolean.parseBoolean(map.get("SIAN_INVIO_VASI").toString());
            double residuo = 0;
            int iteratorVasca = 0;
            int iteratorProdotto = 0;
            double qtaKg = 0;
            String num_protC = "";
            String data_idoC = "";
            String ente_certC = "";
            List<String> tipoSQL = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
            String json = "";
            String data_select = "";
            String[][] tipo_ins = null;
            String[][] valore = null;
            int size1 = table_1.getItems().size();
            int size2 = table_2.getItems().size();
            // mo counts the fixed rows: the c_operazioni insert and the SET @id_oper, plus the
            // DELETE when editing.
            int mo = 2;
            if (flag_modifica) {
                mo = 3;
            }
            int idsi = 0;
            // idsi reserves one row for the SIAN update, which is added later under the same
            // condition.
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
            double massa = 0;
            double volume_nominale = 0;
            String prodotto = prodotto1;
            // The unit and density of each product decide how many vessel rows its side
            // contributes.
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            volume_nominale = 0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            // The count must match what is added later. A product in "l", or in "kg" with a
            // density above 0, adds the movement, its SET and one row per vessel; any other
            // product adds only the movement and its SET. && binds before ||, so the test equals
            // the one used when the vessel rows are written.
            if (massa > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                mas1 += 2 + size1;
            } else {
                mas1 += 2;
            }

            prodotto = prodotto2;
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            volume_nominale = 0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            if (massa > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                mas2 += 2 + size2;
            } else {
                mas2 += 2;
            }

            // Example: a new operation with no SIAN id, two documents, litres on both sides, two
            // source vessels and one destination vessel gives 2 + 2 + 0 + (2 + 2) + (2 + 1) = 11
            // rows, one per statement added.
            int towt = mo + docsMX.size() + idsi + mas1 + mas2 + mas3;

            // Rows for SET and DELETE statements use only column 0. Rows filled from sqlUtil are
            // replaced by arrays of their own length.
            tipo_ins = new String[towt][35];
            valore = new String[towt][35];

            if (flag_modifica) {

                // In edit mode the old operation is deleted first, in the same batch, and a new
                // row is inserted in its place.
                strSQL.add("DELETE FROM c_operazioni WHERE id=" + idRowSelected);
                tipoSQL.add("delete");
                lastID.add(false);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                lenghtBidimensionalArray.add(0);
                iterator++;
            }

            // insert_c_operazioni leaves the statement, its types, values, lengths and lastID
            // flags in sqlUtil's lists. They are copied right after the call and before the next
            // sqlUtil call, and the same pattern repeats for every insert below.
            FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "AA", data_operazione,
                    "0", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "0",
                    FXMLDocumentController.GLOBAL_CODCOMM, esoneroderoga, note, "1", "", data_doc_giust, num_doc_giust, "0");

            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;

            lastID.add(false);
            tipoSQL.add("insert");
            // Stores the new operation id in @id_oper right after its insert, for the movements
            // and links below. Any insert placed between the two statements would change the id
            // captured here.
            strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;

            String cod_prod_mx = "";
            String res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto1);
            // An "#ERR" product lookup deletes the Mexal documents created in salva() and stops
            // without writing anything.
            if (res.equals("#ERR")) {
                rollbackDocsMX();
                FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", res + " " + prodotto1);
                return;
            }
            // Any "null" text in the reply is removed, so a product without an external code
            // stores "".
            cod_prod_mx = res.replace("null", "");
            stato_fisico = "";

            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
            }
            // Discharge movement ("S", state "B"): kg and litres are stored negative, so 200 L
            // becomes "-200.0".
            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S", prodotto1, "", "", "", "0", (-1 * qtaKg1) + "", (-1 * qtaL1) + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "B", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", percigp1, titoloalcoltot1, titoloalcolpot1, titoloalcoleff1, "", "", "", "", "", "");

            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;

            lastID.add(false);
            tipoSQL.add("insert");
            // @id_mov now holds the discharge movement's id for the vessel rows that follow; it is
            // set again after the load movement.
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;

            // Vessel rows are written only for products in litres, or in kg with a density. Each
            // row takes the vessel id, the row's litres negated, and its invio flag as 1 or 0.
            if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                for (int i = 0; i < size1; i++) {

                    int flg_invio = 0;
                    if (lista_1.get(i).getColumn_invio()) {
                        flg_invio = 1;
                    }

                    // The vessel id and litres come from table_1's items, while the invio flag
                    // comes from lista_1 at the same index; both refer to the same list once
                    // initialize has bound it.
                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", table_1.getItems().get(i).getColumn_id() + "", "0", "AA", prodotto1, (-1 * table_1.getItems().get(i).getColumn_qtaL()) + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");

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
                rollbackDocsMX();
                FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", res + " " + prodotto2);
                return;
            }
            cod_prod_mx = res.replace("null", "");
            stato_fisico = "";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
            }

            // Load movement ("C", state "F") with positive quantities and the chosen method code.
            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "C", prodotto2, "", "", "", "0", (qtaKg2) + "", (qtaL2) + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "F", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", percigp2, titoloalcoltot2, titoloalcolpot2, titoloalcoleff2, "", "", "", metodope2, "", "");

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

            if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                for (int i = 0; i < size2; i++) {
                    int flg_invio = 0;
                    if (lista_2.get(i).getColumn_invio()) {
                        flg_invio = 1;
                    }
                    // Destination vessel rows store their litres positive.
                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", table_2.getItems().get(i).getColumn_id() + "", "0", "AA", prodotto2, (table_2.getItems().get(i).getColumn_qtaL()) + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;
                }
            }

            // Runs only when the loaded operation had a SIAN id. A ticked box, or an unticked box
            // without a confirmed date change, keeps the id and sets today's date as the send
            // date. A confirmed date change with the box unticked clears the id and stores the
            // zero date.
            if (Integer.parseInt(check_idSian.getText().trim()) > 0) {
                lastID.add(false);
                tipoSQL.add("update");

                String hj = "UPDATE c_operazioni SET invio_sian_id=";
                if (check_idSian.isSelected()) {
                    hj += Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
                } else if (!check_idSian.isSelected() && !controlIfChangeDate) {
                    hj += Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
                } else if (!check_idSian.isSelected() && controlIfChangeDate) {
                    hj += "0,invio_sian_data='0000-00-00' ";
                }
                hj += "WHERE id=@id_oper";
                strSQL.add(hj);

                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator++;
            }

            // Each descriptor needs at least seven pipe fields: sigla, serie, numero, the yyyymmdd
            // date, tipo_mov, causale and magazzino.
            for (int i = 0; i < docsMX.size(); i++) {
                String[] parts = docsMX.get(i).trim().split("\\|");
                String sigla = parts[0];
                int serie = (int) Math.floor(Double.parseDouble(parts[1]));
                int numero = (int) Math.floor(Double.parseDouble(parts[2]));
                // causale and magazzino are floored from doubles, like serie and numero, so "12.0"
                // gives 12.
                int causale = (int) Math.floor(Double.parseDouble(parts[5]));
                int magazzino = (int) Math.floor(Double.parseDouble(parts[6]));
                String anno = parts[3].substring(0, 4);
                String mese = parts[3].substring(4, 6);
                String gg = parts[3].substring(6, 8);
                String data = anno + "-" + mese + "-" + gg;
                String tipo_mov = parts[4];
                FXMLDocumentController.sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "@id_oper", sigla, serie + "", numero + "", data, causale + "", magazzino + "", "", "", "", "", "", "", "", "", "", "", "", "", "", tipo_mov, FXMLDocumentController.GLOBAL_CODCOMM);
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;

            }

            // All statements go out in one request. lenghtBidimensionalArray holds the parameter
            // count of each statement, 0 for the plain ones.
            String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);

            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            // On success both product fields are unlocked, the form is reset and the list
            // reloaded. On an error reply the external documents created by salva are deleted,
            // since no link rows were written for them.
            if (!data_select.contains("#ERR:")) {
                editText_prodotto1.setEditable(true);
                editText_prodotto2.setEditable(true);
                clearCampi();
                resetta();
                refreshLista();
                flag_modifica = false;
                FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
            } else {
                rollbackDocsMX();
                FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
            }
        } catch (IOException | URISyntaxException | JSONException ex) {
            FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }

    }

    /**
     * Deletes operation id_delete after the user types PROCEDI. Its external documents are deleted
     * first; then one batch removes the c_operazioni row and, when the operation had a SIAN id,
     * adds a row of tipo_oper "C" with the same code, date and SIAN id. The result is false on
     * every path, success included, and btnEliminaMovimento does not read it.
     */
    public boolean elimina(int id_delete) {

        int id_sian_deri = 0;
        String cod_oper_de = "";

        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String json = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;

        String strJson = "";

        // The typed word is compared after trimming, so surrounding spaces are accepted but case
        // must match exactly.
        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        Optional<String> resultim = dialogim.showAndWait();
        // Cancelling the dialog or typing anything other than PROCEDI ends the method without
        // changes.
        if (resultim.isPresent()) {
            if (!resultim.get().trim().trim().equals("PROCEDI")) {
                return false;
            }
            try {

                List<String> prodotto = new ArrayList<>();
                List<Double> qta = new ArrayList<>();

                tipoSQL = new ArrayList<>();
                strSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);
                strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx  WHERE id_oper=" + id_delete);
                tipoSQL.add("select");

                strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (!data_select.contains("#ERR:")) {
                    // "[]" means the operation has no linked documents, so no delete call is made.
                    if (!data_select.equals("[]")) {
                        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

                        int mx_num[] = new int[arrayJson.length()];
                        String mx_data[] = new String[arrayJson.length()];
                        String mx_cod_cli[] = new String[arrayJson.length()];
                        String mx_sigla[] = new String[arrayJson.length()];
                        int mx_ser[] = new int[arrayJson.length()];
                        int mx_mag[] = new int[arrayJson.length()];
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                mx_sigla[i] = rec.getString("mx_doc_sigla");
                                // Dates are passed as yyyymmdd by removing the dashes.
                                mx_data[i] = rec.getString("mx_doc_data").replace("-", "");
                                mx_mag[i] = rec.getInt("mx_doc_magazzino");
                                mx_num[i] = rec.getInt("mx_doc_num");
                                mx_ser[i] = rec.getInt("mx_doc_ser");
                                mx_cod_cli[i] = rec.getString("mx_doc_clifor");

                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                                return false;
                            }
                        }

                        // All documents go in one call. A reply that lacks "#OK:" and does not
                        // mention a missing document only raises a warning, and the database
                        // delete continues.
                        String err = FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla, mx_ser, mx_num, mx_data, mx_cod_cli);
                        if (!err.contains("#OK:") && !err.toUpperCase().contains("DOCUMENTO NON TROVATO")) {
                            FXMLDocumentController.util.alertWindow(AlertType.WARNING, "ATTENZIONE", "", err);
                        }
                    }

                    String data_oper = "";

                    strSQL = new ArrayList<>();
                    tipoSQL = new ArrayList<>();
                    lastID = new ArrayList<>();
                    lastID.add(false);
                    // The last record's SIAN id, operation code and date are kept for the reversal
                    // row.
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
                                FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                                return false;
                            }
                        }
                    } else {
                        FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
                        return false;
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
                        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                id_mov_ = rec.getInt("id");

                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                                return false;
                            }
                        }
                    } else {
                        FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
                        return false;
                    }

                    strSQL = new ArrayList<>();
                    tipoSQL = new ArrayList<>();
                    lastID = new ArrayList<>();
                    lenghtBidimensionalArray = new ArrayList<>();

                    int iterator = 0;
                    if (id_sian_deri > 0) {
                        // One parameter row is reserved for the DELETE, plus a second row of 14
                        // columns for the reversal insert when the operation has a SIAN id.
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

                    if (id_sian_deri > 0) {
                        //Inserisco lo storno sian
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

                    // Sent as one batch. On success the form and the SIAN checkbox are reset, and
                    // btnEliminaMovimento reloads the list afterward.
                    strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                    if (!data_select.contains("#ERR:")) {

                        resetta();
                        check_idSian.setVisible(false);
                        label_Sian.setVisible(false);
                        check_idSian.setText("0");
                        check_idSian.setSelected(false);
                        FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
                        return false;

                    } else {
                        FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
                        return false;
                    }

                } else {
                    FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
                    return false;
                }
            } catch (Exception ex) {
                FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.getMessage());
                return false;
            }
        } else {
            return false;
        }
    }

}
