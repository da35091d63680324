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
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTablePoolCompleta;

public class TabBABSController implements Initializable {

    //identificativo dell'operazione su sian
    @FXML
    public Label label_Sian;
    @FXML
    public CheckBox check_idSian;
    @FXML
    public DatePicker dtp_data;
    @FXML
    public TextArea note;

    //Colonna 3
    @FXML
    public TextField editText_prodotto3;
    @FXML
    public TextField editText_titolo_alcol_tot3;
    @FXML
    public TextField editText_titolo_alcol_eff3;

    @FXML
    public TextField editText_percigp3;
    @FXML
    public TextField editText_altrevarieta3;

    //Colonna 5    
    @FXML
    private DatePicker dtp_datadocgiust;
    @FXML
    private TextField editText_numdocgiust;
    //Colonna 4
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_esoneroderoga;

    //True se sto modificando un'operazione esistente
    public boolean flag_modifica = false;

    //Lista che contiene i prodotti inseriti
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    //Lista delle causali di esonero/deroga
    ObservableList<CodiceDescrizione> lista_esoneroderoga = FXCollections.observableArrayList();

    List<String> docsMX = null;

    int idRowSelected = 0;
    boolean controlIfChangeDate = false;

    private void riempiEsoneroDeroga() throws JSONException {
        lista_esoneroderoga.clear();
        // The leading null entry lets the combo box offer an empty choice, which saves
        // esonero_deroga as "".
        lista_esoneroderoga.add(null);
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<String[]> Columns = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_causale_obbligo_deroga ");
        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, null);
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        // Any reply containing "#ERR:" is treated as a failure and shown as is; the list then
        // holds only the null entry.
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_esoneroderoga.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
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
     * Hides and resets the SIAN identifier so a new operation starts with no SIAN link.
     */
    public void clearCampi() {
        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        check_idSian.setText("0");
        check_idSian.setSelected(false);
    }

