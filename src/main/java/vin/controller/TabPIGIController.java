/*
 * Records one production operation of type "PI" and keeps it in step with the database and with an
 * external document system reached through sk1Comm. The form has four product slots: slot 1 is
 * discharged (movement S, state B), slots 2 and 3 receive side products (C with I1 and I2), and
 * slot 4 receives the final product (C with F), split over the vessel rows of table_vasca4. Saving
 * runs salva, which validates, creates discharge and load documents and records each in docsMX,
 * then insert_update, which sends every insert as one batched request and, on failure, has
 * eliminaDocsMX delete the documents already created. modifica loads a stored operation and sets
 * flag_modifica and idRowSelected, so the next save deletes the old operation and inserts it
 * again, while resetta returns the form to new-operation mode.
 */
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
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.CheckBoxTableCell;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleCarico3;
import vin.Uility.JasperReport;

import static vin.controller.FXMLDocumentController.*;

public class TabPIGIController implements Initializable {

    /**
     * When checked, the user wants documents created as well; no method shown here reads this
     * checkbox, so its state does not change the path salva takes.
     */
    @FXML
    public CheckBox chk_creadocmexal;
    /**
     * label_Sian and check_idSian stay hidden for new operations, and modifica shows them only
     * when the stored send id is above zero; check_idSian's text carries that id as digits, which
     * insert_update parses back with Integer.parseInt, so the text must always hold an integer,
     * "0" meaning none.
     */
    @FXML
    public Label label_Sian;
    @FXML
    public CheckBox check_idSian;
    /**
     * Slot 1 holds the discharged product: its listener in initialize opens the product search on
     * the first typed character, and salva refuses to save while it is empty.
     */
    @FXML
    public TextField editText_prodotto1;
    @FXML
    public TextField editText_prodottodescr1;
    @FXML
    private AnchorPane anchormaster;
    /**
     * Shown and cleared for slot 1, but salva always sends an empty percentage for the discharged
     * product, so this field's text never reaches the database.
     */
    @FXML
    public TextField editText_percigp1;
    String chiave = GLOBAL_AZIENDA + GLOBAL_SOTTOAZZ + GLOBAL_ICQRF + GLOBAL_CODCOMM;
    @FXML
    public TextField editText_titoloalcolpot1;
    /**
     * Slot 1 quantity; salva parses the same text into both the kilogram and the litre value, so
     * no density conversion happens for this slot, and btnCalcolaRaspi and btnCalcolaVinacce
     * derive the slot 2 and slot 3 quantities from it.
     */
    @FXML
    public TextField editText_qta1;
    /**
     * The operation date, sent as ISO text; resetta and initialize set it to today, and modifica
     * sets it to the stored date so that the edit-mode date check in salva can spot a change.
     */
    @FXML
    public DatePicker dtp_data;
    @FXML
    public TextArea txtArea_note;
    /**
     * Slot 2 receives a side product as movement C with state I1; it is optional, and when filled
     * its quantity is parsed from editText_qta2 with no conversion.
     */
    @FXML
    public TextField editText_prodotto2;
    @FXML
    public TextField editText_prodottodescr2;
    @FXML
    public TextField editText_qta2;
    /**
     * Slot 3 receives a side product as movement C with state I2; it is optional, but when filled
     * salva demands a classification in the product registry.
     */
    @FXML
    public TextField editText_prodotto3;
    @FXML
    public TextField editText_prodottodescr3;
    @FXML
    public TextField editText_titoloalcoltot3;
    @FXML
    public TextField editText_titoloalcolpot3;
    @FXML
    public TextField editText_qta3;
    /**
     * Slot 4 receives the final product as movement C with state F; it is mandatory, and its
     * quantity is the total of the rows in table_vasca4, not the value of a text field.
     */
    @FXML
    public TextField editText_prodotto4;
    @FXML
    public TextField editText_prodottodescr4;
    @FXML
    public TextField editText_percigp4;
    @FXML
    public TextField editText_titoloalcoltot4;
    @FXML
    public TextField editText_titoloalcolpot4;

    @FXML
    public VBox v_boxvasca;
    /**
     * Lists lista_4, the rows that split the slot 4 quantity; btnAggiungi4 adds rows, btnElimina4
     * removes them, and modifica rebuilds them from stored vessel movements.
     */
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca4;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_id4;

    /**
     * Ticked rows are stored with flg_invio 1 in gen_vasi_vinari_mov; the commit handler set in
     * initialize writes the new value straight into the row object.
     */
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrvasca;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuovasca;
    /**
     * Litre quantity of a vessel row; insert_update stores this value, not the kilogram one, in
     * each vessel movement, and the sum over all rows becomes the slot 4 litre total.
     */
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaL;
    /**
     * Kilogram quantity of a vessel row; editing either quantity column updates the other through
     * the product's density, so both must keep their header texts, since the handlers choose the
     * conversion direction by whether the header contains "kg".
     */
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascaKg;

    /**
     * Rows of the operations list; refreshLista replaces this reference with a new list from
     * ricerca, so code holding an older reference stops seeing updates, while btnRicercaOperazione
     * clears and refills the list in place.
     */
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    @FXML
    public TableView<ColumnTableOperazioniCantina> table_operazioni;
    /**
     * The checkbox column gets its own cell factory in initialize; the other columns of this table
     * use the default text cells.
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
     * Vessel rows of slot 4, shared by the entry handlers, btnAggiungi4, btnElimina4, modifica,
     * salva (which totals it) and insert_update (which writes one vessel movement per row).
     */
    ObservableList<ColumnTablePoolCompleta> lista_4 = FXCollections.observableArrayList();
    /**
     * True only after modifica has loaded an operation; it makes insert_update delete the old
     * operation row first, switches off the stock and residue checks in the quantity handlers, and
     * is set back to false by resetta and after a successful save.
     */
    public boolean flag_modifica = false;
    /**
     * Each entry is a pipe-separated reply of sk1Comm.SLCLCreate for a document created in the
     * current save: index 0 sigla, 1 series, 2 number, 3 an eight-digit date, 4 movement type, 5
     * causale, 6 warehouse; it stays null until the first save and is rebuilt on each call to
     * salva.
     */
    List<String> docsMX = null;
    /**
     * Id of the operation being edited, 0 for a new one; it is passed to SLCLCreate and used in
     * the DELETE that insert_update issues in edit mode.
     */
    int idRowSelected = 0;
    /**
     * Read from the parameters in initialize; when true, vessel stock and residue columns are
     * shown, quantities are checked against them, and the vessel search is filtered by stock and
     * product.
     */
    boolean GESTIONE_VASCHE = false;
    /**
     * When true, a kilogram value computed from litres goes through util.RoundUpCeiling before it
     * is stored in the row.
     */
    boolean KG_ROUNDUP = false;
    /**
     * Read from the parameters in initialize; refreshLista passes its negative to
     * ricerca.refreshListaOperazioni, so 30 is sent as -30.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
    JasperReport jasperReport = new JasperReport();
    /**
     * Set by salva only when an edited, not yet confirmed operation changes date and the user
     * types the confirmation word; insert_update then writes send id 0 and the zero date.
     */
    boolean controlIfChangeDate = false;

