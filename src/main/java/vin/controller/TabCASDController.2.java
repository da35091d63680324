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
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniDocumenti;
import vin.Class.ColumnTablePoolCompleta;
import vin.Uility.AutoCompleteComboBoxListener;

/**
 * Controller for the CASD tab: validates the entered fields, sends the
 * document to Mexal and resets the form.
 */
public class TabCASDController implements Initializable {
    
    @FXML
    public ComboBox cmbx_sigla_aq;
    @FXML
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
    public TextField editText_numerodocgiust_casd;
    @FXML
    public DatePicker dtp_docgiustificativo_casd;
    @FXML
    public TextArea note_casd;
    
    List<String> docsMX = null;
    /**
     * Integer.MAX_VALUE is the starting value; resetta sets it back.
     */
    int mx_id = Integer.MAX_VALUE;
    /**
     * A value of -1 means no row is selected. It is passed to SLCLCreate and insert_update
     * unchanged.
     */
    public int idRowSelected = -1;
    
    
    public ObservableList<ColumnTablePoolCompleta> lista_vasca_aq = FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolCompleta> lista_lotto_aq = FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolCompleta> lista_kg_aq = FXCollections.observableArrayList();
    
    public HashMap<String, List> mapMexalCliFor = new HashMap<>();
    
    /**
     * True while an existing row is being edited; it enables the date-change confirmation in
     * salva.
     */
    public boolean flag_modifica = false;
    
    /**
     * Set to true only after PROCEDI is confirmed, and cleared at the start of every salva.
     */
    boolean controlIfChangeDate = false;
    
    @FXML
    public TableView<ColumnTableOperazioniDocumenti> table_operazioni;

