package vin.controller;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniDocumenti;
import vin.Class.ColumnTablePoolCompleta;
import vin.Class.IdoneitaImbSfuso;
import vin.Uility.SQLutil;

/**
 * Controller for the AU/CO document tab. It gathers the header fields and three product tables
 * (bulk tanks, weighed products, bottled lots), validates them and hands the data to
 * insert_update.
 */
public class TabAUCOController implements Initializable {
    @FXML
    public ComboBox cmbx_sigla_au;
    @FXML
    public TextField editText_serie_au;
    @FXML
    public TextField editText_numero_au;
    @FXML
    public DatePicker dtp_data_au;
    @FXML
    public Label label_Sian_au;

    @FXML
    public CheckBox check_idSian_au;
    @FXML
    public ComboBox cmbx_esoneroderoga_au;
    /**
     * Key made by joining company, sub-company, ICQRF code and the fourth global with no
     * separator. It is read once, when the controller is built.
     */
    String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ + FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;
    @FXML
    public TextArea note_auco;
    List<String> docsMX = null;
    int iteratoreMX = 0;
    String num_prot_aucchio = "";
    int id_sian_deri = 0;
    String cod_oper_de = "";
    SQLutil sqlUtil = new SQLutil();
    int mx_id = Integer.MAX_VALUE;
    /**
     * -1 means no row is selected. In edit mode (flag_modifica) it is the id checked by
     * checkIFSameDate and passed to insert_update.
     */
    public int idRowSelected = -1;
    public ObservableList<CodiceDescrizione> lista_cmbx_esoneroderoga_au = FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolCompleta> lista_vasca_au = FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolCompleta> lista_lotto_au = FXCollections.observableArrayList();
    public ObservableList<CodiceDescrizione> lista_cmbx_sigla_au = FXCollections.observableArrayList();
    public ObservableList<IdoneitaImbSfuso> lista_cmbxidoneita_au = FXCollections.observableArrayList();
    public ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();
    public ObservableList<CodiceDescrizione> lista_entecertificatore = FXCollections.observableArrayList();
    public ObservableList<CodiceDescrizione> lista_cmbx_fornitori = FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolCompleta> lista_kg_au = FXCollections.observableArrayList();
    public HashMap<String, List> mapMexalCliFor = new HashMap<>();
    public boolean flag_modifica = false;
    boolean GESTIONE_VASCHE = false;
    boolean KG_ROUNDUP = false;
    public ObservableList<ColumnTableOperazioniDocumenti> lista_operazioni = FXCollections.observableArrayList();
    boolean controlIfChangeDate = false;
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
    public TableView<ColumnTablePoolCompleta> table_vasca_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_codicevasca_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_prodottovasca_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_gginv_vasca_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Double> column_capacitavasca_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Double> column_qtaL_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_prodottodescrvasca_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_nprotocollovasca_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_entecertvasca_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Date> column_datacertvasca_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_percigp_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltot_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpot_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleff_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_tenorezucchero_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_descrvasca_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Boolean> column_invio_au;

    @FXML
    public TableView<ColumnTablePoolCompleta> table_kg_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Integer> column_id_kg_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_prodotto_kg_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr_kg_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_gginv_kg_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Double> column_qta_kg_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_percigpkg_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltotkg_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpotkg_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleffkg_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_tenorezuccherokg_au;

    @FXML
    public TableView<ColumnTablePoolCompleta> table_lotto_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_prodottolotto_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_prodottodescrlotto_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_prodottomxlotto_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_gginv_lotto_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_percigplotto_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltotlotto_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpotlotto_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolefflotto_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_tenorezuccherolotto_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_nprotocollolotto_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Date> column_datacertlotto_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_entecertlotto_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_codicelotto_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Double> column_qtalotto_au;

    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;

    /**
     * Reloads the certifying-body list. The leading null entry gives the combo box an empty
     * choice. If a record fails to parse, the method stops after an alert and keeps the entries
     * added so far. If the server replies with an error, the list holds only the null entry.
     */
    private void riempiComboBoxEnteCertificatore() throws JSONException {
        lista_entecertificatore.clear();
        lista_entecertificatore.add(null);
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<String> field = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        lastID.add(false);
        tipoSQL.add("select");
        // Only bodies of the current company and sub-company are listed.
        strSQL.add("SELECT id,descrizione FROM ente_certificatore WHERE azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' ");
        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        // The request goes to the server as "dbInteraction#@" followed by the JSON. A reply
        // containing "#ERR:" is treated as an error text, not as data.
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec = null;
                try {
                    rec = arrayJson.getJSONObject(i);
                    lista_entecertificatore.add(new CodiceDescrizione(rec.getInt("id") + "", rec.getString("descrizione")));
                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }
            }
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

