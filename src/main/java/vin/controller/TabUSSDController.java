/*
 * Records outgoing movements of the "USSD" kind (cod_oper VE or SR) from three editable grids:
 * quantities drawn from vessels, quantities by weight, and bottled lots. Saving runs salva, which
 * validates the form. For sigla SL only, salva also creates an external document and keeps its
 * pipe-separated descriptor in docsMX. insert_update then turns the header, every grid row and the
 * docsMX entries into one batch of SQL statements and sends it in a single "dbInteraction#@"
 * request. modifica loads a stored operation back into the form and sets flag_modifica and
 * idRowSelected, so the next save replaces that header instead of adding one; elimina removes an
 * operation after a typed confirmation. Every server call returns text that either contains
 * "#ERR:" or holds a JSON array, and each caller checks for that marker before parsing.
 */
package vin.controller;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTablePoolCompleta;
import vin.Uility.AutoCompleteComboBoxListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import vin.Class.ColumnTableOperazioniDocumenti;
import vin.Class.ProgressBAr;
import vin.Class.ProgressImportDBEsterno;
import vin.Uility.SQLutil;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;
import vin.Class.CheckBoxTableCell;
import vin.Class.ComboBoxCell;
import vin.Class.DatePickerCell;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleKg;
import vin.Class.EditingCellDoubleLottoVE;
import vin.Class.EditingCellDoubleVascaVE;
import vin.Class.EditingCellIntDocumenti;
import vin.Class.EditingCellStringDocumenti;
import vin.Class.EditingCellStringDouble;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import vin.Class.IdoneitaImbSfuso;

public class TabUSSDController implements Initializable {

    /**
     * Raw ComboBox holding the CodiceDescrizione items from setListaComboboxSiglaVE. The listener
     * added in initialize disables and fills the number and series fields for SL and MVV, and
     * salva reads the selected code to choose its validation rules.
     */
    @FXML
    public ComboBox cmbx_sigla_ve;
    @FXML
    public TextField editText_serie_ve;
    @FXML
    public TextField editText_numero_ve;
    @FXML
    public DatePicker dtp_data_ve;
    /**
     * Its text holds the stored send id (invio_sian_id) as a plain integer, or "0" when there is
     * none, because insert_update runs Integer.parseInt on it. Its checked state decides how that
     * id and its date are rewritten on save.
     */
    @FXML
    public CheckBox check_idSian_ve;
    /**
     * Items come from setListaComboboxEsoneroDerogaVE with a leading null entry, so selectFirst in
     * modifica leaves the field blank. salva stores the selected code, or an empty string when
     * nothing is chosen.
     */
    @FXML
    public ComboBox cmbx_esoneroderoga_ve;
    /**
     * Filled by setComboboxAutoCompleteFornitori and read back in salva through
     * AutoCompleteComboBoxListener.getComboBoxValue. Only the code is taken from the selection;
     * the customer details are fetched again from the server at save time.
     */
    @FXML
    public ComboBox cmbx_codicesoggetto_ussd;
    @FXML
    public TextField editText_numerodocgiust_ussd;
    @FXML
    public DatePicker dtp_docgiustificativo_ussd;
    @FXML
    public TextArea note_ussd;
    /**
     * Descriptors of the external documents created during the current salva. Each is a
     * "|"-separated string whose fields 0 to 6 are read as sigla, serie, numero, an 8-digit
     * yyyyMMdd date, a type code, causale and magazzino. It is null until the first save and
     * replaced by a new list at each save, so insert_update, which reads its size, must only run
     * after salva has assigned it.
     */
    List<String> docsMX = null;
    /**
     * Id of the c_operazioni row being edited, or -1 for a new operation. btnModificaOperazione
     * and modifica set it; it is passed to SLCLCreate and, as id_oper, to insert_update; resetta
     * puts it back to -1.
     */
    public int idRowSelected = -1;

    /**
     * Rows of the vessel grid: salva validates and sends them, and modifica fills them from stored
     * movements. Each row's column_id carries the vessel id that insert_update writes to
     * gen_vasi_vinari_mov.
     */
    public ObservableList<ColumnTablePoolCompleta> lista_vasca_ve = FXCollections.observableArrayList();
    /**
     * Rows of the bottled-lot grid. Each carries a lot code and a package count (column_nconfez),
     * from which insert_update derives litres and kilograms.
     */
    public ObservableList<ColumnTablePoolCompleta> lista_lotto_ve = FXCollections.observableArrayList();
    /**
     * Rows of the weight grid; insert_update writes a movement for a row only when the product's
     * unit is kg or g.
     */
    public ObservableList<ColumnTablePoolCompleta> lista_kg_ve = FXCollections.observableArrayList();
    /**
     * True only after modifica has loaded a stored operation. It makes salva ask about a changed
     * date and makes insert_update start the batch with a DELETE of the old header; resetta sets
     * it back to false.
     */
    public boolean flag_modifica = false;
    /**
     * Set to true in salva only when the user types PROCEDI in the date-change dialog.
     * insert_update then clears the send id and date of the saved header instead of keeping them.
     */
    boolean controlIfChangeDate = false;

    /**
     * Validates the form, creates the Mexal document for the "SL" sigla and stores the record.
     */
    public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {
        // Cleared at the start of every save, so a confirmation given in an earlier save cannot
        // zero the send id of this one.
        controlIfChangeDate = false;
        List<String> sianList = new ArrayList<>();
        List<String> tankList = new ArrayList<>();
        List<String> prodList = new ArrayList<>();
        List<String> refList = new ArrayList<>();
        // The parameter map must contain these three keys, because toString on a missing entry
        // throws a NullPointerException before any validation runs.
        HashMap lis = FXMLDocumentController.util.getParameters();
        String mexalCollegamento = lis.get("MEXAL_COLLEGAMENTO").toString();
        String mexalCollegamentoConf = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String mexalProduzione = lis.get("MEXAL_PRODUZIONE").toString();
        String mx_doc_rag_soc = "";
        String mx_doc_indirizzo = "";
        String mx_doc_localita = "";
        String mx_doc_cap = "";
        String mx_doc_provincia = "";
        String mx_doc_piva = "";
        String mx_doc_codfiscale = "";
        String mx_doc_persgiu = "";
        // Error messages are stored from index 0 onward, with count pointing at the next free
        // slot. At most nine checks below can add a message, so twenty slots are never exceeded.
        String[] campi_vuoti = new String[20];
        int count = 0;
        int[] mx_doc_num_dbp = null;
        String data_oper = "";
        // LocalDate.toString gives the ISO yyyy-MM-dd text stored as data_oper. An empty date
        // picker leaves it blank, which triggers the first validation message.
        LocalDate enddtp = dtp_data_ve.getValue();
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
        // When this returns null, all mx_doc_* customer fields stay empty strings and are saved
        // that way.
        CodiceDescrizione er = AutoCompleteComboBoxListener.getComboBoxValue(cmbx_codicesoggetto_ussd);
        if (er != null) {
            codicli = er.getCodice();
            mx_doc_clifor = codicli;
            if (!mx_doc_clifor.equals("")) {
                JSONObject rec;
                List list = new ArrayList<>();
                // The server is searched by customer code. If several records come back, the loop
                // below overwrites the fields each time, so the last record wins. An "#ERR:"
                // answer leaves every field blank without an alert.
                String ar = FXMLDocumentController.util.searchCliForDB(mx_doc_clifor, "");
                if (!ar.contains("#ERR:")) {
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(ar);
                    for (int k = 0; k < arrayJson.length(); k++) {
                        list.clear();
                        rec = arrayJson.getJSONObject(k);
                        String persona_giuridica = "";
                        // pers_fisica is inverted into the legal-person flag: "S" gives "N", and
                        // any other value, blank included, gives "S".
                        if (rec.getString("pers_fisica").equals("S")) {
                            persona_giuridica = "N";
                        } else {
                            persona_giuridica = "S";
                        }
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
                        // cod_pag is read as an integer and turned into text, so a non-numeric
                        // value in the record throws a JSONException out of salva.
                        mx_cod_pag = rec.getInt("cod_pag") + "";
                        mx_web = rec.getString("web").trim();
                        mx_email = rec.getString("email").trim();
                        mx_fax = rec.getString("fax").trim();
                        mx_telefono = rec.getString("telefono").trim();
                    }
                }
            }
        }

        String nota = note_ussd.getText().trim();
        String data_docgiust = "";
        // The justification date is optional here; it becomes required only for sigla MVV further
        // down.
        if (dtp_docgiustificativo_ussd != null) {
            LocalDate enddtwp = dtp_docgiustificativo_ussd.getValue();
            if (enddtwp != null) {
                data_docgiust = enddtwp.toString();
            }
        }
        String num_docgiust = editText_numerodocgiust_ussd.getText().trim();
        // The cast assumes the sigla combo holds CodiceDescrizione items. No selection leaves
        // sigla empty, which is reported as a missing field.
        CodiceDescrizione cd = (CodiceDescrizione) cmbx_sigla_ve.getSelectionModel().getSelectedItem();
        String sigla = "";
        if (cd != null) {
            sigla = cd.getCodice();
        }
        // No selection gives an empty exemption code, which is saved as is; this field is never
        // validated.
        CodiceDescrizione cde = (CodiceDescrizione) cmbx_esoneroderoga_ve.getSelectionModel().getSelectedItem();
        String codice_esoneroderoga = "";
        if (cde != null) {
            codice_esoneroderoga = cde.getCodice();
        }
        String serie = editText_serie_ve.getText().trim();
        String numero = editText_numero_ve.getText().trim();
        // VALIDAZIONE
        if (data_oper.equals("")) {
            // Validation gathers every failing check into campi_vuoti instead of stopping at the
            // first, so one alert lists all problems together.
            campi_vuoti[count] = "(DataOperazione) Campo obbligatorio";
            count++;
        }
        //VALIDAZIONE
        if (sigla.equals("")) {
            campi_vuoti[count] = "(Sigla) Campo obbligatorio";
            count++;
        }
        //VALIDAZIONE
        if (sigla.equals("MVV")) {
            // MVV documents need the justification date and number instead of number and series.
            // The sigla listener has already set those two fields to "0" and disabled them.
            if (data_docgiust.equals("")) {
                campi_vuoti[count] = "(Data Doc.Giustificativo) Campo obbligatorio";
                count++;
            }
            if (num_docgiust.equals("")) {
                campi_vuoti[count] = "(Num. Doc.Giustificativo) Campo obbligatorio";
                count++;
            }
        } else if (sigla.equals("SL") || sigla.equals("BD") || sigla.equals("DL")) {
            String h = "";
            // For SL, BD and DL a blank number becomes "0" and the series is not required. For SL
            // both are later replaced by the values of the created external document, when one is
            // created.
            if (numero.equals("")) {
                numero = "0";
            }
        } else {
            // Every other sigla needs both number and series typed by hand, since no external
            // document is created for them.
            if (numero.equals("")) {
                campi_vuoti[count] = "(Numero) Campo obbligatorio";
                count++;
            }
            if (serie.equals("")) {
                campi_vuoti[count] = "(Serie) Campo obbligatorio";
                count++;
            }
        }

        //VALIDAZIONE
        if (lista_lotto_ve.size() == 0 && lista_vasca_ve.size() == 0 && lista_kg_ve.size() == 0) {
            // This check fails only when all three grids are empty; one row in any grid is enough.
            campi_vuoti[count] = "(Prodotti) Inserire almeno una riga nel documento";
            count++;
        }

        //VALIDAZIONE
        if (lista_kg_ve.size() > 0) {
            double qta = 0;
            for (int i = 0; i < lista_kg_ve.size(); i++) {
                qta = lista_kg_ve.get(i).getColumn_qtaKg();
            }
            if (qta == 0) {
                campi_vuoti[count] = "(Prodotti Kg) Inserire almeno una qta per prodotto";
                count++;
            }
        }
        //VALIDAZIONE
        if (lista_vasca_ve.size() > 0) {
            // Vessel quantities are summed over every row and only the total is tested. Rows of 0
            // and 120 kg pass with a total of 120, while all-zero rows are rejected.
            double litri = 0;
            double qta = 0;
            for (int i = 0; i < lista_vasca_ve.size(); i++) {
                litri += lista_vasca_ve.get(i).getColumn_qtaL();
                qta += lista_vasca_ve.get(i).getColumn_qtaKg();
            }
            if (qta == 0) {
                campi_vuoti[count] = "(Prodotti Sfusi) Inserire almeno una qta per prodotto";
                count++;
            }
        }

        //VALIDAZIONE
        if (lista_lotto_ve.size() > 0) {
            double qta = 0;
            for (int i = 0; i < lista_lotto_ve.size(); i++) {
                qta = lista_lotto_ve.get(i).getColumn_nconfez();
            }
            if (qta == 0) {
                campi_vuoti[count] = "(Prodotti Imbottigliati) Inserire almeno una qta per prodotto";
                count++;
            }
        }

        //VALIDAZIONE
        String magazzino = FXMLDocumentController.GLOBAL_MAGAZZINO;
        // GLOBAL_MAGAZZINO serves both as the warehouse code written by insert_update and as a
        // carrier of an error text. When it contains "#ERR", that text is shown as a validation
        // message.
        if (magazzino.contains("#ERR")) {
            campi_vuoti[count] = magazzino;
            count++;
        }

        // on edit, a changed date needs confirmation before the progressive is lost
        if (flag_modifica) {
            // The dialog appears only when the send checkbox is unchecked and checkIFSameDate
            // reports that the stored date for idRowSelected differs from data_oper.
            boolean trap = check_idSian_ve.isSelected();
            boolean dater = FXMLDocumentController.util.checkIFSameDate(idRowSelected, data_oper);
            if (trap == false && dater == false) {
                TextInputDialog dialogim = new TextInputDialog("");
                dialogim.setTitle("SICUREZZA");
                dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                dialogim.setContentText("Password (PROCEDI):");
                Optional<String> resultim = dialogim.showAndWait();
                // Cancelling, or typing anything other than PROCEDI, does not stop the save. It
                // only leaves controlIfChangeDate false, so the send id is kept.
                if (resultim.isPresent() && resultim.get().trim().trim().equals("PROCEDI")) {
                    controlIfChangeDate = true;
                }
            }

        }

        // Messages fill campi_vuoti from index 0, so a non-null first slot means at least one
        // check failed.
        if (campi_vuoti[0] != null) {
            // si presentano errori
            StringBuilder builder = new StringBuilder();
            // Null slots after the last message are skipped, and each message ends with CRLF so
            // the alert shows one per line.
            for (String s : campi_vuoti) {
                if (s != null) {
                    builder.append(s + "\r\n");
                }
            }
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
        } else {
            String ret = "";
            String resulT = "";
            // A new list per save means the rollback loop and the record loop below only see
            // documents created by this call.
            docsMX = new ArrayList();
            // Only sigla SL creates an external document. For every other sigla docsMX stays
            // empty, and the typed series and number reach insert_update unchanged.
            if (sigla.equals("SL")) {
                List<String> prodotto = new ArrayList();
                List<Double> qta = new ArrayList();
                List<String> lotto = new ArrayList();
                List<Double> lotto_qta = new ArrayList();
                prodotto.clear();
                qta.clear();
                lotto.clear();
                lotto_qta.clear();
                // The four lists are parallel: index i of prodotto, qta, lotto and lotto_qta
                // describes the same line, so every branch must add to all four. Rows whose
                // external product code is blank are left out of the document but are still stored
                // by insert_update.
                if (lista_kg_ve.size() > 0) {
                    for (int i = 0; i < lista_kg_ve.size(); i++) {
                        // Weight rows send the internal product code with their kg quantity and no
                        // lot, meaning an empty code and a zero lot quantity.
                        if (!lista_kg_ve.get(i).getColumn_prodottoMexal().equals("")) {
                            prodotto.add(lista_kg_ve.get(i).getColumn_prodotto());
                            String f = lista_kg_ve.get(i).getColumn_qtaKg() + "";
                            qta.add(Double.parseDouble(f));
                            lotto.add("");
                            lotto_qta.add(0.0);
                        }
                    }
                }
                if (lista_vasca_ve.size() > 0) {
                    for (int i = 0; i < lista_vasca_ve.size(); i++) {
                        if (!lista_vasca_ve.get(i).getColumn_prodottoMexal().equals("")) {
                            String sian1 = FXMLDocumentController.ricerca.getSianAnaProdotto(lista_vasca_ve.get(i).getColumn_prodotto());
                            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(lista_vasca_ve.get(i).
                                    getColumn_prodotto());
                            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                            JSONObject obj;
                            double massa_volumica = 0;
                            if (!sian1.contains("#ERR")) {
                                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian1);
                                for (int o = 0; o < ar.length(); o++) {
                                    obj = ar.getJSONObject(o);
                                    massa_volumica = obj.getDouble("sian_massa_volumica");
                                }
                            }
                            // Vessel rows send the internal product code and their kg quantity,
                            // not the litres.
                            prodotto.add(lista_vasca_ve.get(i).getColumn_prodotto());
                            qta.add(lista_vasca_ve.get(i).getColumn_qtaKg());
                            lotto.add("");
                            lotto_qta.add(0.0);
                        }
                    }
                }
                if (lista_lotto_ve.size() > 0) {
                    for (int i = 0; i < lista_lotto_ve.size(); i++) {
                        if (!lista_lotto_ve.get(i).getColumn_prodottoMexal().equals("")) {
                            // Lot rows send their external product code prefixed with "#@". The
                            // package count serves both as the line quantity and as the lot
                            // quantity.
                            prodotto.add("#@" + lista_lotto_ve.get(i).getColumn_prodottoMexal());
                            String f = lista_lotto_ve.get(i).getColumn_nconfez() + "";
                            qta.add(Double.parseDouble(f));
                            lotto.add(lista_lotto_ve.get(i).getColumn_lotto() + "");
                            lotto_qta.add(Double.parseDouble(f));
                        }
                    }
                }
                if (prodotto.size() > 0) {
                    // SLCLCreate is skipped when every row was filtered out, which leaves docsMX
                    // empty. Its return value is either a descriptor in the docsMX format or a
                    // text containing "#ERR".
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_oper, qta, prodotto, "SL", "SCAR",
                            "USSD", lotto, lotto_qta, idRowSelected);

                    if (ret.contains("#ERR")) {
                        // roll back the Mexal documents already created
                        for (int i = 0; i < docsMX.size(); i++) {
                            String[] si = new String[1];
                            int[] se = new int[1];
                            int[] nu = new int[1];
                            String[] da = new String[1];
                            String[] cl = new String[1];
                            // Each descriptor is split on "|". Series and number go through Double
                            // and floor, so text such as "1.0" becomes 1, and the yyyyMMdd date is
                            // cut into yyyy-MM-dd for deleteDocMexal.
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
                        // A message containing "Documento" gets an extra hint to close the
                        // document left open. Both branches return, so nothing is written to the
                        // database after a failed creation.
                        if (ret.contains("Documento")) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                            return;
                        } else {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                            return;
                        }
                    }
                    // The descriptor is kept so insert_update can write a link row for it, and can
                    // delete the document again if the database batch fails.
                    docsMX.add(ret);
                }
            }

