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

    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio1;
    /**
     * The key is the concatenation of the global company, sub-company, ICQRF and COMM codes as
     * they are when this controller is created. Later changes to those globals are not picked up.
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
    @FXML
    private DatePicker dtp_datadocgiust;

    @FXML
    private TextField editText_numdocgiust;
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_esoneroderoga;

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
     * When true, the handlers accept any quantity without limit checks.
     */
    public boolean flag_modifica = false;

    /**
     * Turns on the quantity checks against stock or residual value.
     */
    boolean GESTIONE_VASCHE = false;
    /**
     * When set, kilograms derived from litres are rounded up with RoundUpCeiling.
     */
    boolean KG_ROUNDUP = false;

    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();

    ObservableList<CodiceDescrizione> lista_esoneroderoga = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero = FXCollections.observableArrayList();

    List<String> docsMX = null;
    int idRowSelected = 0;
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
    boolean controlIfChangeDate = false;

    /**
     * Opens the product registry tab for the product typed in the field. An empty field does
     * nothing. The tab is tracked in the shared open-tabs map under this company key plus the FXML
     * name, so a second request reuses the existing tab.
     */
    @FXML
    void btnActionModificaProdotto3(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = this.editText_prodotto3.getText();
        if (prodotto.equals(""))
            return;
        // If the tab is already open, its content is reloaded so the new controller receives this
        // product, rather than keeping the old one.
        Tab existingTab = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
        if (existingTab != null) {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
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
            // The tab pane is reached two levels above the root pane, so this view must sit
            // directly inside a tab of a TabPane.
            TabPane tabPane = (TabPane)this.anchormaster.getParent().getParent();
            tabPane.getTabs().add(newTab);
            tabPane.getSelectionModel().select(newTab);
            NavigatorICQRFController.openTabs.put(chiave + "AnagProdotti.fxml", newTab);
            // The map entry is removed when the tab closes. Without this, a later request would
            // find a stale tab and load content into it.
            newTab.setOnClosed(new EventHandler<Event>() {
                public void handle(Event t) {
                    NavigatorICQRFController.openTabs.remove(TabLIELController.this.chiave + "AnagProdotti.fxml");
                }
            });
        }
    }

    /**
     * Cell-edit handler for an outgoing quantity. It keeps the kg and litre values of the edited
     * row consistent and, when tank management is on, rejects a litre amount above the row's
     * stock. The column header text decides which side was edited: any header containing "kg" is
     * treated as kilograms. The value is stored with setColumn_qtaKg.
     */
    public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) throws JSONException {
        String sian, categoria, um, prodotto, error;
        ColumnTablePoolCompleta row = event.getRowValue();
        double giacenza = row.getColumn_giacenza();
        String nomeColonna = event.getTableColumn().getText();
        int id_vaso = row.getColumn_id();
        // Rows whose tank belongs to a group skip the stock check below.
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
        prodotto = row.getColumn_prodotto();
        sian = categoria = um = error = "";
        double limit = 0.0D;
        double massa = 0.0D;
        // With an empty product code the unit of measure stays "" and the mass stays 0, so
        // kilograms and litres are copied one to one and no limit applies.
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0.0D;
            // A lookup result containing "#ERR" leaves the mass at 0, which turns off the
            // conversion below.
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
                    // Kilograms become litres by dividing by the mass per volume, rounded to three
                    // decimals. For example, 100 kg at a mass of 1.25 gives 80.0 L. A mass of 99
                    // or more is not used as a factor, so litres equal kilograms.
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
                    // Litres become kilograms by multiplying by the mass per volume, rounded to
                    // three decimals. For example, 80 L at a mass of 1.25 gives 100.0 kg.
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
                    // The stock limit applies only when litres can be worked out: a kg product
                    // with a positive mass, or a product measured in litres. Any other unit of
                    // measure accepts the value unchecked.
                    if ((um.toLowerCase().equals("kg") && massa > 0.0D) || um
                            .toLowerCase().equals("l")) {
                        limit = giacenza;
                        // The comparison is always in litres, whichever column was edited, so a kg
                        // entry is converted before it is checked against the stock.
                        if (qtaL <= limit) {
                            event.getTableView().getItems()
                                    .get(event.getTablePosition().getRow())
                                    .setColumn_qtaKg(event.getNewValue());
                        } else {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                            // This return comes before either quantity is written, so a rejected
                            // edit leaves both the kg and the litre values of the row as they
                            // were.
                            return;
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
        } else {
            // In edit mode every limit check is skipped and the new value is always stored.
            event.getTableView().getItems()
                    .get(event.getTablePosition().getRow()).setColumn_qtaKg(event.getNewValue());
        }
        // The other quantity is derived only after the edited value has passed the check. Editing
        // a kg column fills in litres; any other column fills in kilograms.
        if (nomeColonna.toLowerCase().contains("kg")) {
            row.setColumn_qtaL(qtaL);
        } else {
            // With rounding up on, only kilograms derived from litres are rounded up. Kilograms
            // typed directly are left as entered.
            if (this.KG_ROUNDUP)
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            row.setColumn_qtaKg(qtaKg);
        }
    }

    /**
     * Same rules as scaricoControlloKg: stock limit in litres, skip for grouped tanks and in edit
     * mode, other quantity derived afterwards. The only difference is that the accepted value is
     * stored with setColumn_qtaL.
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
                // A mass below 99 is used as the kg-per-litre factor. Otherwise the quantities are
                // copied one to one.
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
                        // The check compares litres, even when a kg column was edited.
                        if (qtaL <= limit) {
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
        // The derived quantity overwrites the other column of the same row object that was checked
        // above.
        if (nomeColonna.toLowerCase().contains("kg")) {
            row.setColumn_qtaL(qtaL);
        } else {
            if (this.KG_ROUNDUP)
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            row.setColumn_qtaKg(qtaKg);
        }
    }

    /**
     * Cell-edit handler for an incoming quantity. When tank management is on, the limit is the
     * row's residual value, not its stock, and grouped tanks are not exempt. Kg and litre
     * conversion works as in the outgoing handlers.
     */
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) throws JSONException {
        ColumnTablePoolCompleta row = event.getRowValue();
        row.getColumn_giacenza();
        String nomeColonna = event.getTableColumn().getText();
        // The residual value is read once, before the edit. The limit below is computed from this
        // snapshot.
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
        if (!this.flag_modifica) {
            if (this.GESTIONE_VASCHE) {
                if ((um.toLowerCase().equals("kg") && massa > 0.0D) || um
                        .toLowerCase().equals("l")) {
                    // The limit is the residual value times 100, rounded to three decimals. For
                    // example, a residual of 12.5 allows at most 1250.0 litres.
                    limit = FXMLDocumentController.util.MyMathRound(residuo * 100.0D, 3);
                    if (qtaL <= limit) {
                        event.getTableView().getItems()
                                .get(event.getTablePosition().getRow())
                                .setColumn_qtaL(event.getNewValue());
                    } else {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                        // Returning here keeps the previous quantities of the row. The derived
                        // column is not updated either.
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
        // Kilograms derived from litres may be rounded up. Litres derived from kilograms are not.
        if (nomeColonna.toLowerCase().contains("kg")) {
            row.setColumn_qtaL(qtaL);
        } else {
            if (this.KG_ROUNDUP)
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            row.setColumn_qtaKg(qtaKg);
        }
    }

}
