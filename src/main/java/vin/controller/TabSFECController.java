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

/**
 * Controller for the SFEC tab. It holds the product pool tables, the cellar operations table, the
 * vinification print and the opening of the product registry tab.
 */
public class TabSFECController  implements Initializable {

    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_4 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_5 = FXCollections.observableArrayList();
    ObservableList<CertificazioneComboBox> items = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_esoneroderoga = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_ente = FXCollections.observableArrayList();

    /**
     * This key makes the open-tab registry entries specific to the current company, sub-company,
     * ICQRF code and client code.
     */
    String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ +FXMLDocumentController.GLOBAL_ICQRF+FXMLDocumentController.GLOBAL_CODCOMM;

    List<String> docsMX = null;

    int idRowSelected = 0;

    @FXML
    public Label label_Sian;
    @FXML
    private AnchorPane anchormaster;
    @FXML
    public CheckBox check_idSian;
    @FXML
    public DatePicker dtp_dataoper;
    @FXML
    ComboBox<CertificazioneComboBox> cmbx_certificazione1;
    @FXML
    public TextArea note;

    /**
     * riferimenti a oggetti dell'interfaccia grafica - table1 
     */
    @FXML
    public TextField editText_prodotto1;
    @FXML
    public TextField editText_prodottodescr1;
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

    public boolean flag_modifica = false;

    boolean GESTIONE_VASCHE = false;
    boolean KG_ROUNDUP = false;
    
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    JasperReport jasperReport = new JasperReport();

    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;

    boolean controlIfChangeDate = false;

    
    /**
    * funzione per la stampa TABELLA VINIFICAZIONE
    *
    */
    @FXML
    void btnStampaVinificazione(ActionEvent event) throws IOException, JSONException {

        /* date serie documenti */
        String dadatavin = "";
        String adatavin = "";
        String adata = LocalDate.now().toString();
        // The document series always starts from this fixed date and ends today, whatever
        // vinification period is chosen.
        String dadata = "2017-01-01";
        
        /* imposto date serie documenti in base al mese corrente */
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based (January is 0), so one is added to get the calendar month,
        // 1 to 12.
        int meseCorrente = now.get(Calendar.MONTH) + 1;
        // The vinification period always runs from 1 August to 31 July of the next year. From
        // August onward it starts in the current year; otherwise it started in the previous year.
        // For example, a run in March 2024 gives 2023-08-01 to 2024-07-31.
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
        // The service reports failure by putting "#ERR:" in its reply. On failure no report is
        // built and the reply text is shown as the error message.
        if (!data_select.contains("#ERR:")) {

            // This reads the per-user temporary table that the request above has just created. The
            // name is "table_" followed by the user name in lower case, so this must run only
            // after a successful creation.
            String strWHERE = "SELECT id,invio_sian_id,data_oper, cod_oper, sigla, num_doc, cod_tipo_vino, descrizione,annata, num_prot_ido,ente_cert,data_ido,qta,cod_mx,cod_clifor, sian_cat_prodotto,sian_cod_stato_fisico,litri, progr FROM table_" + FXMLDocumentController.GLOBAL_UTENTE.toLowerCase();

            // The keys and values are paired by position, so entries must be added in the same
            // order to both lists.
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
            // The call asks the server to build the report and get back a file name, and that file
            // is then downloaded to a temporary location.
            String resp = jasperReport.JSONjr(nomeFileJRXML, key, value, 2);
            String nomeFile = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "JasperReport#@" + resp);
            FXMLDocumentController.util.downloadFileTemp(nomeFile);

        } else {
          
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }


    }

  

    @FXML
    void btnActionModificaProdotto(ActionEvent event) throws IOException, URISyntaxException {

        String prodotto = editText_prodotto1.getText();
        // An empty product code does nothing, so no registry tab is opened for a blank field.
        if (!prodotto.equals("")) {
            // Only one product registry tab is kept for each key. If one is already open, its
            // content is reloaded and selected instead of adding a second tab.
            Tab er = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");

            if (er != null) {
                /* MI POSIZIONO SUL TAB openTabs gia' aperto */
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                // The content is replaced with a new load so the new controller receives the
                // product below, instead of the tab keeping earlier state.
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
                // This assumes the anchor pane sits two levels below the TabPane, which is the tab
                // content inside the pane's internal skin node. A different nesting would break
                // this cast.
                TabPane pane = (TabPane) anchormaster.getParent().getParent();
                pane.getTabs().add(tabe);
                pane.getSelectionModel().select(tabe);

                // The tab is registered here and removed when it is closed, so a closed tab is
                // never reused from the registry.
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
     * Same flow as the first button, but it takes the product from the second table's field and
     * shares the same registry entry.
     */
    @FXML
    void btnActionModificaProdotto2(ActionEvent event) throws IOException, URISyntaxException {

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
        ColumnTablePoolCompleta d = (ColumnTablePoolCompleta) t.getRowValue();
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

        // With an empty product, the density stays 0 and the unit stays empty, so the quantity is
        // copied one to one.
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0d;

            if (!sian.contains("#ERR")) {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                // If the reply holds several rows, the density from the last row wins.
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }

        double qtaKg = 0d;
        double qtaL = 0d;
        // The unit being edited is worked out from the column header text: any header containing
        // "kg" counts as a kilogram column.
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = (double) t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0d) {
                // A density of 99 or more is taken as equal to 1, so no conversion is done. Below
                // that the value is divided and rounded to 3 decimals. For example, 100 kg with a
                // density of 0.8 gives 125.000 L.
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
                // Here the value is multiplied instead. For example, 100 L with a density of 0.8
                // gives 80.000 kg.
                if (massa < 99d) {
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
                    // The stock check runs only when a vessel is tracked, is not part of a vessel
                    // group, and the product is either in litres or in kg with a known density. In
                    // all other cases the entered value is accepted without a check.
                    if (um.toLowerCase().equals("kg") && massa > 0d || um.toLowerCase().equals("l")) {
                        /* la qta in litri non puo' superare la giacenza del vaso */
                        double fr = giacenza;
                        // The check always compares litres against the stock, whichever column was
                        // edited. A value equal to the stock is allowed.
                        if (!(qtaL <= fr)) {
                            error = "La Qta inserita non pu\u00f2 essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                            // If the value is rejected, the method returns before anything is
                            // written, so the row keeps its previous quantities.
                            return;
                        }
                        // The raw edited value goes into the kg field whichever column was edited.
                        // When the edit was in litres, the lines below then overwrite it with the
                        // converted kg value.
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

        // After a kg edit only the litres are updated. After a litre edit the kg value is
        // optionally rounded up before it is stored.
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else {
            if (KG_ROUNDUP) {
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            d.setColumn_qtaKg(qtaKg);
        }
    }
    
}