            // sigla, serie and numero are taken from the created Mexal documents
            for (int i = 0; i < docsMX.size(); i++) {
                // For each created document the header takes that document's sigla, series and
                // number, so with one SL document the typed series is replaced; with several, the
                // last one wins. Fields 5 and 6 are parsed too, so a descriptor with fewer than
                // seven fields throws here.
                String[] a = docsMX.get(i).trim().split("\\|");
                String siglae = a[0].trim();
                int seriee = (int) Math.floor(Double.parseDouble(a[1].toString().trim()));
                int numeroe = (int) Math.floor(Double.parseDouble(a[2].toString().trim()));
                int causale = (int) Math.floor(Double.parseDouble(a[5].toString().trim()));
                int magazzinoe = (int) Math.floor(Double.parseDouble(a[6].toString().trim()));
                String anno = a[3].toString().trim().substring(0, 4);
                String mese = a[3].toString().trim().substring(4, 6);
                String gg = a[3].toString().trim().substring(6, 8);
                String datae = anno + "-" + mese + "-" + gg;
                String codicie = a[4].toString().trim();
                numero = numeroe + "";
                sigla = siglae;
                serie = seriee + "";
            }

            // idRowSelected goes in as id_oper, which insert_update deletes first when
            // flag_modifica is set. localita and provincia are passed but not written by
            // insert_update.
            insert_update(data_oper, sigla, serie, numero, idRowSelected, codice_esoneroderoga, data_docgiust, num_docgiust, nota,
                    mx_doc_rag_soc, mx_doc_indirizzo, mx_doc_localita, mx_doc_cap, mx_doc_provincia, mx_doc_codfiscale, mx_doc_piva, mx_doc_persgiu,
                    mx_doc_clifor, mx_cod_istat_prov_comune, mx_doc_iso, mx_doc_cliforTipo);
        }
    }

    /**
     * Shown together with check_idSian_ve only when the loaded operation has a send id greater
     * than zero.
     */
    @FXML
    public Label label_Sian_ve;
    /**
     * Id carried over from the loaded record, with Integer.MAX_VALUE standing for none. modifica
     * sets it, resetta puts it back, and insert_update writes it as the last header value.
     */
    int mx_id = Integer.MAX_VALUE;
    /*------LISTA COMBOBOX DEROGA--------*/
    public ObservableList<CodiceDescrizione> lista_cmbx_esoneroderoga_ve = FXCollections.observableArrayList();
    /*------LISTA COMBOBOX SIGLA------*/
    public ObservableList<CodiceDescrizione> lista_cmbx_sigla_ve = FXCollections.observableArrayList();
    /*------TENORE DI ZUCCHERI COMBOBOX--------*/
    public ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();
    //----LISTA OPERAZIONI----
    public ObservableList<ColumnTableOperazioniDocumenti> lista_operazioni = FXCollections.observableArrayList();

    /**
     * Lists the operations loaded by refreshLista or by the search dialog; its selected row drives
     * edit and delete.
     */
    @FXML
    public TableView<ColumnTableOperazioniDocumenti> table_operazioni;
    @FXML
    public TableView<ColumnTablePoolCompleta> table_vasca_ve;
    @FXML
    public TableView<ColumnTablePoolCompleta> table_kg_ve;
    @FXML
    public TableView<ColumnTablePoolCompleta> table_lotto_ve;

    //TENORE DI ZUCCHERI
    private void riempiListaTenore() {
        // Fills lista_tenorezucchero, which the sugar-content cell factories and modifica share.
        // The leading null makes "no value" the first choice.
        try {
            lista_tenorezucchero.clear();
            lista_tenorezucchero.add(null);
            List<String> tipoSQL = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
            lastID.add(false);
            tipoSQL.add("select");
            // The request is a JSON string built by makeStringJsonDB and sent with the
            // "dbInteraction#@" prefix. The reply is either a JSON array text or contains "#ERR:".
            strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_tenore_zuccheri ");
            String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        // Each row becomes a code-and-description pair. A malformed row shows an
                        // alert and stops loading, leaving the rows read so far in the list.
                        lista_tenorezucchero.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
                    } catch (JSONException ex) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        return;
                    }
                }
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }
        } catch (Exception e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }
    }

    /*------RICERCA/STAMPA OPERAZIONE------*/
    @FXML
    private void btnRicercaOperazione(ActionEvent event) throws IOException, JSONException {
        // The search window is modal and showAndWait blocks until it closes, so
        // controller.getResult is read only after the user is done.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
        Stage stage = new Stage();
        stage.setMaximized(false);
        stage.setTitle("Ricerca");
        stage.setScene(new Scene((Pane) loader.load()));
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/search.png")));
        RicercaStampaOperazioneController controller = loader.<RicercaStampaOperazioneController>getController();
        // "USSD" tells the search dialog which kind of operation to look for.
        String oper = "USSD";
        controller.setOperazione(oper);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.showAndWait();
        String resultJSON = controller.getResult();
        List<Object> recOperazione = new ArrayList<>();
        List<Object> recOperazioneEntrate = new ArrayList<>();
        List<Object> recOperazioneUscite = new ArrayList<>();
        // An empty result, for example from a closed window, resets the form while the table keeps
        // its current rows.
        if (resultJSON.equals("")) {
            resetta();
        } else {
            String r = "";
            // Results replace the table contents. These records use the keys sigla, serie, numero
            // and progressivo, while refreshLista reads the mx_doc_* columns and invio_sian_id.
            if (!resultJSON.startsWith("#ERR:")) {
                lista_operazioni.clear();
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
                for (int i = 0; i < arrayJson.length(); i++) {
                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        // Dates arrive as year-month-day and are shown as day-month-year. A parse
                        // failure stops the loop with an alert, and the table keeps the rows added
                        // so far.
                        String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                        lista_operazioni.add(new ColumnTableOperazioniDocumenti(false, rec.getInt("id"), currentDate, rec.getString("cod_oper"), rec.getString("sigla"), rec.getInt("serie"), rec.getInt("numero"), rec.getInt("progressivo")));
                    } catch (JSONException | ParseException ex) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        return;
                    }
                }
                table_operazioni.setItems(lista_operazioni);
            } else {
                // The error marker is stripped so that only the server text is shown.
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));
            }
        }
    }

    /**
     * Only the checked exceptions listed here become alerts. A runtime exception from salva, such
     * as a number-format failure on a descriptor, is not caught.
     */
    @FXML
    private void btnSalvaOperazione() {
        try {
            salva();
        } catch (JSONException | IOException | URISyntaxException | ParseException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    @FXML
    private void btnResettaOperazione() {
        try {
            // resetta returns the form to new-operation mode, and refreshLista reloads the table
            // from the server.
            resetta();
            refreshLista();
        } catch (JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    @FXML
    private void btnEliminaOperazione() {
        try {
            ColumnTableOperazioniDocumenti idriga = table_operazioni.getSelectionModel().getSelectedItem();
            if (idriga != null) {
                // elimina asks for its own confirmation. resetta and refreshLista run after it
                // returns, whether or not anything was deleted.
                elimina(idriga.getColumn_id());
                resetta();
                refreshLista();
            }
        } catch (JSONException | IOException | URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    @FXML
    private void btnModificaOperazione() {
        try {
            ColumnTableOperazioniDocumenti idriga = table_operazioni.getSelectionModel().getSelectedItem();
            if (idriga != null) {
                // resetta sets idRowSelected to -1, so the id must be assigned after it; modifica
                // repeats both steps itself.
                resetta();
                idRowSelected = idriga.getColumn_id();
                modifica(idRowSelected);
            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    @FXML
    private void btnImport() throws IOException, JSONException {
        Stage st = new Stage();
        ProgressBAr pb = new ProgressBAr();
        // The import window is started on a new Stage without waiting; this controller reads
        // nothing back from it.
        pb.start(st);
    }

    @FXML
    private void btnImportDBEsterno() throws IOException, JSONException {
        Stage st = new Stage();
        ProgressImportDBEsterno pb = new ProgressImportDBEsterno();
        pb.start(st);
    }

    /**
     * Fills the exemption combo. The null entry is added after the request but before any parsed
     * row, so it is always first. The items are attached to the combo only when the request
     * succeeds.
     */
    public void setListaComboboxEsoneroDerogaVE() throws JSONException {

        lista_cmbx_esoneroderoga_ve.clear();
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_causale_obbligo_deroga ");
        // The query has no filter on company keys, so every code in sian_t_causale_obbligo_deroga
        // is listed.
        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        //esegue la richiesta al server che inoltra il servizio e ritorna il risultato
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        lista_cmbx_esoneroderoga_ve.add(null);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_cmbx_esoneroderoga_ve.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }
            }
            cmbx_esoneroderoga_ve.setItems(lista_cmbx_esoneroderoga_ve);
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

    /**
     * Rebuilds the ten fixed sigla choices, on which three sets of rules depend. The listener in
     * initialize handles SL and MVV, and the validation in salva handles MVV and then SL, BD and
     * DL. In insert_update and elimina, SL, BD, DL, BS and RF become cod_oper VE and all others
     * SR, so FT becomes SR while BS becomes VE.
     */
    public void setListaComboboxSiglaVE() throws JSONException {

        lista_cmbx_sigla_ve.clear();
        lista_cmbx_sigla_ve.add(new CodiceDescrizione("SL", "- Scarico lavorazione"));
        lista_cmbx_sigla_ve.add(new CodiceDescrizione("FT", "- Fattura"));
        lista_cmbx_sigla_ve.add(new CodiceDescrizione("BC", "- Documento di trasporto(DDT)"));
        lista_cmbx_sigla_ve.add(new CodiceDescrizione("CO", "- Corrispettivo"));
        lista_cmbx_sigla_ve.add(new CodiceDescrizione("RI", "- Ricevuta Fiscale"));
        lista_cmbx_sigla_ve.add(new CodiceDescrizione("BD", "- Bolla deposito"));
        lista_cmbx_sigla_ve.add(new CodiceDescrizione("DL", "- Deposito lavorazione"));
        lista_cmbx_sigla_ve.add(new CodiceDescrizione("RF", "- Reso Fornitore"));
        lista_cmbx_sigla_ve.add(new CodiceDescrizione("BS", "- Bolla scarico"));
        lista_cmbx_sigla_ve.add(new CodiceDescrizione("MVV", "- Documento Acc.Vitivinicolo"));
        cmbx_sigla_ve.setItems(lista_cmbx_sigla_ve);

    }

    /**
     * Puts the form back into new-operation mode; every save, delete and load path calls it. It
     * does not touch docsMX or controlIfChangeDate, which salva resets itself.
     */
    public void resetta() throws JSONException {
        // Selections are cleared before the lists are rebuilt. Clearing sends a null value to the
        // sigla listener, which ignores it, so the number and series fields keep their last
        // enabled state.
        cmbx_esoneroderoga_ve.getSelectionModel().clearSelection();
        cmbx_sigla_ve.getSelectionModel().clearSelection();
        // The sigla list is rebuilt from constants, but the exemption list is reloaded from the
        // server on every reset.
        setListaComboboxSiglaVE();
        setListaComboboxEsoneroDerogaVE();
        dtp_docgiustificativo_ussd.setValue(null);
        cmbx_codicesoggetto_ussd.getEditor().setEditable(true);
        cmbx_codicesoggetto_ussd.getEditor().setText("");
        cmbx_codicesoggetto_ussd.getSelectionModel().clearSelection();
        editText_numerodocgiust_ussd.setText("");
        note_ussd.setText("");
        editText_serie_ve.setText("");
        editText_numero_ve.setText("");
        check_idSian_ve.setVisible(false);
        label_Sian_ve.setVisible(false);
        // The text must stay a number because insert_update parses it; "0" means no send id.
        check_idSian_ve.setText("0");
        check_idSian_ve.setSelected(false);
        // New operations default to today's date.
        dtp_data_ve.setValue(LocalDate.now());
        lista_vasca_ve.clear();
        lista_lotto_ve.clear();
        lista_kg_ve.clear();
        // These assignments mark the form as new: no carried-over id, no row being edited, and no
        // edit mode.
        mx_id = Integer.MAX_VALUE;
        idRowSelected = -1;
        table_operazioni.getSelectionModel().clearSelection();
        flag_modifica = false;
        table_kg_ve.refresh();
        table_lotto_ve.refresh();
        table_vasca_ve.refresh();
    }

    /**
     * Counts the gen_tipo_vino_ana_mx links of a product code for the current company keys and
     * returns the count as text, for example "0" when there are none. A server or JSON failure
     * returns text starting with "#ERR:".
     */
    private String checkArtMexal(String codiceTipoVino) throws JSONException {
        String ret = "";
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String data_select = "";
        // apici raddoppiati per non spezzare la stringa SQL
        String codiceSql = codiceTipoVino == null ? null : codiceTipoVino.replace("'", "''");
        tipoSQL.add("select");
        // The inner SELECT resolves the product id from its code and the GLOBAL_* keys; the code
        // is quoted after its apostrophes are doubled.
        strSQL.add("SELECT COUNT(id) AS count FROM gen_tipo_vino_ana_mx WHERE id_tipo_vino_ana=(SELECT id FROM gen_tipo_vino_ana WHERE codice='" + codiceSql + "' AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "')");
        lastID.add(false);
        String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, lenghtBidimensionalArray);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    // With a single count row, the last assignment is the result; an empty reply
                    // leaves ret as an empty string.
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
     * Send id and operation code of the record being deleted, read by elimina. Being fields, they
     * keep the values of the last delete until the next one resets them.
     */
    int id_sian_deri = 0;
    String cod_oper_de = "";
    /**
     * Shared builder. After each insert_* call, the code copies its output lists (strSQL,
     * tipoinsSQL, lengthSQL, lastID, tipovaloreSQL, valoreSQL) into the batch being built, always
     * before the next insert_* call.
     */
    SQLutil sqlUtil = new SQLutil();

    /**
     * Deletes one c_operazioni row by id after the user types PROCEDI. For sigla SL with the link
     * enabled, it can also delete the linked external document. When the record carries a send id,
     * the same batch inserts a new header rebuilt from the deleted one. Reads run as separate
     * requests; only the final DELETE and the optional INSERT travel together.
     */
    public void elimina(int id_delete) throws JSONException, IOException, FileNotFoundException, URISyntaxException {

        id_sian_deri = 0;
        cod_oper_de = "";
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();

        String jsonRequest = "";
        String data_select = "";

        String[][] tipo_ins = (String[][]) null;
        String[][] valore = (String[][]) null;

        String strJson = "";

        // The typed word must be exactly PROCEDI after trimming. Anything else, or closing the
        // dialog, leaves the record untouched.
        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");

        // Traditional way to get the response value.
        Optional<String> resultim = dialogim.showAndWait();
        if (resultim.isPresent()) {
            if (resultim.get().trim().equals("PROCEDI")) {
                List<String> strSQL_mexal = new ArrayList<>();
                List<String> tipoSQL_mexal = new ArrayList<>();
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);
                //verifica tipo documento
                String sigla = "";
                // The id is an int, so it is concatenated into the query as a number.
                strSQL.add("SELECT mx_doc_sigla FROM c_operazioni WHERE id=" + id_delete);
                tipoSQL.add("select");
                strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (data_select.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    return;
                } else {
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    for (int x = 0; x < arrayJson.length(); x++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(x);
                            // With no row returned, sigla stays empty and the external-document
                            // step below is skipped.
                            sigla = rec.getString("mx_doc_sigla");
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }
                    }
                }

                // Only SL records can have a linked external document, so the second confirmation
                // appears only for them.
                if (sigla.equals("SL")) {
                    HashMap parameters = FXMLDocumentController.util.getParameters();
                    String collegamento_mexal = parameters.get("MEXAL_COLLEGAMENTO").toString();
                    String collegamento_mexal_prodotto_conf = parameters.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
                    // Boolean.parseBoolean is true only for "true" in any letter case, so any
                    // other parameter value skips deleting the external document.
                    if (Boolean.parseBoolean(collegamento_mexal)) {
                        dialogim = new TextInputDialog("");
                        dialogim.setTitle("SICUREZZA");
                        dialogim.setHeaderText("Cancellare anche il documento di Mexal collegato ?");
                        dialogim.setContentText("Password (PROCEDI):");
                        resultim = dialogim.showAndWait();
                        if (resultim.isPresent()) {
                            if (resultim.get().toString().trim().equals("PROCEDI")) {
                                strSQL = new ArrayList<>();
                                tipoSQL = new ArrayList<>();
                                lastID = new ArrayList<>();

                                lastID.add(false);
                                // Reads the fields deleteDocMexal needs to find the document; they
                                // come back as parallel arrays, one slot per row.
                                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,data_oper,mx_doc_clifor FROM c_operazioni WHERE id=" + id_delete);
                                tipoSQL.add("select");
                                strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, null);
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                                if (data_select.contains("#ERR:")) {
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                                    return;
                                } else {
                                    // An empty result "[]" means no matching record, so nothing is
                                    // sent to deleteDocMexal.
                                    if (!data_select.equals("[]")) {
                                        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                        int[] mx_num = new int[arrayJson.length()];
                                        String[] mx_data = new String[arrayJson.length()];
                                        String[] mx_cod_cli = new String[arrayJson.length()];
                                        String[] mx_sigla = new String[arrayJson.length()];
                                        int[] mx_ser = new int[arrayJson.length()];
                                        int[] mx_mag = new int[arrayJson.length()];
                                        for (int x = 0; x < arrayJson.length(); x++) {
                                            try {
                                                JSONObject rec = arrayJson.getJSONObject(x);
                                                mx_sigla[x] = rec.getString("mx_doc_sigla");
                                                // The hyphens are removed so the date reaches
                                                // deleteDocMexal as yyyyMMdd.
                                                mx_data[x] = rec.getString("data_oper").replace("-", "");
                                                mx_mag[x] = rec.getInt("mx_doc_magazzino");
                                                mx_num[x] = rec.getInt("mx_doc_num");
                                                mx_ser[x] = rec.getInt("mx_doc_ser");
                                                mx_cod_cli[x] = rec.getString("mx_doc_clifor");

                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                return;
                                            }
                                        }

                                        //cancello anche il documento di Mexal associato
                                        String err = FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla, mx_ser, mx_num, mx_data, mx_cod_cli);
                                        // "#OK:", or a "document not found" text in any letter
                                        // case, counts as success. Any other answer is only a
                                        // warning, and the database delete still goes ahead.
                                        if (!err.contains("#OK:") && !err.toUpperCase().contains("DOCUMENTO NON TROVATO")) {
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING, "ATTENZIONE", "", err);
                                        }
                                    }
                                }

                            }
                        }
                    }
                }

                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();

                lastID.add(false);
                // The send id read here decides whether the final batch also re-inserts a header;
                // an id of zero means a plain delete.
                strSQL.add("SELECT invio_sian_id,cod_oper FROM c_operazioni WHERE id=" + id_delete);
                tipoSQL.add("select");
                strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (data_select.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    return;
                } else {
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    for (int x = 0; x < arrayJson.length(); x++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(x);
                            id_sian_deri = rec.getInt("invio_sian_id");
                            cod_oper_de = rec.getString("cod_oper");

                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }
                    }
                }

                int id_mov_ = 0;

                //VERIFICO SE ESISTE UN MOVIMENTO COLLEGATO A QUESTA ENTRATA
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();

                lastID.add(false);
                strSQL.add("SELECT id FROM c_movimenti WHERE id_oper=" + id_delete);
                tipoSQL.add("select");
                strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (data_select.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    return;
                } else {
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    for (int x = 0; x < arrayJson.length(); x++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(x);
                            id_mov_ = rec.getInt("id");
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }
                    }
                }

                // These locals collect the header columns so the optional re-insert below can copy
                // them into a new row.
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

                // Declared locally, so it hides the field of the same name; the field set by
                // modifica is neither read nor changed here.
                int mx_id = Integer.MAX_VALUE; //id movimento Primanota Mexal
                String data_oper = "";

                lastID.add(false);
                tipoSQL.add("select");
                strSQL.add("SELECT mx_id,IF(mx_doc_data='0000-00-00',null,mx_doc_data) AS mx_doc_data,data_oper,IF(ISNULL(cali),0,cali) AS cali,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_magazzino,mx_doc_clifor,mx_doc_cli_nome,mx_doc_cli_ragsoc,mx_doc_cli_indirizzo,mx_doc_cli_cap,mx_doc_cli_cod_istat,mx_doc_cli_cognome,mx_doc_cli_cod_iso,mx_doc_cli_cod_fiscale,mx_doc_cli_piva,mx_doc_cli_pers_giuridica,mx_doc_cli_note,mx_doc_cli_tipo,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data,invio_sian_id FROM c_operazioni WHERE id=" + id_delete);

                jsonRequest = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + jsonRequest);
                if (data_select.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    return;
                } else {

                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    for (int x = 0; x < arrayJson.length(); x++) {
                        JSONObject rec = arrayJson.getJSONObject(x);
                        // A null mx_id arrives as the text "null" and becomes Integer.MAX_VALUE,
                        // 2147483647, the same "none" value the field uses.
                        mx_id = Integer.parseInt(rec.get("mx_id").toString().replace("null", Integer.MAX_VALUE + ""));
                        mx_doc_sigla = rec.getString("mx_doc_sigla");
                        mx_doc_ser = rec.getInt("mx_doc_ser") + "";
                        mx_doc_num = rec.getInt("mx_doc_num") + "";
                        mx_doc_causale = rec.getInt("mx_doc_causale") + "";
                        mx_doc_magazzino = rec.getInt("mx_doc_magazzino") + "";
                        // Text columns that arrive as "null" are turned into empty strings before
                        // being copied.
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
                        // A blank send date is stored as "0000-00-00", the form that the queries
                        // above turn back into null.
                        if (invio_sian_data.equals("")) {
                            invio_sian_data = "0000-00-00";
                        }
                        invio_sian_id = rec.getInt("invio_sian_id") + "";
                    }
                }
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lenghtBidimensionalArray = new ArrayList<>();

                // The value matrices need one row per statement: two when a header is re-inserted
                // after the delete, one otherwise.
                int iterator = 0;
                if (id_sian_deri > 0) {
                    tipo_ins = new String[2][28]; //istanzio matrice per il numero di oggetti da inserire
                    valore = new String[2][28]; //istanzio matrice per il numero di oggetti da inserire
                } else {
                    tipo_ins = new String[1][14]; //istanzio matrice per il numero di oggetti da inserire
                    valore = new String[1][14]; //istanzio matrice per il numero di oggetti da inserire
                }
                lastID.add(false);
                // The DELETE is always the first statement. It carries no values, so it gets an
                // empty value row and length 0.
                strSQL.add("DELETE FROM c_operazioni WHERE id=" + id_delete);
                tipoSQL.add("delete");
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator++;

                if (id_sian_deri > 0) {
                    String val2 = "";
                    // Same VE/SR mapping as insert_update: SL, BD, DL, BS and RF give VE,
                    // everything else SR.
                    if (mx_doc_sigla.equals("SL") || mx_doc_sigla.equals("BD") || mx_doc_sigla.equals("DL") || mx_doc_sigla.equals("BS") || mx_doc_sigla.equals("RF")) {
                        val2 = "VE";
                    } else {
                        val2 = "SR";
                    }

                    // The new header copies customer and document fields from the deleted row and
                    // passes the fixed code "C". It keeps the local mx_id, which is
                    // Integer.MAX_VALUE when the old row had none.
                    sqlUtil.insert_c_operazioni(
                            FXMLDocumentController.GLOBAL_AZIENDA,
                            FXMLDocumentController.GLOBAL_SOTTOAZZ,
                            FXMLDocumentController.GLOBAL_ICQRF,
                            val2,
                            data_oper,
                            "0",
                            mx_doc_sigla,
                            mx_doc_ser,
                            mx_doc_num,
                            mx_doc_causale,
                            mx_doc_magazzino,
                            mx_doc_clifor,
                            "",
                            "",
                            mx_doc_cli_ragsoc,
                            mx_doc_cli_indirizzo,
                            mx_doc_cli_cap,
                            mx_doc_cli_cod_istat,
                            mx_doc_cli_cod_iso, //codStatoFatturazione
                            mx_doc_cli_cod_fiscale,
                            mx_doc_cli_piva,
                            mx_doc_cli_pers_giuridica,
                            "",
                            mx_doc_cli_tipo,
                            "C",
                            "",
                            "0",
                            FXMLDocumentController.GLOBAL_CODCOMM,
                            "",
                            "",
                            "1",
                            "",
                            "",
                            "",
                            String.valueOf(mx_id)
                    );

                    // The builder's output is copied at once into the batch lists, and its value
                    // arrays fill the second matrix row.
                    strSQL.addAll(sqlUtil.strSQL);
                    tipoSQL.addAll(sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                    lastID.addAll(sqlUtil.lastID);
                    tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;
                }

                // The delete and the optional re-insert go in one request. On success the table is
                // reloaded, the form reset and a toast shown; on failure only an alert appears.
                strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (data_select.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                } else {
                    refreshLista();
                    resetta();
                    FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
                }
            }
        }
    }

    String num_prot_vecchio = "";
    /**
     * Within modifica a local variable of the same name is read from the parameters, so this field
     * keeps its initial false.
     */
    boolean KG_ROUNDUP = false;

    /**
     * Loads one stored operation into the form. It first reads the send id and date, then runs a
     * joined query that returns one row per movement. Each row goes to the vessel, weight or lot
     * grid according to physical state and unit. Header fields are set from every row and are
     * identical each time. flag_modifica becomes true only when the main query succeeds.
     */
    public void modifica(int id_row) throws JSONException, ParseException, IOException, FileNotFoundException, URISyntaxException {
        num_prot_vecchio = "";
        HashMap parametri = FXMLDocumentController.util.getParameters();
        // resetta runs first because it empties the three grids and clears idRowSelected, which is
        // then set again from id_row.
        resetta();
        String strJson = "";
        String data_select = "";
        idRowSelected = id_row;
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String richiesta = "";

        String[][] tipo_ins = null;
        String[][] valore = null;

        lastID.add(false);
        int id_sian = 0;
        String data_sian = "";
        lastID.add(false);
        tipoSQL.add("select");
        // The SQL IF turns a zero date into null, so an unset send date arrives as "null" rather
        // than "0000-00-00".
        strSQL.add("SELECT invio_sian_id,IF(invio_sian_data="
                + "'0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id=" + idRowSelected);
        richiesta = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + richiesta);
        // When this first read fails, nothing is loaded and edit mode is not entered.
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec = arrayJson.getJSONObject(i);
                id_sian = rec.getInt("invio_sian_id");
                data_sian = rec.getString("invio_sian_data");

            }
            // The checkbox is visible whenever the record has a send id, and checked only when a
            // real send date exists. For example, id 5 with date "null" shows "5", unchecked.
            if (id_sian > 0) {
                label_Sian_ve.setVisible(true);
                check_idSian_ve.setVisible(true);
                check_idSian_ve.setText(id_sian + "");
                if (!data_sian.equals("")) {
                    if (!data_sian.equals("0000-00-00")) {
                        if (data_sian.equals("null")) {
                            check_idSian_ve.setSelected(false);
                        } else {
                            check_idSian_ve.setSelected(true);
                        }

                    } else {
                        check_idSian_ve.setSelected(false);
                    }
                } else {
                    check_idSian_ve.setSelected(false);
                }
            } else {
                check_idSian_ve.setSelected(false);
                check_idSian_ve.setText("0");
                label_Sian_ve.setVisible(false);
                check_idSian_ve.setVisible(false);
            }

            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lenghtBidimensionalArray = new ArrayList<>();
            lastID.add(false);
            String mx_doc_clifor = "";
            String mx_doc_cli_tipo = "";
            // Header columns are joined to every movement (c_movimenti), to its product record
            // (gen_tipo_vino_ana) and to the customer (gen_ana_clifor). mx_doc_clifor is the code
            // from the customer table, or empty when the customer is not found.
            strSQL.add("SELECT a.mx_id,a.mx_doc_sigla,a.mx_doc_ser,a.mx_doc_num,a.mx_doc_causale,a.mx_doc_clifor AS mx_doc_vech,IFNULL(t.codice,'') AS mx_doc_clifor,t.rag_soc,a.mx_doc_magazzino,a.mx_doc_cli_cognome,a.mx_doc_cli_tipo,a.numero_doc_giustificativo,a.mx_doc_cli_nome,a.mx_doc_cli_ragsoc,a.mx_doc_cli_indirizzo,a.mx_doc_cli_cap,a.mx_doc_cli_cod_istat,a.data_doc_giustificativo,z.sian_volume_nominale,b.cod_prod_mx,b.gg_invecchiamento,a.cod_esonero_deroga,z.sian_massa_volumica,b.tenore_zucchero,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,"
                    + "z.descrizione,b.cod_stato_fisico,z.codice,b.id AS id_movimento,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume "
                    + "FROM c_operazioni AS a LEFT JOIN c_movimenti AS b ON b.id_oper=a.id "
                    + "LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino "
                    + "AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf AND z.cod_committente=b.cod_committente "
                    + "LEFT JOIN gen_ana_clifor  AS t ON a.azienda=t.azienda AND a.sotto_az=t.sotto_az AND a.mx_doc_clifor=t.codice "
                    + "WHERE a.id=" + idRowSelected
                    + " AND a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' "
                    + "AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                    + "AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' "
                    + "AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'"
                    + "");

            tipoSQL.add("select");
            lenghtBidimensionalArray.add(0);
            strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                    FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                JSONArray array = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                // Each row is one movement of the operation; which grid it lands in depends on its
                // cod_stato_fisico and the product's unit.
                for (int j = 0; j < array.length(); j++) {
                    JSONObject obj = array.getJSONObject(j);
                    String sigla = obj.getString("mx_doc_sigla");
                    int serie = obj.getInt("mx_doc_ser");

                    // Sets the field mx_id, so the next insert_update writes the same value back;
                    // null becomes Integer.MAX_VALUE.
                    mx_id = Integer.parseInt(obj.get("mx_id").toString().replace("null", "2147483647"));
                    int numero = obj.getInt("mx_doc_num");
                    String data_oper = obj.getString("data_oper");
                    int id_movimento = obj.getInt("id_movimento");
                    mx_doc_clifor = obj.getString("mx_doc_clifor");
                    mx_doc_cli_tipo = obj.getString("mx_doc_cli_tipo").replace("null", "") + "";
                    String prodotto = obj.getString("codice");
                    String prodottodescr = obj.getString("descrizione");
                    String cod_prod_mx = obj.getString("cod_prod_mx");
                    String stato_fisico = obj.getString("cod_stato_fisico");
                    double qta_maggiore = obj.getDouble("sian_volume_nominale");
                    double massaVolumica = obj.getDouble("sian_massa_volumica");
                    String titoloalcoltot = obj.getString("titolo_alcol_tot");
                    String titoloalcolpot = obj.getString("titolo_alcol_pot");
                    String titoloalcoleff = obj.getString("titolo_alcol_eff");
                    String percigp = obj.getString("perc_igp");
                    String tenorezucchero = obj.getString("tenore_zucchero");
                    String codiceVasca = "";
                    int id_vasca = 0;
                    double giacenzaVasca = 0;
                    double capacitaVasca = 0;
                    // Outgoing movements are stored as negative values and negated here for
                    // display, so a stored -250.0 shows as 250.0.
                    double litri = -1 * obj.getDouble("litri");
                    double qta = -1 * obj.getDouble("qta");
                    double qta_mov = 0;
                    String n_protocollo = obj.getString("num_prot_ido");
                    String ente_cert = obj.getString("ente_cert");
                    String data_ido = obj.getString("data_ido").replace("null", "");
                    String cod_esonero_deroga = obj.getString("cod_esonero_deroga");
                    String data_docgiust = obj.getString("data_doc_giustificativo").replace("null", "");
                    String num_docgiust = obj.getString("numero_doc_giustificativo").replace("null", "");
                    String note =obj.getString("note");
                    String gg_invecchiamento = obj.getString("gg_invecchiamento");
                    // A missing note arrives as the text "null" and is blanked.
                    if(note.equals("null")){
                        note=note.replace("null", "");
                    }
                    CodiceDescrizione ente = null;
                    // The certifier appears only if its name maps to an id. Otherwise ente stays
                    // null and the cell shows nothing.
                    if (!ente_cert.equals("")) {
                        String id_ente = FXMLDocumentController.ricerca.getIdEnteCertificatore(ente_cert);
                        if (!id_ente.equals("")) {
                            ente = new CodiceDescrizione(id_ente, ente_cert);
                        }
                    }

                    String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                    String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    // stato fisico "1" o vuoto: movimento su vasi (se in litri o kg con massa volumica) o a kg
                    if (stato_fisico.equals("1") || stato_fisico.equals("")) {
                        // && binds tighter than ||, so this reads as (kg and density above zero)
                        // or litres. A product in Kg with density 0 goes to the weight grid, while
                        // a product in l always goes to the vessel grid.
                        if (um.toLowerCase().equals("kg") && massaVolumica > 0 || um.toLowerCase().equals("l")) {
                            tipoSQL = new ArrayList<>();
                            strSQL = new ArrayList<>();
                            lastID = new ArrayList<>();
                            lastID.add(false);
                            tipoSQL.add("select");
                            // For each vessel touched by this movement, the query returns the
                            // vessel's data, the movement quantity as a positive ABS value, and
                            // the vessel's stock as the sum of all its movements.
                            strSQL.add("SELECT x.flg_invio_sian,x.capacita,x.codice_vaso,x.descr_vaso,ABS(x.qta_mov) AS qta_mov,"
                                    + "x.id,x.id_mov_gen,SUM(y.qta_mov) AS giacenza FROM "
                                    + "(SELECT a.flg_invio_sian,a.qta_mov,b.codice_vaso,b.descr_vaso,b.capacita,b.id,a.id AS id_mov_gen FROM"
                                    + " (SELECT flg_invio_sian,qta_mov,id_vaso,id_mov,id,cod_tipo_vino FROM gen_vasi_vinari_mov "
                                    + "WHERE id_mov=" + id_movimento + ") AS a "
                                    + "LEFT JOIN gen_vasi_vinari_ana AS b "
                                    + "ON a.id_vaso=b.id "
                                    + "GROUP BY a.id_vaso) AS x "
                                    + "LEFT JOIN gen_vasi_vinari_mov AS y ON x.id=y.id_vaso "
                                    + "GROUP BY y.id_vaso");
                            richiesta = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                                    FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + richiesta);
                            if (!data_select.contains("#ERR:")) {
                                JSONArray arrayJsofn = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                // Each vessel returned adds one grid row. A failure on one vessel
                                // is reported and the loop moves on to the next.
                                for (int k = 0; k < arrayJsofn.length(); k++) {
                                    try {
                                        JSONObject recd = arrayJsofn.getJSONObject(k);
                                        id_vasca = recd.getInt("id");
                                        codiceVasca = recd.getString("codice_vaso");
                                        String descrVasca = recd.getString("descr_vaso");
                                        capacitaVasca = 0;
                                        giacenzaVasca = recd.getDouble("giacenza");
                                        qta_mov = recd.getDouble("qta_mov");
                                        double residuo = 0;
                                        // Stock, capacity and residual are re-read per vessel and
                                        // product, with the product code passed through
                                        // sqlLiteral. With no rows, the stock from the first query
                                        // stays, and capacity and residual stay 0.
                                        JSONArray arrayd = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id_vasca + " AND cod_tipo_vino='" + sqlLiteral(prodotto) + "' GROUP BY id ");
                                        for (int p = 0; p < arrayd.length(); p++) {
                                            JSONObject recde = arrayd.getJSONObject(p);
                                            recde.getInt("id");
                                            giacenzaVasca = recde.getDouble("giacenza");
                                            capacitaVasca = recde.getDouble("capacita");
                                            residuo = recde.getDouble("residuo");
                                        }

                                        Date date = null;
                                        // data_ido must be in yyyy-MM-dd form. A ParseException is
                                        // caught below, and that vessel row is skipped with an
                                        // alert.
                                        if (!data_ido.equals("")) {
                                            DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                            date = format.parse(data_ido);
                                        }

                                        double kg = 0;
                                        // For products measured in kg, the litres are converted
                                        // with the density: 100 l at 1.05 give 105 kg. Otherwise
                                        // kg equals the litres.
                                        if (um.toLowerCase().equals("kg") && massaVolumica > 0) {
                                            kg = qta_mov * massaVolumica;
                                        } else {
                                            kg = qta_mov;
                                        }
                                        // The KG_ROUNDUP parameter must be stored as a Boolean.
                                        // When it is true, RoundUpCeiling is applied to the
                                        // kilograms before the row is built.
                                        boolean KG_ROUNDUP = (boolean) parametri.get("KG_ROUNDUP");
                                        if (KG_ROUNDUP) {
                                            kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                                        }
                                        boolean relbool=false;
                                        // Only a stored flag of 1 marks the row as to be sent; any
                                        // other value leaves it unchecked.
                                        if (recd.getInt("flg_invio_sian")==1) {
                                            relbool=true;
                                        }
                                    // A throwaway ComboBox over lista_tenorezucchero turns the
                                    // stored sugar code into a list item. An empty code selects
                                    // the leading null; otherwise select is called with the code
                                    // string, and whatever ends up selected is cast to
                                    // CodiceDescrizione.
                                    ComboBox comboTenore=new ComboBox();
                                    comboTenore.setItems(lista_tenorezucchero);
                                    if(tenorezucchero.equals("")){
                                        comboTenore.getSelectionModel().selectFirst();
                                    }else{
                                        comboTenore.getSelectionModel().select(tenorezucchero);
                                    }
                                        CodiceDescrizione tenore = (CodiceDescrizione) comboTenore.getSelectionModel().getSelectedItem();
                                        // The vessel id goes into column_id, which insert_update
                                        // later writes as the vessel of the new vessel movement.
                                        // Stock, residual, litres and kg are rounded to three
                                        // decimals.
                                        lista_vasca_ve.add(new ColumnTablePoolCompleta(id_vasca, prodotto,
                                                prodottodescr,
                                                codiceVasca,
                                                descrVasca,
                                                FXMLDocumentController.util.MyMathRound(giacenzaVasca, 3),
                                                FXMLDocumentController.util.MyMathRound(residuo, 3),
                                                percigp,
                                                titoloalcoltot,
                                                titoloalcolpot, titoloalcoleff,
                                                tenore,
                                                FXMLDocumentController.util.MyMathRound(qta_mov, 3),
                                                FXMLDocumentController.util.MyMathRound(kg, 3),
                                                relbool,
                                                gg_invecchiamento,
                                                n_protocollo,
                                                ente,
                                                date,
                                                cod_prod_mx,
                                                "", "", 0, "", "",
                                                "", "", "", "", "", "", "", capacitaVasca));
                                    } catch (Exception ex) {
                                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                    }
                                }
                            } else {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                            }

                        } else {
                            // Weight rows show the negated stored quantity as both litres and kg,
                            // and take the movement id as their id.
                            qta_mov=obj.getDouble("qta")*-1;
                            ComboBox comboTenore=new ComboBox();
                                    comboTenore.setItems(lista_tenorezucchero);
                                    if(tenorezucchero.equals("")){
                                        comboTenore.getSelectionModel().selectFirst();
                                    }else{
                                        comboTenore.getSelectionModel().select(tenorezucchero);
                                    }
                                        CodiceDescrizione tenore = (CodiceDescrizione) comboTenore.getSelectionModel().getSelectedItem();
                            lista_kg_ve.add(new ColumnTablePoolCompleta(id_movimento, prodotto,
                                    prodottodescr,
                                    "",
                                    "",
                                    0, 0,
                                    "",
                                    "",
                                    "", "",
                                    tenore,
                                    qta_mov, qta_mov,
                                    false,// flgrelazionato
                                    gg_invecchiamento,
                                    "",
                                    null, null, cod_prod_mx, "", "", 0, "", "", "", "", "", "", "", "", "", 0));
                        }
                    } else {
                        // Any physical state other than "1" or blank is treated as bottled and
                        // read from the lot tables.
                        tipoSQL = new ArrayList<>();
                        strSQL = new ArrayList<>();
                        lastID = new ArrayList<>();
                        lastID.add(false);
                        tipoSQL.add("select");
                        // Reads the lot code and package count of this movement; with several rows
                        // the last one wins.
                        strSQL.add("SELECT * FROM (SELECT b.qta AS kg,b.cod_prod_mx AS cod_prod_mx,IFNULL(c.serie,'') AS serie,IFNULL(c.qta_mov,0) AS qta_mov ,IFNULL(c.n_etic_mov_a,0) AS n_etic_mov_a,IFNULL(c.n_etic_mov_da,0) AS n_etic_mov_da,a.cod_lotto,b.cod_tipo_vino,b.num_prot_ido,b.confez,b.volume,b.qta,b.litri,b.azienda,b.sotto_az,b.icqrf,b.cod_committente  FROM c_movimenti_lotti As a LEFT JOIN c_movimenti AS b ON b.id=a.id_mov LEFT JOIN c_movimenti_etic AS c ON b.id=c.id_mov WHERE b.id=" + id_movimento + ") AS x "
                                + "LEFT JOIN gen_tipo_vino_ana AS y "
                                + "ON x.cod_tipo_vino=y.codice AND x.azienda=y.azienda AND x.sotto_az=y.sotto_az AND x.icqrf=y.icqrf AND x.cod_committente=y.cod_committente ");
                        richiesta = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                        String codiceLotto = "";
                        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                                FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + richiesta);
                        if (!data_select.contains("#ERR:")) {
                            JSONArray arrayJsofn = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                            for (int k = 0; k < arrayJsofn.length(); k++) {
                                try {
                                    JSONObject recd = arrayJsofn.getJSONObject(k);
                                    codiceLotto = recd.getString("cod_lotto");
                                    // The confez column is the package count shown in the lot
                                    // grid.
                                    qta_mov = recd.getDouble("confez");
                                } catch (Exception ex) {
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                }
                            }

                             ComboBox comboTenore=new ComboBox();
                                comboTenore.setItems(lista_tenorezucchero);
                                if(tenorezucchero.equals("")){
                                    comboTenore.getSelectionModel().selectFirst();
                                }else{
                                    comboTenore.getSelectionModel().select(tenorezucchero);
                                }
                                    CodiceDescrizione tenore = (CodiceDescrizione) comboTenore.getSelectionModel().getSelectedItem();


                            Date date = null;
                            if (!data_ido.equals("")) {
                                DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                date = format.parse(data_ido);
                            }
                            // Lot rows carry id 0, the lot code and the package count. Litres and
                            // kg stay 0 because insert_update recomputes them from the package
                            // count.
                            lista_lotto_ve.add(new ColumnTablePoolCompleta(0, prodotto,
                                    prodottodescr,
                                    "",
                                    "",
                                    0, 0,
                                    percigp,
                                    titoloalcoltot,
                                    titoloalcolpot, titoloalcoleff,
                                    tenore,
                                    0, 0,
                                    false,
                                    gg_invecchiamento,
                                    n_protocollo, ente, date, cod_prod_mx, "", codiceLotto, qta_mov, "", "", "", "", "", "", "", "", "", 0));
                        } else {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                        }
                    }

                    // These header fields come from c_operazioni and repeat on every joined row,
                    // so setting them inside the loop always leaves the same values.
                    LocalDate dataOperLocale = LocalDate.parse(data_oper);
                    if (!data_docgiust.equals("")) {
                        LocalDate dataDocGiust = LocalDate.parse(data_docgiust);
                        if (dataDocGiust != null) {
                            dtp_docgiustificativo_ussd.setValue(dataDocGiust);
                        }
                    } else {
                        dtp_docgiustificativo_ussd.setValue(null);
                    }
                    dtp_data_ve.setValue(dataOperLocale);
                    // An empty customer code selects the leading null entry. Otherwise a new
                    // CodiceDescrizione built from the code and rag_soc is passed to select.
                    if (!mx_doc_clifor.equals("")) {
                        cmbx_codicesoggetto_ussd.getSelectionModel().select(new CodiceDescrizione(mx_doc_clifor, obj.getString("rag_soc")));
                    } else {
                        cmbx_codicesoggetto_ussd.getSelectionModel().selectFirst();
                    }

                    // An empty exemption code selects the leading null entry of the combo.
                    if (cod_esonero_deroga.equals("")) {
                        cmbx_esoneroderoga_ve.getSelectionModel().selectFirst();
                    } else {
                        cmbx_esoneroderoga_ve.getSelectionModel().select(cod_esonero_deroga);
                    }
                    editText_numerodocgiust_ussd.setText(num_docgiust);
                    cmbx_sigla_ve.getSelectionModel().select(sigla);
                    editText_numero_ve.setText(numero + "");
                    editText_serie_ve.setText(serie + "");
                    note_ussd.setText(note);
                }
                // The tables are rebound even when a row failed, so they show whatever rows were
                // added.
                table_vasca_ve.setItems(lista_vasca_ve);
                table_lotto_ve.setItems(lista_lotto_ve);
                table_kg_ve.setItems(lista_kg_ve);
                flag_modifica = true;
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

    /**
     * Makes a value usable inside a quoted SQL literal. null gives an empty string, and each
     * backslash and each apostrophe is doubled, so a'b\c becomes a''b\\c.
     */
    private static String sqlLiteral(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }


    private void insert_update(  String data_oper,String sigla,String serie,String numero,int id_oper,String codice_esonero_deroga,
                                 String data_docgiust,String num_docgiust,String note,String mx_doc_rag_soc,String mx_doc_indirizzo,
                                 String mx_doc_localita,String mx_doc_cap,String mx_doc_provincia,String mx_doc_codfiscale,
                                 String mx_doc_piva,String mx_doc_pergiu,String mx_doc_clifor,String cod_istat,String cod_iso,
                                 String mx_doc_tipo ) throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException{

        HashMap map = FXMLDocumentController.util.getParameters();
        boolean send_sian = Boolean.parseBoolean(map.get("SIAN_INVIO_VASI").toString()); //flag ini invio a sian per vasi

        int iteratorProdotto = 0;
        List<String> tipoSQL = new ArrayList<>();              //array che contiene il tipo di operazione su database delete select insert ecc
        List<String> strSQL = new ArrayList<>();               //array che contiene l'array string query
        List<Integer> lenghtBidimensionalArray = new ArrayList<>(); //array che contiene la grandezza di ogni array per le operazioni insert
        List<Boolean> lastID = new ArrayList<>();


        String text="";
        String data_select = "";
        String[][] tipo_ins= null; //tipo valore
        String[][] valore= null;//valore
        int iterator =0;//contatore per riga array

        HashMap hash = FXMLDocumentController.util.getParameters();

        String hText="";
        String mx_art ="";

        String mx_doc_sigla       = sigla;
        String mx_doc_ser         = serie;
        String mx_doc_num         = numero;
        String mx_doc_causale     = "0";
        String mx_doc_magazzino   = FXMLDocumentController.GLOBAL_MAGAZZINO;
        String mx_doc_cli_cognome = "";
        String mx_doc_cli_cod_iso = "";
        String mx_doc_cli_nome    = "";
        String mx_doc_cli_ragsoc = mx_doc_rag_soc;
        String mx_doc_cli_indirizzo = mx_doc_indirizzo;
        String mx_doc_cli_cap = mx_doc_cap;
        String mx_doc_cli_cod_istat = "";
        String mx_doc_cli_cod_fiscale = mx_doc_codfiscale;
        String mx_doc_cli_piva = mx_doc_piva;
        String mx_doc_cli_pers_giuridica = mx_doc_pergiu;
        String mx_doc_cli_tipo = "";
        String mx_doc_cli_note = "";
        String invio_sian_data = "";
        String invio_sian_id = "";
        String mx_doc_data = "";
        double mx_doc_cali = 0;


        tipoSQL = new ArrayList<>();                  //array che contiene il tipo di operazione su database delete select insert ecc
        strSQL = new ArrayList<>();                   //array che contiene l'array string query
        lenghtBidimensionalArray = new ArrayList<>(); //array che contiene la grandezza di ogni array per le operazioni insert
        lastID = new ArrayList<>();

        // One extra statement is needed when the loaded record has a send id, for the UPDATE near
        // the end.
        int controllocheckid =0;
        if(Integer.parseInt(check_idSian_ve.getText())>0){
            controllocheckid=1;
        }

        //inizializzazione array
        int row = 2;//due predefinite perche inizializzazione variabili
        if(flag_modifica){
            row = 3; //aumento di 1 in quanto verrà inserita una query per la cancellazione della riga
        }
        // Upper bound on statements: 2 base (header and SET @id_oper), plus 1 on edit, 3 per lot
        // row, 3 per vessel row, 1 per weight row, 1 per document and 1 for the send-id UPDATE.
        // Editing with two vessel rows, one weight row, one document and a send id gives 3+6+1+1+1
        // = 12. Rows that add no statement simply leave trailing matrix rows unused.
        row = (row+ (lista_lotto_ve.size()*3)+ (lista_vasca_ve.size()*3)   + (lista_kg_ve.size()) + (docsMX.size()) + (controllocheckid)); //aggiungo quante righe di query in proporzione a quanti prodotti aggiunti listaFinale
        // Each matrix row holds the types or values of one statement, up to 35 per statement.
        tipo_ins =new String[row][35];//-nelle insert ad ogni riga dell'array di sql viene inserita una array di tipo valore nella prima posizione la seconda dimensione è il numero di posizioni per array
        valore =new String[row][35]; //-nelle insert ad ogni riga dell'array di sql viene inserita una array di tipo valore nella prima posizione la seconda dimensione è il numero di posizioni per array

        //---------------------------------------------INIZIO INSERIMENTO IN DATABASE------------------------------------------------
        //cancellazione tabelle
        if(flag_modifica){ //cancella riga testata in tabella c_operazioni (la testata vecchia)
            // On edit the old header is deleted first and a new one inserted, so the saved
            // operation gets a new id.
            strSQL.add("DELETE FROM c_operazioni WHERE id="+id_oper);
            tipoSQL.add("delete");
            lastID.add(false);
            tipo_ins[iterator][0]="";
            valore[iterator][0]="";
            lenghtBidimensionalArray.add(0);
            iterator++;
        }

        //query testata movimenti
        String val2 ="";
        // SL, BD, DL, BS and RF are stored with cod_oper VE and every other sigla with SR; the
        // same value is written to the vessel movements.
        if(mx_doc_sigla.equals("SL") || mx_doc_sigla.equals("BD")|| mx_doc_sigla.equals("DL")|| mx_doc_sigla.equals("BS")|| mx_doc_sigla.equals("RF") ){
            val2 ="VE";
        }else{
            val2 ="SR";
        }

        //inserimento testata
        sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,FXMLDocumentController.GLOBAL_ICQRF,val2
                ,data_oper,"0"   ,sigla,serie,numero,mx_doc_causale,mx_doc_magazzino,mx_doc_clifor,"","",mx_doc_rag_soc,
                mx_doc_indirizzo,mx_doc_cap,cod_istat,cod_iso,mx_doc_codfiscale,mx_doc_piva,mx_doc_pergiu,"",mx_doc_tipo,
                "","","0",FXMLDocumentController.GLOBAL_CODCOMM,codice_esonero_deroga,note,"1","",data_docgiust,
                num_docgiust,String.valueOf(mx_id));
        // The header INSERT built by sqlUtil is copied here; its last value is mx_id.
        strSQL.addAll(sqlUtil.strSQL);
        tipoSQL.addAll(sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
        lastID.addAll(sqlUtil.lastID);
        tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[] {});
        valore[iterator] = sqlUtil.valoreSQL.toArray(new String[] {});
        iterator++;


        //id testata
        lastID.add(false);
        // SET @id_oper captures the id of the header just inserted and must follow it directly,
        // since any other INSERT in between would change LAST_INSERT_ID. Later statements refer to
        // "@id_oper".
        tipoSQL.add("insert");
        strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0); //dimensione array insert
        tipo_ins[iterator][0]="";
        valore[iterator][0]="";
        iterator++;


        //inserimento prodotti sfusi a kg

        if (lista_kg_ve.size() > 0) {

            //inserimento elementi da svuotare da kg
            for (int i = 0; i < lista_kg_ve.size(); i++) {
                // Category, unit and external product code are looked up per row. A weight row
                // whose unit is neither kg nor g produces no statement.
                String prodotto =lista_kg_ve.get(i).getColumn_prodotto();
                String categoria =FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                String um =FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                String cod_prod_mx = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto);


                //----- RECUPERO DATI SUL SIAN ---------
                String res = FXMLDocumentController.ricerca.getSianAnaProdotto(lista_kg_ve.get(i).getColumn_prodotto());
                // A lookup error aborts the save before anything is sent to the server.
                if (res.contains("#ERR")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res);
                    return;
                }
                JSONArray array = FXMLDocumentController.jsonUtil.strJsonToJSONArray(res);
                String stato_fisico = "";
                String volumeNominale = "";
                String massaVolumica = "";

                // With several records the last one wins. With none, the strings stay empty and
                // are turned into "0.0" below.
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
                if (lista_kg_ve.get(i).getColumn_tenorezucchero() != null) {
                    tenore = lista_kg_ve.get(i).getColumn_tenorezucchero().getCodice();
                }


                if(um.toLowerCase().equals("kg") || um.toLowerCase().equals("g")){//se il prodotto è un kg(o suoi sotto multipli g) allora si inserisce su c_movimenti
                    // Quantities are negated for the outgoing movement, so 12.5 kg becomes
                    // "-12.5", and the same value goes into both the kg and the litre fields.
                    sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S",prodotto,
                            "", "", "", ("0.0"), -1.0 * lista_kg_ve.get(i).getColumn_qtaKg() + "", -1.0 * lista_kg_ve.get(i).getColumn_qtaKg() + "",
                            stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "B", "0", FXMLDocumentController.GLOBAL_CODCOMM,
                            cod_prod_mx, lista_kg_ve.get(i).getColumn_gginvecchiamento(), lista_kg_ve.get(i).getColumn_percigp(), lista_kg_ve.get(i).getColumn_titoloalcoltot(),
                            lista_kg_ve.get(i).getColumn_titoloalcolpot(), lista_kg_ve.get(i).getColumn_titoloalcoleff(), tenore, "",
                            "","","","");
                    // Copied from the builder before the next insert_* call reuses it.
                    strSQL.addAll(sqlUtil.strSQL);
                    tipoSQL.addAll(sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                    lastID.addAll(sqlUtil.lastID);
                    tipo_ins[iterator]=sqlUtil.tipovaloreSQL.toArray(new String[] {});
                    valore[iterator]=sqlUtil.valoreSQL.toArray(new String[] {});
                    iterator++;
                }


            }
        }

        //inserimento prodotti dalla vasca
        if (lista_vasca_ve.size()>0) {
            //inserimento elementi da svuotare dalla vasca

                for (int i=0;i<lista_vasca_ve.size();i++) {


                    // Unit and product record are fetched per vessel row; the unit and the density
                    // decide whether a vessel movement is written.
                    String categoria =FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(lista_vasca_ve.get(i).getColumn_prodotto());
                    String um =FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

                    //----- RECUPERO DATI SUL SIAN ---------
                    String res = FXMLDocumentController.ricerca.getSianAnaProdotto(lista_vasca_ve.get(i).getColumn_prodotto());
                    // As for weight rows, a lookup error aborts the whole save.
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
                    if (lista_vasca_ve.get(i).getColumn_tenorezucchero() != null)
                        tenore = lista_vasca_ve.get(i).getColumn_tenorezucchero().getCodice();


                    // The certificate date is written as yyyy-MM-dd, or left empty when the row
                    // has none.
                    String data_ido = "";
                    Date dateIdo = lista_vasca_ve.get(i).getColumn_dataido();

                    if (dateIdo != null) {
                        data_ido = new SimpleDateFormat("yyyy-MM-dd").format(dateIdo);
                    }

                    // Only the certifier's description is stored in the movement, not its id.
                    CodiceDescrizione entecert = lista_vasca_ve.get(i).getColumn_entecert();
                    String ente = "";
                    if (entecert != null) {
                        ente = entecert.getDescrizione();
                    }


                    // The movement row stores negated kg and litres and uses mx_art from the last
                    // record read by getSianAnaProdotto.
                    sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S",
                            lista_vasca_ve.get(i).getColumn_prodotto(), lista_vasca_ve.get(i).getColumn_numprot(),ente,
                            data_ido, "0.0", -1.0 * lista_vasca_ve.get(i).getColumn_qtaKg() + "", -1.0 * lista_vasca_ve.get(i).getColumn_qtaL() + "",
                            stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "B", "0", FXMLDocumentController.GLOBAL_CODCOMM,
                            mx_art, lista_vasca_ve.get(i).getColumn_gginvecchiamento(), lista_vasca_ve.get(i).getColumn_percigp(), lista_vasca_ve.get(i).getColumn_titoloalcoltot(),
                            lista_vasca_ve.get(i).getColumn_titoloalcolpot(), lista_vasca_ve.get(i).getColumn_titoloalcoleff(), tenore,"",
                            "","","","");
                    strSQL.addAll(sqlUtil.strSQL);
                    tipoSQL.addAll(sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                    lastID.addAll(sqlUtil.lastID);
                    tipo_ins[iterator]=sqlUtil.tipovaloreSQL.toArray(new String[] {});
                    valore[iterator]=sqlUtil.valoreSQL.toArray(new String[] {});
                    iterator++;

                    //id movimento
                    lastID.add(false);
                    // SET @id_mov captures this movement's id for the vessel movement row that
                    // follows.
                    tipoSQL.add("insert");
                    strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                    lenghtBidimensionalArray.add(0); //dimensione array insert
                    tipo_ins[iterator][0]="";
                    valore[iterator][0]="";
                    iterator++;
                    //------------inserimento movimento vasi vinari per ogni svuotamento---------------

                    if(Double.parseDouble(massaVolumica)>0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l") ){//cioè nel caso in cui la massa volumica sia maggiore di zero con unità kg, oppure l'unità sia il litro

                        // The vessel movement is written only when the unit is l, or the unit is
                        // kg with a density above zero; this is the same test modifica uses. It
                        // stores the vessel id from column_id, the negated litres, and flg_invio
                        // (1 or 0) from the row's checkbox.
                        int flg_invio =0;
                        if(lista_vasca_ve.get(i).getColumn_invio()){
                            flg_invio=1;
                        }

                        sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,"@id_mov",
                                lista_vasca_ve.get(i).getColumn_id() + "","0",val2,lista_vasca_ve.get(i).getColumn_prodotto(),
                                (-1.0*lista_vasca_ve.get(i).getColumn_qtaL())+"",FXMLDocumentController.GLOBAL_ICQRF,FXMLDocumentController.GLOBAL_CODCOMM,
                                flg_invio+"");

                        strSQL.addAll(sqlUtil.strSQL);
                        tipoSQL.addAll(sqlUtil.tipoinsSQL);
                        lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                        lastID.addAll(sqlUtil.lastID);
                        tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[]{});
                        valore[iterator] = sqlUtil.valoreSQL.toArray(new String[]{});
                        iterator++;
                    }

                }
        }


        //inserimento prodotti dai lotti
        if (lista_lotto_ve.size() > 0) {
            //inserimento elementi da svuotare da lotti
            for (int i = 0; i < lista_lotto_ve.size(); i++) {
                //----- RECUPERO DATI SUL SIAN ---------
                String res = FXMLDocumentController.ricerca.getSianAnaProdotto(lista_lotto_ve.get(i).getColumn_prodotto());
                // Unlike the other grids, an error here only skips this lot row; the rest of the
                // save goes on.
                if (res.contains("#ERR")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res.toString());
                    continue;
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
                }

                if (volumeNominale.equals("") || volumeNominale.equals("null")) {
                    volumeNominale = "0.0";
                }

                if (massaVolumica.equals("0.0") || massaVolumica.equals("") || massaVolumica.equals("null")) {
                    massaVolumica = "0.0";
                }

                // Litres are packages times nominal volume, and kg are litres times density, or
                // just the litres when the density is zero. 12 packages of 0.75 give 9.0 l, and
                // with density 0 also 9.0 kg.
                double qtaL = lista_lotto_ve.get(i).getColumn_nconfez() *  Double.parseDouble(volumeNominale);
                double qtaKg = 0;

                if( Double.parseDouble(massaVolumica)>0){
                  qtaKg =  qtaL *  Double.parseDouble(massaVolumica);
                }else{
                    qtaKg =qtaL;
                }

                String tenore = "";
                if (lista_lotto_ve.get(i).getColumn_tenorezucchero() != null)
                    tenore = lista_lotto_ve.get(i).getColumn_tenorezucchero().getCodice();

                String data_ido = "";
                Date dateIdo = lista_lotto_ve.get(i).getColumn_dataido();

                if (dateIdo != null) {
                    data_ido = new SimpleDateFormat("yyyy-MM-dd").format(dateIdo);
                }

                CodiceDescrizione entecert = lista_lotto_ve.get(i).getColumn_entecert();
                String ente = "";
                if (entecert != null) {
                    ente = entecert.getDescrizione();
                }

                // The package count goes in as confez and the nominal volume as volume; kg and
                // litres are negated.
                sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S",
                        lista_lotto_ve.get(i).getColumn_prodotto(), lista_lotto_ve.get(i).getColumn_numprot(), ente, data_ido, volumeNominale, -1.0 * qtaKg + "", -1.0 * qtaL + "",
                        stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "B", lista_lotto_ve.get(i).getColumn_nconfez() + "",
                        FXMLDocumentController.GLOBAL_CODCOMM, lista_lotto_ve.get(i).getColumn_prodottoMexal(), lista_lotto_ve.get(i).getColumn_gginvecchiamento(), lista_lotto_ve.get(i).getColumn_percigp(),
                        lista_lotto_ve.get(i).getColumn_titoloalcoltot(), lista_lotto_ve.get(i).getColumn_titoloalcolpot(),
                        lista_lotto_ve.get(i).getColumn_titoloalcoleff(), tenore, "","","","","");
                strSQL.addAll(sqlUtil.strSQL);
                tipoSQL.addAll(sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                lastID.addAll(sqlUtil.lastID);
                tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[] {});
                valore[iterator] = sqlUtil.valoreSQL.toArray(new String[] {});
                iterator++;

                //id movimento
                lastID.add(false);
                // SET @id_mov captures the lot movement's id. The lot row after it uses "@id_mov",
                // escapes apostrophes in the lot code with a backslash, and stores the package
                // count negated.
                tipoSQL.add("insert");
                strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                lenghtBidimensionalArray.add(0); //dimensione array insert
                tipo_ins[iterator][0]="";
                valore[iterator][0]="";
                iterator++;

                //inserisco nella tabella c_movimenti_lotti
                sqlUtil.insert_c_movimenti_lotti("@id_mov",FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,
                         lista_lotto_ve.get(i).getColumn_lotto().replace("'", "\\'")+""  ,-1.0*lista_lotto_ve.get(i).getColumn_nconfez()+"",
                        FXMLDocumentController.GLOBAL_ICQRF,lista_lotto_ve.get(i).getColumn_prodottoMexal(),FXMLDocumentController.GLOBAL_CODCOMM);
                strSQL.addAll(sqlUtil.strSQL);
                tipoSQL.addAll(sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                lastID.addAll(sqlUtil.lastID);
                tipo_ins[iterator]=sqlUtil.tipovaloreSQL.toArray(new String[] {});
                valore[iterator]=sqlUtil.valoreSQL.toArray(new String[] {});
                iterator++;
            }
        }


        //salvo id invio sian su vendite
        if(Integer.parseInt(check_idSian_ve.getText().trim())>0){ //se l'id è maggiore di zero allora devo solo valorizzare il campo send id sian nella testata

            // Runs only when the loaded record had a send id above zero; the UPDATE targets the
            // new header through @id_oper.
            lastID.add(false);
            tipoSQL.add("update");
            boolean selected = check_idSian_ve.isSelected();
            String updateSql ="";
            updateSql="UPDATE c_operazioni SET invio_sian_id=";

       /*
       Se il checkbox è stato selezionato --> aggiorno
       Se il checkbox non è stato selezionato ma è la prima volta che lo faccio --> aggiorno
       Se il checkbox non è stato selezionato ma NON è la prima volta che lo faccio --> aggiorno e cancello id e log data_invio
        */

            if(selected){
                // A checked box keeps the id and stamps today's date in ISO form.
                updateSql= updateSql + Integer.parseInt(check_idSian_ve.getText())+ ",invio_sian_data='"+LocalDate.now().toString()+"' ";

            }else   if(!selected && !controlIfChangeDate){
               // Unchecked without a confirmed date change: the id is kept and today's date is
               // stamped as well.
               updateSql= updateSql + Integer.parseInt(check_idSian_ve.getText()) + ",invio_sian_data='"+LocalDate.now().toString()+"' ";
            }else   if(!selected && controlIfChangeDate){
                // Unchecked after the user confirmed the date change in salva: id 0 and the zero
                // date clear the send data.
                updateSql= updateSql + "0,invio_sian_data='0000-00-00' ";
            }

            updateSql=updateSql + "WHERE id=@id_oper";

            strSQL.add(updateSql);
            lenghtBidimensionalArray.add(0); //dimensione array insert
            tipo_ins[iterator][0]="";
            valore[iterator][0]="";
            iterator++;
        }


        //inserimento dati su movimenti di mexal
        for(int i=0;i<docsMX.size();i++){
            // Each descriptor is parsed as in salva: sigla, series, number, the yyyyMMdd date
            // turned into yyyy-MM-dd, type code, causale and warehouse.
            String [] fields = docsMX.get(i).trim().split("\\|");
            String siglaDoc = fields[0];
            int serieDoc =   (int) Math.floor(Double.parseDouble(fields[1]));
            int numeroDoc = (int) Math.floor(Double.parseDouble(fields[2]));
            int causaleDoc = (int) Math.floor(Double.parseDouble(fields[5]));
            int magazzinoDoc = (int) Math.floor(Double.parseDouble(fields[6]));
            String anno =fields[3].substring(0,4);
            String mese =fields[3].substring(4,6);
            String gg =fields[3].substring(6,8);
            String datae = anno+"-"+mese+"-"+gg;
            String tipo_mov = fields[4];

            // One link row per created document, tied to the new header through @id_oper.
            sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,FXMLDocumentController.GLOBAL_ICQRF,
                    "@id_oper",siglaDoc,serieDoc+"",numeroDoc+"",datae,
                    causaleDoc+"",magazzinoDoc+"",
                    "","","","","","","","","","","","","",tipo_mov,FXMLDocumentController.GLOBAL_CODCOMM);

            strSQL.addAll(sqlUtil.strSQL);
            tipoSQL.addAll(sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
            lastID.addAll(sqlUtil.lastID);
            tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[] {});
            valore[iterator]   = sqlUtil.valoreSQL.toArray(new String[] {});
            iterator++;
        }


        //------------------------------------FINE INSERIMENTO IN DATABASE-----------------------------------------------------
        //---------------------------------------------------------------------------------------------------------------------
        //---------------------------------------------------------------------------------------------------------------------

        String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
        // The whole batch goes to the server in one request.
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);

        //---------------------------------------------------------------------------------------------------------------------
        //---------------------------------------------------------------------------------------------------------------------
        //------------------------------------FINE INSERIMENTO IN DATABASE-----------------------------------------------------

        if (!data_select.contains("#ERR:")){

            // refreshLista reloads the table, and resetta returns the form to new mode, which also
            // clears flag_modifica.
            refreshLista();
            resetta();

            flag_modifica = false;

            FXMLDocumentController.toast.startToast("Operazione completata.","SUCCESSO","SUCCESSO");
        }else{
            // When the database batch fails, every document created in salva is deleted again,
            // with its date given as yyyy-MM-dd.
            for (int i = 0; i < docsMX.size(); i++) {
                String[] h = docsMX.get(i).split("\\|");
                FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                        new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
            }
            // The server's error text is shown after the documents have been deleted.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
        }
    }

    
    /**
     * Days of history shown in the list, read from the parameters in initialize. The parameter
     * must be present, because refreshLista negates this value and a null would fail on unboxing.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI=0;

    /**
     * Carica dal server l'elenco delle operazioni VE/SR senza tipo operazione, a partire dalla data
     * calcolata con WBS_SHOW_LISTE_OPERAZIONI, e aggiorna la tabella
     */
    public void refreshLista() throws JSONException {
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String data_select = "";

        //operazioni
        lista_operazioni.clear();
        //esegue query
        String str="";

        //indice ID della query
        lastID.add(false);
        // The negated day count is passed to getDateBeforeDate, and the returned date is the
        // earliest data_oper that gets listed.
        LocalDate data_back=FXMLDocumentController.util.getDateBeforeDate(-WBS_SHOW_LISTE_OPERAZIONI);
        LocalDate data_forwards=LocalDate.now();
        // Only VE and SR headers with no tipo_oper and matching company keys qualify. GROUP BY
        // a.id gives one row per header even though each header joins to several movements, and
        // the newest operations come first.
        str="SELECT a.invio_sian_id,j.sian_cod_oper AS cod_oper,a.id,a.data_oper,a.icqrf,a.azienda,a.sotto_az,b.qta,a.mx_doc_sigla,mx_doc_ser,mx_doc_num,SUM(b.litri) AS litri FROM " +
                "c_operazioni AS a LEFT JOIN c_movimenti AS b ON a.id=b.id_oper "+
                "LEFT JOIN gen_t_oper_sian AS j ON a.cod_oper=j.tipo_oper "+
                "WHERE (a.cod_oper='VE' OR a.cod_oper='SR') AND (a.tipo_oper='' OR a.tipo_oper IS NULL) AND a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' " + "" +
                "AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' "+
                "AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' " +
                "AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' "+
                "AND a.data_oper>='"+data_back.toString()+"'  "+
                "GROUP BY a.id "+
                "ORDER BY a.data_oper DESC,a.id DESC " ;
        strSQL.add(str);
        tipoSQL.add("select");
        lenghtBidimensionalArray.add(0);

        String strJson="";
        //crea la stringaJson
        strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, lenghtBidimensionalArray);
        //esegue la query
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
        //ritorna errore e codice
        if (!data_select.contains("#ERR:")) {
            // The list is bound to the table, so clearing it empties the table before the new rows
            // are added.
            lista_operazioni.clear();
            //trasforma stringaJson in json array
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);

                    // Dates are shown as day-month-year. A parse or JSON error stops the loop with
                    // an alert and keeps the rows added so far.
                    String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                    // The progressive column takes invio_sian_id, so an operation without a send
                    // id shows 0.
                    lista_operazioni.add(new ColumnTableOperazioniDocumenti(false,
                            rec.getInt("id"),currentDate,rec.getString("cod_oper"),
                            rec.getString("mx_doc_sigla"),
                            rec.getInt("mx_doc_ser"),rec.getInt("mx_doc_num"),rec.getInt("invio_sian_id")));

                } catch (JSONException | ParseException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }
            }
            table_operazioni.setItems(lista_operazioni);

        } else { //errore
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

  public ObservableList<CodiceDescrizione> lista_entecertificatore = FXCollections.observableArrayList();


  /**
   * Columns of the operations table, bound by property name in initialize; the checked column uses
   * CheckBoxTableCell.
   */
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


  /*VINO ESISTENTE*/
  @FXML
  TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca_ve;

  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_codicevasca_ve;


  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_prodottovasca_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_gginv_vasca_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca_ve;
  /**
   * Despite its name, this column shows column_residuo, as bound in initialize.
   */
  @FXML
  TableColumn<ColumnTablePoolCompleta, Double> column_capacitavasca_ve;

  @FXML
  TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, Double> column_qtaL_ve;


  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_prodottodescrvasca_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_nprotocollovasca_ve;

  @FXML
  TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_entecertvasca_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, Date> column_datacertvasca_ve;


  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_percigp_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltot_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpot_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleff_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_tenorezucchero_ve;

  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_descrvasca_ve;

  /**
   * Bound to column_invio; its value becomes flg_invio in the vessel movement written by
   * insert_update.
   */
  @FXML
  TableColumn<ColumnTablePoolCompleta, Boolean> column_invio_ve;


   /*OPERAZIONI Kg*/
  @FXML
  TableColumn<ColumnTablePoolCompleta, Integer> column_id_kg_ve;

  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_prodotto_kg_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr_kg_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_gginv_kg_ve;

  /**
   * Edited through EditingCellDoubleKg; the committed value is the kg quantity that salva sends.
   */
  @FXML
  TableColumn<ColumnTablePoolCompleta, Double> column_qta_kg_ve;

  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_percigpkg_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltotkg_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpotkg_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleffkg_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_tenorezuccherokg_ve;


  /*OPERAZIONI LOTTO*/

  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_prodottolotto_ve;


  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_prodottodescrlotto_ve;

  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_prodottomxlotto_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_gginv_lotto_ve;

  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_percigplotto_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltotlotto_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpotlotto_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolefflotto_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_tenorezuccherolotto_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_nprotocollolotto_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, Date> column_datacertlotto_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_entecertlotto_ve;
  @FXML
  TableColumn<ColumnTablePoolCompleta, String> column_codicelotto_ve;
  /**
   * Shows and edits column_nconfez, the package count from which insert_update computes litres and
   * kg.
   */
  @FXML
  TableColumn<ColumnTablePoolCompleta, Double> column_qtalotto_ve;

  /**
   * Registers the sigla listener and binds every grid column to its property and editing cell. It
   * then loads parameters and data in order: resetta, refreshLista, certifiers, customers, sugar
   * contents. Checked exceptions from these loads are only logged.
   */
  @Override
  public void initialize(URL location, ResourceBundle resources) {
    try {
      // SL documents have no number; MVV documents have neither number nor series
      cmbx_sigla_ve.valueProperty().addListener(new ChangeListener<CodiceDescrizione>() {
        @Override
        public void changed(ObservableValue<? extends CodiceDescrizione> observable, CodiceDescrizione oldValue, CodiceDescrizione newValue) {
          // Clearing the selection fires the listener with null, which is ignored, so the fields
          // stay as they were.
          if (newValue != null) {
            String codice = newValue.getCodice();
            // SL takes its number from the created document, so the field is disabled and shows
            // "0" while the series stays editable.
            if (codice.equals("SL")) {
              editText_numero_ve.setDisable(true);
              editText_numero_ve.setText("0");
              editText_serie_ve.setDisable(false);
            } else if (codice.equals("MVV")) {
              // MVV needs neither number nor series, so both show "0" and are disabled.
              editText_numero_ve.setDisable(true);
              editText_numero_ve.setText("0");
              editText_serie_ve.setText("0");
              editText_serie_ve.setDisable(true);
            } else {
              // Other siglas re-enable both fields but leave their text, so a "0" set for SL or
              // MVV stays until the user edits it.
              editText_numero_ve.setDisable(false);
              editText_serie_ve.setDisable(false);
            }
          }
        }
      });

      // PropertyValueFactory finds each value reflectively by name on
      // ColumnTableOperazioniDocumenti, so a renamed getter or property leaves the column empty
      // without a compile error.
      checked.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Boolean>("checked"));
      column_id.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Integer>("column_id"));
      column_data.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, String>("column_data"));
      column_operazione.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, String>("column_operazione"));
      column_sigla.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, String>("column_sigla"));
      column_serie.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Integer>("column_serie"));
      column_numero.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Integer>("column_numero"));
      column_progressivo.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Integer>("column_progressivo"));


      // Each row of the check column is drawn by a new CheckBoxTableCell, fed from the checked
      // property.
      checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniDocumenti, Boolean>, TableCell<ColumnTableOperazioniDocumenti, Boolean>>() {
          @Override public TableCell<ColumnTableOperazioniDocumenti, Boolean> call(TableColumn<ColumnTableOperazioniDocumenti, Boolean> p) {
              return new CheckBoxTableCell();
          }
      });
      
      
      // Vessel grid bindings; these names must match the properties of ColumnTablePoolCompleta in
      // the same way.
      column_idvasca_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
      column_prodottovasca_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodotto"));
      column_prodottodescrvasca_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottodescr"));
      column_nprotocollovasca_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_numprot"));
      column_entecertvasca_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_entecert"));
      column_datacertvasca_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Date>("column_dataido"));
      column_codicevasca_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
      column_descrvasca_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_descrVasca"));
      column_giacenzavasca_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_giacenza"));
      // The column named for capacity displays the residual value.
      column_capacitavasca_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_residuo"));
      column_qtaL_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaL"));
      column_qtaKg_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
      column_percigp_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_percigp"));
      column_titoloalcoltot_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoltot"));
      column_titoloalcolpot_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcolpot"));
      column_titoloalcoleff_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoleff"));
      column_tenorezucchero_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_tenorezucchero"));
      column_gginv_vasca_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_gginvecchiamento"));
      column_invio_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));

      // Each factory returns a new cell object per call, since a TableView needs its own cell for
      // every visible row.
      Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> ggInvVascaCellFactory =
              new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
        @Override
        public TableCell call(TableColumn p) {
          return new EditingCellIntDocumenti();
        }
      };
      
      Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> tenoreZuccheroCellFactory =
              new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
        @Override
        public TableCell call(TableColumn p) {
          // Sugar-content cells choose from lista_tenorezucchero, which riempiListaTenore fills at
          // the end of initialize.
          return new ComboBoxCell(lista_tenorezucchero);
        }
      };


      Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> textCellFactory =
              new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
        @Override
        public TableCell call(TableColumn p) {
          return new EditingCellStringDocumenti();
        }
      };
      final Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> stringDoubleCellFactory =
              new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
        @Override
        public TableCell call(TableColumn p) {
          return new EditingCellStringDouble();
        }
      };
      Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> enteCertCellFactory =
              new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
        @Override
        public TableCell call(TableColumn p) {
            // Certifier cells choose from lista_entecertificatore, filled by
            // riempiComboBoxEnteCertificatore.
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
      /*CALLBACK LOTTO*/

      Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> ggInvLottoCellFactory =
              new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
        @Override
        public TableCell call(TableColumn p) {
          return new EditingCellIntDocumenti();
        }
      };
      Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> lottoStringDoubleCellFactory =
              new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
        @Override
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
      Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> protocolloLottoCellFactory =
              new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
        @Override
        public TableCell call(TableColumn p) {
          return new EditingCellStringDocumenti();
        }
      };

      Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> booleanCellFactory =
              new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
        @Override
        public TableCell call(TableColumn p) {

          return new EditingCellBoolean();
        }
      };


      Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> ggInvKgCellFactory =
              new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
        @Override
        public TableCell call(TableColumn p) {
          return new EditingCellIntDocumenti();
        }
      };
      Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> qtaKgCellFactory =
              new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
        @Override
        public TableCell call(TableColumn p) {
          // The weight-grid quantity cell receives null, while the vessel and lot quantity cells
          // below receive this controller.
          return new EditingCellDoubleKg(null);
        }
      };
      Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> qtaLottoCellFactory =
              new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
        @Override
        public TableCell call(TableColumn p) {
          // The lot quantity cell is given this controller, so it can reach its public fields and
          // methods.
          return new EditingCellDoubleLottoVE(TabUSSDController.this);
        }
      };

        /*OPERAZIONI VINO ESISTENTE*/
      column_gginv_vasca_ve.setCellFactory(ggInvVascaCellFactory);
      // Each commit handler writes the new value into the row object at the edited index. getItems
      // returns the lista_* list bound by setItems, so salva sees the edit.
      column_gginv_vasca_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  .setColumn_gginvecchiamento(t.getNewValue());
              }
            }
      );
      // One factory serves both the kg and the litre columns of the vessel grid, and each cell
      // gets this controller.
      Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> qtaVascaCellFactory =
              new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
        @Override
        public TableCell call(TableColumn p) {
          return new EditingCellDoubleVascaVE(TabUSSDController.this);
        }
      };

      column_qtaKg_ve.setCellFactory(qtaVascaCellFactory);
      column_qtaKg_ve.setOnEditCommit(
              new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
        @Override
        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
            t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
                    .setColumn_qtaKg(t.getNewValue());
        }
      }
      );
      // Litres and kg are edited separately; nothing here recomputes one from the other.
      column_qtaL_ve.setCellFactory(qtaVascaCellFactory);
      column_qtaL_ve.setOnEditCommit(
              new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
        @Override
        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
            t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
                    .setColumn_qtaL(t.getNewValue());
        }
      }
      );
      
      // The committed Boolean becomes the row's column_invio, later written as flg_invio 1 or 0.
      column_invio_ve.setCellFactory(booleanCellFactory);
      column_invio_ve.setOnEditCommit(
              new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
        @Override
        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
          t.getTableView().getItems().get(
                  t.getTablePosition().getRow())
                  .setColumn_invio(t.getNewValue());
        }
      }
      );
      column_tenorezucchero_ve.setCellFactory(tenoreZuccheroCellFactory);
      column_tenorezucchero_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione> t) {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  .setColumn_tenorezucchero(t.getNewValue());
              }
            }
      );
      column_percigp_ve.setCellFactory(stringDoubleCellFactory);
      column_percigp_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  .setColumn_percigp(t.getNewValue());
              }
            }
      );
      column_titoloalcoltot_ve.setCellFactory(stringDoubleCellFactory);
      column_titoloalcoltot_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  .setColumn_titoloalcoltot(t.getNewValue());
              }
            }
      );
      column_titoloalcolpot_ve.setCellFactory(stringDoubleCellFactory);
      column_titoloalcolpot_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  .setColumn_titoloalcolpot(t.getNewValue());
              }
            }
      );
      column_titoloalcoleff_ve.setCellFactory(stringDoubleCellFactory);
      column_titoloalcoleff_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  .setColumn_titoloalcoleff(t.getNewValue());
              }
            }
      );

      column_nprotocollovasca_ve.setCellFactory(textCellFactory);
      column_nprotocollovasca_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  .setColumn_numprot(t.getNewValue());
              }
            }
      );
      column_entecertvasca_ve.setCellFactory(enteCertCellFactory);
      column_entecertvasca_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione> t) {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  .setColumn_entecert(t.getNewValue());
              }
            }
      );
      // The date cell commits a java.util.Date, which insert_update formats as yyyy-MM-dd.
      column_datacertvasca_ve.setCellFactory(dateCellFactory);
      column_datacertvasca_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Date>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Date> t) {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  .setColumn_dataido(t.getNewValue());
              }
            }
      );

      /**
       * ********************************************************************
       ************** OPERAZIONI LOTTO **************************
       ********************************************************************
       */

      column_prodottolotto_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodotto"));
      // Lot grid bindings; column_prodottoMexal is the external code that salva sends with the
      // "#@" prefix.
      column_prodottodescrlotto_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottodescr"));
      column_prodottomxlotto_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottoMexal"));
      column_nprotocollolotto_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_numprot"));
      column_entecertlotto_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_entecert"));
      column_datacertlotto_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Date>("column_dataido"));
      column_codicelotto_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_lotto"));
      column_percigplotto_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_percigp"));
      column_titoloalcoltotlotto_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoltot"));
      column_titoloalcolpotlotto_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcolpot"));
      column_titoloalcolefflotto_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoleff"));
      column_tenorezuccherolotto_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_tenorezucchero"));
      // The quantity column of the lot grid shows the package count, not kg.
      column_qtalotto_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_nconfez"));
      column_gginv_lotto_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_gginvecchiamento"));

      column_gginv_lotto_ve.setCellFactory(ggInvLottoCellFactory);
      column_gginv_lotto_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  .setColumn_gginvecchiamento(t.getNewValue());
              }
            }
      );
      // The committed package count is what salva validates and what insert_update multiplies by
      // the nominal volume.
      column_qtalotto_ve.setCellFactory(qtaLottoCellFactory);
      column_qtalotto_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  .setColumn_nconfez(t.getNewValue());
              }
            }
      );
      column_percigplotto_ve.setCellFactory(lottoStringDoubleCellFactory);
      column_percigplotto_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  .setColumn_percigp(t.getNewValue());
              }
            }
      );
      column_titoloalcoltotlotto_ve.setCellFactory(lottoStringDoubleCellFactory);
      column_titoloalcoltotlotto_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  .setColumn_titoloalcoltot(t.getNewValue());
              }
            }
      );
      column_titoloalcolpotlotto_ve.setCellFactory(lottoStringDoubleCellFactory);
      column_titoloalcolpotlotto_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  .setColumn_titoloalcolpot(t.getNewValue());
              }
            }
      );
      column_titoloalcolefflotto_ve.setCellFactory(lottoStringDoubleCellFactory);
      column_titoloalcolefflotto_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  .setColumn_titoloalcoleff(t.getNewValue());
              }
            }
      );
      column_tenorezuccherolotto_ve.setCellFactory(tenoreLottoCellFactory);
      column_tenorezuccherolotto_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione> t) {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  .setColumn_tenorezucchero(t.getNewValue());
              }
            }
      );
      column_nprotocollolotto_ve.setCellFactory(protocolloLottoCellFactory);
      column_nprotocollolotto_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  .setColumn_numprot(t.getNewValue());
              }
            }
      );
      column_entecertlotto_ve.setCellFactory(enteCertCellFactory);
      column_entecertlotto_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione> t) {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  .setColumn_entecert(t.getNewValue());
              }
            }
      );
      column_datacertlotto_ve.setCellFactory(dateCellFactory);
      column_datacertlotto_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Date>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Date> t) {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  .setColumn_dataido(t.getNewValue());
              }
            }
      );
      column_codicelotto_ve.setCellFactory(textCellFactory);
      column_codicelotto_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  .setColumn_lotto(t.getNewValue());
              }
            }
      );

      /**
       * ********************************************************************
       ************** FINE OPERAZIONI LOTTO **************************
       ********************************************************************
       */
      // DICHIARAZIONE CELLE TABELLA OPERAZIONI IN KG
      column_id_kg_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
      // Weight grid bindings; column_id holds the movement id for rows loaded by modifica and 0
      // for rows added by hand.
      column_prodotto_kg_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodotto"));
      column_prodottodescr_kg_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottodescr"));
      column_qta_kg_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
      column_percigpkg_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_percigp"));
      column_titoloalcoltotkg_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoltot"));
      column_titoloalcolpotkg_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcolpot"));
      column_titoloalcoleffkg_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoleff"));
      column_tenorezuccherokg_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_tenorezucchero"));
      column_gginv_kg_ve.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_gginvecchiamento"));

      column_gginv_kg_ve.setCellFactory(ggInvKgCellFactory);
      column_gginv_kg_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  .setColumn_gginvecchiamento(t.getNewValue());
              }
            }
      );
      // The committed value is the kg quantity that salva sends and insert_update negates.
      column_qta_kg_ve.setCellFactory(qtaKgCellFactory);
      column_qta_kg_ve.setOnEditCommit(
              new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
        @Override
        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
          t.getTableView().getItems().get(
                  t.getTablePosition().getRow())
                  .setColumn_qtaKg(t.getNewValue());
        }
      }
      );
      column_tenorezuccherokg_ve.setCellFactory(tenoreZuccheroCellFactory);
      column_tenorezuccherokg_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione> t) {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  .setColumn_tenorezucchero(t.getNewValue());
              }
            }
      );
      column_percigpkg_ve.setCellFactory(stringDoubleCellFactory);
      column_percigpkg_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  .setColumn_percigp(t.getNewValue());
              }
            }
      );
      column_titoloalcoltotkg_ve.setCellFactory(stringDoubleCellFactory);
      column_titoloalcoltotkg_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  .setColumn_titoloalcoltot(t.getNewValue());
              }
            }
      );
      column_titoloalcolpotkg_ve.setCellFactory(stringDoubleCellFactory);
      column_titoloalcolpotkg_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  .setColumn_titoloalcolpot(t.getNewValue());
              }
            }
      );
      column_titoloalcoleffkg_ve.setCellFactory(stringDoubleCellFactory);
      column_titoloalcoleffkg_ve.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow())
                  .setColumn_titoloalcoleff(t.getNewValue());
              }
            }
      );

      HashMap lis = FXMLDocumentController.util.getParameters();
      // The cast requires the parameter to be stored as an Integer.
      WBS_SHOW_LISTE_OPERAZIONI = (Integer) lis.get("WBS_SHOW_LISTE_OPERAZIONI");

      // resetta fills the sigla and exemption combos and sets today's date before the list of
      // operations is loaded.
      resetta();

      refreshLista();

      // Certifiers, customers and sugar contents are loaded after the reset, with the sugar list
      // last.
      riempiComboBoxEnteCertificatore();
      setComboboxAutoCompleteFornitori("C");
      riempiListaTenore();

    } catch (JSONException | IOException | URISyntaxException ex) {
      Logger.getLogger(TabUSSDController.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

    /**
     * Fitness records offered by btnAggiungiVascaVE when a product needs one; the list is rebuilt
     * on each use.
     */
    public ObservableList<IdoneitaImbSfuso> lista_cmbxidoneita_ve = FXCollections.observableArrayList();
    /**
     * Hidden by a local variable of the same name in btnAggiungiVascaVE, which reads the parameter
     * each time.
     */
    boolean GESTIONE_VASCHE=false;


    /**
     * Adds a row to the weight grid from a product chosen in a modal search. Quantities start at 0
     * and are typed in the grid.
     */
    @FXML
    private void btnAggiungiKgVE() throws IOException, JSONException{
    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
    Stage stage = new Stage();
    stage.setMaximized(false);
    stage.setTitle("Prodotto");
    stage.setScene(new Scene(loader.load()));        
    // The extra filter is appended to the search query: the category must fall in the listed
    // ranges, the unit must be Kg, and the density must be 0.
    SearchProdottoController controller = (SearchProdottoController) loader.getController();                                                                  
    // filtro prodotti in Kg con massa volumica nulla

    String filter = "  AND "
    + "(((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=40) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR (CAST(sian_cat_prodotto AS UNSIGNED)>=200 AND CAST(sian_cat_prodotto AS UNSIGNED)<=209) ) AND sian_um='Kg'"
    + " ) AND"
    + " ("
    + "  ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=40) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR (CAST(sian_cat_prodotto AS UNSIGNED)>=200 AND CAST(sian_cat_prodotto AS UNSIGNED)<=209) ) AND sian_massa_volumica=0"
    + " )";
    // The filter goes in as the second argument, with the first and third left empty.
    controller.setSearch("",filter,"");        
    stage.initModality(Modality.APPLICATION_MODAL);
    stage.setResizable(false);
    stage.showAndWait();
    
    String codiceProdotto="", descrProdotto="";
    codiceProdotto = controller.getCodice();
    descrProdotto = controller.getDesString();
    String lotto= "";

   
    // An empty code, such as from a closed window, adds nothing.
    if (!codiceProdotto.equals("")) {
        // The row has id 0, empty vessel fields and the external code from the search controller;
        // quantity and details are edited in the grid.
        lista_kg_ve.add(new ColumnTablePoolCompleta(0,
                    codiceProdotto,
                    descrProdotto,
                    "",
                    "",
                    0d,
                    0d,
                    "",
                    "",
                    "",
                    "", 
                    null,
                    0d,
                    0d,
                    false,
                    "",lotto,null,null,controller.getCodiceMX(),"","",0.0d,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    0d
                ));
    }                

    table_kg_ve.setItems(lista_kg_ve);
    }

    @FXML
    private void btnEliminaKgVE(){
    	int idriga;
        // getSelectedIndex returns -1 when no row is selected, in which case nothing is removed.
        idriga = table_kg_ve.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_kg_ve.remove(idriga);
            table_kg_ve.setItems(lista_kg_ve);
        }
    }
    
    /**
     * Adds a vessel row in three modal steps: pick a product, optionally pick a fitness record,
     * then pick a vessel holding that product.
     */
    @FXML
    private void btnAggiungiVascaVE() {
    try {
    	FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
        Stage stage = new Stage();
        stage.setMaximized(false);
        stage.setTitle("Prodotto");
        stage.setScene(new Scene(loader.load()));        
        SearchProdottoController controller = (SearchProdottoController) loader.getController();
        String filter="";   

        HashMap lis = FXMLDocumentController.util.getParameters();
        // GESTIONE_VASCHE must be stored as a Boolean; it selects both the product filter and the
        // vessel filter below.
        boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");

        if(GESTIONE_VASCHE){
        // Products qualify when the physical state is 1, the category is in the listed ranges, and
        // the unit is l or the density is above zero. ">0" is passed as the third search argument.
        filter = " AND "
                  + "(CAST(sian_cod_stato_fisico AS UNSIGNED)=1  AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=42) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR CAST(sian_cat_prodotto AS UNSIGNED)= 134 OR (CAST(sian_cat_prodotto AS UNSIGNED)>=200 AND CAST(sian_cat_prodotto AS UNSIGNED)<=209) ) AND sian_um='l' )"
        + " OR "
        + "(CAST(sian_cod_stato_fisico AS UNSIGNED)=1  AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=42) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR (CAST(sian_cat_prodotto AS UNSIGNED)>=200 AND CAST(sian_cat_prodotto AS UNSIGNED)<=209) ) AND sian_massa_volumica>0 )";
        controller.setSearch("",filter,">0");
        } else {
        // Without vessel management, the category list of the density branch also includes 134,
        // and the third argument stays empty.
        filter = " AND "
                + "(CAST(sian_cod_stato_fisico AS UNSIGNED)=1  AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=42) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR CAST(sian_cat_prodotto AS UNSIGNED)= 134 OR (CAST(sian_cat_prodotto AS UNSIGNED)>=200 AND CAST(sian_cat_prodotto AS UNSIGNED)<=209) ) AND sian_um='l' )" 
        + " OR "
        + "(CAST(sian_cod_stato_fisico AS UNSIGNED)=1  AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=42) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 OR CAST(sian_cat_prodotto AS UNSIGNED)= 134 OR (CAST(sian_cat_prodotto AS UNSIGNED)>=200 AND CAST(sian_cat_prodotto AS UNSIGNED)<=209) ) AND sian_massa_volumica>0 )";
        controller.setSearch("",filter,"");
        }
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.showAndWait();

        String codiceProdotto="", descrizioneProdotto="";
        codiceProdotto = controller.getCodice();
        descrizioneProdotto = controller.getDesString();
        controller.getCategoriaProd();
        // The certificate type decides whether a fitness record is offered; only the value "2"
        // does so.
        String atto_cert=controller.getAttoCert();
        if (!codiceProdotto.equals("")) {
            String ido = "";

            if(atto_cert.equals("2"))
            {
                // The answer is a bracketed, comma-separated list of records whose three parts are
                // separated by "#@"; any "null" text is removed first.
                String res = FXMLDocumentController.ricerca.idoneitaAnagGiacenza(codiceProdotto).replace("null","");
                if (res.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",res);
                    return;
                }
                if ((!res.equals("[]")))
                {
                    lista_cmbxidoneita_ve.clear();
                    // Each record becomes an IdoneitaImbSfuso built from its three parts.
                    String[] row=res.replace("[","").replace("]","").split(",");
                    for (int i=0; i<row.length;i++)
                    {
                        String [] rowinrow=row[i].split("\\#@", -1);
                        if (rowinrow.length>0) {
                        lista_cmbxidoneita_ve.add(new IdoneitaImbSfuso(rowinrow[0],rowinrow[1],rowinrow[2]));
                        }
                    }
                    int ui=0;
                    if (lista_cmbxidoneita_ve.size()>0)
                    {
                        List l=new ArrayList();
                        for(int i=0;i<lista_cmbxidoneita_ve.size();i++){
                            // ui advances with i, so each line shows the code, description and
                            // certifier of record i joined by " | ".
                            l.add(lista_cmbxidoneita_ve.get(ui).getCodice()+" | "+lista_cmbxidoneita_ve.get(ui).getDescrizione()+" | "+lista_cmbxidoneita_ve.get(ui).getEntecert());
                            ui++;
                        }
                        // Returns the chosen line, or an empty string when the dialog is
                        // cancelled.
                        ido= choiceInputDialog("Idoneita","Scegli l'idoneit\u00e0","Idoneita ",l);
                    }
                }
            }


            CodiceDescrizione ente_cert= null;
            String data_ido="";
            String num_prot="";
            String ente="";
            if(!ido.equals(""))
            {
                // The chosen line is split back on " | ", giving protocol number, date and
                // certifier name, in that order.
                String [] val=ido.split(" \\| ");
                num_prot=val[0].trim();
                data_ido=val[1].trim();
                ente=val[2].trim();
                // The certifier becomes a selectable value only when its name maps to an id.
                String rest=FXMLDocumentController.ricerca.getIdEnteCertificatore(val[2].trim());
                if(!rest.equals(""))
                {
                    ente_cert = new CodiceDescrizione(rest,val[2].trim());
                }
            }

            // The second modal lists vessels. With vessel management it shows only those holding
            // stock of this product with the chosen fitness data; with no fitness record chosen,
            // those parts are matched against empty strings.
            FXMLLoader loader2 = new FXMLLoader(getClass().getResource("/vin/view/SearchVascaVendita.fxml"));
            Stage stage2 = new Stage();
            stage2.setMaximized(false);
            stage2.setTitle("Vasca");
            stage2.setScene(new Scene(loader2.load()));        
            SearchVascaVenditaController controller2 = (SearchVascaVenditaController) loader2.getController();       

            if(GESTIONE_VASCHE==true) {
                String filter2 = " WHERE giacenza>0 AND cod_tipo_vino='"+codiceProdotto+"' AND data_ido='"+data_ido+"' AND ente_cert='"+ente+"' AND num_prot_ido='"+num_prot+"' GROUP BY codice_vaso ";
                controller2.setSearch("",filter2);
            } else {
                // Without vessel management only a GROUP BY is passed, as the first argument
                // instead of the second.
                String filter2 = " GROUP BY codice_vaso ";
                controller2.setSearch(filter2,"");
            }
            stage2.initModality(Modality.APPLICATION_MODAL);
            stage2.setResizable(false);
            stage2.showAndWait(); 
            
            
            String codicevasca="", descrvasca="";
            double capacita = 0.00, residuo=0.00, giacenza=0.00;
            double qta = 0.00;
            int id_vasca = 0;
            // Vessel code, description, capacity, residual, stock and id are read from the second
            // controller after its window closes.
            codicevasca = controller2.getCodice();
            descrvasca = controller2.getDescrizione();
            capacita = controller2.getCapacita();
            residuo = controller2.getResiduo();
            giacenza= controller2.getGiacenza();
            id_vasca= controller2.getID();
            int s=0;      
            // An empty vessel code, from a closed window, adds nothing.
            if (!codicevasca.equals("")) {                        
                qta = giacenza;
                Date dt = null;                     
                    if(!data_ido.equals(""))
                    {
                        // The date is rewritten with slashes before parseStringToDate reads it.
                        data_ido= data_ido.replace("-", "/"); 
                        dt = FXMLDocumentController.util.parseStringToDate(data_ido);
                    }                    
                // The row's id is the vessel id. Stock and residual are rounded to three decimals,
                // capacity goes in last, and kg and litres start at 0 for the user to type.
                lista_vasca_ve.add(new ColumnTablePoolCompleta(id_vasca,
                                                codiceProdotto,
                                                descrizioneProdotto,
                                                codicevasca,
                                                descrvasca,
                                                controller.util.MyMathRound(giacenza,3),
                                                controller.util.MyMathRound(residuo,3),
                                                "",
                                                "",
                                                "",
                                                "", 
                                                null,
                                                0d,
                                                0d,
                                                false,
                                                "",
                                                num_prot,ente_cert,dt,controller.getCodiceMX(),"","",0.0d,
                                                "",
                                                "",
                                                "",
                                                "",
                                                "",
                                                "",
                                                "",
                                                "",
                                                "",
                                                capacita
                   ));
            table_vasca_ve.setItems(lista_vasca_ve);
      } }
      
    } catch (IOException | JSONException | ParseException | URISyntaxException ex) {
     FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.toString());
    }
    }

    
    @FXML
    private void btnEliminaVascaVE() {
    	int idriga;
        idriga = table_vasca_ve.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_vasca_ve.remove(idriga);
            table_vasca_ve.setItems(lista_vasca_ve);
        }
    }

    /***
    *
    * dialog di scelta: restituisce la voce selezionata, stringa vuota se annullato
    *
    ***/
    public String choiceInputDialog(String title,String headerText, String contentText, List choices)
    {
       // Shows a choice dialog with no preselection over the given items. It returns the chosen
       // item, or an empty string when the dialog is cancelled or nothing was chosen.
       ChoiceDialog<String> choice = new ChoiceDialog<>(null, choices);
       // The converter compares button data: any button whose data is CANCEL_CLOSE yields null,
       // which showAndWait turns into an empty Optional.
       choice.setResultConverter(dialogButton -> {
       ButtonType btn1 = new ButtonType("Annulla", ButtonBar.ButtonData.CANCEL_CLOSE);
       if (dialogButton.getButtonData() == btn1.getButtonData()) {
           return null;
           }
       return choice.getSelectedItem();
       } );

       choice.setTitle(title);
       choice.setHeaderText(headerText);
       choice.setContentText(contentText);

       Optional<String> result = choice.showAndWait();
       // The result is present only when a non-null item came back, so pressing OK with no
       // selection also returns "".
       if (result.isPresent())
       {
           return choice.getSelectedItem();
       }
       else return "";
    }

    /**
     * Customer combo items, headed by a null entry; filled by setComboboxAutoCompleteFornitori.
     */
    public ObservableList<CodiceDescrizione> lista_cmbx_fornitori = FXCollections.observableArrayList();
    /**
     * Keyed by customer code; filled together with lista_cmbx_fornitori.
     */
    public HashMap<String, List> mapMexalCliFor = new HashMap<>();

    /**
     * Adds a bottled-lot row. The product comes from a modal search limited to physical states
     * above 1 and the listed categories; a lot is then chosen among those recorded for that
     * product.
     */
    @FXML
    private void btnAggiungiLottoVE() throws IOException, JSONException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoDocumenti.fxml"));
        Stage stage = new Stage();

        stage.setMaximized(false);
        stage.setTitle("Prodotto");
        stage.setScene(new Scene((Pane) loader.load()));
        SearchProdottoDocumentiController controller = loader.<SearchProdottoDocumentiController>getController();
        controller.setSearch("", " AND CAST(sian_cod_stato_fisico AS UNSIGNED)>1 "
                + " AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=35) "
                + "OR (CAST(sian_cat_prodotto AS UNSIGNED)>=37 AND CAST(sian_cat_prodotto AS UNSIGNED)<=42)"
                + " OR (CAST(sian_cat_prodotto AS UNSIGNED)>=101 "
                + "AND CAST(sian_cat_prodotto AS UNSIGNED)<=117) "
                + "OR (CAST(sian_cat_prodotto AS UNSIGNED)>=123 "
                + "AND CAST(sian_cat_prodotto AS UNSIGNED)<=126) "
                + "OR CAST(sian_cat_prodotto AS UNSIGNED)= 128 "
                + "OR CAST(sian_cat_prodotto AS UNSIGNED)= 134 "
                + "OR (CAST(sian_cat_prodotto AS UNSIGNED)>=131 "
                + "AND CAST(sian_cat_prodotto AS UNSIGNED)<=134) "
                + "OR (CAST(sian_cat_prodotto AS UNSIGNED)>=200 "
                + "AND CAST(sian_cat_prodotto AS UNSIGNED)<=209) )");
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.showAndWait();
        String codiceProdotto = "";
        String descrProdotto = "";
        String codmx = "";
        codiceProdotto = controller.getCodice();
        descrProdotto = controller.getDesString();
        codmx = controller.getCodiceMX();
        String cod_lotto = "";
        //cerco lotto per quel prodotto
        String lotti = FXMLDocumentController.ricerca.getLottiFromTableCMovimentiLotti(codiceProdotto);
        // The choices start with an empty entry, so the lot can be left blank.
        List<String> choices = new ArrayList<>();

        // On a lookup error an alert is shown and the row is still added, with no lot.
        if (!lotti.contains("#ERR")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(lotti);

            choices.add("");
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec = arrayJson.getJSONObject(i);
                choices.add(rec.getString("cod_lotto"));
            }
            cod_lotto = choiceInputDialog("Lotto", "Scegli un Lotto", "Lotto", choices);
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", lotti);
        }
        // The row starts with 0 packages; the count is typed in the grid and validated in salva.
        lista_lotto_ve.add(new ColumnTablePoolCompleta(0, codiceProdotto, descrProdotto, "", "", 0.0, 0.0,
                "", "", "", "", null, 0.0, 0.0, false, "", "", null,
                null, codmx, "", cod_lotto, 0.0, "", "", "", "", "", "", "", "", "", 0.0));
        table_lotto_ve.setItems(lista_lotto_ve);
    }

    @FXML
    private void btnEliminaLottoVE() {
        // -1 means no selection, so nothing is removed.
        int idriga = table_lotto_ve.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_lotto_ve.remove(idriga);
            table_lotto_ve.setItems(lista_lotto_ve);
        }
    }

    /**
     * Fills lista_entecertificatore with the current company's certifiers, headed by null. Each
     * item's code is the numeric id as text, the same form getIdEnteCertificatore returns in
     * modifica and btnAggiungiVascaVE.
     */
    private void riempiComboBoxEnteCertificatore() throws JSONException {
        lista_entecertificatore.clear();

        lista_entecertificatore.add(null);
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<List> value_set = new ArrayList();
        List<Boolean> lastID = new ArrayList();
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT id,descrizione FROM ente_certificatore WHERE azienda='" + FXMLDocumentController.GLOBAL_AZIENDA
                + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' ");
        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null,
                (String[][]) null, lastID, null);
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);//spedisce


        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

            for (int i = 0; i < arrayJson.length(); i++) {

                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    // Ids are read as integers and turned into text for the code.
                    lista_entecertificatore.add(new CodiceDescrizione(rec.getInt("id") + "", rec.getString("descrizione")));

                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }

            }

        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            return;
        }
    }

    //**************************************************** TAB DICHIARAZIONE
    public void setComboboxAutoCompleteFornitori(String st) throws JSONException, IOException {

        // Loads every customer record and turns each into a combo item of code and company name,
        // also keyed by code in mapMexalCliFor.
        try {
            String descrizione = "";
            String codice = "";
            String localita = "";
            String cap = "";
            String provincia = "";
            String indirizzo = "";
            String pers_giuridica = "";
            String cod_fiscale = "";
            String piva = "";
            String paese_iso = "";
            String cod_istat_prov_comune = "";
            int cod_pag = 0;
            String web = "";
            String email = "";
            String fax = "";
            String telefono = "";
            lista_cmbx_fornitori.clear();
            // The null entry keeps an empty choice at the top.
            lista_cmbx_fornitori.add(null);
            mapMexalCliFor.clear();
            List list = new ArrayList();
            // Empty arguments ask for all customers rather than a single code, unlike the lookup
            // in salva.
            String ar = FXMLDocumentController.util.searchCliForDB("", "");
            if (!ar.contains("#ERR:")) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(ar);
                for (int k = 0; k < arrayJson.length(); k++) {
                    list.clear();
                    JSONObject rec = arrayJson.getJSONObject(k);
                    descrizione = rec.getString("rag_soc");
                    codice = rec.getString("codice");
                    indirizzo = rec.getString("indirizzo");
                    localita = rec.getString("localita");
                    cap = rec.getString("cap");
                    provincia = rec.getString("provincia");
                    piva = rec.getString("p_iva");
                    cod_fiscale = rec.getString("cod_fisc");

                    // Same inversion as in salva: "S" gives "N", anything else gives "S".
                    if (rec.getString("pers_fisica").equals("S")) {
                        pers_giuridica = "N";
                    } else {
                        pers_giuridica = "S";
                    }

                    paese_iso = rec.getString("paese_iso");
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
                    mapMexalCliFor.put(codice, list);
                    lista_cmbx_fornitori.add(new CodiceDescrizione(codice, descrizione));
                }
                // The items are attached before AutoCompleteComboBoxListener is created on the
                // combo, which salva later reads through getComboBoxValue.
                cmbx_codicesoggetto_ussd.setItems(lista_cmbx_fornitori);
                new AutoCompleteComboBoxListener<>(cmbx_codicesoggetto_ussd);

            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ar);
                return;
            }

        } catch (JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }
}
