package vin.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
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
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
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
import javafx.scene.layout.Pane;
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
import vin.Uility.JasperReport;

/**
 * The class mixes controls injected by FXMLLoader with plain state fields. The injected fields are
 * set before initialize runs, so every handler below can use them. Every database and document
 * action goes through the static helpers on FXMLDocumentController, sending request strings to
 * GLOBAL_IP and GLOBAL_PORT.
 */
public class TabSVINController implements Initializable {

    /**
     * label_Sian and check_idSian are hidden by clearCampi and shown by modifica only when the
     * loaded operation has a nonzero invio_sian_id. The checkbox text holds that id as a decimal
     * string. insert_update parses it with Integer.parseInt, so the text must always be an
     * integer, and "0" means no id.
     */
    @FXML
    public Label label_Sian;
    /**
     * Selected means the stored invio_sian_data was a real date when the operation was loaded. On
     * save, leaving it unticked after a date change can clear the id, depending on the
     * confirmation asked in salva.
     */
    @FXML
    public CheckBox check_idSian;
    /**
     * Operation date. initialize and resetta put it back to today. salva turns it into yyyy-MM-dd
     * through LocalDate.toString, and it leaves the date string empty when the picker holds null.
     */
    @FXML
    public DatePicker dtp_data;
    /**
     * Built once, when FXMLLoader creates this controller, from the static company context values
     * at that moment. It prefixes the openTabs key, so each context keeps its own product-registry
     * tab entry.
     */
    String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ
            + FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;
    @FXML
    public TextArea txtArea_note;
    @FXML
    public TextField editText_prodotto1;
    /**
     * Root pane of this tab. The product-registry handlers climb two parents from here and cast
     * the result to TabPane, so this view must sit exactly two levels below a TabPane in the scene
     * graph. Any other nesting makes that cast throw.
     */
    @FXML
    private AnchorPane anchormaster;

    @FXML
    public TextField editText_prodottodescr1;
    @FXML
    public TextField editText_percigp1;
    @FXML
    public TextField editText_titoloalcoltot1;
    @FXML
    public TextField editText_titoloalcolpot1;

    /**
     * Source-tank grid. It shows lista_1, with quantities entered as positive numbers.
     * insert_update negates them when it writes the unload movement and its tank rows.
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
     * Grid of saved operations. refreshLista and btnRicercaOperazione fill it, and the edit,
     * delete and document-check buttons read its selected row.
     */
    @FXML
    public TableView<ColumnTableOperazioniCantina> table_operazioni;
    /**
     * Checkbox column. Its cell comes from the CheckBoxTableCell class imported from vin.Class,
     * not from the JavaFX class of the same simple name.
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
     * Backing list of table_operazioni. refreshLista replaces the reference with a new list, so
     * code holding the old reference sees an emptied list after a refresh.
     */
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    /**
     * True only after modifica has loaded every movement of a saved operation. It turns off the
     * quantity checks in the four cell handlers, makes insert_update put a DELETE of idRowSelected
     * first, and enables the date-change prompt in salva. resetta and a successful save put it
     * back to false.
     */
    public boolean flag_modifica = false;

    @FXML
    public TextField editText_prodotto2;
    @FXML
    public TextField editText_prodottodescr2;
    /**
     * Alcohol value kept only for the field-2 product. insert_update writes it into that movement
     * and no other.
     */
    @FXML
    public TextField editText_titoloalcoleff2;

    @FXML
    public TextField editText_prodotto3;
    @FXML
    public TextField editText_prodottodescr3;
    /**
     * Quantity of the field-3 product. salva parses it with Double.parseDouble and uses the same
     * number as both kg and litres. Non-numeric text throws NumberFormatException, which reaches
     * the catch in btnSalvaMovimento.
     */
    @FXML
    public TextField editText_qta3;

    /**
     * Quantity of the field-2 product, handled like editText_qta3: one parsed number stored as kg
     * and as litres.
     */
    @FXML
    public TextField editText_qta2;

    @FXML
    public TextField editText_prodotto4;
    @FXML
    public TextField editText_prodottodescr4;
    @FXML
    public TextField editText_percigp4;

    /**
     * Destination-tank grid, backed by lista_4. Its quantities are saved as positive load values.
     */
    @FXML
    public TableView<ColumnTablePoolCompleta> table_vasca4;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca4;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, Boolean> column_invio4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrvasca4;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, Double> column_capacita4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuovasca4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaL4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaKg4;
    /**
     * Builds the report request string sent to the server in btnStampaVinificazione.
     */
    JasperReport jasperReport = new JasperReport();
    /**
     * Source tank rows bound to table_vasca1. The add and delete buttons, the scarico handlers and
     * modifica all change it, salva sums its quantities, and resetta clears it through the table.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    /**
     * Destination tank rows bound to table_vasca4, changed in the same ways as lista_1 but through
     * the carico handlers.
     */
    ObservableList<ColumnTablePoolCompleta> lista_4 = FXCollections.observableArrayList();

    ObservableList<CertificazioneComboBox> items = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero = FXCollections.observableArrayList();
    /**
     * Tank-management switch, read from the parameters map in initialize. When false, initialize
     * hides the stock and residual columns and the cell handlers skip their limit checks. Several
     * handlers read the same parameter again into a local variable, so they use its value at the
     * moment they run.
     */
    boolean GESTIONE_VASCHE = false;
    /**
     * When true, kg values derived from litres go through RoundUpCeiling. This happens in the
     * litre-column branches of the cell handlers and for each tank row rebuilt by modifica.
     */
    boolean KG_ROUNDUP = false;
    /**
     * Strings returned by SLCLCreate for the documents created during the current save, split on
     * "|". insert_update reads index 0 as sigla, 1 as series, 2 as number, 3 as a YYYYMMDD date, 4
     * as movement type, 5 as causale and 6 as warehouse. It is null until the first salva, and
     * annullaDocsMX needs it to be set.
     */
    List<String> docsMX = null;
    /**
     * Id of the c_operazioni row being edited, or 0 for a new operation. salva passes it to
     * SLCLCreate and checkIFSameDate, and insert_update deletes that row when flag_modifica is
     * true.
     */
    int idRowSelected = 0;
    /**
     * Read from the parameters map in initialize. refreshLista negates it before passing it to
     * refreshListaOperazioni.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
    /**
     * salva sets this to false at the start and to true only when the user types PROCEDI at the
     * date-change prompt. insert_update then writes invio_sian_id 0 and a zero date instead of
     * keeping the id.
     */
    boolean controlIfChangeDate = false;

