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

    /**
     * Built once when the controller is created, so it reflects the global values at that moment
     * and not later changes.
     */
    String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ + FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;
    List<String> docsMX = null;
    int iteratoreMX = 0;
    String num_prot_vecchio = "";
    int id_sian_deri = 0;
    String cod_oper_de = "";
    SQLutil sqlUtil = new SQLutil();
    /**
     * Starts at the largest int, above any real id.
     */
    int mx_id = Integer.MAX_VALUE;
    /**
     * -1 means no row is selected.
     */
    public int idRowSelected = -1;
    public ObservableList< CodiceDescrizione> lista_cmbx_esoneroderoga_aq = FXCollections.observableArrayList();
    public ObservableList< ColumnTablePoolCompleta> lista_vasca_aq = FXCollections.observableArrayList();
    public ObservableList< ColumnTablePoolCompleta> lista_lotto_aq = FXCollections.observableArrayList();
    public ObservableList< CodiceDescrizione> lista_cmbx_sigla_aq = FXCollections.observableArrayList();
    public ObservableList< IdoneitaImbSfuso> lista_cmbxidoneita_aq = FXCollections.observableArrayList();
    public ObservableList< CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();
    public ObservableList< CodiceDescrizione> lista_entecertificatore = FXCollections.observableArrayList();
    public ObservableList< CodiceDescrizione> lista_cmbx_fornitori = FXCollections.observableArrayList();
    public ObservableList< ColumnTablePoolCompleta> lista_kg_aq = FXCollections.observableArrayList();
    public HashMap<String, List> mapMexalCliFor = new HashMap<>();
    public boolean flag_modifica = false;
    boolean GESTIONE_VASCHE = false;
    boolean KG_ROUNDUP = false;
    public ObservableList< ColumnTableOperazioniDocumenti> lista_operazioni = FXCollections.observableArrayList();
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
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;

    /**
     * Fills lista_entecertificatore only; it does not bind the list to any control, so callers
     * attach it themselves.
     */
    private void riempiComboBoxEnteCertificatore() throws JSONException {
        lista_entecertificatore.clear();
        // A null first entry lets a row keep no certifying body selected.
        lista_entecertificatore.add(null);
        String request;
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<int[]> dateI = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        lastID.add(false);
        tipoSQL.add("select");
        // The query is filtered on the global company and sub-company values concatenated into the
        // SQL text, so it must run after those globals are set.
        String aasql = "SELECT id,descrizione FROM ente_certificatore WHERE azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' ";
        strSQL.add(aasql);

        request = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + request);
        // The server reports failure inside the response text rather than by exception, so the
        // "#ERR:" marker is checked before parsing.
        if (data_select.contains("#ERR:")) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            return;
        }
        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
        for (int i = 0; i < arrayJson.length(); i++) {
            JSONObject rec;
            try {
                rec = arrayJson.getJSONObject(i);
                // The numeric id is stored as a string code so it fits CodiceDescrizione like the
                // other lookups.
                lista_entecertificatore.add(new CodiceDescrizione(rec.getInt("id") + "", rec.getString("descrizione")));
            } catch (JSONException ex) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                // A malformed record stops the load, leaving the entries already added in the
                // list.
                return;

            }
        }
    }

    /**
     * Reloads the supplier combo and mapMexalCliFor from the server, clearing both first so a
     * reload never mixes old and new entries.
     */
    public void setComboboxAutoCompleteFornitori(String st) throws JSONException, IOException {
        try {
            String descrizione = "", codice = "", localita = "", cap = "", provincia = "", indirizzo = "", pers_giuridica = "", cod_fiscale = "", piva = "", paese_iso = "", cod_istat_prov_comune = "", web = "", email = "", fax = "", telefono = "";
            int cod_pag = 0;
            lista_cmbx_fornitori.clear();
            // A leading null entry lets the user leave the supplier combo empty.
            lista_cmbx_fornitori.add(null);
            mapMexalCliFor.clear();
            List list = new ArrayList();
            // Empty filters ask for every customer/supplier record.
            String ar = FXMLDocumentController.util.searchCliForDB("", "");
            if (ar.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ar);
                return;
            }
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(ar);
            for (int k = 0; k < arrayJson.length(); k++) {
                // each supplier code gets its own list in the map
                list = new ArrayList();
                // Any missing key or wrong type throws JSONException, which the outer catch turns
                // into an alert; rows already added remain in the combo but the list is never
                // attached to it.
                JSONObject rec = arrayJson.getJSONObject(k);
                descrizione = rec.getString("rag_soc");
                codice = rec.getString("codice");
                indirizzo = rec.getString("indirizzo");
                localita = rec.getString("localita");
                cap = rec.getString("cap");
                provincia = rec.getString("provincia");
                piva = rec.getString("p_iva");
                cod_fiscale = rec.getString("cod_fisc");
                // The record carries "pers_fisica"; the stored flag is its inverse, so "S" becomes
                // "N" and any other value, including an empty string, becomes "S".
                if (rec.getString("pers_fisica").equals("S")) {
                    pers_giuridica = "N";
                } else {
                    pers_giuridica = "S";
                }
                paese_iso = rec.getString("paese_iso");
                // codice istat comune
                cod_istat_prov_comune = rec.getString("cod_istat_prov_comume");
                cod_pag = rec.getInt("cod_pag");
                web = rec.getString("web");
                email = rec.getString("email");
                fax = rec.getString("fax");
                telefono = rec.getString("telefono");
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
                // The value list is positional: rag_soc, indirizzo, localita, cap, provincia,
                // p_iva, cod_fisc, inverted persona flag, paese_iso, istat code, cod_pag
                // (Integer), web, email, fax, telefono. Readers index into it, so adding or
                // reordering entries shifts every later index.
                mapMexalCliFor.put(codice, list);
                lista_cmbx_fornitori.add(new CodiceDescrizione(codice, descrizione));
            }
            cmbx_codicesoggetto_casd.setItems(lista_cmbx_fornitori);
            // Constructing the listener is what attaches autocomplete to the combo; the local
            // variable itself is never read.
            AutoCompleteComboBoxListener sup = new AutoCompleteComboBoxListener(cmbx_codicesoggetto_casd);

        } catch (JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    public String choiceInputDialog(String title, String headerText, String contentText, List choices) {
        ChoiceDialog<String> choice = new ChoiceDialog<String>(null, choices);
        // The converter ignores the pressed button, so any non-null value it returns makes
        // showAndWait present and the selected item is read back directly; a cancelled or closed
        // dialog yields "".
        choice.setResultConverter(buttonType -> _lambda$choiceInputDialog$0(choice, buttonType));
        choice.setTitle(title);
        choice.setHeaderText(headerText);
        choice.setContentText(contentText);
        Optional<String> result = choice.showAndWait();
        // Returns the current selection, which stays null when nothing was picked even though OK
        // was pressed; callers must handle null as well as "".
        if (result.isPresent()) {

            return choice.getSelectedItem();
        }
        return "";
    }

    /**
     * Rebuilds the exemption/derogation combo from the server lookup table.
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
        // Read without company filters: every company sees the same exemption/derogation causes.
        String aasql = "SELECT CODICE,DESCRIZIONE FROM sian_t_causale_obbligo_deroga ";
        strSQL.add(aasql);

        request = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + request);
        // The null placeholder is added before the error check, so even a failed request leaves
        // one empty choice in the list, although the combo is not rebound then.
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
                // On a bad record the method returns before setItems, so the combo keeps whatever
                // items it had before.
                return;
            }
        }
        cmbx_esoneroderoga_aq.setItems(lista_cmbx_esoneroderoga_aq);
    }

    /**
     * The sigla list is fixed in code; the codes are what gets stored, and the descriptions only
     * serve for display.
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
}
