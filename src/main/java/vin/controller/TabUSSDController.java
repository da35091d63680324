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

public class TabUSSDController implements Initializable {

    @FXML
    public ComboBox cmbx_sigla_ve;
    @FXML
    public TextField editText_serie_ve;
    @FXML
    public TextField editText_numero_ve;
    @FXML
    public DatePicker dtp_data_ve;
    @FXML
    public CheckBox check_idSian_ve;
    @FXML
    public ComboBox cmbx_esoneroderoga_ve;
    @FXML
    public ComboBox cmbx_codicesoggetto_ussd;
    @FXML
    public TextField editText_numerodocgiust_ussd;
    @FXML
    public DatePicker dtp_docgiustificativo_ussd;
    @FXML
    public TextArea note_ussd;
    List<String> docsMX = null;
    public int idRowSelected = -1;

    public ObservableList<ColumnTablePoolCompleta> lista_vasca_ve = FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolCompleta> lista_lotto_ve = FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolCompleta> lista_kg_ve = FXCollections.observableArrayList();
    public boolean flag_modifica = false;
    boolean controlIfChangeDate = false;

    /**
     * Validates the form, creates the Mexal document for the "SL" sigla and stores the record.
     */
    public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {
        controlIfChangeDate = false;
        List<String> sianList = new ArrayList<>();
        List<String> tankList = new ArrayList<>();
        List<String> prodList = new ArrayList<>();
        List<String> refList = new ArrayList<>();
        HashMap lis = FXMLDocumentController.util.getParameters();
        String mexalCollegamentoDS2 = lis.get("MEXAL_COLLEGAMENTO").toString();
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
        String[] campi_vuoti = new String[20];
        int count = 0;
        int[] mx_doc_num_dbp = null;
        String data_oper = "";
        LocalDate enddtp = (LocalDate) dtp_data_ve.getValue();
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
        CodiceDescrizione er = AutoCompleteComboBoxListener.getComboBoxValue(cmbx_codicesoggetto_ussd);
        if (er != null) {
            codicli = er.getCodice();
            mx_doc_clifor = codicli;
            if (!mx_doc_clifor.equals("")) {
                JSONObject rec;
                List list = new ArrayList<>();
                String ar = FXMLDocumentController.util.searchCliForDB(mx_doc_clifor, "");
                if (!ar.contains("#ERR:")) {
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(ar);
                    for (int k = 0; k < arrayJson.length(); k++) {
                        list.clear();
                        rec = arrayJson.getJSONObject(k);
                        String persona_giuridica = "";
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
        if (dtp_docgiustificativo_ussd != null) {
            LocalDate enddtwp = (LocalDate) dtp_docgiustificativo_ussd.getValue();
            if (enddtwp != null) {
                data_docgiust = enddtwp.toString();
            }
        }
        String num_docgiust = editText_numerodocgiust_ussd.getText().trim();
        CodiceDescrizione cd = (CodiceDescrizione) cmbx_sigla_ve.getSelectionModel().getSelectedItem();
        String sigla = "";
        if (cd != null) {
            sigla = cd.getCodice();
        }
        CodiceDescrizione cde = (CodiceDescrizione) cmbx_esoneroderoga_ve.getSelectionModel().getSelectedItem();
        String codice_esoneroderoga = "";
        if (cde != null) {
            codice_esoneroderoga = cde.getCodice();
        }
        String serie = editText_serie_ve.getText().trim();
        String numero = editText_numero_ve.getText().trim();
        // VALIDAZIONE
        if (data_oper.equals("")) {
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

        //VALIDAZIONE
        if (lista_lotto_ve.size() == 0 && lista_vasca_ve.size() == 0 && lista_kg_ve.size() == 0) {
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
        if (magazzino.contains("#ERR")) {
            campi_vuoti[count] = magazzino;
            count++;
        }

        // on edit, a changed date needs confirmation before the progressive is lost
        if (flag_modifica) {
            boolean trap = check_idSian_ve.isSelected();
            boolean dater = FXMLDocumentController.util.checkIFSameDate(idRowSelected, data_oper);
            if (trap == false && dater == false) {
                TextInputDialog dialogim = new TextInputDialog("");
                dialogim.setTitle("SICUREZZA");
                dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                dialogim.setContentText("Password (PROCEDI):");
                Optional<String> resultim = dialogim.showAndWait();
                if (resultim.isPresent() && resultim.get().trim().trim().equals("PROCEDI")) {
                    controlIfChangeDate = true;
                }
            }

        }

        if (campi_vuoti[0] != null) {
            // si presentano errori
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
            docsMX = new ArrayList();
            if (sigla.equals("SL")) {
                List<String> prodotto = new ArrayList();
                List<Double> qta = new ArrayList();
                List<String> lotto = new ArrayList();
                List<Double> lotto_qta = new ArrayList();
                prodotto.clear();
                qta.clear();
                lotto.clear();
                lotto_qta.clear();
                if (lista_kg_ve.size() > 0) {
                    for (int i = 0; i < lista_kg_ve.size(); i++) {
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
                            prodotto.add("#@" + lista_lotto_ve.get(i).getColumn_prodottoMexal());
                            String f = lista_lotto_ve.get(i).getColumn_nconfez() + "";
                            qta.add(Double.parseDouble(f));
                            lotto.add(lista_lotto_ve.get(i).getColumn_lotto() + "");
                            lotto_qta.add(Double.parseDouble(f));
                        }
                    }
                }
                if (prodotto.size() > 0) {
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
                        if (ret.contains("Documento")) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                            return;
                        } else {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                            return;
                        }
                    }
                    docsMX.add(ret);
                }
            }

            // sigla, serie and numero are taken from the created Mexal documents
            for (int i = 0; i < docsMX.size(); i++) {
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

            insert_update(data_oper, sigla, serie, numero, idRowSelected, codice_esoneroderoga, data_docgiust, num_docgiust, nota,
                    mx_doc_rag_soc, mx_doc_indirizzo, mx_doc_localita, mx_doc_cap, mx_doc_provincia, mx_doc_codfiscale, mx_doc_piva, mx_doc_persgiu,
                    mx_doc_clifor, mx_cod_istat_prov_comune, mx_doc_iso, mx_doc_cliforTipo);
        }
    }
}
