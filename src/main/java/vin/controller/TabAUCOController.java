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
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ChoiceDialog;
import vin.Class.ProgressBAr;
import vin.Class.ProgressImportDBEsterno;
import static vin.controller.FXMLDocumentController.GLOBAL_AZIENDA;
import static vin.controller.FXMLDocumentController.GLOBAL_CODCOMM;
import static vin.controller.FXMLDocumentController.GLOBAL_ICQRF;
import static vin.controller.FXMLDocumentController.GLOBAL_IP;
import static vin.controller.FXMLDocumentController.GLOBAL_PORT;
import static vin.controller.FXMLDocumentController.GLOBAL_SOTTOAZZ;
import static vin.controller.FXMLDocumentController.jsonUtil;
import static vin.controller.FXMLDocumentController.sk1Comm;
import static vin.controller.FXMLDocumentController.toast;
import static vin.controller.FXMLDocumentController.util;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.image.Image;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.event.EventHandler;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;
import vin.Class.CheckBoxTableCell;
import vin.Class.ComboBoxCell;
import vin.Class.DatePickerCell;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleKg;
import vin.Class.EditingCellDoubleLottoAU;
import vin.Class.EditingCellDoubleVascaAU;
import vin.Class.EditingCellIntDocumenti;
import vin.Class.EditingCellStringDocumenti;
import vin.Class.EditingCellStringDouble;
import javafx.scene.control.ButtonType;
/**
 * Keeps the state of one operation under edit in instance fields shared by the button handlers and
 * cell-edit callbacks; most ObservableList fields back a table, a combo box or a combo cell, so
 * clearing or refilling a list updates what the user sees without rebinding.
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
     * Built once from the four global identifiers when the controller is constructed; string
     * concatenation copies their values at that moment, so later changes to the globals do not
     * reach this key.
     */
    String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ + FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;
    @FXML
    public TextArea note_auco;
    /**
     * Null until salva assigns a fresh empty list; insert_update reads its size to size the
     * statement matrix and loops over it, so insert_update must be reached through salva or after
     * this field has been set.
     */
    List<String> docsMX = null;
    int iteratoreMX = 0;
    String num_prot_aucchio = "";
    /**
     * Filled by elimina from the operation being deleted; a value above zero makes elimina append
     * a compensating AU insert to its delete batch. Both this and cod_oper_de are reset to 0 and
     * "" at the start of each elimina call.
     */
    int id_sian_deri = 0;
    String cod_oper_de = "";
    /**
     * Shared statement builder: each insert_* call leaves its SQL text, statement types, lengths,
     * last-id flags and parameter types and values in public lists, which callers copy right after
     * the call and before the next insert_* call.
     */
    SQLutil sqlUtil = new SQLutil();
    /**
     * Stored mx_id of the operation being edited; Integer.MAX_VALUE means none, and a null column
     * value is mapped to it by replacing the text "null" with 2147483647. insert_update passes it
     * as text to insert_c_operazioni, and resetta restores this default.
     */
    int mx_id = Integer.MAX_VALUE;
    /**
     * -1 while the form describes a new operation; btnModificaOperazione and modifica set it to
     * the id of the loaded row, and salva hands it to checkIFSameDate and to insert_update as the
     * id of the row to delete.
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
    /**
     * True only after modifica has loaded an existing operation. insert_update then prepends a
     * DELETE of the old row and reloads the stored document fields, and the four quantity-check
     * methods skip their stock limits. resetta and a successful save set it back to false.
     */
    public boolean flag_modifica = false;
    /**
     * Consulted by the quantity-check methods to decide whether stock limits apply;
     * btnAggiungiVascaAU reads its own local variable of the same name from the parameters instead
     * of this field.
     */
    boolean GESTIONE_VASCHE = false;
    /**
     * When true, the quantity-check methods pass a kg value converted from litres through
     * util.RoundUpCeiling before storing it in the row.
     */
    boolean KG_ROUNDUP = false;
    public ObservableList<ColumnTableOperazioniDocumenti> lista_operazioni = FXCollections.observableArrayList();
    /**
     * Set to true in salva only when the user types PROCEDI to confirm a changed date on an edited
     * operation whose SIAN box is unticked; insert_update reads it to decide whether the final
     * UPDATE clears the SIAN id.
     */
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

    /**
     * How far back the operation list reaches: refreshLista passes its negation to
     * util.getDateBeforeDate and keeps operations dated on or after the returned date. It is
     * loaded from the WBS_SHOW_LISTE_OPERAZIONI parameter in initialize.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;

    /**
     * Refills lista_entecertificatore, the list shown by the certifying-body combo cells of the
     * vat and lot tables, from the ente_certificatore rows of the current azienda and sotto_az.
     * Codes are the numeric ids turned into text; on a malformed record the method alerts and
     * stops, keeping the rows already added.
     */
    private void riempiComboBoxEnteCertificatore() throws JSONException {
        lista_entecertificatore.clear();
        // The leading null gives the combo cells an empty choice, so a row can be left without a
        // certifying body.
        lista_entecertificatore.add(null);
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<String> field = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        // One flag, one type and one SQL text per statement: the three lists are parallel and must
        // keep the same length and order for makeStringJsonDB.
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT id,descrizione FROM ente_certificatore WHERE azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' ");
        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        // The call blocks until the server replies; the reply is either a JSON array of rows or a
        // string containing "#ERR:", which is then shown to the user as it is.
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
            // An error reply leaves the list holding only the null placeholder, so the
            // certifying-body cells offer just the empty choice.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

    /**
     * Reads and validates the form, collecting one message per failed rule into campi_vuoti; if
     * any message exists they are shown together and nothing is saved, otherwise insert_update
     * builds and sends the batch. The mx_doc_* and codicli locals stay empty here and reach
     * insert_update as blanks, which it replaces from the stored row when editing.
     */
    public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {
        controlIfChangeDate = false;
        List<String> lot = new ArrayList<>();
        List<String> codicevasca = new ArrayList<>();
        List<String> codiceprodotto = new ArrayList<>();
        // Each of these keys must be present in the parameter map, because toString is called on
        // the looked-up value without a null check.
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
        // Twenty slots leave room for every rule below: at most nine messages can be added (date,
        // sigla, serie, numero, no rows, kg, bulk, bottled and warehouse).
        String[] campi_vuoti = new String[20];
        int count = 0;
        int mx_doc_num_dbp[] = null;
        String data_oper = "";
        // An empty date picker leaves data_oper as "", which triggers the date message below;
        // otherwise the ISO form yyyy-MM-dd from LocalDate.toString is used, the same form
        // modifica parses back.
        LocalDate enddtp = dtp_data_au.getValue();
        if (enddtp != null) {
            data_oper = enddtp.toString();
        }
        String codicli = "";
        String mx_doc_clifor = "";
        String nota = note_auco.getText().trim();
        String data_docgiust = "";
        // The combo boxes are raw types, so the selected item is cast; with no selection the code
        // stays "" and the sigla rule fails.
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
        // Serie and numero are trimmed, so a field holding only spaces counts as missing.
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
        // One row is required across the three tables taken together; a document with only lot
        // rows, for example, passes this rule.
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
        // Adds up the kg of all vat rows and complains only when the total is zero, so one row
        // with a quantity is enough: rows with 0 and 50 kg give a total of 50 and pass.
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
        // An error text held in the global warehouse value becomes a validation message of its
        // own, which blocks the save.
        String magazzino = FXMLDocumentController.GLOBAL_MAGAZZINO;
        if (magazzino.contains("#ERR")) {
            campi_vuoti[count] = magazzino;
            count++;
        }
        if (flag_modifica) {
            // The checkbox is ticked when the loaded operation has a real SIAN send date;
            // checkIFSameDate compares the stored date of idRowSelected with the date now in the
            // picker.
            boolean trap = check_idSian_au.isSelected();
            boolean dater = FXMLDocumentController.util.checkIFSameDate(idRowSelected, data_oper);
            // A changed date on an edited operation needs explicit confirmation
            if (!trap && !dater) {
                TextInputDialog dialogim = new TextInputDialog("");
                dialogim.setTitle("SICUREZZA");
                dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                dialogim.setContentText("Password (PROCEDI):");
                Optional<String> resultim = dialogim.showAndWait();
                // Only the exact word PROCEDI, after trimming, sets the flag; cancelling or typing
                // anything else leaves it false, and the save still goes ahead either way.
                if (resultim.isPresent() && (resultim.get().trim().trim()).equals("PROCEDI")) {
                    controlIfChangeDate = true;
                }
            }
        }
        // Messages are written from index 0 upward, so a non-null first slot means at least one
        // rule failed.
        if (campi_vuoti[0] != null) {
            StringBuilder builder = new StringBuilder();
            // Null slots after the last message are skipped, and each message ends with a CRLF so
            // the alert lists one per line.
            for (String s : campi_vuoti) {
                if (s != null) {
                    builder.append(s + "\r\n");
                }
            }
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
        } else {
            String ret = "";
            String resulT = "";
            // A fresh empty list on each save: insert_update multiplies its size by two when
            // sizing the statement matrix and then iterates over it, so it must not be null at
            // that point.
            docsMX = new ArrayList<>();
            insert_update(data_oper, sigla, serie, numero, idRowSelected, codice_esoneroderoga, data_docgiust, "", nota, mx_doc_rag_soc, mx_doc_indirizzo, mx_doc_localita, mx_doc_cap, mx_doc_provincia, mx_doc_codfiscale, mx_doc_piva, mx_doc_persgiu, codicli);
        }
    }

    /**
     * Opens the product search as a modal window limited to products in the listed categories
     * measured in Kg with sian_massa_volumica 0, and appends the chosen product to the kg table
     * with zero quantities for the user to fill in.
     */
    @FXML
    private void btnAggiungiKgAU() throws IOException, JSONException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
        Stage stage = new Stage();
        stage.setMaximized(false);
        stage.setTitle("Prodotto");
        stage.setScene(new Scene((Pane) loader.load()));
        SearchProdottoController controller = loader.<SearchProdottoController>getController();
        // Both halves of the filter repeat the same category ranges (1–35, 37–40, 101–117,
        // 123–126, 128, 200–209); the first adds sian_um='Kg' and the second
        // sian_massa_volumica=0, and they are joined by AND, so a product must satisfy both.
        controller.setSearch("", " AND ( ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=40) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR (CAST(sian_cat_prodotto AS UNSIGNED)>=200 AND CAST(sian_cat_prodotto AS UNSIGNED)<=209) ) AND sian_um='Kg' ) AND (  ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=40) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR (CAST(sian_cat_prodotto AS UNSIGNED)>=200 AND CAST(sian_cat_prodotto AS UNSIGNED)<=209) ) AND sian_massa_volumica=0 )"
                , "");
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        // showAndWait blocks until the search window closes, so the getters below read the final
        // choice.
        stage.showAndWait();
        String codiceProdotto = controller.getCodice();
        String descrProdotto = controller.getDesString();
        String lotto = "";
        // An empty code adds no row; the table is rebound to the same list in either case.
        if (codiceProdotto.equals("")) {
        } else {
            // Id 0 marks a row that has not been saved yet; kg and litres start at zero and are
            // edited in the table through the kg double cell.
            lista_kg_au.add(new ColumnTablePoolCompleta(0, codiceProdotto, descrProdotto, "", "", 0.00, 0.00, "", "", "", "", null, 0.00, 0.00, false, "", "", null, null, "", "", "", 0.00, "", "", "", "", "", "", "", "", "", 0.00));
        }
        table_kg_au.setItems(lista_kg_au);
    }

    @FXML
    private void btnEliminaKgAU() {
        // getSelectedIndex returns -1 with no selection, and then nothing is removed.
        int idriga=table_kg_au.getSelectionModel().getSelectedIndex();
        if(idriga!=-1){
            lista_kg_au.remove(idriga);
            table_kg_au.setItems(lista_kg_au);
        }
    }
    /**
     * Lets the user choose a packaged product (stato fisico above 1, in the listed categories) and
     * then one of its lots, and appends a row to the lot table with the product code, description,
     * the MX code from the search and the chosen lot.
     */
    @FXML
    private void btnAggiungiLottoAU() throws IOException, JSONException {
        final FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoDocumenti.fxml"));

        final Stage stage = new Stage();
        stage.setMaximized(false);
        stage.setTitle("Prodotto");

        stage.setScene(new Scene((Pane) loader.load()));

        SearchProdottoDocumentiController controller = (SearchProdottoDocumentiController) loader.getController();

        controller.setSearch("", " AND CAST(sian_cod_stato_fisico AS UNSIGNED)>1 AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=39) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR CAST(sian_cat_prodotto AS UNSIGNED)= 41 OR CAST(sian_cat_prodotto AS UNSIGNED)= 42 OR CAST(sian_cat_prodotto AS UNSIGNED)= 200 OR CAST(sian_cat_prodotto AS UNSIGNED)= 201)");
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.showAndWait();

        String codiceProdotto = controller.getCodice();
        String descrProdotto = controller.getDesString();
        String codmx =controller.getCodiceMX();
        String lotto="";
        // Lots are looked up from the movement-lot data by product code; on an error reply the
        // alert is shown and the row is still added, with an empty lot.
        String lotti=FXMLDocumentController.ricerca.getLottiFromTableCMovimentiLotti(codiceProdotto);

            List<String> list = new ArrayList<>();
            if (!lotti.contains("#ERR")) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(lotti);
                for (int i = 0; i < arrayJson.length(); i++) {
                    final JSONObject rec = arrayJson.getJSONObject(i);

                    list.add(rec.getString("cod_lotto"));
                }
                // choiceInputDialog returns "" when the chooser is cancelled or closed without a
                // selection, so the row then carries an empty lot code.
                lotto=choiceInputDialog("Lotto","Scegli un Lotto","Lotto",list);
            }else{
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",lotti);
            }

          // The lot code goes in the twenty-second constructor position, the slot modifica fills
          // with the stored lot, and the package count next to it starts at 0.0.
          lista_lotto_au.add(new ColumnTablePoolCompleta(0, codiceProdotto, descrProdotto, "", "", 0.0, 0.0, "","", "", "",null, 0.0, 0.0, false, "", "", null, null, codmx, "", lotto, 0.0, "", "", "", "", "", "", "", "", "", 0.0));
           table_lotto_au.setItems(lista_lotto_au);

    }
    /**
     * Adds a bulk product drawn from a vat in up to three modal steps: choose a product, then,
     * when its atto_cert is "2", choose one of its suitability records, then choose the vat. The
     * new row keeps the vat's stock figures so the quantity checks can compare against them. Any
     * I/O, JSON, date or URI failure ends in one alert.
     */
    @FXML
    private void btnAggiungiVascaAU() {
        try {
        final FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));


        final Stage stage = new Stage();
        stage.setMaximized(false);
        stage.setTitle("Prodotto");

        stage.setScene(new Scene((Pane) loader.load()));

        SearchProdottoController controller = (SearchProdottoController) loader.getController();
        HashMap lis = FXMLDocumentController.util.getParameters();
        // Unboxing cast: the GESTIONE_VASCHE parameter must be a Boolean in the map. This local
        // shadows the field of the same name for the rest of the method.
        boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
        if (GESTIONE_VASCHE) {
            // The two filters differ only in the extra categories 41 and 42 and in the third
            // argument, which is ">0" when vat management is on and empty otherwise.
            controller.setSearch("", " AND CAST(sian_cod_stato_fisico AS UNSIGNED)=1 AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=39) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR CAST(sian_cat_prodotto AS UNSIGNED)= 200 OR CAST(sian_cat_prodotto AS UNSIGNED)= 41 OR CAST(sian_cat_prodotto AS UNSIGNED)= 42 OR CAST(sian_cat_prodotto AS UNSIGNED)= 201)", ">0");
        } else {
            controller.setSearch("", " AND CAST(sian_cod_stato_fisico AS UNSIGNED)=1 AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=39) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR CAST(sian_cat_prodotto AS UNSIGNED)= 200 OR CAST(sian_cat_prodotto AS UNSIGNED)= 201)", "");
        }
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);

        stage.showAndWait();
            String codiceProdotto = controller.getCodice();
            String descrizioneProdotto = controller.getDesString();
            controller.getCategoriaProd();
            String atto_cert = controller.getAttoCert();
            if (!codiceProdotto.equals("")) {
                String ido="";
                // Only products whose atto_cert is "2" go through the suitability lookup; for the
                // others ido stays "", so the vat filter below compares against empty protocol,
                // date and body values.
                if(atto_cert.equals("2")) {
                    // Any literal text "null" in the reply is removed before the error check and
                    // the parsing below.
                    String res = FXMLDocumentController.ricerca.idoneitaAnagGiacenza(codiceProdotto).replace("null", "");
                    if (res.contains("#ERR:")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res);
                        return;
                    } else {
                        if (!res.equals("[]")) {
                            // The reply is a bracketed, comma-separated list whose entries hold
                            // fields joined by "#@"; for example "[A1#@D1#@E1, A2#@D2#@E2]" gives
                            // two entries of three fields each. A comma inside a field would split
                            // that entry in two.
                            String[] row=res.replace("[","").replace("]","").split(",");
                            lista_cmbxidoneita_au.clear();
                            for (int i = 0; i < row.length; i++) {
                                // The -1 limit keeps trailing empty fields, so an entry whose last
                                // field is empty still yields three parts.
                                String[] rowinrow=row[i].split("\\#@",-1);
                                // each entry needs code, description and certifying body
                                if (rowinrow.length>2) {
                                    lista_cmbxidoneita_au.add(new IdoneitaImbSfuso(rowinrow[0], rowinrow[1], rowinrow[2]));
                                }
                            }
                            // ui advances in step with i, so the choices appear in the order the
                            // entries were parsed.
                            int ui=0;
                            if (lista_cmbxidoneita_au.size()>0) {
                                List l = new ArrayList();

                                for (int i = 0; i < lista_cmbxidoneita_au.size(); i++) {
                                    // Each choice is shown as "codice | descrizione | entecert";
                                    // the split on " | " further down depends on this exact
                                    // separator and field order.
                                    l.add(lista_cmbxidoneita_au.get(ui).getCodice().trim()+" | "+lista_cmbxidoneita_au.get(ui).getDescrizione().trim()+" | "+lista_cmbxidoneita_au.get(ui).getEntecert().trim());
                                    ui=ui+1;
                                }
                                ido=choiceInputDialog("Idoneita","Scegli l'idoneità","Idoneita ",l);
                            }
                        }
                    }
                }
                CodiceDescrizione ente_cert = null;
                String data_ido = "";
                String num_prot="";
                String ente="";
                // The chosen string is split back into protocol number, date and certifying body
                // in the order built above; the body's id is then looked up by its description,
                // and ente_cert stays null when no id is found.
                if(!ido.equals("")){
                    String[] val=ido.split(" \\| ");
                    num_prot=val[0].trim();
                    data_ido=val[1].trim();
                    ente=val[2].trim();
                    String rest = FXMLDocumentController.ricerca.getIdEnteCertificatore(val[2].trim());
                    if (!rest.equals("")) {
                        ente_cert = new CodiceDescrizione(rest, val[2].trim());
                    }
                }
                final FXMLLoader loader2 = new FXMLLoader(getClass().getResource("/vin/view/SearchVascaVendita.fxml"));

                final Stage stage2 = new Stage();
                stage2.setMaximized(false);
                stage2.setTitle("Vasca");

                stage2.setScene(new Scene((Pane) loader2.load()));
                SearchVascaVenditaController controller2 = (SearchVascaVenditaController) loader2.getController();
                if (GESTIONE_VASCHE) {
                    // With vat management on, only vats with residue above zero that hold this
                    // product and match the chosen protocol, date and certifying body are offered,
                    // one line per vat code; the values pass through escapeSqlLiteral before being
                    // placed in the quoted literals.
                    controller2.setSearch("", " WHERE residuo>0 AND cod_tipo_vino='" + escapeSqlLiteral(codiceProdotto) + "' AND data_ido='"+escapeSqlLiteral(data_ido)+"' AND ente_cert='"+escapeSqlLiteral(ente)+"' AND num_prot_ido='"+escapeSqlLiteral(num_prot)+"' GROUP BY codice_vaso ");
                } else {
                    // Without vat management the search gets only the grouping clause, as its
                    // first argument, and no filter.
                    controller2.setSearch(" GROUP BY codice_vaso ", "");
                }
                stage2.initModality(Modality.APPLICATION_MODAL);
                stage2.setResizable(false);

                stage2.showAndWait();
                String codicevasca = controller2.getCodice();
                String descrvasca = controller2.getDescrizione();
                double capacita = controller2.getCapacita();
                double residuo = controller2.getResiduo();
                double giacenza = controller2.getGiacenza();
                int id_vasca = controller2.getID();
                int s = 0;

                // An empty vat code means no vat was chosen, and no row is added.
                if (!codicevasca.equals("")) {
                    Date dt = null;
                    if (!data_ido.equals("")) {
                        // The date from the suitability record uses dashes; they become slashes
                        // before util.parseStringToDate reads it, and a blank date leaves dt null.
                        data_ido = data_ido.replace("-", "/");
                        dt = FXMLDocumentController.util.parseStringToDate(data_ido);

                    }
                    double qta = capacita*100 - giacenza;

                    // Giacenza and residuo pass through MyMathRound with 3; the capacity goes in
                    // the last constructor position, the same slot modifica fills with
                    // capacitaVasca.
                    lista_vasca_au.add(new ColumnTablePoolCompleta(id_vasca, codiceProdotto, descrizioneProdotto, codicevasca, descrvasca, controller.util.MyMathRound(giacenza,3), controller.util.MyMathRound(residuo,3), "", "", "", "", null, 0.0, 0.0, false, "", num_prot, ente_cert, dt, "", "", "", 0.0, "", "", "", "", "", "", "", "", "", capacita));
                    table_vasca_au.setItems(lista_vasca_au);
                }
            }
        }catch(IOException | JSONException | ParseException | URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
        }
    }
    /**
     * Prepares text for a single-quoted SQL literal: backslashes are doubled first, then each
     * single quote is doubled, so O'Neil\ becomes O''Neil\\. A null value becomes the empty
     * string.
     */
    private static String escapeSqlLiteral(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }
    @FXML
    private void btnEliminaVascaAU() {
        int idriga=table_vasca_au.getSelectionModel().getSelectedIndex();
        if(idriga!=-1){
            lista_vasca_au.remove(idriga);
            table_vasca_au.setItems(lista_vasca_au);
        }
    }
    /**
     * Shows a modal ChoiceDialog with no preselected item and returns the chosen string, or ""
     * when nothing was chosen.
     */
    public String choiceInputDialog(String title, String headerText,String contentText, List choices){
        ChoiceDialog<String> choice = new ChoiceDialog<>(null, choices);
        // The converter maps only the OK button to the selected item; any other button, or a null
        // button type, yields null, which showAndWait reports as an empty Optional.
        choice.setResultConverter(dialogResult -> {
            ButtonBar.ButtonData db = dialogResult == null ? null : dialogResult.getButtonData();
            if(db== ButtonBar.ButtonData.OK_DONE) {
                return choice.getSelectedItem();
            }
            return null;
        });

        choice.setTitle(title);
        choice.setHeaderText(headerText);
        choice.setContentText(contentText);

        Optional<String> result = choice.showAndWait();

        // Pressing OK with nothing selected also gives an empty Optional, because the converter
        // returns the null selection, so the method returns "".
        if(result.isPresent()) {
           return choice.getSelectedItem();
        }
        return "";
    }
    @FXML
    private void btnEliminaLottoAU() {
        int idriga=table_lotto_au.getSelectionModel().getSelectedIndex();
        if(idriga!=-1){
            lista_lotto_au.remove(idriga);
            table_lotto_au.setItems(lista_lotto_au);
        }
    }


    /**
     * Loads the two fixed sigla choices, FT and BC; resetta calls this on every reset, so the
     * combo box is refilled each time.
     */
    public void setListaComboboxSiglaAU() throws JSONException {
        lista_cmbx_sigla_au.clear();
        lista_cmbx_sigla_au.add(new CodiceDescrizione("FT","- Fattura"));
        lista_cmbx_sigla_au.add(new CodiceDescrizione("BC","- Documento di trasporto(DDT)"));

        cmbx_sigla_au.setItems(lista_cmbx_sigla_au);

    }
    /**
     * Deletes the selected operation through elimina, then clears the form and reloads the list;
     * these two steps also run when elimina was cancelled, and any exception ends in an alert.
     */
    @FXML
    private void btnEliminaOperazione() {
         try {
            ColumnTableOperazioniDocumenti idriga= table_operazioni.getSelectionModel().getSelectedItem();
             if (idriga!=null) {
                 elimina(idriga.getColumn_id());
                 resetta();
                 refreshLista();

            }
        } catch(Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
        }
    }

    /**
     * resetta runs first so that it cannot clear idRowSelected after the assignment; modifica
     * resets the form again and then sets the id from its argument.
     */
    @FXML
    private void btnModificaOperazione() {
        try {
            ColumnTableOperazioniDocumenti idriga= table_operazioni.getSelectionModel().getSelectedItem();
            if (idriga!=null) {
                resetta();
                idRowSelected=idriga.getColumn_id();
                modifica(idRowSelected);

            }
        } catch(Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
        }
    }
    /**
     * Starts the ProgressBAr window on a new Stage; nothing is read back and the operation list is
     * not refreshed here.
     */
    @FXML
    private void btnImport() throws IOException, JSONException {

        Stage st = new Stage();

        ProgressBAr pb = new ProgressBAr();
        pb.start(st);
    }
    /**
     * Starts ProgressImportDBEsterno on a new Stage; as with btnImport, the controller does not
     * refresh its list afterwards.
     */
    @FXML
    private void btnImportDBEsterno() throws IOException, JSONException {

        Stage st = new Stage();
        ProgressImportDBEsterno pb = new ProgressImportDBEsterno();
        pb.start(st);
    }
    /**
     * Reloads the exemption/derogation combo from every sian_t_causale_obbligo_deroga row, with no
     * azienda filter. The list is cleared first and the null placeholder added whatever the reply,
     * while the combo is bound to the list only when the reply parses.
     */
    public void setListaComboboxEsoneroDerogaAU() throws JSONException {
        lista_cmbx_esoneroderoga_au.clear();
        List<String> tipoSQL = new ArrayList<String>();
        List<String> strSQL = new ArrayList<String>();
        List<String[]> values = new ArrayList<String[]>();
        List<Boolean> lastID = new ArrayList<Boolean>();
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_causale_obbligo_deroga ");

        String str;

        str = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL, strSQL, null,null,lastID,null);

            final String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
            // The leading null lets modifica's selectFirst pick an empty exemption when the stored
            // code is blank.
            lista_cmbx_esoneroderoga_au.add(null);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    try {
                        final JSONObject rec = arrayJson.getJSONObject(i);

                            lista_cmbx_esoneroderoga_au.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));


                    } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                        return;
                    }
                }
                cmbx_esoneroderoga_au.setItems(lista_cmbx_esoneroderoga_au);
            }else {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);

            }

    }
    /**
     * Returns the form to a blank new operation: clears selections and text, reloads the sigla and
     * exemption lists (one server request for the latter), hides the SIAN controls, sets today's
     * date, empties the three product tables and restores idRowSelected, mx_id and flag_modifica
     * to their new-operation values.
     */
    public void resetta() throws JSONException {
        //####################IMPOSTO COMBOBOX######################################
        cmbx_esoneroderoga_au.getSelectionModel().clearSelection();
        cmbx_sigla_au.getSelectionModel().clearSelection();
        setListaComboboxSiglaAU();
        setListaComboboxEsoneroDerogaAU();
        //####################IMPOSTO COMBOBOX######################################
        note_auco.setText("");
        editText_serie_au.setText("");
        editText_numero_au.setText("");
        check_idSian_au.setVisible(false);
        label_Sian_au.setVisible(false);
        // The checkbox text doubles as the SIAN id: insert_update parses it with Integer.parseInt,
        // so it must hold a number, and "0" means none.
        check_idSian_au.setText("0");
        check_idSian_au.setSelected(false);
        dtp_data_au.setValue(LocalDate.now());
        lista_vasca_au.clear();
        lista_lotto_au.clear();
        lista_kg_au.clear();
        idRowSelected = -1;
        mx_id = Integer.MAX_VALUE;
        flag_modifica = false;
    }


    /**
     * Counts the links in gen_tipo_vino_ana_mx for the product with this code in the current
     * azienda, sotto_az and icqrf, returning the count as text or a string starting with "#ERR:"
     * when the request or a record fails. With several records the last one's count is returned.
     */
    private String checkArtMexal(String codiceTipoVino) throws JSONException {
        String ret = "";
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String data_select = "";

        //PRESENZA ART
        tipoSQL.add("select");
        strSQL.add("SELECT COUNT(id) AS count FROM gen_tipo_vino_ana_mx WHERE id_tipo_vino_ana=(SELECT id FROM gen_tipo_vino_ana WHERE codice='" + escapeSqlLiteral(codiceTipoVino) + "' AND azienda='" + GLOBAL_AZIENDA + "' AND sotto_az='" + GLOBAL_SOTTOAZZ + "' AND icqrf='" + GLOBAL_ICQRF + "')");
        lastID.add(false);
        String strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, lenghtBidimensionalArray);
        //ESEGUO QUERY SQL
        data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    ret = rec.getInt("count") + "";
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
     * Runs salva and turns its checked exceptions into an error alert; salva reports validation
     * failures itself.
     */
    @FXML
    private void btnSalvaOperazione() {
        try {
            salva();
        } catch (JSONException | IOException | URISyntaxException | ParseException ex) {
            util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Opens the search-and-print window for operation type AUCO and shows its JSON result in the
     * operation table. An empty result only clears the form, an "#ERR:" result is shown without
     * its prefix, and otherwise the table's rows are replaced by the returned ones.
     */
    @FXML
    private void btnRicercaOperazione(ActionEvent event) throws IOException, JSONException {

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));

        Stage stage = new Stage();
        stage.setMaximized(false);
        stage.setTitle("Ricerca");
        stage.setScene(new Scene((Pane) loader.load()));
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/search.png")));
        RicercaStampaOperazioneController controller
                = (RicercaStampaOperazioneController) loader.getController();

        String oper = "";
        oper = "AUCO";
        controller.setOperazione(oper);

        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.showAndWait();

        String resultJSON = controller.getResult();
        List<String> nome_camp = new ArrayList<>();
        List<String> valore_cam = new ArrayList<>();
        List<String> nome_table = new ArrayList<>();

        if (resultJSON.equals("")) {
            resetta();
        } else {
            String r = "";
            if (!resultJSON.startsWith("#ERR:")) {
                lista_operazioni.clear();
                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(resultJSON);
                for (int i = 0; i < arrayJson.length(); i++) {
                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        // Dates arrive year-month-day and are shown day-month-year; this result
                        // uses the keys sigla, serie, numero and progressivo, while refreshLista
                        // reads the mx_doc_* keys and invio_sian_id.
                        String currentDate = util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                        lista_operazioni.add(new ColumnTableOperazioniDocumenti(false, rec.getInt("id"), currentDate, rec.getString("cod_oper"),
                                rec.getString("sigla"), rec.getInt("serie"), rec.getInt("numero"), rec.getInt("progressivo")));
                    } catch (JSONException | ParseException ex) {
                        util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                        // A bad record ends the loop with an alert, leaving only the rows added
                        // before it.
                        return;
                    }
                }
                table_operazioni.setItems(lista_operazioni);
            } else {
                util.alertWindow(AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));
            }
        }
    }

    /**
     * Clears the form and reloads the operation list; any failure ends in an alert.
     */
    @FXML
    private void btnResettaOperazione() {

        try {
            resetta();
            refreshLista();

        } catch (Exception ex) {
            util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Deletes an operation after the user types PROCEDI. It first reads the operation's SIAN id
     * and code into id_sian_deri and cod_oper_de and its stored document data, then sends one
     * batch: a DELETE of the c_operazioni row and, when the operation has a SIAN id, an insert of
     * a new AU operation carrying the same document data. A failed read stops with an alert before
     * anything is deleted.
     */
    public void elimina(int id_delete) throws JSONException, IOException, FileNotFoundException, URISyntaxException {
        id_sian_deri = 0;
        cod_oper_de = "";
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String strJsonDoc = "";
        String data_select = "";
        String tipo_ins[][] = null;
        String valore[][] = null;
        String strJson = "";
        // Confirmation guard: cancelling, or typing anything other than PROCEDI (surrounding
        // spaces are ignored), returns without sending any request.
        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");

        Optional<String> resultim = dialogim.showAndWait();
        if (resultim.isPresent()) {
            if (resultim.get().trim().equals("PROCEDI")) {
                List<String> nome_camp = new ArrayList<>();
                List<String> valore_cam = new ArrayList<>();
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();

                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();

                lastID.add(false);
                String sigla = "";

                // id_delete is an int, so it enters the SQL text as a plain number.
                strSQL.add("SELECT mx_doc_sigla FROM c_operazioni WHERE id=" + id_delete);
                tipoSQL.add("select");
                strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);

                data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (data_select.contains("#ERR:")) {
                    util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
                    return;
                }

                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        sigla = rec.getString("mx_doc_sigla");
                    } catch (JSONException ex) {
                        util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                        return;
                    }
                }

                /**
                 * DERIVATI DA TABELLA *
                 */
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();

                //ID COMUNICAZIONE SIAN
                lastID.add(false);
                // invio_sian_id decides below whether a compensating AU operation is written; with
                // several records the last one wins.
                strSQL.add("SELECT invio_sian_id,cod_oper FROM c_operazioni WHERE id=" + id_delete);
                tipoSQL.add("select");
                strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);

                data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (data_select.contains("#ERR:")) {
                    util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
                    return;
                }

                JSONArray arraySian = jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arraySian.length(); i++) {
                    try {
                        JSONObject rec = arraySian.getJSONObject(i);
                        id_sian_deri = rec.getInt("invio_sian_id");
                        cod_oper_de = rec.getString("cod_oper");
                    } catch (JSONException ex) {
                        util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                        return;
                    }
                }

                int id_mov_ = 0;
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();

                lastID.add(false);
                strSQL.add("SELECT id FROM c_movimenti WHERE id_oper=" + id_delete);
                tipoSQL.add("select");
                strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);

                data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (data_select.contains("#ERR:")) {
                    util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
                    return;
                }
                JSONArray arrayMov = jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayMov.length(); i++) {
                    try {
                        JSONObject rec = arrayMov.getJSONObject(i);
                        id_mov_ = rec.getInt("id");
                    } catch (JSONException ex) {
                        util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                        return;
                    }
                }

                /**
                 * R E C O P E R O *
                 */
                String mx_doc_sigla = "";
                String mx_doc_ser = "";
                String mx_doc_num = "";
                String mx_doc_causale = "";
                String mx_doc_magazzino = "";
                String mx_doc_clifor = "";
                String mx_doc_cli_cognome = "";
                String mx_doc_cli_cod_iso = "";
                String mx_doc_cli_nome = "";
                String mx_doc_cli_ragsoc = "";
                String mx_doc_cli_indirizzo = "";
                String mx_doc_cli_cap = "";
                String mx_doc_cli_cod_istat = "";
                String mx_doc_cli_cod_fiscale = "";
                String mx_doc_cli_piva = "";
                String mx_doc_cli_pers_giuridica = "";
                String mx_doc_cli_tipo = "";
                String mx_doc_cli_note = "";

                String mx_doc_data = "";
                String invio_sian_data = "";
                String invio_sian_id = "";
                double mx_doc_cali = 0;
                int mx_id = Integer.MAX_VALUE;
                String data_oper = "";
                // appended to the lists of the previous query, which are not reset here
                lastID.add(false);
                tipoSQL.add("select");
                // Zero dates come back as null and a null cali as 0, so the loop below sees the
                // text "null" or a number instead of a zero date.
                strSQL.add("SELECT mx_id,IF(mx_doc_data='0000-00-00',null,mx_doc_data) AS mx_doc_data,data_oper,IF(ISNULL(cali),0,cali) AS cali,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_magazzino,mx_doc_clifor,mx_doc_cli_nome,mx_doc_cli_ragsoc,mx_doc_cli_indirizzo,mx_doc_cli_cap,mx_doc_cli_cod_istat,mx_doc_cli_cognome,mx_doc_cli_cod_iso,mx_doc_cli_cod_fiscale,mx_doc_cli_piva,mx_doc_cli_pers_giuridica,mx_doc_cli_note,mx_doc_cli_tipo,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data,invio_sian_id FROM c_operazioni WHERE id=" + id_delete);
                strJsonDoc = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);

                data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJsonDoc);
                if (data_select.contains("#ERR:")) {
                    util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
                    return;
                }
                JSONArray arrayDoc = jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayDoc.length(); i++) {
                    JSONObject rec = arrayDoc.getJSONObject(i);
                    // This local mx_id shadows the field; a null column becomes 2147483647,
                    // Integer.MAX_VALUE, the same value as the field's default.
                    mx_id = Integer.parseInt(rec.get("mx_id").toString().replace("null", "2147483647"));
                    mx_doc_sigla = rec.getString("mx_doc_sigla");
                    // Serie, numero, causale and magazzino are read as ints and kept as text for
                    // the insert call below.
                    mx_doc_ser = rec.getInt("mx_doc_ser") + "";
                    mx_doc_num = rec.getInt("mx_doc_num") + "";
                    mx_doc_causale = rec.getInt("mx_doc_causale") + "";
                    mx_doc_magazzino = rec.getInt("mx_doc_magazzino") + "";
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
                    mx_doc_cali = rec.getDouble("cali");
                    data_oper = rec.getString("data_oper");
                    // A missing send date is carried as the zero date.
                    if (invio_sian_data.equals("")) {
                        invio_sian_data = "0000-00-00";
                    }
                    invio_sian_id = rec.getInt("invio_sian_id") + "";
                }

                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lenghtBidimensionalArray = new ArrayList<>();
                int iterator = 0;
                // One matrix row per statement group: row 0 for the DELETE and, when a SIAN id
                // exists, row 1 for the new operation's insert; row 1 is replaced below by the
                // builder's own arrays, so only row 0 uses the declared width.
                if (id_sian_deri > 0) {
                    tipo_ins = new String[2][28];
                    valore = new String[2][28];
                } else {
                    tipo_ins = new String[1][14];
                    valore = new String[1][14];
                }

                //DELETE AUCO (0)
                lastID.add(false);
                strSQL.add("DELETE FROM c_operazioni WHERE id=" + id_delete);
                tipoSQL.add("delete");
                lenghtBidimensionalArray.add(0);
                // Statements without parameters still take a row, marked by an empty first cell,
                // so row positions keep matching the statement order.
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator += 1;

                // an operation already sent to SIAN gets a matching AU operation
                if (id_sian_deri > 0) {
                    // The new row is coded AU, takes the deleted operation's date and document
                    // fields with blank first and last names, passes the fixed values "C" and "1"
                    // in their positions and carries the same mx_id as text.
                    String val2 = "AU";
                    sqlUtil.insert_c_operazioni(GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, GLOBAL_ICQRF, val2, data_oper, "0", mx_doc_sigla, mx_doc_ser, mx_doc_num, mx_doc_causale, mx_doc_magazzino, mx_doc_clifor, "", "", mx_doc_cli_ragsoc, mx_doc_cli_indirizzo, mx_doc_cli_cap, mx_doc_cli_cod_istat, mx_doc_cli_cod_iso, mx_doc_cli_cod_fiscale, mx_doc_cli_piva, mx_doc_cli_pers_giuridica, "", mx_doc_cli_tipo, "C", "", "0", GLOBAL_CODCOMM, "", "", "1", "", "", "", String.valueOf(mx_id));
                    // Copied straight after the builder call, before anything else can refill
                    // sqlUtil's lists.
                    strSQL.addAll(sqlUtil.strSQL);
                    tipoSQL.addAll(sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                    lastID.addAll(sqlUtil.lastID);
                    tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator += 1;
                }

                // "ON" mode with the matrices and lengths sends the DELETE and the optional insert
                // together as one request.
                strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                //ESEGUO COMUNICAZIONE
                data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
                // On success the list is reloaded before the form is cleared; on failure the
                // operation stays in place and the error is shown.
                if (!data_select.contains("#ERR:")) {
                    refreshLista();
                    resetta();
                    toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
                } else {
                    util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
                }

            }
        }
    }

    
    // Loads the selected operation from the database and fills the related tables and form fields.
    public void modifica(int id_row) throws JSONException, ParseException{
        
        // Fills the form for editing: a first query reads the SIAN id and date to set up the
        // checkbox, a second returns one row per movement joined to its product record, and each
        // row is rebuilt into the vat, kg or lot table according to stato fisico and unit.
        // flag_modifica becomes true only when that second query succeeds.
        num_prot_aucchio = "";
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;
        lastID.add(false);
        int id_sian=0;
        String data_sian="";
        // resetta sets idRowSelected to -1, so the id has to be assigned after it.
        resetta();

        idRowSelected = id_row;
        
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id="+idRowSelected);
        str = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL, strSQL, null, null, lastID, null);
        
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str);
        
       // A failed SIAN read stops the load with an alert, after resetta has already cleared the
       // form.
       if(!data_select.contains("#ERR:")){
        
        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

        for(int i=0;i<arrayJson.length();i++){
            JSONObject rec = arrayJson.getJSONObject(i);
            id_sian = rec.getInt("invio_sian_id");
            data_sian = rec.getString("invio_sian_data");
        }
        // A positive SIAN id shows the checkbox with the id as its text; the box is ticked only
        // when the send date is a real date, not "", "0000-00-00" or the text "null".
        if(id_sian>0){
            label_Sian_au.setVisible(true);
            check_idSian_au.setVisible(true);
            check_idSian_au.setText(""+id_sian);
            if(!data_sian.equals("")){
                if(!data_sian.equals("0000-00-00")){
                    if(data_sian.equals("null")){
                        check_idSian_au.setSelected(false);
                    }else{
                        check_idSian_au.setSelected(true);
                    }
                }else{
                    check_idSian_au.setSelected(false);
                }
            }else{
                check_idSian_au.setSelected(false);
            }

        }else{
            // Without an id the controls are hidden and the text reset to "0", which insert_update
            // reads as no SIAN id.
            check_idSian_au.setSelected(false);
            check_idSian_au.setText("0");
            label_Sian_au.setVisible(false);
            check_idSian_au.setVisible(false);
        }
        
        
        strSQL = new ArrayList<>();
        tipoSQL = new ArrayList<>();
        lastID = new ArrayList<>();
        lenghtBidimensionalArray = new ArrayList<>();
        
        lastID.add(false);
        // LEFT JOINs pair the operation with each of its movements and the matching product
        // record; because the z columns are also filtered in WHERE, only movements whose product
        // record matches the current azienda, sotto_az, icqrf and committente come back.
        strSQL.add("SELECT "+
        "a.mx_id,"+
        "a.mx_doc_clifor,"+
        "a.numero_doc_giustificativo,"+
        "a.data_doc_giustificativo,"+
        "z.sian_volume_nominale,"+
        "b.cod_prod_mx,"+
        "b.gg_invecchiamento,"+
        "a.cod_esonero_deroga,"+
        "z.sian_massa_volumica,"+
        "b.tenore_zucchero,"+
        "b.perc_igp,"+
        "b.titolo_alcol_tot,"+
        "b.titolo_alcol_pot,"+
        "b.titolo_alcol_eff,"+
        "a.invio_sian_operazione,"+
        "a.note,"+
        "z.descrizione,"+
        "b.cod_stato_fisico,"+
        "z.codice,"+
        "b.id AS id_movimento,"+
        "b.tipo_mov,"+
        "b.cod_tipo_vino,"+
        "b.data_ido,"+
        "b.ente_cert,"+
        "b.num_prot_ido,"+
        "b.litri,"+
        "b.qta,"+
        "b.prod_stato,"+
        "a.cod_oper,"+
        "a.data_oper,"+
        "b.confez,"+
        "b.volume,"+
        "a.mx_doc_sigla,"+
        "a.mx_doc_ser,"+
        "a.mx_doc_num "+
        "FROM c_operazioni AS a "+
        "LEFT JOIN c_movimenti AS b ON b.id_oper=a.id "+
        "LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf "+
        "WHERE a.id="+idRowSelected+" "+
        "AND z.azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' "+
        "AND z.sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' "+
        "AND z.icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' "+
        "AND z.cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"'");
        tipoSQL.add("select");
        lenghtBidimensionalArray.add(0);
        
        String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID,null);
        
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
        
        if(!data_select.contains("#ERR:")){
            
            JSONArray array = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            
            // Each row is one movement; the header fields are read from every row and written to
            // the form after each one, so the last row's values remain, all taken from the same
            // c_operazioni row.
            for(int j =0; j<array.length(); j++){
                JSONObject obj = array.getJSONObject(j);
                
                String sigla = obj.getString("mx_doc_sigla");
                int serie = obj.getInt("mx_doc_ser");
                int numero = obj.getInt("mx_doc_num");
                String data_oper = obj.getString("data_oper");
                obj.getString("mx_doc_clifor");
                int id_movimento = obj.getInt("id_movimento");
                String prodotto = obj.getString("codice");
                String prodottodescr = obj.getString("descrizione");
                String cod_prod_mx = obj.getString("cod_prod_mx");
                String stato_fisico = obj.getString("cod_stato_fisico");
                obj.getDouble("sian_volume_nominale");
                double massaVolumica = obj.getDouble("sian_massa_volumica");
                String titoloalcoltot = obj.getString("titolo_alcol_tot");
                String titoloalcolpot = obj.getString("titolo_alcol_pot");
                String titoloalcoleff = obj.getString("titolo_alcol_eff");
                String percigp = obj.getString("perc_igp");
                String tenorezucchero = obj.getString("tenore_zucchero");
                String codiceVasca = "";
                // This sets the field mx_id, not a local, so insert_update can carry it into the
                // re-inserted operation.
                mx_id = Integer.parseInt(obj.get("mx_id").toString().replace("null", "2147483647"));
                int id_vasca = 0;
                double residuoVasca = 0;
                double giacenzaVasca = 0;
                double capacitaVasca = 0;
                // Movements are stored as negative quantities, since insert_update writes -1.0
                // times the entered value, so they are negated back for editing: a stored -120.5
                // shows as 120.5.
                double litri = -1*obj.getDouble("litri");
                double qta = -1*obj.getDouble("qta");
                double qta_mov = 0;
                String n_protocollo = obj.getString("num_prot_ido");
                String ente_cert = obj.getString("ente_cert");
                CodiceDescrizione ente = null;
                
                if(!ente_cert.equals("")){
                    
                    // The stored certifying body is its description; it becomes a combo value only
                    // when an id is found for it.
                    String id_ente = FXMLDocumentController.ricerca.getIdEnteCertificatore(ente_cert);
                    if(!id_ente.equals("")){
                        ente = new CodiceDescrizione(id_ente, ente_cert);
                    }
                }
                String data_ido = obj.getString("data_ido").replace("null", "");
                String cod_esonero_deroga = obj.getString("cod_esonero_deroga");
                obj.getString("data_doc_giustificativo").replace("null", "");
                obj.getString("numero_doc_giustificativo");
                String note = obj.getString("note");
                String gg_invecchiamento = obj.getString("gg_invecchiamento");
                
                // A note stored as the text "null" becomes empty.
                if(note.equals("null")){
                    note = note.replace("null", "");
                }

                // Category and unit are looked up for each movement, one server request each.
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                
                // Stato fisico "1" or blank means bulk: products measured in litres, or in kg with
                // a positive massa volumica, go to the vat table with their vat data, and other
                // bulk products go to the kg table. Any other stato fisico goes to the lot table.
                if(stato_fisico.equals("1") || stato_fisico.equals("")){
                    if((um.toLowerCase().equals("kg") && massaVolumica>0) || (um.toLowerCase().equals("l"))){
                        
                        tipoSQL = new ArrayList<>();
                        strSQL = new ArrayList<>();   
                        lastID = new ArrayList<>();   
                        lastID.add(false);
                        tipoSQL.add("select");
                        
                        // The inner query takes the vat movements of this movement with their
                        // vat's code, description and capacity, one per vat; the outer query joins
                        // every movement of that vat to sum its giacenza and returns the movement
                        // quantity as a positive number.
                        strSQL.add("SELECT x.flg_invio_sian,x.capacita,x.codice_vaso,x.descr_vaso,ABS(x.qta_mov) AS qta_mov,x.id,x.id_mov_gen,SUM(y.qta_mov) AS giacenza FROM ("+
                        "SELECT a.flg_invio_sian,a.qta_mov,b.codice_vaso,b.descr_vaso,b.capacita,b.id,a.id AS id_mov_gen FROM (SELECT flg_invio_sian,qta_mov,id_vaso,id_mov,id,cod_tipo_vino FROM gen_vasi_vinari_mov WHERE id_mov="+id_movimento+") AS a "+
                        "LEFT JOIN gen_vasi_vinari_ana AS b "+
                        "ON a.id_vaso=b.id "+
                        "GROUP BY a.id_vaso) AS x "+
                        "LEFT JOIN gen_vasi_vinari_mov AS y ON x.id=y.id_vaso "+
                        "GROUP BY y.id_vaso");
                        
                        str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);

                        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str);
                        
                        if(!data_select.contains("#ERR:")){
                        JSONArray arrayJsofn = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                        
                        for(int k =0; k<arrayJsofn.length(); k++){ 
                            try{
                            JSONObject recd = arrayJsofn.getJSONObject(k);
                            id_vasca = recd.getInt("id");
                            codiceVasca = recd.getString("codice_vaso");
                            String descrVasca = recd.getString("descr_vaso");
                            // Capacity and residue start at 0 and keep that value if giacenzaVasi
                            // returns no record for this vat and product; giacenza then keeps the
                            // sum from the query above.
                            capacitaVasca = 0;
                            residuoVasca = 0;
                            giacenzaVasca = recd.getDouble("giacenza");
                            qta_mov = recd.getDouble("qta_mov");
                            
                            
                            JSONArray arrayd = FXMLDocumentController.ricerca.giacenzaVasi(""," WHERE id="+id_vasca+" AND cod_tipo_vino='"+prodotto+"' GROUP BY id ");
                            
                            for(int p = 0; p < arrayd.length(); p++){
                                JSONObject recde = arrayd.getJSONObject(p);
                                
                                recde.getInt("id");
                                
                                giacenzaVasca = recde.getDouble("giacenza");
                                residuoVasca = recde.getDouble("residuo");
                                capacitaVasca = recde.getDouble("capacita");
                            }

                            Date date = null;
                            
                            // The idoneita date is parsed as yyyy-MM-dd; a blank date leaves the
                            // row's date null.
                            if(!data_ido.equals("")){
                            DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                            date = format.parse(data_ido);
                            }
                            
                            
                            boolean relbool = false;
                            
                            
                            int flag_invio_sian = recd.getInt("flg_invio_sian");
                           
                            // A flg_invio_sian of 1 ticks the row's send checkbox; any other value
                            // leaves it unticked.
                            if(flag_invio_sian==1){
                                relbool = true;
                            }

                            // A detached ComboBox over lista_tenorezucchero is used only to turn
                            // the stored tenore into a list item; a blank tenore selects the first
                            // item, the null placeholder added by riempiListaTenore.
                            ComboBox g = new ComboBox();
                            g.setItems(lista_tenorezucchero);
                            if(tenorezucchero.equals(""))
                                g.getSelectionModel().selectFirst();
                            else
                                g.getSelectionModel().select(tenorezucchero);

                            CodiceDescrizione s = (CodiceDescrizione)g.getSelectionModel().getSelectedItem();
                           
                            // Litres and kg pass through MyMathRound with 3, and the capacity from
                            // giacenzaVasi goes in the last position, matching the rows built by
                            // btnAggiungiVascaAU.
                            lista_vasca_au.add(new ColumnTablePoolCompleta(
                                    id_vasca, 
                                    prodotto, 
                                    prodottodescr,
                                    codiceVasca,
                                    descrVasca,
                                    FXMLDocumentController.util.MyMathRound(giacenzaVasca,3),
                                    FXMLDocumentController.util.MyMathRound(residuoVasca,3),
                                    percigp,
                                    titoloalcoltot,
                                    titoloalcolpot,
                                    titoloalcoleff,
                                    s,
                                    FXMLDocumentController.util.MyMathRound(litri,3),
                                    FXMLDocumentController.util.MyMathRound(qta,3),
                                    relbool, 
                                    gg_invecchiamento, 
                                    n_protocollo, 
                                    ente, 
                                    date,
                                    cod_prod_mx,"","", 0.00, "","","","","","","","","", capacitaVasca));}catch(Exception ex){
                                // A failing vat record is reported and skipped; the next record is
                                // still read.
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                }
                            
                            }
                                }else{
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                            }

                    }else{
                        // Kg rows use the movement id as row id and put the same positive quantity
                        // in both quantity positions, with no vat or certificate data.
                        qta_mov = qta;

                        ComboBox g = new ComboBox();
                        g.setItems(lista_tenorezucchero);
                        if(tenorezucchero.equals(""))
                            g.getSelectionModel().selectFirst();
                        else
                            g.getSelectionModel().select(tenorezucchero);

                        CodiceDescrizione s = (CodiceDescrizione)g.getSelectionModel().getSelectedItem();

                        lista_kg_au.add(new ColumnTablePoolCompleta(
                                id_movimento, 
                                prodotto, 
                                prodottodescr, 
                                "",
                                "",
                                0, 
                                0, 
                                "", 
                                "", 
                                "", 
                                "", 
                                s, 
                                qta_mov, 
                                qta_mov,
                                false, 
                                gg_invecchiamento, 
                                "",
                                null,
                                null, 
                                cod_prod_mx,"","", 0.00, "","","","","","","","","",0));

                    }
                    
                }else{
                    
                    tipoSQL = new ArrayList<>();
                    strSQL = new ArrayList<>();   
                    lastID = new ArrayList<>();   
                    lastID.add(false);
                    tipoSQL.add("select");

                    // Returns the movement's lot rows with their label data; the loop keeps the
                    // last lot code and confez value, and that value becomes the row's package
                    // count.
                    strSQL.add("SELECT * FROM (SELECT b.qta AS kg,b.cod_prod_mx AS cod_prod_mx,IFNULL(c.serie,'') AS serie,IFNULL(c.qta_mov,0) AS qta_mov ,IFNULL(c.n_etic_mov_a,0) AS n_etic_mov_a,IFNULL(c.n_etic_mov_da,0) AS n_etic_mov_da,a.cod_lotto,b.cod_tipo_vino,b.num_prot_ido,b.confez,b.volume,b.qta,b.litri,b.azienda,b.sotto_az,b.icqrf,b.cod_committente "+
                    " FROM c_movimenti_lotti As a LEFT JOIN c_movimenti AS b ON b.id=a.id_mov "+
                    "LEFT JOIN c_movimenti_etic AS c ON b.id=c.id_mov WHERE b.id="+id_movimento+") AS x "+
                    "LEFT JOIN gen_tipo_vino_ana AS y "+
                    "ON x.cod_tipo_vino=y.codice AND x.azienda=y.azienda AND x.sotto_az=y.sotto_az AND x.icqrf=y.icqrf AND x.cod_committente=y.cod_committente ");

                    str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);

                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str);
                    // Stays "" when the lot query returns no rows.
                    String codiceLotto = "";

                    if(!data_select.contains("#ERR:")){
                        
                        JSONArray arrayJsofn = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                        
                        for(int k =0; k<arrayJsofn.length(); k++){ 
                            try{
                            JSONObject recd = arrayJsofn.getJSONObject(k);
                            codiceLotto = recd.getString("cod_lotto");
                            qta_mov = recd.getDouble("confez");
                            
                            }catch(Exception ex){
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            }
                        }
                        // Same tenore lookup as for vat rows, over the shared tenore list.
                        ComboBox g = new ComboBox();
                            g.setItems(lista_tenorezucchero);
                            if(tenorezucchero.equals(""))
                                g.getSelectionModel().selectFirst();
                            else
                                g.getSelectionModel().select(tenorezucchero);

                            CodiceDescrizione s = (CodiceDescrizione)g.getSelectionModel().getSelectedItem();
                        
                            Date date = null;
                        
                        if(!data_ido.equals("")){
                        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                        date = format.parse(data_ido);
                        }
                        
                        // Lot code and package count take positions 22 and 23, the slots
                        // btnAggiungiLottoAU fills with the chosen lot and 0.0.
                        lista_lotto_au.add(new ColumnTablePoolCompleta(
                                0, 
                                prodotto, 
                                prodottodescr,
                                "",
                                "",
                                0, 
                                0, 
                                percigp, 
                                titoloalcoltot, 
                                titoloalcolpot, 
                                titoloalcoleff, 
                                s,
                                0, 
                                0, 
                                false, 
                                gg_invecchiamento,
                                n_protocollo,
                                ente,
                                date, 
                                cod_prod_mx,"",codiceLotto, qta_mov,"","","","","","","","","",0));

                    }else{
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                        }
                }
                
                // LocalDate.parse expects an ISO yyyy-MM-dd date, the form data_oper is written in
                // by salva.
                LocalDate lt = LocalDate.parse(data_oper);
                dtp_data_au.setValue(lt);
                // A blank exemption selects the first item, the null placeholder from
                // setListaComboboxEsoneroDerogaAU.
                if(cod_esonero_deroga.equals(""))
                cmbx_esoneroderoga_au.getSelectionModel().selectFirst();
                else
                cmbx_esoneroderoga_au.getSelectionModel().select(cod_esonero_deroga);
               
            cmbx_sigla_au.getSelectionModel().select(sigla);
            editText_numero_au.setText(numero+"");
            editText_serie_au.setText(serie+"");
            note_auco.setText(note);
            
            
            }
            
                // Rebinding after the loop shows all rebuilt rows; flag_modifica is set here and
                // not earlier, so a failed load leaves the form in new-operation mode.
                table_vasca_au.setItems(lista_vasca_au);
                table_lotto_au.setItems(lista_lotto_au);
                table_kg_au.setItems(lista_kg_au);
                flag_modifica=true;
                
            }else{
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }
        }else{
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

    
    
    private void insert_update(String data_oper,String sigla,String serie,String numero
                               ,int id_oper,String codice_esonero_deroga,String data_docgiust
                               ,String num_docgiust,String note,String mx_doc_rag_soc
                               ,String mx_doc_indirizzo,String mx_doc_localita,String mx_doc_cap
                               ,String mx_doc_provincia,String mx_doc_codfiscale,String mx_doc_piva
                               ,String mx_doc_pergiu,String mx_doc_clifor) throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {

        HashMap map = FXMLDocumentController.util.getParameters();
        
        // The SIAN_INVIO_VASI parameter must be present, since toString is called on its value
        // directly.
        boolean sian_invio_vasi = Boolean.parseBoolean(map.get("SIAN_INVIO_VASI").toString());
        
        int iteratorProdotto=0;
        
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String sqlJson = "";
        String data_select = "";
                
        String[][] tipo_ins = null;
        String[][] valore = null;
        int iterator = 0;
        
        
        tipoSQL = new ArrayList<>();
        strSQL = new ArrayList<>();
        lenghtBidimensionalArray = new ArrayList<>();
        lastID = new ArrayList<>();
                    
        HashMap map2 = FXMLDocumentController.util.getParameters();

        String h = "";

        String mx_art = "";


        String mx_doc_sigla = sigla;
        String mx_doc_ser = serie;
        String mx_doc_num = numero;
        String mx_doc_causale = "";
        String mx_doc_magazzino = "";
        String mx_doc_cli_cognome = "";
        String mx_doc_cli_cod_iso = "";
        String mx_doc_cli_nome = "";
        String mx_doc_cli_ragsoc = mx_doc_rag_soc;
        String mx_doc_cli_indirizzo = mx_doc_indirizzo;
        String mx_doc_cli_cap = mx_doc_cap;
        String mx_doc_cli_cod_istat = "";
        String mx_doc_cli_cod_fiscale = mx_doc_codfiscale;
        String mx_doc_cli_piva = mx_doc_piva;
        String mx_doc_cli_pers_giuridica = mx_doc_pergiu;
        // New operations get cli tipo "F"; when editing, the stored value replaces it below.
        String mx_doc_cli_tipo = "F";
        String mx_doc_cli_note = "";
        String invio_sian_data = "";
        String invio_sian_id = "";
        String mx_doc_data = "";
        double mx_doc_cali = 0;
        
        
        int controllocheckid;


        // When editing, the stored document fields are reloaded so the re-inserted operation keeps
        // them, while sigla, serie and numero still come from the form. A failed read aborts
        // before any statement is built.
        if (flag_modifica) {
            
            lastID.add(false);
            tipoSQL.add("select");
            strSQL.add("SELECT mx_id,IF(mx_doc_data='0000-00-00',null,mx_doc_data) AS mx_doc_data,IF(ISNULL(cali),0,cali) AS cali,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_magazzino,mx_doc_clifor,mx_doc_cli_nome,mx_doc_cli_ragsoc,mx_doc_cli_indirizzo,mx_doc_cli_cap,mx_doc_cli_cod_istat,mx_doc_cli_cognome,mx_doc_cli_cod_iso,mx_doc_cli_cod_fiscale,mx_doc_cli_piva,mx_doc_cli_pers_giuridica,mx_doc_cli_note,mx_doc_cli_tipo,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data,invio_sian_id FROM c_operazioni WHERE id=" + id_oper);
            sqlJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + sqlJson);
            // in caso di errore termino la procedura
            if (data_select.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }

            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            // ciclo i record specifici trovati
            for (int i = 0; i < arrayJson.length(); i++) {

                JSONObject rec = arrayJson.getJSONObject(i);

                // Sets the field mx_id, with a null column mapped to Integer.MAX_VALUE.
                mx_id = Integer.parseInt(rec.get("mx_id").toString().replace("null", "2147483647"));

                mx_doc_causale = rec.getInt("mx_doc_causale") + "";

                mx_doc_cali = rec.getDouble("cali");

                mx_doc_magazzino = rec.getInt("mx_doc_magazzino") + "";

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

                invio_sian_data = rec.getString("invio_sian_data").replace("null", "") + "";
                
                mx_doc_data = rec.getString("mx_doc_data").replace("null", "") + "";
                
                // A missing send date becomes the zero date.
                if(invio_sian_data.equals("")){
                    invio_sian_data="0000-00-00";
                }

                invio_sian_id = rec.getInt("invio_sian_id") + "";
                
            }
        }
        
        tipoSQL = new ArrayList<>();
        strSQL = new ArrayList<>();
        lenghtBidimensionalArray = new ArrayList<>();
        lastID = new ArrayList<>();
        
        // One extra matrix row is reserved for the SIAN UPDATE when the checkbox text holds an id
        // above zero.
        controllocheckid = 0;
        if (Integer.parseInt(this.check_idSian_au.getText()) > 0) {
            controllocheckid = 1;
        }
        
        
        // Base rows are the c_operazioni insert and SET @id_oper; editing adds the DELETE as a
        // third.
        int ff=2;
        
        if(flag_modifica){
            ff=3;
        }
        
        // ogni documento MX occupa due righe della matrice
        int val = ff + (this.lista_lotto_au.size() * 3) + (this.lista_vasca_au.size() * 3) + this.lista_kg_au.size() + (this.docsMX.size() * 2)+controllocheckid;

        // Rows reserved: base rows, three per lot and per vat row, one per kg row, two per docsMX
        // entry and one for the SIAN UPDATE. A new operation with one lot, two vat rows, one kg
        // row, no documents and no SIAN id needs 2 + 3 + 6 + 1 + 0 + 0 = 12. A row whose statement
        // is skipped stays unused at the end.
        tipo_ins = new String[val][35];
        valore = new String[val][35];
        
        if(flag_modifica){
            // The old row is deleted and a new one inserted in the same batch, so the edited
            // operation continues under the id captured by @id_oper.
            strSQL.add("DELETE FROM c_operazioni WHERE id="+id_oper);
            tipoSQL.add("delete");
            lastID.add(false);

            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            lenghtBidimensionalArray.add(0);
            iterator++;
        }
        
        String val2 = "";
        
        val2="AU";

        // INSERISCO NELLA TABELLE C_OPERAZIONI 
        sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ ,
                FXMLDocumentController.GLOBAL_ICQRF,val2,data_oper, "0",
                sigla, serie, numero, mx_doc_causale, mx_doc_magazzino,
                mx_doc_clifor,mx_doc_cli_cognome,mx_doc_cli_nome,
                mx_doc_cli_ragsoc,mx_doc_cli_indirizzo,mx_doc_cli_cap,
                mx_doc_cli_cod_istat,mx_doc_cli_cod_iso,mx_doc_cli_cod_fiscale,
                mx_doc_cli_piva,mx_doc_cli_pers_giuridica,mx_doc_cli_note,
                mx_doc_cli_tipo,"", "", "0", FXMLDocumentController.GLOBAL_CODCOMM, codice_esonero_deroga, note, "1",
                "",data_docgiust, num_docgiust,String.valueOf(mx_id));
        
        // The builder's lists are copied straight after the call, and its parameter lists become
        // this statement's matrix row.
        strSQL.addAll(sqlUtil.strSQL);
        tipoSQL.addAll(sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
        lastID.addAll(sqlUtil.lastID);
        
        tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);

        iterator++;

        lastID.add(false);
        tipoSQL.add("insert");
        // LAST_INSERT_ID has to be read right after the c_operazioni insert, before another insert
        // changes it; every child statement then refers to @id_oper.
        strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator++;
        
        // lavoro sulla tabella c_movimenti
        
        // controllo da kg su
        if (this.lista_kg_au.size() > 0) {
            // Kg rows: product data is looked up for each row, with several server requests per
            // row.
            for (int i = 0; i < this.lista_kg_au.size(); i++) {

                String prodotto = lista_kg_au.get(i).getColumn_prodotto();

                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);

                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

                String cod_prod_mx = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto);

                // A lookup error stops the save; nothing has been sent yet, so no partial
                // operation is written.
                String res = FXMLDocumentController.ricerca.getSianAnaProdotto(lista_kg_au.get(i).getColumn_prodotto());
                if (res.contains("#ERR")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res.toString());
                    return;
                }
                JSONArray array = FXMLDocumentController.jsonUtil.strJsonToJSONArray(res);
                String stato_fisico = "";
                String volumeNominale = "";
                String massaVolumica = "";

                // The last record wins; mx_art is kept in the outer variable and reused by the vat
                // loop until that loop reads its own.
                for (int j = 0; j < array.length(); j++) {
                    JSONObject obj = array.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    volumeNominale = String.valueOf(obj.getDouble("sian_volume_nominale"));
                    massaVolumica = String.valueOf(obj.getDouble("sian_massa_volumica"));
                    mx_art = obj.getString("mx_art");
                }

                // If the lookup returns no records these strings stay empty and are set to "0.0"
                // here.
                if (volumeNominale.equals("") || volumeNominale.equals("null")) {
                    volumeNominale = "0.0";
                }

                if (massaVolumica.equals("0.0") || massaVolumica.equals("") || massaVolumica.equals("null")) {
                    massaVolumica = "0.0";
                }

                String tenore = "";

                // se il tenore non è nullo
                if (lista_kg_au.get(i).getColumn_tenorezucchero() != null) {
                    tenore = lista_kg_au.get(i).getColumn_tenorezucchero().getCodice();
                }

                // lavoro solo con prodotti in kg o g
                if (um.toLowerCase().equals("kg") || um.toLowerCase().equals("g")) {
                    
                    // Kg rows are written with the negated kg value in both quantity positions,
                    // "0.0" as nominal volume and no certificate data; a row whose unit is neither
                    // kg nor g writes nothing and leaves its reserved matrix row unused.
                    sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper",
                            "S", prodotto, "", "", "","0.0", -1.0*lista_kg_au.get(i).getColumn_qtaKg() + "", -1.0*lista_kg_au.get(i).getColumn_qtaKg() + "", stato_fisico,
                            FXMLDocumentController.GLOBAL_ICQRF, "B", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, lista_kg_au.get(i).getColumn_gginvecchiamento(),
                            lista_kg_au.get(i).getColumn_percigp(), lista_kg_au.get(i).getColumn_titoloalcoltot(), lista_kg_au.get(i).getColumn_titoloalcolpot(),
                            lista_kg_au.get(i).getColumn_titoloalcoleff(), tenore, "", "", "", "","");
                    
                    strSQL.addAll(sqlUtil.strSQL);
                    tipoSQL.addAll(sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                    lastID.addAll(sqlUtil.lastID);

                    tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);

                    iterator++;
                }
                
            } 
        }
        

        // controllo sui prodotti vasca AU
        if (this.lista_vasca_au.size() > 0) {
            // Vat rows: each writes a movement, captures its id and, for volume-measured products,
            // adds a vat movement that refers to it.
            for (int i = 0; i < this.lista_vasca_au.size(); i++) {

                // recupero la categoria del prodotto
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(lista_vasca_au.get(i).getColumn_prodotto());

                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

                String res = FXMLDocumentController.ricerca.getSianAnaProdotto(lista_vasca_au.get(i).getColumn_prodotto());
                if (res.contains("#ERR")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res.toString());
                    return;
                }
                JSONArray array = FXMLDocumentController.jsonUtil.strJsonToJSONArray(res);
                String stato_fisico = "";
                String volumeNominale = "";
                String massaVolumica = "";

                for (int j = 0; j < array.length(); j++) {
                    JSONObject obj = array.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    volumeNominale = String.valueOf(obj.getDouble("sian_volume_nominale"));
                    massaVolumica = String.valueOf(obj.getDouble("sian_massa_volumica"));
                    mx_art = obj.getString("mx_art");
                }

                if (volumeNominale.equals("") || volumeNominale.equals("null")) {
                    volumeNominale = "0.0";
                }

                if (massaVolumica.equals("0.0") || massaVolumica.equals("") || massaVolumica.equals("null")) {
                    massaVolumica = "0.0";
                }

                String tenore = "";

                // se il tenore non è nullo
                if (lista_vasca_au.get(i).getColumn_tenorezucchero() != null) {
                    tenore = lista_vasca_au.get(i).getColumn_tenorezucchero().getCodice();
                }

                String data_ido = "";
                
                // The idoneita date is written as yyyy-MM-dd and the certifying body as its
                // description, not its id; modifica looks the id up again from that description.
                Date dataIdo = lista_vasca_au.get(i).getColumn_dataido();
                if(dataIdo!=null){
                    data_ido = new SimpleDateFormat("yyyy-MM-dd").format(dataIdo);
                }
                
                // Quantities are negated when written, so a row with 100 kg and 98.5 L is stored
                // as "-100.0" and "-98.5"; mx_art from the product lookup is used as the MX code.
                CodiceDescrizione enteCert = lista_vasca_au.get(i).getColumn_entecert();
                String ente="";
                if(enteCert!=null){
                    ente=enteCert.getDescrizione();
                }
                
                // INSERISCO NELLA TABELLE C_MOVIMENTI
                sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper",
                        "S", lista_vasca_au.get(i).getColumn_prodotto(),
                        lista_vasca_au.get(i).getColumn_numprot(), ente,
                        data_ido,"0.0", -1.0*lista_vasca_au.get(i).getColumn_qtaKg() + "", -1.0*lista_vasca_au.get(i).getColumn_qtaL() + "", stato_fisico,
                        FXMLDocumentController.GLOBAL_ICQRF, "B", "0", FXMLDocumentController.GLOBAL_CODCOMM, mx_art, lista_vasca_au.get(i).getColumn_gginvecchiamento(),
                        lista_vasca_au.get(i).getColumn_percigp(), lista_vasca_au.get(i).getColumn_titoloalcoltot(), lista_vasca_au.get(i).getColumn_titoloalcolpot(),
                        lista_vasca_au.get(i).getColumn_titoloalcoleff(), tenore, "", "", "", "","");
                strSQL.addAll(sqlUtil.strSQL);
                tipoSQL.addAll(sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                lastID.addAll(sqlUtil.lastID);

                tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);

                iterator++;


                // @id_mov must capture the movement's id before the vat movement insert that
                // refers to it.
                lastID.add(false);
                tipoSQL.add("insert");
                strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator++;


                // movimento dei vasi solo per prodotti in litri o in kg con massa volumica
                if (Double.parseDouble(massaVolumica) > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                    // The row's send checkbox becomes flag 1 or 0 on the vat movement.
                    int flg_invio = 0;
                    if(lista_vasca_au.get(i).getColumn_invio()){
                        flg_invio=1;
                    }
                    // The vat movement links to @id_mov and to the row's vat id, uses the
                    // operation code AU and stores the negated litres.
                    sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ,
                            "@id_mov",lista_vasca_au.get(i).getColumn_id() + "", "0", val2, 
                            lista_vasca_au.get(i).getColumn_prodotto(), -1.0*lista_vasca_au.get(i).getColumn_qtaL() + "",
                            FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM,flg_invio+"");
                    
                    strSQL.addAll(sqlUtil.strSQL);
                    tipoSQL.addAll(sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                    lastID.addAll(sqlUtil.lastID);

                    tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);

                    iterator++;
                }
            } // FINE CONTROLLO PRODOTTI VASCA
        }
        
        
        // CONTROLLO PRODOTTI LOTTO
        if (this.lista_lotto_au.size() > 0) {
            // Lot rows: a failed product lookup is reported and that row is skipped, but the loop
            // and the save continue, unlike the kg and vat loops, which return.
            for (int i = 0; i < this.lista_lotto_au.size(); i++) {

                // recupero i dati dell'anagrafe vitivinicola relativa al prodotto
                String res = FXMLDocumentController.ricerca.getSianAnaProdotto(lista_lotto_au.get(i).getColumn_prodotto());
                if (!res.contains("#ERR")) {
                    JSONArray array = FXMLDocumentController.jsonUtil.strJsonToJSONArray(res);
                    String stato_fisico = "";
                    String volumeNominale = "";
                    String massaVolumica = "";

                    for (int j = 0; j < array.length(); j++) {
                        JSONObject obj = array.getJSONObject(j);
                        stato_fisico = obj.getString("sian_cod_stato_fisico");
                        volumeNominale = String.valueOf(obj.getDouble("sian_volume_nominale"));
                        massaVolumica = String.valueOf(obj.getDouble("sian_massa_volumica"));
                    }
                    
                    if (volumeNominale.equals("")  || volumeNominale.equals("null")) {
                        volumeNominale = "0.0";
                    }

                    if (massaVolumica.equals("0.0") || massaVolumica.equals("") || massaVolumica.equals("null")) {
                        massaVolumica = "0.0";
                    }

                    // Litres are package count times nominal volume, and kg are litres times massa
                    // volumica when that is positive, otherwise equal to litres: 12 packages of
                    // 0.75 L give 9.0 L, and 10.8 kg with a massa of 1.2.
                    double qtaL = lista_lotto_au.get(i).getColumn_nconfez() * Double.parseDouble(volumeNominale);
                    double qtaKg = 0;
                    if (Double.parseDouble(massaVolumica) > 0) {
                        // effetuo la conversione in kg dato che il volume nominale riporta un dato in L
                        qtaKg = qtaL * Double.parseDouble(massaVolumica);
                    } else {
                        qtaKg = qtaL;
                    }

                    String tenore = "";

                    // se il tenore non è nullo
                    if (lista_lotto_au.get(i).getColumn_tenorezucchero() != null) {
                        tenore = lista_lotto_au.get(i).getColumn_tenorezucchero().getCodice();
                    }

                    String data_ido = "";
                    
                    Date dataIdo = lista_lotto_au.get(i).getColumn_dataido();
                    if(dataIdo!=null){
                        data_ido = new SimpleDateFormat("yyyy-MM-dd").format(dataIdo);
                    }

                    CodiceDescrizione enteCert = lista_lotto_au.get(i).getColumn_entecert();
                    String ente="";
                    if(enteCert!=null){
                        ente=enteCert.getDescrizione();
                    }

                    // ora che posso inserisco nella tabella c_movimenti
                    sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", 
                            "S", lista_lotto_au.get(i).getColumn_prodotto(),
                            lista_lotto_au.get(i).getColumn_numprot(), ente, data_ido,
                            volumeNominale, -1.0*qtaKg + "", -1.0*qtaL + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, 
                            "B", lista_lotto_au.get(i).getColumn_nconfez()+ "", FXMLDocumentController.GLOBAL_CODCOMM, 
                            lista_lotto_au.get(i).getColumn_prodottoMexal(), lista_lotto_au.get(i).getColumn_gginvecchiamento(),
                            lista_lotto_au.get(i).getColumn_percigp(), lista_lotto_au.get(i).getColumn_titoloalcoltot(), lista_lotto_au.get(i).getColumn_titoloalcolpot(),
                            lista_lotto_au.get(i).getColumn_titoloalcoleff(), tenore, "", "", "", "","");
                    
                    strSQL.addAll(sqlUtil.strSQL);
                    tipoSQL.addAll(sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                    lastID.addAll(sqlUtil.lastID);

                    tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);

                    iterator++;
                    
                    // A second SET @id_mov, right after this lot's movement insert, gives the
                    // movement-lot row its parent id; that row gets the lot code with single
                    // quotes backslash-escaped and the package count negated.
                    lastID.add(false);
                    tipoSQL.add("insert");
                    strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                    lenghtBidimensionalArray.add(0);
                    tipo_ins[iterator][0] = "";
                    valore[iterator][0] = "";
                    iterator++;

                    // INSERISCO NELLA TABELLE C_MOVIMENTI_LOTTI
                    sqlUtil.insert_c_movimenti_lotti("@id_mov", FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ,
                            lista_lotto_au.get(i).getColumn_lotto().replace("'", "\\'") + "", -1.0*lista_lotto_au.get(i).getColumn_nconfez() + "",
                            FXMLDocumentController.GLOBAL_ICQRF, lista_lotto_au.get(i).getColumn_prodottoMexal(), FXMLDocumentController.GLOBAL_CODCOMM);
                    
                    strSQL.addAll(sqlUtil.strSQL);
                    tipoSQL.addAll(sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                    lastID.addAll(sqlUtil.lastID);

                    tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);

                    iterator++;
                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res.toString());
                }
            }
        }
        
        // When the checkbox text holds a SIAN id, the newly inserted operation is updated: ticked,
        // or unticked without a confirmed date change, keeps the id with today's send date;
        // unticked with a confirmed date change sets the id to 0 and the zero date.
        if (Integer.parseInt(this.check_idSian_au.getText().trim()) > 0) {

            lastID.add(false);
            tipoSQL.add("update");

            boolean isSelected = check_idSian_au.isSelected();
            String updateSql = "UPDATE c_operazioni SET invio_sian_id=";

            if (isSelected){
                updateSql += Integer.parseInt(check_idSian_au.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
            } else if (!isSelected && !controlIfChangeDate) {
                updateSql += Integer.parseInt(check_idSian_au.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
            } else if (!isSelected && controlIfChangeDate) {
                updateSql += "0,invio_sian_data='0000-00-00' ";
            }

            // @id_oper targets the operation inserted in this batch, not the deleted one.
            updateSql += "WHERE id=@id_oper";

            strSQL.add(updateSql);

            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;

        } 
        
        
        // sui documenti riportati nella lista dei check invio MX se sono prescenti faccio un inserimento
        // in c_movimenti_mx
        
        
        for (int i = 0; i < docsMX.size(); i++) {
                    
            // Each entry is pipe-separated: sigla, serie, numero, an eight-digit yyyyMMdd date,
            // tipo_mov, causale and magazzino, in that order.
            String[] parts = docsMX.get(i).trim().split("\\|");

            String siglae = parts[0];
            // Numbers may arrive with decimals and are floored: "12.0" gives 12.
            int seriee = (int) Math.floor(Double.parseDouble(parts[1]));
            int numeroe = (int) Math.floor(Double.parseDouble(parts[2]));
            int causale = (int) Math.floor(Double.parseDouble(parts[5]));
            int magazzinoe = (int) Math.floor(Double.parseDouble(parts[6]));

            // The compact date is cut into year, month and day and joined with dashes into
            // yyyy-MM-dd.
            String anno = parts[3].substring(0, 4);
            String mese = parts[3].substring(4, 6);
            String gg = parts[3].substring(6, 8);

            String datae = anno + "-" + mese + "-" + gg;
            
            String tipo_mov = parts[4];

            // Each document row links to @id_oper and leaves its client fields blank.
            sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, 
                    FXMLDocumentController.GLOBAL_ICQRF, "@id_oper",siglae, seriee + "",
                    numeroe + "", datae, causale + "", magazzinoe+ "", "","", "", "", "",
                    "", "", "","", "", "", "", "", tipo_mov, FXMLDocumentController.GLOBAL_CODCOMM);
            
            strSQL.addAll(sqlUtil.strSQL);
            tipoSQL.addAll(sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
            lastID.addAll(sqlUtil.lastID);
            tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
            iterator++;
            
        }
        
        
        // All statements go out together in "ON" mode with their parameter matrices and lengths.
        String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
        
        
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
        // On success the list is reloaded and the form cleared; on failure the form keeps its
        // data, so the user can correct and save again.
        if (!data_select.contains("#ERR:")) {
            refreshLista();
            resetta();
            flag_modifica=false;
            FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
        
        
    }


    /**
     * Reloads the operation table with AU operations of the current azienda, icqrf, sotto_az and
     * committente whose tipo_oper is empty or null and whose date is on or after the cutoff,
     * newest first, one row per operation through GROUP BY a.id.
     */
    public void refreshLista() throws JSONException
    {
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();

        List<Boolean> lastID = new ArrayList<Boolean>();
        JSONArray arrayJson;
        JSONObject rec;
        String data_select = "";
        lista_operazioni.clear();
        lastID.add(false);
        // With a setting of 30, getDateBeforeDate receives -30.
        LocalDate data_back = FXMLDocumentController.util.getDateBeforeDate(-WBS_SHOW_LISTE_OPERAZIONI);

        String str = "SELECT a.invio_sian_id,a.cod_oper,a.id,a.data_oper,a.icqrf,a.azienda,a.sotto_az,b.qta,a.mx_doc_sigla,mx_doc_ser,mx_doc_num,SUM(b.litri) AS litri FROM c_operazioni AS a LEFT JOIN c_movimenti AS b ON a.id=b.id_oper "
                + "WHERE  a.cod_oper='AU'  AND (a.tipo_oper='' OR a.tipo_oper IS NULL) AND a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' "
                + "AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                + "AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' "
                + "AND a.data_oper>='" + data_back.toString() + "'  "
                + "GROUP BY a.id ORDER BY a.data_oper DESC,a.id DESC ";

        tipoSQL.add("select");
        lenghtBidimensionalArray.add(0);

        strSQL.add(str);
        String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, lenghtBidimensionalArray);

        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
        if (!data_select.contains("#ERR:"))
        {
            // Cleared again just before filling, so rows are not repeated.
            lista_operazioni.clear();
            arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++)
            {
                try
                {
                    rec = arrayJson.getJSONObject(i);
                    String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                    // The last column shows invio_sian_id, so a non-zero value marks an operation
                    // that has a SIAN id.
                    lista_operazioni.add(new ColumnTableOperazioniDocumenti
                    (
                            false,
                            rec.getInt("id"),
                            currentDate,
                            rec.getString("cod_oper"),
                            rec.getString("mx_doc_sigla"),
                            rec.getInt("mx_doc_ser"),
                            rec.getInt("mx_doc_num"),
                            rec.getInt("invio_sian_id")
                    ));
                }
                catch (JSONException | ParseException ex)
                {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    // A bad record ends the load with an alert, keeping only the rows added before
                    // it.
                    return;
                }
            }
            table_operazioni.setItems(lista_operazioni);
        }
        else
        {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

    /**
     * Fills lista_tenorezucchero, shared by the tenore combo cells of all three tables and by
     * modifica's lookups, with a null placeholder followed by every sian_t_tenore_zuccheri row;
     * any failure ends in an alert.
     */
    private void riempiListaTenore()
    {
        try
        {
            lista_tenorezucchero.clear();
            // The null first item is the blank choice that modifica selects when no tenore is
            // stored.
            lista_tenorezucchero.add(null);
            String strJson = "";
            List<String> tipoSQL = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<Boolean>();

            lastID.add(false);
            tipoSQL.add("select");
            strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_tenore_zuccheri ");
            strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, null);

            String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:"))
            {
                JSONObject rec;
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++)
                {
                    try
                    {
                        rec = arrayJson.getJSONObject(i);
                        lista_tenorezucchero.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione") ));
                    }
                    catch (JSONException ex)
                    {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        return;
                    }
                }
            }
            else
            {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }
        }
        catch (Exception e)
        {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }
    }


    /**
     * Wires the operation table and the three product tables, then loads data: the WBS parameter,
     * a blank form, the operation list and the certifying-body and tenore lists. The combo cells
     * keep references to those lists, so filling them after the factories are set still reaches
     * the cells.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
           try {
                       // PropertyValueFactory finds each value by property name, so these strings
                       // must match the accessors of ColumnTableOperazioniDocumenti.
                       checked.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Boolean>("checked"));
                          column_id.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Integer>("column_id"));
                           column_data.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, String>("column_data"));
                           column_operazione.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, String>("column_operazione"));
                           column_sigla.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, String>("column_sigla"));
                           column_serie.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Integer>("column_serie"));
                           column_numero.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Integer>("column_numero"));
                           column_progressivo.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Integer>("column_progressivo"));
                            // The selection column uses the project's CheckBoxTableCell.
                            checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniDocumenti, Boolean>, TableCell<ColumnTableOperazioniDocumenti, Boolean>>() {
                                @Override
                                public TableCell<ColumnTableOperazioniDocumenti, Boolean> call(TableColumn<ColumnTableOperazioniDocumenti, Boolean> task) {
                                    CheckBoxTableCell cell = new CheckBoxTableCell();
                                    return cell;
                                }
                            });
                            
                            // The vat table reads ColumnTablePoolCompleta properties by name; the
                            // same row class serves all three product tables.
                            column_idvasca_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
                           column_prodottovasca_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodotto"));
                           column_prodottodescrvasca_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottodescr"));
                           column_nprotocollovasca_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_numprot"));
                           column_entecertvasca_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_entecert"));
                           column_datacertvasca_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Date>("column_dataido"));
                           column_codicevasca_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
                           column_descrvasca_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_descrVasca"));
                            column_giacenzavasca_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_giacenza"));
                            column_capacitavasca_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_residuo"));
                           column_qtaL_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_qtaL"));
                           column_qtaKg_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_qtaKg"));
                           
                           
                            column_percigp_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_percigp"));
                            column_titoloalcoltot_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_titoloalcoltot"));
                             column_titoloalcolpot_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_titoloalcolpot"));
                             column_titoloalcoleff_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_titoloalcoleff"));
                             column_tenorezucchero_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,CodiceDescrizione>("column_tenorezucchero"));
                             
                            
                           column_gginv_vasca_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_gginvecchiamento"));
                           column_invio_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));
                                   
                                   
                    // Each factory returns a new cell per call, so no cell instance is shared
                    // between rows.
                    Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> gginvVascaCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                      public TableCell call(TableColumn p) {
                         return new EditingCellIntDocumenti();
                      }
                  };
                    
                    // The vat and lot double cells receive this controller; the kg double cell
                    // below gets null instead.
                    Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> doubleVascaCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                      public TableCell call(TableColumn p) {
                         return new EditingCellDoubleVascaAU(TabAUCOController.this);
                      }
                  };
          
           Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> doubleLottoCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                      public TableCell call(TableColumn p) {
                         return new EditingCellDoubleLottoAU(TabAUCOController.this);
                      }
                  };
           
           
                    // Both tenore factories build a ComboBoxCell over the same
                    // lista_tenorezucchero.
                    Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> tenoreVascaCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                      @Override
                      public TableCell call(TableColumn p) {
                         return new ComboBoxCell(lista_tenorezucchero);
                      }
                  };
                    Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> stringDocumentiCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                      public TableCell call(TableColumn p) {
                         return new EditingCellStringDocumenti();
                      }
                  };
                    
                    Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> stringDoubleCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                      public TableCell call(TableColumn p) {
                         return new EditingCellStringDouble();
                      }
                  };
                    
                    
                    // Certifying-body cells use lista_entecertificatore in both the vat and the
                    // lot table.
                    Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> enteCertCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                      @Override
                      public TableCell call(TableColumn p) {
                         return new ComboBoxCell(lista_entecertificatore);
                      }
                  };
                    
                    
                     Callback<TableColumn<ColumnTablePoolCompleta, Date>, TableCell<ColumnTablePoolCompleta, Date>> dateCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, Date>, TableCell<ColumnTablePoolCompleta, Date>>() {
                      @Override
                      public TableCell call(TableColumn p) {
                         return new DatePickerCell();
                      }
                  };
                     
                       Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> gginvLottoCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                      public TableCell call(TableColumn p) {
                         return new EditingCellIntDocumenti();
                      }
                  };
                       
                            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> stringDoubleLottoCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                      public TableCell call(TableColumn p) {
                         return new EditingCellStringDouble();
                      }
                  };
                            
                              Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> tenoreLottoCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                      @Override
                      public TableCell call(TableColumn p) {
                         return new ComboBoxCell(lista_tenorezucchero);
                      }
                  };
            
                    Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> stringDocumentiLottoCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                      public TableCell call(TableColumn p) {
                         return new EditingCellStringDocumenti();
                      }
                  };
                    
                    Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta,  Boolean>> booleanCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
                      public TableCell call(TableColumn p) {
                         return new EditingCellBoolean();
                      }
                  };
                    
                     Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> gginvKgCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                      public TableCell call(TableColumn p) {
                         return new EditingCellIntDocumenti();
                      }
                  };
                     
                     
                      Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> doubleKgCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                      public TableCell call(TableColumn p) {
                         return new EditingCellDoubleKg(null);
                      }
                  };
                     
                     
                       //start vasca
                       
                       
                          column_gginv_vasca_au.setCellFactory(gginvVascaCellFactory);
                  // Each commit handler writes the new value into the row object at the edited row
                  // index of the table's current items.
                  column_gginv_vasca_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                          validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          .setColumn_gginvecchiamento(validazione.getNewValue());
                   }
               }
          );
                  
            
          // The kg and litre columns share one factory, each with its own commit handler.
          column_qtaKg_au.setCellFactory(doubleVascaCellFactory);
                  column_qtaKg_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> validazione) {
                          validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          .setColumn_qtaKg(validazione.getNewValue());
                   }
               }
         );
           column_qtaL_au.setCellFactory(doubleVascaCellFactory);
                  column_qtaL_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> validazione) {
                          validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          .setColumn_qtaL(validazione.getNewValue());
                   }
               }
         );
         
                          column_invio_au.setCellFactory(booleanCellFactory);
           column_invio_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, Boolean> validazione) {
                          validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          .setColumn_invio(validazione.getNewValue());
                   }
               }
         );
           
                   column_tenorezucchero_au.setCellFactory(tenoreVascaCellFactory);
         column_tenorezucchero_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta,CodiceDescrizione> codicepz) {
                          codicepz.getTableView().getItems().get(
                                  codicepz.getTablePosition().getRow())
                          .setColumn_tenorezucchero(codicepz.getNewValue());
                          
                   }
               });
         
            column_percigp_au.setCellFactory(stringDoubleCellFactory);
           column_percigp_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          .setColumn_percigp(validazione.getNewValue());
                               
                   }
               }
         );
           
           
            column_titoloalcoltot_au.setCellFactory(stringDoubleCellFactory);
           column_titoloalcoltot_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          .setColumn_titoloalcoltot(validazione.getNewValue());
                               
                   }
               }
          );
            
            
                column_titoloalcolpot_au.setCellFactory(stringDoubleCellFactory);    
                column_titoloalcolpot_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          .setColumn_titoloalcolpot(validazione.getNewValue());
                               
                   }
               }
         );
            
                     column_titoloalcoleff_au.setCellFactory(stringDoubleCellFactory);
  column_titoloalcoleff_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          .setColumn_titoloalcoleff(validazione.getNewValue());
                               
                   }
               }
         );
                
            
                 column_nprotocollovasca_au.setCellFactory(stringDocumentiCellFactory);
  column_nprotocollovasca_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          .setColumn_numprot(validazione.getNewValue());
                               
                   }
               }
         );
            
         
           column_entecertvasca_au.setCellFactory(enteCertCellFactory);
         column_entecertvasca_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta,CodiceDescrizione> codicepz) {
                             codicepz.getTableView().getItems().get(
                                  codicepz.getTablePosition().getRow())
                          .setColumn_entecert(codicepz.getNewValue());
                               
                   }
               }
         );  
          column_datacertvasca_au.setCellFactory(dateCellFactory);
         column_datacertvasca_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Date>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta,Date> codicepz) {
                             codicepz.getTableView().getItems().get(
                                  codicepz.getTablePosition().getRow())
                          .setColumn_dataido(codicepz.getNewValue());
                               
                   }
               }
         );
         
         
         //start lotto           
                     column_prodottolotto_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodotto"));
                           column_prodottodescrlotto_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottodescr"));
                           column_prodottomxlotto_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottoMexal"));
                           column_nprotocollolotto_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_numprot"));
                           column_entecertlotto_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_entecert"));
                           column_datacertlotto_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Date>("column_dataido"));
                           column_codicelotto_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_lotto"));
                           
                                       column_percigplotto_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_percigp"));
                            column_titoloalcoltotlotto_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_titoloalcoltot"));
                             column_titoloalcolpotlotto_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_titoloalcolpot"));
                             column_titoloalcolefflotto_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_titoloalcoleff"));
                             column_tenorezuccherolotto_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,CodiceDescrizione>("column_tenorezucchero"));
             
                           // The lot quantity column shows column_nconfez, the package count that
                           // insert_update multiplies by nominal volume.
                           column_qtalotto_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_nconfez"));
                           column_gginv_lotto_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_gginvecchiamento"));
                            column_gginv_lotto_au.setCellFactory(gginvLottoCellFactory);
                  column_gginv_lotto_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                          validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          .setColumn_gginvecchiamento(validazione.getNewValue());
                   }
               }
          );
            
 // Lot quantity edits go through the lot double cell, which receives this controller.
 column_qtalotto_au.setCellFactory(doubleLottoCellFactory);
                  column_qtalotto_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> validazione) {
                          validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          .setColumn_nconfez(validazione.getNewValue());
                   }
               }
         );
            
         
                 column_percigplotto_au.setCellFactory(stringDoubleLottoCellFactory);
           column_percigplotto_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          .setColumn_percigp(validazione.getNewValue());
                               
                   }
               }
         );
           
           
            column_titoloalcoltotlotto_au.setCellFactory(stringDoubleLottoCellFactory);
           column_titoloalcoltotlotto_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          .setColumn_titoloalcoltot(validazione.getNewValue());
                               
                   }
               }
         );
            
            
                column_titoloalcolpotlotto_au.setCellFactory(stringDoubleLottoCellFactory);    
                column_titoloalcolpotlotto_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          .setColumn_titoloalcolpot(validazione.getNewValue());
                               
                   }
               }
         );
            
                     column_titoloalcolefflotto_au.setCellFactory(stringDoubleLottoCellFactory);
                column_titoloalcolefflotto_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          .setColumn_titoloalcoleff(validazione.getNewValue());
                               
                   }
               }
         );
            
              column_tenorezuccherolotto_au.setCellFactory(tenoreLottoCellFactory);
         column_tenorezuccherolotto_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta,CodiceDescrizione> codicepz) {
                          codicepz.getTableView().getItems().get(
                                  codicepz.getTablePosition().getRow())
                          .setColumn_tenorezucchero(codicepz.getNewValue());
                          
                   }
               });
                
                 column_nprotocollolotto_au.setCellFactory(stringDocumentiLottoCellFactory);
  column_nprotocollolotto_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          .setColumn_numprot(validazione.getNewValue());
                               
                   }
               }
         );
         
         
                 column_entecertlotto_au.setCellFactory(enteCertCellFactory);
         column_entecertlotto_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta,CodiceDescrizione> codicepz) {
                             codicepz.getTableView().getItems().get(
                                  codicepz.getTablePosition().getRow())
                          .setColumn_entecert(codicepz.getNewValue());
                               
                   }
               }
         );  
          column_datacertlotto_au.setCellFactory(dateCellFactory);
         column_datacertlotto_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Date>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta,Date> codicepz) {
                            codicepz.getTableView().getItems().get(
                                  codicepz.getTablePosition().getRow())
                          .setColumn_dataido(codicepz.getNewValue());
                               
                   }
              }
         ); 
         
             // The lot code column reuses the vat table's string factory.
             column_codicelotto_au.setCellFactory(stringDocumentiCellFactory);
  column_codicelotto_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          .setColumn_lotto(validazione.getNewValue());
                               
                   }
               }
         );
         
         
         //start kg
                            column_id_kg_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
                           // Kg table bindings; only gginvecchiamento, quantity, tenore,
                           // percentage and the three alcohol fields get editing cells.
                           column_prodotto_kg_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodotto"));
                           column_prodottodescr_kg_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottodescr"));
                           column_qta_kg_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
                             column_percigpkg_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_percigp"));
                           column_titoloalcoltotkg_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoltot"));
                           column_titoloalcolpotkg_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcolpot"));
                           column_titoloalcoleffkg_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoleff"));
                           column_tenorezuccherokg_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_tenorezucchero"));
                           column_gginv_kg_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_gginvecchiamento"));
                       
                                  column_gginv_kg_au.setCellFactory(gginvKgCellFactory);
                  column_gginv_kg_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                          validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          .setColumn_gginvecchiamento(validazione.getNewValue());
                   }
               }
          );
                   column_qta_kg_au.setCellFactory(doubleKgCellFactory);
                  column_qta_kg_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> validazione) {
                          validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          .setColumn_qtaKg(validazione.getNewValue());
                   }
               }
          );
            // The kg tenore column reuses the vat tenore factory, over the same list.
            column_tenorezuccherokg_au.setCellFactory(tenoreVascaCellFactory);
         column_tenorezuccherokg_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta,CodiceDescrizione> codicepz) {
                            codicepz.getTableView().getItems().get(
                                  codicepz.getTablePosition().getRow())
                          .setColumn_tenorezucchero(codicepz.getNewValue());
                               
                   }
               }
         );
                        
                        
     column_percigpkg_au.setCellFactory(stringDoubleCellFactory);
           column_percigpkg_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          .setColumn_percigp(validazione.getNewValue());
                               
                   }
               }
         );
           
           
            column_titoloalcoltotkg_au.setCellFactory(stringDoubleCellFactory);
           column_titoloalcoltotkg_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          .setColumn_titoloalcoltot(validazione.getNewValue());
                               
                   }
               }
         );
            
            
                column_titoloalcolpotkg_au.setCellFactory(stringDoubleCellFactory);    
                column_titoloalcolpotkg_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          .setColumn_titoloalcolpot(validazione.getNewValue());
                               
                   }
               }
         );
            
                     column_titoloalcoleffkg_au.setCellFactory(stringDoubleCellFactory);
  column_titoloalcoleffkg_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          .setColumn_titoloalcoleff(validazione.getNewValue());
                               
                   }
               }
         );
                

            // WBS_SHOW_LISTE_OPERAZIONI must be an Integer in the parameter map for this cast, and
            // it must be set before refreshLista uses it.
            HashMap parameters = FXMLDocumentController.util.getParameters();
            WBS_SHOW_LISTE_OPERAZIONI = (Integer) parameters.get("WBS_SHOW_LISTE_OPERAZIONI");
            // resetta runs before refreshLista; the lookup lists load last, after the first list
            // refresh.
            resetta();
            refreshLista();
            riempiComboBoxEnteCertificatore();
            riempiListaTenore();
            
            
         } catch (JSONException | IOException | URISyntaxException ex) {
            // These exceptions are only logged; the steps after the failing one are skipped.
            Logger.getLogger(TabAUCOController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    
    
     /**
      * Handles an edit of a vat quantity cell and writes the typed value as kg. Unit and massa
      * volumica are looked up, the other unit is computed from the typed one, and for a new
      * operation with vat management on, a vat outside a group and a volume-measured product,
      * litres above the row's giacenza are refused with a toast and nothing is stored. Otherwise
      * the computed counterpart is stored too.
      */
     public void  scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>  t) throws JSONException 
    {
        
        ColumnTablePoolCompleta d = t.getRowValue();
        	
        double giacenza = d.getColumn_giacenza();
       	// The edited column is told apart by its header text: one containing "kg" in any case is
       	// the kg column, so renaming the header changes the conversion direction.
       	String nomeColonna =t.getTableColumn().getText();	
        int id_vaso = d.getColumn_id();
       	// Vats flagged as a group skip the giacenza check below.
       	boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);	
        String prodotto = d.getColumn_prodotto();
        	
        String sian = "";
        String categoria = "";
        String um = "";
        String error = "";
        double massa = 0;
        if (!prodotto.equals("")) {
                
                // The last record's sian_massa_volumica wins; on an error reply massa stays 0 and
                // the value is copied without conversion.
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                massa = 0;
                if (!(sian.contains("#ERR"))) {
                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) 
                    {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");

                    }
                }
            }
            double qtaKg = 0;
            double qtaL = 0;

            // For unit kg with a massa above 0 and below 99, kg and litres convert through it: 100
            // kg at 1.25 gives 80.0 L, and 80 L gives 100.0 kg, each through MyMathRound with 3. A
            // massa of 99 or more, or any other unit, copies the value unchanged.
            if (nomeColonna.toLowerCase().contains("kg")) {
                qtaKg = t.getNewValue();

                if (um.toLowerCase().equals("kg") && massa > 0) {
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
                if (um.toLowerCase().equals("kg") && massa > 0) {
                    if (massa < 99) {
                        qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                    } else {
                        qtaKg = qtaL;
                    }

                } else {
                    qtaKg = qtaL;
                }
            }
                 
             if (flag_modifica == false) 
                {
                    
                    if (GESTIONE_VASCHE == true)
                    {
                        
                       if (flg_gruppoVaso == false)
                       {
                           
                           
                        // The limit compares litres with giacenza: with giacenza 500, typing 600
                        // L, or a kg value that converts to more than 500 L, is refused.
                        if ((um.toLowerCase().equals("kg") && massa > 0) || um.toLowerCase().equals("l")) {
                            double fr = giacenza;
                            if (qtaL <= fr)
                            {
                               
                                // The typed number goes into qtaKg here even from the litre
                                // column; the block at the end then overwrites qtaKg with the
                                // converted value in that case.
                                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                            } else {
                                error = "La Qta inserita non può essere superiore alla Giacenza.";
                                FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                                return;
                            }
                        } else {
                            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                        }
                        
                       }
                       else
                       {
                           t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                       }
                       
                       
                    }
                  
                    
                    else
                    {
                    
                            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                    }
                    
                    
                }
                else
                {
                    
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                }
               
                
                // Stores the counterpart: litres after a kg edit, or kg, rounded up when
                // KG_ROUNDUP is set, after a litre edit.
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
     * Same flow as scaricoControlloKg, but the typed value is written as litres. From the kg
     * column with massa 1.25, typing 100 first stores 100 as litres, then the block at the end
     * overwrites it with the converted 80.0.
     */
    public void  scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>  t)throws JSONException  
    {
        
        ColumnTablePoolCompleta d = t.getRowValue();
        	
        double giacenza = d.getColumn_giacenza();
       	String nomeColonna =t.getTableColumn().getText();	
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
                if (!(sian.contains("#ERR"))) {
                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) 
                    {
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
                        qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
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
                        qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                    } else {
                        qtaKg = qtaL;
                    }

                } else {
                    qtaKg = qtaL;
                }
            }
                 
             if (flag_modifica == false) 
                {
                    
                    if (GESTIONE_VASCHE == true)
                    {
                        
                       if (flg_gruppoVaso == false)
                       {
                           
                           
                        if ((um.toLowerCase().equals("kg") && massa > 0) || um.toLowerCase().equals("l")) {
                            double fr = giacenza;
                            if (qtaL <= fr)
                            {
                        
                                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                            } else {
                                error = "La Qta inserita non può essere superiore alla Giacenza.";
                                FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                                return;
                            }
                        } else {
                            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                        }
                        
                       }
                       else
                       {
                           t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                       }
                       
                       
                    }
                  
                    
                    else
                    {
                    
                            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                    }
                    
                    
                }
                else
                {
                    
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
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
     * Litre-writing check like scaricoControlloL, but the limit is the row's residuo times 100,
     * rounded to 3 places, and group vats are not exempt: with residuo 4.5 the limit is 450, so
     * 460 L is refused with a toast.
     */
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>  t)throws JSONException    
    {
        
        ColumnTablePoolCompleta d = t.getRowValue();
        	
        double giacenza = d.getColumn_giacenza();
        String nomeColonna =t.getTableColumn().getText();	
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
                if (!(sian.contains("#ERR"))) {
                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) 
                    {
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
                        qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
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
                        qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                    } else {
                        qtaKg = qtaL;
                    }

                } else {
                    qtaKg = qtaL;
                }
            }
                 
             if (flag_modifica == false) 
                {
                    
                    if (GESTIONE_VASCHE == true)
                    {
                        
                        if ((um.toLowerCase().equals("kg") && massa > 0) || um.toLowerCase().equals("l")) {
                            double fr = FXMLDocumentController.util.MyMathRound((residuo * 100), 3);
                            if (qtaL <= fr)
                            {
                               
                                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                            } else {
                                error = "La Qta inserita non può essere superiore al Residuo.";
                                FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                                return;
                            }
                        } else {
                            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                        }
                        
                       
                    }
                   
                    
                    else
                    {
                    
                            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                    }
                    
                    
                }
                else
                {
                    
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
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
      * Kg-writing counterpart of caricoControlloL, with the same residuo-based limit and the same
      * conversions between kg and litres.
      */
     public void  caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>  t)throws JSONException   
    {
    
            
            ColumnTablePoolCompleta d = t.getRowValue();
        	
            double giacenza = d.getColumn_giacenza();
            String nomeColonna =t.getTableColumn().getText();	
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
                if (!(sian.contains("#ERR"))) {
                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) 
                    {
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
                        qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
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
                        qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                    } else {
                        qtaKg = qtaL;
                    }

                } else {
                    qtaKg = qtaL;
                }
            }
                 
             if (flag_modifica == false) 
                {
                  
                    if (GESTIONE_VASCHE == true)
                    {
                        
                        if ((um.toLowerCase().equals("kg") && massa > 0) || um.toLowerCase().equals("l")) {
                            double fr = FXMLDocumentController.util.MyMathRound((residuo * 100), 3);
                            if (qtaL <= fr)
                            {
                               
                                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                            } else {
                                error = "La Qta inserita non può essere superiore al Residuo.";
                                FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                                return;
                            }
                        } else {
                            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                        }
                        
                       
                    }
                   
                    
                    else
                    {
                    
                            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                    }
                    
                    
                }
                else
                {
                    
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
     /**
      * Shows the documents linked to the selected operation in c_movimenti_mx, one "sigla
      * serie/numero date" line each, with the date turned to day-month-year. With no selection
      * nothing happens; JSON and date errors end in an alert.
      */
     @FXML
        void btnCheckMexalDoc(ActionEvent event) {
         
            try {
            ColumnTableOperazioniDocumenti oper = table_operazioni.getSelectionModel().getSelectedItem();
            if (oper!=null)
            {
              List<String> strSQL=new ArrayList<>();
              List<String> tipoSQL=new ArrayList<>();
              List<Boolean> lastID=new ArrayList<>(); 
              
             strSQL=new ArrayList<>();tipoSQL=new ArrayList<>();lastID=new ArrayList<>();
             lastID.add(false);
            strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper="+oper.getColumn_id());tipoSQL.add("select");
            
            String strJson =FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL,strSQL,null,null,lastID,null);
            String data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
                
             if (!(data_select.contains("#ERR:")))
            {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                List<String> stringa = new ArrayList<>();
                for(int i=0; i<arrayJson.length();i++)
                {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    stringa.add(rec.getString("mx_doc_sigla")+" "+rec.getInt("mx_doc_ser")+"/"+rec.getInt("mx_doc_num")+" "+FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data"))+"\n");
                    
                }
                // List.toString wraps the items in brackets and separates them with ", "; removing
                // brackets and commas leaves one line per document, so "[A 1/2 d, B 3/4 e]"
                // becomes "A 1/2 d B 3/4 e" with the line breaks kept.
                FXMLDocumentController.util.alertWindow(Alert.AlertType.INFORMATION, "INFORMAZIONE", "Documenti collegati su Mexal", stringa.toString().replace("[", "").replace("]", "").replace(",","").trim());
            }
            else
            {
             FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);   
            }
            }
        
            }
        catch (JSONException | ParseException e)
        {
          FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",e.toString());   
        }
                    
        }
       
      // Maps the button pressed in the choice dialog to a prefixed result string.
      private static String choiceInputDialogResult(ChoiceDialog choice,ButtonType type) {

            // A null button type gives null data, which matches no branch, so the method returns
            // null.
            ButtonBar.ButtonData data = type == null ? null : type.getButtonData();

		// HELP and OK prefix the selected item with "DEBUG@" or "OK@", CANCEL_CLOSE returns a
		// fixed "#ERR@" message, and any other button returns null.
		if ((data == ButtonBar.ButtonData.HELP)) {

			return "DEBUG@"+(String) choice.getSelectedItem();
		}
		else if ((data == ButtonBar.ButtonData.OK_DONE)) {
			
                        return "OK@"+((String) choice.getSelectedItem()).toString();
		}
		else if ((data == ButtonBar.ButtonData.CANCEL_CLOSE)) {
                    
                           return "#ERR@Campo vuoto" ;
                }

		return null;
	}
}