    /**
     * Asks the server for a report. A temporary per-user table is filled first, then a query over
     * that table is sent as a report request, and the file the server returns is downloaded. The
     * second range always runs from the first of month 08 to the last day of month 07 of the next
     * year.
     */
    @FXML
    void btnStampaVinificazione(ActionEvent event) throws IOException, JSONException {

        String dadatavin = "";
        String adatavin = "";
        // adata is today in ISO form. dadata is a fixed start string, so the general range always
        // starts there.
        String adata = LocalDate.now().toString();
        String dadata = "2017-01-01";
        Calendar now = Calendar.getInstance();
        int meseCorrente = now.get(Calendar.MONTH) + 1; // Note that month is 0-based in calendar, bizarrely.
        // meseCorrente is 1..12 after the +1, so this branch covers month 8 to 12. For month 9 of
        // year Y the range is Y-08-01 to (Y+1)-07-31. For month 3 of year Y the else branch gives
        // (Y-1)-08-01 to Y-07-31.
        if (meseCorrente > 7) {
            int anno = now.get(Calendar.YEAR);
            String mese = "08";
            String giorno = "01";
            dadatavin = anno + "-" + mese + "-" + giorno;

            adatavin = (anno + 1) + "-" + "07" + "-" + "31";

        } else {
            int anno = now.get(Calendar.YEAR) - 1;
            String mese = "08";
            String giorno = "01";
            dadatavin = anno + "-" + mese + "-" + giorno;

            adatavin = (anno + 1) + "-" + "07" + "-" + "31";
        }
        String ret = "";
        // The request body has the shape {"testata":[{...}]}: one header object inside an array
        // under "testata", carrying the company context, the user and both date ranges.
        JSONObject mainObj = new JSONObject();
        JSONArray arrayGeneral = new JSONArray();
        JSONObject objTestata = new JSONObject();
        objTestata.put("azienda", FXMLDocumentController.GLOBAL_AZIENDA);
        objTestata.put("sotto_az", FXMLDocumentController.GLOBAL_SOTTOAZZ);
        objTestata.put("icqrf", FXMLDocumentController.GLOBAL_ICQRF);
        objTestata.put("cod_committente", FXMLDocumentController.GLOBAL_CODCOMM);
        objTestata.put("utente", FXMLDocumentController.GLOBAL_UTENTE);
        objTestata.put("dadata", dadata);
        objTestata.put("adata", adata);
        objTestata.put("dadatavin", dadatavin);
        objTestata.put("adatavin", adatavin);

        arrayGeneral.put(objTestata);
        mainObj.put("testata", arrayGeneral);
        String strJson = mainObj.toString();

        // This request must succeed before the query below runs, because that query reads the
        // table it fills. A reply containing "#ERR:" is shown in an alert and stops the report.
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "CreaTabellaTemporaneaTempUtente#@" + strJson);
        if (!data_select.contains("#ERR:")) {
            // The table name is "table_" followed by the user name in lower case, so it matches
            // the per-user table that the previous request filled for GLOBAL_UTENTE.
            String strWHERE = "SELECT id,invio_sian_id,data_oper, cod_oper, sigla, num_doc, cod_tipo_vino, descrizione,"
                    + "annata, num_prot_ido,ente_cert,data_ido,qta,cod_mx,cod_clifor, sian_cat_prodotto,"
                    + "sian_cod_stato_fisico,litri, progr"
                    + " FROM table_" + FXMLDocumentController.GLOBAL_UTENTE.toLowerCase()
                    + "";
            // key and value are parallel lists: entry i of key names entry i of value. Any new
            // parameter has to be added to both lists at the same position.
            List<String> key = new ArrayList<>();
            List<String> value = new ArrayList<>();
            key.add("QUERY");
            key.add("AZIENDA");
            key.add("SOTTO_AZ");
            key.add("ICQRF");
            key.add("COD_COMMITTENTE");
            value.add(strWHERE);
            value.add(FXMLDocumentController.GLOBAL_AZIENDA);
            value.add(FXMLDocumentController.GLOBAL_SOTTOAZZ);
            value.add(FXMLDocumentController.GLOBAL_ICQRF);
            value.add(FXMLDocumentController.GLOBAL_CODCOMM);

            // The server resolves the report template by this file name. JSONjr wraps the template
            // name and the parameters into the request string sent below.
            String nomeFileJRXML = "stampa_vinificazione.jrxml";
            String resp = jasperReport.JSONjr(nomeFileJRXML, key, value, 2);
            // The server answers a report request with the name of the file it produced.
            // downloadFileTemp fetches that file by name.
            String nomeFile = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "JasperReport#@" + resp);
            FXMLDocumentController.util.downloadFileTemp(nomeFile);
        } else {
            // data_select holds the server's error text here and is shown as it came back.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
           
        }
    }

    /**
     * Opens the product registry on the code typed in field 1. An empty field does nothing. If a
     * registry tab for this context is already open, a fresh copy of the view replaces its content
     * and is selected. Otherwise a new tab is created, registered in openTabs and removed from the
     * map when it is closed.
     */
    @FXML
    void btnActionModificaProdotto(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto1.getText();
        if (!prodotto.equals("")) {

            // openTabs is a static map shared across controllers. With the key chiave +
            // "AnagProdotti.fxml", each company context has at most one registry tab that all four
            // modify buttons reuse.
            Tab er = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
            if (er != null) {

                // The view is loaded again even when the tab exists. setProdottoModificaOperazione
                // can only be called on the controller of the copy just loaded.
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                // setContent drops the previous view and its controller. Any unsaved state in the
                // old registry view is lost when this runs.
                er.setContent(loader.load());
                AnagProdottiController controller
                        = loader.<AnagProdottiController>getController();
                controller.setProdottoModificaOperazione(prodotto);

                // getTabPane returns the pane the tab sits in, so the reused tab is brought to the
                // front wherever it was opened.
                TabPane node = er.getTabPane();
                node.getSelectionModel().select(er);
            } else {

                // New-tab path: loader.load() builds the view, then getController returns the
                // matching controller instance.
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));

                Parent pa = (Parent) loader.load();

                AnagProdottiController controller
                        = loader.<AnagProdottiController>getController();
                controller.setProdottoModificaOperazione(prodotto);

                Tab tabe = new Tab("ANAGRAFICA PRODOTTI");
                tabe.setContent(pa);
                // Two parents up from anchormaster is taken to be the TabPane holding this tab, so
                // the registry opens next to it.
                TabPane pane = (TabPane) anchormaster.getParent().getParent();
                pane.getTabs().add(tabe);
                pane.getSelectionModel().select(tabe);
                // Registering the tab before the close handler is attached lets the other three
                // buttons find it straight away.
                NavigatorICQRFController.openTabs.put(chiave + "AnagProdotti.fxml", tabe);
                // Closing the tab removes its map entry. The next click then takes the new-tab
                // path instead of writing into a closed tab.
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
     * Same flow as btnActionModificaProdotto, using the code in field 2.
     */
    @FXML
    void btnActionModificaProdotto2(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto2.getText();
        if (!prodotto.equals("")) {

            Tab er = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
            if (er != null) {

                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                er.setContent(loader.load());
                AnagProdottiController controller
                        = loader.<AnagProdottiController>getController();
                controller.setProdottoModificaOperazione(prodotto);

                TabPane node = er.getTabPane();
                node.getSelectionModel().select(er);
            } else {

                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));

                Parent pa = (Parent) loader.load();

                AnagProdottiController controller
                        = loader.<AnagProdottiController>getController();
                controller.setProdottoModificaOperazione(prodotto);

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
     * Same flow as btnActionModificaProdotto, using the code in field 3.
     */
    @FXML
    void btnActionModificaProdotto3(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto3.getText();
        if (!prodotto.equals("")) {

            Tab er = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
            if (er != null) {

                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                er.setContent(loader.load());
                AnagProdottiController controller
                        = loader.<AnagProdottiController>getController();
                controller.setProdottoModificaOperazione(prodotto);

                TabPane node = er.getTabPane();
                node.getSelectionModel().select(er);
            } else {

                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));

                Parent pa = (Parent) loader.load();

                AnagProdottiController controller
                        = loader.<AnagProdottiController>getController();
                controller.setProdottoModificaOperazione(prodotto);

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
     * Same flow as btnActionModificaProdotto, using the code in field 4.
     */
    @FXML
    void btnActionModificaProdotto4(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto4.getText();
        if (!prodotto.equals("")) {

            Tab er = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
            if (er != null) {

                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                er.setContent(loader.load());
                AnagProdottiController controller
                        = loader.<AnagProdottiController>getController();
                controller.setProdottoModificaOperazione(prodotto);

                TabPane node = er.getTabPane();
                node.getSelectionModel().select(er);
            } else {

                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));

                Parent pa = (Parent) loader.load();

                AnagProdottiController controller
                        = loader.<AnagProdottiController>getController();
                controller.setProdottoModificaOperazione(prodotto);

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
     * Adds a source row for the product in field 1. Products measured in litres, or in kg with a
     * positive density, get a row for the tank picked in the modal tank search. Other products get
     * a single row without a tank, whose stock comes from giacenzaVino.
     */
    @FXML
    void btnAggiungi1(ActionEvent event) {
        try {
            // The tank-management flag is read again from the parameters map here, so this handler
            // follows the current parameter value rather than the copy taken in initialize.
            HashMap map = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = (boolean) map.get("GESTIONE_VASCHE");

            String prodotto = editText_prodotto1.getText().trim();
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            double massa = 0d;
            // Only a non-empty product code continues. An empty field leaves lista_1 unchanged.
            if (!prodotto.equals("")) {
                // The product lookup returns "#ERR" text on failure, and massa then stays 0. When
                // several records come back, the last one's density wins. With massa 0, a kg
                // product goes to the branch without tanks.
                if (!sian.contains("#ERR")) {
                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");

                    }
                }
                // The unit is compared after lowercasing. With unit "l" tanks are always offered.
                // With unit "kg" they are offered only when the density is above zero, for example
                // 1.2 but not 0.
                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0d)) {
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");

                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchVasca controller2 = loader.<SearchVasca>getController();
                    // With tank management on, only tanks holding this product with positive stock
                    // are offered, grouped by tank code. escapeSqlString doubles any quote in the
                    // product code before it goes into the clause.
                    if (GESTIONE_VASCHE == true) {
                        controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='" + escapeSqlString(prodotto) + "'  GROUP BY codice_vaso ");
                    } else {
                        controller2.setSearch(" GROUP BY codice_vaso ", "");// non setto nessuna clausola
                    }

                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    // showAndWait blocks until the dialog closes, so the getters below read the
                    // final choice made in it.
                    stage.showAndWait();

                    // The dialog's getters return the chosen tank's code, description, capacity,
                    // residual, stock and id, and the new row is built from them.
                    String codice = controller2.getCodice();
                    String descr = controller2.getDescrizione();
                    Double capacita = controller2.getCapacita();
                    Double residuo = controller2.getResiduo();
                    Double giacenza = controller2.getGiacenza();
                    int id = controller2.getID();

                    // An empty code means the dialog was closed without a choice, and nothing is
                    // added.
                    if (!codice.equals("")) {
                        // verifico che la vasca non sia già inserita
                        int s = 0;
                        for (int i = 0; i < lista_1.size(); i++) {
                            if (lista_1.get(i).getColumn_codiceVasca().equals(codice)) {
                                s++;
                            }
                        }
                        // s counts rows already holding the same tank code. Only 0 adds a row;
                        // otherwise a toast reports the duplicate. lista_1 therefore never holds a
                        // tank code twice.
                        if (s == 0) {
                            // The new row starts with both quantities at 0, rounded to 3 decimals,
                            // and the send flag false. The user then types the quantity into the
                            // scarico cells, which check it against the giacenza stored here.
                            lista_1.add(new ColumnTablePoolCompleta(id, prodotto, "", codice, descr, giacenza, residuo, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0d, 3), FXMLDocumentController.util.MyMathRound(0d, 3), false, "", "", null, null, "", "", "", 0d, "", "", "", "", "", "", "", "", "", capacita));
                            table_vasca1.setItems(lista_1);
                        } else {
                            FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }
                    }
                } else {
                    // Branch for products that cannot go into tanks: the stock is the "litri"
                    // value of the last record returned. A record that fails to parse raises an
                    // alert and the loop goes on with the next one.
                    JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                    Double giacenza = 0d;
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            giacenza = rec.getDouble("litri");
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        }
                    }
                    // The row has id 0 and an empty tank code. This branch makes no duplicate
                    // check, so each click appends another row.
                    lista_1.add(new ColumnTablePoolCompleta(0, prodotto, "", "", "", giacenza, 0d, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0d, 3), FXMLDocumentController.util.MyMathRound(0d, 3), false, "", "", null, null, "", "", "", 0d, "", "", "", "", "", "", "", "", "", 0d));
                    table_vasca1.setItems(lista_1);
                }
            }
        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    /**
     * Removes the row selected in the source grid. getSelectedIndex returns -1 when nothing is
     * selected, and then the list is left as it is.
     */
    @FXML
    void btnElimina1(ActionEvent event) {
        try {
            // The index is the row's position in the table's current ordering, which is the same
            // as its position in lista_1 as long as the table is not sorted.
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
     * Adds a destination row for the product in field 4. Source tanks being emptied entirely can
     * be offered as destinations. When the chosen tank is also a source, its stock and residual
     * are adjusted for the quantity drawn out of it before the row is shown.
     */
    @FXML
    void btnAggiungi4(ActionEvent event) {
        try {
            // Ids of source tanks whose full stock is drawn, for example giacenza 500 and qtaL
            // 500. With tank management on they are added to the tank search as tanks that will be
            // empty.
            List<Integer> id_vasca = new ArrayList<>();
            for (int i = 0; i < lista_1.size(); i++) {
                double val = lista_1.get(i).getColumn_giacenza();
                double val2 = lista_1.get(i).getColumn_qtaL();
                // Exact double comparison: a row counts only when the entered litres equal the
                // stock to the last bit.
                if (val == val2) {
                    id_vasca.add(lista_1.get(i).getColumn_id());
                }

            }

            HashMap map = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = (boolean) map.get("GESTIONE_VASCHE");

            String prodotto = editText_prodotto4.getText().trim();
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            double massa = 0d;
            // Unlike btnAggiungi1, the product lookups above have already run when this test
            // returns on an empty field.
            if (prodotto.equals("")) {
                return;
            }
            if (!sian.contains("#ERR")) {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");

                }
            }
            if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0d)) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                Stage stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Vasca");

                stage.setScene(new Scene((Pane) loader.load()));
                SearchVasca controller2 = loader.<SearchVasca>getController();

                if (GESTIONE_VASCHE == true) {
                    // Built from the ids collected above. With ids 7 and 9 the clause reads "
                    // WHERE giacenza=0  OR id=7  OR id=9  GROUP BY codice_vaso", so empty tanks
                    // plus the tanks about to be emptied are offered.
                    String src = " WHERE giacenza=0 ";
                    for (int i = 0; i < id_vasca.size(); i++) {
                        src += " OR id=" + id_vasca.get(i) + " ";
                    }
                    src += " GROUP BY codice_vaso";
                    // Second clause: tanks with residual above zero that either hold this product
                    // with flg_gruppo '0', or have flg_gruppo '1' whatever they hold.
                    controller2.setSearch(src, " WHERE (residuo>0 AND cod_tipo_vino='" + escapeSqlString(prodotto) + "'  AND flg_gruppo='0') OR (residuo>0 AND flg_gruppo='1') GROUP BY codice_vaso ");
                } else {
                    controller2.setSearch(" GROUP BY codice_vaso ", "");// non setto nessuna clausola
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

                // An empty code means the dialog was cancelled. The duplicate test below then
                // keeps each tank code once in lista_4.
                if (!codice.equals("")) {
                    // verifico che la vasca non sia già inserita
                    int s = 0;
                    for (int i = 0; i < lista_4.size(); i++) {
                        if (lista_4.get(i).getColumn_codiceVasca().equals(codice)) {
                            s++;
                        }
                    }
                    // rer records whether the chosen tank is also a source tank in lista_1, which
                    // changes how the stock and residual of the new row are worked out.
                    if (s == 0) {
                        boolean rer = false;
                        for (int i = 0; i < lista_1.size(); i++) {
                            if (lista_1.get(i).getColumn_codiceVasca().equals(codice)) {
                                rer = true;
                            }
                        }
                        // lista_1 holds each tank code once, so this loop adds at most one row.
                        if (rer) {
                            for (int i = 0; i < lista_1.size(); i++) {
                                if (lista_1.get(i).getColumn_codiceVasca().equals(codice)) {
                                    giacenza = giacenza - lista_1.get(i).getColumn_qtaL();
                                    // The stock drops by the litres drawn, and the residual is
                                    // rebuilt as round((residuo*100 + qtaL)/100, 3). For example,
                                    // with giacenza 800, residuo 2.5 and qtaL 300, the row shows
                                    // stock 500 and residual (250+300)/100 = 5.5.
                                    double capacitac = FXMLDocumentController.util.MyMathRound(((residuo * 100) + lista_1.get(i).getColumn_qtaL()) / 100, 3);
                                    lista_4.add(new ColumnTablePoolCompleta(id, prodotto, "", codice, descr, giacenza, capacitac, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0d, 3), FXMLDocumentController.util.MyMathRound(0d, 3), false, "", "", null, null, "", "", "", 0d, "", "", "", "", "", "", "", "", "", capacita));

                                }
                            }
                        } else {
                            // A tank that is not a source keeps the stock and residual reported by
                            // the search dialog.
                            lista_4.add(new ColumnTablePoolCompleta(id, prodotto, "", codice, descr, giacenza, residuo, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0d, 3), FXMLDocumentController.util.MyMathRound(0d, 3), false, "", "", null, null, "", "", "", 0d, "", "", "", "", "", "", "", "", "", capacita));
                        }

                        table_vasca4.setItems(lista_4);
                    } else {
                        FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                    }
                }

            } else {
                // Branch for products that cannot go into tanks, as in btnAggiungi1: one row
                // without a tank, with stock from the last "litri" record and no duplicate check.
                JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                Double giacenza = 0d;
                for (int i = 0; i < arrayJson.length(); i++) {
                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        giacenza = rec.getDouble("litri");
                    } catch (JSONException ex) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    }
                }
                lista_4.add(new ColumnTablePoolCompleta(0, prodotto, "", "", "", giacenza, 0d, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0d, 3), FXMLDocumentController.util.MyMathRound(0d, 3), false, "", "", null, null, "", "", "", 0d, "", "", "", "", "", "", "", "", "", 0d));
                table_vasca4.setItems(lista_4);
            }

        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    /**
     * Removes the selected destination row. An index of -1, meaning no selection, leaves lista_4
     * unchanged.
     */
    @FXML
    void btnElimina4(ActionEvent event) {
        try {
            int idriga = table_vasca4.getSelectionModel().getSelectedIndex();

            if (idriga != -1) {

                lista_4.remove(idriga);

                table_vasca4.setItems(lista_4);
            }
        } catch (Exception e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());

        }
    }

    /**
     * Setup order: read the parameters, bind every column to its property, hide the stock columns
     * without tank management, reset the form and load the operations list, attach editing cells
     * and commit handlers, and finally add the four product-field listeners. Everything runs in
     * one try block, so an exception early on skips the rest of the setup.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            // getParameters returns a raw map. The casts to boolean and Integer expect those value
            // types under these keys.
            HashMap lis = FXMLDocumentController.util.getParameters();
            GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
            KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
            WBS_SHOW_LISTE_OPERAZIONI = (Integer) lis.get("WBS_SHOW_LISTE_OPERAZIONI");

            // PropertyValueFactory finds the value by name, looking first for a checkedProperty
            // method and then for a getter, on ColumnTableOperazioniCantina. Each string must
            // match a property of the row class, or the cell stays empty without any error.
            checked.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Boolean>("checked")
            );

            column_id.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Integer>("column_id")
            );

            column_data.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_data")
            );
            column_operazione.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_operazione")
            );

            column_codicetipovino.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_codicetipovino")
            );
            column_qta.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Double>("column_qta")
            );
            column_progressivo.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Integer>("column_progressivo")
            );
            // Each cell of the checkbox column gets its own new CheckBoxTableCell instance. One
            // cell object cannot be shared between rows.
            checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
                public TableCell<ColumnTableOperazioniCantina, Boolean> call(TableColumn<ColumnTableOperazioniCantina, Boolean> p) {
                    return new CheckBoxTableCell<ColumnTableOperazioniCantina, Boolean>();
                }
            });

            // Both tank grids bind to the same ColumnTablePoolCompleta property names. The grid
            // for field 1 and the grid for field 4 differ only in their editing cells and commit
            // handlers.
            column_invio1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio")
            );

            column_idvasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id")
            );

            column_codicevasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca")
            );

            column_descrvasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_descrVasca")
            );

            column_giacenzavasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_giacenza")
            );

            column_residuovasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_residuo")
            );

            column_qtavascaKg1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg")
            );

            column_qtavascaL1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL")
            );
            column_capacita1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_capacita")
            );

            column_capacita4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_capacita")
            );

            column_invio4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio")
            );

            column_idvasca4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id")
            );

            column_codicevasca4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca")
            );

            column_descrvasca4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_descrVasca")
            );

            column_giacenzavasca4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_giacenza")
            );

            column_residuovasca4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_residuo")
            );

            column_qtavascaKg4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg")
            );

            column_qtavascaL4.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL")
            );

            // Without tank management the stock and residual columns are hidden in both grids. The
            // values stay in the row objects.
            if (GESTIONE_VASCHE == false) {

                column_giacenzavasca1.setVisible(false);
                column_giacenzavasca4.setVisible(false);
                column_residuovasca1.setVisible(false);
                column_residuovasca4.setVisible(false);
            }

            // The reset runs before the text listeners are attached below, so clearing the product
            // fields here opens no search dialog.
            editText_prodotto1.setEditable(true);
            editText_prodotto2.setEditable(true);
            editText_prodotto3.setEditable(true);
            editText_prodotto4.setEditable(true);
            // clearCampi hides the invio_sian controls, resetta empties the fields and grids, and
            // refreshLista fills the operations grid from the server.
            clearCampi();
            resetta();
            refreshLista();

            // The factory returns a new EditingCellBoolean for each cell. It is shared by the
            // send-flag columns of both grids.
            Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> invioflag
                    = new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
                        public TableCell call(TableColumn p) {
                            return new EditingCellBoolean();
                        }
                    };

            // Editing cells for source quantities. Each call builds a new
            // EditingCellDoubleScarico3 with an empty string argument.
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> scarico
                    = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                        public TableCell call(TableColumn p) {
                            return new EditingCellDoubleScarico3("");
                        }
                    };
            // Editing cells for destination quantities, built the same way from
            // EditingCellDoubleCarico3.
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> carico
                    = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                        public TableCell call(TableColumn p) {
                            return new EditingCellDoubleCarico3("");
                        }
                    };
            column_invio1.setCellFactory(invioflag);
            // The committed flag is written straight into the row object at the edited index.
            // insert_update later turns it into the 0/1 flg_invio of each tank row.
            column_invio1.setOnEditCommit(
                    (EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>) (TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
                        t.getTableView().getItems().get(
                                t.getTablePosition().getRow())
                        .setColumn_invio(t.getNewValue());

                    }
                    );
            // Both scarico columns use the scarico cell. The kg column uses scaricoControlloKg and
            // the litre column uses scaricoControlloL.
            column_qtavascaKg1.setCellFactory(scarico);
            // Exceptions from the handler, such as JSON parse failures, are only logged. The user
            // sees no alert, and the cell keeps whatever the handler had written before the
            // failure.
            column_qtavascaKg1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        scaricoControlloKg(t);
                    } catch (Exception ex) {
                        Logger.getLogger(TabSVINController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            );
            // The litre column of the source grid commits through scaricoControlloL, which writes
            // the typed litres and derives the kg.
            column_qtavascaL1.setCellFactory(scarico);
            column_qtavascaL1.setOnEditCommit(
                    (TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
                        try {
                            scaricoControlloL(t);
                        } catch (Exception e) {
                            Logger.getLogger(TabSVINController.class.getName()).log(Level.SEVERE, null, e);
                        }

                    }
                    );

            // The destination grid uses the same send-flag cell and commit handler as the source
            // grid.
            column_invio4.setCellFactory(invioflag);
            column_invio4.setOnEditCommit(
                    (EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>) (TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
                        t.getTableView().getItems().get(
                                t.getTablePosition().getRow())
                        .setColumn_invio(t.getNewValue());

                    }
                    );
            // Destination kg edits go through caricoControlloKg, which checks against the tank's
            // residual, not its stock.
            column_qtavascaKg4.setCellFactory(carico);
            column_qtavascaKg4.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        caricoControlloKg(t);

                    } catch (Exception ex) {
                        Logger.getLogger(TabSVINController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            );
            // Destination litre edits go through caricoControlloL, with the same residual check.
            column_qtavascaL4.setCellFactory(carico);
            column_qtavascaL4.setOnEditCommit(
                    (TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
                        try {
                            caricoControlloL(t);
                        } catch (Exception ex) {
                            Logger.getLogger(TabSVINController.class.getName()).log(Level.SEVERE, null, ex);
                        }

                    }
                    );
            // The picker starts at today's date. resetta has already set it, so this only repeats
            // that value.
            dtp_data.setValue(LocalDate.now());

            // The search opens only when the field's text becomes exactly one non-empty character,
            // which normally means the first typed character. Pasting a longer code skips the
            // dialog. Clearing the text to "" is ignored.
            editText_prodotto1.textProperty().addListener((ChangeListener<String>) (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                try {

                    // After a choice the listener itself sets the full code, and that longer text
                    // does not reopen the search.
                    if (!newValue.equals("")) {
                        if (newValue.length() == 1) {
                            String prodotto = editText_prodotto1.getText().trim();
                            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
                            Stage stage = new Stage();
                            stage.setMaximized(false);
                            stage.setTitle("Prodotto");
                            stage.setScene(new Scene((Pane) loader.load()));
                            SearchProdottoController controller
                                    = loader.<SearchProdottoController>getController();
                            // The category codes in these clauses are passed to the search as they
                            // are. With tank management on, the search also limits physical state
                            // to '1' or empty and passes ">0" as the third argument.
                            if (GESTIONE_VASCHE == true) {
                                controller.setSearch(prodotto, " AND (a.sian_cod_stato_fisico='1' OR a.sian_cod_stato_fisico='') AND  ((CAST(sian_cat_prodotto AS UNSIGNED)=4)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=7)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=8)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=21)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=13)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=41)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=23)  ) ", ">0");
                            } else {
                                controller.setSearch(prodotto, " AND  ((CAST(sian_cat_prodotto AS UNSIGNED)=4)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=7)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=8)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=13)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=41)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=21)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=23)  ) ", "");
                            }

                            stage.initModality(Modality.APPLICATION_MODAL);
                            stage.setResizable(false);
                            // The modal dialog blocks here. The code and description are read only
                            // after it closes.
                            stage.showAndWait();
                            String codice = controller.getCodice();
                            String descr = controller.getDesString();
                            controller.getAttoCert();
                            controller.getStatoFisico();
                            controller.getAnno();
                            controller.getCategoriaProd();
                            controller.getCapacita();
                            controller.getID();

                            // A chosen code is locked into the field to stop edits that would open
                            // the search again. Cancelling clears the field and unlocks it, so the
                            // next typed character starts a new search.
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
                    }
                } catch (Exception ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());

                }
            });
            // Field-2 search, the same flow as field 1 but always with its own fixed category
            // clause and no tank-management variant.
            editText_prodotto2.textProperty().addListener((ChangeListener<String>) (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                try {

                    if (!newValue.equals("")) {
                        if (newValue.length() == 1) {
                            String prodotto = editText_prodotto2.getText().trim();
                            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
                            Stage stage = new Stage();
                            stage.setMaximized(false);
                            stage.setTitle("Prodotto");
                            stage.setScene(new Scene((Pane) loader.load()));
                            SearchProdottoController controller
                                    = loader.<SearchProdottoController>getController();

                            // Field 2 allows only the two categories listed here, and the third
                            // argument is always empty.
                            controller.setSearch(prodotto, " AND  ((CAST(sian_cat_prodotto AS UNSIGNED)=17)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=16)  ) ", "");

                            stage.initModality(Modality.APPLICATION_MODAL);
                            stage.setResizable(false);
                            stage.showAndWait();
                            String codice = controller.getCodice();
                            String descr = controller.getDesString();
                            controller.getAttoCert();
                            controller.getStatoFisico();
                            controller.getAnno();
                            controller.getCategoriaProd();
                            controller.getCapacita();
                            controller.getID();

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
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());

                }
            });
            // Field-3 search with a single category clause. Its result fills field 3 and its
            // description field.
            editText_prodotto3.textProperty().addListener((ChangeListener<String>) (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                try {

                    if (!newValue.equals("")) {
                        if (newValue.length() == 1) {
                            String prodotto = editText_prodotto3.getText().trim();
                            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
                            Stage stage = new Stage();
                            stage.setMaximized(false);
                            stage.setTitle("Prodotto");
                            stage.setScene(new Scene((Pane) loader.load()));
                            SearchProdottoController controller
                                    = loader.<SearchProdottoController>getController();

                            // Field 3 allows only the one category listed.
                            controller.setSearch(prodotto, " AND  ((CAST(sian_cat_prodotto AS UNSIGNED)=15)  ) ", "");

                            stage.initModality(Modality.APPLICATION_MODAL);
                            stage.setResizable(false);
                            stage.showAndWait();
                            String codice = controller.getCodice();
                            String descr = controller.getDesString();
                            controller.getAttoCert();
                            controller.getStatoFisico();
                            controller.getAnno();
                            controller.getCategoriaProd();
                            controller.getCapacita();
                            controller.getID();

                            if (!codice.equals("")) {
                                editText_prodotto3.setText(codice);
                                editText_prodotto3.setEditable(false);
                                editText_prodottodescr3.setText(descr);
                            } else {
                                editText_prodotto3.setText("");
                                editText_prodotto3.setEditable(true);
                                editText_prodottodescr3.setText("");
                            }

                            stage.close();

                        }
                    }
                } catch (Exception ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());

                }
            });
            // Field-4 search for the loaded product, with the physical-state clause and its
            // category list always applied, whatever the tank-management setting.
            editText_prodotto4.textProperty().addListener((ChangeListener<String>) (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                try {

                    if (!newValue.equals("")) {
                        if (newValue.length() == 1) {
                            String prodotto = editText_prodotto4.getText().trim();
                            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
                            Stage stage = new Stage();
                            stage.setMaximized(false);
                            stage.setTitle("Prodotto");
                            stage.setScene(new Scene((Pane) loader.load()));
                            SearchProdottoController controller
                                    = loader.<SearchProdottoController>getController();

                            // This category list is the same as field 1's plus one more code, so
                            // the loaded product may come from one category the unloaded product
                            // may not.
                            controller.setSearch(prodotto, " AND (a.sian_cod_stato_fisico='1' OR a.sian_cod_stato_fisico='')  AND  ((CAST(sian_cat_prodotto AS UNSIGNED)=4)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=7)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=8)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=21)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=13)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=30)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=41)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=23)  ) ", "");

                            stage.initModality(Modality.APPLICATION_MODAL);
                            stage.setResizable(false);
                            stage.showAndWait();
                            String codice = controller.getCodice();
                            String descr = controller.getDesString();
                            controller.getAttoCert();
                            controller.getStatoFisico();
                            controller.getAnno();
                            controller.getCategoriaProd();
                            controller.getCapacita();
                            controller.getID();

                            if (!codice.equals("")) {
                                editText_prodotto4.setText(codice);
                                editText_prodotto4.setEditable(false);
                                editText_prodottodescr4.setText(descr);
                            } else {
                                editText_prodotto4.setText("");
                                editText_prodotto4.setEditable(true);
                                editText_prodottodescr4.setText("");
                            }

                            stage.close();

                        }
                    }
                } catch (Exception ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());

                }
            });

        } catch (IOException | URISyntaxException | JSONException ex) {
            // Any failure during setup is shown in a single alert. Controls bound before the
            // failure stay bound, and the rest stay unconfigured.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());

        }

    }

    /**
     * Commit handler for the source kg column. It fetches the row's product unit and density,
     * fills both quantity values, and with tank management on, outside edit mode, rejects a litre
     * amount above the row's stock. Which quantity was typed is decided by the column header: text
     * containing "kg" in any case counts as kg.
     */
    public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza = d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        int id_vaso = d.getColumn_id();
        // Tanks whose group flag is true skip the stock check further down.
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);

        String prodotto = d.getColumn_prodotto();
        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        double massa = 0d;
        // A row with no product, such as one built without a tank code, keeps um empty and massa
        // 0. The quantities then pass through unchanged.
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0d;
            // massa becomes the density from the last lookup record. A reply containing "#ERR"
            // leaves it at 0.
            if (!sian.contains("#ERR")) {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");

                }
            }
        }
        double qtaKg = 0d;
        double qtaL = 0d;
        // kg column: for a kg product with 0 < massa < 99, litres = round(kg / massa, 3);
        // otherwise litres equal kg. For example, 120 kg with massa 1.2 gives 100.0 L, and with
        // massa 99 or more 120 kg stays 120.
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
            // Litre column: kg = round(litres × massa, 3) under the same density condition. For
            // example, 100 L with massa 1.2 gives 120.0 kg.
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

        // The limit applies only when all of these hold: not editing a saved operation, tank
        // management on, tank not group-flagged, and a product that can go into tanks. Every other
        // case writes the value without a check.
        if (flag_modifica == false) {
            if (GESTIONE_VASCHE == true) {
                if (flg_gruppoVaso == false) {
                    if (!((um.toLowerCase().equals("kg") && massa > 0d) || um.toLowerCase().equals("l"))) {
                        t.getTableView().getItems().get(
                                t.getTablePosition().getRow())
                        .setColumn_qtaKg(t.getNewValue());
                    } else {
                        // The derived litres are compared with the row's stock. With giacenza 500
                        // and massa 1.2, typing 600 kg gives 500 L and is accepted; 601.2 kg gives
                        // 501 L and is rejected. A rejected value returns before anything is
                        // written, so the row keeps its old quantities.
                        double fr = giacenza;
                        if (qtaL <= fr) {

                            t.getTableView().getItems().get(
                                    t.getTablePosition().getRow())
                            .setColumn_qtaKg(t.getNewValue());
                        } else {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                            return;
                        }
                    }
                } else {
                    // Group-flagged tanks take any quantity without the stock comparison.
                    t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                    .setColumn_qtaKg(t.getNewValue());
                }

            } else {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                .setColumn_qtaKg(t.getNewValue());
            }
        } else {
            t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
            .setColumn_qtaKg(t.getNewValue());
        }
        // The other unit is filled after the check. In the kg column the typed kg stay as entered
        // and only the litres are derived, so KG_ROUNDUP has no effect there.
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else {
            // Rounding up applies only to kg derived from litres, after the derived value has been
            // computed.
            if (KG_ROUNDUP) {
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }
    }

    /**
     * The same as scaricoControlloKg, but the edited value is written to the litre column. The
     * scarico litre column uses this handler.
     */
    public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        // d is the row object of the edited cell. It is read for stock, tank id and product, and
        // written to in the last step below.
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
            massa = 0d;
            if (!sian.contains("#ERR")) {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");

                }
            }
        }
        double qtaKg = 0d;
        double qtaL = 0d;
        // The kg-or-litre choice again comes from the header text. In the litre column the typed
        // litres are converted only for kg products with 0 < massa < 99.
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

        // The check has the same conditions as in scaricoControlloKg. Only the written field
        // differs: qtaL receives the typed value.
        if (flag_modifica == false) {
            if (GESTIONE_VASCHE == true) {
                if (flg_gruppoVaso == false) {
                    if (!((um.toLowerCase().equals("kg") && massa > 0d) || um.toLowerCase().equals("l"))) {
                        t.getTableView().getItems().get(
                                t.getTablePosition().getRow())
                        .setColumn_qtaL(t.getNewValue());
                    } else {
                        double fr = giacenza;
                        if (qtaL <= fr) {

                            t.getTableView().getItems().get(
                                    t.getTablePosition().getRow())
                            .setColumn_qtaL(t.getNewValue());
                        } else {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                            return;
                        }
                    }
                } else {
                    t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                    .setColumn_qtaL(t.getNewValue());
                }

            } else {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                .setColumn_qtaL(t.getNewValue());
            }
        } else {
            t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
            .setColumn_qtaL(t.getNewValue());
        }
        // For the litre column the kg value is derived and, with KG_ROUNDUP on, passed through
        // RoundUpCeiling. For example, 100 L with massa 1.2 stores qtaL 100 and qtaKg 120.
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
     * Commit handler for the destination litre column. Conversion is as in the scarico handlers,
     * but the limit is derived from the tank's residual, and no group-flag test is made.
     */
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza = d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        // The residual comes from the row. For a tank that is also a source, btnAggiungi4 has
        // already raised it by the litres drawn out.
        double residuo = d.getColumn_residuo();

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
            massa = 0d;
            if (!sian.contains("#ERR")) {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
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

        // Outside edit mode, with tank management on, products that can go into tanks are limited.
        // Any other product is written without a check.
        if (flag_modifica == false) {
            if (GESTIONE_VASCHE == true) {
                if ((um.toLowerCase().equals("kg") && massa > 0d) || um.toLowerCase().equals("l")) {
                    // The limit is round(residuo × 100, 3). For example, residuo 5.5 allows up to
                    // 550 L, and typing 600 shows a toast and returns with the row unchanged.
                    double fr = FXMLDocumentController.util.MyMathRound(residuo * 100, 3);
                    if (qtaL <= fr) {
                        t.getTableView().getItems().get(
                                t.getTablePosition().getRow())
                        .setColumn_qtaL(t.getNewValue());
                    } else {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                        return;
                    }
                } else {
                    t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                    .setColumn_qtaL(t.getNewValue());
                }

            } else {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                .setColumn_qtaL(t.getNewValue());
            }
        } else {
            t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
            .setColumn_qtaL(t.getNewValue());
        }
        // After a valid edit the other unit is filled: litres from the kg column, or kg from the
        // litre column with optional round-up.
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
     * Commit handler for the destination kg column. It differs from caricoControlloL only in
     * writing the typed value to qtaKg.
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
        double massa = 0d;
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0d;
            if (!sian.contains("#ERR")) {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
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

        if (flag_modifica == false) {
            if (GESTIONE_VASCHE == true) {
                // The same residual limit as caricoControlloL applies, compared in litres after
                // converting the typed kg through the density.
                if ((um.toLowerCase().equals("kg") && massa > 0d) || um.toLowerCase().equals("l")) {
                    double fr = FXMLDocumentController.util.MyMathRound(residuo * 100, 3);
                    if (qtaL <= fr) {
                        t.getTableView().getItems().get(
                                t.getTablePosition().getRow())
                        .setColumn_qtaKg(t.getNewValue());
                    } else {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                        return;
                    }
                } else {
                    t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                    .setColumn_qtaKg(t.getNewValue());
                }

            } else {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                .setColumn_qtaKg(t.getNewValue());
            }
        } else {
            t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
            .setColumn_qtaKg(t.getNewValue());
        }
        // In the kg column only the litres are derived, so any kg round-up setting leaves the
        // typed kg untouched.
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
     * Shows the remote documents linked to the selected operation, one per line, taken from
     * c_movimenti_mx rows whose id_oper matches the operation.
     */
    @FXML
    void btnCheckMexalDoc(ActionEvent event) {

        try {
            ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
            // With no selection the button does nothing.
            if (oper != null) {

                List<String> strSQL = new ArrayList<>();
                List<String> tipoSQL = new ArrayList<>();
                List<Boolean> lastID = new ArrayList<>();
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);
                // The operation id is an int from the selected row and is concatenated directly
                // into the query.
                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper=" + oper.getColumn_id());
                tipoSQL.add("select");
                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (!data_select.contains("#ERR:")) {
                    // Each record becomes "sigla series/number date" followed by a newline. The
                    // date is converted by AnnoMeseGiornoTOGiornoMeseAnno, which can throw
                    // ParseException.
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    List<String> stringa = new ArrayList<>();
                    for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        // getInt requires numeric series and number values. A non-numeric value
                        // throws JSONException, which stops the loop and shows the catch alert.
                        stringa.add(rec.getString("mx_doc_sigla") + " " + rec.getInt("mx_doc_ser") + "/" + rec.getInt("mx_doc_num") + " " + FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data")) + "\n");

                    }
                    // List.toString gives "[a\n, b\n]". Removing the brackets and commas and
                    // trimming leaves one document per line. Any comma inside a document string is
                    // removed as well.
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
     * Deletes the selected operation through elimina, then resets the form and reloads the list.
     * The reset and reload run whether or not the user confirmed the deletion in elimina's prompt.
     */
    @FXML
    void btnEliminaMovimento(ActionEvent event) {

        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                int id_delete = oper.getColumn_id();
                // elimina shows its own prompt and its own alerts, so its return value is not used
                // here.
                elimina(id_delete);
                editText_prodotto1.setEditable(true);
                editText_prodotto2.setEditable(true);
                editText_prodotto3.setEditable(true);
                editText_prodotto4.setEditable(true);
                // After a deletion no operation is loaded, so the form goes back to new-entry
                // state with the product fields editable.
                clearCampi();
                resetta();
                refreshLista();
            } catch (Exception ex) {
                Logger.getLogger(TabCERTController.class
                        .getName()).log(Level.SEVERE, null, ex);
            }

        }
    }

    /**
     * Reloads the operations grid for code "SV". The amount passed is the negated setting, so a
     * setting of 30 is sent as -30.
     */
    public void refreshLista() throws JSONException {
        // clear empties the list object the table currently shows before the reference is replaced
        // with the list returned below.
        lista_operazioni.clear();
        // The returned list becomes both the field and the table's items, so later clear and add
        // calls in btnRicercaOperazione act on it.
        lista_operazioni = FXMLDocumentController.ricerca.refreshListaOperazioni("SV", -WBS_SHOW_LISTE_OPERAZIONI);
        table_operazioni.setItems(lista_operazioni);

    }

    /**
     * Opens a PDF under the working directory on a separate thread, so the FX thread is not
     * blocked while the desktop application starts. When the desktop is not supported nothing
     * happens.
     */
    @FXML
    private void btnInfoAction(ActionEvent event) {
        // Runs off the FX application thread. Only Desktop calls and the error alert are made from
        // it.
        new Thread(() -> {
        try {
            if (Desktop.isDesktopSupported()) {
                String br = FXMLDocumentController.util.getPathSO();
                String workingDir = System.getProperty("user.dir");
                // The path is working directory + separator + "doc" + separator + file name, with
                // the separator taken from getPathSO.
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
     * Back to new-entry state: product fields unlocked, the invio_sian controls hidden, fields and
     * grids cleared, flag_modifica false, and the operations list reloaded.
     */
    @FXML
    void btnNuovaOperazione(ActionEvent event) {
        try {
            editText_prodotto1.setEditable(true);
            editText_prodotto2.setEditable(true);
            editText_prodotto3.setEditable(true);
            editText_prodotto4.setEditable(true);
            clearCampi();
            resetta();
            refreshLista();
        } catch (Exception ex) {
            Logger.getLogger(TabCERTController.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Opens the operation search for code "SV" with the theme stylesheet chosen by the layout
     * setting. The grid is then filled from its result: an empty result reloads the default list,
     * a "#ERR:" prefix shows an alert, and anything else is parsed as the JSON array of operations
     * to show.
     */
    @FXML
    void btnRicercaOperazione(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Ricerca");

            Scene scene = new Scene((Pane) loader.load());
            // Element 1 of checkLayout holds the layout name that picks the default, light or dark
            // stylesheet. A name matching none of the three adds no stylesheet.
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
                    = loader.<RicercaStampaOperazioneController>getController();
            // The search dialog is told the operation code, so it returns only "SV" operations.
            controller.setOperazione("SV");

            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            // getResult is read after showAndWait returns, so it holds whatever the dialog left
            // when it closed.
            String resultJSON = controller.getResult();
            if (resultJSON.equals("")) {
                editText_prodotto1.setEditable(true);
                editText_prodotto2.setEditable(true);
                refreshLista();
            } else {
                String r = "";
                // The old rows are cleared before parsing. If a record then fails, the grid is
                // left holding the records added before it.
                if (!resultJSON.startsWith("#ERR:")) {

                    lista_operazioni.clear();
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);

                            String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                            // Each row starts unchecked, with the date shown in the format
                            // produced by AnnoMeseGiornoTOGiornoMeseAnno, and the fields id,
                            // cod_oper, qta, cod_tipo_vino and progressivo.
                            lista_operazioni.add(new ColumnTableOperazioniCantina(false, rec.getInt("id"), currentDate, rec.getString("cod_oper"), rec.getDouble("qta"), rec.getString("cod_tipo_vino"), rec.getInt("progressivo")));
                        } catch (JSONException | ParseException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            // Returning here skips clearCampi and resetta below, so the form keeps
                            // its current content.
                            return;
                        }

                    }
                    table_operazioni.setItems(lista_operazioni);

                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));

                }
            }
            // Any loaded operation is dropped after a search, whatever the outcome. The user has
            // to select a row and press edit to load one.
            clearCampi();
            resetta();
        } catch (IOException | JSONException ex) {
            Logger.getLogger(TabCERTController.class
                    .getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Every exception from salva ends here, including NumberFormatException from non-numeric
     * quantity fields and runtime failures while the documents are being created. It is logged and
     * shown in an alert.
     */
    @FXML
    void btnSalvaMovimento(ActionEvent event) {

        try {
            salva();
        } catch (Exception ex) {
            Logger.getLogger(TabCERTController.class
                    .getName()).log(Level.SEVERE, null, ex);
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }

    }

    /**
     * Loads the selected operation for editing. All four product fields are locked before modifica
     * fills them, and with no selection nothing happens.
     */
    @FXML
    void modificaMovimentazione(ActionEvent event) {
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                clearCampi();
                resetta();
                editText_prodotto1.setEditable(false);
                editText_prodotto2.setEditable(false);
                editText_prodotto3.setEditable(false);
                editText_prodotto4.setEditable(false);
                // modifica calls resetta, which sets idRowSelected back to 0, and then assigns the
                // id again itself. The id passed in is what counts.
                idRowSelected = oper.getColumn_id();
                // modifica sets flag_modifica to true only when every read succeeds. After a
                // failure, saving the form creates a new operation.
                modifica(idRowSelected);

            } catch (Exception ex) {
                Logger.getLogger(TabCERTController.class
                        .getName()).log(Level.SEVERE, null, ex);
            }

        }
    }

    /**
     * Resets the invio_sian controls to their empty state. Text "0" keeps the Integer.parseInt
     * calls in insert_update valid.
     */
    public void clearCampi() {
        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        // "0" is the value insert_update reads as no sent id, so no invio_sian update is added to
        // the batch.
        check_idSian.setText("0");
        check_idSian.setSelected(false);
    }

    /**
     * Lets other controllers switch edit mode, which changes the cell-handler checks and whether
     * insert_update deletes first.
     */
    public void setflagmodifica(boolean flg) {
        flag_modifica = flg;
    }

    /**
     * Reports whether a saved operation is loaded for editing.
     */
    public boolean getflagmodifica() {
        return flag_modifica;
    }

    /**
     * Deletes from Mexal the documents created by the current save (docsMX).
     */
    private void annullaDocsMX() throws JSONException {
        // Each entry in docsMX is deleted with a separate deleteDocMexal call, with arrays of
        // length one and an empty client code. The result of each call is not checked.
        for (int i = 0; i < docsMX.size(); i++) {
            // Fields are split on a literal "|", escaped because split takes a regular expression.
            String[] h = docsMX.get(i).trim().split("\\|");
            // Series and number may arrive as decimals, so they are parsed as double and floored:
            // "12.0" becomes 12. The date YYYYMMDD is rebuilt as YYYY-MM-DD from substrings 0-4,
            // 4-6 and 6-8.
            FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                    new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
        }
    }

    /**
     * Save flow in order: read and total the form, validate the product records, ask for
     * confirmation when an edited operation's date changed, check server status, create the unload
     * document for product 1 if it is linked, create one load document for the linked products
     * among 2, 3 and 4, then call insert_update. Each failure after a document exists deletes the
     * documents created so far.
     */
    public void salva() throws ParseException {
        try {
            // Cleared at every save, so a confirmation given in an earlier save does not carry
            // over.
            controlIfChangeDate = false;
            String prodotto1 = "";
            String prodotto2 = "";
            String prodotto3 = "";
            String prodotto4 = "";

            String titoloalcoltot1 = "";
            String titoloalcolpot1 = "";

            String titoloalcoleff2 = "";
            String titoloalcoltot2 = "";
            String titoloalcoltot3 = "";

            String titoloalcolpot2 = "";
            String titoloalcolpot3 = "";

            String perc_igp1 = "";
            String perc_igp4 = "";
            String perc_igp2 = "";
            String perc_igp3 = "";

            String note = "";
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
            String tenore_zucchero1 = "";
            String tenore_zucchero3 = "";

            prodotto1 = editText_prodotto1.getText().trim();
            prodotto2 = editText_prodotto2.getText().trim();
            prodotto3 = editText_prodotto3.getText().trim();
            prodotto4 = editText_prodotto4.getText().trim();

            note = txtArea_note.getText().trim();
            titoloalcoltot1 = editText_titoloalcoltot1.getText().trim();
            titoloalcolpot1 = editText_titoloalcolpot1.getText().trim();

            titoloalcoleff2 = editText_titoloalcoleff2.getText().trim();

            perc_igp4 = editText_percigp4.getText().trim();
            perc_igp1 = editText_percigp1.getText().trim();

            // The same parsed number is used as both kg and litres for product 2. An empty field
            // keeps both at 0.
            temp_double = editText_qta2.getText().trim();
            if (!temp_double.equals("")) {
                qtaKg2 = Double.parseDouble(temp_double);
                qtaL2 = Double.parseDouble(temp_double);
            }

            temp_double = editText_qta3.getText().trim();
            if (!temp_double.equals("")) {
                qtaKg3 = Double.parseDouble(temp_double);
                qtaL3 = Double.parseDouble(temp_double);
            }

            // Totals of the grid rows. For example, source rows of 300 L and 200 L give qtaL1 500,
            // and the kg sum is taken separately from each row's qtaKg.
            for (int i = 0; i < lista_1.size(); i++) {

                qtaKg1 += lista_1.get(i).getColumn_qtaKg();
                qtaL1 += lista_1.get(i).getColumn_qtaL();
            }

            for (int i = 0; i < lista_4.size(); i++) {

                qtaKg4 += lista_4.get(i).getColumn_qtaKg();
                qtaL4 += lista_4.get(i).getColumn_qtaL();
            }
            // A picker with no value leaves data_operazione empty, and that empty string is passed
            // on to SLCLCreate and the inserts.
            LocalDate dat = dtp_data.getValue();
            if (dat != null) {
                data_operazione = dat.toString();
            }

            // At most eight messages can be collected: four for product 1, one for product 2 and
            // three for product 4, so 20 slots always suffice. Messages fill the array from index
            // 0 in order.
            String[] campi_vuoti = new String[20];
            int count = 0;
            if (prodotto1.equals("")) {
                campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante ";
                count++;
            } else {

                // The lookup reply is parsed as JSON with no "#ERR" test. An empty array leaves
                // all four values empty, so all four messages are added for product 1.
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                JSONArray ret = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);

                String stato_fisico = "";
                String pratica_enologica = "";
                String atto_certificato = "";
                String classificazione = "";
                // With several records the last one wins for each of the four values.
                for (int i = 0; i < ret.length(); i++) {
                    JSONObject obj = ret.getJSONObject(i);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                    classificazione = obj.getString("sian_classificazione");
                    atto_certificato = obj.getString("sian_atto_certificato");

                }
                if (stato_fisico.equals("")) {
                    campi_vuoti[count] = "(Stato fisico Scarico) Campo bloccante";
                    count++;
                }
                if (pratica_enologica.equals("")) {
                    campi_vuoti[count] = "(Pratica enologica Scarico) Campo bloccante";
                    count++;

                }
                if (classificazione.equals("")) {
                    campi_vuoti[count] = "(Classificazione Scarico) Campo bloccante";
                    count++;

                }
                if (atto_certificato.equals("")) {
                    campi_vuoti[count] = "(Atto/Certificato Scarico) Campo bloccante";
                    count++;

                }

            }
            // The optional product 2 is checked only for a non-empty classification. Product 3 is
            // not validated at all.
            if (!prodotto2.equals("")) {

                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
                JSONArray ret = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);

                String stato_fisico = "";
                String pratica_enologica = "";
                String atto_certificato = "";
                String classificazione = "";
                for (int i = 0; i < ret.length(); i++) {
                    JSONObject obj = ret.getJSONObject(i);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                    classificazione = obj.getString("sian_classificazione");
                    atto_certificato = obj.getString("sian_atto_certificato");

                }

                if (classificazione.equals("")) {
                    campi_vuoti[count] = "(Classificazione Scarico2) Campo bloccante";
                    count++;
                }

            }

            // Product 4 is required and checked for physical state, enological practice and
            // classification, but not for the certificate field.
            if (prodotto4.equals("")) {
                campi_vuoti[count] = "(Prodotto Carico) Campo bloccante ";
                count++;
            } else {

                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto4);
                JSONArray ret = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);

                String stato_fisico = "";
                String pratica_enologica = "";
                String atto_certificato = "";
                String classificazione = "";
                for (int i = 0; i < ret.length(); i++) {
                    JSONObject obj = ret.getJSONObject(i);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                    classificazione = obj.getString("sian_classificazione");
                    atto_certificato = obj.getString("sian_atto_certificato");

                }
                if (stato_fisico.equals("")) {
                    campi_vuoti[count] = "(Stato fisico Carico) Campo bloccante";
                    count++;
                }
                if (pratica_enologica.equals("")) {
                    campi_vuoti[count] = "(Pratica enologica Carico) Campo bloccante";
                    count++;

                }
                if (classificazione.equals("")) {
                    campi_vuoti[count] = "(Classificazione Carico) Campo bloccante";
                    count++;

                }

            }

            HashMap lis = FXMLDocumentController.util.getParameters();

            lis.get("MEXAL_COLLEGAMENTO").toString();
            lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
            lis.get("MEXAL_PRODUZIONE").toString();

            // Only in edit mode: when the sent box is unticked and checkIFSameDate reports a
            // different stored date, the user must type PROCEDI. Any other answer, or cancelling,
            // leaves controlIfChangeDate false and the save goes on.
            if (flag_modifica) {
                boolean trap = check_idSian.isSelected();
                // checkIFSameDate compares the picker's date with the one stored for
                // idRowSelected.
                boolean dater = FXMLDocumentController.util.checkIFSameDate(idRowSelected, data_operazione);

                if (trap == false && dater == false) {
                    TextInputDialog dialogim = new TextInputDialog("");
                    dialogim.setTitle("SICUREZZA");
                    dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                    dialogim.setContentText("Password (PROCEDI):");

                    Optional<String> resultim = dialogim.showAndWait();

                    // Only the exact word PROCEDI, after trimming, sets the flag that makes
                    // insert_update clear the sent id and date.
                    if (resultim.isPresent() && resultim.get().trim().trim().equals("PROCEDI")) {
                        // procedo
                        controlIfChangeDate = true;
                    }
                }

            }

            // Validation is reported after the date prompt, so that prompt can appear even when a
            // blocking message then stops the save. Any message in slot 0 blocks the save, and all
            // collected messages are shown one per line.
            if (campi_vuoti[0] != null) {
                final StringBuilder builder = new StringBuilder();
                for (String s : campi_vuoti) {
                    if (s != null) {
                        builder.append(s + "\r\n");
                    }
                }
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
                return;
            }

            String resulT = "";
            String ret = "";
            // A fresh list for this save. annullaDocsMX and insert_update read only the documents
            // created from here on.
            docsMX = new ArrayList<>();
            List<String> prodotto = new ArrayList<>();
            List<Double> qta = new ArrayList<>();
            List<String> lotto = new ArrayList<>();
            List<Double> lotto_qta = new ArrayList<>();

            // The server must answer exactly "STARTED". Any other reply stops the save before any
            // document is created.
            String shakeron = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER#@STATUS");
            if (!shakeron.equals("STARTED")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
                return;
            }

            prodotto.clear();
            qta.clear();
            lotto.clear();
            lotto_qta.clear();

            // checkArtMexal returns a count as text or an "#ERR:" message. An error stops the save
            // here, before any document exists.
            resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto1);
            if (resulT.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                return;
            }
            // Text that is not an integer throws NumberFormatException, which reaches
            // btnSalvaMovimento's catch.
            int collegato = Integer.parseInt(resulT);

            if (collegato > 0) {
                prodotto.add(prodotto1);
                qta.add(qtaKg1);
                lotto.add("");
                lotto_qta.add(0d);
            }

            if (prodotto.size() > 0) {
                // A positive count puts product 1 on an "SL"/"SCA"/"SVIN" document with its kg
                // total, and no lot: an empty lot code and lot quantity 0.
                ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "SVIN", lotto, lotto_qta, idRowSelected);
                // On error every document already in docsMX is deleted. The date in each entry is
                // rebuilt from YYYYMMDD into YYYY-MM-DD first.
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
                        FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);

                    }
                    // Errors mentioning "Documento" get an extra line asking the user to close the
                    // document left open remotely and confirm again.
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
            // The lists are emptied so the load document carries only products 2, 3 and 4.
            prodotto.clear();
            qta.clear();
            lotto.clear();
            lotto_qta.clear();
            if (!prodotto2.equals("")) {
                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto2);
                if (resulT.contains("#ERR:")) {
                    // From here on an error must also delete the unload document already created,
                    // so annullaDocsMX runs before returning.
                    annullaDocsMX();
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                    return;
                }
                int collegato1 = Integer.parseInt(resulT);

                if (collegato1 > 0) {
                    prodotto.add(prodotto2);
                    qta.add(qtaKg2);
                    lotto.add("");
                    lotto_qta.add(0d);
                }
            }
            if (!prodotto3.equals("")) {
                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto3);
                if (resulT.contains("#ERR:")) {
                    annullaDocsMX();
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                    return;
                }
                int collegato1 = Integer.parseInt(resulT);
                if (collegato1 > 0) {
                    prodotto.add(prodotto3);
                    qta.add(qtaKg3);
                    lotto.add("");
                    lotto_qta.add(0d);
                }
            }
            // Product 4 is always checked, since validation made it required. Products 2 and 3 are
            // checked only when filled in.
            resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto4);
            if (resulT.contains("#ERR:")) {
                annullaDocsMX();
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                return;
            }
            int collegato1 = Integer.parseInt(resulT);

            if (collegato1 > 0) {
                prodotto.add(prodotto4);
                qta.add(qtaKg4);
                lotto.add("");
                lotto_qta.add(0d);
            }
            if (prodotto.size() > 0) {
                // All linked load products go on one "CL"/"CAR"/"SVIN" document with their kg
                // quantities. When none is linked no document is created and docsMX keeps only the
                // unload document, if there is one.
                ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "CL", "CAR", "SVIN", lotto, lotto_qta, idRowSelected);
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

            // At this point docsMX holds zero, one or two created documents, and insert_update
            // links each of them to the new operation.
            insert_update(data_operazione, prodotto1, prodotto2, prodotto3, prodotto4, qtaKg1, qtaL1, qtaKg2, qtaL2, qtaKg3, qtaL3, qtaKg4, qtaL4, perc_igp1, perc_igp4, titoloalcoltot1, titoloalcolpot1, titoloalcoleff2, note);

        } catch (JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        } catch (IOException | URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Clears the note, the product, description, percentage, alcohol and quantity fields, leaves
     * edit mode, resets the date and the selected id, and empties both tank grids. It leaves the
     * invio_sian controls and the fields' editable state alone, so callers pair it with clearCampi
     * and setEditable.
     */
    public void resetta() {

        txtArea_note.setText("");
        editText_prodotto1.setText("");
        editText_prodotto2.setText("");
        editText_prodotto3.setText("");
        editText_prodotto4.setText("");
        editText_prodottodescr1.setText("");
        editText_prodottodescr2.setText("");
        editText_prodottodescr3.setText("");
        editText_prodottodescr4.setText("");
        editText_percigp1.setText("");
        editText_percigp4.setText("");
        editText_titoloalcoltot1.setText("");
        editText_titoloalcolpot1.setText("");
        editText_titoloalcoleff2.setText("");
        editText_qta2.setText("");
        editText_qta3.setText("");

        // Leaving edit mode here means any caller that resets and then loads, such as modifica,
        // must set flag_modifica again afterwards.
        flag_modifica = false;
        dtp_data.setValue(LocalDate.now());
        idRowSelected = 0;
        // Once the grids are bound, getItems returns lista_1 and lista_4, so clearing the items
        // empties those lists too.
        table_vasca1.getItems().clear();
        table_vasca4.getItems().clear();
        table_vasca1.refresh();
        table_vasca4.refresh();
    }

    /**
     * Loads a saved operation in three queries: its invio_sian values, then one joined row per
     * movement, then the tank rows of each tank-bearing movement. Rows are routed by movement type
     * and state: S/B to field 1 and the source grid, C/I1 to field 2, C/I2 to field 3, C/F to
     * field 4 and the destination grid.
     */
    public void modifica(int rowID) {
        try {
            HashMap lis = FXMLDocumentController.util.getParameters();
            lis.get("MEXAL_COLLEGAMENTO").toString();
            lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
            lis.get("MEXAL_PRODUZIONE").toString();
            boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");

            // resetta clears both grids and sets idRowSelected to 0, so the id is stored again
            // just after.
            resetta();

            // From here idRowSelected identifies the operation that the next save will delete and
            // re-insert.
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
            // The query maps a zero date to null, so the code below sees either a real date or an
            // empty or "null" string.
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

                // A nonzero id shows the controls with the id as text. The box is ticked only for
                // a date that is not empty, not the zero date and not "null". For example, id 42
                // with a null date shows "42" unticked.
                if (id_sian > 0) {
                    label_Sian.setVisible(true);
                    check_idSian.setVisible(true);
                    check_idSian.setText(id_sian + "");
                    if (!data_sian.equals("")) {
                        if (!data_sian.equals("0000-00-00")) {
                            if (!data_sian.equals("null")) {
                                check_idSian.setSelected(true);
                            } else {
                                check_idSian.setSelected(false);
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
                // One row per movement of the operation, joined with the product record for this
                // company context and with the sugar-content description. Product fields,
                // quantities, alcohol values and the note all come from this single query.
                strSQL.add("SELECT f.DESCRIZIONE AS descr_tenore_zucchero,z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,a.cod_esonero_deroga,b.tenore_zucchero,z.sian_massa_volumica,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,z.descrizione,b.cod_stato_fisico,z.codice,b.id,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume FROM c_operazioni AS a LEFT JOIN c_movimenti AS b ON b.id_oper=a.id LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf LEFT JOIN sian_t_tenore_zuccheri AS f ON b.tenore_zucchero=f.CODICE WHERE a.id=" + idRowSelected + " "
                        + "AND z.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' "
                        + "AND z.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                        + "AND z.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' "
                        + "AND z.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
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
                    String esonero_deroga = "";
                    String tenore_zucchero = "";
                    String descr_tenore_zucchero = "";
                    String prodottodescr = "";
                    String data_documento_giust = "";
                    String num_doc_giust = "";
                    String cod_prod_mx = "";
                    String atto_cert = "";
                    String data_oper = "";
                    double massa = 0d;
                    int ls = 0;
                    // Note and date are set again for each row, so the values from the last row
                    // remain.
                    for (int i = 0; i < arrayJson1.length(); i++) {
                        try {
                            JSONObject rec = arrayJson1.getJSONObject(i);

                            tipo_mov = rec.getString("tipo_mov");
                            prod_stato = rec.getString("prod_stato");
                            descrizione = rec.getString("descrizione");
                            cod_prod_mx = rec.getString("cod_prod_mx");
                            qta_mov = rec.getDouble("qta");
                            litri = rec.getDouble("litri");
                            titolo_alcol_pot = rec.getString("titolo_alcol_pot");
                            titolo_alcol_tot = rec.getString("titolo_alcol_tot");
                            titolo_alcol_eff = rec.getString("titolo_alcol_eff");
                            id_mov = rec.getInt("id");
                            atto_cert = rec.getString("sian_atto_certificato");
                            num_prot = rec.getString("num_prot_ido");
                            ente_cert = rec.getString("ente_cert");
                            data_ido = rec.getString("data_ido");
                            // Turns a literal "null" from the JSON text into an empty string
                            // before the value is used.
                            data_ido = data_ido.replace("null", "");
                            data_oper = rec.getString("data_oper");
                            percigp = rec.getString("perc_igp");
                            prodotto = rec.getString("cod_tipo_vino");
                            prodottodescr = rec.getString("descrizione");
                            // Only products in kg turn litres into kg through the density, as the entry handlers do.
                            massa = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto)).toLowerCase().equals("kg") ? rec.getDouble("sian_massa_volumica") : 0;
                            tenore_zucchero = rec.getString("tenore_zucchero");
                            descr_tenore_zucchero = rec.getString("descr_tenore_zucchero");
                            esonero_deroga = rec.getString("cod_esonero_deroga");
                            data_documento_giust = rec.getString("data_doc_giustificativo");
                            data_documento_giust = data_documento_giust.replace("null", "");
                            num_doc_giust = rec.getString("numero_doc_giustificativo");
                            num_doc_giust = num_doc_giust.replace("null", "");

                            note = rec.getString("note");
                            note = note.replace("null", "");

                            // The note belongs to the operation, so every row carries the same
                            // value.
                            txtArea_note.setText(note);
                            if (!data_oper.equals("")) {
                                dtp_data.setValue(LocalDate.parse(data_oper));
                            }
                            // The movement type and state pair decides which part of the form a
                            // row fills. A pair matching none of the four cases is skipped.
                            if (tipo_mov.equals("S") && prod_stato.equals("B")) {

                                editText_prodotto1.setText(prodotto);
                                editText_prodotto1.setEditable(false);
                                editText_prodottodescr1.setText(descrizione);
                                editText_percigp1.setText(percigp);
                                editText_titoloalcoltot1.setText(titolo_alcol_tot);
                                editText_titoloalcolpot1.setText(titolo_alcol_pot);

                                tipoSQL = new ArrayList<>();
                                strSQL = new ArrayList<>();
                                lastID = new ArrayList<>();
                                lastID.add(false);
                                // Tank rows linked to the movement id_mov, one per tank code, with
                                // the send flag turned to 0 when null.
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");

                                tipoSQL.add("select");
                                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                                if (!data_select.contains("#ERR:")) {
                                    double qta = 0d;
                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

                                    lista_1.clear();

                                    if (arrayo.length() > 0) {
                                        for (int k = 0; k < arrayo.length(); k++) {
                                            try {
                                                JSONObject recr = arrayo.getJSONObject(k);
                                                // Unload quantities are stored negative and shown
                                                // positive: for example -300 becomes 300.
                                                qta = (recr.getDouble("qta_mov")) * (-1);
                                                int id = recr.getInt("id");
                                                JSONArray array = null;

                                                // With tank management on, a tank's figures are
                                                // fetched when it holds this product and has
                                                // flg_gruppo '1', or has flg_gruppo '0'. Otherwise
                                                // they are fetched by id alone.
                                                if (GESTIONE_VASCHE == true) {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='" + escapeSqlString(prodotto) + "' AND id=" + id + " AND flg_gruppo='1' ) OR (id=" + id + " AND flg_gruppo='0' )   GROUP BY id ");
                                                } else {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                                }

                                                // The last record from giacenzaVasi wins. Stock is
                                                // rounded to 3 decimals and residual to 2.
                                                double giacenza_back = 0d;
                                                double residuo_back = 0d;
                                                double capacita = recr.getDouble("capacita");
                                                for (int j = 0; j < array.length(); j++) {
                                                    JSONObject recd = array.getJSONObject(j);

                                                    giacenza_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                    residuo_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 2);

                                                }
                                                // flg_invio_sian equal to 1 ticks the send box of
                                                // the row, and any other value leaves it unticked.
                                                boolean relbool = false;
                                                if (recr.getInt("flg_invio_sian") == 1) {
                                                    relbool = true;
                                                }

                                                // massa is nonzero only for kg products, as set
                                                // above. For example, 300 L with massa 1.2 gives 360
                                                // kg, and massa 0 or 99 and above keeps kg equal to
                                                // litres.
                                                double kg = 0d;
                                                if (massa > 0d && massa < 99) {
                                                    kg = FXMLDocumentController.util.MyMathRound(qta * massa, 3);
                                                } else {
                                                    kg = qta;
                                                }

                                                double L = qta;

                                                // The round-up setting is read from the parameters
                                                // map for each tank row, not taken from the field.
                                                boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                                                if (KG_ROUNDUP) {
                                                    kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                                                }

                                                // The row carries the product, alcohol values and
                                                // product link code loaded above, so a later save
                                                // writes them back unchanged unless the user edits
                                                // them.
                                                lista_1.add(new ColumnTablePoolCompleta(
                                                        id,
                                                        prodotto, prodottodescr,
                                                        recr.getString("codice_vaso"),
                                                        recr.getString("descr_vaso"), giacenza_back, residuo_back,
                                                        percigp,
                                                        titolo_alcol_tot,
                                                        titolo_alcol_pot,
                                                        titolo_alcol_eff,
                                                        null, FXMLDocumentController.util.MyMathRound(L, 3), FXMLDocumentController.util.MyMathRound(kg, 3), relbool, "", "", null, null, cod_prod_mx, "",
                                                        "", 0d, "", "", "", "", "", "", "", "", "", capacita));

                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                return;
                                            }

                                        }
                                    } else {
                                    // Without tank rows, the grid shows the movement itself, with
                                    // stock from the last "litri" record of giacenzaVino.
                                    JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                    double giacenza_back = 0d;
                                    for (int j = 0; j < ar.length(); j++) {
                                        JSONObject obj = ar.getJSONObject(j);
                                        giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);

                                    }

                                    // With no tank rows, the movement itself is shown with its id
                                    // and no tank code.
                                    lista_1.add(new ColumnTablePoolCompleta(
                                            id_mov,
                                            prodotto,
                                            prodottodescr, "", "", giacenza_back, 0d,
                                            percigp,
                                            titolo_alcol_tot,
                                            titolo_alcol_pot,
                                            titolo_alcol_eff,
                                            null, FXMLDocumentController.util.MyMathRound(-litri, 3), FXMLDocumentController.util.MyMathRound(-qta_mov, 3), false, "", "", null, null, cod_prod_mx, "",
                                            "", 0d, "", "", "", "", "", "", "", "", "", 0d));
                                    }
                                }

                                // The grid is rebound after filling, even when the tank query
                                // failed and lista_1 stayed empty.
                                table_vasca1.setItems(lista_1);

                            } else if (tipo_mov.equals("C") && prod_stato.equals("I1")) {

                                // Field 2 is filled without locking, unlike fields 1 and 4.
                                editText_prodotto2.setText(prodotto);
                                editText_prodottodescr2.setText(descrizione);
                                // The quantity is shown with String.valueOf, so 150 appears as
                                // "150.0". salva parses it back with Double.parseDouble.
                                editText_qta2.setText(String.valueOf(qta_mov));

                                editText_titoloalcoleff2.setText(titolo_alcol_eff);

                            } else if (tipo_mov.equals("C") && prod_stato.equals("I2")) {
                                // Product 3 has no alcohol value, so only its code, description
                                // and quantity are restored.
                                editText_prodotto3.setText(prodotto);
                                editText_prodottodescr3.setText(descrizione);
                                editText_qta3.setText(String.valueOf(qta_mov));

                            } else if (tipo_mov.equals("C") && prod_stato.equals("F")) {

                                // CARICO
                                editText_prodotto4.setText(prodotto);
                                // The loaded product is locked, like the unloaded one, so a save
                                // keeps the same products.
                                editText_prodotto4.setEditable(false);
                                editText_prodottodescr4.setText(descrizione);
                                editText_percigp4.setText(percigp);

                                tipoSQL = new ArrayList<>();
                                strSQL = new ArrayList<>();
                                lastID = new ArrayList<>();
                                lastID.add(false);
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                tipoSQL.add("select");
                                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                                if (!data_select.contains("#ERR:")) {
                                    double qta = 0d;
                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

                                    lista_4.clear();

                                    if (arrayo.length() > 0) {
                                        for (int k = 0; k < arrayo.length(); k++) {
                                            try {
                                                JSONObject recr = arrayo.getJSONObject(k);
                                                // Load quantities are stored positive and used as
                                                // they are.
                                                qta = recr.getDouble("qta_mov");
                                                int id = recr.getInt("id");
                                                JSONArray array = null;

                                                // Same stock query as for source tanks, keyed on the
                                                // tank id and the loaded product.
                                                if (GESTIONE_VASCHE == true) {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='" + escapeSqlString(prodotto) + "' AND id=" + id + " AND flg_gruppo='1' ) OR (id=" + id + " AND flg_gruppo='0' )   GROUP BY id ");
                                                } else {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                                }

                                                double capacita = recr.getDouble("capacita");
                                                double giacenza_back = 0d;
                                                double residuo_back = 0d;
                                                for (int j = 0; j < array.length(); j++) {
                                                    JSONObject recd = array.getJSONObject(j);
                                                    recd.getInt("id");
                                                    giacenza_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                    residuo_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 2);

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

                                                // As for source rows, kg derived from litres are
                                                // rounded up when the setting is on.
                                                boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                                                if (KG_ROUNDUP) {
                                                    kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                                                }

                                                lista_4.add(new ColumnTablePoolCompleta(
                                                        id,
                                                        prodotto, prodottodescr,
                                                        recr.getString("codice_vaso"),
                                                        recr.getString("descr_vaso"), giacenza_back, residuo_back,
                                                        percigp,
                                                        titolo_alcol_tot,
                                                        titolo_alcol_pot,
                                                        titolo_alcol_eff,
                                                        null, FXMLDocumentController.util.MyMathRound(L, 3), FXMLDocumentController.util.MyMathRound(kg, 3), relbool, "", "", null, null, cod_prod_mx, "",
                                                        "", 0d, "", "", "", "", "", "", "", "", "", capacita));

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

                                    // Fallback row for a load movement without tank rows. It uses
                                    // the stored litres and quantity with no sign change.
                                    lista_4.add(new ColumnTablePoolCompleta(
                                            id_mov,
                                            prodotto,
                                            prodottodescr, "", "", giacenza_back, 0d,
                                            percigp,
                                            titolo_alcol_tot,
                                            titolo_alcol_pot,
                                            titolo_alcol_eff,
                                            null, FXMLDocumentController.util.MyMathRound(litri, 3), FXMLDocumentController.util.MyMathRound(qta_mov, 3), false, "", "", null, null, cod_prod_mx, "",
                                            "", 0d, "", "", "", "", "", "", "", "", "", 0d));
                                    }
                                }

                                // The destination grid is rebound with whatever lista_4 now holds.
                                table_vasca4.setItems(lista_4);

                            }

                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;

                        }
                    }

                    // Reached only when no row failed to parse. After an early return the form
                    // stays partly filled and edit mode stays off.
                    flag_modifica = true;

                } else {
                    // The movement query failed. The form was already reset, and no operation is
                    // loaded.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                }
            } else {
                // The invio_sian query failed, so none of the following queries ran.
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }

        } catch (IOException | URISyntaxException | JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    }

    /**
     * Builds and sends one batched request: statements in strSQL, their kinds in tipoSQL,
     * per-statement parameter types and values in rows of tipo_ins and valore, lastID flags, and
     * parameter counts. Row iterator of the two arrays always belongs to the statement being
     * added, and rows of statements without parameters get empty placeholders.
     */
    public void insert_update(String data_operazione, String prodotto1, String prodotto2, String prodotto3,
            String prodotto4,
            double qtaKg1, double qtaL1,
            double qtaKg2, double qtaL2,
            double qtaKg3, double qtaL3,
            double qtaKg4, double qtaL4,
            String percigp1,
            String percigp4,
            String titoloalcoltot1,
            String titoloalcolpot1,
            String titoloalcoleff2,
            String note) {

        try {
            // iterator is the next free row in tipo_ins and valore. It goes up exactly once per
            // statement appended below.
            int iterator = 0;
            double qta_check = 0d;
            HashMap map = FXMLDocumentController.util.getParameters();
            // Parsed from the map value's string form, so any text other than "true" in any case
            // reads as false.
            boolean SIAN_INVIO_VASI = Boolean.parseBoolean(map.get("SIAN_INVIO_VASI").toString());
            double qta_vasca_totale = 0d;
            int iteratorVasca = 0;
            int iteratorProdotto = 0;
            int mo = 0;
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

            // Grid sizes taken now. The tank-row loops below use these counts, so rows counted
            // here and rows written later match.
            int size4 = table_vasca4.getItems().size();
            int size1 = table_vasca1.getItems().size();
            // mo counts fixed rows: the operation insert plus SET @id_oper, and one more for the
            // DELETE in edit mode.
            mo = 2;
            if (flag_modifica == true) {
                mo = 3;
            }

            // One extra row when an invio_sian id is present, for the UPDATE added at the end.
            int idsi = 0;
            if (Integer.parseInt(check_idSian.getText()) > 0) {
                idsi = 1;
            }

            int mas = 0;
            String stato_fisico = "";

            // The product-1 lookups decide whether its tank rows will be written. The same
            // condition is tested again before the loop further down, so both must agree or the
            // array size no longer matches the rows added.
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
            JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            double massa = 0d;
            double volume_nominale = 0d;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }

            // mas = 2 (movement insert and SET @id_mov) plus one per source tank for products that
            // can go into tanks. For example, a litre product with 3 tanks gives 5, and a kg
            // product with density 0 gives 2.
            if ((massa > 0d && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
                mas += 2 + size1;
            } else {
                mas += 2;
            }

            // Product 4 is counted the same way, with its own unit, density and destination tank
            // count.
            int mas4 = 0;
            stato_fisico = "";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto4);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto4);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0d;
            volume_nominale = 0d;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }

            // For example, a destination litre product in 1 tank gives mas4 = 3.
            if ((massa > 0d && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
                mas4 += 2 + size4;
            } else {
                mas4 += 2;
            }
            // Products 2 and 3 each add one movement row when filled in.
            int prod2 = 0;

            if (!prodotto2.equals("")) {
                prod2 = 1;
            }

            int prod3 = 0;
            if (!prodotto3.equals("")) {
                prod3 = 1;
            }

            // Total rows. For a new operation with a litre product in 2 source tanks, product 4 in
            // 1 tank, no products 2 or 3, 2 documents and no sent id: 0 + 0 + 3 + 2 + 2 + 0 + 4 =
            // 11, which equals the statements appended below.
            int towt = prod2 + prod3 + mas4 + mo + docsMX.size() + idsi + mas;

            // Each statement row has room for up to 35 parameter types and values.
            tipo_ins = new String[towt][35];
            valore = new String[towt][35];

            // In edit mode the old operation row is deleted in the same request as the new
            // inserts. The saved operation is therefore a new row, not an update of the old one.
            if (flag_modifica == true) {

                // update
                strSQL.add("DELETE FROM c_operazioni WHERE id=" + idRowSelected);
                tipoSQL.add("delete");
                lastID.add(false);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                lenghtBidimensionalArray.add(0);

                iterator++;

            }
            // insert_c_operazioni leaves its statement, types and values in sqlUtil's public
            // lists. They are copied into this batch right after each call.
            FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "SV", data_operazione, "0", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "0", FXMLDocumentController.GLOBAL_CODCOMM, "", note, "1", "", "", "", "0");
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            // The value types and values become this statement's row of the two parameter arrays.
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);

            iterator++;

            // Statements without parameters get an empty placeholder row, so row indexes stay
            // aligned with statements.
            lastID.add(false);
            tipoSQL.add("insert");
            // Captures the new operation id right after its insert. Later statements refer to it
            // as "@id_oper", and it must run before any other insert changes LAST_INSERT_ID.
            strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;

            String cod_prod_mx = "";
            // Lookup of the product's link code. "#ERR" leaves it empty, and a "null" text is
            // blanked.
            String res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto1);
            if (!res.equals("#ERR")) {
                cod_prod_mx = res.replace("null", "");
            }

            stato_fisico = "";
            // Lookups are repeated to get product 1's physical state, unit and density for the
            // movement and the tank-row test.
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0d;
            volume_nominale = 0d;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            // Unload movement: type "S", state "B", with both quantities negated. For example,
            // qtaKg1 360 becomes "-360.0". The number is turned into text by string concatenation.
            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ,
                    "@id_oper", "S",
                    prodotto1, "", "", "", "", (-1 * qtaKg1) + "", (-1 * qtaL1) + "", stato_fisico,
                    FXMLDocumentController.GLOBAL_ICQRF, "B", "0",
                    FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", percigp1,
                    titoloalcoltot1, titoloalcolpot1, "", "", "", "", "", "", "");
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);

            iterator++;
            // @id_mov holds the unload movement's id until it is reassigned after the load
            // movement.
            lastID.add(false);
            tipoSQL.add("insert");
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;
            // The same condition used to size mas decides whether source tank rows are written.
            // Each row stores the tank id, code "SV", the negated litres and the 0/1 send flag.
            if ((massa > 0d && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
                for (int i = 0; i < size1; i++) {
                    int flg_invio = 0;
                    if (lista_1.get(i).getColumn_invio()) {
                        flg_invio = 1;
                    }
                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", lista_1.get(i).getColumn_id() + "", "0", "SV", prodotto1,
                            (-1 * lista_1.get(i).getColumn_qtaL()) + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;
                }
            }

            // Product 2 becomes a load movement: type "C", state "I1", positive quantities and its
            // alcohol value.
            if (!prodotto2.equals("")) {
                cod_prod_mx = "";
                res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto2);
                if (!res.equals("#ERR")) {
                    cod_prod_mx = res.replace("null", "");
                }

                stato_fisico = "";
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
                // Quantities are written exactly as parsed in salva, kg and litres alike.
                FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ,
                        "@id_oper", "C",
                        prodotto2, "", "", "", "", qtaKg2 + "", qtaL2 + "", stato_fisico,
                        FXMLDocumentController.GLOBAL_ICQRF, "I1", "0",
                        FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", "",
                        "", "", titoloalcoleff2, "", "", "", "", "", "");
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);

                iterator++;

            }
            // Product 3 becomes a load movement: type "C", state "I2", with no alcohol values.
            if (!prodotto3.equals("")) {
                cod_prod_mx = "";
                res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto3);
                if (!res.equals("#ERR")) {
                    cod_prod_mx = res.replace("null", "");
                }

                stato_fisico = "";
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
                // Product 3's movement carries no alcohol values, so they stay empty here.
                FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ,
                        "@id_oper", "C",
                        prodotto3, "", "", "", "", qtaKg3 + "", qtaL3 + "", stato_fisico,
                        FXMLDocumentController.GLOBAL_ICQRF, "I2", "0",
                        FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", "",
                        "", "", "", "", "", "", "", "", "");
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;

            }

            // Product 4's link code, physical state, unit and density are fetched for its movement
            // and tank rows.
            cod_prod_mx = "";
            res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto4);
            if (!res.equals("#ERR")) {
                cod_prod_mx = res.replace("null", "");
            }

            stato_fisico = "";
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto4);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto4);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto4);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0d;
            volume_nominale = 0d;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            // Destination movement: type "C", state "F", with positive kg and litre totals and its
            // percentage value.
            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ,
                    "@id_oper", "C",
                    prodotto4, "", "", "", "", qtaKg4 + "", qtaL4 + "", stato_fisico,
                    FXMLDocumentController.GLOBAL_ICQRF, "F", "0",
                    FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", percigp4,
                    "", "", "", "", "", "", "", "", "");
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;

            // Reassigning @id_mov points the destination tank rows below at the load movement
            // instead of the unload movement.
            lastID.add(false);
            tipoSQL.add("insert");
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;

            // Same condition as used to size mas4. Destination tank rows store positive litres.
            if ((massa > 0d && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
                for (int i = 0; i < size4; i++) {
                    int flg_invio = 0;
                    if (lista_4.get(i).getColumn_invio()) {
                        flg_invio = 1;
                    }
                    // Each tank row records the tank id and litres under @id_mov, so a tank
                    // appearing in both grids gets one negative and one positive row.
                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", lista_4.get(i).getColumn_id() + "", "0", "SV", prodotto4,
                            lista_4.get(i).getColumn_qtaL() + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);

                    iterator++;
                }
            }

            // Each created document is linked to the new operation, so elimina and
            // btnCheckMexalDoc can find it through id_oper.
            for (int i = 0; i < docsMX.size(); i++) {
                String[] a = docsMX.get(i).trim().split("\\|");
                String sigla = a[0];
                int serie = (int) Math.floor(Double.parseDouble(a[1]));
                int numero = (int) Math.floor(Double.parseDouble(a[2]));
                // Fields 5 and 6 of the returned string are the causale and warehouse, floored
                // from decimals like the series and number.
                int causale = (int) Math.floor(Double.parseDouble(a[5]));
                int magazzino = (int) Math.floor(Double.parseDouble(a[6]));
                String anno = a[3].substring(0, 4);
                String mese = a[3].substring(4, 6);
                String gg = a[3].substring(6, 8);
                String data = anno + "-" + mese + "-" + gg;
                String tipo_mov = a[4];
                // The document's type from field 4 is stored with it. Its date is stored as
                // YYYY-MM-DD, rebuilt from the YYYYMMDD field.
                FXMLDocumentController.sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ,
                        FXMLDocumentController.GLOBAL_ICQRF,
                        "@id_oper", sigla, serie + "", numero + "", data, causale + "", magazzino + "", "", "", "", "", "", "", "", "", "", "", "", "", "", tipo_mov, FXMLDocumentController.GLOBAL_CODCOMM);

                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);

                iterator++;

            }

            // Appended only when the checkbox text holds an id above 0, as counted earlier in
            // idsi.
            if (Integer.parseInt(check_idSian.getText().trim()) > 0) {
                lastID.add(false);
                tipoSQL.add("update");
                String hj = "";
                boolean er = check_idSian.isSelected();
                hj = "UPDATE c_operazioni SET invio_sian_id=";
                // Ticked, or unticked without a confirmed date change: the id is kept and the sent
                // date becomes today.
                if (er) {
                    hj += Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
                } else if (!er && controlIfChangeDate == false) {
                    hj += Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
                } else if (!er && controlIfChangeDate == true) {
                    // Unticked with PROCEDI confirmed in salva: the id is reset to 0 and the date
                    // to the zero date.
                    hj += "0,invio_sian_data='0000-00-00' ";
                }
                hj += "WHERE id=@id_oper";
                strSQL.add(hj);
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator++;

            }

            // The whole batch goes out in one request with the "ON" flag, together with the
            // parameter arrays and counts.
            String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            // On success the list is reloaded and the form reset for a new entry. On failure the
            // remote documents created by salva are deleted and the list is emptied.
            if (!data_select.contains("#ERR:")) {
                refreshLista();

                clearCampi();
                resetta();
                editText_prodotto1.setEditable(true);
                editText_prodotto2.setEditable(true);
                editText_prodotto3.setEditable(true);
                editText_prodotto4.setEditable(true);
                flag_modifica = false;
                FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
            } else {
                // Deletes the remote documents, because the operation rows that would reference
                // them were not written.
                annullaDocsMX();
                docsMX.clear();
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }

        } catch (IOException | URISyntaxException | JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }

    }

    /**
     * Deletes a saved operation after the user types PROCEDI: its linked remote documents are
     * deleted first, then the operation row. If it had an invio_sian id, a placeholder row with
     * the same code, date and id is inserted in the same request. Every path returns false.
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
        
        int iterator = 0;
        String strJson = "";
        // The dialog runs before any query, so cancelling sends nothing to the server.
        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        Optional<String> resultim = dialogim.showAndWait();
        // Only the exact word PROCEDI, after trimming, proceeds. Anything else skips straight to
        // the final return.
        if (resultim.isPresent() && resultim.get().trim().trim().equals("PROCEDI")) {
            try {
                List<String> tipoSQL_Elimina = new ArrayList<>();
                List<String> strSQL_Elimina = new ArrayList<>();

                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();

                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);
                // Reads every document linked to the operation, so all of them can be deleted in
                // one deleteDocMexal call.
                strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx  WHERE id_oper=" + id_delete);
                tipoSQL.add("select");
                strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (!data_select.contains("#ERR:")) {
                    // A reply of exactly "[]" means no linked documents, and no remote deletion is
                    // attempted.
                    if (!data_select.equals("[]")) {
                        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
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
                                // Dashes are removed, so the date is passed as YYYYMMDD.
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

                        // The parallel arrays are sent in one call. Entry i of each array
                        // describes document i.
                        String err = FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla, mx_ser, mx_num, mx_data, mx_cod_cli);
                        // A reply without "#OK:" that also does not say the document was not found
                        // is only a warning. The local deletion goes ahead anyway.
                        if (!err.contains("#OK:") && !err.toUpperCase().contains("DOCUMENTO NON TROVATO")) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING, "ATTENZIONE", "", err);
                        }

                    }
                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    return false;
                }

                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);
                // Code, date and invio_sian id are read before the delete, because the placeholder
                // row needs them.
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
                    // Reads the movement ids of the operation. The last id read is kept in
                    // id_mov_.
                    strSQL.add("SELECT id FROM c_movimenti WHERE id_oper=" + id_delete);
                    tipoSQL.add("select");
                    strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                    if (!data_select.contains("#ERR:")) {

                        JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

                        for (int i = 0; i < arrayJson1.length(); i++) {
                            try {
                                JSONObject rec = arrayJson1.getJSONObject(i);
                                id_mov_ = rec.getInt("id");

                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                return false;
                            }
                        }
                    } else {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                        
                        return false;

                    }

                    strSQL = new ArrayList<>();
                    tipoSQL = new ArrayList<>();
                    lastID = new ArrayList<>();
                    lenghtBidimensionalArray = new ArrayList<>();
                    
                    // One parameter row for the DELETE, and a second one only when a placeholder
                    // row will be inserted.
                    if (id_sian_deri > 0) {
                        tipo_ins = new String[2][14];
                        valore = new String[2][14];
                    } else {
                        tipo_ins = new String[1][14];
                        valore = new String[1][14];
                    }

                    lastID.add(false);

                    // The DELETE targets only c_operazioni by id.
                    strSQL.add("DELETE FROM c_operazioni WHERE id=" + id_delete);
                    tipoSQL.add("delete");
                    lenghtBidimensionalArray.add(0);
                    tipo_ins[iterator][0] = "";
                    valore[iterator][0] = "";
                    iterator++;
                    
                    lastID.add(false);

                    // A sent operation leaves a placeholder row behind: the same code and date,
                    // tipo_oper "C", zeroed document fields and the old invio_sian id.
                    if (id_sian_deri > 0) {

                        // Fourteen placeholders. The types and values below fill indexes 0 to 13
                        // in the same column order.
                        strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                        tipoSQL.add("insert");
                        lenghtBidimensionalArray.add(14);
                        lastID.add(false);
                        // Type names tell the server how to bind each value. Column 3 is bound as
                        // a date and the numeric document fields as int.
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
                        valore[iterator][2] = cod_oper_de; //codice
                        valore[iterator][3] = data_oper;// data oper
                        valore[iterator][4] = "";
                        valore[iterator][5] = "0";
                        valore[iterator][6] = "0";
                        valore[iterator][7] = "0";
                        valore[iterator][8] = "";
                        valore[iterator][9] = "0";
                        valore[iterator][10] = FXMLDocumentController.GLOBAL_ICQRF;
                        valore[iterator][11] = FXMLDocumentController.GLOBAL_CODCOMM;
                        valore[iterator][12] = "C";
                        valore[iterator][13] = "" + id_sian_deri; // inviato
                        

                        iterator++;
                    }

                    // Both statements go in one "ON" request, with the parameter rows for the
                    // delete and the optional insert.
                    strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                    // On success the form is reset and the invio_sian controls hidden, as
                    // clearCampi does. The caller then reloads the list.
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

            } catch (Exception ex) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Doubles every backslash, then doubles every single quote, so the value can sit inside a
     * quoted SQL literal. For example, O'Neil becomes O''Neil and a\b becomes a\\b. A null value
     * throws NullPointerException.
     */
    private static String escapeSqlString(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
