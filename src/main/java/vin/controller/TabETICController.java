/*
 * Records an ET cellar operation in a JavaFX form: one unloaded product (scarico, fields ending in
 * 1) becomes one loaded product (carico, fields ending in 2), split over the rows of table_lotto2,
 * which lista_2 backs. initialize wires the table cells, the product search dialogs and the combo
 * boxes. modifica loads a saved operation and sets flag_modifica. salva validates the form,
 * creates MX documents through sk1Comm and keeps their references in docsMX, then insert_update
 * sends one SQL batch that inserts the operation, or replaces it when editing. elimina removes an
 * operation and its MX documents; resetta and clearCampi empty the form, and refreshLista reloads
 * table_operazioni.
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
import static vin.controller.FXMLDocumentController.util;
import static vin.controller.NavigatorICQRFController.openTabs;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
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
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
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
import vin.Class.EditingCellDoublePool;
import vin.Class.EditingCellIntegerAPool;
import vin.Class.EditingCellIntegerDAPool;
import vin.Class.EditingCellStringPool;

/**
 * State shared across methods: modifica sets flag_modifica and idRowSelected, and salva and
 * insert_update read them. salva fills docsMX, and insert_update stores it or uses it to delete
 * documents. controlIfChangeDate carries the date-change confirmation from salva to insert_update.
 * resetta puts most of this state back to its starting values.
 */
public class TabETICController implements Initializable {

    @FXML
    public CheckBox chk_creadocmexal;
    @FXML
    private AnchorPane anchormaster;
    /**
     * label_Sian and check_idSian become visible only when the loaded operation has a SIAN id
     * greater than zero; clearCampi hides them again.
     */
    @FXML
    public Label label_Sian;
    /**
     * The checkbox text holds the SIAN id as digits, and insert_update reads it with
     * Integer.parseInt, so it must always hold an integer. clearCampi and elimina set it to "0"
     * for operations that have no id.
     */
    @FXML
    public CheckBox check_idSian;
    @FXML
    public TextField editText_prodotto1;
    @FXML
    public TextField editText_prodottodescr1;
    /**
     * Items come from items_lotto, with a null entry first. salva stores the description of the
     * selected item as lotto1, and btnAggiungi2 copies that same description into each new carico
     * row.
     */
    @FXML
    public ComboBox<CodiceDescrizione> cmbx_lotto1;
    /**
     * Items come from items_cert, with a null entry first. In salva the selected item's code,
     * description and entecert become num_prot1, data_ido1 and ente_cert1, which go on the scarico
     * movement.
     */
    @FXML
    public ComboBox<CertificazioneComboBox> cmbx_certificazione1;
    /**
     * Number of pieces unloaded. Blank text counts as 0.0 in salva, and the value must equal the
     * sum of column_nconfez over lista_2 or the save is blocked.
     */
    @FXML
    public TextField editText_qta1;
    @FXML
    public TextField editText_titoloalcoltot1;
    @FXML
    public TextField editText_titoloalcolpot1;
    @FXML
    public TextField editText_titoloalcoleff1;
    @FXML
    public ComboBox<CodiceDescrizione> cmbx_tenorezucchero1;
    @FXML
    public DatePicker dtp_data;
    @FXML
    public TextArea txtArea_note;
    @FXML
    public TextField editText_prodotto2;
    @FXML
    public TextField editText_prodottodescr2;
    @FXML
    public TextField editText_titoloalcoltot2;
    @FXML
    public TextField editText_titoloalcolpot2;
    @FXML
    public TextField editText_titoloalcoleff2;
    @FXML
    public ComboBox<CodiceDescrizione> cmbx_tenorezucchero2;
    @FXML
    public VBox v_boxvasca;
    /**
     * Each row is one carico movement: an MX product code, a lot, a piece count, and optional
     * label numbering in serie, da, a and totale.
     */
    @FXML
    public TableView<ColumnTablePoolCompleta> table_lotto2;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, Integer> column_id2;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, String> column_prodottoMexal2;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, String> column_prodottodecrMexal2;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, String> column_serie2;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, String> column_da2;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, String> column_a2;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, String> column_totale2;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, String> column_lotto2;
    /**
     * Bound to the row property column_nconfez, the piece count of that carico row. salva sums
     * these counts and compares the total with editText_qta1.
     */
    @FXML
    public TableColumn<ColumnTablePoolCompleta, Double> column_qta2;
    /**
     * refreshLista replaces this list with a new one and rebinds the table. Code holding the old
     * list keeps an emptied list that no longer backs the table.
     */
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    /**
     * Backing list of table_lotto2. setETICFromMX, btnAggiungi2 and modifica add rows, btnElimina2
     * removes them, resetta clears it, and salva and insert_update read it to build the documents
     * and the movements.
     */
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    /**
     * One list shared by both sugar-level combo boxes. It starts with a null entry, so selectFirst
     * means "no sugar level".
     */
    ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero = FXCollections.observableArrayList();
    /**
     * Refilled in place by fillerComboBoxLotto and emptied by resetta. cmbx_lotto1 is bound to
     * this same list in initialize.
     */
    ObservableList<CodiceDescrizione> items_lotto = FXCollections.observableArrayList();
    /**
     * Refilled in place by riempiComboBoxCertificazione and reset to a single null entry by
     * resetta.
     */
    ObservableList<CertificazioneComboBox> items_cert = FXCollections.observableArrayList();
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
     * modifica sets this to true once an operation is fully loaded, and resetta and insert_update
     * set it back to false. While true, salva may ask for the date-change confirmation and
     * insert_update puts a DELETE of idRowSelected first in its batch.
     */
    private boolean flag_modifica = false;
    /**
     * Each entry is a pipe-separated document reference read as
     * sigla|serie|numero|YYYYMMDD|tipo_mov|causale|magazzino. salva creates a new list on every
     * save attempt, so error clean-up and storage in insert_update cover only the documents of
     * that attempt.
     */
    List<String> docsMX = null;

    /**
     * Id of the c_operazioni row being edited, or 0 for a new operation. It is passed to
     * SLCLCreate and SLDBPCreate and is used in the DELETE of the edit batch; resetta sets it back
     * to 0.
     */
    int idRowSelected = 0;
    //parametri
    boolean GESTIONE_VASCHE = false;
    boolean KG_ROUNDUP = false;
    /**
     * refreshLista passes this value negated to refreshListaOperazioni.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
    /**
     * Built once, when the controller is created, from the static globals as they are at that
     * moment. It prefixes the openTabs key, so each company, sub-company, ICQRF and committente
     * combination registers its own product-master tab.
     */
    String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ + FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;

    /**
     * Set to true only when the user confirms the date change with "PROCEDI" in salva.
     * insert_update then clears the SIAN id and date instead of keeping them.
     */
    boolean controlIfChangeDate = false;