    //----------------------------------SECONDO GRUPPO DI INSERIMENTO------------------------------------------------//
    public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {
        // Cleared at each save so an earlier confirmation does not carry over to the next one.
        controlIfChangeDate = false;
        String sian = "";

        String prodotto1 = "", prodotto2 = "", prodotto3 = "", prodotto4 = "";
        String titoloalcoltot1 = "", titoloalcolpot1 = "", titoloalcoleff1 = "", num_prot1 = "", ente_cert1 = "", data_ido1 = "", tenore_zucchero1 = "";
        String tenore_zucchero3 = "", titoloalcoltot3 = "", titoloalcoleff3 = "", titoloalcolpot3 = "";
        String titoloalcolpot4 = "";
        String titoloalcoleff2 = "", tenore_zucchero2 = "";
        String montegradi = "";
        String perc_igp1 = "", perc_igp2 = "", perc_igp3 = "";
        String note = "", data_operazione = "", temp_double = "";
        double qtaL1 = 0, qtaKg2 = 0, qtaL2 = 0, qtaKg1 = 0, qtaL3 = 0, qtaKg3 = 0;
        String invio_sian_oper = "";
        String esonero_deroga = "";
        String altre_varieta3 = "";

        String num_doc_giust = "";
        String data_doc_giust = "";

        prodotto3 = editText_prodotto3.getText().trim();

        note = this.note.getText().trim();
        //data_operazione
        LocalDate dat = dtp_data.getValue();
        // An empty date picker leaves data_operazione as "".
        if (dat != null) {
            data_operazione = dat.toString();
        }
        dat = dtp_datadocgiust.getValue();
        if (dat != null) {
            data_doc_giust = dat.toString();
        }
        // With no selection esonero_deroga stays "".
        CodiceDescrizione des = (CodiceDescrizione) cmbx_esoneroderoga.getSelectionModel().getSelectedItem();
        if (des != null) {
            esonero_deroga = des.getCodice();
        }
        
        num_doc_giust = editText_numdocgiust.getText().trim();
        perc_igp3 = editText_percigp3.getText().trim();
        titoloalcoltot3 = editText_titolo_alcol_tot3.getText().trim();
        titoloalcoleff3 = editText_titolo_alcol_eff3.getText().trim();
        altre_varieta3 = editText_altrevarieta3.getText().trim();

        // Totals are summed over all rows of each list; an empty list gives 0.
        for (int i = 0; i < lista_1.size(); i++) {
            qtaKg1 = qtaKg1 + lista_1.get(i).getColumn_qtaKg();
            qtaL1 = qtaL1 + lista_1.get(i).getColumn_qtaL();
        }
        for (int i = 0; i < lista_2.size(); i++) {
            qtaKg2 = qtaKg2 + lista_2.get(i).getColumn_qtaKg();
            qtaL2 = qtaL2 + lista_2.get(i).getColumn_qtaL();
        }
        for (int i = 0; i < lista_3.size(); i++) {
            qtaKg3 = qtaKg3 + lista_3.get(i).getColumn_qtaKg();
            qtaL3 = qtaL3 + lista_3.get(i).getColumn_qtaL();
        }

        //Controlli sui campi
        String[] campi_vuoti = new String[20];
        int count = 0;

        //Elenco dei problemi
        for (int i = 0; i < lista_1.size(); i++) {
            prodotto1 = lista_1.get(i).getColumn_prodotto();
            if (prodotto1.equals("")) {
                campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante ";
                count = count + 1;
            } else {
                String stato_fisico = "", atto_certificato = "", classificazione = "", pratica_enologica = "";
                String titoloalcolpot = "", titoloalcoleff = "";
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                JSONArray ret = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                // With several rows only the values from the last one remain; an empty result
                // leaves the defaults as "".
                for (int k = 0; k < ret.length(); k++) {
                    JSONObject obj = ret.getJSONObject(k);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    atto_certificato = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                }
                titoloalcolpot = lista_1.get(i).getColumn_titoloalcolpot();
                titoloalcoleff = lista_1.get(i).getColumn_titoloalcoleff();
            }
        }
        for (int i = 0; i < lista_2.size(); i++) {
            prodotto1 = lista_2.get(i).getColumn_prodotto();
            if (prodotto1.equals("")) {
                campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante ";
                count = count + 1;
            } else {
                String stato_fisico = "", atto_certificato = "", classificazione = "", pratica_enologica = "";
                String titoloalcolpot = "", titoloalcoleff = "";
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                JSONArray ret = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int k = 0; k < ret.length(); k++) {
                    JSONObject obj = ret.getJSONObject(k);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    atto_certificato = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                }
                titoloalcolpot = lista_2.get(i).getColumn_titoloalcolpot();
                titoloalcoleff = lista_2.get(i).getColumn_titoloalcoleff();
            }
        }
        //Controllo prodotto3
        if (prodotto3.equals("")) {
            campi_vuoti[count] = "(Prodotto Carico) Campo bloccante ";
            count = count + 1;
        } else {
            String stato_fisico = "", pratica_enologica = "", classificazione = "";
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
            JSONArray ret = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            for (int i = 0; i < ret.length(); i++) {
                JSONObject obj = ret.getJSONObject(i);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                pratica_enologica = obj.getString("sian_pratiche_eno");
                classificazione = obj.getString("sian_classificazione");
            }
            // If the product lookup returns no rows stato_fisico stays empty, so an unknown
            // product is also reported here.
            if (stato_fisico.equals("")) {
                campi_vuoti[count] = "(Prodotto carico) Stato Fisico Campo bloccante";

                count = count + 1;
            }
        }
        // These parameters must exist, otherwise toString on a missing key throws
        // NullPointerException.
        HashMap lis = FXMLDocumentController.util.getParameters();
        String mexal_col = lis.get("MEXAL_COLLEGAMENTO").toString();
        String mexal_col_prod = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String mexal_col_prod_produ = lis.get("MEXAL_PRODUZIONE").toString();

