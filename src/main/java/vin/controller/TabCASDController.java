package vin.controller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniDocumenti;
import vin.Class.ColumnTablePoolCompleta;
import vin.Class.IdoneitaImbSfuso;
import vin.Uility.AutoCompleteComboBoxListener;
import vin.Uility.SQLutil;
import java.io.FileNotFoundException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.time.LocalDate;
import javafx.scene.control.TextInputDialog;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import vin.Class.ProgressBAr;
import vin.Class.ProgressImportDBEsterno;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.control.TableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;
import vin.Class.CheckBoxTableCell;
import vin.Class.ComboBoxCell;
import vin.Class.DatePickerCell;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleKg;
import vin.Class.EditingCellDoubleLottoAQ;
import vin.Class.EditingCellDoubleVascaAQ;
import vin.Class.EditingCellIntDocumenti;
import vin.Class.EditingCellStringDocumenti;
import vin.Class.EditingCellStringDouble;

/**
 * Keeps both the form state and the server calls in one controller; handlers read the JavaFX
 * controls directly, so salva, modifica and elimina assume initialize has already filled the
 * combos, bound the lists and wired the table columns.
 */
public class TabCASDController implements Initializable {

    @FXML  //  bolleaq
    public ComboBox cmbx_sigla_aq;
    @FXML  // bolleaq
    public TextField editText_serie_aq;
    @FXML
    public TextField editText_numero_aq;
    @FXML
    public DatePicker dtp_data_aq;
    @FXML
    public Label label_Sian_aq;
    @FXML
    public CheckBox check_idSian_aq;
    @FXML
    public ComboBox cmbx_esoneroderoga_aq;
    @FXML
    public ComboBox cmbx_codicesoggetto_casd;
    @FXML
    public TextArea note_casd;
    @FXML
    public TextField editText_numerodocgiust_casd;
    @FXML
    public DatePicker dtp_docgiustificativo_casd;