    /**
     * Prefills the form from an MX finished product: the linked WBS product becomes the carico
     * product with one row for the given quantity and lot. The first component whose WBS product
     * has physical state '3' becomes the scarico product. Any exception, including a non-integer
     * qta, ends in an error alert.
     */
    public void setETICFromMX(String prodottoMXconf, String qta, String lotto) {
        try {
            // The form, lista_2, and the lot and certification items are emptied first, so the row
            // added below is the only carico row and no earlier selection survives.
            clearCampi();
            resetta();
            refreshLista();
            //CERCO MATERIA PRIMA CONFEZIONATA COLLEGATA A QUESTO ARTICOLO MX
            List<String> strSQL = new ArrayList<>();
            // Request pattern used for every query: strSQL, tipoSQL and lastID hold one entry per
            // statement. lenghtBidimensionalArray holds each statement's number of ? placeholders.
            // tipo_ins and valore hold one row per statement, with one type and one value per
            // placeholder, in order.
            List<String> tipoSQL = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<>();
            String[][] tipo_ins = null;
            String[][] valore = null;
            String strJson = "";
            String data_select = "";
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            strSQL.add("SELECT c.codice,c.descrizione,b.codice AS mx_codice,b.descrizione AS mx_descr "
                    + "FROM   gen_tipo_vino_ana_mx AS b "
                    + " LEFT JOIN gen_tipo_vino_ana"
                    + " AS c ON b.id_tipo_vino_ana=c.id "
                    + "WHERE b.codice=? AND b.azienda=? AND b.sotto_az=?");
            tipoSQL.add("select");
            // Three placeholders, bound in order to the MX code, GLOBAL_AZIENDA and
            // GLOBAL_SOTTOAZZ; the values and types below must stay in this order.
            lenghtBidimensionalArray.add(3);
            tipo_ins = new String[1][3];
            valore = new String[1][3];
            tipo_ins[0][0] = "string";
            tipo_ins[0][1] = "string";
            tipo_ins[0][2] = "string";
            valore[0][0] = prodottoMXconf;
            valore[0][1] = GLOBAL_AZIENDA;
            valore[0][2] = GLOBAL_SOTTOAZZ;
            strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
            // The reply is a JSON array as text. A reply containing "#ERR:" is treated as a
            // failure and shown as is.
            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                List<String> stringa = new ArrayList<>();
                String codiceWBSconf = "", codiceWBSconfdescr = "", codiceMXconf = "", codiceMXconfdescr = "", codiceWBSsenzaetic = "", codiceWBSsenzaeticdescr = "", codiceMXsenzaetic = "", codiceMXsenzaeticdescr = "";
                // When several rows match, the last one wins. When none match, every code stays
                // "", and the "not linked" alert further down is shown.
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    codiceWBSconf = rec.getString("codice");
                    codiceWBSconfdescr = rec.getString("descrizione");
                    codiceMXconfdescr = rec.getString("mx_descr");
                    codiceMXconf = rec.getString("mx_codice");

                }
                //if colllegato
                if (!codiceWBSconf.equals("")) {
                    //prodotto carico
                    editText_prodotto2.setText(codiceWBSconf);
                    // The setText just above fires the editText_prodotto2 listener from
                    // initialize. That listener opens the search dialog only when the new text is
                    // exactly one character long.
                    editText_prodottodescr2.setText(codiceWBSconfdescr);
                    // The new carico row carries the MX code and description found above, the lot
                    // passed in, and Integer.parseInt(qta) pieces. qta must therefore be
                    // whole-number text; for example "12.5" throws NumberFormatException, which
                    // the outer catch shows as an alert.
                    CodiceDescrizione ten_zuch = null;
                    Date dt_ido = null;
                    //AGGIUNGO A LISTA LOTTI IL PRODOTTO CARICO
                    lista_2.add(new ColumnTablePoolCompleta(
                            0,
                            codiceWBSconf,
                            codiceWBSconfdescr,
                            "",
                            "",
                            0.0,
                            0.0,
                            "",
                            "",
                            "",
                            "",
                            ten_zuch,
                            0.0,
                            0.0,
                            false,
                            "",
                            "",
                            ten_zuch,
                            dt_ido,
                            codiceMXconf,
                            codiceMXconfdescr,
                            lotto,
                            Integer.parseInt(qta),
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            0.0
                    )
                    );
                    // Refreshed instead of rebound, because resetta already bound table_lotto2 to
                    // lista_2.
                    table_lotto2.refresh();
                    //CERCO SE VERUNA MP COLLEGATA A QUESTO CONFEZIONATO
                    strSQL = new ArrayList<>();
                    tipoSQL = new ArrayList<>();
                    lastID = new ArrayList<>();
                    strSQL = new ArrayList<>();
                    tipoSQL = new ArrayList<>();
                    lastID = new ArrayList<>();
                    lastID.add(false);

                    // Lists the components recorded in gen_tipo_vino_ana_mx_comp for this finished
                    // MX code, and keeps only the MX items whose WBS product has
                    // sian_cod_stato_fisico '3'. The five placeholders are the finished MX code,
                    // then azienda and sotto_az for the inner query, then azienda and sotto_az for
                    // the outer one.
                    strSQL.add("SELECT b.codice,b.descrizione,a.codice AS mx_codice,a.descrizione AS mx_descr  "
                            + "FROM gen_tipo_vino_ana_mx AS a "
                            + "LEFT JOIN gen_tipo_vino_ana AS b ON a.id_tipo_vino_ana=b.id "
                            + "LEFT JOIN ( "
                            + "SELECT a.codice_comp_mx "
                            + "FROM gen_tipo_vino_ana_mx_comp AS a "
                            + "LEFT JOIN gen_tipo_vino_ana_mx AS b ON a.codice_pf_mx=b.codice AND a.azienda=b.azienda AND a.sotto_az=b.sotto_az "
                            + "LEFT JOIN gen_tipo_vino_ana AS c ON b.id_tipo_vino_ana=c.id "
                            + "WHERE b.codice=? AND b.azienda=? AND b.sotto_az=? "
                            + ") AS d ON a.codice=d.codice_comp_mx "
                            + "WHERE a.azienda=? AND a.sotto_az=? AND b.sian_cod_stato_fisico='3' "
                            + "AND a.codice=d.codice_comp_mx "
                            + ""
                    );

                    tipoSQL.add("select");
                    lenghtBidimensionalArray = new ArrayList<>();
                    lenghtBidimensionalArray.add(5);
                    tipo_ins = new String[1][5];
                    valore = new String[1][5];
                    tipo_ins[0][0] = "string";
                    tipo_ins[0][1] = "string";
                    tipo_ins[0][2] = "string";
                    tipo_ins[0][3] = "string";
                    tipo_ins[0][4] = "string";
                    valore[0][0] = prodottoMXconf;
                    valore[0][1] = GLOBAL_AZIENDA;
                    valore[0][2] = GLOBAL_SOTTOAZZ;
                    valore[0][3] = GLOBAL_AZIENDA;
                    valore[0][4] = GLOBAL_SOTTOAZZ;
                    strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                    data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
                    if (!data_select.contains("#ERR:")) {
                        arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                        stringa = new ArrayList<>();
                        
                        // As in the first query, the last matching component wins. With no match
                        // the scarico side stays empty and the user fills it in by hand.
                        for (int i = 0; i < arrayJson.length(); i++) {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            codiceWBSsenzaetic = rec.getString("codice");
                            codiceWBSsenzaeticdescr = rec.getString("descrizione");
                            codiceMXsenzaeticdescr = rec.getString("mx_descr");
                            codiceMXsenzaetic = rec.getString("mx_codice");
                        }
                    } else {
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    }

                    //UNA MP COLLEGATA CON QUESTO CONFEZIONATO-->PRODOTTO SCARICO
                    if (!codiceWBSsenzaetic.equals("")) {
                        // Only reached when a component was found; this fills the scarico side,
                        // which is otherwise left blank.
                        editText_prodotto1.setText(codiceWBSsenzaetic);
                        editText_prodottodescr1.setText(codiceWBSsenzaeticdescr);
                        //RIEMPIO LOTTI E CERTIFICAZIONI RELATIVE
                        fillerComboBoxLotto(codiceWBSsenzaetic);
                        // Lots and certifications must be loaded before a lot is selected, because
                        // selection looks for an item already in items_lotto.
                        riempiComboBoxCertificazione(codiceWBSsenzaetic);
                        // The scarico piece count is set to the same text as the carico row's
                        // count, so salva's equality check passes if neither is changed.
                        editText_qta1.setText(qta);
                        // The lot is selected by a new item built from the code, so selection
                        // relies on CodiceDescrizione equality with the loaded items.
                        if (!lotto.equals("")) {
                            CodiceDescrizione lottoItem = new CodiceDescrizione(lotto, lotto);
                            cmbx_lotto1.getSelectionModel().select(lottoItem);
                        }
                    }
                } else {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Prodotto Confezionato non collegato.");
                }

            } else {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }
        } catch (Exception e) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }
    }

    /**
     * Opens the product-master form on the carico product code. When openTabs already holds a tab
     * for this chiave, fresh content is loaded into it and the tab is selected. Otherwise a new
     * tab is added to the TabPane two levels above anchormaster and registered in openTabs.
     * Nothing happens when the carico code is empty.
     */
    @FXML
    void btnActionModificaProdotto2(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto2.getText();
        if (!prodotto.equals("")) {
            //BOTTONE MODIFICA PRODOTTO
            Tab tabAnag = openTabs.get(chiave + "AnagProdotti.fxml");
            if (tabAnag != null) {
                // The FXML is loaded again even for an existing tab, so
                // setProdottoModificaOperazione always reaches the controller that is actually
                // displayed.
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                tabAnag.setContent(loader.load());
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                TabPane node = tabAnag.getTabPane();
                SingleSelectionModel<Tab> selectionModel = node.getSelectionModel();
                selectionModel.select(tabAnag);
            } else {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent pa = loader.load();
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                Tab tabe = new Tab("ANAGRAFICA PRODOTTI");
                tabe.setContent(pa);
                // Relies on the layout nesting: anchormaster's grandparent must be a TabPane, or
                // this cast throws ClassCastException.
                TabPane pane = (TabPane) anchormaster.getParent().getParent();
                pane.getTabs().add(tabe);
                pane.getSelectionModel().select(tabe);
                openTabs.put(chiave + "AnagProdotti.fxml", tabe);
                // The key is removed when the tab closes, so the next click creates a new tab
                // instead of reusing a closed one.
                tabe.setOnClosed(new EventHandler<Event>() {
                    @Override
                    public void handle(Event closeEvent) {
                        if (openTabs.containsKey(chiave + "AnagProdotti.fxml")) {
                            openTabs.remove(chiave + "AnagProdotti.fxml");
                        }
                    }
                });
            }
        }
    }

    /**
     * Performs the same steps as btnActionModificaProdotto2, also on the code in
     * editText_prodotto2.
     */
    @FXML
    void btnActionModificaProdotto(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto2.getText();
        if (!prodotto.equals("")) {
            //BOTTONE MODIFICA PRODOTTO
            Tab tabAnag = openTabs.get(chiave + "AnagProdotti.fxml");
            if (tabAnag != null) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                tabAnag.setContent(loader.load());
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                TabPane node = tabAnag.getTabPane();
                SingleSelectionModel<Tab> selectionModel = node.getSelectionModel();
                selectionModel.select(tabAnag);
            } else {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent pa = loader.load();
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                Tab tabe = new Tab("ANAGRAFICA PRODOTTI");
                tabe.setContent(pa);
                TabPane pane = (TabPane) anchormaster.getParent().getParent();
                pane.getTabs().add(tabe);
                pane.getSelectionModel().select(tabe);
                openTabs.put(chiave + "AnagProdotti.fxml", tabe);
                tabe.setOnClosed(new EventHandler<Event>() {
                    @Override
                    public void handle(Event closeEvent) {
                        if (openTabs.containsKey(chiave + "AnagProdotti.fxml")) {
                            openTabs.remove(chiave + "AnagProdotti.fxml");
                        }
                    }
                });
            }
        }
    }

    /**
     * Opens the MX product search, seeded with the carico code, as a blocking modal window. It
     * then appends a carico row with the chosen MX code and description, the lot selected on the
     * scarico side, and 0.0 pieces. The user sets the piece count by editing column_qta2
     * afterwards.
     */
    @FXML
    void btnAggiungi2(ActionEvent event) {

        try {
            String prodotto = editText_prodotto2.getText().trim();
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoMexalEtic.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Vasca");
            stage.setScene(new Scene((Pane) loader.load()));
            SearchProdottoEticController controller = loader.getController();
            controller.setSearch(prodotto);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            String codice = controller.getCodice();
            String descr = controller.getDesString();
            // The lot is the description of the selected scarico lot, or "" when the null entry or
            // nothing is selected.
            CodiceDescrizione cd = cmbx_lotto1.getSelectionModel().getSelectedItem();
            String lotto = "";
            if (cd != null) {
                lotto = cd.getDescrizione();
            }
            lista_2.add(new ColumnTablePoolCompleta(
                    0,
                    prodotto,
                    "",
                    "",
                    "",
                    0.0,
                    0.0,
                    "",
                    "",
                    "",
                    "",
                    null,
                    0.0,
                    0.0,
                    false,
                    "",
                    "",
                    null,
                    null,
                    codice,
                    descr,
                    lotto,
                    0.0,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    0.0));
            table_lotto2.setItems(lista_2);

        } catch (IOException ex) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        } catch (Exception ex) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }

    }

    /**
     * getSelectedIndex returns -1 when no row is selected, and nothing is removed in that case.
     */
    @FXML
    void btnElimina2(ActionEvent event) {
        int idriga = table_lotto2.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_2.remove(idriga);
            table_lotto2.setItems(lista_2);
        }
    }

    /**
     * elimina asks for the "PROCEDI" password and does the deletion. Afterwards the form is reset
     * and the list reloaded whatever elimina did, and the product fields become editable again.
     */
    @FXML
    void btnEliminaMovimento(ActionEvent event) {
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                int id_delete = oper.getColumn_id();
                boolean cancellato = elimina(id_delete);
                editText_prodotto1.setEditable(true);
                editText_prodotto2.setEditable(true);
                clearCampi();
                resetta();
                refreshLista();
            } catch (IOException | JSONException | URISyntaxException e) {
            }
        }
    }

    /**
     * Opens doc/manuale_cert.pdf under the working directory, building the path with the separator
     * from util.getPathSO. A separate thread is used so the Desktop call does not hold up the
     * JavaFX thread.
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
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
        }).start();
    }

    /**
     * Starts a new operation: unlocks both product fields, which modifica locks, then empties the
     * form and reloads the operation list.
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
     * Opens the operation search for "IM" as a blocking modal window, styled from the second entry
     * of util.checkLayout(). "Layout Default" uses the default sheet, "Layout Chiaro" the light
     * one and "Layout Scuro" the dark one; any other text adds no stylesheet. The returned JSON
     * then replaces the contents of table_operazioni.
     */
    @FXML
    void btnRicercaOperazione(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Ricerca");

            Scene scene = new Scene((Pane) loader.load());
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
            stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/vin/images/search.png")));
            RicercaStampaOperazioneController controller = loader.getController();
            controller.setOperazione("IM");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            String resultJSON = controller.getResult();
            // An empty result means the search closed without a choice, so the normal operation
            // list is reloaded instead.
            if (resultJSON.equals("")) {
                editText_prodotto1.setEditable(true);
                refreshLista();
            } else {
                String r = "";
                // A reply starting with "#ERR:" is the error case; other replies are parsed as
                // the operation list, and one bad record aborts the whole list.
                if (!resultJSON.startsWith("#ERR:")) {
                    lista_operazioni.clear();
                    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(resultJSON);
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            // data_oper is converted by util.AnnoMeseGiornoTOGiornoMeseAnno for
                            // display. A ParseException or JSONException on any record shows an
                            // alert and leaves the method with the list only partly filled.
                            String currentDate = util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                            lista_operazioni.add(new ColumnTableOperazioniCantina(
                                    false,
                                    rec.getInt("id"),
                                    currentDate,
                                    rec.getString("cod_oper"),
                                    rec.getDouble("qta"),
                                    rec.getString("cod_tipo_vino"),
                                    rec.getInt("progressivo")
                            )
                            );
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
            // Runs after both the loaded-list and the empty-result paths, but not after a record
            // failed to parse, because that path returns earlier.
            clearCampi();
            resetta();
        } catch (IOException | JSONException ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Runs salva. Its checked exceptions and JSONException are only logged, so nothing tells the
     * user when they happen.
     */
    @FXML
    void btnSalvaMovimento(ActionEvent event) {
        try {
            salva();
        } catch (JSONException | IOException | URISyntaxException | ParseException ex) {
            Logger.getLogger(TabCERTController.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Loads the selected operation for editing. The product fields are locked so the product codes
     * of a saved operation cannot be retyped, which also keeps their search dialogs from opening.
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
                // Set before modifica, but modifica runs resetta, which puts it back to 0, so
                // modifica assigns it again after that call.
                idRowSelected = oper.getColumn_id();
                modifica(idRowSelected);

            } catch (Exception ex) {
                Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * ricerca builds a new list of "ET" operations. Because the field then points at a different
     * list object, the table has to be bound to it again.
     */
    public void refreshLista() throws JSONException {
        lista_operazioni.clear();
        // The parameter is negated before it is passed on; for example, a value of 30 is sent as
        // -30.
        lista_operazioni = ricerca.refreshListaOperazioni("ET", -WBS_SHOW_LISTE_OPERAZIONI);
        table_operazioni.setItems(lista_operazioni);
    }

    /**
     * Shows the MX documents stored in c_movimenti_mx for the selected operation, one line each as
     * "sigla ser/num date". Nothing happens when no operation is selected.
     */
    @FXML
    void btnCheckMexalDoc(ActionEvent event) {
        try {
            ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
            if (oper != null) {
                List<String> strSQL = new ArrayList<>();
                List<String> tipoSQL = new ArrayList<>();
                List<Boolean> lastID = new ArrayList<>();
                String strJson = "";
                String data_select = "";
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);
                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper=" + oper.getColumn_id());
                tipoSQL.add("select");
                strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (!data_select.contains("#ERR:")) {
                    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                    List<String> stringa = new ArrayList<>();
                    for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        stringa.add(rec.getString("mx_doc_sigla") + " " + rec.getInt("mx_doc_ser") + "/" + rec.getInt("mx_doc_num") + " " + util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data")) + "\n");
                    }
                    // Brackets and commas are removed from the list's toString, so each entry,
                    // which already ends in "\n", becomes its own line. For example "[A 1/5 d\n, B
                    // 2/6 d\n]" becomes "A 1/5 d\n B 2/6 d" after trim. Commas inside the values
                    // are removed too.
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
     * Order matters here. The parameters come first, then the cell bindings, then the form reset
     * and list load, then the editable cells and listeners. Combo boxes are bound to their lists
     * last. Any exception during setup stops the rest and shows only its message.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            HashMap lis = util.getParameters();
            //PARAMETRI
            GESTIONE_VASCHE = (Boolean) lis.get("GESTIONE_VASCHE");
            // The casts require these keys to hold a Boolean and an Integer. A value of any other
            // type throws ClassCastException, which ends setup.
            KG_ROUNDUP = (Boolean) lis.get("KG_ROUNDUP");
            WBS_SHOW_LISTE_OPERAZIONI = (Integer) lis.get("WBS_SHOW_LISTE_OPERAZIONI");
            // PropertyValueFactory looks up these names as properties of
            // ColumnTableOperazioniCantina, so each string must match that class's getter names
            // exactly, or the column stays blank.
            checked.setCellValueFactory(new PropertyValueFactory<>("checked"));
            column_id.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_data.setCellValueFactory(new PropertyValueFactory<>("column_data"));
            column_operazione.setCellValueFactory(new PropertyValueFactory<>("column_operazione"));
            column_codicetipovino.setCellValueFactory(new PropertyValueFactory<>("column_codicetipovino"));
            column_qta.setCellValueFactory(new PropertyValueFactory<>("column_qta"));
            column_progressivo.setCellValueFactory(new PropertyValueFactory<>("column_progressivo"));
            // The checked column is drawn with the project's CheckBoxTableCell instead of text.
            checked.setCellFactory(
                    new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
                public TableCell<ColumnTableOperazioniCantina, Boolean> call(TableColumn<ColumnTableOperazioniCantina, Boolean> p) {
                    return new CheckBoxTableCell<>();
                }
            });
            // column_qta2 shows column_nconfez, the piece count, and column_prodottodecrMexal2
            // shows column_descrMexal.
            column_id2.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_prodottoMexal2.setCellValueFactory(new PropertyValueFactory<>("column_prodottoMexal"));
            column_prodottodecrMexal2.setCellValueFactory(new PropertyValueFactory<>("column_descrMexal"));
            column_qta2.setCellValueFactory(new PropertyValueFactory<>("column_nconfez"));
            column_serie2.setCellValueFactory(new PropertyValueFactory<>("column_serie"));
            column_a2.setCellValueFactory(new PropertyValueFactory<>("column_a"));
            column_da2.setCellValueFactory(new PropertyValueFactory<>("column_da"));
            column_totale2.setCellValueFactory(new PropertyValueFactory<>("column_totale"));
            column_lotto2.setCellValueFactory(new PropertyValueFactory<>("column_lotto"));

            editText_prodotto1.setEditable(true);
            editText_prodotto2.setEditable(true);
            // Runs before riempiComboBoxTenoreZucchero fills the sugar lists, so resetta's
            // selectFirst on those combo boxes finds no items at this point.
            clearCampi();
            resetta();

            refreshLista();
            // Each Callback builds a new editing cell every time the table asks for one. Serie and
            // lotto share the string factory; da and a use their own integer-editing cells.
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> doubl
                    = (TableColumn<ColumnTablePoolCompleta, Double> p) -> new EditingCellDoublePool();

            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> string
                    = (TableColumn<ColumnTablePoolCompleta, String> p) -> new EditingCellStringPool();

            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> fascetteDA
                    = (TableColumn<ColumnTablePoolCompleta, String> p) -> new EditingCellIntegerDAPool();

            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> fascetteA
                    = (TableColumn<ColumnTablePoolCompleta, String> p) -> new EditingCellIntegerAPool();

            column_qta2.setCellFactory(doubl);
            // Committed edits are written straight into the row object at the edited index. salva
            // reads lista_2, so it sees only committed values; an edit still open in a cell is not
            // included.
            column_qta2.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> edit) {
                    (edit.getTableView().getItems().get(
                            edit.getTablePosition().getRow())
                    ).setColumn_nconfez(edit.getNewValue());
                }
            }
            );

            column_lotto2.setCellFactory(string);
            column_lotto2.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> edit) {
                    (edit.getTableView().getItems().get(
                            edit.getTablePosition().getRow())
                    ).setColumn_lotto(edit.getNewValue());
                }
            }
            );

            column_serie2.setCellFactory(string);
            column_serie2.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> edit) {
                    (edit.getTableView().getItems().get(
                            edit.getTablePosition().getRow())
                    ).setColumn_serie(edit.getNewValue());
                }
            }
            );

            column_da2.setCellFactory(fascetteDA);
            column_da2.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> edit) {
                    (edit.getTableView().getItems().get(
                            edit.getTablePosition().getRow())
                    ).setColumn_da(edit.getNewValue());
                }
            }
            );

            column_a2.setCellFactory(fascetteA);
            column_a2.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> edit) {
                    (edit.getTableView().getItems().get(
                            edit.getTablePosition().getRow())
                    ).setColumn_a(edit.getNewValue());
                }
            }
            );

            // Limits the note text to 250 characters.
            util.addTextLimiter(txtArea_note, 250);
            dtp_data.setValue(LocalDate.now());

            // These two listeners only print the new selection's description and do not change the
            // form.
            cmbx_lotto1.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<CodiceDescrizione>() {
                public void changed(ObservableValue<? extends CodiceDescrizione> observable,
                        CodiceDescrizione oldValue, CodiceDescrizione newValue) {

                    if (newValue != null) {
                        System.out.println(newValue.getDescrizione());
                    }
                }
            });

            cmbx_certificazione1.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<CertificazioneComboBox>() {
                public void changed(ObservableValue<? extends CertificazioneComboBox> observable,
                        CertificazioneComboBox oldValue, CertificazioneComboBox newValue) {

                    if (newValue != null) {
                        System.out.println(newValue.getDescrizione());
                    }
                }
            });

            // Runs on every change to the scarico code but acts only when the text becomes exactly
            // one character long, which is the first keystroke into an empty field. That character
            // seeds the modal product search.
            editText_prodotto1.textProperty().addListener((observable, oldValue, newValue) -> {
                try {
                    if (!newValue.equals("") && newValue.length() == 1) {
                        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                        Stage stage = new Stage();
                        stage.setMaximized(false);
                        stage.setTitle("Prodotto");
                        String prodotto = editText_prodotto1.getText().trim();

                        stage.setScene(new Scene((Pane) loader.load()));
                        SearchProdottoPool controller = loader.getController();
                        // The filter accepts only products whose sian_cat_prodotto is 0, 7 to 10,
                        // 12, 21 to 31, 41 or 35 and above, and whose physical state is 3.
                        controller.setSearch(prodotto, " AND  ((CAST(sian_cat_prodotto AS UNSIGNED)=0)  "
                                + "OR (CAST(sian_cat_prodotto AS UNSIGNED)>=7 AND CAST(sian_cat_prodotto AS UNSIGNED)<=10)  "
                                + "OR (CAST(sian_cat_prodotto AS UNSIGNED)=12)  "
                                + "OR (CAST(sian_cat_prodotto AS UNSIGNED)=41)  "
                                + "OR (CAST(sian_cat_prodotto AS UNSIGNED)>=21 AND CAST(sian_cat_prodotto AS UNSIGNED)<=31)  "
                                + "OR (CAST(sian_cat_prodotto AS UNSIGNED)>=35) )   "
                                + "AND (CAST(sian_cod_stato_fisico AS UNSIGNED)=3)", "");
                        stage.initModality(Modality.APPLICATION_MODAL);
                        stage.setResizable(false);
                        stage.showAndWait();
                        String codice = controller.getCodice();
                        String descr = controller.getDesString();
                        controller.getAttoCert();
                        controller.getAnno();
                        controller.getCapacita();
                        controller.getID();

                        // setText here runs this listener again, and it does nothing unless the
                        // new text is one character long. A chosen code locks the field. An empty
                        // code clears both fields and leaves the code editable.
                        if (!codice.equals("")) {
                            editText_prodotto1.setText(codice);
                            editText_prodottodescr1.setText(descr);
                            editText_prodotto1.setEditable(false);
                        } else {
                            editText_prodotto1.setText("");
                            editText_prodottodescr1.setText("");
                            editText_prodotto1.setEditable(true);
                        }
                        // Lots and certifications are refilled even for an empty code, which
                        // empties the choices left over from an earlier product.
                        fillerComboBoxLotto(codice);
                        riempiComboBoxCertificazione(codice);
                        stage.close();
                    }
                } catch (IOException | JSONException ex) {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                }
            });

            // Same one-character trigger as the scarico listener, but the filter requires physical
            // state 2. A chosen code locks the field; lots and certifications are not loaded,
            // because they belong only to the scarico side.
            editText_prodotto2.textProperty().addListener((observable, oldValue, newValue) -> {
                try {
                    if (!newValue.equals("") && newValue.length() == 1) {
                        String prodotto = editText_prodotto2.getText().trim();
                        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                        Stage stage = new Stage();
                        stage.setMaximized(false);
                        stage.setTitle("Prodotto");
                        stage.setScene(new Scene((Pane) loader.load()));
                        SearchProdottoPool controller = loader.getController();
                        controller.setSearch(prodotto,
                                " AND  ((CAST(sian_cat_prodotto AS UNSIGNED)=0)  "
                                + "OR (CAST(sian_cat_prodotto AS UNSIGNED)>=7 AND CAST(sian_cat_prodotto AS UNSIGNED)<=10)  "
                                + "OR (CAST(sian_cat_prodotto AS UNSIGNED)=12)  "
                                + "OR (CAST(sian_cat_prodotto AS UNSIGNED)=41)  "
                                + "OR (CAST(sian_cat_prodotto AS UNSIGNED)>=21 AND CAST(sian_cat_prodotto AS UNSIGNED)<=31)  "
                                + "OR (CAST(sian_cat_prodotto AS UNSIGNED)>=35) )   "
                                + "AND (CAST(sian_cod_stato_fisico AS UNSIGNED)=2)", "");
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
                        // The description field stays read-only in both outcomes; only the code
                        // field is unlocked when nothing was chosen.
                        if (!codice.equals("")) {
                            editText_prodotto2.setText(codice);
                            editText_prodotto2.setEditable(false);
                            editText_prodottodescr2.setEditable(false);
                            editText_prodottodescr2.setText(descr);

                        } else {
                            editText_prodotto2.setText("");
                            editText_prodotto2.setEditable(true);
                            editText_prodottodescr2.setText("");
                            editText_prodottodescr2.setEditable(false);

                        }
                        stage.close();
                    }
                } catch (Exception ex) {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                }
            });

            // The combo boxes are bound to lists that the fill methods later clear and refill in
            // place, so later changes appear without rebinding.
            cmbx_certificazione1.setItems(items_cert);
            cmbx_lotto1.setItems(items_lotto);
            // Both sugar-level combo boxes are filled from the database and set to their first,
            // null, entry.
            riempiComboBoxTenoreZucchero();

        } catch (Exception ex) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    }

    private void riempiComboBoxCertificazione(String prodotto) throws JSONException {
        String res = ricerca.idoneitaAnagGiacenza(prodotto);
        items_cert.clear();
        items_cert.add(null);
         if (!res.contains("#ERR:")) {
            // A reply containing "[|null|]" or "[]" means no certifications, and only the null
            // entry stays.
            if (!res.contains("[|null|]") && !res.contains("[]")) {
                String[] row = res.replace("[", "").replace("]", "").split(",");
                for (int i = 0; i < row.length; i++) {
                    // The -1 limit keeps trailing empty fields, so "P#@D#@" still splits into
                    // three parts. Entries that split into any other number of parts are skipped.
                    String[] rowinrow = row[i].split("\\#@", -1);
                    if (rowinrow.length == 3) {
                        CertificazioneComboBox cert = new CertificazioneComboBox(rowinrow[0].trim(), rowinrow[1].trim(), rowinrow[2].trim());
                        items_cert.add(cert);
                    }
                }
            }
         }
        else
        {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res);
        }
    }

    /**
     * Fills items_lotto with one entry per record returned by getLottiFromTableCMovimentiLotti,
     * using cod_lotto as both code and description. A null entry comes first.
     */
    private void fillerComboBoxLotto(String prodotto) throws JSONException {
        items_lotto.clear();
        items_lotto.add(null);
        String lotti = ricerca.getLottiFromTableCMovimentiLotti(prodotto);
        // Unlike the other checks this tests "#ERR" without the colon, so any reply containing
        // "#ERR" counts as an error.
        if (!lotti.contains("#ERR")) {
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(lotti);
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec = arrayJson.getJSONObject(i);
                items_lotto.add(new CodiceDescrizione(rec.getString("cod_lotto"), rec.getString("cod_lotto")));
            }
        } else {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", lotti);
        }
    }

    /**
     * Loads every row of sian_t_tenore_zucchero into the list shared by both sugar-level combo
     * boxes, then selects the first entry in each.
     */
    private void riempiComboBoxTenoreZucchero() {
        try {
            List<String> strSQL = new ArrayList<>();
            List<String> tipoSQL = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
            String strJson = "";
            String data_select = "";
            lastID.add(false);
            strSQL.add("SELECT * FROM sian_t_tenore_zuccheri");
            tipoSQL.add("select");
            strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                lista_cmbx_tenorezucchero.clear();
                // The leading null is what selectFirst picks, and salva turns it into an empty
                // tenore_zucchero.
                lista_cmbx_tenorezucchero.add(null);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_cmbx_tenorezucchero.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
                }
                cmbx_tenorezucchero1.setItems(lista_cmbx_tenorezucchero);
                cmbx_tenorezucchero1.getSelectionModel().selectFirst();
                cmbx_tenorezucchero2.setItems(lista_cmbx_tenorezucchero);
                cmbx_tenorezucchero2.getSelectionModel().selectFirst();
            } else {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }
        } catch (JSONException ex) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    }

    /**
     * Hides the SIAN controls and puts check_idSian back to "0" and unticked. The "0" matters
     * because insert_update parses this text as a number.
     */
    public void clearCampi() {
        label_Sian.setVisible(false);
        check_idSian.setVisible(false);
        check_idSian.setText("0");
        check_idSian.setSelected(false);
    }

    /**
     * Saves the form in three stages. It validates the fields and asks for confirmation when an
     * edit changes the date. It then creates the MX documents, deleting the ones already made if
     * any step fails. Only when every document step succeeds does insert_update write the
     * operation. Any failure shows an alert and returns before the database write.
     */
    public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {
        controlIfChangeDate = false;
        String prodotto1 = "";
        String prodotto2 = "";
        String prodotto4 = "";
        String titoloalcoltot1 = "";
        String titoloalcolpot1 = "";
        String titoloalcoleff1 = "";
        String tenore_zucchero1 = "";
        String tenore_zucchero2 = "";
        String titoloalcoltot2 = "";
        String titoloalcolpot2 = "";
        String titoloalcoleff2 = "";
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
        double qtaPZ1 = 0;
        double qtaPZ2 = 0;
        String lotto1 = "";
        String ente_cert1 = "";
        String data_ido1 = "";
        String num_prot1 = "";
        String lotto2 = "";

        prodotto1 = editText_prodotto1.getText().trim();
        prodotto2 = editText_prodotto2.getText().trim();
        note = txtArea_note.getText().trim();
        titoloalcoleff1 = editText_titoloalcoleff1.getText().trim();
        titoloalcoltot1 = editText_titoloalcoltot1.getText().trim();
        titoloalcolpot1 = editText_titoloalcolpot1.getText().trim();
        titoloalcoltot2 = editText_titoloalcoltot2.getText().trim();
        titoloalcolpot2 = editText_titoloalcolpot2.getText().trim();
        titoloalcoleff2 = editText_titoloalcoleff2.getText().trim();
        String qtas = editText_qta1.getText().trim();
        // A blank quantity counts as 0.0. Non-numeric text makes Double.parseDouble throw
        // NumberFormatException out of salva.
        if (qtas.equals("")) {
            qtas = "0.0";
        }
        // A null selection, which is the leading null entry, leaves the sugar level as "".
        CodiceDescrizione tenore1 = cmbx_tenorezucchero1.getSelectionModel().getSelectedItem();
        if (tenore1 != null) {
            tenore_zucchero1 = tenore1.getCodice();
        }
        CodiceDescrizione tenore2 = cmbx_tenorezucchero2.getSelectionModel().getSelectedItem();
        if (tenore2 != null) {
            tenore_zucchero2 = tenore2.getCodice();
        }

        qtaPZ1 = Double.parseDouble(qtas);
        // The carico total is the sum of the pieces over every row; for example, rows of 6 and 6
        // give qtaPZ2 = 12.
        for (int i = 0; i < lista_2.size(); i++) {
            qtaPZ2 += lista_2.get(i).getColumn_nconfez();
        }
        LocalDate dat = dtp_data.getValue();
        if (dat != null) {
            data_operazione = dat.toString();
        }
        // The certification's code, description and entecert fill num_prot1, data_ido1 and
        // ente_cert1 respectively. With no selection all three stay "".
        CertificazioneComboBox certSel = cmbx_certificazione1.getSelectionModel().getSelectedItem();
        if (certSel != null) {
            num_prot1 = certSel.getCodice();
            data_ido1 = certSel.getDescrizione();
            ente_cert1 = certSel.getEntecert();
        }
        CodiceDescrizione lottoSel = cmbx_lotto1.getSelectionModel().getSelectedItem();
        if (lottoSel != null) {
            lotto1 = lottoSel.getDescrizione();
        }
        // Messages are written from index 0 upward. At most five can be set: one or two per
        // product, plus the quantity check.
        String[] campi_vuoti = new String[20];
        int count = 0;
        if (prodotto1.equals("")) {
            campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante ";
            count++;
        } else {
            //controllo prodotto
            String sian = ricerca.getSianAnaProdotto(prodotto1);
            // The product's SIAN data is looked up; with several rows the last one wins. An empty
            // physical state or classification blocks the save.
            JSONArray ret = jsonUtil.strJsonToJSONArray(sian);
            String stato_fisico = "";
            String atto_certificato = "";
            String classificazione = "";
            for (int i = 0; i < ret.length(); i++) {
                JSONObject obj = ret.getJSONObject(i);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                atto_certificato = obj.getString("sian_atto_certificato");
                classificazione = obj.getString("sian_classificazione");
            }
            if (stato_fisico.equals("")) {
                campi_vuoti[count] = "(Stato fisico Scarico) Campo bloccante";
                count++;
            }
            if (classificazione.equals("")) {
                campi_vuoti[count] = "(Classificazione Scarico) Campo bloccante";
                count++;
            }
        }
        if (prodotto2.equals("")) {
            campi_vuoti[count] = "(Prodotto Carico) Campo bloccante ";
            count++;
        } else {
            //controllo prodotto
            String sian = ricerca.getSianAnaProdotto(prodotto2);
            // The carico product gets the same physical-state and classification checks as the
            // scarico product.
            JSONArray ret = jsonUtil.strJsonToJSONArray(sian);
            String stato_fisico = "";
            String classificazione = "";
            String pratiche_enologiche = "";
            for (int i = 0; i < ret.length(); i++) {
                JSONObject obj = ret.getJSONObject(i);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                // The "Classificazione Carico" message fires when sian_classificazione is empty.
                classificazione = obj.getString("sian_classificazione");
            }
            if (stato_fisico.equals("")) {
                campi_vuoti[count] = "(Stato fisico Carico) Campo bloccante";
                count++;
            }

            if (classificazione.equals("")) {
                campi_vuoti[count] = "(Classificazione Carico) Campo bloccante";
                count++;
            }
        }

        // The two totals must be exactly equal. For example, 12 pieces unloaded against rows of 6
        // and 5 (11 pieces) adds the quantity message.
        if (qtaPZ1 > qtaPZ2 || qtaPZ1 < qtaPZ2) {
            campi_vuoti[count] = "(Qta) il totale della qta(pz) in scarico deve essere uguale alla qta in carico";
            count++;
        }

        // These parameters are read with toString, so a missing key throws NullPointerException
        // out of salva.
        HashMap lis = util.getParameters();
        String collegamentoMexal = lis.get("MEXAL_COLLEGAMENTO").toString();
        String collegamento_mexal_produzione_conf = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String collegamento_mexal_produzione = lis.get("MEXAL_PRODUZIONE").toString();
        String collegamento_wbsmexallotti = lis.get("WBS_MEXAL_LOTTI").toString();
        String resulT = "";

        // When an edit leaves the SIAN box unticked and util.checkIFSameDate reports that the date
        // changed, the user must type "PROCEDI" to set controlIfChangeDate. Any other answer
        // leaves it false and the save goes on. This prompt comes before the validation result
        // below.
        if (flag_modifica) {
            boolean idSianChecked = check_idSian.isSelected();
            boolean sameDate = util.checkIFSameDate(idRowSelected, data_operazione);
            if (!idSianChecked && !sameDate) {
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

        // campi_vuoti[0] is non-null exactly when at least one message was written, because
        // messages are written from index 0 upward.
        if (campi_vuoti[0] != null) {
            StringBuilder builder = new StringBuilder();
            for (String s : campi_vuoti) {
                if (s != null) {
                    builder.append(s + "\r\n");
                }
            }
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
            return;
        } else {
            String ret = "";
            // A new list is created on each attempt, so clean-up deletes only the documents
            // created by this save.
            docsMX = new ArrayList<>();

            List<String> prodotto = new ArrayList<>();
            List<Double> qta = new ArrayList<>();
            List<String> lotto_b = new ArrayList<>();
            List<Double> lotto_qta = new ArrayList<>();
            //Controllo se shakeron è attivo
            String shakeron = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "mdsZAPPER#@STATUS");
            // Any reply other than "STARTED" to the status request stops the save before any
            // document is created or any row is written.
            if (shakeron.equals("STARTED")) {
                //CONFEZIONATO NON PRODOTTO
                if (!Boolean.parseBoolean(collegamento_mexal_produzione)) {
                    // When MEXAL_PRODUZIONE is false, an SL/SCA document is created for the
                    // scarico product and a CL/CAR document for the carico rows. With
                    // WBS_MEXAL_LOTTI true, lots and quantities are passed; otherwise lots are ""
                    // and lot quantities 0.0.
                    if (Boolean.parseBoolean(collegamento_wbsmexallotti)) {
                        prodotto.clear();
                        qta.clear();
                        lotto_b.clear();
                        lotto_qta.clear();
                        // checkArtMexal answers with a count as text, and a value above 0 means
                        // the product is linked. An answer that is neither an error nor an integer
                        // makes Integer.parseInt throw.
                        resulT = sk1Comm.checkArtMexal(prodotto1);
                        if (resulT.contains("#ERR:")) {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                            return;
                        }
                        int collegato = Integer.parseInt(resulT);
                        if (collegato > 0) {
                            prodotto.add(prodotto1);
                            qta.add(qtaPZ1);
                            lotto_b.add(lotto1);
                            // The whole scarico quantity is given to the single lot, so the lot
                            // quantity equals qtaPZ1.
                            lotto_qta.add(qtaPZ1);//inseristo stessa quantita
                        }

                        //aggiunge a molletta
                        if (prodotto.size() > 0) {
                            // On success the returned reference is added to docsMX; a reply
                            // containing "#ERR" means the document failed.
                            ret = sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "ETIC", lotto_b, lotto_qta, idRowSelected);
                            if (ret.contains("#ERR")) {
                                // Every document already created in this save is deleted before
                                // the alert. For the first document docsMX is still empty, so this
                                // loop does nothing then.
                                for (int i = 0; i < docsMX.size(); i++) {
                                    String[] sigla = new String[1];
                                    int[] serie = new int[1];
                                    int[] numero = new int[1];
                                    String[] dataDoc = new String[1];
                                    String[] clifor = new String[1];

                                    String[] parts = docsMX.get(i).toString().split("\\|");

                                    sigla[0] = parts[0];
                                    // Serie and number may arrive as decimal text and are floored;
                                    // for example "2.0" becomes 2.
                                    serie[0] = (int) Math.floor(Double.parseDouble(parts[1]));
                                    numero[0] = (int) Math.floor(Double.parseDouble(parts[2]));
                                    // The YYYYMMDD date in parts[3] is cut at positions 4, 6 and 8
                                    // and joined with dashes into YYYY-MM-DD.
                                    String anno = parts[3].substring(0, 4);
                                    String mese = parts[3].substring(4, 6);
                                    String gg = parts[3].substring(6, 8);

                                    String data = anno + "-" + mese + "-" + gg;
                                    dataDoc[0] = data;
                                    clifor[0] = "";
                                    sk1Comm.deleteDocMexal(sigla, serie, numero, dataDoc, clifor);
                                }

                                // When the error mentions "Documento", the alert tells the user to
                                // close the document left open and confirm the operation again.
                                if (ret.contains("Documento")) {
                                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                                    return;
                                } else {
                                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                                    return;
                                }
                            }
                            docsMX.add(ret);
                        }

                        prodotto.clear();
                        qta.clear();
                        lotto_b.clear();
                        lotto_qta.clear();
                        // A failed link check for the carico product deletes the documents already
                        // created, such as the scarico document, before alerting.
                        resulT = sk1Comm.checkArtMexal(prodotto2);
                        if (resulT.contains("#ERR:")) {
                            for (int k = 0; k < docsMX.size(); k++) {
                                String[] parts = docsMX.get(k).trim().split("\\|");
                                sk1Comm.deleteDocMexal(new String[]{parts[0]}, new int[]{(int) Math.floor(Double.parseDouble(parts[1]))}, new int[]{(int) Math.floor(Double.parseDouble(parts[2]))},
                                        new String[]{parts[3].substring(0, 4) + "-" + parts[3].substring(4, 6) + "-" + parts[3].substring(6, 8)}, new String[]{""});
                            }
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                            return;
                        }
                        int collegato1 = Integer.parseInt(resulT);
                        if (collegato1 > 0) {
                            for (int i = 0; i < lista_2.size(); i++) {
                                // Every carico row's MX code is sent with a "#@" prefix, unlike
                                // the scarico code above.
                                prodotto.add("#@" + lista_2.get(i).getColumn_prodottoMexal());
                                qta.add(lista_2.get(i).getColumn_nconfez());
                                lotto_b.add(lista_2.get(i).getColumn_lotto());
                                lotto_qta.add(lista_2.get(i).getColumn_nconfez());
                            }
                        }
                        //aggiunge a molletta
                        if (prodotto.size() > 0) {
                            // The CL/CAR document covers all carico rows of lista_2 in one call.
                            // It is created only when prodotto2 is linked and lista_2 has rows.
                            ret = sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "CL", "CAR", "ETIC", lotto_b, lotto_qta, idRowSelected);
                            if (ret.contains("#ERR")) {
                                for (int i = 0; i < docsMX.size(); i++) {
                                    String[] sigla = new String[1];
                                    int[] serie = new int[1];
                                    int[] numero = new int[1];
                                    String[] dataDoc = new String[1];
                                    String[] clifor = new String[1];

                                    String[] parts = docsMX.get(i).toString().split("\\|");

                                    sigla[0] = parts[0];
                                    serie[0] = (int) Math.floor(Double.parseDouble(parts[1]));
                                    numero[0] = (int) Math.floor(Double.parseDouble(parts[2]));
                                    String anno = parts[3].substring(0, 4);
                                    String mese = parts[3].substring(4, 6);
                                    String gg = parts[3].substring(6, 8);
                                    String data = anno + "-" + mese + "-" + gg;
                                    dataDoc[0] = data;
                                    clifor[0] = "";
                                    sk1Comm.deleteDocMexal(sigla, serie, numero, dataDoc, clifor);
                                }

                                if (ret.contains("Documento")) {
                                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                                    return;
                                } else {
                                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                                    return;
                                }
                            }
                            docsMX.add(ret);
                        }
                    } else {                   
                        // This branch runs the same SL then CL steps without lot data: lots are ""
                        // and lot quantities 0.0.
                        prodotto.clear();
                        qta.clear();
                        lotto_b.clear();
                        lotto_qta.clear();
                        resulT = sk1Comm.checkArtMexal(prodotto1);
                        if (resulT.contains("#ERR:")) {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                            return;
                        }
                        int collegato = Integer.parseInt(resulT);
                        if (collegato > 0) {
                            prodotto.add(prodotto1);
                            qta.add(qtaPZ1);
                            lotto_b.add("");
                            lotto_qta.add(0.0);
                        }

                        //aggiunge a molletta
                        if (prodotto.size() > 0) {
                            ret = sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "ETIC", lotto_b, lotto_qta, idRowSelected);
                            if (ret.contains("#ERR")) {
                                for (int i = 0; i < docsMX.size(); i++) {
                                    String[] sigla = new String[1];
                                    int[] serie = new int[1];
                                    int[] numero = new int[1];
                                    String[] dataDoc = new String[1];
                                    String[] clifor = new String[1];

                                    String[] parts = docsMX.get(i).toString().split("\\|");

                                    sigla[0] = parts[0];
                                    serie[0] = (int) Math.floor(Double.parseDouble(parts[1]));
                                    numero[0] = (int) Math.floor(Double.parseDouble(parts[2]));
                                    String anno = parts[3].substring(0, 4);
                                    String mese = parts[3].substring(4, 6);
                                    String gg = parts[3].substring(6, 8);

                                    String data = anno + "-" + mese + "-" + gg;
                                    dataDoc[0] = data;
                                    clifor[0] = "";
                                    sk1Comm.deleteDocMexal(sigla, serie, numero, dataDoc, clifor);
                                }

                                if (ret.contains("Documento")) {
                                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                                    return;
                                } else {
                                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                                    return;
                                }
                            }
                            docsMX.add(ret);
                        }

                        prodotto.clear();
                        qta.clear();
                        lotto_b.clear();
                        lotto_qta.clear();
                        resulT = sk1Comm.checkArtMexal(prodotto2);
                        if (resulT.contains("#ERR:")) {
                            for (int k = 0; k < docsMX.size(); k++) {
                                String[] parts = docsMX.get(k).trim().split("\\|");
                                sk1Comm.deleteDocMexal(new String[]{parts[0]}, new int[]{(int) Math.floor(Double.parseDouble(parts[1]))}, new int[]{(int) Math.floor(Double.parseDouble(parts[2]))},
                                        new String[]{parts[3].substring(0, 4) + "-" + parts[3].substring(4, 6) + "-" + parts[3].substring(6, 8)}, new String[]{""});
                            }
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                            return;
                        }
                        int collegato1 = Integer.parseInt(resulT);
                        if (collegato1 > 0) {
                            for (int i = 0; i < lista_2.size(); i++) {
                                prodotto.add("#@" + lista_2.get(i).getColumn_prodottoMexal());
                                qta.add(lista_2.get(i).getColumn_nconfez());
                                lotto_b.add("");
                                lotto_qta.add(0.0);
                            }
                        }
                        //aggiunge a molletta
                        if (prodotto.size() > 0) {
                            ret = sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "CL", "CAR", "ETIC", lotto_b, lotto_qta, idRowSelected);
                            if (ret.contains("#ERR")) {
                                for (int i = 0; i < docsMX.size(); i++) {
                                    String[] sigla = new String[1];
                                    int[] serie = new int[1];
                                    int[] numero = new int[1];
                                    String[] dataDoc = new String[1];
                                    String[] clifor = new String[1];

                                    String[] parts = docsMX.get(i).toString().split("\\|");

                                    sigla[0] = parts[0];
                                    serie[0] = (int) Math.floor(Double.parseDouble(parts[1]));
                                    numero[0] = (int) Math.floor(Double.parseDouble(parts[2]));
                                    String anno = parts[3].substring(0, 4);
                                    String mese = parts[3].substring(4, 6);
                                    String gg = parts[3].substring(6, 8);
                                    String data = anno + "-" + mese + "-" + gg;
                                    dataDoc[0] = data;
                                    clifor[0] = "";
                                    sk1Comm.deleteDocMexal(sigla, serie, numero, dataDoc, clifor);
                                }

                                if (ret.contains("Documento")) {
                                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                                    return;
                                } else {
                                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                                    return;
                                }
                            }
                            docsMX.add(ret);
                        }

                    }
                }

                // This DBP step runs whenever the status check passed, whatever MEXAL_PRODUZIONE
                // says. It sends each carico row's MX code without a prefix.
                prodotto.clear();
                qta.clear();
                lotto_b.clear();
                lotto_qta.clear();
                for (int i = 0; i < lista_2.size(); i++) {
                    prodotto.add(lista_2.get(i).getColumn_prodottoMexal());
                    // The round trip through String gives back the same double as
                    // getColumn_nconfez().
                    qta.add(Double.parseDouble(String.valueOf(lista_2.get(i).getColumn_nconfez())));
                    lotto_b.add("");
                    lotto_qta.add(0.0);
                }
                // SLDBPCreate is called once and receives the whole list of lista_2 rows.
                if (prodotto.size() > 0) {
                    // One reference is returned per created document. Empty entries are skipped
                    // and the others are added to docsMX. The first entry containing "#ERR"
                    // deletes every document in docsMX and stops the save.
                    List<String> req = sk1Comm.SLDBPCreate(data_operazione, qta, prodotto, "SL", "DBP", "ETIC-DBP", idRowSelected);
                    for (int i = 0; i < req.size(); i++) {
                        if (req.get(i).contains("#ERR") || req.get(i).equals("")) {
                            if (req.get(i).contains("#ERR")) {
                                //ELIMINO TUTTO PERCHè C'E QUALCOSA DI ERRATO
                                for (int k = 0; k < docsMX.size(); k++) {
                                    String[] sigla = new String[1];
                                    int[] serie = new int[1];
                                    int[] numero = new int[1];
                                    String[] dataDoc = new String[1];
                                    String[] clifor = new String[1];

                                    String[] parts = docsMX.get(k).toString().split("\\|");

                                    sigla[0] = parts[0];
                                    serie[0] = (int) Math.floor(Double.parseDouble(parts[1]));
                                    numero[0] = (int) Math.floor(Double.parseDouble(parts[2]));
                                    String anno = parts[3].substring(0, 4);
                                    String mese = parts[3].substring(4, 6);
                                    String gg = parts[3].substring(6, 8);
                                    String data = anno + "-" + mese + "-" + gg;
                                    dataDoc[0] = data;
                                    clifor[0] = "";
                                    sk1Comm.deleteDocMexal(sigla, serie, numero, dataDoc, clifor);
                                }
                                if (ret.contains("Documento")) {
                                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                                    return;
                                } else {
                                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                                    return;
                                }
                            }

                        } else {
                            docsMX.add(req.get(i));
                        }
                    }
                }
            } else {
                // Reached when the status reply was not "STARTED"; nothing has been created at
                // this point.
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
                return;
            }
            // The database write runs only after every document step has succeeded. docsMX then
            // holds the references that insert_update stores and, if the batch fails, deletes.
            insert_update(
                    data_operazione,
                    prodotto1,
                    prodotto2,
                    qtaPZ1,
                    lotto1,
                    titoloalcoltot1,
                    titoloalcolpot1,
                    titoloalcoleff1,
                    tenore_zucchero1,
                    qtaPZ2,
                    titoloalcoltot2,
                    titoloalcolpot2,
                    titoloalcoleff2,
                    tenore_zucchero2,
                    note,
                    num_prot1,
                    ente_cert1,
                    data_ido1
            );
        }
    }

    /**
     * Empties every field, both tables' inputs and the lot and certification choices, sets the
     * date to today, and puts flag_modifica and idRowSelected back to new-operation values. Any
     * caller that loads an operation must set those two values after calling this.
     */
    public void resetta() {
        txtArea_note.setText("");
        editText_prodotto1.setText("");
        editText_prodotto2.setText("");
        editText_prodottodescr1.setText("");
        editText_prodottodescr2.setText("");
        editText_titoloalcolpot1.setText("");
        editText_titoloalcoltot1.setText("");
        editText_titoloalcoleff1.setText("");
        editText_titoloalcolpot2.setText("");
        editText_titoloalcoltot2.setText("");
        editText_titoloalcoleff2.setText("");
        flag_modifica = false;
        dtp_data.setValue(LocalDate.now());
        cmbx_tenorezucchero1.getSelectionModel().selectFirst();
        cmbx_tenorezucchero2.getSelectionModel().selectFirst();
        cmbx_certificazione1.getSelectionModel().clearSelection();
        // selectFirst runs before items_cert is refilled with a lone null, so the combo box ends
        // with only the null entry available.
        cmbx_certificazione1.getSelectionModel().selectFirst();
        items_cert.clear();
        items_cert.add(null);
        cmbx_lotto1.getSelectionModel().clearSelection();
        // items_lotto is emptied without a null entry; fillerComboBoxLotto adds one the next time
        // it runs.
        items_lotto.clear();
        cmbx_lotto1.setItems(items_lotto);
        editText_qta1.setText("");
        lista_2.clear();
        table_lotto2.setItems(lista_2);
        idRowSelected = 0;
    }

    /**
     * Loads operation idRow into the form. The first query reads its SIAN state into the SIAN
     * controls. The second reads each movement with its lot, certification and sugar level. Rows
     * with tipo_mov "S" fill the scarico side, and every other row fills the carico side and adds
     * its detail rows to lista_2. flag_modifica is set only when the second query succeeds.
     */
    public void modifica(int idRow) throws JSONException {
        //cerco i dati da modificare nel database
        int id_mov = 0;
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String jsonRequest = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;
        String ente_cert_vecchio = "";
        lastID.add(false);
        String data_ido_vecchio = "";
        ///////////////PRENDO DATI SIAN SELECT
        int id_sian = 0;
        String data_sian = "";
        lastID.add(false);
        tipoSQL.add("select");
        // The SQL IF returns null instead of the zero date '0000-00-00', which the checks below
        // also handle.
        strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id=" + idRow + "");
        jsonRequest = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + jsonRequest);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec = arrayJson.getJSONObject(i);
                id_sian = rec.getInt("invio_sian_id");
                data_sian = rec.getString("invio_sian_data");
            }
            // resetta puts idRowSelected back to 0 and flag_modifica to false, so both are set
            // again further down.
            clearCampi();
            resetta();
            // The SIAN controls are shown only for an id above 0.
            if (id_sian > 0) {
                label_Sian.setVisible(true);
                check_idSian.setVisible(true);
                check_idSian.setText(id_sian + "");
                // The box is ticked only when the send date is non-empty, not "0000-00-00" and not
                // the text "null".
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

            idRowSelected = idRow;
            tipoSQL = new ArrayList<>();
            strSQL = new ArrayList<>();
            lenghtBidimensionalArray = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            tipoSQL.add("select");
            // Returns one row per movement of the operation, widened by one row per lot. Products
            // are filtered to the current azienda, sotto_az, icqrf and committente, so movements
            // of products outside that set are left out.
            strSQL.add("SELECT p.cod_lotto,IFNULL(p.id,0) AS id_lotto,k.DESCRIZIONE AS descr_tenore_zucchero,z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,a.cod_esonero_deroga,b.tenore_zucchero,z.sian_massa_volumica,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,z.descrizione,b.cod_stato_fisico,z.codice,b.id,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume FROM c_operazioni AS a "
                    + "LEFT JOIN c_movimenti AS b ON b.id_oper=a.id "
                    + "LEFT JOIN c_movimenti_lotti AS p ON b.id=p.id_mov "
                    + "LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf "
                    + "LEFT JOIN sian_t_tenore_zuccheri AS k ON k.CODICE=b.tenore_zucchero "
                    + "WHERE a.id=" + idRow + " AND z.azienda='" + GLOBAL_AZIENDA + "' AND z.sotto_az='" + GLOBAL_SOTTOAZZ + "' AND z.icqrf='" + GLOBAL_ICQRF + "' AND z.cod_committente='" + GLOBAL_CODCOMM + "'");
            jsonRequest = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + jsonRequest);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson1 = jsonUtil.strJsonToJSONArray(data_select);
                String tipo_mov = "";
                String cod_stato_fisico = "";
                id_mov = 0;
                String tipovino_sca = "";
                String tipovino_car = "";
                String percigp = "";
                String ente_cert = "";
                String num_prot = "";
                String lotto = "";
                String data_ido = "";
                String titolo_alcol_tot = "";
                String titolo_alcol_pot = "";
                String titolo_alcol_eff = "";
                String tenore_zucchero = "";
                int id_lotto = 0;
                String tenore_zucchero_descr = "";
                int ls = 0;
                // A JSONException on one row shows an alert, and the loop goes on with the next
                // row.
                for (int i = 0; i < arrayJson1.length(); i++) {
                    try {
                        JSONObject rec = arrayJson1.getJSONObject(i);
                        tipo_mov = rec.getString("tipo_mov");//TIPO
                        id_mov = rec.getInt("id");
                        id_lotto = rec.getInt("id_lotto");//DATO PER LOTTI
                        //////////////////////////VALORE DATI
                        titolo_alcol_pot = rec.getString("titolo_alcol_pot");//DATO PER BOX
                        titolo_alcol_tot = rec.getString("titolo_alcol_tot");//DATO PER BOX
                        titolo_alcol_eff = rec.getString("titolo_alcol_eff");//DATO PER BOX
                        tenore_zucchero_descr = rec.getString("descr_tenore_zucchero");//DATO PER BOX
                        percigp = rec.getString("perc_igp");//DATO PER BOX
                        ente_cert = rec.getString("ente_cert");//DATO PER BOX
                        num_prot = rec.getString("num_prot_ido");//DATO PER BOX
                        // The text "null" is removed so that a missing certification date shows as
                        // empty.
                        data_ido = rec.getString("data_ido").replace("null", "");//DATO PER BOX

                        lotto = rec.getString("cod_lotto");//DATO PER BOX
                        tenore_zucchero = rec.getString("tenore_zucchero");//DATO PER BOX
                        // Every row belongs to the same operation, so setting the date and note on
                        // each row leaves the operation's values.
                        dtp_data.setValue(LocalDate.parse(rec.getString("data_oper")));
                        String note = rec.getString("note");
                        if (note.equals("null")) {
                            note = note.replace("null", "");
                        }
                        txtArea_note.setText(note);
                        if (tipo_mov.equals("S")) {
                            tipovino_sca = rec.getString("cod_tipo_vino");//dato principale
                            editText_prodotto1.setText(tipovino_sca);
                            editText_prodotto1.setEditable(false);
                            editText_prodottodescr1.setText(rec.getString("descrizione"));
                            editText_titoloalcoleff1.setText(titolo_alcol_eff);
                            editText_titoloalcoltot1.setText(titolo_alcol_tot);
                            editText_titoloalcolpot1.setText(titolo_alcol_pot);

                            if (!tenore_zucchero.equals("")) {
                                // The sugar level, lot and certification are selected with newly
                                // built items. The selection works only if these items are equal
                                // to ones already loaded in the combo box.
                                CodiceDescrizione tenoreItem = new CodiceDescrizione(tenore_zucchero, tenore_zucchero_descr);
                                cmbx_tenorezucchero1.getSelectionModel().select(tenoreItem);
                            } else {
                                cmbx_tenorezucchero1.getSelectionModel().selectFirst();
                            }
                            // Lots must be loaded before one is selected. When id_lotto is 0 (no
                            // lot row), the leading null entry is chosen.
                            fillerComboBoxLotto(tipovino_sca);
                            if (id_lotto > 0) {
                                CodiceDescrizione lottoItem = new CodiceDescrizione(lotto, lotto);
                                cmbx_lotto1.getSelectionModel().select(lottoItem);
                            } else {
                                cmbx_lotto1.getSelectionModel().selectFirst();

                            }
                            riempiComboBoxCertificazione(tipovino_sca);
                            if (!num_prot.equals("")) {
                                CertificazioneComboBox certItem = new CertificazioneComboBox(num_prot, data_ido, ente_cert);
                                cmbx_certificazione1.getSelectionModel().select(certItem);
                            } else {
                                cmbx_certificazione1.getSelectionModel().selectFirst();
                            }
                            // The stored piece count is shown as double text, for example "12.0",
                            // which salva parses back with Double.parseDouble.
                            editText_qta1.setText(rec.getDouble("confez") + "");
                        } else {
                            String prodotto4 = "";

                            editText_prodotto2.setText(rec.getString("cod_tipo_vino"));//dato principale
                            editText_prodotto2.setEditable(false);
                            editText_prodottodescr2.setText(rec.getString("descrizione"));
                            editText_prodottodescr2.setText(rec.getString("descrizione"));
                            editText_titoloalcoleff2.setText(titolo_alcol_eff);
                            editText_titoloalcoltot2.setText(titolo_alcol_tot);
                            editText_titoloalcolpot2.setText(titolo_alcol_pot);

                            if (!tenore_zucchero.equals("")) {
                                CodiceDescrizione tenoreItem = new CodiceDescrizione(tenore_zucchero, tenore_zucchero_descr);
                                cmbx_tenorezucchero2.getSelectionModel().select(tenoreItem);
                            } else {
                                cmbx_tenorezucchero2.getSelectionModel().selectFirst();
                            }
                            tipoSQL = new ArrayList<>();
                            strSQL = new ArrayList<>();
                            lastID = new ArrayList<>();
                            lastID.add(false);
                            tipoSQL.add("select");
                            // Reads the detail rows of this carico movement: its lots, its label
                            // numbering from c_movimenti_etic and its MX code and description.
                            // IFNULL turns missing values into '' or 0. Each row becomes one
                            // lista_2 entry whose id is the movement id.
                            strSQL.add("SELECT b.cod_lotto,a.id,IFNULL(d.codice,'') AS codice,IFNULL(d.descrizione,'') AS descrizione,IFNULL(c.serie,'') AS serie,IFNULL(c.n_etic_mov_da,0) AS n_etic_mov_da ,IFNULL(c.n_etic_mov_a,0) AS n_etic_mov_a,IFNULL(c.qta_mov,0) AS n_etic_mov_tot,b.qta "
                                    + "FROM c_movimenti AS a "
                                    + "LEFT JOIN c_movimenti_lotti AS b ON a.id=b.id_mov "
                                    + "LEFT JOIN c_movimenti_etic AS c ON a.id=c.id_mov "
                                    + "LEFT JOIN gen_tipo_vino_ana_mx AS d ON a.cod_prod_mx=d.codice AND a.azienda=d.azienda AND a.sotto_az=d.sotto_az AND a.icqrf=d.icqrf AND a.cod_committente=d.cod_committente "
                                    + "WHERE a.id=" + id_mov);
                            jsonRequest = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + jsonRequest);
                            if (!data_select.contains("#ERR:")) {
                                JSONArray arrayJsonDett = jsonUtil.strJsonToJSONArray(data_select);
                                for (int k = 0; k < arrayJsonDett.length(); k++) {
                                    try {
                                        JSONObject recd = arrayJsonDett.getJSONObject(k);
                                        // The entry is filled with the MX code, description, lot,
                                        // lot quantity (as the piece count), serie, da, a and
                                        // totale. An error on one detail row shows an alert, and
                                        // the loop goes on with the next.
                                        lista_2.add(new ColumnTablePoolCompleta(recd.getInt("id"), "", "", "", "", 0.0, 0.0, "", "", "", "", null, 0.0, 0.0, false, "", "", null, null, recd.getString("codice"), recd.getString("descrizione"), recd.getString("cod_lotto"), recd.getDouble("qta"), recd.getString("serie"), String.valueOf(recd.getInt("n_etic_mov_da")), String.valueOf(recd.getInt("n_etic_mov_a")), String.valueOf(recd.getInt("n_etic_mov_tot")), "", "", "", "", "", 0.0));
                                    } catch (Exception ex) {
                                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                    }
                                }
                            } else {
                                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                            }
                        }
                    } catch (JSONException ex) {
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    }
                }
                // The table is bound again after resetta emptied lista_2 and the loop refilled it.
                table_lotto2.setItems(lista_2);
                flag_modifica = true;
            } else {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }
        } else {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

    /**
     * Builds the whole save as one batch request, in this order: an optional DELETE of the edited
     * operation, the operation insert, the scarico movement with its lot, and each carico row's
     * movement, lot and optional label row. Then come one row per MX document and an optional SIAN
     * update. On success the form is reset; on failure the MX documents in docsMX are deleted.
     */
    public void insert_update(
            String data_operazione,
            String prodotto1,
            String prodotto2,
            double qtaPZ1,
            String lotto1,
            String titoloalcoltot1,
            String titoloalcolpot1,
            String titoloalcoleff1,
            String tenore_zucchero1,
            double qtaPZ2,
            String titoloalcoltot2,
            String titoloalcolpot2,
            String titoloalcoleff2,
            String tenore_zucchero2,
            String note,
            String num_prot1,
            String ente_cert1,
            String data_ido1) throws IOException, JSONException, FileNotFoundException, URISyntaxException {
        int iterator = 0;
        String num_prot2 = "";
        String ente_cert2 = "";
        String data_ido2 = "";
        Double somma_litri = 0.0;
        HashMap map = util.getParameters();
        Boolean SIAN_INVIO_VASI = Boolean.parseBoolean(map.get("SIAN_INVIO_VASI").toString());
        // Read fresh from the parameters here; this local KG_ROUNDUP hides the field loaded in
        // initialize.
        boolean KG_ROUNDUP = Boolean.parseBoolean(map.get("KG_ROUNDUP").toString());
        //insert tabella operazioni
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String jsonRequest = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;

        // table_lotto2 is bound to lista_2, so size2 is the number of carico rows.
        int size2 = table_lotto2.getItems().size();
        int size1 = 0;
////////////////////////////////////////////////////////////////////////////
        //righe c_oper5
        int mo = 5;
        // Fixed statements: operation insert, SET @id_oper, scarico movement, SET @id_mov and
        // scarico lot make 5. Editing adds the DELETE, making 6.
        if (flag_modifica) {
            mo = 6;
        }
        //sianid
        int idsi = 0;
        // One more row is needed for the SIAN update when check_idSian holds an id above 0.
        if (Integer.parseInt(check_idSian.getText()) > 0) {
            idsi = 1;
        }
        // mas counts the carico rows that have a serie, because only those get a label row.
        int mas = 0;
        for (int i = 0; i < size2; i++) {
            if (!lista_2.get(i).getColumn_serie().equals("")) {
                mas += 1;
            }
        }
        // Each carico row needs 3 statements (movement, SET @id_mov, lot), plus one label row when
        // it has a serie.
        int comp = mas + 3 * size2;//size2-->da caricare
        // For example: editing, two carico rows of which one has a serie, three MX documents and a
        // SIAN id give 6 + 3 + 1 + (1 + 6) = 17 rows. Each iterator++ below uses one row, so the
        // formula must match the statements actually added.
        int towt = mo + docsMX.size() + idsi + comp;//docsMX.size()-->doc mexal
        //comp -> dipende dai prodotti da caricare
        tipo_ins = new String[towt][35];//35-->numero di colonne da COMPILARE
        // Rows filled from sqlUtil are replaced by the helper's own arrays, so the 35-column width
        // applies only to the parameterless rows.
        valore = new String[towt][35];
        ////////////////////////////////////////////////////////////////////////////
        if (flag_modifica) {
            // When editing, the old operation is deleted first and the operation is inserted again
            // as a new row. The DELETE has no placeholders, so its length entry is 0.
            strSQL.add("DELETE FROM c_operazioni WHERE id=" + idRowSelected);
            tipoSQL.add("delete");
            //table_ operazioni
            lastID.add(false);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            lenghtBidimensionalArray.add(0);
            iterator++;
        }
        //insert_CoperazioneSQL
        sqlUtil.insert_c_operazioni(GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, GLOBAL_ICQRF,
                "ET",
                data_operazione,
                "0",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "0",
                GLOBAL_CODCOMM,
                "",
                note,
                "1",
                "",
                "",
                "",
                "0");
        // Each sqlUtil helper leaves exactly one statement in its public lists, which are copied
        // here. Its type and value lists fill row iterator of tipo_ins and valore.
        strSQL.addAll(sqlUtil.strSQL);
        tipoSQL.addAll(sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
        lastID.addAll(sqlUtil.lastID);
        tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
        iterator++;
        ////////////////////////////
        //set_@id_oper
        lastID.add(false);
        // LAST_INSERT_ID() is captured right after the operation insert. Later statements in the
        // same batch use @id_oper, so nothing may be inserted between the two.
        tipoSQL.add("insert");
        strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");//LAST OPERAZIONI
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator++;
        ////////////////////////////
        //Prendo cod_prod_mx
        String cod_prod_mx = "";
        // A reply of exactly "#ERR" leaves the MX code empty; any other reply has the text "null"
        // removed.
        String res = ricerca.getMXProdottoFromProdotto(prodotto1);
        if (!res.equals("#ERR")) {
            cod_prod_mx = res.replace("null", "");
        }
        String stato_fisico = "";
        // The scarico product's SIAN row gives its physical state and nominal volume; with several
        // rows the last one wins.
        String categoria = ricerca.getCategoriaProdottofromProdotto(prodotto1);
        String um = ricerca.getUMfromCategoriaProdotto(categoria);
        String sian = ricerca.getSianAnaProdotto(prodotto1);
        JSONArray ar = jsonUtil.strJsonToJSONArray(sian);
        Double massa = 0.0;
        Double volume_nominale = 0.0;
        for (int j = 0; j < ar.length(); j++) {
            JSONObject obj = ar.getJSONObject(j);
            stato_fisico = obj.getString("sian_cod_stato_fisico");
            massa = obj.getDouble("sian_massa_volumica");
            volume_nominale = obj.getDouble("sian_volume_nominale");
        }
        //KG_ROUNDUP
        double qtaKg1 = 0;
        // Litres are pieces times nominal volume, rounded to 3 decimals; for example 12 pieces ×
        // 0.75 = 9.0. The kg value is util.RoundUpCeiling(litres) when KG_ROUNDUP is on, and the
        // litre value otherwise.
        double qtaL1 = util.MyMathRound(qtaPZ1 * volume_nominale, 3);
        if (KG_ROUNDUP) {
            qtaKg1 = util.RoundUpCeiling(qtaL1);
        } else {
            qtaKg1 = qtaL1;
        }
        //INSERISCO DATI
        //INSERT_c_movimenti SCARCO
        sqlUtil.insert_c_movimenti(GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, "@id_oper", "S",
                prodotto1,
                num_prot1,
                ente_cert1,
                data_ido1,
                volume_nominale + "",
                (-1 * qtaKg1) + "",
                (-1 * qtaL1) + "",
                stato_fisico,
                GLOBAL_ICQRF,
                "B",
                qtaPZ1 + "",
                GLOBAL_CODCOMM,
                cod_prod_mx,
                "", "", titoloalcoltot1, titoloalcolpot1, titoloalcoleff1, tenore_zucchero1, "", "", "", "", "");
        // The scarico movement added above has type "S" and kind "B". Its kg and litre values are
        // negated (9.0 becomes -9.0), and its piece count is qtaPZ1.
        strSQL.addAll(sqlUtil.strSQL);
        tipoSQL.addAll(sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
        lastID.addAll(sqlUtil.lastID);
        tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
        iterator++;
        ////////////////////////////
        lastID.add(false);
        // @id_mov captures the movement just inserted, so the lot row that follows is linked to
        // it.
        tipoSQL.add("insert");
        strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");//LAST IN ORDINE AI MOVIMENTI
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator++;
        ////////////////////////////
        //inserimento lotti prodotto 
        sqlUtil.insert_c_movimenti_lotti("@id_mov", GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, lotto1, (-1 * qtaPZ1) + "", GLOBAL_ICQRF, cod_prod_mx, GLOBAL_CODCOMM);
        // The scarico lot row stores the pieces negated; for example 12 becomes -12.0.
        strSQL.addAll(sqlUtil.strSQL);
        tipoSQL.addAll(sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
        lastID.addAll(sqlUtil.lastID);
        tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
        iterator++;
        //ADESSO INSERISCO CARICHI
        stato_fisico = "";
        // The carico product's SIAN data is read once and its nominal volume applies to every
        // carico row.
        categoria = ricerca.getCategoriaProdottofromProdotto(prodotto2);
        um = ricerca.getUMfromCategoriaProdotto(categoria);
        sian = ricerca.getSianAnaProdotto(prodotto2);
        ar = jsonUtil.strJsonToJSONArray(sian);
        massa = 0.0;
        volume_nominale = 0.0;
        for (int j = 0; j < ar.length(); j++) {
            JSONObject obj = ar.getJSONObject(j);
            stato_fisico = obj.getString("sian_cod_stato_fisico");
            massa = obj.getDouble("sian_massa_volumica");
            volume_nominale = obj.getDouble("sian_volume_nominale");
        }
//////////////////////////////////////////////
//ALTRI PRODOTTI

        for (int i = 0; i < size2; i++) {
            // Each carico row takes its own MX code and piece count, but all rows share prodotto2
            // and its volume.
            cod_prod_mx = lista_2.get(i).getColumn_prodottoMexal();
            //KG_ROUNDUP
            Double qtaKg2 = 0.0;
            // For example a row of 6 pieces with a nominal volume of 0.75 gives 4.5 litres. The kg
            // value follows the same KG_ROUNDUP rule as the scarico side.
            Double qtaL2 = util.MyMathRound((lista_2.get(i).getColumn_nconfez() * volume_nominale), 3);
            if (KG_ROUNDUP) {
                qtaKg2 = util.RoundUpCeiling(qtaL2);
            } else {
                qtaKg2 = qtaL2;
            }
            //primo movimento carico
            sqlUtil.insert_c_movimenti(GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, "@id_oper", "C",
                    prodotto2,
                    "",
                    "",
                    "",
                    (volume_nominale) + "",
                    qtaKg2 + "",
                    qtaL2 + "",
                    stato_fisico,
                    GLOBAL_ICQRF,
                    "F",
                    lista_2.get(i).getColumn_nconfez() + "",
                    GLOBAL_CODCOMM,
                    cod_prod_mx,
                    "", "", titoloalcoltot2, titoloalcolpot2, titoloalcoleff2, tenore_zucchero2, "", "", "", "", ""
            );
            // The carico movement has type "C" and kind "F" and positive quantities. Its own SET
            // @id_mov follows so that its lot and label rows point to it.
            strSQL.addAll(sqlUtil.strSQL);
            tipoSQL.addAll(sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
            lastID.addAll(sqlUtil.lastID);
            tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
            ////////////////////////////
            lastID.add(false);
            tipoSQL.add("insert");
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");//LAST IN ORDINE AI MOVIMENTI
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;
            ////////////////////////////
            //inserimento lotti prodotto 

            sqlUtil.insert_c_movimenti_lotti("@id_mov", GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, lista_2.get(i).getColumn_lotto(), lista_2.get(i).getColumn_nconfez() + "", GLOBAL_ICQRF, cod_prod_mx, GLOBAL_CODCOMM);
            strSQL.addAll(sqlUtil.strSQL);
            tipoSQL.addAll(sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
            lastID.addAll(sqlUtil.lastID);
            tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;

            // A label row is added only when serie is non-empty, which matches the mas count used
            // to size the arrays.
            if (!lista_2.get(i).getColumn_serie().equals("")) {
                sqlUtil.insert_c_movimenti_etic(GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, "0", "@id_mov",
                        prodotto2,
                        lista_2.get(i).getColumn_lotto(),//lotto
                        data_operazione,//anagrafica_data
                        lista_2.get(i).getColumn_serie(),//serie
                        lista_2.get(i).getColumn_totale(),//totale
                        lista_2.get(i).getColumn_da(),//da
                        lista_2.get(i).getColumn_a(),//a
                        GLOBAL_ICQRF,//icqrf
                        volume_nominale + "", GLOBAL_CODCOMM);//capacita
                strSQL.addAll(sqlUtil.strSQL);
                tipoSQL.addAll(sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                lastID.addAll(sqlUtil.lastID);
                tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;
            }
        }

        // The document reference is split on "|". Besides sigla, serie, numero and the YYYYMMDD
        // date, parts[4] is the movement type and parts[5] and parts[6] are causale and magazzino,
        // floored to integers.
        for (int l = 0; l < docsMX.size(); l++) {
            String[] parts = docsMX.get(l).trim().split("\\|");
            String sigla = parts[0];
            int serie = (int) Math.floor(Double.parseDouble(parts[1]));
            int numero = (int) Math.floor(Double.parseDouble(parts[2]));
            int causale = (int) Math.floor(Double.parseDouble(parts[5]));
            int magazzino = (int) Math.floor(Double.parseDouble(parts[6]));
            String anno = parts[3].substring(0, 4);
            String mese = parts[3].substring(4, 6);
            String gg = parts[3].substring(6, 8);
            String data = anno + "-" + mese + "-" + gg;
            String tipo_mov = parts[4];
            sqlUtil.insert_c_movimenti_mx(GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, GLOBAL_ICQRF, "@id_oper", sigla, serie + "", numero + "", data, causale + "", magazzino + "", "", "", "", "", "", "", "", "", "", "", "", "", "", tipo_mov, GLOBAL_CODCOMM);
            strSQL.addAll(sqlUtil.strSQL);
            tipoSQL.addAll(sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
            lastID.addAll(sqlUtil.lastID);
            tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
        }
        //update c_operazionI
        if (Integer.parseInt(check_idSian.getText().trim()) > 0) {
            // With a SIAN id above 0 the new operation keeps that id and gets today's date when
            // the box is ticked, or when it is unticked and no date change was confirmed. When it
            // is unticked and the date change was confirmed, the id becomes 0 and the date
            // '0000-00-00'.
            lastID.add(false);
            tipoSQL.add("update");
            boolean invioSian = check_idSian.isSelected();
            String updateSql = "UPDATE c_operazioni SET invio_sian_id=";
            if (invioSian == true) {
                updateSql += Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
            } else if (invioSian == false && controlIfChangeDate == false) {
                updateSql += Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
            } else if (invioSian == false && controlIfChangeDate == true) {
                updateSql += "0,invio_sian_data='0000-00-00' ";
            }
            updateSql += "WHERE id=@id_oper";
            strSQL.add(updateSql);
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;
        }

        // All collected statements go out in one request, so the operation, its movements and its
        // document links are sent together.
        String strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
        data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
        // On success the form is unlocked and reset, the list reloaded and a success toast shown.
        if (!data_select.contains("#ERR:")) {
            editText_prodotto1.setEditable(true);
            editText_prodotto2.setEditable(true);
            clearCampi();
            resetta();
            refreshLista();
            flag_modifica = false;
            FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
        } else {
            // If the batch fails, the MX documents created by salva are deleted so that none is
            // left without an operation, and the server error is then shown.
            for (int k = 0; k < docsMX.size(); k++) {
                String[] parts = docsMX.get(k).trim().split("\\|");
                String[] sigla = {parts[0]};
                int[] serie = {(int) Math.floor(Double.parseDouble(parts[1]))};
                int[] numero = {(int) Math.floor(Double.parseDouble(parts[2]))};
                String[] dataDoc = {parts[3].substring(0, 4) + "-" + parts[3].substring(4, 6) + "-" + parts[3].substring(6, 8)};
                String[] clifor = {""};
                sk1Comm.deleteDocMexal(sigla, serie, numero, dataDoc, clifor);
            }
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

    /**
     * After the user confirms with "PROCEDI", deletes the operation's MX documents, then deletes
     * its c_operazioni row. An operation already sent to SIAN gets a new operation of type "C"
     * carrying its SIAN id. Any other answer does nothing.
     */
    public boolean elimina(int id_delete) throws IOException, JSONException, FileNotFoundException, URISyntaxException {
        int id_sian_deri = 0;
        String cod_oper_de = "";
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String jsonRequest = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;
        String strJson = "";
        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        Optional<String> resultim = dialogim.showAndWait();
        // Only the exact word "PROCEDI", after trimming spaces, continues; cancelling the dialog
        // gives an empty Optional and nothing happens.
        if (resultim.isPresent() && resultim.get().trim().equals("PROCEDI")) {
            // This local docsMX hides the field, so deleting here leaves the field's list from
            // salva unchanged.
            List<String> docsMX = new ArrayList<>();
            List<String> prodotto = new ArrayList<>();
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            HashMap lis = util.getParameters();

            //cerco doc mexal
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            // Reads every MX document linked to the operation. A reply of exactly "[]" means there
            // is nothing to delete in MX.
            strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx  WHERE id_oper=" + id_delete);
            tipoSQL.add("select");
            strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (data_select.contains("#ERR:")) {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);

                return false;

            } else if (!data_select.equals("[]")) {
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
                    // Dashes are removed, so the dates are passed to deleteDocMexal as YYYYMMDD.
                    mx_data[i] = rec.getString("mx_doc_data").replace("-", "");
                    mx_mag[i] = rec.getInt("mx_doc_magazzino");
                    mx_num[i] = rec.getInt("mx_doc_num");
                    mx_ser[i] = rec.getInt("mx_doc_ser");
                    mx_cod_cli[i] = rec.getString("mx_doc_clifor");

                }
                // All documents are deleted in one call. This happens before the database changes,
                // so a later error return comes after the documents are already gone.
                String err = sk1Comm.deleteDocMexal(mx_sigla, mx_ser, mx_num, mx_data, mx_cod_cli);
            }

            //FINE ELIMINAZIONE MOLLETTA
            String data_oper = "";
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            // The operation's SIAN id, code and date are needed for the new row added when the
            // SIAN id is above 0; with several rows the last one wins.
            strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id=" + id_delete);
            tipoSQL.add("select");
            strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (data_select.contains("#ERR:")) {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return false;
            }

            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec = arrayJson.getJSONObject(i);////cod_oper_de e id_sian_deri
                id_sian_deri = rec.getInt("invio_sian_id");
                cod_oper_de = rec.getString("cod_oper");
                data_oper = rec.getString("data_oper");
            }

            int id_mov_ = 0;
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            // The movement id read here is not used later in this method.
            strSQL.add("SELECT id FROM c_movimenti WHERE id_oper=" + id_delete);
            tipoSQL.add("select");
            strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (data_select.contains("#ERR:")) {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return false;
            }
            JSONArray arrayJson1 = jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson1.length(); i++) {
                JSONObject rec = arrayJson1.getJSONObject(i);
                id_mov_ = rec.getInt("id");
            }

            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lenghtBidimensionalArray = new ArrayList<>();
            // The arrays have one row for the DELETE plus one for the new operation row when a
            // SIAN id exists, each 14 columns wide to match that insert's placeholders.
            int mo = 1;
            int iterator = 0;
            if (id_sian_deri > 0) {
                mo = 2;
                tipo_ins = new String[mo][14];
                valore = new String[mo][14];
            } else {
                mo = 1;
                tipo_ins = new String[mo][14];
                valore = new String[mo][14];
            }

            lastID.add(false);
            // Only the c_operazioni row is deleted by an explicit statement in this batch.
            strSQL.add("DELETE FROM c_operazioni WHERE id=" + id_delete);
            tipoSQL.add("delete");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;

            //inserisco storno
            if (id_sian_deri > 0) {
                // The new operation keeps the deleted one's code, date and SIAN id, has tipo_oper
                // "C", and has empty or zero MX document fields. The 14 types and values below
                // must stay in the column order of this statement.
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
                valore[iterator][13] = "" + id_sian_deri;
                iterator++;
            }
            strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (data_select.contains("#ERR:")) {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return false;
            }
            // After a successful delete the form and the SIAN controls return to their empty
            // state, including the "0" text that insert_update parses.
            resetta();
            check_idSian.setVisible(false);
            label_Sian.setVisible(false);
            check_idSian.setText("0");
            check_idSian.setSelected(false);
            FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
        }
        // The method returns false on every path, so callers cannot use its result to tell whether
        // anything was deleted.
        return false;
    }

}