    /**
     * Save entry point. Each failed check adds one message to campi_vuoti, and all messages are
     * shown together. insert_update runs only when there are none.
     */
    public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {
        // Reset on every save, so a confirmation from an earlier save never carries over to this
        // one.
        controlIfChangeDate = false;
        List<String> lot = new ArrayList<>();
        List<String> codicevasca = new ArrayList<>();
        List<String> codiceprodotto = new ArrayList<>();
        HashMap lis = FXMLDocumentController.util.getParameters();
        String MEXAL_COLLEGAMENTO = lis.get("MEXAL_COLLEGAMENTO").toString();
        String MEXAL_COLLEGAMENTO_PRODOTTO_CONF = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String MEXAL_PRODUZIONE = lis.get("MEXAL_PRODUZIONE").toString();
        String mx_doc_rag_soc = "";
        String mx_doc_indirizzo = "";
        String mx_doc_localita = "";
        String mx_doc_cap = "";
        String mx_doc_provincia = "";
        String mx_doc_piva = "";
        String mx_doc_codfiscale = "";
        String mx_doc_persgiu = "";
        // Twenty slots is more than enough. At most nine messages can be added: four header
        // fields, the empty-document check, three per-table checks and the warehouse error.
        String[] campi_vuoti = new String[20];
        int count = 0;
        int mx_doc_num_dbp[] = null;
        String data_oper = "";
        LocalDate enddtp = (LocalDate) dtp_data_au.getValue();
        if (enddtp != null) {
            // LocalDate.toString gives ISO format, for example 2024-03-05. An empty string means
            // no date was picked.
            data_oper = enddtp.toString();
        }
        String codicli = "";
        String mx_doc_clifor = "";
        String nota = note_auco.getText().trim();
        String data_docgiust = "";
        CodiceDescrizione cd = (CodiceDescrizione) cmbx_sigla_au.getSelectionModel().getSelectedItem();
        String sigla = "";
        if (cd != null) {
            sigla = cd.getCodice();
        }
        CodiceDescrizione cde = (CodiceDescrizione) cmbx_esoneroderoga_au.getSelectionModel().getSelectedItem();
        String codice_esoneroderoga = "";
        if (cde != null) {
            codice_esoneroderoga = cde.getCodice();
        }
        String serie = editText_serie_au.getText().trim();
        String numero = editText_numero_au.getText().trim();
        if (data_oper.equals("")) {
            campi_vuoti[count] = "(DataOperazione) Campo obbligatorio";
            count++;
        }
        if (sigla.equals("")) {
            campi_vuoti[count] = "(Sigla) Campo obbligatorio";
            count++;
        }
        if (serie.equals("")) {
            campi_vuoti[count] = "(Serie) Campo obbligatorio";
            count++;
        }
        if (numero.equals("")) {
            campi_vuoti[count] = "(Numero) Campo obbligatorio";
            count++;
        }
        // The document needs at least one row in any of the three tables. Any single table may be
        // empty.
        if (lista_lotto_au.size() == 0 && lista_vasca_au.size() == 0 && lista_kg_au.size() == 0) {
            campi_vuoti[count] = "(Prodotti) Inserire almeno una riga nel documento";
            count++;
        }
        if (lista_kg_au.size() > 0) {
            double qta = 0;
            for (int i = 0; i < lista_kg_au.size(); i++) {
                qta = lista_kg_au.get(i).getColumn_qtaKg();
            }
            if (qta == 0) {
                campi_vuoti[count] = "(Prodotti Kg) Inserire almeno una qta per prodotto";
                count++;
            }
        }
        // Kg and litres are summed over all tank rows. Only the Kg total decides the error, so
        // rows with litres but no Kg still fail.
        if (lista_vasca_au.size() > 0) {
            double litri = 0;
            double qta = 0;
            for (int i = 0; i < lista_vasca_au.size(); i++) {
                litri += lista_vasca_au.get(i).getColumn_qtaL();
                qta += lista_vasca_au.get(i).getColumn_qtaKg();
            }
            if (qta == 0) {
                campi_vuoti[count] = "(Prodotti Sfusi) Inserire almeno una qta per prodotto";
                count++;
            }
        }
        if (lista_lotto_au.size() > 0) {
            double qta = 0;

            for (int i = 0; i < lista_lotto_au.size(); i++) {
                qta = lista_lotto_au.get(i).getColumn_nconfez();
            }
            if (qta == 0) {
                campi_vuoti[count] = "(Prodotti Imbottigliati) Inserire almeno una qta per prodotto";
                count++;
            }
        }
        String magazzino = FXMLDocumentController.GLOBAL_MAGAZZINO;
        // On failure the global warehouse value holds error text with "#ERR". That text is shown
        // to the user as a validation message.
        if (magazzino.contains("#ERR")) {
            campi_vuoti[count] = magazzino;
            count++;
        }
        // This check only runs when editing. The user is asked to confirm only if the date differs
        // from the stored one and the SIAN id box is not ticked. Typing PROCEDI (surrounding
        // spaces ignored) sets controlIfChangeDate. Cancelling or typing anything else leaves it
        // false, and the save still goes on. The dialog appears before the validation result, so
        // it can show even when the save is then rejected.
        if (flag_modifica) {
            boolean trap = check_idSian_au.isSelected();
            boolean dater = FXMLDocumentController.util.checkIFSameDate(idRowSelected, data_oper);
            // A changed date on an edited operation needs explicit confirmation
            if (!trap && !dater) {
                TextInputDialog dialogim = new TextInputDialog("");
                dialogim.setTitle("SICUREZZA");
                dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                dialogim.setContentText("Password (PROCEDI):");
                Optional<String> resultim = dialogim.showAndWait();
                if (resultim.isPresent() && (resultim.get().trim().trim()).equals("PROCEDI")) {
                    controlIfChangeDate = true;
                }
            }
        }
        // Messages fill the array from index 0 upward, so a non-null first slot means at least one
        // check failed.
        if (campi_vuoti[0] != null) {
            StringBuilder builder = new StringBuilder();
            for (String s : campi_vuoti) {
                if (s != null) {
                    // Each message goes on its own line with CRLF.
                    builder.append(s + "\r\n");
                }
            }
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
        } else {
            String ret = "";
            String resulT = "";
            // A new list is made on every save, so document entries from a previous save are not
            // kept.
            docsMX = new ArrayList<>();
            // The counterpart fields (name, address, tax codes) and the client code are passed as
            // empty strings. The document-justification date is empty too.
            insert_update(data_oper, sigla, serie, numero, idRowSelected, codice_esoneroderoga, data_docgiust, "", nota, mx_doc_rag_soc, mx_doc_indirizzo, mx_doc_localita, mx_doc_cap, mx_doc_provincia, mx_doc_codfiscale, mx_doc_piva, mx_doc_persgiu, codicli);
        }
    }