        if (flag_modifica == true) {

            boolean trap = check_idSian.isSelected();
            boolean dater = FXMLDocumentController.util.checkIFSameDate(idRowSelected, data_operazione);

            // The confirmation is asked only when editing, the SIAN box is unchecked and
            // checkIFSameDate returns false; typing exactly "PROCEDI" sets controlIfChangeDate,
            // and any other answer or cancel leaves it false without stopping the save.
            if (!trap && !dater) {
                TextInputDialog dialogim = new TextInputDialog("");
                String loresIM = "";
                dialogim.setTitle("SICUREZZA");
                dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                dialogim.setContentText("Password (PROCEDI):");
                Optional<String> resultim = dialogim.showAndWait();
                if (resultim.isPresent()) {

                    loresIM = resultim.get().trim().trim();
                    if (loresIM.equals("PROCEDI")) {
                        controlIfChangeDate = true;
                    }
                }
            }

        }

        // Blocking only when both kg and litres total zero; either one non-zero is accepted.
        if (qtaKg1 == 0 && qtaL1 == 0) {
            campi_vuoti[count] = "Prodotto Scarico Qta bloccante";
            count = count + 1;
        }
        if (qtaKg3 == 0 && qtaL3 == 0) {
            campi_vuoti[count] = "Prodotto Carico Qta bloccante";
            count = count + 1;
        }
        // Since messages are filled from index 0, checking the first slot is enough to know
        // whether any validation failed.
        if (campi_vuoti[0] != null) {
            StringBuilder builder = new StringBuilder();
            for (String s : campi_vuoti) {
                if (s != null) {
                    builder.append(s + "\r\n");
                }

            }
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
            return;//Interrompo tutto
        }

        String ret = "", resulT = "";

        // Reset on every save so rollback only ever deletes documents created by this attempt.
        docsMX = new ArrayList<>();
        int collegato = 0;
        List<String> prodotto = new ArrayList<>();
        List<Double> qta = new ArrayList<>();

