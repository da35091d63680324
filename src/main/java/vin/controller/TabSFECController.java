/*
 * Records one cellar operation of type "SF" in a JavaFX tab. A product leaves the vessels listed
 * in table_1, products enter the vessels listed in table_3, and an optional second product gets a
 * single quantity. initialize binds the tables and installs cell editors whose commit handlers
 * convert between litres and kg and enforce stock or residual limits. salva validates the form,
 * creates the unload and load documents through sk1Comm and collects their references in docsMX,
 * then calls insert_update, which sends every SQL statement in one request and deletes those
 * documents if the request fails. modifica loads a saved operation back into the form and sets
 * flag_modifica, so the next save deletes and reinserts it. elimina removes an operation after a
 * typed confirmation.
 */
package vin.controller;

import java.io.IOException;
import java.net.URISyntaxException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.SingleSelectionModel;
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
import vin.Class.CertificazioneComboBox;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;
import vin.Uility.JasperReport;
import java.awt.Desktop;
import java.io.File;
import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import static vin.controller.FXMLDocumentController.GLOBAL_AZIENDA;
import static vin.controller.FXMLDocumentController.GLOBAL_IP;
import static vin.controller.FXMLDocumentController.GLOBAL_PORT;
import static vin.controller.FXMLDocumentController.GLOBAL_SOTTOAZZ;
import static vin.controller.FXMLDocumentController.jsonUtil;
import static vin.controller.FXMLDocumentController.ricerca;
import static vin.controller.FXMLDocumentController.sk1Comm;
import static vin.controller.FXMLDocumentController.toast;
import static vin.controller.FXMLDocumentController.util;
import java.util.HashMap;
import java.net.URL;
import java.util.ResourceBundle;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;
import vin.Class.CheckBoxTableCell;
import vin.Class.ComboBoxCell;
import vin.Class.DatePickerCell;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleCarico3;
import vin.Class.EditingCellDoubleScarico3;
import vin.Class.EditingCellDoubleString;
import vin.Class.EditingCellStringDocumenti;
import vin.Uility.Utility;
import java.util.Optional;
import javafx.scene.control.TextInputDialog;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import javafx.beans.value.ObservableValue;
public class TabSFECController  implements Initializable {

    /**
     * Rows of table_1, one per vessel the unloaded product (editText_prodotto1) leaves. salva sums
     * their qtaKg and qtaL into the operation totals, and insert_update writes one negative vessel
     * movement per row. Rows are added by btnAggiungi1 and, when editing, by modifica; resetta
     * clears the list.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    /**
     * Rows of table_3, one per loaded product and vessel. btnAggiungi3 and modifica fill it. salva
     * reads each row's product for validation and for the load document, and insert_update writes
     * a "C"/"F" movement for each row, plus a vessel movement when the product is tracked by
     * vessel.
     */
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_4 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_5 = FXCollections.observableArrayList();
    /**
     * Certification choices for cmbx_certificazione1, rebuilt by riempiComboBoxCertificazione from
     * the unloaded product. salva reads the selected entry's three fields as protocol number,
     * certifying body and date.
     */
    ObservableList<CertificazioneComboBox> items = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_esoneroderoga = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();
    /**
     * Certifying bodies offered by the combo cells of column_entecert3.
     * riempiComboBoxEnteCertificatore puts a null first, so a cell can be left without a body, and
     * then adds one entry per database row.
     */
    ObservableList<CodiceDescrizione> lista_ente = FXCollections.observableArrayList();

    /**
     * Built once, when the controller is created, from the global company fields. With the suffix
     * "AnagProdotti.fxml" it is the key under which the product registry tab is kept in
     * NavigatorICQRFController.openTabs, so each company context reuses a single registry tab.
     */
    String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ +FXMLDocumentController.GLOBAL_ICQRF+FXMLDocumentController.GLOBAL_CODCOMM;

    /**
     * Each entry is a pipe-separated reference to a warehouse document that salva created: field 0
     * is the sigla, 1 the series and 2 the number (both as decimals), 3 the date as yyyymmdd, 4
     * the movement type, 5 the causale and 6 the magazzino. salva replaces the list at the start
     * of its document step, so a rollback touches only documents of the current save.
     */
    List<String> docsMX = null;

    /**
     * Id of the c_operazioni row loaded by modifica, or 0 for a new operation. salva passes it to
     * SLCLCreate and uses it in checkIFSameDate, and insert_update deletes the row with this id
     * before reinserting. resetta sets it back to 0.
     */
    int idRowSelected = 0;

    /**
     * Shown only when the loaded operation has an invio_sian_id greater than 0. clearCampi and
     * elimina hide it again.
     */
    @FXML
    public Label label_Sian;
    @FXML
    private AnchorPane anchormaster;
    /**
     * The text holds the operation's invio_sian_id as a number ("0" when there is none), because
     * insert_update parses it with Integer.parseInt. The check state decides whether the id is
     * kept with today's date when the operation is saved.
     */
    @FXML
    public CheckBox check_idSian;
    /**
     * Operation date. salva sends it as yyyy-mm-dd through LocalDate.toString. resetta and
     * initialize set it to today, and modifica sets it from data_oper.
     */
    @FXML
    public DatePicker dtp_dataoper;
    /**
     * Certification combo for the unloaded product. resetta selects its first entry, and modifica
     * selects the stored protocol when there is one.
     */
    @FXML
    ComboBox<CertificazioneComboBox> cmbx_certificazione1;
    /**
     * Free note stored on the operation, limited to 250 characters by util.addTextLimiter in
     * initialize.
     */
    @FXML
    public TextArea note;

    /**
     * riferimenti a oggetti dell'interfaccia grafica - table1 
     */
    @FXML
    public TextField editText_prodotto1;
    @FXML
    public TextField editText_prodottodescr1;
    /**
     * Percentage stored as perc_igp on the unload movement. modifica fills it from the stored
     * movement.
     */
    @FXML
    public TextField editText_percigp1;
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
     * riferimenti a oggetti dell'interfaccia grafica - table3 
     */
    @FXML
    public TextField editText_prodotto2;
    @FXML
    public TextField editText_prodottodescr2;
    /**
     * Quantity of the second product. salva parses it once and uses the same number for kg and
     * litres, so 150 here becomes qtaKg2 = qtaL2 = 150.
     */
    @FXML
    public TextField editText_qta2;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_id3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodotto3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_vasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuo3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_percigp3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_numprot3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_entecert3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Date> column_dataido3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg3;

    /**
     * riferimenti a oggetti dell'interfaccia grafica - tabella operazioni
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
     * True after modifica has loaded an operation. While it is set, the four quantity handlers
     * skip every limit check, and insert_update deletes the old operation row first and reserves
     * one more array row for that statement. resetta and a successful save set it back to false.
     */
    public boolean flag_modifica = false;

    /**
     * Both flags are read from util.getParameters in initialize. GESTIONE_VASCHE enables the stock
     * and residual checks and the filtered vessel searches, and also keeps the stock and residual
     * columns visible. KG_ROUNDUP makes a kg value derived from litres go through
     * util.RoundUpCeiling.
     */
    boolean GESTIONE_VASCHE = false;
    boolean KG_ROUNDUP = false;
    
    /**
     * refreshLista replaces this reference with a new list rather than refilling it, so code that
     * holds the old list object does not see later loads.
     */
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    JasperReport jasperReport = new JasperReport();