    String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ + FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;
    /**
     * External documents created during the current save, one pipe-separated descriptor each:
     * positions 0 to 3 hold sigla, serie, numero and a yyyyMMdd date, 5 and 6 hold causale and
     * magazzino, and insert_update reads position 4 as the movement type. salva builds a new list
     * on every save, so insert_update only ever sees documents from that save.
     */
    List<String> docsMX = null;
    int iteratoreMX = 0;
    String num_prot_vecchio = "";
    /**
     * Set by elimina from the deleted row's invio_sian_id; a value above zero makes elimina insert
     * a replacement operation row in the same batch as the delete.
     */
    int id_sian_deri = 0;
    String cod_oper_de = "";
    /**
     * Shared statement builder: after each insert_* call the code appends its strSQL, tipoinsSQL,
     * lengthSQL, lastID, tipovaloreSQL and valoreSQL lists to the batch, so that copy has to
     * happen before the next insert_* call on it.
     */
    SQLutil sqlUtil = new SQLutil();
    /**
     * Integer.MAX_VALUE stands for an operation with no stored mx_id; modifica and elimina turn a
     * "null" mx_id into 2147483647, the same number, and insert_update writes it back as a string.
     */
    int mx_id = Integer.MAX_VALUE;
    /**
     * Id of the operation loaded for editing, or -1 for a new one; salva passes it to
     * insert_update as the row to delete when flag_modifica is set.
     */
    public int idRowSelected = -1;
    /**
     * Starts with a null entry, so selectFirst on the exemption combo shows no choice; modifica
     * relies on that when the stored code is empty.
     */
    public ObservableList< CodiceDescrizione> lista_cmbx_esoneroderoga_aq = FXCollections.observableArrayList();
    /**
     * Rows of the vessel grid; salva and insert_update read these objects directly, so a cell edit
     * counts only once its commit handler has written it into the row.
     */
    public ObservableList< ColumnTablePoolCompleta> lista_vasca_aq = FXCollections.observableArrayList();
    /**
     * Rows of the packaged-product grid, where the quantity is a count of packages
     * (column_nconfez); insert_update works out litres and kg from it when saving.
     */
    public ObservableList< ColumnTablePoolCompleta> lista_lotto_aq = FXCollections.observableArrayList();
    public ObservableList< CodiceDescrizione> lista_cmbx_sigla_aq = FXCollections.observableArrayList();
    /**
     * Filled by btnAggiungiVascaAQ with the suitability records offered in the choice dialog;
     * cleared before each fill.
     */
    public ObservableList< IdoneitaImbSfuso> lista_cmbxidoneita_aq = FXCollections.observableArrayList();
    public ObservableList< CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();
    /**
     * Starts with a null entry so the certifying-body cells can be left empty; loaded once by
     * riempiComboBoxEnteCertificatore.
     */
    public ObservableList< CodiceDescrizione> lista_entecertificatore = FXCollections.observableArrayList();
    /**
     * Supplier list behind the autocomplete combo, with a leading null entry so the combo can show
     * no supplier.
     */
    public ObservableList< CodiceDescrizione> lista_cmbx_fornitori = FXCollections.observableArrayList();
    /**
     * Rows of the kg grid; insert_update writes one movement per row only when the product's unit
     * is kg or g.
     */
    public ObservableList< ColumnTablePoolCompleta> lista_kg_aq = FXCollections.observableArrayList();
    /**
     * Supplier code mapped to a 15-item list in fixed order: name, address, locality, postal code,
     * province, VAT number, tax code, legal-entity flag, ISO country, ISTAT code, payment code (an
     * Integer), web, e-mail, fax and phone; readers use index positions, so the order must not
     * change.
     */
    public HashMap<String, List> mapMexalCliFor = new HashMap<>();
    /**
     * True once modifica has loaded an operation; it makes salva check for a date change and makes
     * insert_update delete the old row before inserting the new one. resetta and a successful save
     * clear it.
     */
    public boolean flag_modifica = false;
    boolean GESTIONE_VASCHE = false;
    boolean KG_ROUNDUP = false;
    public ObservableList< ColumnTableOperazioniDocumenti> lista_operazioni = FXCollections.observableArrayList();
    /**
     * Set only when the user types PROCEDI to accept losing the SIAN progressive after a date
     * change; insert_update then writes invio_sian_id 0 for an unticked SIAN box. salva clears it
     * at the start of each save.
     */
    boolean controlIfChangeDate = false;
    // table operazioni 
    @FXML
    public TableView<ColumnTableOperazioniDocumenti> table_operazioni;
    @FXML
    TableColumn<ColumnTableOperazioniDocumenti, Boolean> checked;
    @FXML
    TableColumn<ColumnTableOperazioniDocumenti, Integer> column_id;
    @FXML
    TableColumn<ColumnTableOperazioniDocumenti, String> column_data;
    @FXML
    TableColumn<ColumnTableOperazioniDocumenti, String> column_operazione;
    @FXML
    TableColumn<ColumnTableOperazioniDocumenti, String> column_sigla;
    @FXML
    TableColumn<ColumnTableOperazioniDocumenti, Integer> column_serie;
    @FXML
    TableColumn<ColumnTableOperazioniDocumenti, Integer> column_numero;
    @FXML
    TableColumn<ColumnTableOperazioniDocumenti, Integer> column_progressivo;
    /**
     * Shows lista_vasca_aq; its quantity columns use EditingCellDoubleVascaAQ cells that receive
     * this controller.
     */
    @FXML
    public TableView<ColumnTablePoolCompleta> table_vasca_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_codicevasca_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_prodottovasca_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_gginv_vasca_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Double> column_capacitavasca_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Double> column_qtaL_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_prodottodescrvasca_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_nprotocollovasca_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_entecertvasca_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Date> column_datacertvasca_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_percigp_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltot_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpot_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleff_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_tenorezucchero_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_descrvasca_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Boolean> column_invio_aq;
    /**
     * Shows lista_kg_aq; the kg quantity column uses EditingCellDoubleKg.
     */
    @FXML
    public TableView<ColumnTablePoolCompleta> table_kg_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Integer> column_id_kg_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_prodotto_kg_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr_kg_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_gginv_kg_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Double> column_qta_kg_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_percigpkg_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltotkg_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpotkg_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleffkg_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_tenorezuccherokg_aq;
    /**
     * Shows lista_lotto_aq; the package count column uses EditingCellDoubleLottoAQ cells that
     * receive this controller.
     */
    @FXML
    public TableView<ColumnTablePoolCompleta> table_lotto_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_prodottolotto_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_prodottodescrlotto_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_prodottomxlotto_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_gginv_lotto_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_percigplotto_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltotlotto_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpotlotto_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolefflotto_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_tenorezuccherolotto_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_nprotocollolotto_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Date> column_datacertlotto_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_entecertlotto_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_codicelotto_aq;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Double> column_qtalotto_aq;
    /**
     * Look-back in days for refreshLista, read from the WBS_SHOW_LISTE_OPERAZIONI parameter in
     * initialize.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;

    /**
     * Loads the certifying bodies of the current company and sub-company into
     * lista_entecertificatore, which feeds the certifying-body cells of the vessel and lot grids.
     * On a server or JSON error it shows an alert and stops, keeping whatever rows were added
     * before the failure.
     */
    private void riempiComboBoxEnteCertificatore() throws JSONException {
        lista_entecertificatore.clear();
        // The leading null lets a grid cell hold no certifying body.
        lista_entecertificatore.add(null);
        String request;
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<int[]> dateI = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        lastID.add(false);
        tipoSQL.add("select");
        // Company and sub-company come from the global session values; the query has no other
        // filter.
        String aasql = "SELECT id,descrizione FROM ente_certificatore WHERE azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' ";
        strSQL.add(aasql);

        request = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + request);
        // The server reports failures inside the reply text, so the code checks for the "#ERR:"
        // marker instead of catching an exception.
        if (data_select.contains("#ERR:")) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            return;
        }
        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
        for (int i = 0; i < arrayJson.length(); i++) {
            JSONObject rec;
            try {
                rec = arrayJson.getJSONObject(i);
                // The numeric id becomes the code as a string, e.g. id 7 gives code "7"; modifica
                // and btnAggiungiVascaAQ build matching entries from getIdEnteCertificatore.
                lista_entecertificatore.add(new CodiceDescrizione(rec.getInt("id") + "", rec.getString("descrizione")));
            } catch (JSONException ex) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                return;

            }
        }
    }

    /**
     * Loads every customer or supplier from searchCliForDB into mapMexalCliFor and
     * lista_cmbx_fornitori, then binds the list to the subject combo with an autocomplete
     * listener. A missing or mistyped field in any record throws JSONException, which is caught
     * here and shown; records already read stay in the list.
     */
    public void setComboboxAutoCompleteFornitori(String st) throws JSONException, IOException {
        try {
            String descrizione = "", codice = "", localita = "", cap = "", provincia = "", indirizzo = "", pers_giuridica = "", cod_fiscale = "", piva = "", paese_iso = "", cod_istat_prov_comune = "", web = "", email = "", fax = "", telefono = "";
            int cod_pag = 0;
            lista_cmbx_fornitori.clear();
            lista_cmbx_fornitori.add(null);
            // Cleared together with the list so codes from an earlier load do not linger.
            mapMexalCliFor.clear();
            List list = new ArrayList();
            // Both filters are empty, and the whole reply is used as the list.
            String ar = FXMLDocumentController.util.searchCliForDB("", "");
            if (ar.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ar);
                return;
            }
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(ar);
            for (int k = 0; k < arrayJson.length(); k++) {
                // each supplier code gets its own list in the map
                list = new ArrayList();
                JSONObject rec = arrayJson.getJSONObject(k);
                descrizione = rec.getString("rag_soc");
                codice = rec.getString("codice");
                indirizzo = rec.getString("indirizzo");
                localita = rec.getString("localita");
                cap = rec.getString("cap");
                provincia = rec.getString("provincia");
                piva = rec.getString("p_iva");
                cod_fiscale = rec.getString("cod_fisc");
                // The record stores a natural-person flag and the form keeps the opposite, a
                // legal-entity flag: "S" gives "N", anything else gives "S".
                if (rec.getString("pers_fisica").equals("S")) {
                    pers_giuridica = "N";
                } else {
                    pers_giuridica = "S";
                }
                paese_iso = rec.getString("paese_iso");
                // codice istat comune
                cod_istat_prov_comune = rec.getString("cod_istat_prov_comume");
                // Read with getInt, so a non-numeric payment code stops the load with a
                // JSONException.
                cod_pag = rec.getInt("cod_pag");
                web = rec.getString("web");
                email = rec.getString("email");
                fax = rec.getString("fax");
                telefono = rec.getString("telefono");
                // This order defines the index positions documented on mapMexalCliFor.
                list.add(descrizione);
                list.add(indirizzo);
                list.add(localita);
                list.add(cap);
                list.add(provincia);
                list.add(piva);
                list.add(cod_fiscale);
                list.add(pers_giuridica);
                list.add(paese_iso);
                list.add(cod_istat_prov_comune);
                list.add(cod_pag);
                list.add(web);
                list.add(email);
                list.add(fax);
                list.add(telefono);
                mapMexalCliFor.put(codice, list);
                // The combo shows CodiceDescrizione items; salva reads the code back through
                // AutoCompleteComboBoxListener.getComboBoxValue.
                lista_cmbx_fornitori.add(new CodiceDescrizione(codice, descrizione));
            }
            cmbx_codicesoggetto_casd.setItems(lista_cmbx_fornitori);
            // The listener is built for its effect on the combo; the reference itself is not kept.
            AutoCompleteComboBoxListener sup = new AutoCompleteComboBoxListener(cmbx_codicesoggetto_casd);

        } catch (JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Shows a modal choice list and returns the chosen string, or "" when nothing was chosen.
     * btnAggiungiLottoAQ puts "" first in its list, so picking that entry also gives "".
     */
    public String choiceInputDialog(String title, String headerText, String contentText, List choices) {
        ChoiceDialog<String> choice = new ChoiceDialog<String>(null, choices);
        // The converter ignores the pressed button, so any non-null value it returns makes
        // showAndWait present and the selected item is read back directly; with no item chosen the
        // dialog yields "", whichever button closed it.
        choice.setResultConverter(buttonType -> choice.getSelectedItem());
        choice.setTitle(title);
        choice.setHeaderText(headerText);
        choice.setContentText(contentText);
        Optional<String> result = choice.showAndWait();
        if (result.isPresent()) {

            return choice.getSelectedItem();
        }
        return "";
    }

    /**
     * Loads the SIAN exemption and derogation causes into the exemption combo. The query has no
     * company filter, so every caller gets the same list.
     */
    public void setListaComboboxEsoneroDerogaAQ() throws JSONException {
        String request;
        lista_cmbx_esoneroderoga_aq.clear();
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<int[]> dateI = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        lastID.add(false);
        tipoSQL.add("select");
        String aasql = "SELECT CODICE,DESCRIZIONE FROM sian_t_causale_obbligo_deroga ";
        strSQL.add(aasql);

        request = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + request);
        // The blank entry goes in before the error check, so the list keeps it even when the query
        // fails.
        lista_cmbx_esoneroderoga_aq.add(null);
        if (data_select.contains("#ERR:")) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            return;
        }
        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
        for (int i = 0; i < arrayJson.length(); i++) {
            JSONObject rec;
            try {
                rec = arrayJson.getJSONObject(i);
                lista_cmbx_esoneroderoga_aq.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
            } catch (JSONException ex) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                return;
            }
        }
        // Reached only when every record parsed; on the first-load error path the combo is never
        // given the list.
        cmbx_esoneroderoga_aq.setItems(lista_cmbx_esoneroderoga_aq);
    }

    /**
     * Rebuilds the nine fixed document codes. The codes drive rules elsewhere: CL creates an
     * external load document, CL, BD and DL let numero default to "0", MVV needs the
     * supporting-document fields, and CL, BD, DL and RC save with operation code CA instead of AQ.
     */
    public void setListaComboboxSiglaAQ() throws JSONException {
        lista_cmbx_sigla_aq.clear();
        lista_cmbx_sigla_aq.add(new CodiceDescrizione("CL", "- Carico lavorazione"));
        lista_cmbx_sigla_aq.add(new CodiceDescrizione("BF", "- Bolla Fornitore"));
        lista_cmbx_sigla_aq.add(new CodiceDescrizione("FF", "- Fattura Fornitore"));
        lista_cmbx_sigla_aq.add(new CodiceDescrizione("NC", "- Nota credito"));
        lista_cmbx_sigla_aq.add(new CodiceDescrizione("BD", "- Bolla deposito"));
        lista_cmbx_sigla_aq.add(new CodiceDescrizione("DL", "- Deposito lavorazione"));
        lista_cmbx_sigla_aq.add(new CodiceDescrizione("RC", "- Reso Cliente"));
        lista_cmbx_sigla_aq.add(new CodiceDescrizione("MVV", "- Documento Acc.Vitivinicolo"));
        lista_cmbx_sigla_aq.add(new CodiceDescrizione("OF", "- Ordine Fornitore"));
        cmbx_sigla_aq.setItems(lista_cmbx_sigla_aq);
    }


    /**
     * Checks the form and, when it passes, saves it. Every problem found is collected into
     * campi_vuoti and shown in one alert. With no problems and sigla CL it first creates an
     * external load document from the grid rows that have an external product code; the descriptor
     * returned then replaces sigla, serie and numero before insert_update writes the database
     * batch. Any failure in creating the document shows an alert, and nothing is written to the
     * database.
     */
    public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {
        
        // Reset on every save, so a PROCEDI confirmation applies only to the save that asked for
        // it.
        controlIfChangeDate = false;
        List prodotto = new ArrayList();
        List qta = new ArrayList();
        List lotto_vasca = new ArrayList();
        List lotto_numero_ordine = new ArrayList();
        
        HashMap lis = FXMLDocumentController.util.getParameters();
 
        boolean trasMexal = Boolean.parseBoolean(lis.get("MEXAL_COLLEGAMENTO").toString());
        boolean mexalProdottoConf = Boolean.parseBoolean(lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString());
        boolean mexalProduzione = Boolean.parseBoolean(lis.get("MEXAL_PRODUZIONE").toString());
        // Decides whether lot codes and lot quantities go with the packaged rows sent to
        // SLCLCreate.
        boolean collegamento_wbsmexallotti = Boolean.parseBoolean(lis.get("WBS_MEXAL_LOTTI").toString());
        
        String mx_doc_rag_soc = "";
        String mx_doc_indirizzo = "";
        String mx_doc_localita = "";
        String mx_doc_cap = "";
        String mx_doc_provincia = "";
        String mx_doc_piva = "";
        String mx_doc_codfiscale = "";
        String mx_doc_persgiu = "";
        
        // Twenty slots hold the messages; this method can add at most nine (date, sigla, two
        // document fields, products, three quantity checks and warehouse), so count stays in
        // range.
        String campi_vuoti[] = new String[20];
        int count = 0;
        int[] mx_doc_num_dbp = null;
        
       
        String data_oper = "";
        // LocalDate.toString gives yyyy-MM-dd, the format stored in data_oper; an empty picker
        // leaves "" and triggers the required-field message below.
        LocalDate enddtp = dtp_data_aq.getValue();
            if (enddtp != null) {
                data_oper = enddtp.toString();
            }
        
        String codicli = "";
        String mx_doc_clifor = "";
        String mx_doc_iso = "";
        String mx_cod_istat_prov_comune = "";
        String mx_cod_pag = "";
        String mx_web = "";
        String mx_email = "";
        String mx_fax = "";
        String mx_telefono = "";
        String mx_doc_cliforTipo = "";
        
        // The subject's details are fetched again from the server instead of mapMexalCliFor, so
        // the saved name and address match the database at save time.
        if (cmbx_codicesoggetto_casd != null) {
            CodiceDescrizione er = AutoCompleteComboBoxListener.getComboBoxValue(cmbx_codicesoggetto_casd);
            if (er != null) {
                codicli = er.getCodice();
                mx_doc_clifor = codicli;
                if (!mx_doc_clifor.equals("")) {
                    List list = new ArrayList<>();
                    String ar = FXMLDocumentController.util.searchCliForDB(mx_doc_clifor, "");
                    if (!ar.contains("#ERR:")) {
                        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(ar);
                        // If the lookup returns several records, the last one's values are the
                        // ones kept.
                        for (int k = 0; k < arrayJson.length(); k++) {
                            list.clear();
                            JSONObject rec = arrayJson.getJSONObject(k);
                            String persona_giuridica = "";
                            if(rec.getString("pers_fisica").equals("S")){
                                persona_giuridica = "N";
                            } else {
                                persona_giuridica = "S";
                            }
                            // Values are trimmed before saving; tipo is read only here and saved
                            // as mx_doc_cli_tipo.
                            mx_doc_cliforTipo = rec.getString("tipo").trim();
                            mx_doc_rag_soc = rec.getString("rag_soc").trim();
                            mx_doc_clifor = rec.getString("codice").trim();
                            mx_doc_indirizzo = rec.getString("indirizzo").trim();
                            mx_doc_localita = rec.getString("localita").trim();
                            mx_doc_cap = rec.getString("cap").trim();
                            mx_doc_provincia = rec.getString("provincia").trim();
                            mx_doc_piva = rec.getString("p_iva").trim();
                            mx_doc_codfiscale = rec.getString("cod_fisc").trim();
                            mx_doc_persgiu = persona_giuridica.trim();
                            mx_doc_iso = rec.getString("paese_iso").trim();
                            mx_cod_istat_prov_comune = rec.getString("cod_istat_prov_comume").trim();
                            mx_cod_pag = rec.getInt("cod_pag")+"";
                            mx_web = rec.getString("web").trim();
                            mx_email = rec.getString("email").trim();
                            mx_fax = rec.getString("fax").trim();
                            mx_telefono = rec.getString("telefono").trim();
                        }
                    }
                }
            }
        }
        
       
        // Trimmed so a note made only of spaces is saved empty.
        String nota = note_casd.getText().trim();
        
        String data_docgiust = "";
        if (dtp_docgiustificativo_casd != null) {
            LocalDate enddtwp = dtp_docgiustificativo_casd.getValue();
            if (enddtwp != null) {
                data_docgiust = enddtwp.toString();
            }
        }
        String num_docgiust = editText_numerodocgiust_casd.getText().trim();
        
        String serie = "";
        String numero = "";
        // The selected item is a CodiceDescrizione, so only its code, such as "CL", drives the
        // rules below.
        CodiceDescrizione cd = (CodiceDescrizione) cmbx_sigla_aq.getSelectionModel().getSelectedItem();
        String sigla = "";
        if (cd != null) {
            sigla = cd.getCodice();
        }
        CodiceDescrizione cde = (CodiceDescrizione) cmbx_esoneroderoga_aq.getSelectionModel().getSelectedItem();
        String codice_esoneroderoga = "";
        if (cde != null) {
            codice_esoneroderoga = cde.getCodice();
        }
        serie = editText_serie_aq.getText().trim();
        numero = editText_numero_aq.getText().trim();

        // Date and sigla are always required; the other required fields depend on the sigla.
        if (data_oper.equals("")) {
            campi_vuoti[count] = "(DataOperazione) Campo obbligatorio";
            count++;
        }
        if (sigla.equals("")) {
            campi_vuoti[count] = "(Sigla) Campo obbligatorio";
            count++;
        }
        // MVV needs the supporting document's date and number; serie and numero are not checked
        // for it.
        if (sigla.equals("MVV")) {
            if (data_docgiust.equals("")) {
                campi_vuoti[count] = "(Data Doc.Giustificativo) Campo obbligatorio";
                count++;
            }
            if (num_docgiust.equals("")) {
                campi_vuoti[count] = "(Num. Doc.Giustificativo) Campo obbligatorio";
                count++;
            }
        } else {
            // CL, BD and DL accept an empty number and save it as "0"; for CL an external document
            // later supplies the real numbering.
            if (sigla.equals("CL") || sigla.equals("BD") || sigla.equals("DL")) {
                String h = "";
                if (numero.equals("")) {
                    numero = "0";
                }
            } else {
                if (numero.equals("")) {
                    campi_vuoti[count] = "(Numero) Campo obbligatorio";
                    count++;
                }
                if (serie.equals("")) {
                    campi_vuoti[count] = "(Serie) Campo obbligatorio";
                    count++;
                }
            }
        }
        // At least one row in any of the three grids is needed.
        if (lista_lotto_aq.isEmpty() && lista_vasca_aq.isEmpty() && lista_kg_aq.isEmpty()) {
            campi_vuoti[count] = "(Prodotti) Inserire almeno una riga nel documento";
            count++;
        }
        if (lista_kg_aq.size() > 0) {
            double qta_ = 0;
            for (int i = 0; i < lista_kg_aq.size(); i++) {
                qta_ = lista_kg_aq.get(i).getColumn_qtaKg();
            }
            if (qta_ == 0) {
                campi_vuoti[count] = "(Prodotti Kg) Inserire almeno una qta per prodotto";
                count++;
            }
        }
        // Vessel kg are summed over all rows, so the message appears only when the total is zero;
        // rows of 0 and 50 kg total 50 and pass.
        if (lista_vasca_aq.size() > 0) {
            double litri = 0;
            double qta_ = 0;
            for (int i = 0; i < lista_vasca_aq.size(); i++) {
                litri = litri + lista_vasca_aq.get(i).getColumn_qtaL();
                qta_ = qta_ + lista_vasca_aq.get(i).getColumn_qtaKg();
            }
            if (qta_ == 0) {
                campi_vuoti[count] = "(Prodotti Sfusi) Inserire almeno una qta per prodotto";
                count++;
            }
        }
        if (lista_lotto_aq.size() > 0) {
            double qta_ = 0;
            for (int i = 0; i < lista_lotto_aq.size(); i++) {
                qta_ = lista_lotto_aq.get(i).getColumn_nconfez();
            }
            if (qta_ == 0) {
                campi_vuoti[count] = "(Prodotti Imbottigliati) Inserire almeno una qta per prodotto";
                count++;
            }
        }
        
        // The warehouse value can carry a "#ERR" text; it is then shown as one of the validation
        // messages.
        String magazzino = FXMLDocumentController.GLOBAL_MAGAZZINO;
        if (magazzino.contains("#ERR")) {
            campi_vuoti[count] = magazzino;
            count++;
        }
        
        // When editing with the SIAN box unticked and a date that checkIFSameDate reports as
        // changed, the user must type PROCEDI to accept losing the SIAN progressive. Declining
        // does not stop the save; it only leaves controlIfChangeDate false.
        if (flag_modifica) {
            boolean trap = check_idSian_aq.isSelected();
            boolean dater = FXMLDocumentController.util.checkIFSameDate(idRowSelected, data_oper);
            if (!trap && !dater) {
                TextInputDialog dialogim = new TextInputDialog("");
                dialogim.setTitle("SICUREZZA");
                dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                dialogim.setContentText("Password (PROCEDI):");
                Optional<String> resultim = dialogim.showAndWait();
                // The typed text must equal PROCEDI exactly after trimming; case matters.
                if (resultim.isPresent()
                        && resultim.get().trim().trim().equals("PROCEDI")) {
                    controlIfChangeDate = true;
                }
            }
        }

        // Messages are written from index 0 upward, so a filled first slot means at least one
        // problem.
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
            // A new list per save, so descriptors from an earlier save are never linked to this
            // operation.
            docsMX = new ArrayList<>();
            String id = "0";

            // Only CL triggers creation of an external document; other sigla values go straight to
            // insert_update.
            if (sigla.equals("CL")) {
                List<String> prodotto_carico_ = new ArrayList();
                List<Double> qta_carico_ = new ArrayList();
                List<String> lotto_carico_ = new ArrayList();
                List<Double> lotto_qta_carico_ = new ArrayList();
                prodotto_carico_.clear();
                qta_carico_.clear();
                lotto_carico_.clear();
                lotto_qta_carico_.clear();
                if (lista_kg_aq.size() > 0) {
                    for (int i = 0; i < lista_kg_aq.size(); i++) {
                        // Rows without an external product code are left out of the external
                        // document but are still saved by insert_update.
                        if (!lista_kg_aq.get(i).getColumn_prodottoMexal().equals("")) {
                            prodotto_carico_.add(lista_kg_aq.get(i).getColumn_prodotto());
                            qta_carico_.add(lista_kg_aq.get(i).getColumn_qtaKg());

                            lotto_carico_.add("");
                            lotto_qta_carico_.add((double) 0);
                        }
                    }
                }
                // Vessel rows send their kg column as the quantity; the density lookup result is
                // not part of the request.
                if (lista_vasca_aq.size() > 0) {
                    for (int i = 0; i < lista_vasca_aq.size(); i++) {
                        if (!lista_vasca_aq.get(i).getColumn_prodottoMexal().equals("")) {
                            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(lista_vasca_aq.get(i).getColumn_prodotto());
                            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(lista_vasca_aq.get(i).getColumn_prodotto());
                            String UM = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                            double massa_volumica = 0;
                            if (!sian.contains("#ERR")) {
                                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                                for (int o = 0; o < ar.length(); o++) {
                                    JSONObject obj = ar.getJSONObject(o);
                                    massa_volumica = obj.getDouble("sian_massa_volumica");
                                }
                            }
                            prodotto_carico_.add(lista_vasca_aq.get(i).getColumn_prodotto());
                            qta_carico_.add(lista_vasca_aq.get(i).getColumn_qtaKg());

                            lotto_carico_.add("");
                            lotto_qta_carico_.add((double) 0);
                        }
                    }
                }
                // Packaged rows send their external code with a "#@" prefix and the package count
                // as quantity. The four lists stay parallel, one entry per row, so a row with no
                // lot still adds "" and 0.
                if (lista_lotto_aq.size() > 0) {
                    if (collegamento_wbsmexallotti) {
                        for (int i = 0; i < lista_lotto_aq.size(); i++) {
                            if (!lista_lotto_aq.get(i).getColumn_prodottoMexal().equals("")) {
                                // The "#@" prefix sets packaged rows apart from the kg and vessel
                                // rows, which send the product code as is.
                                prodotto_carico_.add("#@"+lista_lotto_aq.get(i).getColumn_prodottoMexal());
                                qta_carico_.add(lista_lotto_aq.get(i).getColumn_nconfez());

                                lotto_carico_.add(lista_lotto_aq.get(i).getColumn_lotto());
                                lotto_qta_carico_.add(lista_lotto_aq.get(i).getColumn_nconfez());
                            }
                        }
                    } else {
                        for (int i = 0; i < lista_lotto_aq.size(); i++) {
                            if (!lista_lotto_aq.get(i).getColumn_prodottoMexal().equals("")) {
                                prodotto_carico_.add("#@"+lista_lotto_aq.get(i).getColumn_prodottoMexal());
                                qta_carico_.add(lista_lotto_aq.get(i).getColumn_nconfez());

                                lotto_carico_.add("");
                                lotto_qta_carico_.add((double) 0);
                            }
                        }
                    }
                }

                // If no row had an external code, no document is created and docsMX stays empty.
                if (prodotto_carico_.size() > 0) {
                    // On success the reply is the pipe descriptor of the new document; on failure
                    // it contains "#ERR".
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_oper, qta_carico_, prodotto_carico_, "CL", "CAR", "CASD", lotto_carico_, lotto_qta_carico_, idRowSelected);
                    if (ret.contains("#ERR")) {
                        // roll back the documents already created on Mexal
                        for (int i = 0; i < docsMX.size(); i++) {

                            String[] si = new String[1];
                            int[] se = new int[1];
                            int[] nu = new int[1];
                            String[] da = new String[1];
                            String[] cl = new String[1];

                            // Each descriptor's yyyyMMdd date is rebuilt as yyyy-MM-dd from the
                            // slices 0–4, 4–6 and 6–8 before deleteDocMexal is called.
                            String[] h = docsMX.get(i).toString().split("\\|");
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
                        // A reply mentioning "Documento" gets an added hint that the user must
                        // close the document left open and confirm again.
                        if (ret.contains("Documento")) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l\'operazione su WBS");
                            return;
                        } else {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                            return;
                        }
                    } else {
                        // Kept so insert_update can link the document to the operation and delete
                        // it if the database batch fails.
                        docsMX.add(ret);
                    }
                }
            }

            
            // Each descriptor overwrites sigla, serie and numero, so the last document's numbering
            // is what gets saved.
            for (int i = 0; i < docsMX.size(); i++) {
                String[] a = docsMX.get(i).trim().split("\\|");
                String siglae = a[0].toString().trim();
                // Numbers arrive as decimal text and are floored, e.g. "3.0" becomes 3.
                int seriee = (int) Math.floor(Double.parseDouble(a[1].toString().trim()));
                int numeroe = (int) Math.floor(Double.parseDouble(a[2].toString().trim()));
                int causale = (int) Math.floor(Double.parseDouble(a[5].toString().trim()));
                int magazzinoe = (int) Math.floor(Double.parseDouble(a[6].toString().trim()));
                String anno = a[3].toString().trim().substring(0, 4);
                String mese = a[3].toString().trim().substring(4, 6);
                String gg = a[3].toString().trim().substring(6, 8);
                String datae = anno + "-" + mese + "-" + gg;

                id = a[4].toString().trim();
                numero = numeroe + "";
                sigla = siglae;
                serie = seriee + "";
            }
            
            
            // idRowSelected is the id of the row to delete when flag_modifica is set; when it is
            // -1 insert_update only inserts.
            insert_update(data_oper, sigla, serie, numero, 
                    idRowSelected, codice_esoneroderoga, data_docgiust, num_docgiust, nota, mx_doc_rag_soc, mx_doc_indirizzo, 
                        mx_doc_localita, mx_doc_cap, mx_doc_provincia, mx_doc_codfiscale, mx_doc_piva, mx_doc_persgiu, 
                        codicli, mx_cod_istat_prov_comune, mx_doc_iso, mx_doc_cliforTipo);
        }
    }
    
    /**
     * Returns the form to a blank new operation: clears every field, selection and grid, reloads
     * the sigla and exemption lists (the second is a server call), sets today's date, and resets
     * the edit markers mx_id, idRowSelected and flag_modifica.
     */
    public void resetta() throws JSONException{
        cmbx_esoneroderoga_aq.getSelectionModel().clearSelection();

        mapMexalCliFor.clear();
            
        cmbx_sigla_aq.getSelectionModel().clearSelection();
        // Selections are cleared before the lists are rebuilt; the rebuild clears and refills the
        // same ObservableList objects the combos already show.
        setListaComboboxSiglaAQ();
        setListaComboboxEsoneroDerogaAQ();
        
        dtp_docgiustificativo_casd.setValue(null);
        // Keeps the autocomplete editor editable so a new subject can be typed after an edit.
        cmbx_codicesoggetto_casd.getEditor().setEditable(true);
        cmbx_codicesoggetto_casd.getEditor().setText("");
        cmbx_codicesoggetto_casd.getSelectionModel().clearSelection();
        editText_numerodocgiust_casd.setText("");
        note_casd.setText("");
        
        editText_serie_aq.setText("");
        editText_numero_aq.setText("");
        check_idSian_aq.setVisible(false);
        label_Sian_aq.setVisible(false);
        // The checkbox text holds the SIAN id; "0" here is what insert_update parses to decide no
        // SIAN update is needed.
        check_idSian_aq.setText("0");
        check_idSian_aq.setSelected(false);
        
        // A new operation defaults to today; salva requires a date in any case.
        dtp_data_aq.setValue(LocalDate.now());
        
        lista_vasca_aq.clear();
        lista_lotto_aq.clear();
        lista_kg_aq.clear();
        
        // The sentinel matches the value modifica gives a missing mx_id.
        mx_id = Integer.MAX_VALUE;
        idRowSelected =-1;
        table_operazioni.getSelectionModel().clearSelection();
        
        flag_modifica = false;
    }


    /**
     * Turns a value into the content of a single-quoted SQL literal: null becomes "", each
     * backslash is doubled, then each quote is doubled, so a'b\c becomes a''b\\c.
     */
    private static String sqlLiteral(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Counts the external-code links recorded for the wine type with the given code in the current
     * company, sub-company and ICQRF. Returns the count as text, "" when no row comes back, or a
     * string starting with "#ERR:" on failure.
     */
    private String checkArtMexal(String codiceTipoVino) throws JSONException {
        String ret = "";
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String data_select = "";


        tipoSQL.add("select");
        // The wine type id comes from a subquery, so a code with no match in gen_tipo_vino_ana
        // compares against NULL.
        strSQL.add("SELECT COUNT(id) AS count FROM gen_tipo_vino_ana_mx WHERE id_tipo_vino_ana=(SELECT id FROM gen_tipo_vino_ana WHERE codice='" + sqlLiteral(codiceTipoVino) + "' AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "')");
        lastID.add(false);

        String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, lenghtBidimensionalArray);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int row = 0; row < arrayJson.length(); row++) {
                JSONObject rec;
                try {
                    rec = arrayJson.getJSONObject(row);
                    // The last row read decides the result.
                    ret = "" + rec.getInt("count");
                } catch (JSONException ex) {
                    ret = "#ERR:" + ex.toString();
                }
            }
        } else {
            ret = "#ERR:" + data_select;
        }

        return ret;
    }

    /**
     * Deletes an operation after the user types PROCEDI. For CL operations it can also delete the
     * linked external document after a second PROCEDI, when the MEXAL_COLLEGAMENTO parameter is
     * true. It then reads the operation's SIAN id and stored fields and sends one batch that
     * deletes the row and, for an operation already sent to SIAN, inserts a replacement row built
     * from those fields. Each failed read shows an alert and ends the method before anything is
     * deleted.
     */
    public void elimina(int id_delete) throws JSONException, IOException, FileNotFoundException, URISyntaxException {

        JSONArray arrayJson;
        id_sian_deri = 0;
        cod_oper_de = "";
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String strJsonOper = "", data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;
        String strJson = "";

        // Cancelling or typing anything other than PROCEDI leaves everything unchanged.
        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        Optional<String> resultim = dialogim.showAndWait();

        if (resultim.isPresent() && (resultim.get().trim().equals("PROCEDI"))) {

            List<String> azioni = new ArrayList<>();
            List<String> codice = new ArrayList<>();
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();

            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            JSONObject rec;
            String sigla = "";

            // The sigla decides whether an external document may exist for this operation.
            strSQL.add("SELECT mx_doc_sigla FROM c_operazioni WHERE id=" + id_delete);
            tipoSQL.add("select");
            strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (data_select.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }


            arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            try {
                for (int row = 0; row < arrayJson.length(); row++) {
                    rec = arrayJson.getJSONObject(row);
                    sigla = rec.getString("mx_doc_sigla");
                }
            } catch (JSONException ex) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                return;
            }
            // Only CL operations have an external document created by this form.
            if (sigla.equals("CL")) {

                HashMap parameters = FXMLDocumentController.util.getParameters();
                String collegamento_mexal = parameters.get("MEXAL_COLLEGAMENTO").toString();
                parameters.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();

                // The parameter value is text, so only "true", in any case, counts as linked.
                if (Boolean.parseBoolean(collegamento_mexal)) {
                    dialogim = new TextInputDialog("");
                    dialogim.setTitle("SICUREZZA");
                    dialogim.setHeaderText("Cancellare anche il documento di Mexal collegato ?");
                    dialogim.setContentText("Password (PROCEDI):");
                    resultim = dialogim.showAndWait();
                    if (resultim.isPresent() && (resultim.get().trim().equals("PROCEDI"))) {
                        strSQL = new ArrayList<>();
                        tipoSQL = new ArrayList<>();
                        lastID = new ArrayList<>();
                        lastID.add(false);
                        // The external document is identified by sigla, serie, number, warehouse,
                        // date and subject as stored on the operation row.
                        strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,data_oper,mx_doc_clifor FROM c_operazioni WHERE id=" + id_delete);
                        tipoSQL.add("select");
                        strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
                        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                        if (data_select.contains("#ERR:")) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                            return;
                        }
                        // "[]" means the operation row is already gone, so there is nothing to
                        // delete externally.
                        if (!data_select.equals("[]")) {

                            arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                            int[] mx_num = new  int[ arrayJson.length()];
                            String[] mx_data = new  String[ arrayJson.length()];
                            String[] mx_cod_cli = new  String[ arrayJson.length()];
                            String[] mx_sigla= new  String[ arrayJson.length()];
                            int[] mx_ser= new  int[ arrayJson.length()];
                            int[] mx_mag= new  int[ arrayJson.length()];
                            try {
                                for (int row = 0; row < arrayJson.length(); row++) {
                                    rec = arrayJson.getJSONObject(row);
                                        mx_sigla[row] = rec.getString("mx_doc_sigla");
                                        // data_oper is stored as yyyy-MM-dd and the external
                                        // deletion takes it as yyyyMMdd.
                                        mx_data[row] = rec.getString("data_oper").replace("-", "");
                                        mx_mag[row] = rec.getInt("mx_doc_magazzino");
                                        mx_num[row] = rec.getInt("mx_doc_num");
                                        mx_ser[row] = rec.getInt("mx_doc_ser");
                                        mx_cod_cli[row] = rec.getString("mx_doc_clifor");

                                }
                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                return;
                            }

                            // All rows found are passed together as parallel arrays.
                            String err = FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla, mx_ser, mx_num, mx_data, mx_cod_cli);
                            // A reply with "#OK:" or one saying the document was not found, in any
                            // case, is accepted quietly. Any other reply is shown as a warning,
                            // but the database deletion goes on.
                            if (!err.contains("#OK:") && (!err.toUpperCase().contains("DOCUMENTO NON TROVATO"))) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING, "ATTENZIONE", "", err);
                            }

                        }
                    }
                }
            }


            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();

            lastID.add(false);


            // invio_sian_id above zero means the operation was already sent to SIAN; that decides
            // whether a replacement row is inserted below.
            strSQL.add("SELECT invio_sian_id,cod_oper FROM c_operazioni WHERE id=" + id_delete);
            tipoSQL.add("select");
            strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);

            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

            if (data_select.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }

            arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            try {
                for (int row = 0; row < arrayJson.length(); row++) {
                    rec = arrayJson.getJSONObject(row);
                    id_sian_deri = rec.getInt("invio_sian_id");
                    cod_oper_de = rec.getString("cod_oper");
                }
            } catch (JSONException ex) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                return;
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

            if (data_select.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }

            arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            try {
                for (int row = 0; row < arrayJson.length(); row++) {
                    rec = arrayJson.getJSONObject(row);
                    id_mov_ = rec.getInt("id");
                }
            } catch (JSONException ex) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                return;
            }

            //Ottengo i dati dell'operazione
            String mx_doc_sigla = "", mx_doc_ser = "", mx_doc_num = "", mx_doc_causale = "", mx_doc_magazzino = "";
            String mx_doc_clifor = "", mx_doc_cli_cognome = "", mx_doc_cli_cod_iso = "", mx_doc_cli_nome = "";
            String mx_doc_cli_ragsoc = "", mx_doc_cli_indirizzo = "", mx_doc_cli_cap = "", mx_doc_cli_cod_istat = "";
            String mx_doc_cli_cod_fiscale = "", mx_doc_cli_piva = "", mx_doc_cli_pers_giuridica = "", mx_doc_cli_tipo = "";
            String mx_doc_cli_note = "", mx_doc_data = "", invio_sian_data = "", invio_sian_id = "";
            int  mx_id = Integer.MAX_VALUE;
            double mx_doc_cali = 0;
            String data_oper = "";
            lastID.add(false);
            tipoSQL.add("select");
            // The IF expressions turn the zero date '0000-00-00' into NULL and a NULL cali into 0.
            strSQL.add("SELECT mx_id,IF(mx_doc_data='0000-00-00',null,mx_doc_data) AS mx_doc_data,mx_id,data_oper,IF(ISNULL(cali),0,cali) AS cali,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_magazzino,mx_doc_clifor,mx_doc_cli_nome,mx_doc_cli_ragsoc,mx_doc_cli_indirizzo,mx_doc_cli_cap,mx_doc_cli_cod_istat,mx_doc_cli_cognome,mx_doc_cli_cod_iso,mx_doc_cli_cod_fiscale,mx_doc_cli_piva,mx_doc_cli_pers_giuridica,mx_doc_cli_note,mx_doc_cli_tipo,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data,invio_sian_id FROM c_operazioni WHERE id=" + id_delete);
            strJsonOper = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJsonOper);
            if (data_select.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }


            arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int row = 0; row < arrayJson.length(); row++) {

                rec = arrayJson.getJSONObject(row);
                // A null mx_id arrives as "null" and becomes 2147483647 (Integer.MAX_VALUE), the
                // same sentinel the field uses.
                mx_id=Integer.parseInt(rec.get("mx_id").toString().replace("null","2147483647"));
                mx_doc_sigla = rec.getString("mx_doc_sigla");
                mx_doc_ser = rec.getInt("mx_doc_ser") + "";
                mx_doc_num = rec.getInt("mx_doc_num") + "";
                // Causale and warehouse default to "0" when null; the text fields below turn
                // "null" into "".
                mx_doc_causale = rec.get("mx_doc_causale").toString().replace("null", "0");
                mx_doc_magazzino = rec.get("mx_doc_magazzino").toString().replace("null", "0");
                mx_doc_clifor = rec.getString("mx_doc_clifor").replace("null", "") + "";
                mx_doc_cli_cognome = rec.getString("mx_doc_cli_cognome").replace("null", "") + "";
                mx_doc_cli_nome = rec.getString("mx_doc_cli_nome").replace("null", "") + "";
                mx_doc_cli_ragsoc = rec.getString("mx_doc_cli_ragsoc").replace("null", "") + "";
                mx_doc_cli_indirizzo = rec.getString("mx_doc_cli_indirizzo").replace("null", "") + "";
                mx_doc_cli_cap = rec.getString("mx_doc_cli_cap").replace("null", "") + "";
                mx_doc_cli_cod_istat = rec.getString("mx_doc_cli_cod_istat").replace("null", "") + "";
                mx_doc_cli_cod_iso = rec.getString("mx_doc_cli_cod_iso").replace("null", "") + "";
                mx_doc_cli_cod_fiscale = rec.getString("mx_doc_cli_cod_fiscale").replace("null", "") + "";
                mx_doc_cli_piva = rec.getString("mx_doc_cli_piva").replace("null", "") + "";
                mx_doc_cli_pers_giuridica = rec.getString("mx_doc_cli_pers_giuridica").replace("null", "") + "";
                mx_doc_cli_note = rec.getString("mx_doc_cli_note").replace("null", "") + "";
                mx_doc_cli_tipo = rec.getString("mx_doc_cli_tipo").replace("null", "") + "";
                mx_doc_data = rec.getString("mx_doc_data").replace("null", "") + "";
                invio_sian_data = rec.getString("invio_sian_data").replace("null", "") + "";
                mx_doc_cali=rec.getDouble("cali");
                data_oper=rec.getString("data_oper");

                // An unsent operation gets the zero date back, matching what the database stores
                // for it.
                if (invio_sian_data.equals("")) {
                    invio_sian_data = "0000-00-00";
                }
                invio_sian_id = rec.getInt("invio_sian_id") + "";


            }

            //Cancello l'operazione; se era già inviata al SIAN ne inserisco una nuova
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lenghtBidimensionalArray = new ArrayList<>();
            int iterator = 0;
            // Rows of the value matrices: one 14-wide row when only the delete runs, two 28-wide
            // rows when a replacement is inserted; the second row is replaced by the builder's own
            // arrays.
            if (id_sian_deri > 0) {
                tipo_ins = new String[2][28];
                valore = new String[2][28];
            } else {
                tipo_ins = new String[1][14];
                valore = new String[1][14];
            }
            lastID.add(false);

            // The delete comes first in the batch, so the replacement insert runs after the old
            // row is gone.
            strSQL.add("DELETE FROM c_operazioni WHERE id=" + id_delete);
            tipoSQL.add("delete");
            lenghtBidimensionalArray.add(0);

            // The delete needs no values; a blank placeholder keeps the row count aligned with the
            // statement list.
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;
            // Only operations already sent to SIAN get a replacement row; others are simply
            // deleted.
            if (id_sian_deri > 0) {
                String val2="";
                // CL, BD, DL and RC map to CA, every other sigla to AQ, the same rule
                // insert_update uses.
                if(mx_doc_sigla.equals("CL")||mx_doc_sigla.equals("BD")||mx_doc_sigla.equals("DL")||mx_doc_sigla.equals("RC")){
                    val2="CA";
                }else{
                    val2="AQ";
                }

            // The replacement copies the subject and document fields of the deleted row, keeps its
            // original date and mx_id, and passes literal flag values ("C", "1") in place of the
            // user's note and exemption fields.
            sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, val2, data_oper, "0", mx_doc_sigla, mx_doc_ser, mx_doc_num, mx_doc_causale, mx_doc_magazzino, mx_doc_clifor, "",
                    "", mx_doc_cli_ragsoc, mx_doc_cli_indirizzo, mx_doc_cli_cap,
                    mx_doc_cli_cod_istat, mx_doc_cli_cod_iso, mx_doc_cli_cod_fiscale, mx_doc_cli_piva,
                    mx_doc_cli_pers_giuridica, "", mx_doc_cli_tipo, "C", "", "0", FXMLDocumentController.GLOBAL_CODCOMM, "", "", "1", "", "", "", String.valueOf(mx_id));
                // The builder's lists are copied right away, before any other insert_* call reuses
                // sqlUtil.
                strSQL.addAll(sqlUtil.strSQL);
                tipoSQL.addAll(sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                lastID.addAll(sqlUtil.lastID);
                    tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;

            }

            // Every statement goes in one request, so the delete and the replacement insert travel
            // together.
            strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);

            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            // On success the operations table is reloaded and the form cleared; on failure the
            // form keeps its current contents.
            if (!data_select.contains("#ERR:")) {
                refreshLista();
                resetta();
                FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");

            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }

        }
    }


    /**
     * Returns the value as the content of a single-quoted SQL string literal.
     */
    private static String sqlString(Object value) {
        // String.valueOf turns null into the text "null"; quotes and backslashes are doubled, so
        // a'b becomes a''b.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }
         
    /**
     * Loads the operation id_row (kept in idRowSelected) into the form fields and fills the
     * vessel, lot and kg tables with its movements read from the server.
     */
    public void modifica(int id_row) throws JSONException, ParseException, IOException, FileNotFoundException, URISyntaxException{        
        
        num_prot_vecchio="";
        // Stored first so both queries below and a later save use this id.
        idRowSelected = id_row;
        
        HashMap parameters= FXMLDocumentController.util.getParameters();
        
        List<String>  tipoSQL = new ArrayList();

        List<String>  strSQL= new ArrayList();                                  
        
        List<Integer> lenghtBidimensionalArray= new ArrayList();

          List<Boolean>  lastID= new ArrayList();

        String sqlJson="";
         
        String data_select="";
        
        String tipo_ins[][]=null;
          
        String valore[][]=null;
 
        lastID.add(false);

          // Previous SIAN submission id and date of the operation
          Integer id_sian= 0;

          String data_sian ="";   
          
          lastID.add(false);
          
                
          tipoSQL.add("select");

          // The zero date comes back as NULL, which the checks below treat as not sent.
          strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni "
                  + "WHERE id="+idRowSelected);

          sqlJson= FXMLDocumentController.util.makeStringJsonDB( "OFF", tipoSQL, strSQL, null,
                null,lastID, null); 

          data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest( FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,
                "dbInteraction#@" + sqlJson ); 

          if (!data_select.contains("#ERR:")){ 
              JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select); 

              for (int i = 0; i < arrayJson.length(); i++) {   
                  JSONObject rec = arrayJson.getJSONObject(i);   
                  id_sian= rec.getInt("invio_sian_id");
                  data_sian = rec.getString("invio_sian_data");
              }

              // A positive SIAN id shows the checkbox with the id as its text; the box is ticked
              // only when the send date is neither empty, "0000-00-00" nor "null".
              if(id_sian>0){

                label_Sian_aq.setVisible(true);
                check_idSian_aq.setVisible(true);
                check_idSian_aq.setText(id_sian+"");    

                if(!data_sian.equals("")){
                    if(!data_sian.equals("0000-00-00")){             
                        if(data_sian.equals("null")){
                            check_idSian_aq.setSelected(false);
                        }else{
                            check_idSian_aq.setSelected(true); 
                        }
                    }else{
                        check_idSian_aq.setSelected(false); 
                    }  
                 }else{
                    check_idSian_aq.setSelected(false); 
                }  
            }else{
                // For an unsent operation the text is reset to "0" so insert_update skips the SIAN
                // update.
                check_idSian_aq.setSelected(false);
                check_idSian_aq.setText("0"); 
                label_Sian_aq.setVisible(false);
                check_idSian_aq.setVisible(false);
            }            
          
        strSQL=new ArrayList<String>(); 
        tipoSQL = new ArrayList(); 
        lastID= new ArrayList();  
        lenghtBidimensionalArray= new ArrayList();
        
        lastID.add(false);            
        
        String mx_doc_clifor="";
        String mx_doc_cli_tipo="";
          
        // One row comes back per movement, with the operation fields repeated on each, so the form
        // fields below are set once per row and the last row's values stay. The conditions on z
        // drop any movement with no matching wine type in the current company, sub-company, ICQRF
        // and client, since NULL values never match.
        strSQL.add("SELECT a.mx_id,a.mx_doc_sigla,a.mx_doc_ser,a.mx_doc_num,"
                + "a.mx_doc_causale,"
                + "a.mx_doc_clifor AS mx_doc_vech,"
                + "IFNULL(t.codice,'') AS mx_doc_clifor,"
                + "t.rag_soc,"
                + "a.mx_doc_magazzino,"                
                + "a.mx_doc_cli_cognome,"
                + "a.mx_doc_cli_tipo,"
                + "a.numero_doc_giustificativo,"                
                + "a.mx_doc_cli_nome,"
                + "a.mx_doc_cli_ragsoc,"
                + "a.mx_doc_cli_indirizzo,"
                + "a.mx_doc_cli_cap,"
                + "a.mx_doc_cli_cod_istat,"
                + "a.data_doc_giustificativo,"
                + "z.sian_volume_nominale,"
                + "b.cod_prod_mx,"
                + "b.gg_invecchiamento,"
                + "a.cod_esonero_deroga,"
                + "z.sian_massa_volumica,"                
                + "b.tenore_zucchero,"
                + "b.perc_igp,"
                + "b.titolo_alcol_tot,"
                + "b.titolo_alcol_pot,"
                + "b.titolo_alcol_eff,"
                + "a.invio_sian_operazione,"
                + "a.note,"
                + "z.descrizione,b.cod_stato_fisico,z.codice,b.id AS id_movimento,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,"
                + "b.litri,b.qta,b.prod_stato,"
                + "a.cod_oper,a.data_oper,b.confez,b.volume "
                + "FROM c_operazioni AS a "
                + "LEFT JOIN c_movimenti AS b ON b.id_oper=a.id "
                + "LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf AND z.cod_committente=b.cod_committente "
                + "LEFT JOIN gen_ana_clifor  AS t ON a.azienda=t.azienda AND a.sotto_az=t.sotto_az AND a.mx_doc_clifor=t.codice "        
               + "WHERE a.id=" + idRowSelected 
                + " AND z.azienda='" + sqlString(FXMLDocumentController.GLOBAL_AZIENDA) + "'"
                + " AND z.sotto_az='" + sqlString(FXMLDocumentController.GLOBAL_SOTTOAZZ) + "'"
                + " AND z.icqrf='" + sqlString(FXMLDocumentController.GLOBAL_ICQRF) + "'"
                + " AND z.cod_committente='" + sqlString(FXMLDocumentController.GLOBAL_CODCOMM) + "'"
                + ""
        );        
        
        tipoSQL.add("select"); 
        
        lenghtBidimensionalArray.add(0);            
        
        String strJson=  FXMLDocumentController.util.makeStringJsonDB( "ON", tipoSQL, strSQL, null,
                null,lastID, null);

        data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest( FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,
                "dbInteraction#@" + strJson ); 

        // On a failed main query the grids stay empty and flag_modifica stays false, so a later
        // save inserts a new operation instead of replacing this one.
        if(!data_select.contains("#ERR:")){
          
            JSONArray array =FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select); 

            // Each movement is routed to one grid by its physical state and unit of measure.
            for (int j = 0; j < array.length(); j++) {                    
                JSONObject obj = array.getJSONObject(j);   
                  
                String sigla=obj.getString("mx_doc_sigla"); 
                int serie=obj.getInt("mx_doc_ser"); 
                int numero=Integer.parseInt(obj.get("mx_doc_num").toString()); 
                String data_oper=obj.getString("data_oper");  
                
                mx_doc_clifor=obj.getString("mx_doc_clifor");                  
                mx_doc_cli_tipo = obj.getString("mx_doc_cli_tipo").replace("null","")+"";
               
                int id_movimento=obj.getInt("id_movimento");                
                String prodotto=obj.getString("codice");
                String prodottodescr=obj.getString("descrizione");
                String cod_prod_mx=obj.getString("cod_prod_mx");
                String stato_fisico=obj.getString("cod_stato_fisico");                 
                obj.getDouble("sian_volume_nominale");              
                double sian_massa_volumica=obj.getDouble("sian_massa_volumica");   
                String titoloalcoltot=obj.getString("titolo_alcol_tot"); 
                String titoloalcolpot=obj.getString("titolo_alcol_pot"); 
                String titoloalcoleff=obj.getString("titolo_alcol_eff"); 

                // The field keeps the last row's mx_id for insert_update to write back.
                mx_id=Integer.parseInt(obj.get("mx_id").toString().replace("null","2147483647")); 
                
                String percigp=obj.getString("perc_igp"); 
                
                
                //********** vasca **************************************   
                 
                String tenorezucchero=obj.getString("tenore_zucchero");   
                
                String codiceVasca=""; 
                int id_vasca=0;
                double massa=obj.getDouble("sian_massa_volumica");  
                double giacenzaVasca=0;  
                double capacitaVasca=0;
                obj.getDouble("litri");
                obj.getDouble("qta");
                double qta_mov=0;
                String n_protocollo = obj.getString("num_prot_ido");   
               
                String ente_cert = obj.getString("ente_cert"); 
                CodiceDescrizione ente=null;
                
                // The stored body is its description; the id lookup rebuilds the same
                // CodiceDescrizione shape the grid's combo cells use. A description with no id
                // leaves the cell empty.
                if(!ente_cert.equals("")){
                    String id_ente = FXMLDocumentController.ricerca.getIdEnteCertificatore(ente_cert);
                   
                    if(!id_ente.equals("")){
                         ente= new CodiceDescrizione(id_ente, ente_cert);
                    }                    
                }
                
                // A null date arrives as "null" and becomes "", which later leaves the Date null.
                String data_ido = obj.getString("data_ido").replace("null","");  

                String cod_esonero_deroga = obj.getString("cod_esonero_deroga");   
                
                String data_docgiust = obj.getString("data_doc_giustificativo").replace("null","");
                String num_docgiust = obj.getString("numero_doc_giustificativo").replace("null",""); 
                                
                String note =  obj.getString("note");
              
                String gg_invecchiamento =obj.getString("gg_invecchiamento");
              
                if(note.equals("null"))note = note.replace("null","");
               
                String categoria =FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                String um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

                // Physical state other than "1", and not empty, marks a packaged product and goes
                // to the lot grid; everything else goes to the vessel or kg grid.
                if(!stato_fisico.equals("1") &&  !stato_fisico.equals("")){
                    
                    tipoSQL = new ArrayList();  //TYPE query

                    strSQL= new ArrayList();   //STRING query            
                    
                    lastID= new ArrayList();
                    
                    lastID.add(false);
                    
                    tipoSQL.add("select");

                    // Reads the movement's lots and labels; when several rows come back, the last
                    // lot code and package count are kept.
                    strSQL.add("SELECT * FROM ("    
                            + "SELECT b.qta AS kg,b.cod_prod_mx AS cod_prod_mx,IFNULL(c.serie,'') AS serie,IFNULL(c.qta_mov,0) AS qta_mov ,IFNULL(c.n_etic_mov_a,0) AS n_etic_mov_a,IFNULL(c.n_etic_mov_da,0) AS n_etic_mov_da,a.cod_lotto,b.cod_tipo_vino,b.num_prot_ido,b.confez,b.volume,b.qta,b.litri,b.azienda,b.sotto_az,b.icqrf,b.cod_committente "               
                            + " FROM c_movimenti_lotti As a "
                            + "LEFT JOIN c_movimenti AS b ON b.id=a.id_mov "
                            + "LEFT JOIN c_movimenti_etic AS c ON b.id=c.id_mov "
                            + "WHERE b.id=" + id_movimento  + ") AS x "
                            + "LEFT JOIN gen_tipo_vino_ana AS y "
                            + "ON x.cod_tipo_vino=y.codice AND x.azienda=y.azienda AND x.sotto_az=y.sotto_az AND x.icqrf=y.icqrf AND x.cod_committente=y.cod_committente "            
                    );     

                    sqlJson= FXMLDocumentController.util.makeStringJsonDB( "OFF", tipoSQL, strSQL,valore,
                            tipo_ins,lastID, null); 

                    String codiceLotto="";

                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest( FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,
                            "dbInteraction#@" + sqlJson);

                    if(!data_select.contains("#ERR:")){

                        JSONArray arrayJsofn = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select); 

                        // A bad row shows an alert and the loop carries on with the next row.
                        for (int k = 0; k < arrayJsofn.length(); k++) {     

                            try{
                                JSONObject recd = arrayJsofn.getJSONObject(k);  

                                codiceLotto = recd.getString("cod_lotto");
                                qta_mov = recd.getDouble("confez");
                            }catch(Exception ex){
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString()); 
                            }  
                        }     

                        // A throwaway ComboBox over the sugar-content list is used only to pick
                        // the matching entry; selectFirst is used when no value is stored.
                        ComboBox comboTenore = new ComboBox();
                        comboTenore.setItems(lista_tenorezucchero);

                        if(tenorezucchero.equals("")){
                            comboTenore.getSelectionModel().selectFirst();
                        }else{
                            comboTenore.getSelectionModel().select(tenorezucchero);
                        }

                        CodiceDescrizione tenore=(CodiceDescrizione)comboTenore.getSelectionModel().getSelectedItem();

                        Date date = null;

                        // Stored dates are yyyy-MM-dd; a malformed date throws ParseException out
                        // of modifica.
                        if(!data_ido.equals("")){

                            DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                            date = format.parse(data_ido);      
                        }

                        // Lot rows get no vessel data; the package count goes in the quantity slot
                        // that btnAggiungiLottoAQ leaves at 0.
                        lista_lotto_aq.add(new ColumnTablePoolCompleta(0,prodotto, prodottodescr, "", "",0, 0,percigp,titoloalcoltot,titoloalcolpot,titoloalcoleff,tenore,0,0,false,gg_invecchiamento,n_protocollo,ente,date,cod_prod_mx,"",codiceLotto,qta_mov,"","","","","","","","","",0.0)); 
                   }else{
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select); 
                   }                   
               }else{   
                   // Reads as (unit kg and density above 0) or unit l; either kind of product was
                   // taken from a vessel, and anything else is a kg-grid row.
                   if(um.toLowerCase().equals("kg")  &&  sian_massa_volumica>0 || um.toLowerCase().equals("l")) {
                        tipoSQL = new ArrayList();  //TYPE query

                        strSQL= new ArrayList();   //STRING query            

                        lastID= new ArrayList();

                        lastID.add(false);

                        tipoSQL.add("select");

                        // One row per vessel touched by the movement: qta_mov is the absolute
                        // amount moved and giacenza is the sum of every movement recorded on that
                        // vessel.
                        strSQL.add("SELECT x.flg_invio_sian,x.capacita,x.codice_vaso,x.descr_vaso,ABS(x.qta_mov) AS qta_mov,x.id,x.id_mov_gen,SUM(y.qta_mov) AS giacenza FROM "    
                               + "("                               
                               + "SELECT a.flg_invio_sian,a.qta_mov,b.codice_vaso,b.descr_vaso,b.capacita,b.id,a.id AS id_mov_gen FROM "                               
                               + "(SELECT flg_invio_sian,qta_mov,id_vaso,id_mov,id,cod_tipo_vino FROM gen_vasi_vinari_mov WHERE id_mov=" + id_movimento  + ") AS a "
                               + "LEFT JOIN gen_vasi_vinari_ana AS b "
                               + "ON a.id_vaso=b.id "
                               + "GROUP BY a.id_vaso"
                               + ") AS x "
                               + "LEFT JOIN gen_vasi_vinari_mov AS y ON x.id=y.id_vaso "
                               + "GROUP BY y.id_vaso"
                        );   

                        sqlJson= FXMLDocumentController.util.makeStringJsonDB( "OFF", tipoSQL, strSQL,valore,
                                tipo_ins,lastID, null); 

                        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest( FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,
                                "dbInteraction#@" + sqlJson);

                        if(!data_select.contains("#ERR:")){

                            JSONArray arrayJsofn = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select); 

                            for (int k = 0; k < arrayJsofn.length(); k++) {     

                                try{
                                    JSONObject recd = arrayJsofn.getJSONObject(k);  

                                    id_vasca=recd.getInt("id");
                                    codiceVasca = recd.getString("codice_vaso");
                                    String descrVasca = recd.getString("descr_vaso");
                                    // Capacity starts at 0 and stock at the query's sum; both are
                                    // overwritten when giacenzaVasi returns a row for this vessel
                                    // and product.
                                    capacitaVasca =0;
                                    giacenzaVasca =recd.getDouble("giacenza");
                                    qta_mov =recd.getDouble("qta_mov");

                                    double residuo=0;

                                    // Filters by vessel id and by this product, quoted with
                                    // sqlString.
                                    JSONArray arrayd =FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id="+id_vasca+" AND cod_tipo_vino='" + sqlString(prodotto) + "' GROUP BY id ");

                                    for (int p = 0; p < arrayd.length(); p++) {    

                                        JSONObject recde = arrayd.getJSONObject(p);  

                                        recde.getInt("id");

                                        giacenzaVasca = recde.getDouble("giacenza");

                                        residuo = recde.getDouble("residuo");

                                        capacitaVasca = recde.getDouble("capacita");                                                                                                    
                                    }

                                    ComboBox comboTenore = new ComboBox();
                                    comboTenore.setItems(lista_tenorezucchero);

                                     Date date = null;

                                    if(!data_ido.equals("")){

                                        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                        date = format.parse(data_ido);      
                                    }

                                    double kg=0;

                                    // For a product in kg, values between 0 and 99 are treated as a
                                    // density and used to turn litres into kg, for example 100 L ×
                                    // 0.99 = 99 kg. Otherwise the quantity is left unchanged, as the
                                    // entry cells do.
                                    if(um.toLowerCase().equals("kg") && massa>0 && massa<99){
                                        kg=qta_mov*massa;
                                    }else{
                                        kg=qta_mov;
                                    }
                                    
                                    // The KG_ROUNDUP parameter must be stored as a Boolean; when
                                    // true, kg is rounded up with RoundUpCeiling.
                                    boolean KG_ROUNDUP= (Boolean) parameters.get("KG_ROUNDUP");
                                
                                    if(KG_ROUNDUP) kg=FXMLDocumentController.util.RoundUpCeiling(kg);

                                    boolean relbool = false;

                                    // A vessel movement flagged 1 shows as ticked in the send
                                    // column, and insert_update writes the tick back as flg_invio
                                    // 1.
                                    if(recd.getInt("flg_invio_sian") == 1){
                                        relbool=true;
                                    }

                                    if(tenorezucchero.equals("")){
                                        comboTenore.getSelectionModel().selectFirst();
                                    }else{
                                        comboTenore.getSelectionModel().select(tenorezucchero);
                                    }

                                    CodiceDescrizione tenore=(CodiceDescrizione)comboTenore.getSelectionModel().getSelectedItem();

                                     // Stock, remaining room and both quantities are rounded to
                                     // three decimals by MyMathRound before going into the row.
                                     lista_vasca_aq.add(new ColumnTablePoolCompleta(id_vasca,prodotto, prodottodescr, codiceVasca, descrVasca, FXMLDocumentController.util.MyMathRound(giacenzaVasca,3),FXMLDocumentController.util.MyMathRound(residuo,3) ,percigp,titoloalcoltot,titoloalcolpot,titoloalcoleff,tenore,FXMLDocumentController.util.MyMathRound(qta_mov,3),FXMLDocumentController.util.MyMathRound(kg,3),relbool,gg_invecchiamento,n_protocollo,ente,date,cod_prod_mx,"","",0.0,"","","","","","","","","",capacitaVasca));      
                                }catch(Exception ex){
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString()); 
                                }  
                            }     
                        }else{
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select); 
                        }
                   }else{

                        // Kg rows take the quantity straight from the movement and use it for both
                        // quantity slots.
                        qta_mov=obj.getDouble("qta"); 
                      
                        ComboBox comboTenore = new ComboBox();   
                        comboTenore.setItems(lista_tenorezucchero);
                        
                        if(tenorezucchero.equals("")){
                                comboTenore.getSelectionModel().selectFirst();
                            }else{
                            comboTenore.getSelectionModel().select(tenorezucchero);  
                        }

                        CodiceDescrizione tenore=(CodiceDescrizione)comboTenore.getSelectionModel().getSelectedItem();

                        // The movement id goes in the id column; btnAggiungiKgAQ uses 0 there for
                        // new rows.
                        lista_kg_aq.add(new ColumnTablePoolCompleta(id_movimento,prodotto, prodottodescr, "", "",0, 0,"","","","",tenore,qta_mov,qta_mov,false,gg_invecchiamento,"",null,null,cod_prod_mx,"","",0.0,"","","","","","","","","",0.0));           
                   }
               }          
               
               // data_oper is ISO text, so LocalDate.parse reads it directly.
               LocalDate lt=LocalDate.parse(data_oper);  
               
               if(!data_docgiust.equals("")){
                    LocalDate lwt=LocalDate.parse(data_docgiust);                   
                    if(lwt!=null) dtp_docgiustificativo_casd.setValue(lwt);
               }else{
                    dtp_docgiustificativo_casd.setValue(null);
               }
                                             
               dtp_data_aq.setValue(lt);
               
                // An empty subject code selects the first combo entry, which is null.
                if(!mx_doc_clifor.equals("")){
                    CodiceDescrizione drw=new CodiceDescrizione(mx_doc_clifor,obj.getString("rag_soc"));
                     cmbx_codicesoggetto_casd.getSelectionModel().select(drw);
                 }else{
                     cmbx_codicesoggetto_casd.getSelectionModel().selectFirst();
                 } 
                
                // An empty or "null" exemption code selects the leading null entry.
                if(cod_esonero_deroga.equals("") ||cod_esonero_deroga.equals("null")){
                    cmbx_esoneroderoga_aq.getSelectionModel().selectFirst();
                }else{
                    cmbx_esoneroderoga_aq.getSelectionModel().select(cod_esonero_deroga);  
                }
                
                editText_numerodocgiust_casd.setText(num_docgiust);
                
                cmbx_sigla_aq.getSelectionModel().select(sigla);   
                
                editText_numero_aq.setText(numero+"");              
                editText_serie_aq.setText(serie+"");
                
                note_casd.setText(note);
            }
               
               
            // Grids are bound only after all rows are added.
            table_vasca_aq.setItems(lista_vasca_aq); 
            table_lotto_aq.setItems(lista_lotto_aq);
            table_kg_aq.setItems(lista_kg_aq);
            
            // Set only after a successful load, so a later save replaces this operation.
            flag_modifica=true;
        }else{
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select); 
        }                         
          }else{
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select); 
          }
    }


    /**
     * Opens the search window for CASD operations and waits for it to close. An empty result
     * clears the form; a result starting with "#ERR:" is shown without the marker; otherwise the
     * operations table is refilled from the returned JSON.
     */
    @FXML
    private void btnRicercaOperazione(ActionEvent event) throws IOException, JSONException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
        Stage stage = new Stage();
        stage.setMaximized(false);
        stage.setTitle("Ricerca");
        stage.setScene(new Scene((Pane) loader.load()));
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/search.png")));
        RicercaStampaOperazioneController controller = loader.getController();
        // The search controller is told which operation type to look for before the window opens.
        String oper = "CASD";
        controller.setOperazione(oper);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.showAndWait();
        String resultJSON = controller.getResult();

        List<String> id_list = new ArrayList<>();
        List<String> response_list = new ArrayList<>();
        List<String> check_list = new ArrayList<>();

        // An empty result means the user closed the search without a result, so the form is reset.
        if (resultJSON.equals("")) {
            resetta();
        } else {
            String r = "";

            if (!resultJSON.startsWith("#ERR:")) {
                lista_operazioni.clear();
                JSONArray arrayJson;
                JSONObject rec;

                arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
                int i = 0;
                while (i < arrayJson.length()) {
                    try {
                        rec = arrayJson.getJSONObject(i);
                        String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                        // Rows from the search carry a progressivo field, while refreshLista puts
                        // invio_sian_id in the same column.
                        lista_operazioni.add(new ColumnTableOperazioniDocumenti(false,
                                rec.getInt("id"),
                                currentDate,
                                rec.getString("cod_oper"),
                                rec.getString("sigla"),
                                rec.getInt("serie"),
                                rec.getInt("numero"),
                                rec.getInt("progressivo")));
                        i = i + 1;
                    } catch (JSONException | ParseException ex) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        return;
                    }
                }
                table_operazioni.setItems(lista_operazioni);
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));
            }

        }

    }

    /**
     * Opens a product search limited to the listed SIAN categories with unit Kg and zero density,
     * and adds the chosen product to the kg grid with zero quantity. An empty code from the search
     * adds nothing.
     */
    @FXML
    private void btnAggiungiKgAQ() throws IOException, JSONException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
        Stage stage = new Stage();
        stage.setMaximized(false);
        stage.setTitle("Prodotto");
        stage.setScene(new Scene((Pane) loader.load()));

        SearchProdottoController controller = loader.getController();

        // Both halves of the condition restrict sian_cat_prodotto to ranges 1–35, 37–40, 101–117,
        // 123–126, 128 and 200–209.
        String query_tmp = "   AND (((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=40) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR (CAST(sian_cat_prodotto AS UNSIGNED)>=200 AND CAST(sian_cat_prodotto AS UNSIGNED)<=209) ) AND sian_um='Kg' ) AND   (((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=40) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR (CAST(sian_cat_prodotto AS UNSIGNED)>=200 AND CAST(sian_cat_prodotto AS UNSIGNED)<=209) ) AND sian_massa_volumica=0 )";

        controller.setSearch("", query_tmp, "");

        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.showAndWait();
        /*
         * ritorno con i dati codice e descrizione
         */
        String codiceProdotto = controller.getCodice();
        String descrProdotto = controller.getDesString();

        String lotto = "";
        // An empty code means the search was closed without a choice.
        if (!codiceProdotto.equals("")) {

            // The quantity starts at 0; the user enters it in the kg cell, and salva rejects a
            // save whose quantity check finds 0.
            lista_kg_aq.add(new ColumnTablePoolCompleta(0,
                    codiceProdotto,
                    descrProdotto,
                    "",
                    "",
                    0.00,
                    0.00,
                    "",
                    "",
                    "",
                    "",
                    null,
                    0,
                    0.00,
                    false,
                    "",
                    "",
                    null,
                    null,
                    controller.getCodiceMX(),
                    "",
                    "",
                    0.00,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    0));
        }

        table_kg_aq.setItems(lista_kg_aq);

    }

    /**
     * Removes the selected kg row; the change is saved only when the whole operation is saved.
     */
    @FXML
    private void btnEliminaKgAQ() {
        int idriga = table_kg_aq.getSelectionModel().getSelectedIndex();
        // -1 means no row is selected.
        if (idriga != -1) {
            lista_kg_aq.remove(idriga);
            table_kg_aq.setItems(lista_kg_aq);
        }

    }

    /**
     * Adds a vessel row in up to three steps: pick a bulk product, optionally pick one of its
     * suitability records, then pick a vessel. Closing the product or vessel search without a
     * choice adds nothing. I/O, JSON, parse and URI errors are all shown in one alert.
     */
    @FXML
    private void btnAggiungiVascaAQ() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Prodotto");
            stage.setScene(new Scene((Pane) loader.load()));

            SearchProdottoPool controller = loader.getController();

            /*
             * Leggo il parametro GESTIONE_VASCHE
             */
            HashMap lis = FXMLDocumentController.util.getParameters();

            // The GESTIONE_VASCHE parameter must be stored as a Boolean; it decides which vessels
            // the search offers.
            boolean GESTIONE_VASCHE = (Boolean) lis.get("GESTIONE_VASCHE");

            // Only physical state 1 products in the listed category ranges qualify, and they must
            // be measured in litres or have a positive density.
            String query_tmp = " AND ((CAST(sian_cod_stato_fisico AS UNSIGNED)=1  AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=42) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR CAST(sian_cat_prodotto AS UNSIGNED)= 134 OR (CAST(sian_cat_prodotto AS UNSIGNED)>=131 AND CAST(sian_cat_prodotto AS UNSIGNED)<=133) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=200 AND CAST(sian_cat_prodotto AS UNSIGNED)<=209))  AND sian_um='l' )) OR (CAST(sian_cod_stato_fisico AS UNSIGNED)=1  AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=42) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR CAST(sian_cat_prodotto AS UNSIGNED)= 134 OR (CAST(sian_cat_prodotto AS UNSIGNED)>=131 AND CAST(sian_cat_prodotto AS UNSIGNED)<=133) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=200 AND CAST(sian_cat_prodotto AS UNSIGNED)<=209)) AND sian_massa_volumica>0 )";

            controller.setSearch("", query_tmp, "");

            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            /*
             * ritorno con i dati codice e descrizione
             */
            String codiceProdotto = controller.getCodice();
            String descrizioneProdotto = controller.getDesString();
            String atto_cert = controller.getAttoCert();
            if (!codiceProdotto.equals("")) {
                String ido = "";

                // Suitability records are offered only when the search reports attribute code 2.
                if (atto_cert.equals("2")) {
                    String res = FXMLDocumentController.ricerca.idoneitaAnagGiacenza(codiceProdotto).replace("null", "");

                    if (res.contains("#ERR:")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res);
                        return;
                    } else if (!res.equals("[]")) {
                        // The reply is taken apart as text: brackets are removed, records split on
                        // commas and fields on "#@", in the order code, description, certifying
                        // body.
                        String[] row = res.replace("[", "").replace("]", "").split(",");
                        lista_cmbxidoneita_aq.clear();
                        for (int i = 0; i < row.length; i++) {

                            String[] rowinrow = row[i].split("\\#@", -1);

                            if (rowinrow.length > 0) {
                                lista_cmbxidoneita_aq.add(new IdoneitaImbSfuso(rowinrow[0], rowinrow[1], rowinrow[2]));
                            }
                        }

                        int ui = 0;
                        if (lista_cmbxidoneita_aq.size() > 0) {
                            List<String> l = new ArrayList<>();

                            for (int i = 0; i < lista_cmbxidoneita_aq.size(); i++, ui++) {
                                l.add(lista_cmbxidoneita_aq.get(ui).getCodice() + " | " + lista_cmbxidoneita_aq.get(ui).getDescrizione() + " | " + lista_cmbxidoneita_aq.get(ui).getEntecert());
                            }
                            // Each choice is "code | description | body"; the split below relies
                            // on that " | " separator and order.
                            ido = choiceInputDialog("Idoneita", "Scegli l'idoneit\u00e0", "Idoneita ", l);

                        }
                    }
                }
                CodiceDescrizione ente_cert = null;

                String data_ido = "";
                String num_prot = "";
                String ente = "";
                if (!ido.equals("")) {
                    // The choice text is split back on " | " into protocol number, suitability
                    // date and body name.
                    String[] val = ido.split(" \\| ");
                    num_prot = val[0].trim();
                    data_ido = val[1].trim();
                    ente = val[2].trim();

                    // A body name with no known id leaves ente_cert null, while the name alone is
                    // still used in the vessel filter.
                    String rest = FXMLDocumentController.ricerca.getIdEnteCertificatore(val[2].trim());
                    if (!rest.equals("")) {
                        ente_cert = new CodiceDescrizione(rest, val[2].trim());
                    }
                }

                FXMLLoader loader2 = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                Stage stage2 = new Stage();
                stage2.setMaximized(false);
                stage2.setTitle("Vasca");
                stage2.setScene(new Scene((Pane) loader2.load()));

                SearchVasca controller2 = loader2.getController();
                // With vessel management on, the search gets two filters: empty vessels, and
                // vessels with room left that hold the same product under the same suitability
                // date, body and protocol.
                if (GESTIONE_VASCHE) {
                    controller2.setSearch(" WHERE giacenza=0 GROUP BY codice_vaso ", " WHERE residuo>0 AND cod_tipo_vino='" + sqlLiteral(codiceProdotto) + "' AND data_ido='" + sqlLiteral(data_ido) + "' AND ente_cert='" + sqlLiteral(ente) + "' AND num_prot_ido='" + sqlLiteral(num_prot) + "' GROUP BY codice_vaso ");
                } else {
                    controller2.setSearch(" GROUP BY codice_vaso ", "");
                }

                stage2.initModality(Modality.APPLICATION_MODAL);
                stage2.setResizable(false);
                stage2.showAndWait();
                /*
                 * Ritorno dati
                 */
                String codicevasca = controller2.getCodice();
                String descrvasca = controller2.getDescrizione();
                double capacita = controller2.getCapacita();
                double residuo = controller2.getResiduo();
                double giacenza = controller2.getGiacenza();
                int id_vasca = controller2.getID();
                int s = 0;
                // An empty vessel code means the vessel search was closed without a choice.
                if (!codicevasca.equals("")) {
                    Date dt = null;
                    if (!data_ido.equals("")) {
                        // Dashes become slashes before parseStringToDate reads the date.
                        data_ido = data_ido.replace("-", "/");
                        dt = FXMLDocumentController.util.parseStringToDate(data_ido);

                    }
                    // Quantities start at 0 and are entered in the grid; stock, remaining room and
                    // capacity come from the chosen vessel.
                    lista_vasca_aq.add(new ColumnTablePoolCompleta(id_vasca,
                            codiceProdotto,
                            descrizioneProdotto,
                            codicevasca,
                            descrvasca,
                            FXMLDocumentController.util.MyMathRound(giacenza, 3),
                            FXMLDocumentController.util.MyMathRound(residuo, 3),
                            "",
                            "",
                            "",
                            "",
                            null,
                            0,
                            0.00,
                            false,
                            "",
                            num_prot,
                            ente_cert,
                            dt,
                            controller.getCodiceMx(),
                            "",
                            "",
                            0.00,
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            capacita));
                    table_vasca_aq.setItems(lista_vasca_aq);
                }
            }
        } catch (IOException | JSONException | ParseException | URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    @FXML
    private void btnEliminaVascaAQ() {
        int idriga = table_vasca_aq.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_vasca_aq.remove(idriga);
            table_vasca_aq.setItems(lista_vasca_aq);
        }

    }

    /**
     * Opens a search for packaged products (physical state above 1) and adds the chosen product to
     * the lot grid, offering the lots already recorded for it. The row starts with zero packages,
     * to be entered in the grid.
     */
    @FXML
    private void btnAggiungiLottoAQ() throws IOException, JSONException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoDocumenti.fxml"));
        Stage stage = new Stage();
        stage.setMaximized(false);
        stage.setTitle("Prodotto");
        stage.setScene(new Scene((Pane) loader.load()));

        SearchProdottoDocumentiController controller = loader.getController();

        // Category ranges are 1–35, 37–42, 101–117, 123–126, 128, 131–134 and 200–209.
        String query_tmp = " AND CAST(sian_cod_stato_fisico AS UNSIGNED)>1  AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=42) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR CAST(sian_cat_prodotto AS UNSIGNED)= 134 OR (CAST(sian_cat_prodotto AS UNSIGNED)>=131 AND CAST(sian_cat_prodotto AS UNSIGNED)<=133) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=200 AND CAST(sian_cat_prodotto AS UNSIGNED)<=209) )";

        controller.setSearch("", query_tmp);

        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.showAndWait();
        /*
         * ritorno con i dati codice e descrizione
         */
        String codiceProdotto = controller.getCodice();
        String descrProdotto = controller.getDesString();

        String codmx = controller.getCodiceMX();
        /*
         * Cerco se ci sono Lotti e li propongo in lista, altrimenti vuoto
         */
        String lotto = "";
        // Lots come from earlier lot movements of the same product.
        String lotti = FXMLDocumentController.ricerca.getLottiFromTableCMovimentiLotti(codiceProdotto);
        List<String> list = new ArrayList<>();
        if (!lotti.contains("#ERR")) {
            JSONArray arrayJson;
            JSONObject rec;

            arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(lotti);
            // The empty first entry lets the user add the row without a lot.
            list.add("");
            for (int i = 0; i < arrayJson.length(); i++) {
                rec = arrayJson.getJSONObject(i);

                list.add(rec.getString("cod_lotto"));
            }
            // A cancelled dialog also gives "", so the row is added with no lot.
            lotto = choiceInputDialog("Lotto", "Scegli un Lotto", "Lotto", list).replace("null", "");

        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", lotti);
        }
        // The lot code and external code go into the row; the package count starts at 0.
        lista_lotto_aq.add(new ColumnTablePoolCompleta(0,
                codiceProdotto,
                descrProdotto,
                "",
                "",
                0.00,
                0.00,
                "",
                "",
                "",
                "",
                null,
                0,
                0.00,
                false,
                "",
                "",
                null,
                null,
                codmx,
                "",
                lotto,
                0.00,
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                0));

        table_lotto_aq.setItems(lista_lotto_aq);

    }

    @FXML
    private void btnEliminaLottoAQ() {
        int idriga = table_lotto_aq.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_lotto_aq.remove(idriga);
            table_lotto_aq.setItems(lista_lotto_aq);
        }
    }

    /*
     * salva operazione
     */
    @FXML
    private void btnSalvaOperazione() {
        // Runs salva and shows any checked exception in an alert; salva shows its own validation
        // and server messages.
        try {
            this.salva();

        } catch (JSONException | IOException | URISyntaxException | ParseException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }

    }

    /**
     * Clears the form and reloads the operations table.
     */
    @FXML
    private void btnResettaOperazione() {
        try {
            this.resetta();
            this.refreshLista();
        } catch (JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Deletes the selected operation from the table after elimina's own confirmation, then clears
     * the form and reloads the list.
     */
    @FXML
    private void btnEliminaOperazione() {
        try {

            ColumnTableOperazioniDocumenti idriga = table_operazioni.getSelectionModel().getSelectedItem();
            if (idriga != null) {

                elimina(idriga.getColumn_id());
                this.resetta();
                this.refreshLista();
            }
        } catch (JSONException | IOException | URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /*
     * Modifica la riga selezionata portando i dati nelle rispettive caselle di
     * testo
     *
     * seleziona dalla tabella operazioni
     */
    @FXML
    private void btnModificaOperazione() {
        // resetta runs first because modifica appends to the grids; without it the rows of the
        // earlier operation would stay beside the loaded ones.
        try {

            ColumnTableOperazioniDocumenti idriga = table_operazioni.getSelectionModel().getSelectedItem();
            if (idriga != null) {

                this.resetta();

                idRowSelected = idriga.getColumn_id();

                modifica(idRowSelected);

            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Opens the ProgressBAr import window in a new stage.
     */
    @FXML
    private void btnImport() throws IOException, JSONException {

        Stage st = new Stage();

        ProgressBAr pb = new ProgressBAr();

        pb.start(st);

    }

    /**
     * Opens the ProgressImportDBEsterno import window in a new stage.
     */
    @FXML
    private void btnImportDBEsterno() throws IOException, JSONException {

        Stage st = new Stage();

        ProgressImportDBEsterno pb = new ProgressImportDBEsterno();

        pb.start(st);

    }


    private void insert_update(String data_oper, String sigla,String serie,String numero,int id_oper,String codice_esonero_deroga,String data_docgiust,String num_docgiust,String note,String mx_doc_rag_soc,String mx_doc_indirizzo,String mx_doc_localita,String mx_doc_cap,String mx_doc_provincia,String mx_doc_codfiscale,String mx_doc_piva,String mx_doc_pergiu,String mx_doc_clifor,String cod_istat,String cod_iso,String mx_doc_tipo) throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {
        HashMap map = FXMLDocumentController.util.getParameters();
        Boolean.parseBoolean(map.get("SIAN_INVIO_VASI").toString());

        int N = 0;
        int iteratorProdotto = 0;
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String[][] tipo_ins = null;
        String[][] valore = null;
        String data_select = "";

        int iterator = 0;
        tipoSQL = new ArrayList<>();
        strSQL = new ArrayList<>();
        lenghtBidimensionalArray = new ArrayList<>();
        lastID = new ArrayList<>();

        FXMLDocumentController.util.getParameters();
        String categoria = "";
        String cod_prod_mx = "";
        String stato_fisico = "";
        String um = "";
        String volumeNominale = "";
        String data_ido = "";
        String ente = "";
        String massaVolumica = "";
        String tenore = "";
        double qtaKg = 0;
        double qtaL = 0;
        String mx_art = "";
        String mx_doc_sigla = "";
        String mx_doc_ser = "";
        String mx_doc_num = "";
        int mx_doc_causale = 0;
        String mx_doc_magazzino = "";

        //Inizio inserimento operazione
        mx_doc_sigla = sigla;
        mx_doc_ser = serie;
        mx_doc_num = numero;
        mx_doc_causale = 0;
        // The warehouse always comes from the session, whatever the form shows.
        mx_doc_magazzino = FXMLDocumentController.GLOBAL_MAGAZZINO;
        tipoSQL = new ArrayList<>();
        strSQL = new ArrayList<>();
        lenghtBidimensionalArray = new ArrayList<>();
        lastID = new ArrayList<>();
        int controllocheckid = 0;
        // The checkbox text holds the SIAN id; a positive value reserves one more row for the
        // update at the end.
        if (Integer.parseInt(check_idSian_aq.getText()) > 0) {
            controllocheckid = 1;
        }
        int ff = 2;
        if (flag_modifica) ff = 3;
        //Numero massimo di righe necessarie per le istruzioni da eseguire
        int val=ff + (lista_lotto_aq.size() * 3) + (lista_vasca_aq.size() * 3) + lista_kg_aq.size() + docsMX.size()+controllocheckid;
        // One row per statement: edit mode has delete, insert and SET, three; otherwise two. Each
        // lot row has three, each vessel row up to three, each kg row one, plus one per external
        // document and one for the SIAN update. Editing with 1 lot, 2 vessels, 3 kg rows, one
        // document and a SIAN id gives 3 + 3 + 6 + 3 + 1 + 1 = 17.
        tipo_ins = new String[val][35];
        valore = new String[val][35];
        if (flag_modifica == true) {
            strSQL.add("DELETE FROM c_operazioni WHERE id=" + id_oper);
            tipoSQL.add("delete");
            lastID.add(false);
            // The delete needs no values; index 0 holds a blank placeholder and its length entry
            // is N, which is 0.
            tipo_ins[iterator][N] = "";
            valore[iterator][N] = "";
            lenghtBidimensionalArray.add(N);
            iterator = iterator + 1;
        }
        String val2="";
        // CL, BD, DL and RC save with code CA, all others with AQ; refreshLista shows only these
        // two codes.
        if (sigla.equals("CL") || sigla.equals("BD") || sigla.equals("DL") || mx_doc_sigla.equals("RC")){val2="CA";}else{val2="AQ";}
        // The stored sigla, serie and numero are the ones salva may have replaced with the
        // external document's numbering.
        sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, val2, data_oper, "0", sigla, serie, numero, mx_doc_causale + "", mx_doc_magazzino, mx_doc_clifor, "", "", mx_doc_rag_soc, mx_doc_indirizzo, mx_doc_cap, cod_istat,
                cod_iso, mx_doc_codfiscale, mx_doc_piva, mx_doc_pergiu, "", mx_doc_tipo, "", "", "0", FXMLDocumentController.GLOBAL_CODCOMM, codice_esonero_deroga, note, "1", "", data_docgiust, num_docgiust, String.valueOf(mx_id));

        strSQL.addAll(sqlUtil.strSQL);
        tipoSQL.addAll(sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
        lastID.addAll(sqlUtil.lastID);
        tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
        iterator = iterator + 1;

        lastID.add(false);
        tipoSQL.add("insert");
        // The id of the row just inserted is kept in @id_oper; later statements pass the literal
        // "@id_oper" instead of a number, so they must run in this same batch after this
        // statement.
        strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(N);
        tipo_ins[iterator][N] = "";
        valore[iterator][N] = "";
        iterator = iterator + 1;

        //Inserisco prodotti sfusi
        if (lista_kg_aq.size() > 0) {
            for (int i = 0; i < lista_kg_aq.size(); i++) {
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(lista_kg_aq.get(i).getColumn_prodotto());
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                cod_prod_mx = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(lista_kg_aq.get(i).getColumn_prodotto());
                String res = FXMLDocumentController.ricerca.getSianAnaProdotto(lista_kg_aq.get(i).getColumn_prodotto());
                if (!res.contains("#ERR")) {
                    JSONArray array = FXMLDocumentController.jsonUtil.strJsonToJSONArray(res);
                    stato_fisico = "";
                    volumeNominale = "";
                    massaVolumica = "";
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject obj = array.getJSONObject(j);
                        stato_fisico = obj.getString("sian_cod_stato_fisico");
                        volumeNominale=String.valueOf(obj.getDouble("sian_volume_nominale"));
                        massaVolumica=String.valueOf(obj.getDouble("sian_massa_volumica"));
                        mx_art = obj.getString("mx_art");
                    }
                    if(volumeNominale.equals("") || volumeNominale.equals("null")) volumeNominale="0.0";
                    if(massaVolumica.equals("0.0") || massaVolumica.equals("") || massaVolumica.equals("null")) massaVolumica="0.0";
                    tenore = "";
                    if (lista_kg_aq.get(i).getColumn_tenorezucchero() != null) {
                        tenore = lista_kg_aq.get(i).getColumn_tenorezucchero().getCodice();
                    }
                    //Se è un prodotto sfuso penso a fare un solo movimento senza movimenti collegati.
                    if (um.toLowerCase().equals("kg") || um.toLowerCase().equals("g")) {
                        sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "C", lista_kg_aq.get(i).getColumn_prodotto(), "", "", "", "0.0",
                                lista_kg_aq.get(i).getColumn_qtaKg() + "", lista_kg_aq.get(i).getColumn_qtaKg() + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "B", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, lista_kg_aq.get(i).getColumn_gginvecchiamento(), lista_kg_aq.get(i).getColumn_percigp(),
                                lista_kg_aq.get(i).getColumn_titoloalcoltot(), lista_kg_aq.get(i).getColumn_titoloalcolpot(), lista_kg_aq.get(i).getColumn_titoloalcoleff(), tenore, "", "", "", "", "");

                        strSQL.addAll(sqlUtil.strSQL);
                        tipoSQL.addAll(sqlUtil.tipoinsSQL);
                        lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                        lastID.addAll(sqlUtil.lastID);
                        tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                        valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                        iterator = iterator + 1;
                    }
                } else {
                    // A lookup error on a kg row shows an alert but the batch is still built and
                    // sent without that row.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res.trim());
                }
            }
        }

        //Inserisco prodotti in vasca
        if (lista_vasca_aq.size() > 0) {
            for (int i = 0; i < lista_vasca_aq.size(); i++) {
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(lista_vasca_aq.get(i).getColumn_prodotto());
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                String res = FXMLDocumentController.ricerca.getSianAnaProdotto(lista_vasca_aq.get(i).getColumn_prodotto());
                // A lookup error on a vessel row stops the save before any request is sent.
                if (res.contains("#ERR")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res.toString());
                    return;
                }

                JSONArray array = FXMLDocumentController.jsonUtil.strJsonToJSONArray(res);
                stato_fisico = "";
                volumeNominale = "";
                massaVolumica = "";
                for (int j = 0; j < array.length(); j++) {
                    JSONObject obj = array.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    volumeNominale=String.valueOf(obj.getDouble("sian_volume_nominale"));
                    massaVolumica=String.valueOf(obj.getDouble("sian_massa_volumica"));
                    mx_art = obj.getString("mx_art");
                }
                if(volumeNominale.equals("") || volumeNominale.equals("null")) volumeNominale="0.0";
                if(massaVolumica.equals("0.0") || massaVolumica.equals("") || massaVolumica.equals("null")) massaVolumica="0.0";
                tenore = "";
                if (lista_vasca_aq.get(i).getColumn_tenorezucchero() != null) {
                    tenore = lista_vasca_aq.get(i).getColumn_tenorezucchero().getCodice();
                }
                data_ido = "";
                Date dataIdoDate = lista_vasca_aq.get(i).getColumn_dataido();
                if (dataIdoDate != null) {
                    // A Date from the grid is written as yyyy-MM-dd; no date gives "".
                    data_ido = new SimpleDateFormat("yyyy-MM-dd").format(dataIdoDate);
                }
                CodiceDescrizione codiceEnte = lista_vasca_aq.get(i).getColumn_entecert();
                ente = "";
                if (codiceEnte != null) {
                    ente = codiceEnte.getDescrizione();
                }

                // The external code saved for vessel rows is mx_art from the product record, not
                // the row's own code.
                sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "C", lista_vasca_aq.get(i).getColumn_prodotto(), lista_vasca_aq.get(i).getColumn_numprot(), ente, data_ido, "0.0",
                            lista_vasca_aq.get(i).getColumn_qtaKg()+"", lista_vasca_aq.get(i).getColumn_qtaL() + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "B", "0", FXMLDocumentController.GLOBAL_CODCOMM,mx_art,
                        lista_vasca_aq.get(i).getColumn_gginvecchiamento(), lista_vasca_aq.get(i).getColumn_percigp(),
                        lista_vasca_aq.get(i).getColumn_titoloalcoltot(), lista_vasca_aq.get(i).getColumn_titoloalcolpot(),
                        lista_vasca_aq.get(i).getColumn_titoloalcoleff(), tenore, "", "", "", "", "");
                strSQL.addAll(sqlUtil.strSQL);
                tipoSQL.addAll(sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                lastID.addAll(sqlUtil.lastID);
                tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                iterator = iterator + 1;

                lastID.add(false);
                tipoSQL.add("insert");
                // @id_mov holds the id of this movement for the vessel movement that follows.
                strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                lenghtBidimensionalArray.add(N);
                tipo_ins[iterator][N] = "";
                valore[iterator][N] = "";
                iterator = iterator + 1;


                // Reads as (density above 0 and unit kg) or unit l: a kg product with density 0
                // gets its movement row but no vessel movement.
                if (Double.parseDouble(massaVolumica) > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                    int flg_invio = 0;
                    if (lista_vasca_aq.get(i).getColumn_invio()) {
                        flg_invio = 1;
                    }

                    // The vessel movement records litres; a ticked send column gives flg_invio 1,
                    // otherwise 0.
                    sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov",
                            lista_vasca_aq.get(i).getColumn_id() + "", "0", val2, lista_vasca_aq.get(i).getColumn_prodotto(), lista_vasca_aq.get(i).getColumn_qtaL() + "",
                            FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                    strSQL.addAll(sqlUtil.strSQL);
                    tipoSQL.addAll(sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                    lastID.addAll(sqlUtil.lastID);
                    tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator = iterator + 1;
                }
            }
        }

        //Inserisco prodotto a lotti
        if (lista_lotto_aq.size() > 0) {
            for (int i = 0; i < lista_lotto_aq.size(); i++) {
                String res = FXMLDocumentController.ricerca.getSianAnaProdotto(lista_lotto_aq.get(i).getColumn_prodotto());

                if(!res.contains("#ERR")) {
                    JSONArray array = FXMLDocumentController.jsonUtil.strJsonToJSONArray(res);
                    stato_fisico = "";
                    volumeNominale = "";
                    massaVolumica = "";
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject obj = array.getJSONObject(j);
                        stato_fisico = obj.getString("sian_cod_stato_fisico");
                        volumeNominale=String.valueOf(obj.getDouble("sian_volume_nominale"));
                        massaVolumica=String.valueOf(obj.getDouble("sian_massa_volumica"));
                    }
                    if(volumeNominale.equals("") || volumeNominale.equals("null")) volumeNominale="0.0";
                    if(massaVolumica.equals("0.0") || massaVolumica.equals("") || massaVolumica.equals("null")) massaVolumica="0.0";
                    // Litres are packages times nominal volume and kg are litres times density
                    // when it is positive: 12 packages of 0.75 make 9.0 L, and with density 0.99
                    // that is 8.91 kg; with density 0 kg equals 9.0.
                    qtaL = lista_lotto_aq.get(i).getColumn_nconfez() * Double.parseDouble(volumeNominale);
                    if (Double.parseDouble(massaVolumica) > 0) {
                        qtaKg = qtaL * Double.parseDouble(massaVolumica);
                    } else {
                        qtaKg = qtaL;
                    }
                    tenore = "";
                    if (lista_lotto_aq.get(i).getColumn_tenorezucchero() != null) {
                        tenore = lista_lotto_aq.get(i).getColumn_tenorezucchero().getCodice();
                    }
                    data_ido = "";
                    Date dataIdoDate = lista_lotto_aq.get(i).getColumn_dataido();
                    if (dataIdoDate != null) {
                        data_ido = new SimpleDateFormat("yyyy-MM-dd").format(dataIdoDate);
                    }
                    CodiceDescrizione codiceEnte = lista_lotto_aq.get(i).getColumn_entecert();
                    ente = "";
                    if (codiceEnte != null) {
                        ente = codiceEnte.getDescrizione();
                    }

                    sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "C", lista_lotto_aq.get(i).getColumn_prodotto(),
                            lista_lotto_aq.get(i).getColumn_numprot() ,ente,data_ido, volumeNominale,
                            qtaKg+"", qtaL + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "B", lista_lotto_aq.get(i).getColumn_nconfez() + "", FXMLDocumentController.GLOBAL_CODCOMM,
                            lista_lotto_aq.get(i).getColumn_prodottoMexal(), lista_lotto_aq.get(i).getColumn_gginvecchiamento(), lista_lotto_aq.get(i).getColumn_percigp(),
                            lista_lotto_aq.get(i).getColumn_titoloalcoltot(), lista_lotto_aq.get(i).getColumn_titoloalcolpot(),
                            lista_lotto_aq.get(i).getColumn_titoloalcoleff(), tenore, "", "", "", "", "");

                    strSQL.addAll(sqlUtil.strSQL);
                    tipoSQL.addAll(sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                    lastID.addAll(sqlUtil.lastID);
                    tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator = iterator + 1;

                    lastID.add(false);
                    tipoSQL.add("insert");
                    strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                    lenghtBidimensionalArray.add(N);
                    tipo_ins[iterator][N] = "";
                    valore[iterator][N] = "";
                    iterator = iterator + 1;

                    // Quotes in the lot code are written as \' before insert_c_movimenti_lotti is
                    // called.
                    sqlUtil.insert_c_movimenti_lotti("@id_mov", FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, lista_lotto_aq.get(i).getColumn_lotto().replace("'","\\'") + "",
                            lista_lotto_aq.get(i).getColumn_nconfez() + "", FXMLDocumentController.GLOBAL_ICQRF,
                            lista_lotto_aq.get(i).getColumn_prodottoMexal(), FXMLDocumentController.GLOBAL_CODCOMM);

                    strSQL.addAll(sqlUtil.strSQL);
                    tipoSQL.addAll(sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                    lastID.addAll(sqlUtil.lastID);
                    tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator = iterator + 1;
                } else {
                    // A lookup error on a lot row shows an alert and the batch goes on without
                    // that row.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res.toString());
                }
            }
        }

        //Se è indicato un id di invio SIAN lo associa all'operazione con la relativa data
        if (Integer.parseInt(check_idSian_aq.getText().trim()) > 0) {
            lastID.add(false);
            tipoSQL.add("update");
            // Ticked keeps the id with today's date; unticked without a confirmed date change also
            // keeps it with today's date; unticked after PROCEDI writes id 0 and the zero date.
            // With id 15 unticked and confirmed, the result is invio_sian_id=0 and
            // invio_sian_data='0000-00-00'.
            boolean checked=check_idSian_aq.isSelected();
                String addstrSQL="UPDATE c_operazioni SET invio_sian_id=";
                if (checked) {
                    addstrSQL=addstrSQL+Integer.parseInt(check_idSian_aq.getText()) + ",invio_sian_data='" + LocalDate.now().toString()+"' ";
                }else{
                    if (!checked && controlIfChangeDate ==false) {
                        addstrSQL=addstrSQL+Integer.parseInt(check_idSian_aq.getText()) + ",invio_sian_data='" + LocalDate.now().toString()+"' ";
                    }else if(!checked && controlIfChangeDate ==true) {
                        addstrSQL=addstrSQL+"0,invio_sian_data='0000-00-00' ";
                    }
                }
            addstrSQL+="WHERE id=@id_oper";
            strSQL.add(addstrSQL);
            lenghtBidimensionalArray.add(N);
            tipo_ins[iterator][N] = "";
            valore[iterator][N] = "";
            iterator = iterator + 1;
        }

        //Documenti MX collegati all'operazione
        for (int i = 0; i < docsMX.size(); i++){
            String[] parts = docsMX.get(i).trim().split("\\|");
            //Formato: sigla|serie|numero|data (yyyyMMdd)|tipo movimento|causale|magazzino
            String siglae = parts[0];
            // Serie, number, causale and warehouse arrive as decimal text and are floored to int,
            // e.g. "2.0" becomes 2.
            int seriee = (int) Math.floor(Double.parseDouble(parts[1]));
            int numeroe = (int) Math.floor(Double.parseDouble(parts[2]));
            int causale = (int) Math.floor(Double.parseDouble(parts[5]));
            int magazzinoe = (int) Math.floor(Double.parseDouble(parts[6]));
            String anno=parts[3].substring(0,4);
            String mese=parts[3].substring(4,6);
            String gg=parts[3].substring(6,8);
            String datae=anno+"-"+mese+"-"+gg;
            String tipo_mov = parts[4];
            // Each external document is linked to the new operation through @id_oper, with its
            // date rebuilt from yyyyMMdd.
            sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,FXMLDocumentController.GLOBAL_ICQRF,"@id_oper",siglae,seriee+"",numeroe+"",datae,causale+"",magazzinoe+"","","","","","","","","","","","","","",tipo_mov,FXMLDocumentController.GLOBAL_CODCOMM);

            strSQL.addAll(sqlUtil.strSQL);
            tipoSQL.addAll(sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
            lastID.addAll(sqlUtil.lastID);
            tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
            iterator = iterator + 1;
        }

        String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

        // flag_modifica is cleared again after resetta, so the next save starts as a new
        // operation.
        if (!data_select.contains("#ERR:")) {
            refreshLista();
            resetta();
            flag_modifica = false;
            FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
        } else {
            // On failure every external document created by this save is deleted, so none stays
            // without a matching operation.
            for (int i = 0; i < docsMX.size(); i++) {
                String[] h = docsMX.get(i).split("\\|");
                FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                        new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
            }
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }


    /**
     * Reloads the operations table with AQ and CA operations of the current company, sub-company,
     * ICQRF and client that have no tipo_oper, from the date given by getDateBeforeDate onward,
     * newest first. A bad row shows an alert and stops the fill, keeping the rows already added.
     */
    public void refreshLista() throws JSONException {
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String data_select = "";
        lista_operazioni.clear();
        lastID.add(false);
        // The look-back count is passed negated; the date returned is the lower bound on
        // data_oper.
        LocalDate data_back = FXMLDocumentController.util.getDateBeforeDate(-WBS_SHOW_LISTE_OPERAZIONI);
        LocalDate.now();
        // GROUP BY a.id gives one line per operation even when it has many movements; the SIAN
        // operation code comes from gen_t_oper_sian.
        strSQL.add(
                "SELECT a.invio_sian_id,j.sian_cod_oper AS cod_oper,a.id,a.data_oper,a.icqrf,a.azienda,a.sotto_az,b.qta,a.mx_doc_sigla,mx_doc_ser,mx_doc_num,SUM(b.litri) AS litri "
                        + "FROM c_operazioni AS a "
                        + "LEFT JOIN c_movimenti AS b ON a.id=b.id_oper "
                        + "LEFT JOIN gen_t_oper_sian AS j ON a.cod_oper=j.tipo_oper "
                        + "WHERE (a.cod_oper='AQ' OR a.cod_oper='CA') AND (a.tipo_oper='' OR a.tipo_oper IS NULL) AND a.azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' AND a.icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' "
                        + "AND a.sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' AND a.cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"' "
                        + "AND a.data_oper>='"+data_back.toString()+"'  "
                        + "GROUP BY a.id ORDER BY a.data_oper DESC,a.id DESC ");
        tipoSQL.add("select");
        lenghtBidimensionalArray.add(0);

        String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, lenghtBidimensionalArray);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
        if (!data_select.contains("#ERR:")) {
            lista_operazioni.clear();
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec = null;

                try {
                    rec = arrayJson.getJSONObject(i);
                    String currentDate=FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                    // The last column shows invio_sian_id, so a positive value marks an operation
                    // already sent to SIAN.
                    lista_operazioni.add(new ColumnTableOperazioniDocumenti(false, rec.getInt("id"), currentDate, rec.getString("cod_oper"),rec.getString("mx_doc_sigla"), rec.getInt("mx_doc_ser"), rec.getInt("mx_doc_num"),rec.getInt("invio_sian_id")));
                } catch (JSONException | ParseException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }
            }

            table_operazioni.setItems(lista_operazioni);

        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }

    }


    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Order matters: parameters first for the look-back, then the supplier and certifying-body
        // lists, then resetta and refreshLista, and last the sigla listener and table cells. An
        // error in any step is only logged and skips every step after it.
        HashMap parameters;
        try {
            parameters = FXMLDocumentController.util.getParameters();
            // The parameter must be stored as an Integer for this cast.
            WBS_SHOW_LISTE_OPERAZIONI=(Integer) parameters.get("WBS_SHOW_LISTE_OPERAZIONI");
            setComboboxAutoCompleteFornitori("F");
            riempiComboBoxEnteCertificatore();
            resetta();
            refreshLista();
            // The sigla decides which numbering fields can be typed in: CL disables and clears
            // numero, MVV disables both and sets them to "0", any other sigla enables both.
            cmbx_sigla_aq.valueProperty().addListener(new ChangeListener<CodiceDescrizione>() {
                @Override
                public void changed(ObservableValue<? extends CodiceDescrizione> observableList, CodiceDescrizione oldList, CodiceDescrizione newList) {
                    if (newList != null) {
                        // la sigla scelta decide se serie e numero sono modificabili
                        String choice = newList.getCodice();
                        if (!choice.equals("") && choice.equals("CL")) {
                            editText_numero_aq.setDisable(true);
                            editText_numero_aq.setText("");//resetta il campo numero
                            editText_serie_aq.setDisable(false);
                        } else if (!choice.equals("") && choice.equals("MVV")) {
                            editText_numero_aq.setDisable(true);
                            editText_numero_aq.setText("0");//resetta i campi numero e serie
                            editText_serie_aq.setText("0");
                            editText_serie_aq.setDisable(true);
                        } else {
                            editText_numero_aq.setDisable(false);
                            editText_serie_aq.setDisable(false);
                        }
                    }
                }
            });
            // PropertyValueFactory finds each value by name, through a matching property method or
            // getter on ColumnTableOperazioniDocumenti, so these strings must match that class's
            // members.
            checked.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Boolean>("checked"));
            column_id.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Integer>("column_id"));
            column_data.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, String>("column_data"));
            column_operazione.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, String>("column_operazione"));
            column_sigla.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, String>("column_sigla"));
            column_serie.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Integer>("column_serie"));
            column_numero.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Integer>("column_numero"));
            column_progressivo.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Integer>("column_progressivo"));
            // The selection column uses the project's own CheckBoxTableCell, a new cell each time.
            checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniDocumenti, Boolean>, TableCell<ColumnTableOperazioniDocumenti, Boolean>>() {
                @Override
                public TableCell<ColumnTableOperazioniDocumenti, Boolean> call(TableColumn<ColumnTableOperazioniDocumenti, Boolean> p) {
                    CheckBoxTableCell<ColumnTableOperazioniDocumenti, Boolean> cb = new CheckBoxTableCell<ColumnTableOperazioniDocumenti, Boolean>();
                    
                    return cb;
                }
            });
    
            //MASTER
            //--------
            column_idvasca_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
            column_prodottovasca_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodotto"));
            column_prodottodescrvasca_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottodescr"));
            column_nprotocollovasca_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_numprot"));
            column_entecertvasca_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_entecert"));
            column_datacertvasca_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Date>("column_dataido"));
            column_codicevasca_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
            column_descrvasca_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_descrVasca"));
            column_giacenzavasca_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_giacenza"));
            column_capacitavasca_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_residuo"));
            column_qtaL_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL"));
            column_qtaKg_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
            column_percigp_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_percigp"));
            column_titoloalcoltot_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoltot"));
            column_titoloalcolpot_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcolpot"));
            column_titoloalcoleff_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoleff"));
            column_tenorezucchero_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_tenorezucchero"));
            column_gginv_vasca_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_gginvecchiamento"));
            column_invio_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));
            // Each factory returns a new cell per call, because a table keeps one cell per visible
            // row.
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> numintegerEditCellFactory =
                new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new EditingCellIntDocumenti();
                    }
                };
            Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> tenorezuccheroEditCellFactory =
                new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new ComboBoxCell(lista_tenorezucchero);
                    }
                };
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> doctorequisitiEditCellFactory =
                new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new EditingCellStringDocumenti();
                    }
                };
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> numdoubleEditCellFactory =
                new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new EditingCellStringDouble();
                    }
                };
            Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> entedocEditCellFactory =
                new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                    @Override
                    public TableCell call(TableColumn p) {

                        return new ComboBoxCell(lista_entecertificatore);
                    }
                };
            Callback<TableColumn<ColumnTablePoolCompleta, Date>, TableCell<ColumnTablePoolCompleta, Date>> dateEditCellFactory =
                new Callback<TableColumn<ColumnTablePoolCompleta, Date>, TableCell<ColumnTablePoolCompleta, Date>>() {

                    @Override
                    public TableCell call(TableColumn p) {
                        return new DatePickerCell();
                    }
                };
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> numinteger2EditCellFactory =
                new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new EditingCellIntDocumenti();
                    }
                };
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> numdoubleEditCellFactory2 =
                new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new EditingCellStringDouble();
                    }
                };
            Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> tenorezuccheroEditCellFactory2 =
                new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new ComboBoxCell(lista_tenorezucchero);
                    }
                };
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> doctorequisitiEditCellFactory2 =
                new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new EditingCellStringDocumenti();
                    }
                };
            Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> booleanEditCellFactory =
                new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new EditingCellBoolean();
                    }
                };
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> numinteger3EditCellFactory =
                new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new EditingCellIntDocumenti();
                    }
                };
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> numdoubleEditCellFactory3 =
                new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        return new EditingCellDoubleKg(null);
                    }
                };
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> numdoubleEditCellFactory4 =
                new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        // Vessel quantity cells get this controller, so they can reach its state
                        // while editing.
                        return new EditingCellDoubleVascaAQ(TabCASDController.this);
                    }
                };
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> numdoubleEditCellFactory5 =
                new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                    @Override
                    public TableCell call(TableColumn p) {
                        // Lot quantity cells get this controller too.
                        return new EditingCellDoubleLottoAQ(TabCASDController.this);
                    }
                };
            column_gginv_vasca_aq.setCellFactory(numintegerEditCellFactory);
            // Each commit handler writes the new value into the row object at the edited index,
            // which is what salva and insert_update read.
            column_gginv_vasca_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_gginvecchiamento(t.getNewValue());
                    }
                });
            // Kg and litre columns of the vessel grid share the same cell factory, each with its
            // own commit handler.
            column_qtaKg_aq.setCellFactory(numdoubleEditCellFactory4);
            column_qtaKg_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_qtaKg(t.getNewValue());
                    }
                });
            column_qtaL_aq.setCellFactory(numdoubleEditCellFactory4);
            column_qtaL_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_qtaL(t.getNewValue());
                    }
                });
            // The send column commits a Boolean that insert_update turns into flg_invio.
            column_invio_aq.setCellFactory(booleanEditCellFactory);
            column_invio_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_invio(t.getNewValue());
                    }
                });
            column_tenorezucchero_aq.setCellFactory(tenorezuccheroEditCellFactory);
            column_tenorezucchero_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_tenorezucchero(t.getNewValue());
                    }
                });
            column_percigp_aq.setCellFactory(numdoubleEditCellFactory);
            column_percigp_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_percigp(t.getNewValue());
                    }
                });
            column_titoloalcoltot_aq.setCellFactory(numdoubleEditCellFactory);
            column_titoloalcoltot_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_titoloalcoltot(t.getNewValue());

                    }
                });
            column_titoloalcolpot_aq.setCellFactory(numdoubleEditCellFactory);
            column_titoloalcolpot_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_titoloalcolpot(t.getNewValue());
                    }
                });
            column_titoloalcoleff_aq.setCellFactory(numdoubleEditCellFactory);
            column_titoloalcoleff_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_titoloalcoleff(t.getNewValue());
                    }
                });
            column_nprotocollovasca_aq.setCellFactory(doctorequisitiEditCellFactory);
            column_nprotocollovasca_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_numprot(t.getNewValue());
                    }
                });
            // Certifying-body cells offer lista_entecertificatore, including its null entry.
            column_entecertvasca_aq.setCellFactory(entedocEditCellFactory);
            column_entecertvasca_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_entecert(t.getNewValue());
                    }
                });
            // The suitability date is kept as a java.util.Date and turned into yyyy-MM-dd only
            // when saving.
            column_datacertvasca_aq.setCellFactory(dateEditCellFactory);
            column_datacertvasca_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Date>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Date> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_dataido(t.getNewValue());
                    }
                });
           //MASTER
            //---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
            //DETAIL
            //-------
            column_prodottolotto_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodotto"));
            column_prodottodescrlotto_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottodescr"));
            column_prodottomxlotto_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottoMexal"));
            column_nprotocollolotto_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_numprot"));
            column_entecertlotto_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_entecert"));
            column_datacertlotto_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Date>("column_dataido"));
            column_codicelotto_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_lotto"));
            column_percigplotto_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_percigp"));
            column_titoloalcoltotlotto_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoltot"));
            column_titoloalcolpotlotto_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcolpot"));
            column_titoloalcolefflotto_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoleff"));
            column_tenorezuccherolotto_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_tenorezucchero"));
            column_qtalotto_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_nconfez"));
            column_gginv_lotto_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_gginvecchiamento"));
            column_gginv_lotto_aq.setCellFactory(numinteger2EditCellFactory);
            column_gginv_lotto_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_gginvecchiamento(t.getNewValue());
                    }
                });
            // Package counts commit through setColumn_nconfez; insert_update works out litres and
            // kg from them when saving.
            column_qtalotto_aq.setCellFactory(numdoubleEditCellFactory5);
            column_qtalotto_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_nconfez(t.getNewValue());
                    }
                });

            column_percigplotto_aq.setCellFactory(numdoubleEditCellFactory2);
            column_percigplotto_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_percigp(t.getNewValue());
                    }
                });
            column_titoloalcoltotlotto_aq.setCellFactory(numdoubleEditCellFactory2);
            column_titoloalcoltotlotto_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_titoloalcoltot(t.getNewValue());
                    }
                });
            column_titoloalcolpotlotto_aq.setCellFactory(numdoubleEditCellFactory2);
            column_titoloalcolpotlotto_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_titoloalcolpot(t.getNewValue());
                    }
                });
            column_titoloalcolefflotto_aq.setCellFactory(numdoubleEditCellFactory2);
            column_titoloalcolefflotto_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_titoloalcoleff(t.getNewValue());
                    }
                });
            column_tenorezuccherolotto_aq.setCellFactory(tenorezuccheroEditCellFactory2);
            column_tenorezuccherolotto_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_tenorezucchero(t.getNewValue());

                    }
                });
            column_nprotocollolotto_aq.setCellFactory(doctorequisitiEditCellFactory2);
            column_nprotocollolotto_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_numprot(t.getNewValue());
                    }
                });
            column_entecertlotto_aq.setCellFactory(entedocEditCellFactory);
            column_entecertlotto_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_entecert(t.getNewValue());
                    }
                });

            column_datacertlotto_aq.setCellFactory(dateEditCellFactory);
            column_datacertlotto_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Date>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Date> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_dataido(t.getNewValue());
                    }
                });
            // The lot code is edited as free text and its quotes are escaped only when saved.
            column_codicelotto_aq.setCellFactory(doctorequisitiEditCellFactory);
            column_codicelotto_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_lotto(t.getNewValue());

                    }
                });
            //DETAIL
            //--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
            column_id_kg_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
            column_prodotto_kg_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodotto"));
            column_prodottodescr_kg_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottodescr"));
            column_qta_kg_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
            column_percigpkg_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_percigp"));
            column_titoloalcoltotkg_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoltot"));
            column_titoloalcolpotkg_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcolpot"));
            column_titoloalcoleffkg_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoleff"));
            column_tenorezuccherokg_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_tenorezucchero"));
            column_gginv_kg_aq.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_gginvecchiamento"));
            column_gginv_kg_aq.setCellFactory(numinteger3EditCellFactory);
            column_gginv_kg_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_gginvecchiamento(t.getNewValue());
                    }
                });

            // The kg grid's quantity column uses EditingCellDoubleKg, built with a null argument,
            // unlike the vessel and lot columns that receive this controller.
            column_qta_kg_aq.setCellFactory(numdoubleEditCellFactory3);
            column_qta_kg_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_qtaKg(t.getNewValue());
                    }
                });
            column_tenorezuccherokg_aq.setCellFactory(tenorezuccheroEditCellFactory);
            column_tenorezuccherokg_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_tenorezucchero(t.getNewValue());
                    }
                });
            column_percigp_aq.setCellFactory(numdoubleEditCellFactory);
            column_percigp_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_percigp(t.getNewValue());
                    }
                });
            // The kg grid's alcohol columns share the same string-as-decimal cell factory as the
            // vessel grid.
            column_titoloalcoltotkg_aq.setCellFactory(numdoubleEditCellFactory);
            column_titoloalcoltotkg_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_titoloalcoltot(t.getNewValue());
                    }
                });
            column_titoloalcolpotkg_aq.setCellFactory(numdoubleEditCellFactory);
            column_titoloalcolpotkg_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_titoloalcolpot(t.getNewValue());
                    }
                });
            column_titoloalcoleffkg_aq.setCellFactory(numdoubleEditCellFactory);
            column_titoloalcoleffkg_aq.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                        t.getTableView().getItems().get(
                            t.getTablePosition().getRow())
                            .setColumn_titoloalcoleff(t.getNewValue());
                    }
                });
            //DETAIL
            //-------------------------------------------------------------------------------------------------------
        } catch (JSONException ex) {
            // Each exception type is logged at SEVERE with no alert, so the form opens without the
            // steps after the failure.
            Logger.getLogger(TabCASDController.class.getName()).log(Level.SEVERE, null, ex);

        } catch (IOException ex) {
            Logger.getLogger(TabCASDController.class.getName()).log(Level.SEVERE, null, ex);
         

        } catch (URISyntaxException ex) {
            Logger.getLogger(TabCASDController.class.getName()).log(Level.SEVERE, null, ex);
            
        }
    }
}