    @FXML
    private void btnAggiungiKgAU() throws IOException, JSONException {
        // Product picker dialog. It is application-modal and showAndWait blocks until it closes,
        // so the code and description read afterwards are the user's final choice.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
        Stage stage = new Stage();
        stage.setMaximized(false);
        stage.setTitle("Prodotto");
        stage.setScene(new Scene((Pane) loader.load()));
        SearchProdottoController controller = loader.<SearchProdottoController>getController();
        // Offers only products whose SIAN category (cast to an unsigned number) is in 1-35, 37-40,
        // 101-117, 123-126, 128 or 200-209, and that also have unit Kg and mass density 0. For
        // example, category 36 or 127 is never offered.
        controller.setSearch("", " AND ( ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=40) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR (CAST(sian_cat_prodotto AS UNSIGNED)>=200 AND CAST(sian_cat_prodotto AS UNSIGNED)<=209) ) AND sian_um='Kg' ) AND (  ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=40) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR (CAST(sian_cat_prodotto AS UNSIGNED)>=200 AND CAST(sian_cat_prodotto AS UNSIGNED)<=209) ) AND sian_massa_volumica=0 )"
                , "");
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.showAndWait();
        String codiceProdotto = controller.getCodice();
        String descrProdotto = controller.getDesString();
        String lotto = "";
        // An empty code means the dialog was closed without a choice, so no row is added.
        if (codiceProdotto.equals("")) {
        } else {
            // The new row starts with zero quantities. It fails the Kg check in salva until the
            // user enters a quantity.
            lista_kg_au.add(new ColumnTablePoolCompleta(0, codiceProdotto, descrProdotto, "", "", 0.00, 0.00, "", "", "", "", null, 0.00, 0.00, false, "", "", null, null, "", "", "", 0.00, "", "", "", "", "", "", "", "", "", 0.00));
        }
        // The same list is set again, so the table keeps showing every row added so far.
        table_kg_au.setItems(lista_kg_au);
    }

}