    /**
     * Prepares a per-user temporary table on the server for a fixed start date up to today and for
     * the current season window, then asks the server to build the report from that table and
     * downloads the file it names.
     */
    @FXML
    void btnStampaVinificazione(ActionEvent event) throws IOException, JSONException {
        String dadatavin = "";
        String adatavin = "";
        // adata is today in ISO form, and dadata is a fixed lower bound, so the temporary table
        // covers everything from that bound up to today.
        String adata = LocalDate.now().toString();
        String dadata = "2017-01-01";
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12; months 8 to 12 start the window
        // in the current year and months 1 to 7 start it in the previous year, and it always ends
        // on day 31 of month 07 of the year after the start.
        int meseCorrente = (now.get(Calendar.MONTH) + 1);
        if (meseCorrente > 7) {
            int anno = (now.get(Calendar.YEAR));
            String mese = "08";
            String giorno = "01";
            dadatavin = anno + "-" + mese + "-" + giorno;
            adatavin = (anno + 1) + "-" + "07" + "-" + "31";
        } else {
            // For month 3 of year Y, anno is Y-1, so the window runs from month 08 day 01 of Y-1
            // to month 07 day 31 of Y; for month 9 of Y it runs from month 08 of Y to month 07 of
            // Y+1.
            int anno = (now.get(Calendar.YEAR) - 1);
            String mese = "08";
            String giorno = "01";
            dadatavin = anno + "-" + mese + "-" + giorno;
            adatavin = (anno + 1) + "-" + "07" + "-" + "31";
        }
        String ret = "";
        String strSQL = "";
        JSONObject mainObj = new JSONObject();
        JSONArray arrayGeneral = new JSONArray();
        // The server reads a "testata" array holding one object with the company keys, the user
        // and the four date bounds.
        JSONObject objTestata = new JSONObject();
        objTestata.put("azienda", GLOBAL_AZIENDA);
        objTestata.put("sotto_az", GLOBAL_SOTTOAZZ);
        objTestata.put("icqrf", GLOBAL_ICQRF);
        objTestata.put("cod_committente", GLOBAL_CODCOMM);
        objTestata.put("utente", GLOBAL_UTENTE);
        objTestata.put("dadata", dadata);
        objTestata.put("adata", adata);
        objTestata.put("dadatavin", dadatavin);
        objTestata.put("adatavin", adatavin);
        arrayGeneral.put(objTestata);
        mainObj.put("testata", arrayGeneral);
        String strJson = mainObj.toString();  // json da passare
        // Requests travel as "command#@payload"; any reply containing "#ERR:" is a failure, and
        // its text is shown unchanged in the alert.
        String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, 
                GLOBAL_PORT,
                "CreaTabellaTemporaneaTempUtente#@" + strJson);
        if (!data_select.contains("#ERR:")) {
            // The table name is built from the user name in lower case, so it must match the table
            // the previous request created for this user.
            strSQL = "SELECT id,invio_sian_id,data_oper, cod_oper, sigla, num_doc, cod_tipo_vino, descrizione,annata, num_prot_ido,"
                    + "ente_cert,data_ido,qta,cod_mx,cod_clifor, sian_cat_prodotto,sian_cod_stato_fisico,litri, progr "
                    + "FROM table_" + GLOBAL_UTENTE.toLowerCase();
            // key and value are parallel lists: the entry at each index of value belongs to the
            // key at the same index, so both lists must grow in the same order.
            List<String> key = new ArrayList<>();
            List<String> value = new ArrayList<>();
            key.add("QUERY");
            key.add("AZIENDA");
            key.add("SOTTO_AZ");
            key.add("ICQRF");
            key.add("COD_COMMITTENTE");
            value.add(strSQL);
            value.add(GLOBAL_AZIENDA);
            value.add(GLOBAL_SOTTOAZZ);
            value.add(GLOBAL_ICQRF);
            value.add(GLOBAL_CODCOMM);
            String nomeFileJRXML = "stampa_vinificazione.jrxml";
            // JSONjr builds the payload for the report request from the layout file name and the
            // parameters; the reply of the next request is the name of the produced file, which
            // downloadFileTemp fetches.
            String resp = jasperReport.JSONjr(nomeFileJRXML, key, value, 2);
            String nomeFile = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, 
                GLOBAL_PORT,
                    "JasperReport#@" + resp);
            util.downloadFileTemp(nomeFile);
        } else {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

    /**
     * Opens the product registry for the code in slot 1: when a tab for it is already registered
     * in openTabs it reloads that tab's content, otherwise it creates the tab, selects it and
     * registers it; an empty code does nothing.
     */
    @FXML
    void btnActionModificaProdotto(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto1.getText();
        if (!prodotto.equals("")) {
            // Tabs are looked up by chiave plus the layout file name, so each company,
            // sub-company, office and committente combination keeps its own registry tab.
            Tab er = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
            if (er != null) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                // Reloading the layout replaces the tab's content and controller, so anything
                // still being edited in that tab is lost before the new product is set.
                er.setContent(loader.load());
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
                // Assumes this tab's layout sits two levels below the TabPane; any other nesting
                // makes this cast fail with ClassCastException, which is not caught here.
                TabPane pane = (TabPane) anchormaster.getParent().getParent();
                pane.getTabs().add(tabe);
                pane.getSelectionModel().select(tabe);
                // The entry must be removed when the tab closes, otherwise the next call would
                // find a closed tab and reload content nobody can see.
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
     * Same as btnActionModificaProdotto, but for the code in slot 2.
     */
    @FXML
    void btnActionModificaProdotto2(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto2.getText();
        if (!prodotto.equals("")) {
            Tab er = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
            if (er != null) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                er.setContent(loader.load());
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
     * Same as btnActionModificaProdotto, but for the code in slot 3.
     */
    @FXML
    void btnActionModificaProdotto3(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto3.getText();
        if (!prodotto.equals("")) {
            Tab er = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
            if (er != null) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                er.setContent(loader.load());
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
     * Same as btnActionModificaProdotto, but for the code in slot 4.
     */
    @FXML
    void btnActionModificaProdotto4(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto4.getText();
        if (!prodotto.equals("")) {
            Tab er = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
            if (er != null) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                er.setContent(loader.load());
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
     * Loads the parameters, binds both tables, resets the form and loads the operations list, then
     * installs the edit handlers and the listeners that turn the first typed character of a
     * product code into a search dialog.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        try {
            HashMap lis = util.getParameters();
            // The parameter map must hold these keys with Boolean and Integer values: a missing
            // key gives null, and unboxing it throws NullPointerException, which the catch below
            // does not handle.
            GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
            KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
            WBS_SHOW_LISTE_OPERAZIONI = (Integer) lis.get("WBS_SHOW_LISTE_OPERAZIONI");

            // PropertyValueFactory finds each value through a property or getter with the given
            // name, so a renamed getter in ColumnTableOperazioniCantina leaves that column empty
            // without an error.
            checked.setCellValueFactory(new PropertyValueFactory<>("checked"));
            column_id.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_data.setCellValueFactory(new PropertyValueFactory<>("column_data"));
            column_operazione.setCellValueFactory(new PropertyValueFactory<>("column_operazione"));
            column_codicetipovino.setCellValueFactory(new PropertyValueFactory<>("column_codicetipovino"));
            column_qta.setCellValueFactory(new PropertyValueFactory<>("column_qta"));
            column_progressivo.setCellValueFactory(new PropertyValueFactory<>("column_progressivo"));

            // Renders the checked column with the project's CheckBoxTableCell instead of plain
            // text.
            checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
                @Override
                public TableCell<ColumnTableOperazioniCantina, Boolean> call(TableColumn<ColumnTableOperazioniCantina, Boolean> column) {
                    return new CheckBoxTableCell<>();
                }
            });

            column_invio.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
            // The vessel table reads the same "column_id" name as the operations table, here from
            // ColumnTablePoolCompleta.
            column_id4.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_codicevasca.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
            column_descrvasca.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
            column_giacenzavasca.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
            column_residuovasca.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
            column_qtavascaKg.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
            column_qtavascaL.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
            column_capacita.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));

            // Without vessel management there is no stock or residue to show, and the quantity
            // handlers skip those checks too.
            if (!GESTIONE_VASCHE) {
                column_giacenzavasca.setVisible(false);
                column_residuovasca.setVisible(false);
            }
            // The product fields must be editable so the first-character listeners below can fire.
            editText_prodotto1.setEditable(true);
            editText_prodotto2.setEditable(true);
            editText_prodotto3.setEditable(true);
            editText_prodotto4.setEditable(true);
            // refreshLista can throw JSONException, which the catch at the end turns into an
            // alert; the handlers below are installed only after this call succeeds.
            clearCampi();
            resetta();
            refreshLista();
            // EditingCellBoolean makes the invio column editable, and the commit handler copies
            // the new value into the row of the edited position.
            Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> cellFactoryInvio = (TableColumn<ColumnTablePoolCompleta, Boolean> p) -> new EditingCellBoolean();
            column_invio.setCellFactory(cellFactoryInvio);
            column_invio.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow()).setColumn_invio(t.getNewValue());
            });

            // Both quantity columns share one cell factory; commits go to caricoControlloKg and
            // caricoControlloL, which check the residue and update the other unit.
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> cellFactoryQta = (TableColumn<ColumnTablePoolCompleta, Double> p) -> new EditingCellDoubleCarico3("");
            column_qtavascaKg.setCellFactory(cellFactoryQta);
            column_qtavascaKg.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        caricoControlloKg(t);
                    } catch (JSONException ex) {
                        Logger.getLogger(TabPIGIController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            );
            column_qtavascaL.setCellFactory(cellFactoryQta);
            column_qtavascaL.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
                try {
                    caricoControlloL(t);
                } catch (JSONException ex) {
                    Logger.getLogger(TabPIGIController.class.getName()).log(Level.SEVERE, null, ex);
                }
            });
            // Set before the listeners are installed; resetta sets the same value again.
            dtp_data.setValue(LocalDate.now());
            // Fires on every text change, also on setText from code; only a change to a
            // one-character text opens the search, so resetta's empty text and the full codes
            // written back below do not trigger it.
            editText_prodotto1.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                try {
                    // For example, typing "V" into an empty field opens the dialog with "V" as the
                    // search text, while typing a second character does nothing.
                    if (!newValue.equals("") && newValue.length() == 1) {
                        String prodotto = editText_prodotto1.getText().trim();
                        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
                        Stage stage = new Stage();
                        stage.setMaximized(false);
                        stage.setTitle("Prodotto");
                        stage.setScene(new Scene(loader.load()));
                        SearchProdottoController controller
                                = (SearchProdottoController) loader.getController();
                        // Slot 1 searches the same category list in both cases; only the third
                        // argument to setSearch differs, ">0" with vessel management and empty
                        // without.
                        if (GESTIONE_VASCHE) {
                            controller.setSearch(prodotto, " AND  ((CAST(sian_cat_prodotto AS UNSIGNED)=1) "
                                    + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=2) "
                                    + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=3) "
                                    + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=200) "
                                    + " ) ", ">0");
                        } else {
                            controller.setSearch(prodotto, " AND  ((CAST(sian_cat_prodotto AS UNSIGNED)=1) "
                                    + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=2) "
                                    + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=3) "
                                    + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=200) "
                                    + " ) ", "");
                        }
                        // The dialog is modal and showAndWait blocks until it closes, so the
                        // getters read afterwards return the user's final choice.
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
                        
                        // A chosen code is written back and the field locked so typing cannot
                        // start a new search; an empty code means nothing was chosen, and the slot
                        // is cleared and unlocked.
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
                    // Any failure while loading or showing the dialog becomes an error alert, and
                    // the field keeps the typed character.
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                }
            });

            // Slot 2 works like slot 1 but searches a single product category.
            editText_prodotto2.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                try {
                    if (!newValue.equals("") && newValue.length() == 1) {
                        String prodotto = editText_prodotto2.getText().trim();
                        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
                        Stage stage = new Stage();
                        stage.setMaximized(false);
                        stage.setTitle("Prodotto");
                        stage.setScene(new Scene(loader.load()));
                        SearchProdottoController controller
                                = (SearchProdottoController) loader.getController();

                        // Slot 2's search is limited to one category code and passes an empty
                        // third argument.
                        controller.setSearch(prodotto, " AND  ((CAST(sian_cat_prodotto AS UNSIGNED)=18) "
                                + " ) ", "");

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
                } catch (Exception ex) {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                }
            });

            // Slot 3 works like slot 1 but searches two product categories.
            editText_prodotto3.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                try {
                    if (!newValue.equals("") && newValue.length() == 1) {
                        String prodotto = editText_prodotto3.getText().trim();
                        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
                        Stage stage = new Stage();
                        stage.setMaximized(false);
                        stage.setTitle("Prodotto");
                        stage.setScene(new Scene(loader.load()));
                        SearchProdottoController controller
                                = (SearchProdottoController) loader.getController();

                        // Slot 3's search is limited to two category codes.
                        controller.setSearch(prodotto, " AND  ((CAST(sian_cat_prodotto AS UNSIGNED)=16) "
                                + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=17) "
                                + " ) ", "");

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
                } catch (Exception ex) {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                }
            });

            // Slot 4 works like slot 1 but searches its own list of seven categories.
            editText_prodotto4.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                try {
                    if (!newValue.equals("") && newValue.length() == 1) {
                        String prodotto = editText_prodotto4.getText().trim();
                        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
                        Stage stage = new Stage();
                        stage.setMaximized(false);
                        stage.setTitle("Prodotto");
                        stage.setScene(new Scene(loader.load()));
                        SearchProdottoController controller
                                = (SearchProdottoController) loader.getController();

                        controller.setSearch(prodotto, " AND  ((CAST(sian_cat_prodotto AS UNSIGNED)=4) "
                                + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=5) "
                                + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=7) "
                                + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=8) " 
                                + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=13) "
                                + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=41) "
                                + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=42) "
                                + " ) ", "");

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
                } catch (Exception ex) {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                }
            });
        } catch (IOException | URISyntaxException | JSONException ex) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());

        }

    }

    /**
     * Commit handler for a quantity cell, checked against the row's stock: it converts the new
     * value between kilograms and litres through the product's density, writes the edited value
     * into the kg column unless the check rejects it, then fills the other unit.
     */
    public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza = d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        int id_vaso = d.getColumn_id();
        // Rows whose vessel util.getFlagGruppoVaso reports as grouped skip the stock check below.
        boolean flg_gruppoVaso = util.getFlagGruppoVaso(id_vaso);
        String prodotto = d.getColumn_prodotto();
        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        double massa = 0;
        // With an empty product the unit stays empty, so no conversion happens and the stock check
        // is skipped because the unit is neither kg nor l.
        if (!prodotto.equals("")) {
            sian = ricerca.getSianAnaProdotto(prodotto);
            categoria = ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0;
            // A reply containing "#ERR" leaves massa at 0, which turns both conversions into a
            // plain copy.
            if (!sian.contains("#ERR")) {
                JSONArray ar = jsonUtil.strJsonToJSONArray(sian);
                // When the registry returns several rows, the density of the last one wins.
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }
        double qtaKg = 0;
        double qtaL = 0;
        // The direction is chosen by the header text of the edited column, so the kilogram
        // column's header must contain "kg" in any case and the litre column's header must not.
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0) {
                // Only a density above 0 and below 99 on a kg product converts: 110 kg at massa
                // 1.1 gives litres near 100 after util.MyMathRound(..., 3), while a density of 99
                // or more, or a non-kg unit, copies the value.
                if (massa < 99) {
                    qtaL = util.MyMathRound(qtaKg / massa, 3);
                } else {
                    qtaL = qtaKg;
                }
            } else {
                qtaL = qtaKg;
            }

        } else {
            // The reverse direction: 100 L at massa 1.1 gives 110 kg after rounding; the same
            // density rules as above decide whether to convert or copy.
            qtaL = t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaKg = util.MyMathRound((qtaL * massa), 3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }

        // Stock is enforced only for new operations with vessel management, an ungrouped vessel
        // and a unit that can be turned into litres, and always in litres: with giacenza 500,
        // entering 110 kg at massa 1.1 gives about 100 L and is accepted.
        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if (!flg_gruppoVaso) {
                    if ((um.toLowerCase().equals("kg") && massa > 0) || um.toLowerCase().equals("l")) {
                        double fr = giacenza;
                        if (qtaL <= fr) {
                            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                        } else {
                            // A rejected value returns before anything is written, so the row
                            // keeps its previous quantities in both units.
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            toast.startToast(error, "ERRORE", "ERRORE");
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
        // After the edited value is stored, the other unit is filled; only a kilogram value
        // derived from litres is rounded up when KG_ROUNDUP is set.
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else {
            if (KG_ROUNDUP) {
                qtaKg = util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }
    }

    /**
     * Same as scaricoControlloKg, but the accepted value is written into the litre column of the
     * row.
     */
    public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza = d.getColumn_giacenza();
        // Here too the header text decides which way to convert, independent of which column the
        // value was written to.
        String nomeColonna = t.getTableColumn().getText();
        int id_vaso = d.getColumn_id();
        boolean flg_gruppoVaso = util.getFlagGruppoVaso(id_vaso);
        String prodotto = d.getColumn_prodotto();
        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        double massa = 0;
        if (!prodotto.equals("")) {
            sian = ricerca.getSianAnaProdotto(prodotto);
            categoria = ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0;
            if (!sian.contains("#ERR")) {
                JSONArray ar = jsonUtil.strJsonToJSONArray(sian);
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
                    qtaL = util.MyMathRound(qtaKg / massa, 3);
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
                    qtaKg = util.MyMathRound((qtaL * massa), 3);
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
                            toast.startToast(error, "ERRORE", "ERRORE");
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
                qtaKg = util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }
    }

    /**
     * Commit handler of the litre column: it converts between units like scaricoControlloKg but
     * checks the row's residuo instead of the stock, and it does not look at vessel groups.
     */
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = t.getRowValue();
        d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        // Residue of the chosen vessel as set by btnAggiungi4 or modifica; for rows without a
        // vessel it is 0.0.
        double residuo = d.getColumn_residuo();
        String prodotto = d.getColumn_prodotto();
        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        double massa = 0;
        if (!prodotto.equals("")) {
            sian = ricerca.getSianAnaProdotto(prodotto);
            categoria = ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0;
            if (!sian.contains("#ERR")) {
                JSONArray ar = jsonUtil.strJsonToJSONArray(sian);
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
                    qtaL = util.MyMathRound(qtaKg / massa, 3);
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
                    qtaKg = util.MyMathRound((qtaL * massa), 3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }

        // The residue check applies only to new operations with vessel management and a product
        // whose unit can be expressed in litres; in edit mode every value is accepted.
        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if ((um.toLowerCase().equals("kg") && massa > 0) || um.toLowerCase().equals("l")) {
                    // The limit is residuo multiplied by 100: with residuo 2.5 the limit is 250,
                    // so 240 L passes and 260 L is rejected with a toast.
                    double fr = util.MyMathRound(residuo * 100, 3);
                    if (qtaL <= fr) {
                        t.getTableView()
                                .getItems().get(t.getTablePosition().getRow())
                                .setColumn_qtaL(t.getNewValue());
                    } else {
                        // Returning here leaves both quantities of the row as they were before the
                        // edit.
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        toast.startToast(error, "ERRORE", "ERRORE");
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
        // The litre column's header has no "kg", so this handler normally takes the else branch
        // and derives the kilogram value from the new litres, rounding it up when KG_ROUNDUP is
        // set.
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else {
            if (KG_ROUNDUP) {
                qtaKg = util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }
    }

    /**
     * Commit handler of the kilogram column, identical to caricoControlloL except that the
     * accepted value goes into the kg column and the header normally leads to the
     * kilogram-to-litre branch.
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
            sian = ricerca.getSianAnaProdotto(prodotto);
            categoria = ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0;
            if (!sian.contains("#ERR")) {
                JSONArray ar = jsonUtil.strJsonToJSONArray(sian);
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
                    qtaL = util.MyMathRound(qtaKg / massa, 3);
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
                    qtaKg = util.MyMathRound((qtaL * massa), 3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }

        // In litres as well: 110 kg at massa 1.1 is about 100 L, compared with residuo times 100
        // after rounding.
        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if ((um.toLowerCase().equals("kg") && massa > 0) || um.toLowerCase().equals("l")) {
                    double fr = util.MyMathRound(residuo * 100, 3);
                    if (qtaL <= fr) {
                        t.getTableView()
                                .getItems().get(t.getTablePosition().getRow())
                                .setColumn_qtaKg(t.getNewValue());
                    } else {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        toast.startToast(error, "ERRORE", "ERRORE");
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
        // For the kilogram column the derived litres are stored without rounding up; KG_ROUNDUP
        // only affects kilograms derived from litres.
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else {
            if (KG_ROUNDUP) {
                qtaKg = util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }
    }

    /**
     * Deletes the selected operation through elimina, which asks for the confirmation word, then
     * puts the form back into new-operation mode and reloads the list, whatever elimina returned.
     */
    @FXML
    void btnEliminaMovimento(ActionEvent event) {
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                int id_delete = oper.getColumn_id();
                elimina(id_delete);
                // The fields are unlocked because modifica or a search may have locked them;
                // resetta does not change editability.
                editText_prodotto1.setEditable(true);
                editText_prodotto2.setEditable(true);
                editText_prodotto3.setEditable(true);
                editText_prodotto4.setEditable(true);
                clearCampi();
                resetta();
                refreshLista();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Opens the manual PDF from the doc folder under the working directory with the desktop's
     * default viewer, on a separate thread so the interface keeps responding while it opens.
     */
    @FXML
    private void btnInfoAction(ActionEvent event) {
        new Thread(() -> {
        try {
            if (Desktop.isDesktopSupported()) {
                String br = util.getPathSO();
                String workingDir = System.getProperty("user.dir");
                // util.getPathSO supplies the separator placed between the path parts, giving
                // workingDir, then doc, then manuale_cert.pdf.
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
     * Puts the form into new-operation mode: unlocks the product fields, hides the send controls,
     * clears every field and the vessel rows, and reloads the operations list.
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
        }
    }

    /**
     * Opens the search dialog for "PI" operations with the layout's style sheet; an empty result
     * reloads the default list, otherwise the result's rows replace the list in the table.
     */
    @FXML
    void btnRicercaOperazione(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Ricerca");
            Scene scene = new Scene(loader.load());
            // The second entry of checkLayout names the chosen theme; a name matching none of the
            // three leaves the scene with no extra style sheet.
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
            RicercaStampaOperazioneController controller
                    = (RicercaStampaOperazioneController) loader.getController();
            // Limits the search to operations of type "PI", the same type insert_update stores.
            controller.setOperazione("PI");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();

            String resultJSON = controller.getResult();
            // An empty result means the dialog closed without a search, so the usual list is
            // loaded again.
            if (resultJSON.equals("")) {
                editText_prodotto1.setEditable(true);
                refreshLista();
            } else {
                String r = "";
                if (!resultJSON.contains("#ERR:")) {
                    // The table already displays this list, so it empties at once; a parse failure
                    // in the loop returns early and leaves the table with only the rows added so
                    // far.
                    lista_operazioni.clear();
                    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(resultJSON);
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            // Dates arrive as year-month-day and are passed through
                            // util.AnnoMeseGiornoTOGiornoMeseAnno before they are shown.
                            String currentDate = util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                            lista_operazioni.add(new ColumnTableOperazioniCantina(false, rec.getInt("id"),
                                    currentDate,
                                    rec.getString("cod_oper"), rec.getDouble("qta"), rec.getString("cod_tipo_vino"),
                                    rec.getInt("progressivo")));
                        } catch (JSONException | ParseException ex) {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }
                    }
                    table_operazioni.setItems(lista_operazioni);
                } else {
                    // The "#ERR:" marker is removed before the server's message is shown.
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));
                }
            }
            // The form is reset after any search, so an operation being edited is dropped and
            // flag_modifica goes back to false.
            clearCampi();
            resetta();
        } catch (IOException | JSONException ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Any exception from salva, including NumberFormatException from a quantity field that is not
     * a number, is logged and shown as an alert.
     */
    @FXML
    void btnSalvaMovimento(ActionEvent event) {
        try {
            salva();
        } catch (Exception ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Loads the selected operation into the form for editing; the product fields are locked first
     * so that filling them does not reopen searches by hand, and nothing happens when no row is
     * selected.
     */
    @FXML
    void modificaMovimentazione(ActionEvent event) {
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                editText_prodotto1.setEditable(false);
                editText_prodotto2.setEditable(false);
                editText_prodotto3.setEditable(false);
                editText_prodotto4.setEditable(false);
                clearCampi();
                resetta();
                // modifica calls resetta again and sets idRowSelected itself, so this assignment
                // only matters if modifica fails before reaching its own.
                idRowSelected = oper.getColumn_id();
                modifica(idRowSelected);
            } catch (Exception ex) {
                Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Reloads the operations of type "PI" for the configured range; the table is pointed at the
     * new list because the reference is replaced.
     */
    public void refreshLista() throws JSONException {
        lista_operazioni.clear();
        lista_operazioni = ricerca.refreshListaOperazioni("PI", -WBS_SHOW_LISTE_OPERAZIONI);
        table_operazioni.setItems(lista_operazioni);
    }

    /**
     * Shows the external documents linked to the selected operation, one line each, as sigla,
     * series/number and the converted date.
     */
    @FXML
    void btnCheckMexalDoc(ActionEvent event) {
        try {
            ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
            if (oper != null) {
                String str = "";
                String data_select = "";
                List<String> strSQL = new ArrayList<>();
                List<String> tipoSQL = new ArrayList<>();
                List<Boolean> lastID = new ArrayList<>();
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                String[][] tipo_ins = null;
                String[][] valore = null;
                lastID.add(false);
                // The operation id is appended to the query as a number taken from the row object.
                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data"
                        + " FROM c_movimenti_mx"
                        + " WHERE id_oper=" + oper.getColumn_id());
                tipoSQL.add("select");
                str = util.makeStringJsonDB("OFF",
                        tipoSQL,
                        strSQL, tipo_ins,
                        valore, lastID, null);
                // "dbInteraction#@" requests carry the JSON built by makeStringJsonDB; a reply
                // with "#ERR:" is shown as an error.
                data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, 
                        GLOBAL_PORT,
                        "dbInteraction#@" + str);
                if (!data_select.contains("#ERR:")) {
                    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                    List<String> stringa = new ArrayList<>();
                    for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        // Each line ends with a newline, so the alert shows one document per line.
                        stringa.add(rec.getString("mx_doc_sigla") + " " 
                                + rec.getInt("mx_doc_ser") + "/" 
                                + rec.getInt("mx_doc_num") + " " 
                                + util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data"))
                                + "\n");
                    }
                    // List.toString wraps the lines in brackets and separates them with ", ";
                    // removing brackets and commas leaves "A 1/2 d\n B 1/3 d", since the space
                    // after each comma remains, and commas inside document fields are removed too.
                    util.alertWindow(Alert.AlertType.INFORMATION, 
                            "INFORMAZIONE", 
                            "Documenti collegati su Mexal",
                            stringa.toString().replace("[", "") .replace("]", "").replace(",", "").trim());
                } else {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                }
            }
        } catch (JSONException | ParseException e) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }
    }

    /**
     * Hides the send controls and sets the checkbox text to "0", so insert_update adds no send
     * statement and reserves no row for it.
     */
    public void clearCampi() {
        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        check_idSian.setText("0");
        check_idSian.setSelected(false);

    }

    /**
     * Validates the form, creates the discharge and load documents for products linked to the
     * external system, recording each in docsMX, and then hands everything to insert_update; a
     * validation or document failure stops the save with an alert.
     */
    public void salva() throws ParseException {
        try {
            // Reset at the start of each save, so a date-change confirmation from an earlier
            // attempt is never reused.
            controlIfChangeDate = false;
            String prodottoScarico = "";
            String prodottoCarico = "";
            String prodottoCarico2 = "";
            String prodottoCarico3 = "";
            String titoloalcoltotS = "";
            String titoloalcolpotS = "";
            String titoloalcoltotC2 = "";
            String titoloalcoltotC3 = "";
            String titoloalcolpotC2 = "";
            String titoloalcolpotC3 = "";
            String perc_igpS = "";
            String perc_igpC2 = "";
            String perc_igpC3 = "";
            String note = "";
            String data_operazione = "";
            String temp_double = "";
            double qtaLS = 0;
            double qtaKgS = 0;
            double qtaLC = 0;
            double qtaKgC = 0;
            double qtaLC2 = 0;
            double qtaKgC2 = 0;
            double qtaLC3 = 0;
            double qtaKgC3 = 0;
            // Slot 1 is the discharge, slot 4 the final load, slots 2 and 3 the side loads; codes
            // are trimmed before validation and lookup.
            prodottoScarico = editText_prodotto1.getText().trim();
            prodottoCarico = editText_prodotto2.getText().trim();
            prodottoCarico2 = editText_prodotto3.getText().trim();
            prodottoCarico3 = editText_prodotto4.getText().trim();
            note = txtArea_note.getText().trim();
            titoloalcolpotS = editText_titoloalcolpot1.getText().trim();
            titoloalcoltotC2 = "";
            titoloalcolpotC2 = "";
            titoloalcoltotC3 = editText_titoloalcoltot4.getText().trim();
            titoloalcolpotC3 = editText_titoloalcolpot4.getText().trim();
            // Slots 1 to 3 store one number for both units: "120" gives 120.0 kg and 120.0 L; an
            // empty field gives 0, and text that is not a number throws NumberFormatException.
            temp_double = editText_qta1.getText().trim();
            if (!temp_double.equals("")) {
                qtaKgS = Double.parseDouble(temp_double);
                qtaLS = Double.parseDouble(temp_double);
            }
            temp_double = editText_qta2.getText().trim();
            if (!temp_double.equals("")) {
                qtaKgC = Double.parseDouble(temp_double);
                qtaLC = Double.parseDouble(temp_double);
            }
            temp_double = editText_qta3.getText().trim();
            if (!temp_double.equals("")) {
                qtaKgC2 = Double.parseDouble(temp_double);
                qtaLC2 = Double.parseDouble(temp_double);
            }
            // Slot 4 totals come from the vessel rows: rows of 100 L/110 kg and 50 L/55 kg give
            // qtaLC3 150 and qtaKgC3 165.
            for (int i = 0; i < lista_4.size(); i++) {
                qtaKgC3 += lista_4.get(i).getColumn_qtaKg();
                qtaLC3 += lista_4.get(i).getColumn_qtaL();
            }
            // With no date chosen, data_operazione stays empty and is sent that way.
            LocalDate dat = dtp_data.getValue();
            if (dat != null) {
                data_operazione = dat.toString();
            }
            // Entries are written from index 0 upward and at most six can be set, so twenty slots
            // are always enough.
            String[] campi_vuoti = new String[20];
            int count = 0;
            // Slot 1 must be filled and its registry row must carry a physical state, a certifying
            // act and a classification; each missing one adds its own message.
            if (prodottoScarico.equals("")) {
                campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante ";
                count++;
            } else {
                String sian = ricerca.getSianAnaProdotto(prodottoScarico);
                JSONArray ret = jsonUtil.strJsonToJSONArray(sian);
                String stato_fisico = "";
                String atto_certificato = "";
                String classificazione = "";
                // When the registry returns no row, all three values stay empty and all three
                // messages are added.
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
                if (atto_certificato.equals("")) {
                    campi_vuoti[count] = "(Atto Certificato Scarico) Campo bloccante";
                    count++;
                }
                if (classificazione.equals("")) {
                    campi_vuoti[count] = "(Classificazione Scarico) Campo bloccante";
                    count++;
                }
            }
            // Slot 3 is optional but, when filled, needs a classification; slot 2 is not validated
            // at all.
            if (!prodottoCarico2.equals("")) {
                String sian = ricerca.getSianAnaProdotto(prodottoCarico2);
                JSONArray ret = jsonUtil.strJsonToJSONArray(sian);
                String classificazione = "";
                for (int i = 0; i < ret.length(); i++) {
                    JSONObject obj = ret.getJSONObject(i);
                    classificazione = obj.getString("sian_classificazione");
                }
                if (classificazione.equals("")) {
                    campi_vuoti[count] = "(Classificazione Carico Vinaccia) Campo bloccante";
                    count++;
                }
            }
            // Slot 4 is mandatory and needs a certifying act and a classification; its physical
            // state is not checked here.
            if (prodottoCarico3.equals("")) {
                campi_vuoti[count] = "(Prodotto Carico) Campo bloccante ";
                count++;
            } else {
                String sian = ricerca.getSianAnaProdotto(prodottoCarico3);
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

                if (atto_certificato.equals("")) {
                    campi_vuoti[count] = "(Atto Certificato Carico) Campo bloccante";
                    count++;
                }
                if (classificazione.equals("")) {
                    campi_vuoti[count] = "(Classificazione Carico) Campo bloccante";
                    count++;
                }
            }
            HashMap lis = util.getParameters();
            lis.get("MEXAL_COLLEGAMENTO").toString();
            lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
            // Chooses between the two document paths below; the other two keys must be present
            // too, since calling toString on a missing value throws NullPointerException.
            String collegamento_mexal_produzione = lis.get("MEXAL_PRODUZIONE").toString();
            // In edit mode, when the send checkbox is not ticked and util.checkIFSameDate returns
            // false, the user is asked to confirm; only the exact word PROCEDI sets
            // controlIfChangeDate, and any other answer lets the save continue with it false.
            if (flag_modifica) {
                boolean trap = check_idSian.isSelected();
                boolean dater = util.checkIFSameDate(idRowSelected, data_operazione);
                if (!trap && !dater) {
                    TextInputDialog dialogim = new TextInputDialog("");
                    dialogim.setTitle("SICUREZZA");
                    dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                    dialogim.setContentText("Password (PROCEDI):");
                    Optional<String> resultim = dialogim.showAndWait();
                    // This prompt comes before the validation result is examined, so it can appear
                    // even when validation then stops the save.
                    if (resultim.isPresent() && resultim.get().trim().trim().equals("PROCEDI")) {
                        controlIfChangeDate = true;
                    }
                }
            }
            // Messages fill the array from index 0, so a null first slot means no field failed.
            if (campi_vuoti[0] != null) {
                StringBuilder builder = new StringBuilder();
                for (String s : campi_vuoti) {
                    if (s != null) {
                        builder.append(s + "\r\n");
                    }
                }
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
                return;
            }
            String ret = "";
            String resulT = "";
            // A new list for every save: after a failure, rollback deletes only the documents this
            // save created.
            docsMX = new ArrayList<>();
            List<String> prodotto = new ArrayList<>();
            List<Double> qta = new ArrayList<>();
            List<String> lotto = new ArrayList<>();
            List<Double> lotto_qta = new ArrayList<>();
            // The service must answer exactly "STARTED"; any other reply stops the save before any
            // document is created.
            String shakeron = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, 
                    GLOBAL_PORT,
                    "mdsZAPPER#@STATUS");
            if (!shakeron.equals("STARTED")) {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
                return;
            }
            if (Boolean.parseBoolean(collegamento_mexal_produzione)) {
                prodotto.clear();
                qta.clear();
                lotto.clear();
                lotto_qta.clear();
                // checkArtMexal answers with a count as text; above 0 means the product is linked,
                // and a reply that is neither "#ERR:" nor a number throws NumberFormatException
                // out of salva.
                resulT = sk1Comm.checkArtMexal(prodottoScarico);
                if (resulT.contains("#ERR:")) {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
                    return;
                }
                int collegato = Integer.parseInt(resulT);
                if (collegato > 0) {
                    prodotto.add(prodottoScarico);
                    qta.add(qtaKgS);
                    lotto.add("");
                    lotto_qta.add(0.0);
                }
                // The discharge document is created only when slot 1 is linked, always with the
                // kilogram quantity and no lot.
                if (prodotto.size() > 0) {
                    ret = sk1Comm.SLCLCreate(data_operazione, qta, prodotto,
                            "SL", "SCA", "PIGI", lotto, lotto_qta, idRowSelected);
                    // A failed creation deletes the documents created so far, none yet at this
                    // point, and a message mentioning "Documento" gets a hint to close the
                    // document left open before trying again.
                    if (ret.contains("#ERR")) {
                        for (int i = 0; i < docsMX.size(); i++) {
                            String[] si = new String[1];
                            int[] se = new int[1];
                            int[] nu = new int[1];
                            String[] da = new String[1];
                            String[] cl = new String[1];
                            String[] h = docsMX.get(i).split("\\|");
                            si[0] = h[0];
                            // Series and number arrive as decimal text: "3.0" is parsed as 3.0 and
                            // floored to 3.
                            se[0] = (int) Math.floor(Double.parseDouble(h[1]));
                            nu[0] = (int) Math.floor(Double.parseDouble(h[2]));
                            // The eight-digit date YYYYMMDD is split into the YYYY-MM-DD form the
                            // delete call receives.
                            String anno = h[3].substring(0, 4);
                            String mese = h[3].substring(4, 6);
                            String gg = h[3].substring(6, 8);
                            da[0] = anno + "-" + mese + "-" + gg;;
                            cl[0] = "";
                            sk1Comm.deleteDocMexal(si, se, nu, da, cl);
                        }
                        if (ret.contains("Documento")) {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                        } else {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                        }
                        return;
                    } else {
                        // Only successful creations are recorded, so docsMX always lists documents
                        // that exist.
                        docsMX.add(ret);
                    }
                }
                // The same lists are reused to collect every linked load product into a single
                // load document.
                prodotto.clear();
                qta.clear();
                lotto.clear();
                lotto_qta.clear();
                // Each filled load slot is checked; a check failure deletes the discharge document
                // already created through eliminaDocsMX before returning.
                if (!prodottoCarico.equals("")) {
                    resulT = sk1Comm.checkArtMexal(prodottoCarico);
                    if (resulT.contains("#ERR:")) {
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
                        eliminaDocsMX();
                        return;
                    }
                    int collegato1 = Integer.parseInt(resulT);
                    if (collegato1 > 0) {
                        prodotto.add(prodottoCarico);
                        qta.add(qtaKgC);
                        lotto.add("");                        
                        lotto_qta.add(0.0);
                    }
                }
                if (!prodottoCarico2.equals("")) {
                    resulT = sk1Comm.checkArtMexal(prodottoCarico2);
                    if (resulT.contains("#ERR:")) {
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
                        eliminaDocsMX();
                        return;
                    }
                    int collegato1 = Integer.parseInt(resulT);
                    if (collegato1 > 0) {
                        prodotto.add(prodottoCarico2);
                        qta.add(qtaKgC2);
                        lotto.add("");    
                        lotto_qta.add(0.0);
                    }
                }
                if (!prodottoCarico3.equals("")) {
                    resulT = sk1Comm.checkArtMexal(prodottoCarico3);
                    if (resulT.contains("#ERR:")) {
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                        eliminaDocsMX();
                        return;
                    }
                    int collegato1 = Integer.parseInt(resulT);
                    if (collegato1 > 0) {
                        prodotto.add(prodottoCarico3);
                        // Slot 4 goes into the load document with the kilogram total of its vessel
                        // rows.
                        qta.add(qtaKgC3);
                        lotto.add("");    
                        lotto_qta.add(0.0);
                    }
                }
                // One load document covers all linked load products, passed as parallel product,
                // quantity and lot lists.
                if (prodotto.size() > 0) {
                    ret = sk1Comm.SLCLCreate(data_operazione, qta, prodotto,
                            "CL", "CAR", "PIGI", lotto,lotto_qta, idRowSelected);
                    // On failure both the discharge and any earlier documents are deleted, then
                    // the error is shown and the save stops.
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
                            da[0] = anno + "-" + mese + "-" + gg;;
                            cl[0] = "";
                            sk1Comm.deleteDocMexal(si, se, nu, da, cl);
                        }
                        if (ret.contains("Documento")) {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                        } else {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                        }
                        return;
                    } else {
                        docsMX.add(ret);
                    }
                }
            } else {
                prodotto.clear();
                qta.clear();
                lotto.clear();
                lotto_qta.clear();
                resulT = sk1Comm.checkArtMexal(prodottoScarico);
                if (resulT.contains("#ERR:")) {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                    return;
                }
                int collegato = Integer.parseInt(resulT);
                if (collegato > 0) {
                    prodotto.add(prodottoScarico);
                    qta.add(qtaKgS);
                    lotto.add("");
                    lotto_qta.add(0.0);
                }
                if (prodotto.size() > 0) {
                    ret = sk1Comm.SLCLCreate(data_operazione, qta, prodotto,
                            "SL", "SCA", "PIGI", lotto, lotto_qta, idRowSelected);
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
                            da[0] = anno + "-" + mese + "-" + gg;;
                            cl[0] = "";
                            sk1Comm.deleteDocMexal(si, se, nu, da, cl);
                        }
                        if (ret.contains("Documento")) {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                        } else {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                        }
                        return;
                    } else {
                        docsMX.add(ret);
                    }
                }
                prodotto.clear();
                qta.clear();
                lotto.clear();
                lotto_qta.clear();
                if (!prodottoCarico.equals("")) {
                    resulT = sk1Comm.checkArtMexal(prodottoCarico);
                    if (resulT.contains("#ERR:")) {
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
                        eliminaDocsMX();
                        return;
                    }
                    int collegato1 = Integer.parseInt(resulT);
                    if (collegato1 > 0) {
                        prodotto.add(prodottoCarico);
                        qta.add(qtaKgC);
                        lotto.add("");
                        lotto_qta.add(0.0);
                    }
                }
                if (!prodottoCarico2.equals("")) {
                    resulT = sk1Comm.checkArtMexal(prodottoCarico2);
                    if (resulT.contains("#ERR:")) {
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
                        eliminaDocsMX();
                        return;
                    }
                    int collegato1 = Integer.parseInt(resulT);
                    if (collegato1 > 0) {
                        prodotto.add(prodottoCarico2);
                        qta.add(qtaKgC2);
                        lotto.add("");
                        lotto_qta.add(0.0);
                    }
                }
                if (!prodottoCarico3.equals("")) {
                    resulT = sk1Comm.checkArtMexal(prodottoCarico3);
                    if (resulT.contains("#ERR:")) {
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                        eliminaDocsMX();
                        return;
                    }
                    int collegato1 = Integer.parseInt(resulT);
                    if (collegato1 > 0) {
                        prodotto.add(prodottoCarico3);
                        qta.add(qtaKgC3);
                        lotto.add("");
                        lotto_qta.add(0.0);
                    }
                }
                if (prodotto.size() > 0) {
                    ret = sk1Comm.SLCLCreate(data_operazione, qta, prodotto,
                            "CL", "CAR", "PIGI", lotto, lotto_qta, idRowSelected);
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
                            da[0] = anno + "-" + mese + "-" + gg;;
                            cl[0] = "";
                            sk1Comm.deleteDocMexal(si, se, nu, da, cl);
                        }
                        if (ret.contains("Documento")) {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                        } else {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                        }
                        return;
                    } else {
                        docsMX.add(ret);
                    }
                }
            }
            
            // Argument order matters: slot 4's code comes second, before slots 2 and 3; of the
            // descriptive values only titoloalcolpotS and the slot 4 alcohol values come from
            // fields, the rest are empty strings.
            insert_update(data_operazione, prodottoScarico, prodottoCarico3,
                    prodottoCarico, prodottoCarico2, qtaKgS, qtaLS, perc_igpS, titoloalcoltotS, titoloalcolpotS,
                    qtaKgC, qtaLC, qtaKgC2, qtaLC2, qtaKgC3, qtaLC3, perc_igpC2,
                    titoloalcoltotC2, titoloalcolpotC2,
                    perc_igpC3, titoloalcoltotC3, titoloalcolpotC3, note);
        } catch (JSONException ex) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        } catch (IOException | URISyntaxException ex) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    }

    /**
     * Adds a row for slot 4: products whose unit cannot be expressed in litres get one row with
     * the product's stock and no vessel, the others get a vessel picked in the search dialog, and
     * a vessel already listed is refused with a toast.
     */
    @FXML
    private void btnAggiungi4(ActionEvent event) {
        try {
            String prodotto = editText_prodotto4.getText().trim();
            String sian = ricerca.getSianAnaProdotto(prodotto);
            String categoria = ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um = ricerca.getUMfromCategoriaProdotto(categoria);
            double massa = 0;
            if (!prodotto.equals("")) {
                if (!sian.contains("#ERR")) {
                    JSONArray ar = jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");
                    }
                }
                // Only products in l, or in kg with a positive density, are handled per vessel;
                // for those, insert_update writes one vessel movement per row.
                if (!um.toLowerCase().equals("l") && !(um.toLowerCase().equals("kg") && massa > 0)) {
                    // The stock shown is the litri value of the last record returned for the
                    // product.
                    JSONArray arrayJson = ricerca.giacenzaVino(prodotto, "", "");
                    Double giacenza = 0.0;
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            giacenza = rec.getDouble("litri");
                        } catch (JSONException ex) {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        }
                    }
                    // Positional arguments: id, product, description, vessel code, vessel
                    // description, stock, residue, then litres and kilograms at the thirteenth and
                    // fourteenth places, the invio flag, and capacity last.
                    lista_4.add(new ColumnTablePoolCompleta(0,
                            prodotto, "", "", "", giacenza,
                            0.0, "", "", "", "", null, util.MyMathRound(0.0, 3),
                            util.MyMathRound(0.0, 3), false, "",
                            "", null, null, "", "", "", 0.0, "",
                            "", "", "", "", "", "", "", "", 0.0));
                    table_vasca4.setItems(lista_4);
                } else {
                    // The vessel dialog is modal; its getters are read after showAndWait returns.
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene(loader.load()));
                    SearchVasca controller2 = (SearchVasca) loader.getController();
                    // With vessel management, the two filters offer empty vessels or vessels with
                    // residue holding this product, the product code escaped first; without it
                    // every vessel is offered once.
                    if (GESTIONE_VASCHE) {
                        controller2.setSearch(" WHERE giacenza=0 GROUP BY codice_vaso ", " WHERE residuo>0 AND cod_tipo_vino='" + escapeSqlLiteral(prodotto) + "' GROUP BY codice_vaso ");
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
                    // An empty code means the dialog was closed without a choice, so no row is
                    // added.
                    if (!codice.equals("")) {
                        // Vessels are compared by code; one already in lista_4 is not added again,
                        // so each vessel appears at most once in slot 4.
                        int s = 0;
                        for (int i = 0; i < lista_4.size(); i++) {
                            if (lista_4.get(i).getColumn_codiceVasca().equals(codice)) {
                                s++;
                            }
                        }
                        if (s == 0) {
                            lista_4.add(new ColumnTablePoolCompleta(id,
                                    prodotto, "", codice, descr, giacenza, residuo,
                                    "", "", "", "", null, util.MyMathRound(0.0, 3),
                                    util.MyMathRound(0.0, 3), false, "",
                                    "", null, null, "", "", "", 0.0, "",
                                    "", "", "", "", "", "", "", "", capacita));
                            table_vasca4.setItems(lista_4);
                        } else {
                            toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }
                    }
                }
            }
        } catch (Exception e) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    /**
     * Backslashes are doubled before quotes are doubled, so an added backslash cannot pair with a
     * quote: AB'C\ becomes AB''C\\.
     */
    private static String escapeSqlLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Deletes every document recorded in docsMX one by one; the first failure is logged and ends
     * the loop, so later documents are left in place.
     */
    private void eliminaDocsMX() {
        try {
            for (int i = 0; i < docsMX.size(); i++) {
                String[] h = docsMX.get(i).trim().split("\\|");
                String[] si = {h[0]};
                int[] se = {(int) Math.floor(Double.parseDouble(h[1]))};
                int[] nu = {(int) Math.floor(Double.parseDouble(h[2]))};
                // The eight-digit date YYYYMMDD is turned into YYYY-MM-DD, and the
                // customer/supplier code is sent empty.
                String[] da = {h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)};
                String[] cl = {""};
                sk1Comm.deleteDocMexal(si, se, nu, da, cl);
            }
        } catch (Exception ex) {
            Logger.getLogger(TabPIGIController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Removes the selected vessel row from lista_4; -1 means no row is selected and nothing
     * changes.
     */
    @FXML
    private void btnElimina4(ActionEvent event) {
        try {
            int idriga = table_vasca4.getSelectionModel().getSelectedIndex();
            if (idriga != -1) {
                lista_4.remove(idriga);
                table_vasca4.setItems(lista_4);
            }
        } catch (Exception e) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    /**
     * Clears every field and the vessel rows and returns to new-operation mode; callers that need
     * edit mode must set flag_modifica and idRowSelected after calling it, as modifica does.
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
        editText_titoloalcolpot1.setText("");
        editText_titoloalcolpot3.setText("");
        editText_titoloalcolpot4.setText("");
        editText_titoloalcoltot3.setText("");
        editText_titoloalcoltot4.setText("");
        editText_qta1.setText("");
        editText_qta2.setText("");
        editText_qta3.setText("");
        // Because these two are reset here, any later save becomes a plain insert until modifica
        // runs again.
        flag_modifica = false;
        dtp_data.setValue(LocalDate.now());
        idRowSelected = 0;
        // Clears the table's current items, which is lista_4 once the table has been pointed at
        // it.
        table_vasca4.getItems().clear();

    }

    /**
     * Loads a stored operation into the form: it reads the send id and date, then all movements
     * with their registry data, fills slots 1 to 3 directly and rebuilds slot 4's vessel rows, and
     * finally sets flag_modifica.
     */
    public void modifica(int rowID) {
        try {
            HashMap lis = util.getParameters();
            lis.get("MEXAL_COLLEGAMENTO").toString();
            lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
            lis.get("MEXAL_PRODUZIONE").toString();
            // A local copy shadows the field, so this method uses the current value of the
            // parameter.
            boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
            // resetta also sets idRowSelected to 0, which is why it is set again right after.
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
            // A zero date is returned as null, so only a real date can tick the send checkbox.
            strSQL.add("SELECT invio_sian_id,"
                    + "IF(invio_sian_data='0000-00-00',null,invio_sian_data) "
                    + "AS invio_sian_data "
                    + "FROM c_operazioni WHERE id=" + idRowSelected + "");
            str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, tipo_ins, valore, lastID, null);
            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, 
                    GLOBAL_PORT, 
                    "dbInteraction#@" + str);
            // A failure of this first read stops the load with an alert, and the form stays reset.
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    id_sian = rec.getInt("invio_sian_id");
                    data_sian = rec.getString("invio_sian_data");
                }
                // A positive send id shows the controls and stores the id as the checkbox text;
                // the box is ticked only when the date is not empty, not the zero date and not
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
                // The conditions on z are in WHERE, so movements whose product has no registry row
                // for the current company, sub-company, office and committente are left out even
                // though the join is a LEFT JOIN.
                strSQL.add("SELECT z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,a.cod_esonero_deroga,b.tenore_zucchero,"
                        + "z.sian_massa_volumica,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,z.descrizione,b.cod_stato_fisico,z.codice,"
                        + "b.id,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,"
                        + "b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume FROM c_operazioni AS a LEFT JOIN c_movimenti AS b ON b.id_oper=a.id "
                        + "LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf "
                        + "WHERE a.id=" + idRowSelected + " AND "
                        + "z.azienda='" + GLOBAL_AZIENDA + "' AND "
                        + "z.sotto_az='" + GLOBAL_SOTTOAZZ + "' AND "
                        + "z.icqrf='" + GLOBAL_ICQRF + "' AND "
                        + "z.cod_committente='" + GLOBAL_CODCOMM + "'");
                str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, tipo_ins, valore, lastID, null);
                data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, 
                        GLOBAL_PORT,
                        "dbInteraction#@" + str);
                if (!data_select.contains("#ERR:")) {
                    JSONArray arrayJson1 = jsonUtil.strJsonToJSONArray(data_select);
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
                    double litri = 0;
                    String prodottoS = "";
                    String esonero_deroga = "";
                    String tenore_zucchero = "";
                    String prodottodescr = "";
                    String data_documento_giust = "";
                    String num_doc_giust = "";
                    String cod_prod_mx = "";
                    String atto_cert = "";
                    String data_oper = "";
                    double massa = 0;
                    int ls = 0;
                    // Each movement row is assigned to a slot by its pair of movement type and
                    // state; rows matching no pair are read but ignored.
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
                            data_ido = rec.getString("data_ido").replace("null", "");;
                            data_oper = rec.getString("data_oper");
                            percigp = rec.getString("perc_igp");
                            prodotto = rec.getString("cod_tipo_vino");
                            prodottodescr = rec.getString("descrizione");
                            // Only products in kg turn litres into kg through the density, as the entry handlers do.
                            massa = ricerca.getUMfromCategoriaProdotto(ricerca.getCategoriaProdottofromProdotto(prodotto)).toLowerCase().equals("kg") ? rec.getDouble("sian_massa_volumica") : 0;
                            tenore_zucchero = rec.getString("tenore_zucchero");
                            esonero_deroga = rec.getString("cod_esonero_deroga");
                            data_documento_giust = rec.getString("data_doc_giustificativo").replace("null", "");;
                            num_doc_giust = rec.getString("numero_doc_giustificativo").replace("null", "");;
                            note = rec.getString("note").replace("null", "");;
                            // Discharges are stored negative, so the sign is flipped back: -120.0
                            // is shown as 120.0 in editText_qta1.
                            if (tipo_mov.equals("S") && prod_stato.equals("B")) {
                                qta_mov = -1 * qta_mov;
                                editText_prodotto1.setText(prodotto);
                                editText_prodottodescr1.setText(descrizione);
                                editText_percigp1.setText(percigp);
                                editText_titoloalcolpot1.setText(titolo_alcol_pot);
                                editText_qta1.setText(String.valueOf(qta_mov));
                            } else if (tipo_mov.equals("C") && prod_stato.equals("I1")) {
                                editText_prodotto2.setText(prodotto);
                                editText_prodottodescr2.setText(descrizione);
                                editText_qta2.setText(String.valueOf(qta_mov));
                                
                            } else if (tipo_mov.equals("C") && prod_stato.equals("I2")) {
                                editText_prodotto3.setText(prodotto);
                                editText_prodottodescr3.setText(descrizione);
                                editText_titoloalcolpot3.setText(titolo_alcol_pot);
                                editText_titoloalcoltot3.setText(titolo_alcol_tot);
                                editText_qta3.setText(String.valueOf(qta_mov));
                            } else if (tipo_mov.equals("C") && prod_stato.equals("F")) {
                                tipoSQL = new ArrayList<>();
                                strSQL = new ArrayList<>();
                                lastID = new ArrayList<>();
                                lastID.add(false);
                                // The inner GROUP BY gives at most one row per vessel code and
                                // company keys.
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,"
                                        + "b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                                        + "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov "
                                        + "FROM gen_vasi_vinari_ana AS a "
                                        + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso "
                                        + "WHERE b.id_mov=" + id_mov + " "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,"
                                        + "a.icqrf,a.cod_committente) AS b");
                                tipoSQL.add("select");
                                String strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, tipo_ins, valore, lastID, null);
                                data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, 
                                        GLOBAL_PORT, 
                                        "dbInteraction#@" + strJson);
                                if (!data_select.contains("#ERR:")) {
                                    double qta = 0;
                                    JSONArray arrayo = jsonUtil.strJsonToJSONArray(data_select);
                                    // Cleared before refilling, so slot 4 shows only the rows of
                                    // the last F movement read.
                                    lista_4.clear();
                                    if (arrayo.length() > 0) {
                                        for (int k = 0; k < arrayo.length(); k++) {
                                            try {
                                                JSONObject recr = arrayo.getJSONObject(k);
                                                qta = recr.getDouble("qta_mov");
                                                int id = recr.getInt("id");
                                                JSONArray array = null;
                                                // With vessel management, the stock lookup is
                                                // limited to this product in the vessel; otherwise
                                                // any content of the vessel counts.
                                                if (GESTIONE_VASCHE) {
                                                    array = ricerca.giacenzaVasi("", " WHERE cod_tipo_vino='" + escapeSqlLiteral(prodotto) + "' AND id=" + id + " GROUP BY id ");
                                                } else {
                                                    array = ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                                }
                                                double capacita = recr.getDouble("capacita");
                                                double giacenza_back = 0;
                                                double residuo_back = 0;
                                                // The last returned record wins; stock is rounded to
                                                // 3 places and residue to 2.
                                                for (int j = 0; j < array.length(); j++) {
                                                    JSONObject recd = array.getJSONObject(j);
                                                    id = recd.getInt("id");
                                                    giacenza_back = util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                    residuo_back = util.MyMathRound(recd.getDouble("residuo"), 2);
                                                }
                                                boolean relbool = false;
                                                // A stored flag of 1 ticks the row's invio checkbox
                                                // again.
                                                if (recr.getInt("flg_invio_sian") == 1) {
                                                    relbool = true;
                                                }
                                                double kg = 0;
                                                // Stored vessel quantities are litres: 100 L at
                                                // massa 1.1 gives 110 kg, while a density of 0 or 99
                                                // and above gives kg equal to litres.
                                                if (massa > 0 && massa < 99) {
                                                    kg = util.MyMathRound(qta * massa, 3);
                                                } else {
                                                    kg = qta;
                                                }
                                                double L = qta;
                                                // The kilogram value is rounded up the same way the
                                                // entry handlers do, so a reloaded row matches one
                                                // entered by hand.
                                                boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                                                if (KG_ROUNDUP) {
                                                    kg = util.RoundUpCeiling(kg);
                                                }
                                                // Same positional layout as in btnAggiungi4, here
                                                // with the stored percentage, alcohol values and
                                                // product code of the external system.
                                                lista_4.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr, recr.getString("codice_vaso"),
                                                        recr.getString("descr_vaso"), giacenza_back, residuo_back, percigp, titolo_alcol_tot,
                                                        titolo_alcol_pot, titolo_alcol_eff,
                                                        null, util.MyMathRound(L, 3),
                                                        util.MyMathRound(kg, 3), relbool,
                                                        "", "", null, null, cod_prod_mx, "", "", 0.0, "",
                                                        "", "", "", "", "", "", "", "", capacita));
                                            } catch (JSONException ex) {
                                                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                return;
                                            }
                                        }
                                    } else {
                                        // no vessel rows: a single row carrying the product stock
                                        JSONArray ar = ricerca.giacenzaVino(prodotto, "", "");
                                        // The stock is the litri value of the last record returned
                                        // for the product.
                                        double giacenza_back = 0;
                                        for (int j = 0; j < ar.length(); j++) {
                                            JSONObject obj = ar.getJSONObject(j);
                                            giacenza_back = util.MyMathRound(obj.getDouble("litri"), 3);
                                        }
                                        // The row uses the movement id instead of a vessel id, and
                                        // its own stored litres and kilograms rather than values
                                        // derived through the density.
                                        lista_4.add(new ColumnTablePoolCompleta(id_mov,
                                                prodotto, prodottodescr, "", "", giacenza_back,
                                                0.0, percigp, titolo_alcol_tot, titolo_alcol_pot,
                                                titolo_alcol_eff, null, util.MyMathRound(litri, 3),
                                                util.MyMathRound(qta_mov, 3), false,
                                                "", "", null, null, cod_prod_mx, "", "", 0.0, "",
                                                "", "", "", "", "", "", "", "", 0.0));
                                    }
                                }
                                // The stored date must be ISO year-month-day; any other form
                                // throws DateTimeParseException, which neither catch here handles.
                                dtp_data.setValue(LocalDate.parse(data_oper));
                                editText_prodotto4.setText(prodotto);
                                editText_prodottodescr4.setText(descrizione);
                                editText_percigp4.setText(percigp);
                                editText_titoloalcolpot4.setText(titolo_alcol_pot);
                                editText_titoloalcoltot4.setText(titolo_alcol_tot);
                                txtArea_note.setText(note);
                                table_vasca4.setItems(lista_4);
                            }
                        } catch (JSONException ex) {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }
                    }
                    // Set even when no movement row matched, so a later save will delete the old
                    // operation.
                    flag_modifica = true;
                } else {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    return;
                }
            } else {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }
        } catch (IOException | URISyntaxException | JSONException ex) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    }

    /**
     * Builds every statement of the operation into parallel lists plus rows of tipo_ins and valore
     * indexed by iterator, then sends them in one request flagged "ON"; the lists must stay
     * aligned, since entry i of each describes statement i.
     */
    public void insert_update(String data_operazione, String prodottoS, String prodottoC3, String prodottoC, String prodottoC2,
            double qtaKgS, double qtaLS, String percigpS, String titoloalcoltotS, String titoloalcolpotS, double qtaKgC, double qtaLC,
            double qtaKgC2, double qtaLC2, double qtaKgC3, double qtaLC3, String percigpC2,
            String titoloalcoltotC2, String titoloalcolpotC2, String percigpC3, String titoloalcoltotC3,
            String titoloalcolpotC3, String note) {
        try {
            int iterator = 0;
            HashMap map = util.getParameters();
            Boolean.parseBoolean(map.get("SIAN_INVIO_VASI").toString());
            int iteratorVasca = 0;
            int iteratorProdotto = 0;
            double qtaKg = 0;
            String sian = "";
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
            // Counted from the table, which shows lista_4, so it equals the number of vessel rows
            // salva totalled.
            int sizeC3 = table_vasca4.getItems().size();
            // towt below must be at least the number of statements appended; edit mode adds one
            // for the DELETE.
            int mo = 3;
            if (flag_modifica) {
                mo = 4;
            }
            int idsi = 0;
            // The checkbox text must be an integer, as modifica and clearCampi guarantee; above 0
            // reserves a row for the send update at the end.
            if (Integer.parseInt(check_idSian.getText()) > 0) {
                idsi = 1;
            }
            int mas = 0;
            String um = "";
            String stato_fisico = "";
            // Slot 4's unit and density decide whether vessel rows are written, and therefore how
            // many rows to reserve.
            String categoria = ricerca.getCategoriaProdottofromProdotto(prodottoC3);
            um = ricerca.getUMfromCategoriaProdotto(categoria);
            sian = ricerca.getSianAnaProdotto(prodottoC3);
            JSONArray ar = jsonUtil.strJsonToJSONArray(sian);
            double massa = 0;
            double volume_nominale = 0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            // && binds tighter than ||, so this reads (positive density and kg) or l; a product in
            // l gets vessel rows whatever its density.
            if (massa > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                mas = mas+2;
                mas = mas + sizeC3;
            } else {
                mas = mas+2;
            }
            int prodc = 0;
            if (!prodottoC.equals("")) {
                prodc = 1;
            }
            int prodc2 = 0;
            if (!prodottoC2.equals("")) {
                prodc2 = 1;
            }
            int prods = 1;
            // For a new operation with both side loads, two vessel rows, two documents and a send
            // id: 1+1+3+2+1+4+1 gives 13 rows, while 12 statements are appended.
            int towt = prodc2 + prods + mo + docsMX.size() + idsi + mas + prodc;
            tipo_ins = new String[towt][35];
            valore = new String[towt][35];

            // In edit mode the old operation row is deleted first, and the new one gets a fresh id
            // through LAST_INSERT_ID.
            if (flag_modifica) {
                strSQL.add("DELETE FROM c_operazioni WHERE id=" + idRowSelected);
                tipoSQL.add("delete");
                lastID.add(false);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                lenghtBidimensionalArray.add(0);
                iterator += 1;
            }
            // Inserts the operation row of type "PI" with the date and note; sqlUtil exposes the
            // statement in public lists, copied below right after the call.
            sqlUtil.insert_c_operazioni(GLOBAL_AZIENDA,
                    GLOBAL_SOTTOAZZ, GLOBAL_ICQRF, "PI", data_operazione, "0",
                    "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "",
                    "", "", "0",
                    GLOBAL_CODCOMM,
                    "", note, "1", "", "", "", "0");
            // The values are taken right after the sqlUtil call that produced them and before the
            // next one.
            strSQL.addAll(sqlUtil.strSQL);
            tipoSQL.addAll(sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
            lastID.addAll(sqlUtil.lastID);
            tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
            iterator += 1;
            lastID.add(false);
            tipoSQL.add("insert");
            // LAST_INSERT_ID refers to the most recent insert, so this must directly follow the
            // operation insert and come before any movement that uses @id_oper.
            strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator += 1;
            String cod_prod_mx = "";
            // A reply of exactly "#ERR" leaves the product code empty; otherwise the text "null"
            // is removed from it.
            String res1 = ricerca.getMXProdottoFromProdotto(prodottoS);
            if (!res1.equals("#ERR")) {
                cod_prod_mx = res1.replace("null", "");
            }
            stato_fisico="";
            // The physical state is the value of the last registry row for the discharged product.
            sian = ricerca.getSianAnaProdotto(prodottoS);                    
            ar = jsonUtil.strJsonToJSONArray(sian);
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
            }
            
            // The discharge is stored negative in both units: qtaKgS 1000 is sent as "-1000.0",
            // which modifica flips back.
            sqlUtil.insert_c_movimenti(GLOBAL_AZIENDA,
                    GLOBAL_SOTTOAZZ, "@id_oper",
                    "S", prodottoS, "", "", "", "0",
                    (-1.0 * qtaKgS) + "", (-1.0 * qtaLS) + "", stato_fisico, GLOBAL_ICQRF,
                    "B", "0",
                    GLOBAL_CODCOMM, cod_prod_mx,
                    "", percigpS, titoloalcoltotS, titoloalcolpotS, "", "", "",
                    "", "", "", "");
            strSQL.addAll(sqlUtil.strSQL);
            tipoSQL.addAll(sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
            lastID.addAll(sqlUtil.lastID);
            tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
            iterator += 1;
            // Slot 2 is written only when filled, as a positive I1 load.
            if (!prodottoC.equals("")) {
                cod_prod_mx = "";
                res1 = ricerca.getMXProdottoFromProdotto(prodottoC);
                if (!res1.equals("#ERR")) {
                    cod_prod_mx = res1.replace("null", "");
                }
                stato_fisico = "";
                sian = ricerca.getSianAnaProdotto(prodottoC);                    
                ar = jsonUtil.strJsonToJSONArray(sian);
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
                sqlUtil.insert_c_movimenti(GLOBAL_AZIENDA,
                        GLOBAL_SOTTOAZZ, "@id_oper",
                        "C", prodottoC, "", "", "", "0",
                        qtaKgC + "", qtaLC + "", stato_fisico, GLOBAL_ICQRF,
                        "I1", "0",
                        GLOBAL_CODCOMM, cod_prod_mx,
                        "", "", "", "", "", "", "", "", "", "", "");
                strSQL.addAll(sqlUtil.strSQL);
                tipoSQL.addAll(sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                lastID.addAll(sqlUtil.lastID);
                tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                iterator += 1;
            }
            // Slot 3 is written only when filled, as a positive I2 load.
            if (!prodottoC2.equals("")) {
                cod_prod_mx = "";
                res1 = ricerca.getMXProdottoFromProdotto(prodottoC2);
                if (!res1.equals("#ERR")) {
                    cod_prod_mx = res1.replace("null", "");
                }
                stato_fisico = "";
                sian = ricerca.getSianAnaProdotto(prodottoC2);                    
                ar = jsonUtil.strJsonToJSONArray(sian);
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
                sqlUtil.insert_c_movimenti(GLOBAL_AZIENDA,
                        GLOBAL_SOTTOAZZ, "@id_oper",
                        "C", prodottoC2, "", "", "", "0",
                        qtaKgC2 + "", qtaLC2 + "", stato_fisico, GLOBAL_ICQRF,
                        "I2", "0",
                        GLOBAL_CODCOMM, cod_prod_mx,
                        "", percigpC2, titoloalcoltotC2, titoloalcolpotC2, "", "", "",
                        "", "", "", "");
                strSQL.addAll(sqlUtil.strSQL);
                tipoSQL.addAll(sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                lastID.addAll(sqlUtil.lastID);
                tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                iterator += 1;
            }
            // Slot 4's registry data are read again because stato_fisico, massa and
            // volume_nominale were reused for the other slots.
            cod_prod_mx = "";
            res1 = ricerca.getMXProdottoFromProdotto(prodottoC3);
            if (!res1.equals("#ERR")) {
                cod_prod_mx = res1.replace("null", "");
            }
            stato_fisico = "";
            categoria = ricerca.getCategoriaProdottofromProdotto(prodottoC3);
            um =ricerca.getUMfromCategoriaProdotto(categoria);
            sian = ricerca.getSianAnaProdotto(prodottoC3);                    
            ar = jsonUtil.strJsonToJSONArray(sian);
            massa=0;
            volume_nominale=0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            // Slot 4 is always written as the F load, with the totals of its vessel rows.
            sqlUtil.insert_c_movimenti(GLOBAL_AZIENDA,
                    GLOBAL_SOTTOAZZ, "@id_oper",
                    "C", prodottoC3, "", "", "", "0",
                    qtaKgC3 + "", qtaLC3 + "", stato_fisico, GLOBAL_ICQRF,
                    "F", "0",
                    GLOBAL_CODCOMM, cod_prod_mx,
                    "", percigpC3, titoloalcoltotC3, titoloalcolpotC3, "", "", "",
                    "", "", "", "");
            strSQL.addAll(sqlUtil.strSQL);
            tipoSQL.addAll(sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
            lastID.addAll(sqlUtil.lastID);
            tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
            iterator += 1;
            lastID.add(false);
            tipoSQL.add("insert");
            // Must follow the F insert directly, so the vessel rows below attach to that movement
            // and not to another one.
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator += 1;
            // The same condition that reserved the rows: each vessel row is stored with its litre
            // quantity and its invio flag as 1 or 0.
            if (massa > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                for (int i = 0; i < sizeC3; i++) {
                    int flg_invio = 0;
                    if (lista_4.get(i).getColumn_invio()) {
                        flg_invio = 1;
                    }
                    sqlUtil.insert_gen_vasi_vinari_mov(GLOBAL_AZIENDA,
                            GLOBAL_SOTTOAZZ, "@id_mov", lista_4.get(i).getColumn_id() + "",
                            "0", "PI", prodottoC3,
                            lista_4.get(i).getColumn_qtaL() + "", GLOBAL_ICQRF,
                            GLOBAL_CODCOMM, flg_invio + "");
                    strSQL.addAll(sqlUtil.strSQL);
                    tipoSQL.addAll(sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                    lastID.addAll(sqlUtil.lastID);
                    tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator += 1;
                }
            }
            // Links each document created by salva to the new operation, parsing the
            // pipe-separated reply.
            for (int i = 0; i < docsMX.size(); i++) {
                String[] parts = docsMX.get(i).trim().split("\\|");
                String sigla = parts[0];
                int serie = (int) Math.floor(Double.parseDouble(parts[1]));
                int numero = (int) Math.floor(Double.parseDouble(parts[2]));
                // Causale and warehouse arrive as decimal text and are floored: "12.0" gives 12.
                int causale = (int) Math.floor(Double.parseDouble(parts[5]));
                int magazzino = (int) Math.floor(Double.parseDouble(parts[6]));
                String anno = parts[3].substring(0, 4);
                String mese = parts[3].substring(4, 6);
                String gg = parts[3].substring(6, 8);
                String data = anno + "-" + mese + "-" + gg;
                String tipo_mov = parts[4];
                sqlUtil.insert_c_movimenti_mx(GLOBAL_AZIENDA,
                        GLOBAL_SOTTOAZZ, GLOBAL_ICQRF, "@id_oper",
                        sigla, serie + "", numero + "",
                        data, causale + "", magazzino + "",
                        "", "", "", "", "", "", "",
                        "", "", "", "", "", "", tipo_mov, GLOBAL_CODCOMM);
                strSQL.addAll(sqlUtil.strSQL);
                tipoSQL.addAll(sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                lastID.addAll(sqlUtil.lastID);
                tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                iterator += 1;
            }
            // A send id above 0 adds an update of the new operation row; the three branches cover
            // every combination of checkbox and confirmation.
            if (Integer.parseInt(check_idSian.getText().trim()) > 0) {
                lastID.add(false);
                tipoSQL.add("update");
                boolean er = check_idSian.isSelected();
                String hj = "UPDATE c_operazioni SET invio_sian_id=";
                // Ticked, or not ticked without a confirmed date change: the send id is kept and
                // the send date becomes today.
                if (er) {
                    hj += Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
                } else if (!er && !controlIfChangeDate) {
                    hj += Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
                } else if (!er && controlIfChangeDate) {
                    hj += "0" + ",invio_sian_data='0000-00-00' ";
                }
                // @id_oper still holds the new operation's id, since later inserts only changed
                // @id_mov.
                hj += "WHERE id=@id_oper";
                strSQL.add(hj);
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator += 1;
            }
            // Unlike the reads, the write passes the row lengths, so the server can bind each
            // statement's typed values.
            String strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, 
                    GLOBAL_PORT, 
                    "dbInteraction#@" + strJson);
            // On success the form returns to new-operation mode and the list is reloaded;
            // flag_modifica is already false after resetta.
            if (!data_select.contains("#ERR:")) {
                editText_prodotto1.setEditable(true);
                editText_prodotto2.setEditable(true);
                editText_prodotto3.setEditable(true);
                editText_prodotto4.setEditable(true);
                clearCampi();
                resetta();
                refreshLista();
                flag_modifica = false;
                toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
            } else {
                // On failure the documents created in salva are deleted, so the external system
                // does not keep documents for an operation that was not stored.
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                eliminaDocsMX();
            }
        } catch (IOException | URISyntaxException | JSONException ex) {
            // Errors while building the request also delete the created documents.
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
            eliminaDocsMX();
        }
    }

    /**
     * Asks for the confirmation word, deletes the linked external documents, then deletes the
     * operation; if it had a send id, a replacement row of type "C" keeps the code, date and send
     * id.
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
        String data_oper = "";
        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        // Cancelling the dialog, or any word other than PROCEDI after trimming, returns false
        // before any request is sent.
        Optional<String> resultim = dialogim.showAndWait();
        if (!resultim.isPresent()) {
            return false;
        }
        if (!resultim.get().toString().trim().equals("PROCEDI")) {
            return false;
        }
        try {
            List<String> strSQLRead = new ArrayList<>();
            List<String> tipoSQLRead = new ArrayList<>();
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            // Reads every external document linked to the operation so they can be deleted in one
            // call.
            strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor"
                    + " FROM c_movimenti_mx "
                    + " WHERE id_oper=" + id_delete);
            tipoSQL.add("select");
            strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, null);
            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, 
                    GLOBAL_PORT, 
                    "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                // The reply "[]" means no linked documents, so the deletion skips straight to the
                // operation.
                if (!data_select.equals("[]")) {
                    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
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
                            // The delete call here receives dates as eight digits, so the hyphens
                            // are removed.
                            mx_data[i] = rec.getString("mx_doc_data").replace("-", "");
                            mx_mag[i] = rec.getInt("mx_doc_magazzino");
                            mx_num[i] = rec.getInt("mx_doc_num");
                            mx_ser[i] = rec.getInt("mx_doc_ser");
                            mx_cod_cli[i] = rec.getString("mx_doc_clifor");
                        } catch (JSONException ex) {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());

                            return false;
                        }
                    }
                    // All documents go in one call as parallel arrays with the same index for each
                    // document.
                    String err = sk1Comm.deleteDocMexal(mx_sigla, mx_ser,mx_num, mx_data, mx_cod_cli);
                    // A reply without "#OK:" gives a warning, except when the document was not
                    // found; either way the operation is still deleted.
                    if (!err.contains("#OK:")) {
                        if (!err.toUpperCase().contains("DOCUMENTO NON TROVATO")) {
                            util.alertWindow(Alert.AlertType.WARNING, "ATTENZIONE", "", err);
                        }
                    }
                }
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);
                // Keeps the send id, code and date so they can be written to the replacement row.
                strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id=" + id_delete);
                tipoSQL.add("select");
                strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, tipo_ins, valore, lastID, null);
                data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, 
                        GLOBAL_PORT, 
                        "dbInteraction#@" + strJson);
                if (!data_select.contains("#ERR:")) {
                    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            id_sian_deri = rec.getInt("invio_sian_id");
                            cod_oper_de = rec.getString("cod_oper");
                            data_oper = rec.getString("data_oper");
                        } catch (JSONException ex) {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return false;
                        }
                    }
                    int id_mov_ = 0;
                    strSQL = new ArrayList<>();
                    tipoSQL = new ArrayList<>();
                    lastID = new ArrayList<>();
                    lastID.add(false);
                    // Reads the movement ids of the operation; the last one is kept in id_mov_.
                    strSQL.add("SELECT id FROM c_movimenti WHERE id_oper=" + id_delete);
                    tipoSQL.add("select");
                    strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, tipo_ins, valore, lastID, null);
                    data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, 
                            GLOBAL_PORT, 
                            "dbInteraction#@" + strJson);
                    if (!data_select.contains("#ERR:")) {
                        JSONArray arrayJson1 = jsonUtil.strJsonToJSONArray(data_select);
                        for (int i1 = 0; i1 < arrayJson1.length(); i1++) {
                            try {
                                JSONObject rec = arrayJson1.getJSONObject(i1);
                                id_mov_ = rec.getInt("id");
                            } catch (JSONException ex) {
                                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                return false;
                            }
                        }
                        strSQL = new ArrayList<>();
                        tipoSQL = new ArrayList<>();
                        lastID = new ArrayList<>();
                        lenghtBidimensionalArray = new ArrayList<>();
                        int iterator = 0;
                        // One row for the DELETE, plus one for the replacement insert when a send
                        // id exists.
                        if (id_sian_deri > 0) {
                            tipo_ins = new String[2][14];
                            valore = new String[2][14];
                        } else {
                            tipo_ins = new String[1][14];
                            valore = new String[1][14];
                        }
                        lastID.add(false);
                        // Only the operation row is deleted here, by its id.
                        strSQL.add("DELETE FROM c_operazioni WHERE id=" + id_delete);
                        tipoSQL.add("delete");
                        lenghtBidimensionalArray.add(0);
                        tipo_ins[iterator][0] = "";
                        valore[iterator][0] = "";
                        iterator += 1;
                        // With a send id, a new operation row is inserted with the same code, date
                        // and send id, empty document fields and zeros, so the send record keeps a
                        // row.
                        if (id_sian_deri > 0) {
                            // Fourteen placeholders, matched by fourteen type entries and values
                            // and the length 14 given for this statement.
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
                            // The replacement row is stored with type "C".
                            valore[iterator][12] = "C";
                            valore[iterator][13] = id_sian_deri + "";
                            iterator += 1;
                        }
                        // Both statements go in one "ON" request with their lengths.
                        strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                        data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, 
                                GLOBAL_PORT, 
                                "dbInteraction#@" + strJson);
                        // Success resets the form and hides the send controls; the caller then
                        // reloads the list.
                        if (!data_select.contains("#ERR:")) {
                            resetta();
                            check_idSian.setVisible(false);
                            label_Sian.setVisible(false);
                            check_idSian.setText("0");
                            check_idSian.setSelected(false);
                            toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
                        } else {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                            return false;
                        }
                    } else {
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                        return false;
                    }
                } else {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    return false;
                }
            } else {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return false;
            }
        } catch (Exception ex) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
            return false;
        }
        return false;
    }

    /**
     * Fills slot 2's quantity as a percentage of slot 1's, taken from the altre_raspi value of
     * slot 1's registry row: 1000 at 4 gives 40.
     */
    @FXML
    void btnCalcolaRaspi(ActionEvent event) throws JSONException {
        double qta =0;
        String prodotto = editText_prodotto1.getText().trim();
        String prodotto2 = editText_prodotto2.getText().trim();
        String qtaProdotto1=editText_qta1.getText().trim();
        // An empty quantity counts as 0 and is rejected below; text that is not a number throws
        // NumberFormatException, which is not caught here.
        if(qtaProdotto1.equals("")){
            qtaProdotto1="0.0";            
        }
        qta = Double.parseDouble(qtaProdotto1);
        if(qta>0){
            if (!prodotto.equals("")) {
                String sian = ricerca.getSianAnaProdotto(prodotto);
                JSONArray ar = jsonUtil.strJsonToJSONArray(sian);
                Double perc=0.0;
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    // The value of the last registry row is used, and a null value counts as 0.0,
                    // which is then rejected as missing.
                    perc = Double.parseDouble(obj.get("altre_raspi").toString().trim().replace("null","0.0"));
                }
                if(perc>0){
                    // The quantity is rounded with util.MyMathRound(..., 3) before the percentage
                    // and again before it is shown.
                    double qtaPerc = (util.MyMathRound(qta, 3)*perc)/100;
                    // The result is written only when slot 2 already has a product; otherwise an
                    // error names the missing field.
                    if(!prodotto2.equals("")){
                        editText_qta2.setText(String.valueOf(util.MyMathRound(qtaPerc, 3)));
                    }else{
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Campo Prodotto2 bloccante");
                    }
                }else{
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Parametro in anagrafica prodotto non inserito");
                }
            }else{
                 util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Campo Prodotto1 bloccante");
            }
        }else{
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Campo Qta bloccante");
        }
    }

    /**
     * Same as btnCalcolaRaspi but uses altre_vinacce and fills slot 3: 1000 at 12.5 gives 125.
     */
    @FXML
    void btnCalcolaVinacce(ActionEvent event) throws JSONException {
        double qta =0;
        String prodotto = editText_prodotto1.getText().trim();
        String prodotto2 = editText_prodotto3.getText().trim();
        String qtaProdotto1=editText_qta1.getText().trim();
        if(qtaProdotto1.equals("")){
            qtaProdotto1="0.0";            
        }
        qta = Double.parseDouble(qtaProdotto1);
        if(qta>0){
            if (!prodotto.equals("")) {
                String sian = ricerca.getSianAnaProdotto(prodotto);
                JSONArray ar = jsonUtil.strJsonToJSONArray(sian);
                Double perc=0.0;
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    // As for raspi, the last registry row wins and null counts as 0.0.
                    perc = Double.parseDouble(obj.get("altre_vinacce").toString().trim().replace("null","0.0"));
                }
                if(perc>0){
                    // The result goes into editText_qta3 only when slot 3 has a product.
                    double qtaPerc = (util.MyMathRound(qta, 3)*perc)/100;
                    if(!prodotto2.equals("")){
                        editText_qta3.setText(String.valueOf(util.MyMathRound(qtaPerc, 3)));
                    }else{
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Campo Prodotto3 bloccante");
                    }
                }else{
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Parametro in anagrafica prodotto non inserito");
                }
            }else{
                 util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Campo Prodotto1 bloccante");
            }
        }else{
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Campo Qta bloccante");
        }
    }
}