    /**
     * Parameter passed negated to refreshListaOperazioni. A value of 7 is sent as -7.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;

    /**
     * Set in salva when, while editing, the user confirms with PROCEDI that the date change loses
     * the progressive number. insert_update then writes invio_sian_id 0 with a zero date instead
     * of keeping the id. Each save resets it first.
     */
    boolean controlIfChangeDate = false;

    
    /**
    * funzione per la stampa TABELLA VINIFICAZIONE
    *
    */
    @FXML
    void btnStampaVinificazione(ActionEvent event) throws IOException, JSONException {

        /* date serie documenti */
        String dadatavin = "";
        // Prints the winemaking report. It asks the server to build a temporary per-user table,
        // then sends a JasperReports request whose query reads that table and downloads the
        // resulting file. dadatavin and adatavin bound the winemaking season that contains the
        // current day.
        String adatavin = "";
        // Document range for the report: from the fixed start date in the next line up to today,
        // in ISO form.
        String adata = LocalDate.now().toString();
        String dadata = "2017-01-01";
        
        /* imposto date serie documenti in base al mese corrente */
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so adding 1 gives 1 for January through 12 for December.
        int meseCorrente = now.get(Calendar.MONTH) + 1;
        // The season runs from 1 August to 31 July. In October of year Y (month 10 > 7) the range
        // is Y-08-01 to (Y+1)-07-31. In March of year Y (month 3) it is (Y-1)-08-01 to Y-07-31.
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
        
        /* aggiungo valori all'oggetto json  */
        String ret = "";
        // The request body has the shape {"testata":[{...}]}: one header object wrapped in an
        // array, holding the company keys, the user and both date ranges.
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

        /* richiamo il servizio che crea la tabella temporanea dell'utente */
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "CreaTabellaTemporaneaTempUtente#@" + strJson);
        if (!data_select.contains("#ERR:")) {

            // The user name is lowercased so that it matches the name of the temporary table the
            // server created.
            String strWHERE = "SELECT id,invio_sian_id,data_oper, cod_oper, sigla, num_doc, cod_tipo_vino, descrizione,annata, num_prot_ido,ente_cert,data_ido,qta,cod_mx,cod_clifor, sian_cat_prodotto,sian_cod_stato_fisico,litri, progr FROM table_" + FXMLDocumentController.GLOBAL_UTENTE.toLowerCase();

            // key and value are parallel lists: the parameter at position i of key gets the value
            // at position i of value. The query must stay first to match "QUERY".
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

            String nomeFileJRXML = "stampa_vinificazione.jrxml";
            // JSONjr packs the template name and the parameter lists into a request string. The
            // server's reply to "JasperReport#@" is a file name, which util.downloadFileTemp then
            // fetches.
            String resp = jasperReport.JSONjr(nomeFileJRXML, key, value, 2);
            String nomeFile = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "JasperReport#@" + resp);
            FXMLDocumentController.util.downloadFileTemp(nomeFile);

        } else {
          
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }


    }

  
    @FXML
    void btnActionModificaProdotto(ActionEvent event) throws IOException, URISyntaxException {

        // An empty product field does nothing. Otherwise the product registry opens with this
        // product preselected, either in the tab already registered under chiave +
        // "AnagProdotti.fxml" or in a new tab.
        String prodotto = editText_prodotto1.getText();
        if (!prodotto.equals("")) {
            Tab er = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");

            if (er != null) {
                /* MI POSIZIONO SUL TAB openTabs gia' aperto */
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                // The FXML is reloaded into the existing tab so that a fresh
                // AnagProdottiController receives the product. The old content is discarded.
                er.setContent(loader.load());
                AnagProdottiController controller = (AnagProdottiController) loader.getController();
              

                /**
                 * setto i valori selezionati nei campi testo
                 *
                 */
                controller.setProdottoModificaOperazione(prodotto);

                TabPane node = er.getTabPane();
                SingleSelectionModel<Tab> selectionModel = node.getSelectionModel();
                selectionModel.select(er);

            } else {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent pa = loader.load();
                AnagProdottiController controller = (AnagProdottiController) loader.getController();
               

                /**
                 * setto i valori selezionati nei campi testo
                 *
                 */
                controller.setProdottoModificaOperazione(prodotto);

                Tab tabe = new Tab("ANAGRAFICA PRODOTTI");
                tabe.setContent(pa);
                // The tab pane is reached as the grandparent of anchormaster, so this cast holds
                // only while the tab content sits two levels below a TabPane.
                TabPane pane = (TabPane) anchormaster.getParent().getParent();
                pane.getTabs().add(tabe);
                pane.getSelectionModel().select(tabe);

                // Registering the new tab lets later clicks, from either product field, reuse it.
                NavigatorICQRFController.openTabs.put(chiave + "AnagProdotti.fxml", tabe);

                // Removing the key on close makes the next click create a new tab instead of
                // loading into a closed one.
                tabe.setOnClosed(new EventHandler<Event>() {

                    @Override
                    public void handle(Event t) {
                        NavigatorICQRFController.openTabs.remove(chiave + "AnagProdotti.fxml");
                    }
                });

            }
        }
    }

    @FXML
    void btnActionModificaProdotto2(ActionEvent event) throws IOException, URISyntaxException {

        // Same flow as btnActionModificaProdotto, but for the second product field. Both buttons
        // share one registry tab key, so the last click decides which product the tab shows.
        String prodotto = editText_prodotto2.getText();
        if (!prodotto.equals("")) {
            Tab er = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");

            if (er != null) {
                /* MI POSIZIONO SUL TAB openTabs gia' aperto */
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                er.setContent(loader.load());
                AnagProdottiController controller = (AnagProdottiController) loader.getController();
             

                /**
                 * setto i valori selezionati nei campi testo
                 *
                 */
                controller.setProdottoModificaOperazione(prodotto);

                TabPane node = er.getTabPane();
                SingleSelectionModel<Tab> selectionModel = node.getSelectionModel();
                selectionModel.select(er);

            } else {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent pa = loader.load();
                AnagProdottiController controller = (AnagProdottiController) loader.getController();
               

                /**
                 * setto i valori selezionati nei campi testo
                 *
                 */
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
     * funzione controllo inserimento qta (litri / kg) di un vaso:
     * ricalcola l'altra unita' in base alla massa volumica del prodotto
     * @param t evento di modifica della cella
     */
    public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        // Commit handler for the kg column of table_1 (the unload side). It looks up the product's
        // sian_massa_volumica (massa) and its unit of measure through its category. It then stores
        // the entered kg, fills the litre field from them, and rejects the entry if the litres
        // exceed the vessel's stock.
        ColumnTablePoolCompleta d = t.getRowValue();
        double giacenza = d.getColumn_giacenza();
        // The column header text chooses the direction: a header containing "kg" means the new
        // value is in kg and the litres are derived, otherwise the reverse.
        String nomeColonna = t.getTableColumn().getText();
        int id_vaso = d.getColumn_id();
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
        String prodotto = d.getColumn_prodotto();

        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        double massa = 0d;

        // An empty product leaves um as "" and massa as 0. No conversion is chosen then, and both
        // units get the same number.
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0d;

            if (!sian.contains("#ERR")) {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                // If the lookup returns several records, the massa of the last one is used.
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }

        double qtaKg = 0d;
        double qtaL = 0d;
        // Litres are derived from kg as qtaKg / massa, rounded to 3 decimals, only when the unit
        // is kg and 0 < massa < 99. Example: 1000 kg with massa 1.25 gives 800 L. With massa 0, a
        // massa of 99 or more, or a unit other than kg, both units get the same number.
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = (double) t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0d) {
                if (massa < 99d) {
                    qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                } else {
                    qtaL = qtaKg;
                }
            } else {
                qtaL = qtaKg;
            }
        } else {
            qtaL = (double) t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0d) {
                if (massa < 99d) {
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }
        // The stock limit applies only to new operations, with vessel management on, for a vessel
        // that is not a group vessel, and for a product measured in litres or in kg with massa >
        // 0. Example: stock 500 and 700 kg at massa 1.25 gives 560 L, which is refused.
        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if (!flg_gruppoVaso) {
                    if (um.toLowerCase().equals("kg") && massa > 0d || um.toLowerCase().equals("l")) {
                        /* la qta in litri non puo' superare la giacenza del vaso */
                        double fr = giacenza;
                        if (!(qtaL <= fr)) {
                            error = "La Qta inserita non pu\u00f2 essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                            // Returning here leaves the row's stored quantities as they were
                            // before the edit.
                            return;
                        }
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());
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

        // The second unit is written after the entered one. A kg header writes the derived litres.
        // Otherwise the derived kg are written, first rounded up with util.RoundUpCeiling when
        // KG_ROUNDUP is on.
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
     * Commit handler for the litres column of table_1. It uses the same lookup and conversion as
     * scaricoControlloKg, stores the entered litres, and derives kg as litres × massa. Example:
     * 800 L at massa 1.25 gives 1000 kg, which is then rounded up if KG_ROUNDUP is set. The stock
     * limit is checked against the litres.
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
        double massa = 0.0;
        // Without a product code no lookup runs, massa stays 0, and the kg value simply mirrors
        // the litres.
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
        double qtaKg = 0.0;
        double qtaL = 0.0;
        // Because the header decides the direction, a column whose text contains "kg" would treat
        // the value as kg even though this handler is bound to the litres column.
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0.0) {
                if (massa < 99.0) {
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
                if (massa < 99.0) {
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }
        // Editing an existing operation (flag_modifica) skips the stock check, like turning vessel
        // management off or choosing a group vessel.
        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if (!flg_gruppoVaso) {
                    if ((um.toLowerCase().equals("kg") && massa > 0.0) || (um.toLowerCase().equals("l"))) {
                        double fr = giacenza;                         // disponibilita la control giacenze                                             
                        // The comparison is inclusive: entering exactly the vessel's stock is
                        // accepted and empties the vessel. btnAggiungi3 relies on this equality to
                        // offer the vessel as a destination.
                        if (qtaL <= fr) {
                            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                        } else {
                            // MESSAGGIO DI ERRORE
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
        // The derived unit is written last, so after a valid edit both qtaL and qtaKg of the row
        // are consistent.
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
     * Commit handler for the litres column of table_3 (the load side). It converts units like the
     * unload handlers, but its limit is the vessel's residual rather than its stock, and it does
     * not exempt group vessels.
     */
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta d = t.getRowValue();
        d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        // The residual comes from the row. btnAggiungi3 recomputes it for vessels that are also
        // being emptied in table_1.
        double residuo = d.getColumn_residuo();
        String prodotto = d.getColumn_prodotto();
        String sian = "";        
        String categoria = "";
        String um = "";        
        String error = "";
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
        double qtaKg = 0.0;
        double qtaL = 0.0;
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0.0) {
                if (massa < 99.0) {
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
                if (massa < 99.0) {
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }
        // The residual limit applies only to new operations, with vessel management on, and for
        // products measured in litres or in kg with massa > 0.
        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if ((um.toLowerCase().equals("kg") && massa > 0.0) || (um.toLowerCase().equals("l"))) {
                    // The limit is residuo × 100, rounded to 3 decimals. Example: residuo 12.5
                    // allows up to 1250 L, and 1300 L is refused with a toast.
                    double fr = FXMLDocumentController.util.MyMathRound(residuo * 100, 3);
                    if (qtaL <= fr) {
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                    } else {
                        // MESSAGGIO DI ERRORE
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
        // As on the unload side, the entered unit is stored first and the derived unit last, with
        // kg rounded up when KG_ROUNDUP is on.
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
     * Commit handler for the kg column of table_3. It stores the entered kg and derives litres as
     * kg / massa when the unit is kg and 0 < massa < 99. It applies the same residuo × 100 limit
     * to those litres, so 1500 kg at massa 1.25 (1200 L) passes a residual of 12.5.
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
        double qtaKg = 0.0;
        double qtaL = 0.0;
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0.0) {
                if (massa < 99.0) {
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
                if (massa < 99.0) {
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }
        // Skipping the check while editing lets a saved operation be reloaded and saved even if
        // vessel stock has changed since.
        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if ((um.toLowerCase().equals("kg") && massa > 0.0) || (um.toLowerCase().equals("l"))) {
                    // The limit is compared with litres even though the entry is in kg, so the
                    // conversion above must run first.
                    double fr = FXMLDocumentController.util.MyMathRound(residuo * 100, 3);
                    if (qtaL <= fr) {
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                    } else {
                        // MESSAGGIO DI ERRORE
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
    
    @FXML
    void btnEliminaMovimento(ActionEvent event) {
        // Nothing happens without a selected row. After elimina runs, whatever the user answered
        // in its confirmation, the form is reset and the operation list is reloaded from the
        // server.
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                int id_delete = oper.getColumn_id();
                // elimina asks for the PROCEDI confirmation itself. If the user cancels, the
                // following lines still clear the form and reload the list.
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
    
    @FXML
    private void btnInfoAction(ActionEvent event) {
        // Opening the manual runs on a new thread, so the JavaFX thread is not held while the
        // desktop opens the file.
        new Thread(() -> {
        try {
            if (Desktop.isDesktopSupported()) {
                // getPathSO supplies the path separator, giving <working dir>/doc/manuale_cert.pdf
                // on the current system.
                String br = FXMLDocumentController.util.getPathSO();
                String workingDir = System.getProperty("user.dir");
                String pathToSave = workingDir + br + "doc" + br + "manuale_cert.pdf";
                final File myFile = new File(pathToSave);
                Desktop.getDesktop().open(myFile);
            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
        }).start();
    }
 
    @FXML
    void btnNuovaOperazione(ActionEvent event) {
        // Starts a blank new operation: both product fields become editable again, the invio_sian
        // widgets are hidden, the form is reset and the list is reloaded.
        try {
            editText_prodotto1.setEditable(true);
            editText_prodotto2.setEditable(true);
            clearCampi();
            resetta();
            refreshLista();
        } catch (Exception e) {
        }
    }

    @FXML
    void btnRicercaOperazione(ActionEvent event) {
        try {
            // The search dialog is modal. The code reads its result only after showAndWait
            // returns.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Ricerca");
            Scene scene = new Scene((Pane) loader.load());
            // The second entry of checkLayout is the layout name that chooses the stylesheet. An
            // unrecognised name leaves the scene without any of the three themes.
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
            stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/vin/images/search.png")));
            RicercaStampaOperazioneController controller = loader.getController();
            // "SF" restricts the search to operations of this tab's type.
            controller.setOperazione("SF");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            String resultJSON = controller.getResult();
            // An empty result, for example when the dialog is closed without searching, reloads
            // the default list instead of emptying the table.
            if (resultJSON.equals("")) {
                refreshLista();
            } else {
                String r = "";
                // A result starting with "#ERR:" counts as an error here, and any other result is
                // parsed as a JSON array of operations.
                if (!resultJSON.startsWith("#ERR:")) {
                    JSONObject rec;
                    JSONArray arrayJson;
                    lista_operazioni.clear();
                    // Any result that does not start with "#ERR:" is expected to be a JSON array
                    // of operations with id, data_oper, cod_oper, qta, cod_tipo_vino and
                    // progressivo.
                    arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            rec = arrayJson.getJSONObject(i);
                            // Dates arrive as year-month-day and are shown as day-month-year.
                            String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                            lista_operazioni.add(new ColumnTableOperazioniCantina(false, rec.getInt("id"), currentDate, rec.getString("cod_oper"), rec.getDouble("qta"), rec.getString("cod_tipo_vino"), rec.getInt("progressivo")));
                        } catch (JSONException | ParseException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            // A bad record stops the load. The rows added so far stay in
                            // lista_operazioni but are not set on the table, and the form is not
                            // cleared.
                            return;
                        }
                    }
                    table_operazioni.setItems(lista_operazioni);
                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));
                }
            }
            // After a successful search the form is emptied, so no operation remains loaded for
            // editing.
            clearCampi();
            resetta();
        } catch (IOException | JSONException ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    void btnSalvaMovimento(ActionEvent event) {
        try {
            // Any exception from salva is logged rather than shown. salva reports its own
            // validation and server errors through alerts.
            salva();
        } catch (Exception ex) {
           Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    void modificaMovimentazione(ActionEvent event) {
        // Editing needs a selected row. The product fields are locked first, so the products of a
        // loaded operation cannot be retyped.
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {  
            try {
                editText_prodotto1.setEditable(false);
                editText_prodotto2.setEditable(false);
                clearCampi();
                resetta();
                refreshLista();
                // resetta, called just above, sets idRowSelected to 0, so the selected id is
                // stored only afterwards. modifica stores it again after its own reset.
                idRowSelected = oper.getColumn_id();
                modifica(idRowSelected);
            } catch (Exception ex) {
               Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public void refreshLista() throws JSONException {
        // The old list is cleared before the reference is replaced, so the table shows nothing if
        // the reload throws.
        lista_operazioni.clear();
        lista_operazioni = FXMLDocumentController.ricerca.refreshListaOperazioni("SF", (-WBS_SHOW_LISTE_OPERAZIONI));
        table_operazioni.setItems(lista_operazioni);
    }

    
 
@FXML
void btnCheckMexalDoc(ActionEvent event) 
{
    try {
        // Lists the warehouse documents linked to the selected operation. Each line reads "sigla
        // series/number date" with the date in day-month-year order, so series 1, number 45
        // appears as "<sigla> 1/45 <dd-mm-yyyy>".
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper!=null)
        {
                List<String> strSQL = new ArrayList<>();
                List<String> tipoSQL = new ArrayList<>();
                List<Boolean> lastID = new ArrayList<>();
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);

                // lastID carries one false entry for the single SELECT, matching the one entry in
                // tipoSQL.
                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper="+oper.getColumn_id());

                tipoSQL.add("select");

                String strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID,null);
                String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP,GLOBAL_PORT, "dbInteraction#@" + strJson);

                if (!data_select.contains("#ERR:")) 
                {
                   JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                   List<String> stringa = new ArrayList<>();
                   for (int i = 0; i < arrayJson.length(); i++) 
                   {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                // Each line ends with "\n", so after the list's brackets and
                                // commas are stripped the dialog shows one document per line.
                                stringa.add(rec.getString("mx_doc_sigla") +" "+rec.getInt("mx_doc_ser") +"/"+rec.getInt("mx_doc_num") +" "+util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data"))+"\n");
                     
                   }
                   // List.toString wraps the entries in brackets and separates them with commas.
                   // Those characters are removed so that only the lines remain.
                   util.alertWindow(Alert.AlertType.INFORMATION, "INFORMAZIONE", "Documenti collegati su Mexal", stringa.toString().replace("[", "").replace("]", "").replace(",", "").trim());
                }
                else
                {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);  
                }      
        } 
    }
      catch (JSONException | ParseException e) {

                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
            }
}

 //PANEL 1
    
    @FXML
    private void btnAggiungi1(ActionEvent event) 
    {     
        // Adds a source vessel for the product in editText_prodotto1. For products in litres, or
        // in kg with massa > 0, the user picks a vessel. With vessel management on, only vessels
        // with stock > 0 that hold this product are offered. For kg products without massa, one
        // row without a vessel is added, carrying the product's total stock. An empty product adds
        // nothing.
        try {
        HashMap map=util.getParameters();
        // The parameter is read again here into a local variable, which hides the field of the
        // same name for the rest of this method.
        boolean GESTIONE_VASCHE= (boolean) map.get("GESTIONE_VASCHE");       
        FXMLLoader loader;
        Stage stage;
       String prodotto=editText_prodotto1.getText().trim();
        
       
       String sian=ricerca.getSianAnaProdotto(prodotto);
              
       String categoria=ricerca.getCategoriaProdottofromProdotto(prodotto);     
       String um=ricerca.getUMfromCategoriaProdotto(categoria);
       double massa = 0;
       if (!prodotto.equals(""))
       {
         if (!sian.contains("#ERR"))
         {    
             JSONArray ar = jsonUtil.strJsonToJSONArray(sian);
             for (int i = 0; i < ar.length(); i++) 
             {
               JSONObject obj = ar.getJSONObject(i);            
               massa=obj.getDouble("sian_massa_volumica"); 
             } 
         }
         
       // The branch order matches the quantity handlers: only litre products and kg products with
       // massa > 0 are tracked per vessel.
       if (um.toLowerCase().equals("l")||(um.toLowerCase().equals("kg")&&massa>0))
       { 
           loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
           stage = new Stage();
           stage.setMaximized(false);
           stage.setTitle("Vasca");

           Scene scene=null;
           scene = new Scene((Pane) loader.load());

           stage.setScene(scene);

           SearchVasca controller2 =loader.<SearchVasca>getController();

           if (GESTIONE_VASCHE) 
            controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='"+prodotto.replace("'", "''")+"'  GROUP BY codice_vaso ");
           else
            controller2.setSearch(" GROUP BY codice_vaso ","");

           stage.initModality(Modality.APPLICATION_MODAL);
           stage.setResizable(false);
           stage.showAndWait();
                             
           // An empty code means the picker was closed without a choice, and nothing is added.
           String codiceV=controller2.getCodice();
           String descrV=controller2.getDescrizione();
           Double capacitaV=controller2.getCapacita();
           Double residuoV=controller2.getResiduo();
           Double giacenzaV=controller2.getGiacenza();        
           int idV=controller2.getID();

            if (!codiceV.equals(""))
            { 
              // A vessel is counted by codice_vaso. If it is already in table_1, the row is not
              // added again and a toast says so.
              int s=0;
              for(int i=0;i<lista_1.size();i++){
                if(lista_1.get(i).getColumn_codiceVasca().equals(codiceV))
                  s++; 
              }    

              // New rows start with both quantities at 0. The user then types one unit in the
              // table, and the commit handlers fill the other.
              if (s==0){
                lista_1.add(new ColumnTablePoolCompleta(idV,prodotto,"",codiceV,descrV,giacenzaV,residuoV,"","","","",null,util.MyMathRound(0,3),util.MyMathRound(0,3),false,"","",null,null,"","","",0,"","","","","","","","","",capacitaV));   
                table_1.setItems(lista_1); 
              }
                
             else
               toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE"); 
            } 
        }
       else
       {
           // No vessel is involved here, so the stock comes from giacenzaVino. The "litri" of the
           // last returned record is used.
           JSONArray arrayJson = ricerca.giacenzaVino(prodotto,"","");
           Double giacenza=0.0;
           for (int i = 0; i < arrayJson.length(); i++) 
           {
               try {
                   JSONObject rec = arrayJson.getJSONObject(i);
                   giacenza=rec.getDouble("litri");
               }
               catch (JSONException ex) {
                   util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.toString());
               }
           }
           // Row id 0 and an empty vessel code mark this row as a product without a vessel.
           lista_1.add(new ColumnTablePoolCompleta(0,prodotto,"","","",giacenza,0.0,"","","","",null,util.MyMathRound(0,3),util.MyMathRound(0,3),false,"","",null,null,"","","",0,"","","","","","","","","",0));
           table_1.setItems(lista_1);
       }
       }
    } 
          
          catch (IOException | URISyntaxException | JSONException ex) {
              util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.toString());
          }
    }

    
 //PANEL 1  
    @FXML
private void btnDelete1(ActionEvent event) throws IOException 
{
      // getSelectedIndex returns -1 when no row is selected, and then nothing is removed.
      int idriga=table_1.getSelectionModel().getSelectedIndex();
         
        if (idriga!=-1)
        {
          lista_1.remove(idriga);
          table_1.setItems(lista_1);
          table_1.refresh();
       }
}

//PANEL 3

  @FXML
private void btnAggiungi3(ActionEvent event) throws IOException {
 
        FXMLLoader loader;
        Stage stage;
        try {
            // Adds a load row to table_3. The user picks a product from a list limited by the
            // physical state and category filter below. Then, for vessel-tracked products, the
            // user picks the destination vessel.
            loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Prodotto");

            Scene scene=null;
            scene = new Scene((Pane) loader.load());

            stage.setScene(scene);

            SearchProdottoPool controller =loader.<SearchProdottoPool>getController();
        
  
           HashMap lis=util.getParameters();        
           boolean GESTIONE_VASCHE= (boolean) lis.get("GESTIONE_VASCHE");   
           
           // The second argument narrows the product search to physical state 1 and the listed
           // sian_cat_prodotto values, including the range 21 to 31.
           controller.setSearch("", " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1)"+
           " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=5)"+
           " OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8)"+
           " OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=12) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=13)"+
           " OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=14) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41)"+
           " OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=42)"+
           " OR ((CAST(a.sian_cat_prodotto AS UNSIGNED)>=21) AND (CAST(a.sian_cat_prodotto AS UNSIGNED)<=31)))" ,"");
           
           stage.initModality(Modality.APPLICATION_MODAL);
           stage.setResizable(false);
           stage.showAndWait();
           
           String codice=controller.getCodice(); 
           String descr = controller.getDesString();
           controller.getAttoCert();
           controller.getAnno();
           controller.getCapacita();
           String id=controller.getID();//id
         
           stage.close();
           
           
           // The picker returns an empty code when the user closes it without choosing.
           if (codice.equals(""))
            return;
          
            double massa = 0;
             
             String prodotto=codice;
             String stato_fisico = "";
             // The product lookup supplies massa and stato fisico. A reply containing "#ERR" adds
             // nothing.
             String ret=ricerca.getSianAnaProdotto(prodotto);
             ricerca.getMXProdottoFromProdotto(prodotto).replace("null","");            
              
             String categoria=ricerca.getCategoriaProdottofromProdotto(prodotto);
             String um=ricerca.getUMfromCategoriaProdotto(categoria);
            
             if(!ret.contains("#ERR"))
             {
                 JSONArray ar = jsonUtil.strJsonToJSONArray(ret);
                 for (int j = 0; j < ar.length(); j++) 
                 {
                   JSONObject obj = ar.getJSONObject(j);            
                    massa=obj.getDouble("sian_massa_volumica");
                    stato_fisico=obj.getString("sian_cod_stato_fisico");
                 } 
             
                 
                 String codiceC="",descrC="";
                 Double capacitaC=0.0;
                 Double giacenzaC=0.0;
                 
                 // Litre products, and kg products with massa > 0, go to a vessel. Kg products
                 // with massa 0 get a row without a vessel. Any other case adds nothing.
                 if ((massa>0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l"))
                 {
                   // vessels of table 1 that are being emptied completely
                   List<Integer> id_vasca = new ArrayList<Integer>();
                   // A table_1 row whose qtaL equals its stock empties that vessel completely, so
                   // the vessel's id is collected and offered as a destination. Example: stock 300
                   // and qtaL 300 is collected, while stock 300 and qtaL 200 is not.
                   for (int i=0;i<lista_1.size();i++)
                   {
                     double val  = lista_1.get(i).getColumn_giacenza();
                     double val2 = lista_1.get(i).getColumn_qtaL();
                     if (val==val2)
                     id_vasca.add(lista_1.get(i).getColumn_id());
                   }

                   loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                   stage = new Stage();
                   stage.setMaximized(false);
                   stage.setTitle("Vasca");

                   scene=null;
                   scene = new Scene((Pane) loader.load());

                   stage.setScene(scene);

                   SearchVasca controller2 =loader.<SearchVasca>getController();

                   if (GESTIONE_VASCHE)  {
                       String src=" WHERE giacenza=0 ";
                       // With two emptied vessels, 12 and 15, the first search string becomes "
                       // WHERE giacenza=0  OR id=12  OR id=15 ".
                       for (int i=0;i<id_vasca.size();i++)
                         src+=" OR id="+id_vasca.get(i)+" ";
                   // The second search string offers vessels with residual > 0 that already hold
                   // this product and are not group vessels, together with any group vessel that
                   // has residual > 0.
                   controller2.setSearch(src, " WHERE ((residuo>0 AND a.cod_tipo_vino='"+prodotto.replace("'", "''")+"' AND  a.flg_gruppo=0) OR " +
                           "(residuo>0 AND a.flg_gruppo=1)) GROUP BY codice_vaso ");
                   }
                   else
                   controller2.setSearch(" GROUP BY codice_vaso ","");

                   stage.initModality(Modality.APPLICATION_MODAL);
                   stage.setResizable(false);
                   stage.showAndWait();

                   String codiceV=controller2.getCodice();
                   String descrV=controller2.getDescrizione();
                   double capacitaV=controller2.getCapacita();
                   double residuoV=controller2.getResiduo();
                   double giacenzaV=controller2.getGiacenza();
                   controller2.getID();
                   if (!codiceV.equals(""))
                   {  

                       int idV=controller2.getID();

                       if (!codiceV.equals("")){ 
                           // Duplicates are detected by codice_vaso in table_3. A vessel already
                           // listed there triggers a toast and is not added again.
                           int s=0;
                           for(int i=0;i<lista_3.size();i++){
                               if(lista_3.get(i).getColumn_codiceVasca().equals(codiceV))
                                   s++; 
                           }    

                           if (s==0){
                               // If the chosen vessel is also being emptied in table_1, its stock
                               // and residual are recomputed as they will be after the unload. The
                               // vessel's capacity is read again, because the values returned by
                               // the picker do not include this operation's unload.
                               for(int i=0;i<lista_1.size();i++){
                                   if(lista_1.get(i).getColumn_codiceVasca().equals(codiceV))
                                   { 
                                       double capacitaw=ricerca.getCapacitaVasca(lista_1.get(i).getColumn_id());
                                       // Example: capacity 10, stock 500 and unload 200 give stock
                                       // 300. The capacity × 100 is 1000, and the residual is
                                       // (1000 − 300) / 100 = 7.0.
                                       giacenzaV=lista_1.get(i).getColumn_giacenza()-lista_1.get(i).getColumn_qtaL();
                                       capacitaw=capacitaw*100;
                                       residuoV=capacitaw-giacenzaV;
                                       residuoV=util.MyMathRound(residuoV/100,3);
                                   }
                               } 

                               // The row starts with zero quantities. caricoControlloL and
                               // caricoControlloKg will check entries against the residual stored
                               // here.
                               lista_3.add(new ColumnTablePoolCompleta(idV,prodotto,descr,codiceV,descrV,giacenzaV,residuoV,"","","","",null,util.MyMathRound(0,3),util.MyMathRound(0,3),false,"","",null,null,"","","",0,"","","","","","","","","",capacitaV));   

                                table_3.setItems(lista_3);
                           }
                           else
                             toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                       } 
                   }

                     
                 }
                 else if (um.toLowerCase().equals("kg") && massa==0)
                 {
                   
                   JSONArray ar1 = ricerca.giacenzaVino(prodotto,"","");   
                   double giacenza_back=0;
                    for (int j = 0; j < ar1.length(); j++) 
                    {
                        JSONObject obj = ar1.getJSONObject(j);
                        giacenza_back=obj.getDouble("litri");
                        giacenza_back=util.MyMathRound(giacenza_back,3);
                    }    
                   
                   giacenzaC=giacenza_back;
                   // The picker's ID string becomes the row id through Integer.parseInt. The
                   // residual slot receives capacitaC, which is 0, because this row has no vessel.
                   lista_3.add(new ColumnTablePoolCompleta(Integer.parseInt(id),codice,descr,codiceC,descrC,giacenzaC,capacitaC,"","","","",null,0.0,0.0,false,"","",null,null,"","","",0,"","","","","","","","","",0));
                   table_3.setItems(lista_3);
                 }
           }
        } 
 
          
        catch (IOException | URISyntaxException | JSONException ex) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.getMessage());
        }               
    }
     
     
      @FXML
private void btnDelete3(ActionEvent event) throws IOException 
{

   
    // With no selection, the index is -1 and nothing is removed.
    int idriga=table_3.getSelectionModel().getSelectedIndex();
         
        if (idriga!=-1)
        {
          lista_3.remove(idriga);
          table_3.setItems(lista_3);
          table_3.refresh();
       }
}
    

    private void riempiComboBoxEnteCertificatore() throws JSONException
    {
        // The list object is reused, so combo cells created in initialize see the refill. The
        // leading null gives them an empty choice.
        lista_ente.clear();
        
        lista_ente.add(null);

        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();

        lastID.add(false);
        tipoSQL.add("select");
        // Only bodies of the current company and sub-company are loaded.
        strSQL.add("SELECT id,descrizione FROM ente_certificatore WHERE azienda='"+GLOBAL_AZIENDA+"' AND sotto_az='"+GLOBAL_SOTTOAZZ+"' ");
        String str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);

        String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP,GLOBAL_PORT, "dbInteraction#@" + str);

        // On a server error, the list keeps only its null entry. On a bad record, it keeps the
        // entries added before that record.
        if (!data_select.contains("#ERR:")) 
        {
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) 
            {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    // The numeric id is stored as a string code, and the description is the text
                    // that is shown.
                    lista_ente.add(new CodiceDescrizione(rec.getInt("id")+"",rec.getString("descrizione")));

                } 
                catch (JSONException ex) 
                {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.toString());
                    return; 
                }
            }

        }
        else
        {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            return;   
        }

    }


		   /**
		    * Runs once after the FXML fields are injected. It reads the parameters first, because
		    * the column visibility and the vessel checks depend on GESTIONE_VASCHE. It then loads
		    * the certifying bodies before building the combo cells, binds the columns, resets the
		    * form, loads the list, installs the editors and adds the product field listeners.
		    */
		   @Override
		   public void initialize(URL url, ResourceBundle rb) 
		   {
           try {
        	   Utility util = FXMLDocumentController.util;
        	   util.addTextLimiter(note, 250);
        	   HashMap lis=FXMLDocumentController.util.getParameters();
        	  
        	   // The three parameters are cast directly. The map must hold a Boolean for
        	   // GESTIONE_VASCHE and KG_ROUNDUP and an Integer for WBS_SHOW_LISTE_OPERAZIONI.
        	   GESTIONE_VASCHE=((Boolean)lis.get("GESTIONE_VASCHE"));
        	   KG_ROUNDUP=((Boolean)lis.get("KG_ROUNDUP"));
      		    WBS_SHOW_LISTE_OPERAZIONI=((Integer)lis.get("WBS_SHOW_LISTE_OPERAZIONI"));
          
           	 // It is filled before the ComboBoxCell factory below is created, so the first cells
           	 // already show the bodies.
           	 riempiComboBoxEnteCertificatore();
           	 
      		    // PropertyValueFactory finds values by property name, so each string must match a
      		    // property of the row classes.
      		    checked. setCellValueFactory(new PropertyValueFactory("checked")); 
   	   		    column_id.setCellValueFactory(new PropertyValueFactory("column_id"));
   	   		    column_data.setCellValueFactory(new PropertyValueFactory("column_data"));
   	   		  column_operazione.setCellValueFactory(new PropertyValueFactory("column_operazione"));
   	   		column_codicetipovino.setCellValueFactory(new PropertyValueFactory("column_codicetipovino"));
   	   		column_qta.setCellValueFactory(new PropertyValueFactory("column_qta"));
   	   		column_progressivo.setCellValueFactory(new PropertyValueFactory("column_progressivo"));
   	   		
   	   		// Each row of the operations table gets a check box cell.
   	   		checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
   	   			@Override
   	   			public TableCell<ColumnTableOperazioniCantina, Boolean> call(TableColumn<ColumnTableOperazioniCantina, Boolean> p) {
   	   				return new CheckBoxTableCell<>();
   	   			}
   	   		});
   	   		    
        	 	 // Both pool tables share the row class ColumnTablePoolCompleta. table_1 shows the
        	 	 // vessel code and description, while table_3 shows product, vessel and
        	 	 // certification data.
        	 	 column_id1.setCellValueFactory(new PropertyValueFactory("column_id"));
                 column_descrizione1.setCellValueFactory(new PropertyValueFactory("column_descrVasca"));
                 column_codice1.setCellValueFactory(new PropertyValueFactory("column_codiceVasca"));
                 column_giacenza1.setCellValueFactory(new PropertyValueFactory("column_giacenza"));
                 column_residuo1.setCellValueFactory(new PropertyValueFactory("column_residuo"));
                 column_qtaL1.setCellValueFactory(new PropertyValueFactory("column_qtaL"));
                 column_qtaKg1.setCellValueFactory(new PropertyValueFactory("column_qtaKg"));
                 column_invio1.setCellValueFactory(new PropertyValueFactory("column_invio"));
                 column_capacita1.setCellValueFactory(new PropertyValueFactory("column_capacita"));
                 
                 column_capacita3.setCellValueFactory(new PropertyValueFactory("column_capacita"));
              	 column_prodotto3.setCellValueFactory(new PropertyValueFactory("column_prodotto"));
              	 column_prodottodescr3.setCellValueFactory(new PropertyValueFactory("column_prodottodescr"));
              	 column_vasca3.setCellValueFactory(new PropertyValueFactory("column_codiceVasca"));
              	 column_percigp3.setCellValueFactory(new PropertyValueFactory("column_percigp"));
              	 column_id3.setCellValueFactory(new PropertyValueFactory("column_id"));
              	 column_percigp3.setCellValueFactory(new PropertyValueFactory("column_percigp"));
               	 column_giacenza3.setCellValueFactory(new PropertyValueFactory("column_giacenza"));
               	 column_residuo3.setCellValueFactory(new PropertyValueFactory("column_residuo"));
                 column_qtaL3.setCellValueFactory(new PropertyValueFactory("column_qtaL"));
                 column_qtaKg3.setCellValueFactory(new PropertyValueFactory("column_qtaKg"));
              	 column_invio3.setCellValueFactory(new PropertyValueFactory("column_invio"));
              	 column_dataido3.setCellValueFactory(new PropertyValueFactory("column_dataido"));
              	 column_numprot3.setCellValueFactory(new PropertyValueFactory("column_numprot"));
              	 column_entecert3.setCellValueFactory(new PropertyValueFactory("column_entecert"));
                 
           	   // Without vessel management, stock and residual are not maintained, so their
           	   // columns are hidden in both tables.
           	   if (GESTIONE_VASCHE==false)
           	   {
           		column_giacenza1.setVisible(false);
           		column_giacenza3.setVisible(false);
           		column_residuo1.setVisible(false);
           		column_residuo3.setVisible(false);
           	   }
           	   
        	   editText_prodotto1.setEditable(true);
        	   editText_prodotto2.setEditable(true);
           	   
           	   // The form is cleared before the list loads, and flag_modifica is set explicitly,
           	   // so the tab opens in new-operation mode.
           	   clearCampi();
           	   refreshLista();
           	   flag_modifica=false;
        	   resetta();
          
          // Every certifying body cell wraps the same lista_ente object.
          Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> cellEnti = 
                  new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() 
                  {
                      @Override
                      public TableCell call(TableColumn p) 
                      {
                          return new ComboBoxCell(lista_ente);
                      }
                  };
      					
           	Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> cellString = 
                  new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() 
                  {
                      @Override
                      public TableCell call(TableColumn p) 
                      {
                          return new EditingCellStringDocumenti();
                      }
                  };
          					
           Callback<TableColumn<ColumnTablePoolCompleta, Date>, TableCell<ColumnTablePoolCompleta, Date>> cellDate = 
                  new Callback<TableColumn<ColumnTablePoolCompleta, Date>, TableCell<ColumnTablePoolCompleta, Date>>() 
                  {
                      @Override
                      public TableCell call(TableColumn p) 
                      {
                          return new DatePickerCell();
                      }
                  };
      					
      	Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> invioflag = 
      			new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
      		@Override
      		public TableCell<ColumnTablePoolCompleta, Boolean> call(TableColumn<ColumnTablePoolCompleta, Boolean> p) {
      			return new EditingCellBoolean();
      		}
      	};        
     
           // scarico cells serve the table_1 quantity columns and carico cells the table_3 ones.
           // The limit checks run in the commit handlers.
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
         
                   Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> cellDouble = 
                           new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                               @Override
                               public TableCell call(TableColumn p) {
                                   return new EditingCellDoubleString();
                               }
                           };
           
           					// The protocol number is written into the row as typed, with no check.
           					column_numprot3.setCellFactory(cellString);
            				column_numprot3.setOnEditCommit(
                                  new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                                      @Override
                                      public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                                          t.getTableView().getItems().get(
                                                  t.getTablePosition().getRow())
                                                  .setColumn_numprot(t.getNewValue());
                                      }
                                  }
                          );
            				
					// A body chosen in the cell is stored as a CodiceDescrizione. insert_update
					// later saves its description as ente_cert.
					column_entecert3.setCellFactory(cellEnti);
		        	 	column_entecert3.setOnEditCommit(
		                          new EventHandler<CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
		                              @Override
		                              public void handle(CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione> t) {
		                                  t.getTableView().getItems().get(
		                                          t.getTablePosition().getRow())
		                                          .setColumn_entecert(t.getNewValue());
		                              }
		                          }
		                  );
					
					// The date cell stores a java.util.Date, which insert_update formats as
					// yyyy-MM-dd.
					column_dataido3.setCellFactory(cellDate);
      	        	 	column_dataido3.setOnEditCommit(
                          new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Date>>() {
                              @Override
                              public void handle(CellEditEvent<ColumnTablePoolCompleta, Date> t) {
                                  t.getTableView().getItems().get(
                                          t.getTablePosition().getRow())
                                          .setColumn_dataido(t.getNewValue());
                              }
                          }
                  );
      					
            // The flag becomes flg_invio on each vessel movement written by insert_update.
            column_invio1.setCellFactory(invioflag);
        	 	column_invio1.setOnEditCommit(
                          new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                              @Override
                              public void handle(CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                                  t.getTableView().getItems().get(
                                          t.getTablePosition().getRow())
                                          .setColumn_invio(t.getNewValue());
                              }
                          }
                  );
      					
            	// Every edit of a table_1 quantity goes through the scarico handlers, which may
            	// refuse it. Exceptions raised there are caught inside the handler.
            	column_qtaKg1.setCellFactory(scarico);
        			column_qtaKg1.setOnEditCommit(
                            new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                                @Override
                                public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                                   
                               	 try
                               	 {
                               		 scaricoControlloKg(t);
                               	 }
                               	 catch(Exception e)
                               	 {
                               		 
                               	 }
                                }
                            }
                    );
        	
        	column_qtaL1.setCellFactory(scarico);
			column_qtaL1.setOnEditCommit(
                    new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                       	 try{
                       		scaricoControlloL(t);
                      	 }
                      	 catch(Exception e)
                      	 {
                      		 
                      	 }
                        }
                    }
            );
					
			column_invio3.setCellFactory(invioflag);
        	 	column_invio3.setOnEditCommit(
                          new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                              @Override
                              public void handle(CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                                  t.getTableView().getItems().get(
                                          t.getTablePosition().getRow())
                                          .setColumn_invio(t.getNewValue());
                              }
                          }
                  );

			// table_3 quantities go through the carico handlers, which check against the residual
			// rather than the stock.
			column_qtaKg3.setCellFactory(carico);
			column_qtaKg3.setOnEditCommit(
                    new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                       	 try
                       	 {
                       		 caricoControlloKg(t);
                       	 }
                       	 catch(Exception e)
                       	 {
                       		 
                       	 }
                        }
                    }
            );
			
			column_qtaL3.setCellFactory(carico);
			column_qtaL3.setOnEditCommit(
                    new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                       	 try
                       	 {
                       		 caricoControlloL(t);
                       	 }
                       	 catch(Exception e)
                       	 {
                       		 
                       	 }
                        }
                    }
            );
			
			// The percentage column edits a String and stores it through setColumn_percigp, the
			// same property that it displays.
			column_percigp3.setCellFactory(cellDouble);
			column_percigp3.setOnEditCommit(
                    new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                        @Override
                        public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                            t.getTableView().getItems().get(
                                    t.getTablePosition().getRow())
                                    .setColumn_percigp(t.getNewValue());
                        }
                    }
            );
			
			// Today's date is the default until modifica loads a stored one.
			dtp_dataoper.setValue(LocalDate.now());
						   
           util.addTextLimiter(note, 250);
         	// The listeners react only to the first typed character, which opens the product
         	// picker. See cercaProdottoPrimo and cercaProdottoSecondo.
         	editText_prodotto1.textProperty().addListener((observable, oldValue, newValue) -> {
			    cercaProdottoPrimo(observable, oldValue, newValue);
			});
			
        	editText_prodotto2.textProperty().addListener((observable, oldValue, newValue) -> {
			    cercaProdottoSecondo(observable, oldValue, newValue);
			});
        	
        	// Both tables are bound to their lists here. The add and delete handlers set them
        	// again after each change.
        	table_1.setItems(lista_1);
           	table_3.setItems(lista_3);
        	
		} catch (IOException | URISyntaxException | JSONException ex) {
			
			FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",ex.getMessage());
			
		}
		   }
		   
		   public void riempiComboBoxCertificazione(String prodotto) throws JSONException
			  {
				  String res= FXMLDocumentController.ricerca.idoneitaAnagGiacenza(prodotto);
		   		    items.clear();
		   	    
		   		      if (!res.contains("#ERR:"))
		               {
			   	    	// Replies containing "[|null|]" or "[]" leave the list empty with no
			   	    	// alert.
			   	    	if (!res.contains("[|null|]") && !res.contains("[]"))
		                  {
			   	    	     res=res.replace("null","").replace("[","").replace("]","");
		                     
		                     String[] row  = res.split(",");
		                     for (int i=0;i< row.length; i++)
		                     {
		                    	// each entry holds three fields separated by "#@"
			                    String[] rowinrow= row[i].split("\\#@", -1);
								// Splitting with limit -1 keeps trailing empty fields, so
								// "N1#@D1#@" still gives three fields. Entries with another number
								// of fields are skipped.
								if (rowinrow.length==3)
		                    	 items.add(new CertificazioneComboBox(rowinrow[0].trim(),rowinrow[1].trim(),rowinrow[2].trim()));
		                     }
		                  }	
		               }
		   		      else
		   		      {
		   		    	FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",res);
		   		      }
		   	    	
		   	    	// The combo is rebound even when the list stayed empty, which removes any
		   	    	// earlier choices.
		   	    	cmbx_certificazione1.setItems(items);
			  }
		   
		   public void clearCampi() {
		   	    	check_idSian.setVisible(false);
		   	    	label_Sian.setVisible(false);
		   	    	
		   	    	// The text is reset to "0" rather than cleared, because insert_update parses
		   	    	// it as an integer.
		   	    	check_idSian.setText("0");
		   	    	check_idSian.setSelected(false);
		   	}


    /**
     * The save runs in this order: read the form and sum the quantities, validate, ask for
     * confirmation on a date change while editing, check the server status, create the unload and
     * then the load document, and finally call insert_update. Each failed step shows an alert and
     * returns. Documents already created are deleted when a later step fails.
     */
    public void salva() throws ParseException {

        try {

            // This is reset on every save, so a confirmation given in an earlier save does not
            // carry over.
            controlIfChangeDate = false;


            String prodotto1 = "", prodotto2 = "", prodotto3 = "", prodotto4 = "", prodotto5 = "", titoloalcoltot1 = "", titoloalcolpot1 = "", titoloalcoltot2 = "", titoloalcoltot3 = "", titoloalcoltot4 = "", titoloalcoltot5 = "", titoloalcolpot2 = "", titoloalcolpot3 = "", titoloalcolpot4 = "", titoloalcolpot5 = "", titoloalcoleff5 = "", perc_igp1 = "", perc_igp2 = "", perc_igp5 = "", perc_igp3 = "", ente_cert1 = "", num_prot1 = "", data_ido1 = "", ente_cert3 = "", num_prot3 = "", data_ido3 = "", note_ = "", data_operazione = "", temp_double = "";
            double qtaL1 = 0, qtaKg1 = 0, qtaL2 = 0, qtaKg2 = 0, qtaL3 = 0, qtaKg3 = 0, qtaL4 = 0, qtaKg4 = 0, qtaL5 = 0, qtaKg5 = 0;
            String tenore_zucchero1 = "", tenore_zucchero3 = "", tenore_zucchero5 = "", esonero_deroga = "", num_doc_giust = "", data_doc_giust = "";
            prodotto1 = editText_prodotto1.getText().trim();


            prodotto2 = editText_prodotto2.getText().trim();
            note_ = note.getText().trim();


            // Without a date, data_operazione stays empty and is passed on as "".
            LocalDate fty = dtp_dataoper.getValue();
            if (fty != null) {
                data_operazione = fty.toString();


            }

            perc_igp1 = editText_percigp1.getText().trim();
            // The unload totals are the sums over the vessel rows. Example: rows of 200 L and 150
            // L give qtaL1 = 350.
            for (int i = 0; i < lista_1.size(); i++) {

                qtaKg1 += lista_1.get(i).getColumn_qtaKg();
                qtaL1 += lista_1.get(i).getColumn_qtaL();
            }

            String er = editText_qta2.getText().trim();
            if (!er.equals("")) {

                // A non-numeric quantity throws NumberFormatException, which salva does not catch.
                // btnSalvaMovimento logs it, and no document is created.
                qtaKg2 = Double.parseDouble(er);
                qtaL2 = qtaKg2;


            }
            for (int i = 0; i < lista_3.size(); i++) {

                qtaKg3 += lista_3.get(i).getColumn_qtaKg();
                qtaL3 += lista_3.get(i).getColumn_qtaL();

            }


            // The three fields of the chosen certification become protocol number, certifying body
            // and date. With no choice, all three stay empty.
            CertificazioneComboBox crt = cmbx_certificazione1.getSelectionModel().getSelectedItem();
            if (crt != null) {
                num_prot1 = crt.getCodice();
                ente_cert1 = crt.getEntecert();
                data_ido1 = crt.getDescrizione();
            }


            // Validation messages are stored in order, with count as the next free slot. The check
            // at the end looks only at slot 0.
            String[] campi_vuoti = new String[30];
            int count = 0;
            //controlli bloccanti

            if (prodotto1.equals("")) {
                campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante";
                count++;
            } else

            {
                // The unloaded product must have stato fisico, atto/certificato, classificazione
                // and pratiche enologiche in its product record. Each empty field adds a blocking
                // message.
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                String atto_cert = "", classificazione = "", codice_zona_viticola = "", pratica_enologica = "", stato_fisico = "";
                for (int j = 0; j < arr.length(); j++) {
                    JSONObject obj = arr.getJSONObject(j);
                    atto_cert = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                    codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }


                if (stato_fisico.equals("")) {
                    campi_vuoti[count] = "(Prodotto scarico) Stato Fisico Campo bloccante";
                    count++;
                }
                if (atto_cert.equals("")) {
                    campi_vuoti[count] = "(Prodotto scarico) Atto/Certificato Campo bloccante";
                    count++;
                }
                if (classificazione.equals("")) {
                    campi_vuoti[count] = "(Prodotto scarico) Classificazione Campo bloccante";
                    count++;
                }

                if (stato_fisico.equals("")) {
                    campi_vuoti[count] = "(Prodotto scarico) Stato Fisico Campo bloccante";
                    count++;
                }

                if (pratica_enologica.equals("")) {
                    campi_vuoti[count] = "(Prodotto scarico) Pratica Enologica Campo bloccante";
                    count++;
                }
            }

            // Every loaded product in table_3 is checked for atto/certificato, classificazione and
            // stato fisico.
            for (int i = 0; i < table_3.getItems().size(); i++) {

                String prod = table_3.getItems().get(i).getColumn_prodotto();


                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prod);
                JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                String atto_cert = "", classificazione = "", codice_zona_viticola = "", pratica_enologica = "", stato_fisico = "";
                for (int j = 0; j < arr.length(); j++) {
                    JSONObject obj = arr.getJSONObject(j);
                    atto_cert = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                    codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }


                if (atto_cert.equals("")) {
                    campi_vuoti[count] = "(Prodotto carico) Atto/Certificato Campo bloccante";
                    count++;
                }
                if (classificazione.equals("")) {
                    campi_vuoti[count] = "(Prodotto carico) Classificazione Campo bloccante";
                    count++;
                }

                if (stato_fisico.equals("")) {
                    campi_vuoti[count] = "(Prodotto carico) Stato Fisico Campo bloccante";
                    count++;
                }

            }


            // The second product needs only a classification.
            if (!prodotto2.equals("")) {


                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
                JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                String atto_cert = "", classificazione = "", codice_zona_viticola = "", pratica_enologica = "", stato_fisico = "";
                for (int j = 0; j < arr.length(); j++) {
                    JSONObject obj = arr.getJSONObject(j);
                    atto_cert = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                    codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
                if (classificazione.equals("")) {
                    campi_vuoti[count] = "(Prodotto carico Fecce) Classificazione Campo bloccante";
                    count++;
                }
            }


            // The parameters are read with toString and casts. salva needs the MEXAL_PRODUZIONE
            // value to choose between the two document branches.
            HashMap lis = FXMLDocumentController.util.getParameters();
            String collegamento_mexal = lis.get("MEXAL_COLLEGAMENTO").toString();
            String collegamento_mexal_conferimenti = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
            String collegamento_mexal_produzione = lis.get("MEXAL_PRODUZIONE").toString();
            boolean vasche_attive = (Boolean) lis.get("GESTIONE_VASCHE");
            String resulT = "";


            //in modifica, se il progressivo non è confermato e la data operazione è cambiata,
            //l'utente deve confermare la perdita del progressivo
            if (flag_modifica==true) {
                // While editing, an unchecked invio_sian box together with a changed date asks for
                // the password PROCEDI. Typing it sets controlIfChangeDate. A cancel or any other
                // text still continues the save, with the flag left false.
                boolean trap = check_idSian.isSelected();
                boolean dater = FXMLDocumentController.util.checkIFSameDate(idRowSelected, data_operazione);
                if (trap == false && dater == false) {
                    TextInputDialog dialogim = new TextInputDialog("");
                    dialogim.setTitle("SICUREZZA");
                    String xy = "";
                    dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                    dialogim.setContentText("Password (PROCEDI):");
                    Optional<String> resultim = dialogim.showAndWait();
                    if (resultim.isPresent()) {
                        xy = resultim.get();
                        if (xy.trim().trim().equals("PROCEDI")) {
                            controlIfChangeDate = true;
                        }
                    }
                }

            }

            // If any message was stored, all of them are shown, one per line, and the save stops
            // before any remote change.
            if (campi_vuoti[0] != null) {
                StringBuilder builder = new StringBuilder();
                for (String s : campi_vuoti) {
                    if (s != null) {
                        builder.append(s + "\r\n");
                        continue;
                    }

                }
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
                return;
            }


            String ret = "";
            resulT = "";
            // A fresh list, so rollbacks in this save touch only documents created here.
            docsMX = new ArrayList<>();
            List<String> prodotto = new ArrayList<>();
            List<Double> qta = new ArrayList<>();
            List<String> lotto = new ArrayList<>();
            List<Double> lotto_qta = new ArrayList<>();


            // The server must answer exactly "STARTED" to this status request, otherwise no
            // document is created.
            String shakeron = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER#@STATUS");
            if (!(shakeron.equals("STARTED"))) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
                return;
            }


            // Both branches create the unload document first and then the load document, each
            // through SLCLCreate, and add each returned reference to docsMX.
            if (Boolean.parseBoolean(collegamento_mexal_produzione) == true) {


                String stato_fisico = "";
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                double massa = 0, volume_nominale = 0;
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                }


                // The reply is an integer as text. A value above 0 means the product is linked and
                // goes into the document. A reply containing "#ERR:" stops the save.
                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto1);
                if(resulT.contains("#ERR:")){
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                    return;
                }
                int collegato = Integer.parseInt(resulT);

                if (collegato > 0) {
                    // && binds tighter than ||, so this reads (0 < massa < 99 and unit kg) or unit
                    // litres, and such products are documented in litres. Kg products with massa 0
                    // or 99 and above use kg. Other units are left out.
                    if (massa > 0 && massa < 99 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                        prodotto.add(prodotto1);
                        qta.add(qtaL1);
                        lotto.add("");
                        lotto_qta.add(0d);

                    } else if ((massa == 0 || massa >= 99) && um.toLowerCase().equals("kg")) {
                        prodotto.add(prodotto1);
                        qta.add(qtaKg1);
                        lotto.add("");
                        lotto_qta.add(0d);
                    }
                }


                if (prodotto.size() > 0) {
                    // "SL"/"SCA" create the unload document for this operation type. The reply is
                    // either a pipe-separated reference or a text containing "#ERR".
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "SFEC", lotto, lotto_qta,idRowSelected);
                    if (ret.contains("#ERR")) {

                        // At this first step docsMX is still empty, so this loop deletes nothing.
                        // The same loop after the load document removes the unload document.
                        for (int i = 0; i < docsMX.size(); i++) {
                            String[] si = new String[1];
                            int[] se = new int[1];
                            int[] nu = new int[1];
                            String[] da = new String[1];
                            String[] cl = new String[1];

                            // A reference "<sigla>|1.0|45.0|YYYYMMDD|..." gives series 1, number
                            // 45 and a date rebuilt as YYYY-MM-DD.
                            String[] h = docsMX.get(i).toString().split("\\|");
                            si[0] =h[0];
                            se[0] =(int)Math.floor(Double.parseDouble(h[1]));
                            nu[0] =(int)Math.floor(Double.parseDouble(h[2]));
                            String anno = h[3].substring(0, 4);
                            String mese = h[3].substring(4, 6);
                            String gg = h[3].substring(6, 8);
                            da[0] =anno+"-"+mese+"-"+gg;
                            cl[0] ="";

                            FXMLDocumentController.sk1Comm.deleteDocMexal(si,se,nu,da,cl);
                        }

                        // An error mentioning "Documento" gets an extra instruction to close the
                        // open document and confirm again.
                        if(ret.contains("Documento")){
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
                                    ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                            return;
                        }
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                        return;

                    }
                    else
                    {
                        docsMX.add(ret);
                    }


                }


                // The lists are emptied so that the load document holds only loaded products.
                prodotto.clear();
                qta.clear();
                lotto.clear();
                lotto_qta.clear();
                //carico
                for (int i = 0; i < lista_3.size(); i++) {
                    prodotto3 = lista_3.get(i).getColumn_prodotto();
                    stato_fisico = "";
                    categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
                    um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
                    ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    massa = 0;
                    volume_nominale = 0;
                    for (int j = 0; j < ar.length(); j++) {
                        JSONObject obj = ar.getJSONObject(j);
                        stato_fisico = obj.getString("sian_cod_stato_fisico");
                        massa = obj.getDouble("sian_massa_volumica");
                        volume_nominale = obj.getDouble("sian_volume_nominale");
                    }


                    resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto3);
                    if(resulT.contains("#ERR:")){
                        // A failed check here deletes the unload document already created in this
                        // save.
                        eliminaDocsMX();
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                        return;
                    }

                    int collegato1 = Integer.parseInt(resulT);
                    if (collegato1 > 0) {
                        String val = "";
                        // Rows of vessel-tracked products send their litres, and all other rows
                        // send their kg.
                        if (massa > 0 && massa < 99 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                            prodotto.add(lista_3.get(i).getColumn_prodotto());
                            qta.add(lista_3.get(i).getColumn_qtaL());
                            lotto.add("");
                            lotto_qta.add(0d);
                        } else {
                            prodotto.add(lista_3.get(i).getColumn_prodotto());
                            qta.add(lista_3.get(i).getColumn_qtaKg());
                            lotto.add("");
                            lotto_qta.add(0d);
                        }

                    }


                }


                if (!prodotto2.equals("")) {


                    resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto2);
                    if(resulT.contains("#ERR:")){
                        eliminaDocsMX();
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                        return;
                    }
                    int collegato1 = Integer.parseInt(resulT);
                    if (collegato1 > 0) {
                        prodotto.add(prodotto2);
                        // The second product is always sent with the single quantity from
                        // editText_qta2.
                        qta.add(qtaKg2);
                        lotto.add("");
                        lotto_qta.add(0d);
                    }

                }


                if (prodotto.size() > 0) {
                    // "CL"/"CAR" create the load document with the same operation date and row id.
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "CL", "CAR", "SFEC", lotto, lotto_qta,idRowSelected);
                    if (ret.contains("#ERR")) {

                        // At this point docsMX holds the unload document, if one was created, and
                        // it is deleted before the error is shown.
                        for (int i = 0; i < docsMX.size(); i++) {
                            String[] si = new String[1];
                            int[] se = new int[1];
                            int[] nu = new int[1];
                            String[] da = new String[1];
                            String[] cl = new String[1];

                            String[] h = docsMX.get(i).toString().split("\\|");
                            si[0] =h[0];
                            se[0] =(int)Math.floor(Double.parseDouble(h[1]));
                            nu[0] =(int)Math.floor(Double.parseDouble(h[2]));
                            String anno = h[3].substring(0, 4);
                            String mese = h[3].substring(4, 6);
                            String gg = h[3].substring(6, 8);
                            da[0] =anno+"-"+mese+"-"+gg;
                            cl[0] ="";

                            FXMLDocumentController.sk1Comm.deleteDocMexal(si,se,nu,da,cl);
                        }


                        if(ret.contains("Documento")){
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
                                    ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                            return;
                        }
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                        return;

                    }
                    else
                    {
                        docsMX.add(ret);
                    }


                }

            } else {

                // This branch repeats the unload and load document steps of the other branch.
                String stato_fisico = "";
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                double massa = 0, volume_nominale = 0;
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                }


                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto1);
                if(resulT.contains("#ERR:")){
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                    return;
                }
                int collegato = Integer.parseInt(resulT);

                if (collegato > 0) {
                    if (massa > 0 && massa < 99 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                        prodotto.add(prodotto1);
                        qta.add(qtaL1);
                        lotto.add("");
                        lotto_qta.add(0d);

                    } else if ((massa == 0 || massa >= 99) && um.toLowerCase().equals("kg")) {
                        prodotto.add(prodotto1);
                        qta.add(qtaKg1);
                        lotto.add("");
                        lotto_qta.add(0d);
                    }
                }


                if (prodotto.size() > 0) {
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "SFEC", lotto, lotto_qta,idRowSelected);
                    if (ret.contains("#ERR")) {

                        for (int i = 0; i < docsMX.size(); i++) {
                            String[] si = new String[1];
                            int[] se = new int[1];
                            int[] nu = new int[1];
                            String[] da = new String[1];
                            String[] cl = new String[1];

                            String[] h = docsMX.get(i).toString().split("\\|");
                            si[0] =h[0];
                            se[0] =(int)Math.floor(Double.parseDouble(h[1]));
                            nu[0] =(int)Math.floor(Double.parseDouble(h[2]));
                            String anno = h[3].substring(0, 4);
                            String mese = h[3].substring(4, 6);
                            String gg = h[3].substring(6, 8);
                            da[0] =anno+"-"+mese+"-"+gg;
                            cl[0] ="";

                            FXMLDocumentController.sk1Comm.deleteDocMexal(si,se,nu,da,cl);
                        }


                        if(ret.contains("Documento")){
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
                                    ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                            return;
                        }
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                        return;

                    }
                    else
                    {
                        docsMX.add(ret);
                    }


                }


                prodotto.clear();
                qta.clear();
                lotto.clear();
                lotto_qta.clear();
                //carico
                for (int i = 0; i < lista_3.size(); i++) {
                    prodotto3 = lista_3.get(i).getColumn_prodotto();
                    stato_fisico = "";
                    categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
                    um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
                    ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    massa = 0;
                    volume_nominale = 0;
                    for (int j = 0; j < ar.length(); j++) {
                        JSONObject obj = ar.getJSONObject(j);
                        stato_fisico = obj.getString("sian_cod_stato_fisico");
                        massa = obj.getDouble("sian_massa_volumica");
                        volume_nominale = obj.getDouble("sian_volume_nominale");
                    }


                    resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto3);
                    if(resulT.contains("#ERR:")){
                        eliminaDocsMX();
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                        return;
                    }

                    int collegato1 = Integer.parseInt(resulT);
                    if (collegato1 > 0) {
                        String val = "";
                        if (massa > 0 && massa < 99 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                            prodotto.add(lista_3.get(i).getColumn_prodotto());
                            qta.add(lista_3.get(i).getColumn_qtaL());
                            lotto.add("");
                            lotto_qta.add(0d);
                        } else {
                            prodotto.add(lista_3.get(i).getColumn_prodotto());
                            qta.add(lista_3.get(i).getColumn_qtaKg());
                            lotto.add("");
                            lotto_qta.add(0d);
                        }

                    }


                }


                if (!prodotto2.equals("")) {


                    resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto2);
                    if(resulT.contains("#ERR:")){
                        eliminaDocsMX();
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


                if (prodotto.size() > 0) {
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "CL", "CAR", "SFEC", lotto, lotto_qta,idRowSelected);
                    if (ret.contains("#ERR")) {

                        for (int i = 0; i < docsMX.size(); i++) {
                            String[] si = new String[1];
                            int[] se = new int[1];
                            int[] nu = new int[1];
                            String[] da = new String[1];
                            String[] cl = new String[1];

                            String[] h = docsMX.get(i).toString().split("\\|");
                            si[0] =h[0];
                            se[0] =(int)Math.floor(Double.parseDouble(h[1]));
                            nu[0] =(int)Math.floor(Double.parseDouble(h[2]));
                            String anno = h[3].substring(0, 4);
                            String mese = h[3].substring(4, 6);
                            String gg = h[3].substring(6, 8);
                            da[0] =anno+"-"+mese+"-"+gg;
                            cl[0] ="";

                            FXMLDocumentController.sk1Comm.deleteDocMexal(si,se,nu,da,cl);
                        }


                        if(ret.contains("Documento")){
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
                                    ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                            return;
                        }
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                        return;

                    }
                    else
                    {
                        docsMX.add(ret);
                    }


                }

            }


            // insert_update receives the totals and the certification fields. It also reads
            // docsMX, so the document references created above are saved with the operation.
            insert_update(ente_cert1, data_ido1, num_prot1, data_operazione, prodotto2, prodotto1, qtaKg1, qtaL1, qtaKg2, qtaL2, qtaKg3, qtaL3, perc_igp1, note_);


        } catch (JSONException | IOException | URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }


    }

    /**
     * Resets the form to a new operation: text fields, both tables, date set to today, id 0 and
     * flag_modifica false. The invio_sian widgets are left as they are, and clearCampi handles
     * those.
     */
    public void resetta() {
        note.setText("");
        editText_prodotto2.setText("");
        editText_prodotto1.setText("");
        editText_prodottodescr2.setText("");
        editText_prodottodescr1.setText("");
        editText_percigp1.setText("");
        flag_modifica = false;
        dtp_dataoper.setValue(LocalDate.now());
        idRowSelected = 0;
        lista_1.clear();
        lista_3.clear();
        editText_qta2.setText("");
        // Selecting the first entry means a newly loaded list starts with its first certification
        // chosen.
        cmbx_certificazione1.getSelectionModel().selectFirst();

    }


     /**
      * Loads operation rowID into the form for editing. A first query sets the invio_sian widgets.
      * A second query returns one record per movement, and each record fills the section that
      * matches its tipo_mov/prod_stato pair, using the same pairs insert_update writes.
      * flag_modifica becomes true only when the second query succeeds.
      */
     public void modifica(int rowID) throws JSONException {
        try {
            HashMap lis = FXMLDocumentController.util.getParameters();
            String MEXAL_COLLEGAMENTO = lis.get("MEXAL_COLLEGAMENTO").toString();
            String MEXAL_COLLEGAMENTO_PRODOTTO_CONF = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
            String MEXAL_PRODUZIONE = lis.get("MEXAL_PRODUZIONE").toString();
            boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
            // resetta sets idRowSelected to 0, so the id is stored only after it.
            resetta();
           idRowSelected=rowID;

              //RECUPERO VARIABILI DI STD
                int id_mov = 0;
                List<String>tipoSQL = new ArrayList<>();
                List<String>strSQL = new ArrayList<>();
                List<Integer>lenghtBidimensionalArray = new ArrayList<>();
                List<Boolean>lastID = new ArrayList<>();
                       
                  /*DICHIARO RESULT*/
                  String jsonDb = "";
                  String data_select = "";
                  String[][]tipo_ins=null;
                  String[][]valore=null;
                  String ente_cert_vecchio="";
                  String ente_cert="";
                  lastID.add(false);
                  String data_ido_vecchio="";
                  int id_sian=0;
                  String data_sian = "";
                   lastID.add(false);
                  tipoSQL.add("select");
                  // The SQL IF turns a zero date into null, so an unset date does not read as a
                  // real one.
                  strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id="+idRowSelected+"");               
                  jsonDb = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID,null);
                  //COMUNICAZIONE AL SERVER
                  data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+jsonDb);   
                  if (!data_select.contains("#ERR:"))
                  {
                      JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                      for(int i=0;i<arrayJson.length();i++){
                        JSONObject rec = arrayJson.getJSONObject(i);
                        id_sian = rec.getInt("invio_sian_id");
                        data_sian = rec.getString("invio_sian_data");
                      }
                      
                      // The box is shown only when an id exists. It is checked only when the date
                      // is present, is not "0000-00-00" and is not the text "null".
                      if (id_sian>0)
                      {
                         label_Sian.setVisible(true); 
                         check_idSian.setVisible(true); 
                         check_idSian.setText(id_sian+"");
                         if (!data_sian.equals(""))
                         {
                           if (!data_sian.equals("0000-00-00"))
                           {
                              if (data_sian.equals("null"))
                                check_idSian.setSelected(false);
                              else
                                check_idSian.setSelected(true);
                           }
                           else
                              check_idSian.setSelected(false);
                         }
                         else
                              check_idSian.setSelected(false);
                      }
                      else{
                         check_idSian.setSelected(false); 
                         check_idSian.setText("0");  
                         label_Sian.setVisible(false);
                         check_idSian.setVisible(false);
                      }
                      /*RIEMPIO ELEMENTI*/
                      tipoSQL = new ArrayList<>();
                      strSQL = new ArrayList<>();
                      lenghtBidimensionalArray = new ArrayList<>();
                      lastID = new ArrayList<>();
                      lastID.add(false);
                String prodottoMexal = "";                
                double qta_mov = 0;
                double litri = 0;  
                  tipoSQL.add("select");
                  // The conditions on table z sit in the WHERE clause, so movements whose product
                  // has no matching record for this company are left out, even though the join is
                  // a LEFT JOIN.
                  strSQL.add("SELECT h.descrizione AS descr_cod_esonero_deroga,f.DESCRIZIONE AS descr_tenore_zucchero,"+
                             "z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,"+
                             "a.cod_esonero_deroga,b.tenore_zucchero,z.sian_massa_volumica,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,"+
                             "a.note,z.descrizione,b.cod_stato_fisico,z.codice,"+
                             "b.id,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume "+
                             "FROM c_operazioni AS a LEFT JOIN c_movimenti AS b ON b.id_oper=a.id "+
                             "LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf "+
                             "LEFT JOIN sian_t_tenore_zuccheri AS f ON b.tenore_zucchero=f.CODICE "+
                             "LEFT JOIN sian_t_causale_obbligo_deroga AS h ON a.cod_esonero_deroga=h.codice "+
                             "WHERE a.id="+idRowSelected+" "+
                             "AND z.azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' "+
                             "AND z.sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' "+
                             "AND z.icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' "+
                             "AND z.cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"'");              
                    jsonDb = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID,null);
                    //COMUNICAZIONE AL SERVER
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+jsonDb);
                    if (!data_select.contains("#ERR:"))
                    {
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
                             String note="";
                             String prodottoS = "";
                             String esonero_deroga = "";
                             String tenore_zucchero = "";
                             String descr_tenore_zucchero = "";
                             String prodottodescr = "";
                             String data_documento_giust = "";
                             String num_doc_giust = "";
                             String cod_prod_mx = "";   
                             String atto_cert="";
                             String data_oper="";
                             String descr_esonero = "";
                             double massa = 0;
                             int ls = 0;
                            // Shared fields such as the note and the date are rewritten from each
                            // record. The values of the last record remain.
                            for(int i=0;i<arrayJson1.length();i++)
                            {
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
                                    massa = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto)).toLowerCase().equals("kg") ? rec.getDouble("sian_massa_volumica") : 0;
                                    tenore_zucchero = rec.getString("tenore_zucchero");
                                    descr_tenore_zucchero = rec.getString("descr_tenore_zucchero");
                                    esonero_deroga = rec.getString("cod_esonero_deroga");
                                    descr_esonero = rec.getString("descr_cod_esonero_deroga");
                                    data_documento_giust = rec.getString("data_doc_giustificativo").replace("null", "");
                                    num_doc_giust= rec.getString("numero_doc_giustificativo").replace("null", "");
                                    note= rec.getString("note").replace("null", "");
                                    this.note.setText(note);
                                    if (!data_oper.equals(""))
                                       this.dtp_dataoper.setValue(LocalDate.parse(data_oper));
                                    /*GEST ENTE CERTIFICATORE*/
                                    CodiceDescrizione ente = null;
                                    // The body is resolved from its stored description to an id.
                                    // An unknown description leaves ente null, and the row then
                                    // has no body.
                                    if (!ente_cert.equals(""))
                                    {
                                       String id_ente = FXMLDocumentController.ricerca.getIdEnteCertificatore(ente_cert);
                                       if (!id_ente.equals(""))
                                       {
                                        ente = new CodiceDescrizione(id_ente, ente_cert);
                                       }
                                    }
                                    // "S"/"B" is the unload movement. It fills product 1, its
                                    // certification combo and the vessel rows of table_1.
                                    if (tipo_mov.equals("S") && prod_stato.equals("B"))
                                    { 
                                        this.editText_percigp1.setText(percigp);
                                        this.editText_prodotto1.setText(prodotto);
                                        this.editText_prodottodescr1.setText(descrizione);
                                        // The certification list is loaded for the stored product
                                        // before a stored protocol is selected.
                                        riempiComboBoxCertificazione(prodotto);
                                        /*PRIMO RIEMPIMENTO*/
                                        if (!num_prot.equals(""))
                                        {
                                            CertificazioneComboBox r = new CertificazioneComboBox(num_prot,data_ido,ente_cert);
                                            cmbx_certificazione1.getSelectionModel().select(r);
                                        }else
                                           cmbx_certificazione1.getSelectionModel().selectFirst();  
                                          tipoSQL = new ArrayList<>();
                                          strSQL = new ArrayList<>();
                                          lastID = new  ArrayList<>();
                                          lastID.add(false);
                                          // The query returns the vessel movements of this
                                          // movement id, with flg_invio_sian defaulting to 0 when
                                          // absent.
                                          strSQL.add("SELECT " +
                                               "IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov "+
                                               "FROM "+
                                               "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov "+
                                               "FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso " +
                                               "WHERE b.id_mov="+id_mov+" " +
                                               "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                          tipoSQL.add("select");
                                          String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL, null, null, lastID,null);
                                          //comunicazione server
                                          data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
                                          if (!data_select.contains("#ERR:"))
                                          {
                                                double qta = 0;
                                                //riempiembnto tabella
                                                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                                if (arrayo.length()>0)
                                                {
                                                   for(int k=0;k<arrayo.length();k++){
                                                      try {
                                                          JSONObject recr = arrayo.getJSONObject(k);
                                                          // Unload movements are stored negative, so negating
                                                          // gives the form's positive value. For example, -200
                                                          // becomes 200.
                                                          qta = recr.getDouble("qta_mov")*(-1);
                                                          int id = recr.getInt("id");
                                                          JSONArray array = null;
                                                          // With vessel management, group vessels are matched
                                                          // by product and certification and other vessels by
                                                          // id only, so the stock and residual shown are those
                                                          // of this vessel.
                                                          if (GESTIONE_VASCHE)
                                                          {
                                                               array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+sqlLiteral(prodotto)+"' AND num_prot_ido='"+sqlLiteral(num_prot)+"' AND ente_cert='"+sqlLiteral(ente_cert)+"' AND data_ido='"+sqlLiteral(data_ido)+"' AND id="+id+" AND flg_gruppo='1') OR (id="+id+" AND flg_gruppo='0') "+" GROUP BY id ");  
                                                          }
                                                          else
                                                             array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id "); 
                                                           double capacita = recr.getDouble("capacita");
                                                           double giacenza = 0;
                                                           double residuo = 0;
                                                           for (int j=0;j<array.length();j++)
                                                           {
                                                              JSONObject recd = array.getJSONObject(j);  
                                                              giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"),3);
                                                              residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"),3); 
                                                           }
                                                          boolean relbool = recr.getInt("flg_invio_sian")==1;
                                                          //IMPOSTO I VALORI IN KG E IN L
                                                          double kg = 0;
                                                          double L = 0;
                                                           // massa is nonzero only for kg products, so for
                                                           // litre products kg = litres. Example: 200 L at
                                                           // massa 1.25 gives 250 kg.
                                                           if (massa>0 && massa < 99)
                                                                      kg = FXMLDocumentController.util.MyMathRound((qta*massa), 3);
                                                             else
                                                                kg = qta;
                                                             L = qta;    
                                                            /*verifico KG_ROUNDUP*/
                                                            boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP"); 
                                                            if (KG_ROUNDUP)
                                                                        kg = FXMLDocumentController.util.RoundUpCeiling(kg); 
                                                          // Each stored vessel movement becomes a table_1 row
                                                          // with its stored send flag.
                                                          lista_1.add(new ColumnTablePoolCompleta(id,prodotto,prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"),giacenza,residuo,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),
                                                          relbool,"","",null,null,cod_prod_mx,"","",0,"","","","","","","","","",capacita));       
                                                      } catch (JSONException ex) {
                                                         FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",ex.toString());
                                                         return;
                                                      }
                                                   }
                                                }  
                                                else{
                                                   // No vessel movement exists, so one row without a
                                                   // vessel is rebuilt from the movement's own
                                                   // quantities, negated.
                                                   JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto,"","");
                                                   double giacenza_back = 0;
                                                   for (int j=0;j<ar.length();j++)
                                                   {
                                                      JSONObject obj = ar.getJSONObject(j);  
                                                      giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"),3);
                                                   }
                                                   lista_1.add(new ColumnTablePoolCompleta(id_mov,prodotto,prodottodescr,"","",giacenza_back,0,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(-litri,3),FXMLDocumentController.util.MyMathRound(-qta_mov,3),false,"","",null,null,cod_prod_mx,"","",0,"","","","","","","","","",0));      
                                                }
                                            }        
                                        }      
                                        else if (tipo_mov.equals("C") && prod_stato.equals("I1"))
                                        {
                                            // "C"/"I1" is the second product. Its quantity text
                                            // comes from the double, so 150 appears as "150.0".
                                            this.editText_prodotto2.setText(prodotto);
                                            this.editText_prodottodescr2.setText(descrizione);
                                            this.editText_qta2.setText(qta_mov+""); 
                                        }  
                                        else if (tipo_mov.equals("C") && prod_stato.equals("F"))
                                        {
                                          // "C"/"F" are load movements. Their vessel rows go to
                                          // table_3 with the movement's certification data.
                                          tipoSQL = new ArrayList<>();
                                          strSQL = new ArrayList<>();
                                          lastID = new  ArrayList<>();
                                          lastID.add(false);
                                          strSQL.add("SELECT " +
                                               "IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov "+
                                               "FROM "+
                                               "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov "+
                                               "FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso " +
                                               "WHERE b.id_mov="+id_mov+" " +
                                               "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                          tipoSQL.add("select");
                                          String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL, null, null, lastID, null);
                                          //comunicazione server
                                          data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
                                          if (!data_select.contains("#ERR:"))
                                          {
                                                //RECUPERO VALORI PER LA SECONDA TABELLA
                                                double qta = 0;
                                                //riempiembnto tabella
                                                JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                                if (arrayo.length()>0)
                                                {
                                                   for(int k=0;k<arrayo.length();k++){
                                                      try {
                                                          JSONObject recr = arrayo.getJSONObject(k);
                                                          // Load quantities are stored positive, so no
                                                          // negation is needed here, unlike for the unload
                                                          // rows.
                                                          qta = recr.getDouble("qta_mov");
                                                          int id = recr.getInt("id");
                                                          JSONArray array = null;
                                                          if (GESTIONE_VASCHE)
                                                          {
                                                               array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+sqlLiteral(prodotto)+"' AND num_prot_ido='"+sqlLiteral(num_prot)+"' AND ente_cert='"+sqlLiteral(ente_cert)+"' AND data_ido='"+sqlLiteral(data_ido)+"' AND id="+id+" AND flg_gruppo='1') OR (id="+id+" AND flg_gruppo='0') "+" GROUP BY id "); 
                                                          }
                                                          else
                                                             array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id "); 
                                                           double capacita = recr.getDouble("capacita");
                                                           double giacenza = 0;
                                                           double residuo = 0;
                                                           for (int j=0;j<array.length();j++)
                                                           {
                                                              JSONObject recd = array.getJSONObject(j);  
                                                              recd.getInt("id");
                                                              giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"),3);
                                                              residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"),3); 
                                                           }
                                                           boolean relbool = recr.getInt("flg_invio_sian")==1;
                                                          //IMPOSTO I VALORI IN KG E IN L
                                                          double kg = 0;
                                                          double L = 0;
                                                           if (massa>0 && massa < 99)
                                                                      kg = FXMLDocumentController.util.MyMathRound((qta*massa), 3);
                                                             else
                                                                kg = qta;
                                                             L = qta;   
                                                            /*verifico KG_ROUNDUP*/
                                                            boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP"); 
                                                            if (KG_ROUNDUP)
                                                                        kg = FXMLDocumentController.util.RoundUpCeiling(kg); 
                                                          // data_ido arrives as yyyy-MM-dd and is parsed into
                                                          // a Date for the date cell. An empty value leaves
                                                          // the date null.
                                                          java.util.Date date = null;
                                                          if (!data_ido.equals(""))
                                                          {
                                                             DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                                             date = format.parse(data_ido);
                                                          }    
                                                          lista_3.add(new ColumnTablePoolCompleta(id,prodotto,prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"),giacenza,residuo,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(L,3),FXMLDocumentController.util.MyMathRound(kg,3),
                                                          relbool,"",num_prot,ente,date,cod_prod_mx,"","",0,"","","","","","","","","",capacita));
                                                      } catch (JSONException ex) {
                                                         FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",ex.toString());
                                                         return;
                                                      } catch (ParseException ex) {
                                                          Logger.getLogger(TabSFECController.class.getName()).log(Level.SEVERE, null, ex);
                                                      }
                                                   }
                                                }  
                                                else
                                                {
                                                JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto,"","");
                                                double giacenza_back = 0;
                                                for (int j=0;j<ar.length();j++)
                                                {
                                                   JSONObject obj = ar.getJSONObject(j);  
                                                   giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"),3);
                                                }  
                                                          java.util.Date date = null;
                                                          if (!data_ido.equals(""))
                                                          {
                                                             DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                                             date = format.parse(data_ido);
                                                          }     
                                                    // A load without vessel movements becomes a single
                                                    // row whose id is the movement id and whose residual
                                                    // is 0.
                                                    lista_3.add(new ColumnTablePoolCompleta(id_mov,prodotto,prodottodescr,"","",giacenza_back,0,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,FXMLDocumentController.util.MyMathRound(litri,3),FXMLDocumentController.util.MyMathRound(qta_mov,3),false,"",num_prot,ente,date,cod_prod_mx,"","",0,"","","","","","","","","",0));                     
                                                }
                                          }               

                                        }
                                    } catch (JSONException ex) {
                                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",ex.toString());
                                        return;
                                    } catch (ParseException ex) {
                                        Logger.getLogger(TabSFECController.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                              }
                    
                       // The flag is set after all records have loaded, so the handlers enforce
                       // limits while the rows are being built.
                       this.flag_modifica = true;
               }else{
                   FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",data_select.toString());
                   return;
               }
            }else{
                   FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",data_select.toString());
                   return;       
                
                }
           } catch (IOException | URISyntaxException | JSONException ex) {
               FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",ex.getMessage());
               return;
           }
     }

     /**
      * Escapes a value for a single-quoted SQL literal. Backslashes are doubled first, then
      * apostrophes, so a'b\c becomes a''b\\c. A null gives an empty string.
      */
     private static String sqlLiteral(String value) {
         if (value == null)
             return "";
         return value.replace("\\", "\\\\").replace("'", "''");
     }

     /**
      * Deletes on Mexal every document recorded in docsMX during the current save.
      */
     private void eliminaDocsMX() throws JSONException, IOException, URISyntaxException {
         // docsMX must have been set by salva before this runs. Each reference is parsed like in
         // salva and deleted with its own call.
         for (int i = 0; i < docsMX.size(); i++) {
             String[] h = docsMX.get(i).toString().split("\\|");
             String[] si = new String[]{h[0]};
             int[] se = new int[]{(int)Math.floor(Double.parseDouble(h[1]))};
             int[] nu = new int[]{(int)Math.floor(Double.parseDouble(h[2]))};
             // Characters 0-4, 4-6 and 6-8 of the yyyymmdd field give the year, month and day.
             String[] da = new String[]{h[3].substring(0, 4)+"-"+h[3].substring(4, 6)+"-"+h[3].substring(6, 8)};
             FXMLDocumentController.sk1Comm.deleteDocMexal(si,se,nu,da,new String[]{""});
         }
     }



    //====================================================================
    //
    //Funzione che scrive nel DB la SF e quindi genera il json da inviare al DB remoto
    //====================================================================

    public void insert_update(String ente_cert1, String data_ido1, String num_prot1, String data_operazione, String prodotto2, String prodotto1, double qtaKg1, double qtaL1, double qtaKg2, double qtaL2, double qtaKg3, double qtaL3, String percigp1, String note) {
        // Builds every statement of the operation in parallel structures: tipoSQL, strSQL, lastID
        // and lenghtBidimensionalArray, plus one row per statement in tipo_ins and valore. It
        // sends them in a single request. The session variables @id_oper and @id_mov link the
        // child rows to the rows inserted just before them, so the statement order matters.
        try {
            int elemento = 0;
            HashMap map = FXMLDocumentController.util.getParameters();
            boolean invioVasi = Boolean.parseBoolean(map.get("SIAN_INVIO_VASI").toString());
            int iteratorVasca = 0;
            int iteratorProdotto = 0;

            double qtaKg = 0.0;

            String num_protC = "";
            String data_idoC = "";
            String ente_certC = "";

            List<String> tipoSQL = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();

            String str = "";
            String data_select = "";

            String tipo_ins[][] = null;
            String valore[][] = null;

            int size1 = table_1.getItems().size();

            int size3 = table_3.getItems().size();

            // Two rows are always needed: the operation insert and the SET of @id_oper. A third is
            // needed for the DELETE when editing.
            int mo = 2;
            if (flag_modifica) {
                mo++; // incrementa a 3 se modifica-delete operazione
            }

            // One more row for the invio_sian UPDATE, which runs only when the id text is above 0.
            int idsi = 0;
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
            double massa = 0.0;
            double volume_nominale = 0.0;

            String prodotto = prodotto1;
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
            // The unload needs its movement insert, the SET of @id_mov and, for vessel-tracked
            // products, one vessel movement per table_1 row. Example: a litre product with 3
            // vessels needs 5 rows.
            if (massa > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                mas1 = mas1 + 2 + size1;
            } else {
                mas1 = mas1 + 2;
            }

            // One row for the second product's movement when it is present.
            if (!prodotto2.equals("")) {
                mas2++;
            }

            for (int i = 0; i < size3; i++) {
                prodotto = table_3.getItems().get(i).getColumn_prodotto();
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

                // Each table_3 row needs its movement and the SET of @id_mov, plus a vessel
                // movement when tracked. That is 3 rows, otherwise 2.
                if (massa > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                    mas3 = mas3 + 3;
                } else {
                    mas3 = mas3 + 2;
                }
            }
            // The total must equal the rows filled below, or the arrays overflow. Example: new
            // operation (2), 2 documents, id 0, litre unload with 2 vessels (4), second product
            // (1) and one litre load row (3) give 12.
            int towt = mo + docsMX.size() + idsi + mas1 + mas2 + mas3;

            // Each statement row holds up to 35 typed values.
            tipo_ins = new String[towt][35];
            valore = new String[towt][35];

            // When editing, the old operation row is deleted first, so the insert below replaces
            // it.
            if (flag_modifica) {
                strSQL.add("DELETE FROM c_operazioni WHERE id=" + idRowSelected);
                tipoSQL.add("delete");
                lastID.add(false);
                tipo_ins[elemento][0] = "";
                valore[elemento][0] = "";
                lenghtBidimensionalArray.add(0);
                elemento++;
            }

            FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "SF", data_operazione, "0", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "0", FXMLDocumentController.GLOBAL_CODCOMM, "", note, "1", "", "", "", "0");
            // After each call sqlUtil exposes the statement in its public lists. They are copied
            // right after the call, before sqlUtil is used again.
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[elemento] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[]{});
            valore[elemento] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[]{});
            elemento++;

            lastID.add(false);
            tipoSQL.add("insert");
            // This captures the new operation id so that the movements and document rows below can
            // reference it.
            strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[elemento][0] = "";
            valore[elemento][0] = "";
            elemento++;

            String cod_prod_mx = "";
            // Only the exact reply "#ERR" counts as an unresolved product. Any other reply has the
            // text "null" removed and becomes the product's cod_prod_mx.
            String res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto1);
            // An unresolved product ends the method. The documents created in this save are
            // deleted, nothing is sent to the server and an error is shown.
            if (res.equals("#ERR")) {
                eliminaDocsMX();
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Prodotto non trovato: " + prodotto1);
                return;
            }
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

            // The unload movement stores kg and litres negated, with tipo_mov "S" and prod_stato
            // "B". modifica depends on these values to read it back.
            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S", prodotto1, num_prot1, ente_cert1, data_ido1, "0", (-1.0 * qtaKg1) + "", (-1.0 * qtaL1) + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "B", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", percigp1, "", "", "", "", "", "", "", "", "");
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[elemento] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[]{});
            valore[elemento] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[]{});
            elemento++;

            lastID.add(false);
            tipoSQL.add("insert");
            // @id_mov now points at the unload movement, which the vessel movements below
            // reference.
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[elemento][0] = "";
            valore[elemento][0] = "";
            elemento++;

            // This condition matches the one used to size mas1 above, so the number of vessel rows
            // written equals the number reserved.
            if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                for (int i = 0; i < size1; i++) {
                    int flg_invio = 0;
                    if (lista_1.get(i).getColumn_invio()) {
                        flg_invio = 1;
                    }
                    // Each vessel movement gets the row's litres negated and flg_invio 1 when the
                    // row's send box is checked.
                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", table_1.getItems().get(i).getColumn_id() + "", "0", "SF", prodotto1, (-1.0 * table_1.getItems().get(i).getColumn_qtaL()) + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[elemento] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[]{});
                    valore[elemento] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[]{});
                    elemento++;
                }
            }

            if (!prodotto2.equals("")) {
                res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto2);
                if (res.equals("#ERR")) {
                    eliminaDocsMX();
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Prodotto non trovato: " + prodotto2);
                    return;
                }
                cod_prod_mx = res.replace("null", "");

                // The second product is stored as "C"/"I1". Its stato fisico is the value left
                // from the unloaded product's lookup.
                FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "C", prodotto2, "", "", "", "0", qtaKg2 + "", qtaL2 + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "I1", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", "", "", "", "", "", "", "", "", "", "");
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[elemento] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[]{});
                valore[elemento] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[]{});
                elemento++;
            }

            // Each load row becomes a "C"/"F" movement with its own certification, percentages and
            // sugar code, and its own @id_mov.
            for (int i = 0; i < size3; i++) {
                cod_prod_mx = "";
                res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(table_3.getItems().get(i).getColumn_prodotto());
                if (res.equals("#ERR")) {
                    eliminaDocsMX();
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Prodotto non trovato: " + table_3.getItems().get(i).getColumn_prodotto());
                    return;
                }
                cod_prod_mx = res.replace("null", "");

                stato_fisico = "";
                prodotto = table_3.getItems().get(i).getColumn_prodotto();
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(table_3.getItems().get(i).getColumn_prodotto());
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa = 0;
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                }

                String tenore = "";
                if (table_3.getItems().get(i).getColumn_tenorezucchero() != null) {
                    tenore = table_3.getItems().get(i).getColumn_tenorezucchero().getCodice();
                }

                String data_ido3 = "";
                Date ddo = table_3.getItems().get(i).getColumn_dataido();
                if (ddo != null) {
                    // The date of each row is written as yyyy-MM-dd. A row without a date sends an
                    // empty string.
                    data_ido3 = new SimpleDateFormat("yyyy-MM-dd").format(ddo);
                }

                // The certifying body is saved by its description, which modifica later resolves
                // back to an id.
                CodiceDescrizione rtw = table_3.getItems().get(i).getColumn_entecert();
                String ente3 = "";
                if (rtw != null) {
                    ente3 = rtw.getDescrizione();
                }
                FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "C", prodotto, table_3.getItems().get(i).getColumn_numprot(), ente3, data_ido3, "0", table_3.getItems().get(i).getColumn_qtaKg() + "", table_3.getItems().get(i).getColumn_qtaL() + "", "1", FXMLDocumentController.GLOBAL_ICQRF, "F", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", table_3.getItems().get(i).getColumn_percigp(), table_3.getItems().get(i).getColumn_titoloalcoltot(), table_3.getItems().get(i).getColumn_titoloalcolpot(), table_3.getItems().get(i).getColumn_titoloalcoleff(), tenore, "", "", "", "", "");
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[elemento] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[]{});
                valore[elemento] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[]{});
                elemento++;

                lastID.add(false);
                tipoSQL.add("insert");
                // @id_mov is reassigned for every row, so each vessel movement links to its own
                // load movement.
                strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                lenghtBidimensionalArray.add(0);
                tipo_ins[elemento][0] = "";
                valore[elemento][0] = "";
                elemento++;

                // This is the same condition that decided between 3 and 2 rows in mas3.
                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                    int flg_invio = 0;
                    if (lista_3.get(i).getColumn_invio()) {
                        flg_invio = 1;
                    }
                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", table_3.getItems().get(i).getColumn_id() + "", "0", "SF", prodotto, table_3.getItems().get(i).getColumn_qtaL() + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[elemento] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[]{});
                    valore[elemento] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[]{});
                    elemento++;
                }

            }

            //aggiorna sull'operazione i dati di invio al SIAN
            if (Integer.parseInt(check_idSian.getText().trim()) > 0) {
                lastID.add(false);
                tipoSQL.add("update");
                // A checked box, or an unchecked box without a confirmed date change, keeps the id
                // with today's date. An unchecked box after a PROCEDI confirmation writes id 0 and
                // the zero date. The update targets the new row through @id_oper.
                boolean er = check_idSian.isSelected();
                String hj = "UPDATE c_operazioni SET invio_sian_id=";
                if (er) {
                    hj = hj + Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
                } else if (!er && !controlIfChangeDate) {
                    hj = hj + Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
                } else if (!er && controlIfChangeDate) {
                    hj = hj + "0,invio_sian_data='0000-00-00' ";
                }
                hj = hj + "WHERE id=@id_oper";
                strSQL.add(hj);

                lenghtBidimensionalArray.add(0);
                tipo_ins[elemento][0] = "";
                valore[elemento][0] = "";
                elemento++;

            }

            //transazioni associate ai movimenti di magazzino (i documenti)
            for (int i = 0; i < docsMX.size(); i++) {
                // Each document reference becomes a c_movimenti_mx row: field 4 is the movement
                // type, 5 the causale and 6 the magazzino, with numbers floored from their decimal
                // form.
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
                tipo_ins[elemento] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[]{});
                valore[elemento] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[]{});
                elemento++;
            }

            // The typed value arrays and the per-statement lengths go with the statements, and the
            // whole list runs in one server call.
            String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
            //invio del json al server
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

            // On success the form returns to new-operation mode and the list reloads.
            if (!data_select.contains("#ERR:")) {
                resetta();

                editText_prodotto2.setEditable(true);
                editText_prodotto1.setEditable(true);

                flag_modifica = false;
                clearCampi();
                refreshLista();
                FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");

            } else {
                // If the database write fails, the documents created in this save are deleted, so
                // no document is left without its operation.
                eliminaDocsMX();
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }
        } catch (IOException | URISyntaxException | JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }

    }

    
    /**
     * Deletes operation id_delete after the user types PROCEDI. It first deletes the linked
     * warehouse documents, then reads the operation's invio_sian_id, code and date, and deletes
     * the row. When the id is above 0, it inserts a c_operazioni row with tipo_oper "C" carrying
     * that id, code and date. The return value is false on every path.
     */
    public boolean elimina(int id_delete)
    {
        int id_sian_deri=0;
        String cod_oper_de="";
        
        List<String> tipoSQL  = new ArrayList<>();
        List<String> strSQL  = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray  = new ArrayList<>();
        List<Boolean> lastID  = new ArrayList<>();
        String str = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String data_oper="";
        String[][]valore =null;
        
        String strJson = "";
        
        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        Optional<String> resultim = dialogim.showAndWait();

        // Cancelling or typing anything other than PROCEDI deletes nothing.
        if (resultim.isPresent() && resultim.get().trim().trim().equals("PROCEDI")) 
        {
            
            try
            {
                List<String> token  = new ArrayList<>();
                List<String> json = new ArrayList<>();
                strSQL  = new ArrayList<>();
                tipoSQL  = new ArrayList<>();
                lastID  = new ArrayList<>();
                    
                //ELIMINAZIONE SU MEXAL SE ESISTE IL MOVIMENTO
                strSQL  = new ArrayList<>();
                tipoSQL  = new ArrayList<>();
                lastID  = new ArrayList<>();
                lastID.add(false);
                        
                strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx  WHERE id_oper="+id_delete);
                tipoSQL.add("select");
                strJson = FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL,strSQL,null,null,lastID,null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
                if(!data_select.contains("#ERR:"))
                {
                    // An operation without linked documents returns "[]" and skips the document
                    // deletion.
                    if(!data_select.equals("[]"))
                    {
                        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                        

                        // One slot per linked document in each parallel array, so all documents go
                        // to deleteDocMexal in a single call.
                        int []mx_num=new int[arrayJson.length()];
                        String []mx_data=new String[arrayJson.length()];
                        String []mx_cod_cli=new String[arrayJson.length()];
                        String []mx_sigla=new String[arrayJson.length()];
                        int mx_ser[]=new int[arrayJson.length()];
                        int mx_mag[]=new int[arrayJson.length()];

                        for(int i=0;i<arrayJson.length();++i)
                        {
                            JSONObject rec;
                            try 
                            {
                                rec = arrayJson.getJSONObject(i);
                                mx_sigla[i]=rec.getString("mx_doc_sigla");
                                // The hyphens are removed, so the date is sent as yyyymmdd.
                                mx_data[i]=rec.getString("mx_doc_data").replace("-","");
                                mx_mag[i]=rec.getInt("mx_doc_magazzino");
                                mx_num[i]=rec.getInt("mx_doc_num");
                                mx_ser[i]=rec.getInt("mx_doc_ser");
                                mx_cod_cli[i]=rec.getString("mx_doc_clifor");
                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                                return false;
                            } 
                        }

                        String err = FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla,mx_ser,mx_num,mx_data,mx_cod_cli);
                        // A "not found" answer is not reported, so a document that is already gone
                        // does not block the deletion. Any other failure shows a warning and the
                        // deletion continues.
                        if(!err.contains("#OK:") && !err.toUpperCase().contains("DOCUMENTO NON TROVATO"))
                        {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING,"ATTENZIONE","",err);
                        }
                        //FINE ELIMINO DOCUMENTO MEXAL
                    }
                    
                    strSQL  = new ArrayList<>();
                    tipoSQL  = new ArrayList<>();
                    lastID  = new ArrayList<>();
                    lastID.add(false);
                    
                    // The code and date are read now, because the row is deleted before the
                    // replacement row is inserted.
                    strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id="+id_delete);
                    tipoSQL.add("select");
                    strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);

                    if(!data_select.contains("#ERR:"))
                    {
                        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

                        for(int i=0;i<arrayJson.length();++i)
                        {
                            JSONObject rec;
                            try 
                            {
                                rec = arrayJson.getJSONObject(i);
                                id_sian_deri=rec.getInt("invio_sian_id");
                                cod_oper_de=rec.getString("cod_oper");
                                data_oper=rec.getString("data_oper");
                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                                return false;
                            } 
                        }
                    }
                    else
                    {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
                        return false;
                    }

                    int id_mov_=0;
                    strSQL  = new ArrayList<>();
                    tipoSQL  = new ArrayList<>();
                    lastID  = new ArrayList<>();
                    lastID.add(false);
                    strSQL.add("SELECT id FROM c_movimenti WHERE id_oper="+id_delete);
                    tipoSQL.add("select");
                    strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
                    if(!data_select.contains("#ERR:"))
                    {
                     JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                        for(int i=0;i<arrayJson.length();++i)
                        {
                            JSONObject rec;
                            try 
                            {
                                rec = arrayJson.getJSONObject(i);
                                id_mov_=rec.getInt("id");
                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                                return false;
                            } 
                        }
                    }    
                    else
                    {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
                        return false;
                    }

                    strSQL  = new ArrayList<>();
                    tipoSQL  = new ArrayList<>();
                    lastID  = new ArrayList<>();
                    lenghtBidimensionalArray  = new ArrayList<>();
                    int iterator=0;
                    // una riga per la cancellazione, una in piu per il movimento storno se inviato al SIAN
                    if(id_sian_deri>0)
                    {
                        tipo_ins = new String[2][14];
                        valore = new String[2][14];
                    }
                    else
                    {
                        tipo_ins = new String[1][14];
                        valore = new String[1][14];
                    }

                    //ELIMINO IL MOVIMENTO
                    lastID.add(false);
                    // The operation row is always deleted. The replacement insert follows only
                    // when an invio_sian_id exists.
                    strSQL.add("DELETE FROM c_operazioni WHERE id="+id_delete);
                    tipoSQL.add("delete");
                    lenghtBidimensionalArray.add(0);
                    tipo_ins[iterator][0] = "";
                    valore[iterator][0] = "";
                    iterator++;
                    lastID.add(false);
                    if(id_sian_deri>0)
                    {
                        //creo movimento storno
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
                        valore[iterator][13] = ""+id_sian_deri;
                        iterator++;
                    }

                    strJson = FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL,strSQL,tipo_ins,valore,lastID,lenghtBidimensionalArray);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);

                    // The form is reset here. The list reload is done by the caller,
                    // btnEliminaMovimento.
                    if(!data_select.contains("#ERR:"))
                    {
                        resetta();
                        check_idSian.setVisible(false);
                        label_Sian.setVisible(false);
                        check_idSian.setText("0");
                        check_idSian.setSelected(false);
                        
                        FXMLDocumentController.toast.startToast("Operazione completata.","SUCCESSO","SUCCESSO");
                    }
                    else
                    {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",data_select);
                    }
                }
                else
                {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",data_select);
                }
            }catch(Exception ex)
            {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",ex.getMessage());
            }
        }
        
        return false;
    }
    
    private void cercaProdottoSecondo(ObservableValue observable, String oldValue, String newValue)
    {
        try 
        {
            String prodotto;
            // Opens the product picker when the field goes from empty to one character. Setting
            // the chosen code fires this listener again, but that text is longer than one
            // character, and clearing it gives "", so neither opens a second dialog.
            if (!newValue.equals("")) {
                
                if (newValue.length() == 1) {
                    prodotto = editText_prodotto2.getText().trim();
                    FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Prodotto");
                    stage.setScene(new Scene((Pane) loader.load()));

                    SearchProdottoPool controller = loader.<SearchProdottoPool>getController();
                    // The search starts from the typed character and is limited to
                    // sian_cat_prodotto 15.
                    controller.setSearch(newValue, "AND (CAST(a.sian_cat_prodotto AS UNSIGNED)=15)","");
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
                    
                  
                    // A chosen product fills code and description and locks the field. Closing
                    // without a choice clears both fields and unlocks it.
                    if(!codice.equals(""))
                    {
                        editText_prodotto2.setText(codice);
                        editText_prodotto2.setEditable(false);
                        editText_prodottodescr2.setText(descr);
                    }
                    else
                    {
                        editText_prodotto2.setText("");
                        editText_prodotto2.setEditable(true);
                        editText_prodottodescr2.setText("");
                    }     
                    stage.close();
                } 
            }
        }
        catch (Exception ex)
        {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",ex.toString());
        }
    }
    
    private void cercaProdottoPrimo(ObservableValue observable, String oldValue, String newValue)
    {
        try 
        {
            String prodotto;
            if (!newValue.equals("")) {
                
                // The same one-character trigger as cercaProdottoSecondo, for the unloaded
                // product. When the product is chosen, the certification combo is also prepared.
                if (newValue.length() == 1) {
                    prodotto = editText_prodotto1.getText().trim();
                    FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Prodotto");
                    stage.setScene(new Scene((Pane) loader.load()));

                    SearchProdottoPool controller = loader.<SearchProdottoPool>getController();
                    // With vessel management the third search argument is ">0", which is left
                    // empty otherwise. The category and stato fisico filter is the same in both
                    // calls.
                    if(GESTIONE_VASCHE)
                    {
                        controller.setSearch(newValue, " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1 || a.sian_cod_stato_fisico='') AND ( (CAST(a.sian_cat_prodotto AS UNSIGNED)=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=5) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=12) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=13) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=14) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR ((CAST(a.sian_cat_prodotto AS UNSIGNED)>=21) AND (CAST(a.sian_cat_prodotto AS UNSIGNED)<=31)))",">0");
                    }
                    else
                    {
                        controller.setSearch(newValue, " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1 || a.sian_cod_stato_fisico='') AND ( (CAST(a.sian_cat_prodotto AS UNSIGNED)=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=5) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=12) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=13) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=14) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR ((CAST(a.sian_cat_prodotto AS UNSIGNED)>=21) AND (CAST(a.sian_cat_prodotto AS UNSIGNED)<=31)))","");
                    }
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    
                    stage.showAndWait();

                    
                    String codice=controller.getCodice();
                    String descr=controller.getDesString();
                    String atto_cert=controller.getAttoCert();
                    controller.getStatoFisico();
                    controller.getAnno();
                    controller.getCapacita();
                    controller.getID();
                    
                  
                    if(!codice.equals(""))
                    {
                        editText_prodottodescr1.setText(descr);
                        editText_prodotto1.setText(codice);
                        editText_prodotto1.setEditable(false);

                        // Only a product whose atto_cert is "2" gets its certification list. Any
                        // other product empties the combo, so salva then finds no certification
                        // selected.
                        if(atto_cert.equals("2"))
                        {
                            riempiComboBoxCertificazione(codice);
                        }
                        else
                        {
                            items.clear();
                            cmbx_certificazione1.setItems(items);
                        }
                    }
                    else
                    {
                        editText_prodottodescr1.setText("");
                        editText_prodotto1.setText("");
                        editText_prodotto1.setEditable(true);
                    }     
                    stage.close();
                } 
            }
        }
        catch (Exception ex)
        {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",ex.toString());
        }
    }
}