        //per lotti funzione deve essere modificata
        List<String> lotto = new ArrayList<>();
        List<Double> lotto_qta = new ArrayList<>();
        // Documents are sent only while the remote service reports exactly "STARTED"; any other
        // reply ends the save with an alert and nothing written.
        String shakeron = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER#@STATUS");
        if (shakeron.equals("STARTED")) {
            prodotto.clear();
            qta.clear();
            lotto.clear();
            lotto_qta.clear();
            //LOOP PER SCARICO PRODOTTO 1
            for (ColumnTablePoolCompleta liss : lista_1) {
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(liss.getColumn_prodotto());
                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                Double massa = FXMLDocumentController.ricerca.getMassaFromProdottoReturn(liss.getColumn_prodotto());
                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(liss.getColumn_prodotto());
                if (resulT.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT);
                    return;//Interrompo tutto
                }
                // The reply is parsed as an integer; a value of 0 means the article is not linked
                // and the row is skipped, while a non-numeric reply throws NumberFormatException.
                collegato = Integer.parseInt(resulT);
                if (collegato > 0) {
                    String h = "";
                    // A quantity in litres is sent when the category unit is litres, or when it is
                    // kilograms and the product has a positive mass; otherwise the kilogram
                    // quantity is sent. A null massa here throws on unboxing.
                    if ((massa > 0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
                        prodotto.add(liss.getColumn_prodotto());
                        qta.add(liss.getColumn_qtaL());
                        //LOTTO
                        lotto.add("");
                        lotto_qta.add(0.0);
                    } else {
                        prodotto.add(liss.getColumn_prodotto());
                        qta.add(liss.getColumn_qtaKg());
                        //LOTTO
                        lotto.add("");
                        lotto_qta.add(0.0);
                    }
                }
            }
            //LOOP PER SCARICO PRODOTTO 2
            for (ColumnTablePoolCompleta liss : lista_2) {
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(liss.getColumn_prodotto());
                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                Double massa = FXMLDocumentController.ricerca.getMassaFromProdottoReturn(liss.getColumn_prodotto());
                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(liss.getColumn_prodotto());
                if (resulT.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT);
                    return;//Interrompo tutto
                }
                collegato = Integer.parseInt(resulT);
                if (collegato > 0) {
                    String h = "";
                    if ((massa > 0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
                        prodotto.add(liss.getColumn_prodotto());
                        qta.add(liss.getColumn_qtaL());
                        //LOTTO
                        lotto.add("");
                        lotto_qta.add(0.0);
                    } else {
                        prodotto.add(liss.getColumn_prodotto());
                        qta.add(liss.getColumn_qtaKg());
                        //LOTTO
                        lotto.add("");
                        lotto_qta.add(0.0);
                    }
                }
            }

            // The scarico document is created only if at least one unloaded product is linked;
            // with none linked, only the carico can produce a document.
            if (prodotto.size() > 0) {
                // Rows from lista_1 and lista_2 go into a single SL/SCA document, so the unload is
                // one document whatever the number of rows.
                ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "BABS", lotto, lotto_qta, idRowSelected);
                if (ret.contains("#ERR")) {
                    // Rolls back every document already created in this save (recorded in docsMX)
                    // so a failed scarico leaves no partial movement behind; at this point docsMX
                    // is still empty because it was reset at the start of the save.
                    for (int i = 0; i < docsMX.size(); i++) {
                        String[] si = new String[1], da = new String[1], cl = new String[1];
                        int[] se = new int[1], nu = new int[1];
                        // Each entry is expected as "sigla|serie|numero|yyyyMMdd"; serie and
                        // numero may arrive as decimals, e.g. "12.0" is floored to 12, and the
                        // date "20240115" becomes "2024-01-15".
                        String[] h = docsMX.get(i).split("\\|");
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
                    // A message mentioning "Documento" means the document stayed open in Mexal, so
                    // the user is told to close it and confirm again.
                    if (ret.contains("Documento")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                    } else {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                    }
                    return;
                }
                docsMX.add(ret);
            }

            prodotto.clear();
            qta.clear();
            lotto.clear();
            lotto_qta.clear();
            //LOOP PER CARICO PRODOTTO 3
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            Double massa = FXMLDocumentController.ricerca.getMassaFromProdottoReturn(prodotto3);

            resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto3);
            if (resulT.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT);
                return;//Interrompo tutto
            }
            collegato = Integer.parseInt(resulT);

            if (collegato > 0) {
                String h = "";
                if ((massa > 0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
                    prodotto.add(prodotto3);
                    qta.add(qtaL3);
                    //LOTTO
                    lotto.add("");
                    lotto_qta.add(0.0);
                } else {
                    prodotto.add(prodotto3);
                    qta.add(qtaKg3);
                    //LOTTO
                    lotto.add("");
                    lotto_qta.add(0.0);
                }
            }

            if (prodotto.size() > 0) {
                // The carico uses the totals qtaL3/qtaKg3 summed over lista_3, not the single
                // rows, under the product typed in editText_prodotto3.
                ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "CL", "CAR", "BABS", lotto, lotto_qta, idRowSelected);
                if (ret.contains("#ERR")) {
                    // Same rollback as for the scarico: when the carico document fails, the
                    // scarico document just added to docsMX is deleted so the two movements stay
                    // paired.
                    for (int i = 0; i < docsMX.size(); i++) {
                        String[] si = new String[1], da = new String[1], cl = new String[1];
                        int[] se = new int[1], nu = new int[1];
                        String[] h = docsMX.get(i).split("\\|");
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
                    } else {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                    }
                    return;
                }
                docsMX.add(ret);
            }

            // Reached only when every Mexal document was created or none was needed; the local
            // record is written after the external documents.
            insert_update(data_operazione, prodotto3, qtaKg1, qtaL1, qtaKg2, qtaL2, qtaKg3, qtaL3, titoloalcoltot3, titoloalcoleff3, altre_varieta3, note, data_doc_giust, num_doc_giust, esonero_deroga, perc_igp3);

        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
        }

    }

}