    /**
     * Validates the form and, only if every rule passes, sends the document and saves it through
     * insert_update. Errors are gathered first and shown together in one alert, so nothing is sent
     * while any field is missing.
     */
    public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {
        
        controlIfChangeDate = false;
        List prodotto = new ArrayList();
        List qta = new ArrayList();
        List lotto_vasca = new ArrayList();
        List lotto_numero_ordine = new ArrayList();
        
        // These keys must be present in the parameters, because toString on a missing key throws.
        // Any value other than "true", ignoring case, parses as false.
        HashMap lis = FXMLDocumentController.util.getParameters();
 
        boolean trasMexal = Boolean.parseBoolean(lis.get("MEXAL_COLLEGAMENTO").toString());
        boolean prodLibero = Boolean.parseBoolean(lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString());
        boolean prodConfezionatoLibero = Boolean.parseBoolean(lis.get("MEXAL_PRODUZIONE").toString());
        boolean collegamento_wbsmexallotti = Boolean.parseBoolean(lis.get("WBS_MEXAL_LOTTI").toString());
        
        String mx_doc_rag_soc = "";
        String mx_doc_indirizzo = "";
        String mx_doc_localita = "";
        String mx_doc_cap = "";
        String mx_doc_provincia = "";
        String mx_doc_piva = "";
        String mx_doc_codfiscale = "";
        String mx_doc_persgiu = "";
        
        String campi_vuoti[] = new String[20];
        int count = 0;
        int[] mx_doc_num_dbp = null;
        
       
        String data_oper = "";
        // The operation date is kept in ISO form, for example 2024-03-15. An empty date gives ""
        // and is reported as a missing field.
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
                        // If the search returns several records, each one overwrites the previous,
                        // so the last record's data is what gets used. An "#ERR:" reply or no
                        // matching record leaves all the fields as "".
                        for (int k = 0; k < arrayJson.length(); k++) {
                            list.clear();
                            JSONObject rec = arrayJson.getJSONObject(k);
                            String persona_giuridica = "";
                            // pers_fisica "S" gives persona_giuridica "N"; any other value gives
                            // "S".
                            if(rec.getString("pers_fisica").equals("S")){
                                persona_giuridica = "N";
                            } else {
                                persona_giuridica = "S";
                            }
                            mx_doc_cliforTipo = rec.getString("tipo").trim();
                            mx_doc_rag_soc = rec.getString("rag_soc").trim();
                            // The code typed in the combo is replaced by the one stored on the
                            // record. codicli still keeps the typed code and is what insert_update
                            // receives.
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
                            // cod_pag is read as an int, so this record field must be numeric.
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

        if (data_oper.equals("")) {
            campi_vuoti[count] = "(DataOperazione) Campo obbligatorio";
            count++;
        }
        if (sigla.equals("")) {
            campi_vuoti[count] = "(Sigla) Campo obbligatorio";
            count++;
        }
        // MVV requires the date and number of the justifying document instead of serie and numero.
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
            // For CL, BD and DL an empty numero becomes "0" and serie is not required. Any other
            // sigla apart from MVV needs both numero and serie.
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
        // At least one row is required across the kg, bulk and bottled lists together.
        if (lista_lotto_aq.isEmpty() && lista_vasca_aq.isEmpty() && lista_kg_aq.isEmpty()) {
            campi_vuoti[count] = "(Prodotti) Inserire almeno una riga nel documento";
            count++;
        }
        if (lista_kg_aq.size() > 0) {
            double qta_ = 0;
            // Only the last row's kg value is kept, so the check fails only when that last row is
            // 0 and earlier rows are not checked.
            for (int i = 0; i < lista_kg_aq.size(); i++) {
                qta_ = lista_kg_aq.get(i).getColumn_qtaKg();
            }
            if (qta_ == 0) {
                campi_vuoti[count] = "(Prodotti Kg) Inserire almeno una qta per prodotto";
                count++;
            }
        }
        // Bulk rows are summed, so this fails only when the total kg is 0; the litres total is
        // computed but never tested.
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
        // Same rule for bottled rows: only the last row's number of packages is tested.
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
        
        // A GLOBAL_MAGAZZINO value containing "#ERR" is treated as a validation error, and its
        // text is shown as the message.
        String magazzino = FXMLDocumentController.GLOBAL_MAGAZZINO;
        if (magazzino.contains("#ERR")) {
            campi_vuoti[count] = magazzino;
            count++;
        }
        
        // In edit mode, if the SIAN checkbox is unticked and checkIFSameDate returns false, the
        // user must type PROCEDI to set controlIfChangeDate. Cancelling or any other text leaves
        // it false but does not stop the save.
        if (flag_modifica) {
            boolean trap = check_idSian_aq.isSelected();
            boolean dater = FXMLDocumentController.util.checkIFSameDate(idRowSelected, data_oper);
            if (!trap && !dater) {
                TextInputDialog dialogim = new TextInputDialog("");
                dialogim.setTitle("SICUREZZA");
                dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                dialogim.setContentText("Password (PROCEDI):");
                Optional<String> resultim = dialogim.showAndWait();
                if (resultim.isPresent()
                        && resultim.get().trim().trim().equals("PROCEDI")) {
                    controlIfChangeDate = true;
                }
            }
        }

        // An entry in slot 0 means at least one rule failed, because messages are filled from
        // index 0 without gaps. The array holds 20 slots, well above the number of checks made.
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
            docsMX = new ArrayList<>();
            String id = "0";

            // Only sigla "CL" sends anything to Mexal. For every other sigla docsMX stays empty
            // and the form values go straight to insert_update.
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
                        // Rows whose Mexal product code is empty are left out of the document
                        // silently; they still count for the validation above.
                        if (!lista_kg_aq.get(i).getColumn_prodottoMexal().equals("")) {
                            prodotto_carico_.add(lista_kg_aq.get(i).getColumn_prodotto());
                            qta_carico_.add(lista_kg_aq.get(i).getColumn_qtaKg());

                            lotto_carico_.add("");
                            lotto_qta_carico_.add((double) 0);
                        }
                    }
                }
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
                if (lista_lotto_aq.size() > 0) {
                    // With WBS_MEXAL_LOTTI off, the lot number and its quantity are sent as ""/0
                    // even though the row has a lot.
                    if (collegamento_wbsmexallotti) {
                        for (int i = 0; i < lista_lotto_aq.size(); i++) {
                            if (!lista_lotto_aq.get(i).getColumn_prodottoMexal().equals("")) {
                                // Bottled rows send the Mexal product code with a "#@" prefix. Kg
                                // and bulk rows send the local product code without it.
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

                if (prodotto_carico_.size() > 0) {
                    // The two lotto lists run parallel to the product and quantity lists, one
                    // entry per row. Rows with no lot get "" and 0 to keep the indexes aligned.
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_oper, qta_carico_, prodotto_carico_, "CL", "CAR", "CASD", lotto_carico_, lotto_qta_carico_, idRowSelected);
                    if (ret.contains("#ERR")) {
                        // roll back the documents already created on Mexal
                        for (int i = 0; i < docsMX.size(); i++) {

                            String[] si = new String[1];
                            int[] se = new int[1];
                            int[] nu = new int[1];
                            String[] da = new String[1];
                            String[] cl = new String[1];

                            // Same layout as read below: sigla|serie|numero|yyyyMMdd|..., with
                            // serie and numero parsed as doubles and floored, so "3.0" gives 3.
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
                        // A message containing "Documento" gets an extra instruction to close the
                        // document left open on Mexal and confirm again. Both branches return, so
                        // insert_update is not called after a failed create.
                        if (ret.contains("Documento")) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l\'operazione su WBS");
                            return;
                        } else {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                            return;
                        }
                    } else {
                        docsMX.add(ret);
                    }
                }
            }

            
            // Only the last entry of docsMX survives this loop: its sigla, serie, numero and id
            // replace the values typed in the form. Each entry is split on "|" and must hold at
            // least seven fields; a[3] is read as yyyyMMdd, so "20240315" becomes "2024-03-15".
            // With no entries the form values are kept and id stays "0".
            for (int i = 0; i < docsMX.size(); i++) {
                String[] a = docsMX.get(i).trim().split("\\|");
                String siglae = a[0].toString().trim();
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
            
            
            insert_update(data_oper, sigla, serie, numero, 
                    idRowSelected, codice_esoneroderoga, data_docgiust, num_docgiust, nota, mx_doc_rag_soc, mx_doc_indirizzo, 
                        mx_doc_localita, mx_doc_cap, mx_doc_provincia, mx_doc_codfiscale, mx_doc_piva, mx_doc_persgiu, 
                        codicli, mx_cod_istat_prov_comune, mx_doc_iso, mx_doc_cliforTipo);
        }
    }
    
    /**
     * Puts the form back to a new-document state: lists emptied, date set to today, edit mode off
     * and no row selected. The sigla and esonero/deroga lists are reloaded after their selections
     * are cleared.
     */
    public void resetta() throws JSONException{
        cmbx_esoneroderoga_aq.getSelectionModel().clearSelection();

        mapMexalCliFor.clear();
            
        cmbx_sigla_aq.getSelectionModel().clearSelection();
        setListaComboboxSiglaAQ();
        setListaComboboxEsoneroDerogaAQ();
        
        dtp_docgiustificativo_casd.setValue(null);
        cmbx_codicesoggetto_casd.getEditor().setEditable(true);
        cmbx_codicesoggetto_casd.getEditor().setText("");
        cmbx_codicesoggetto_casd.getSelectionModel().clearSelection();
        editText_numerodocgiust_casd.setText("");
        note_casd.setText("");
        
        editText_serie_aq.setText("");
        editText_numero_aq.setText("");
        // The SIAN id checkbox and its label are hidden again. The checkbox text is set back to
        // "0" and it is unticked, so a later edit starts from unticked.
        check_idSian_aq.setVisible(false);
        label_Sian_aq.setVisible(false);
        check_idSian_aq.setText("0");
        check_idSian_aq.setSelected(false);
        
        dtp_data_aq.setValue(LocalDate.now());
        
        lista_vasca_aq.clear();
        lista_lotto_aq.clear();
        lista_kg_aq.clear();
        
        // The same sentinel values as the field declarations, with -1 meaning no row is selected.
        mx_id = Integer.MAX_VALUE;
        idRowSelected =-1;
        table_operazioni.getSelectionModel().clearSelection();
        
        flag_modifica = false;
    }
}
