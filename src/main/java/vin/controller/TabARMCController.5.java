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

/**
 * Form controller for an ARMC operation with two unload products (prodotto1, prodotto2) and one
 * load product (prodotto3). Quantities come from the rows in lista_1, lista_2 and lista_3
 * respectively.
 */
public class TabARMCController implements Initializable {

    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    @FXML
    private DatePicker dtp_dataoper;
    @FXML
    private DatePicker dtp_datadocgiust;
    @FXML
    private TextField editText_numdocgiust;
    @FXML
    private TextArea note;
    @FXML
    public TextField editText_prodotto1;
    @FXML
    public TextField editText_prodottodescr1;
    @FXML
    private TextField editText_igp1;
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_metodope1;
    @FXML
    private TextField editText_titoloalcoltot1;
    @FXML
    private TextField editText_altrevarieta1;
    @FXML
    public TextField editText_prodotto2;
    @FXML
    public TextField editText_prodottodescr2;
    @FXML
    private TextField editText_titoloalcolpot2;
    @FXML
    public TextField editText_prodotto3;
    @FXML
    public TextField editText_prodottodescr3;
    @FXML
    private TextField editText_igp3;
    @FXML
    private TextField editText_titoloalcoltot3;
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_metodope3;
    @FXML
    private TextField editText_altrevarieta3;
    
    /**
     * True while an existing row, identified by idRowSelected, is being edited, and false for a
     * new entry.
     */
    public boolean flag_modifica = false;
    List<String> docsMX = null;
    int idRowSelected = 0;
    boolean controlIfChangeDate = false;
    @FXML
    private CheckBox check_idSian;

    /**
     * Saves the operation in a fixed order: read the form, validate, check the connection
     * parameters and server, create the unload (SL/SCA) document, then the load (CL/CAR) document,
     * and finally write the record through insert_update. Any validation or server error returns
     * before insert_update, so nothing is saved locally unless every document step succeeded.
     */
    public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {

        controlIfChangeDate = false;
        String prodotto1 = "";
        String prodotto2 = "";
        String prodotto3 = "";
        String prodotto4 = "";
        String prodotto5 = "";
        String titoloalcoltot1 = "";
        String titoloalcolpot1 = "";
        String titoloalcoltot2 = "";
        String titoloalcoltot3 = "";
        String titoloalcoltot4 = "";
        String titoloalcoltot5 = "";
        String titoloalcolpot2 = "";
        String titoloalcolpot3 = "";
        String titoloalcolpot4 = "";
        String titoloalcolpot5 = "";
        String titoloalcoleff3 = "";
        String titoloalcoleff1 = "";
        String perc_igp1 = "";
        String perc_igp2 = "";
        String perc_igp5 = "";
        String perc_igp3 = "";
        String ente_cert1 = "";
        String num_prot1 = "";
        String data_ido1 = "";
        String ente_cert3 = "";
        String num_prot3 = "";
        String data_ido3 = "";
        String note_ = "";
        String data_operazione = "";
        String temp_double = "";
        double qtaL1 = 0;
        double qtaKg1 = 0;
        double qtaL2 = 0;
        double qtaKg2 = 0;
        double qtaL3 = 0;
        double qtaKg3 = 0;
        double qtaL4 = 0;
        double qtaKg4 = 0;
        double qtaL5 = 0;
        double qtaKg5 = 0;

        String tenore_zucchero1 = "";

        String tenore_zucchero3 = "";
        String metodope1 = "";
        String metodope3 = "";
        String altre_varieta1 = "";
        String altre_varieta3 = "";
        String esonero_deroga = "";
        String num_doc_giust = "";
        String data_doc_giust = "";

        prodotto2 = editText_prodotto2.getText().trim();
        prodotto1 = editText_prodotto1.getText().trim();
        prodotto3 = editText_prodotto3.getText().trim();
        altre_varieta1 = editText_altrevarieta1.getText().trim();
        altre_varieta3 = editText_altrevarieta3.getText().trim();

        note_ = note.getText().trim();
        // LocalDate.toString gives an ISO yyyy-MM-dd string. A date picker left unset leaves the
        // date as an empty string, which fails validation for the document date only.
        LocalDate fty = dtp_dataoper.getValue();
        if (fty != null) {
            data_operazione = fty.toString();
        }
        fty = dtp_datadocgiust.getValue();
        if (fty != null) {
            data_doc_giust = fty.toString();
        }
        num_doc_giust = editText_numdocgiust.getText().trim();
        perc_igp1 = editText_igp1.getText().trim();
        perc_igp3 = editText_igp3.getText().trim();
        titoloalcoltot1 = editText_titoloalcoltot1.getText().trim();
        titoloalcolpot2 = editText_titoloalcolpot2.getText().trim();

        titoloalcoltot3 = editText_titoloalcoltot3.getText().trim();

        CodiceDescrizione des;
        des = cmbx_metodope1.getSelectionModel().getSelectedItem();
        if (des != null) {
            metodope1 = des.getCodice();
        }
        des = cmbx_metodope3.getSelectionModel().getSelectedItem();
        if (des != null) {
            metodope3 = des.getCodice();
        }

        // Totals are summed from the table rows in both units. For example, rows of 100 kg/98 L
        // and 50 kg/49 L give qtaKg1 = 150 and qtaL1 = 147. An empty table leaves both totals at
        // 0.
        for (int i = 0; i < lista_1.size(); i++) {
            qtaKg1 += ((ColumnTablePoolCompleta) lista_1.get(i)).getColumn_qtaKg();
            qtaL1 += ((ColumnTablePoolCompleta) lista_1.get(i)).getColumn_qtaL();
        }
        for (int i = 0; i < lista_2.size(); i++) {
            qtaKg2 += ((ColumnTablePoolCompleta) lista_2.get(i)).getColumn_qtaKg();
            qtaL2 += ((ColumnTablePoolCompleta) lista_2.get(i)).getColumn_qtaL();
        }
        for (int i = 0; i < lista_3.size(); i++) {
            qtaKg3 += ((ColumnTablePoolCompleta) lista_3.get(i)).getColumn_qtaKg();
            qtaL3 += ((ColumnTablePoolCompleta) lista_3.get(i)).getColumn_qtaL();
        }

        // Blocking messages are stored in order from index 0, with count pointing to the next free
        // slot. At most 13 can be added (2 header checks, 5 for the first unload, 2 for the
        // second, 5 for the load), so 30 slots never overflow.
        String[] campi_vuoti = new String[30];
        int count = 0;

        // Each check adds one message; a message ending in "Campo bloccante" means the save will
        // be refused.
        if (num_doc_giust.equals("")) {
            campi_vuoti[count] = "NumeroDocGiust Campo bloccante";
            count++;
        }

        if (data_doc_giust.equals("")) {
            campi_vuoti[count] = "DataDocGiust Campo bloccante";
            count++;
        }
        if (prodotto1.equals("")) {
            campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante";
            count++;
        } else {
            //-------dovrebbero essere dei vini sfusi
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);

            JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);

            String atto_cert = "";
            String classificazione = "";
            String codice_zona_viticola = "";
            String pratica_enologica = "";
            String stato_fisico = "";
            // When the lookup returns several rows, the values from the last row win. When it
            // returns none, every field stays empty, so all the checks below fail and are
            // reported.
            for (int j = 0; j < arr.length(); j++) {
                JSONObject obj = arr.getJSONObject(j);

                atto_cert = obj.getString("sian_atto_certificato");
                classificazione = obj.getString("sian_classificazione");
                codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                pratica_enologica = obj.getString("sian_pratiche_eno");
                stato_fisico = obj.getString("sian_cod_stato_fisico");

            }

            //------------VALORI CARATTERISTICI SCARICO
            if (atto_cert.equals("")) {
                campi_vuoti[count] = "(Prodotto scarico) Atto/Certificato Campo bloccante";

                count++;
            }
            if (classificazione.equals("")) {
                campi_vuoti[count] = "(Prodotto scarico) Classificazione Campo bloccante";

                count++;
            }
            // Only physical-state code "1" is accepted, so an empty or missing code is also
            // reported as blocking.
            if (!stato_fisico.equals("1")) {
                campi_vuoti[count] = "(Prodotto scarico) Stato Fisico Campo bloccante";

                count++;
            }
            if (pratica_enologica.equals("")) {
                campi_vuoti[count] = "(Prodotto scarico) Pratica Enologica Campo bloccante";

                count++;
            }

        }

        if (prodotto2.equals("")) {
            campi_vuoti[count] = "(Prodotto Scarico2) Campo bloccante";
            count++;
        } else {
            //-------dovrebbero essere dei vini sfusi
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);

            JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);

            String atto_cert = "";
            String classificazione = "";
            String codice_zona_viticola = "";
            String pratica_enologica = "";
            String stato_fisico = "";
            double massa_vol = 0;
            for (int j = 0; j < arr.length(); j++) {
                JSONObject obj = arr.getJSONObject(j);

                atto_cert = obj.getString("sian_atto_certificato");
                classificazione = obj.getString("sian_classificazione");
                codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                pratica_enologica = obj.getString("sian_pratiche_eno");
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa_vol = obj.getDouble("sian_massa_volumica");

            }

            //------------VALORI CARATTERISTICI SCARICO
            if (titoloalcolpot2.equals("")) {
                campi_vuoti[count] = "(Prodotto scarico2) TitoloAlcolPot Campo bloccante";

                count++;
            }
        }
        //----PRODOTTO3 CARICO
        if (prodotto3.equals("")) {
            campi_vuoti[count] = "(Prodotto Carico) Campo bloccante";
            count++;
        } else {
            //-------dovrebbero essere dei vini sfusi
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);

            JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);

            String atto_cert = "";
            String classificazione = "";
            String codice_zona_viticola = "";
            String pratica_enologica = "";
            String stato_fisico = "";
            for (int j = 0; j < arr.length(); j++) {
                JSONObject obj = arr.getJSONObject(j);

                atto_cert = obj.getString("sian_atto_certificato");
                classificazione = obj.getString("sian_classificazione");
                codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                pratica_enologica = obj.getString("sian_pratiche_eno");
                stato_fisico = obj.getString("sian_cod_stato_fisico");

            }

            //------------VALORI CARATTERISTICI CARICO
            if (!stato_fisico.equals("1")) {
                campi_vuoti[count] = "(Prodotto carico) Stato Fisico Campo bloccante";

                count++;
            }
            if (pratica_enologica.equals("")) {
                campi_vuoti[count] = "(Prodotto carico) Pratica Enologica Campo bloccante";

                count++;
            }
            if (classificazione.equals("")) {
                campi_vuoti[count] = "(Prodotto carico) Classificazione Campo bloccante";

                count++;
            }
            if (atto_cert.equals("")) {
                campi_vuoti[count] = "(Prodotto carico) Atto/Certificato Campo bloccante";

                count++;
            }
        }
        // the parameters must be present, otherwise a NullPointerException is raised
        HashMap lis = FXMLDocumentController.util.getParameters();
        // These calls are kept only for the exception they raise. If any of the three parameters
        // is missing, toString on null throws a NullPointerException, and the save stops before
        // any document is created.
        lis.get("MEXAL_COLLEGAMENTO").toString();
        lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        lis.get("MEXAL_PRODUZIONE").toString();
        String result = "";

        if (flag_modifica) {
            boolean trap = check_idSian.isSelected();
            // The confirmation dialog appears only when editing an existing row, the SIAN checkbox
            // is not ticked, and checkIFSameDate reports that the date differs.
            // controlIfChangeDate becomes true only when the exact word PROCEDI is typed.
            // Cancelling or typing anything else leaves it false, and the save continues.
            boolean dater = FXMLDocumentController.util.checkIFSameDate(idRowSelected, data_operazione);
            TextInputDialog dialogim;
            if (!trap && !dater) {
                dialogim = new TextInputDialog("");
                dialogim.setTitle("SICUREZZA");
                dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                dialogim.setContentText("Password (PROCEDI):");

                Optional<String> resultim = dialogim.showAndWait();
                if (resultim.isPresent()) {
                    //------PASSWORD 
                    if (resultim.get().trim().trim().equals("PROCEDI")) {
                        controlIfChangeDate = true;

                    }
                }
            }
        }

        //--se campi vuoti
        if (campi_vuoti[0] != null) {
            StringBuilder builder = new StringBuilder();
            for (String s : campi_vuoti) {
                if (s != null) {
                    builder.append(s + "\r\n");
                }
            }
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
            return;
        }

        String ret = "";

        result = "";
        // Reset on every save so that a rollback never touches documents from an earlier save.
        docsMX = new ArrayList<String>();
        List<String> prodotto = new ArrayList<String>();
        List<Double> qta = new ArrayList<Double>();
        List<String> lotto = new ArrayList<String>();
        List<Double> lotto_qta = new ArrayList<Double>();

        // Documents are created only when the server reports exactly "STARTED". Any other reply
        // aborts the save with nothing created.
        String shakeron = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER#@STATUS");
        if (!shakeron.equals("STARTED")) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
            return;
        }

        String stato_fisico = "";
        double massa = 0;
        double volume_nominale = 0;
        String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);

        String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

        String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);

        JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
        massa = 0;
        volume_nominale = 0;

        for (int j = 0; j < ar.length(); j++) {
            JSONObject obj = ar.getJSONObject(j);
            stato_fisico = obj.getString("sian_cod_stato_fisico");
            massa = obj.getDouble("sian_massa_volumica");
            volume_nominale = obj.getDouble("sian_volume_nominale");
        }

        result = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto1);
        if (result.contains("#ERR:")) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", result.toString());
            return;
        }
        // checkArtMexal must return an integer when it contains no "#ERR:". Any other text makes
        // parseInt throw NumberFormatException.
        int collegato = Integer.parseInt(result);

        // A product is sent to Mexal only when checkArtMexal reports it as linked (greater than
        // 0). A unit of "l", in any case, sends the litre total; any other unit sends the kilogram
        // total. Lot fields are always empty with quantity 0.
        if (collegato > 0) {
            String h = "";

            //collegato
            if (um.toLowerCase().equals("l")) {
                prodotto.add(prodotto1);
                qta.add(qtaL1);
                lotto.add("");
                lotto_qta.add(0d);
            } else {
                prodotto.add(prodotto1);
                qta.add(qtaKg1);
                lotto.add("");
                lotto_qta.add(0d);
            }
        }

        categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);

        um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

        sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);

        ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
        massa = 0;
        volume_nominale = 0;

        for (int j = 0; j < ar.length(); j++) {
            JSONObject obj = ar.getJSONObject(j);
            stato_fisico = obj.getString("sian_cod_stato_fisico");
            massa = obj.getDouble("sian_massa_volumica");
            volume_nominale = obj.getDouble("sian_volume_nominale");
        }

            result = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto2);
            if (result.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", result.toString());
                return;
            }
            int collegato1 = Integer.parseInt(result);

            if (collegato1 > 0) {
                String h = "";

                //collegato
                if (um.toLowerCase().equals("l")) {
                    prodotto.add(prodotto2);
                    qta.add(qtaL2);
                    lotto.add("");
                    lotto_qta.add(0d);
                } else {
                    prodotto.add(prodotto2);
                    qta.add(qtaKg2);
                    lotto.add("");
                    lotto_qta.add(0d);
                }

            }
            // Both unload products share one SL/SCA document. If neither is linked, no unload
            // document is created and the save goes on to the load step.
            if (prodotto.size() > 0) {
                ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "ARMC", lotto, lotto_qta, idRowSelected);

                if (ret.contains("#ERR")) {
                // Rollback: deletes every document already created by this save. docsMX is reset
                // at the start of this stage, so only this call's documents are removed. At this
                // unload step the list is still empty, so nothing is deleted here.
                for (int i = 0; i < docsMX.size(); i++) {
                    String[] si = new String[1];
                    int[] se = new int[1];
                    int[] nu = new int[1];
                    String[] da = new String[1];
                    String[] cl = new String[1];

                    // Each docsMX entry is split on "|" into four parts: a code, two numbers and a
                    // yyyyMMdd date. The numbers may come as decimals and are floored, so "3.0"
                    // becomes 3. The date is rebuilt as yyyy-MM-dd. An entry with fewer than four
                    // parts, or a date shorter than eight characters, throws here.
                    String h[] = docsMX.get(i).trim().split("\\|");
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
                // A message containing "Documento" means a document was left open on Mexal. The
                // user is told to close it and confirm again.
                if (ret.contains("Documento")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \n"
                            + "Chiudere il documento rimasto aperto su Mexal e riconfermare " + "l'operazione su WBS");
                    return;
                }
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                return;
            }
            docsMX.add(ret);

            }
            // The lists are emptied so the load document carries only the load product and not the
            // unload lines.
            prodotto.clear();
            qta.clear();
            lotto.clear();
            lotto_qta.clear();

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

            result = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto3);
            if (result.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", result.toString());
                return;
            }
            int collegato2 = Integer.parseInt(result);
            if (collegato2 > 0) {
                String h = "";

                //collegato
                if (um.toLowerCase().equals("l")) {
                    prodotto.add(prodotto3);
                    qta.add(qtaL3);
                    lotto.add("");
                    lotto_qta.add(0d);
                } else {
                    prodotto.add(prodotto3);
                    qta.add(qtaKg3);
                    lotto.add("");
                    lotto_qta.add(0d);
                }

            }

            // The load document is created only when the load product is linked. It uses
            // idRowSelected so that, when editing, it refers to the row being changed.
            if (prodotto.size() > 0) {
                ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "CL", "CAR", "ARMC", lotto, lotto_qta, idRowSelected);
                if (ret.contains("#ERR")) {
                // Same rollback as the unload step. Here docsMX can hold the unload document, so a
                // failed load document also removes the unload document already created.
                for (int i = 0; i < docsMX.size(); i++) {
                    String[] si = new String[1];
                    int[] se = new int[1];
                    int[] nu = new int[1];
                    String[] da = new String[1];
                    String[] cl = new String[1];
                    String h[] = docsMX.get(i).toString().split("\\|");
                    si[0] = h[0];
                    se[0] = ((int) Math.floor(Double.parseDouble(h[1])));
                    nu[0] = ((int) Math.floor(Double.parseDouble(h[2])));
                    String anno = h[3].substring(0, 4);
                    String mese = h[3].substring(4, 6);
                    String gg = h[3].substring(6, 8);
                    da[0] = anno + "-" + mese + "-" + gg;
                    cl[0] = "";
                    FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);

                }
                if (ret.contains("Documento")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \n"
                            + "Chiudere il documento rimasto aperto su Mexal e riconfermare " + "l'operazione su WBS");
                    return;
                }
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                return;
            }

            docsMX.add(ret);

            }

            // Both the kilogram and the litre totals are passed on, whatever unit was sent to
            // Mexal.
            this.insert_update(data_operazione, prodotto1, prodotto2, prodotto3, qtaKg1, qtaL1, qtaKg2, qtaL2, qtaKg3, qtaL3,
                    perc_igp1, titoloalcoltot1, titoloalcolpot2, perc_igp3, titoloalcoltot3, note_,
                    altre_varieta1, altre_varieta3, metodope1, metodope3,
                    num_doc_giust, data_doc_giust);
    }

    /**
     * Clears the form for a new entry. It leaves edit mode, sets the operation date to today,
     * empties the three quantity tables and selects the first method in each combo box.
     */
    public void resetta() {
        note.setText("");

        editText_prodotto2.setText("");
        editText_prodotto1.setText("");
        editText_prodotto3.setText("");
        editText_prodottodescr2.setText("");
        editText_prodottodescr1.setText("");
        editText_prodottodescr3.setText("");

        dtp_datadocgiust.setValue(null);
        editText_igp1.setText("");
        editText_igp3.setText("");
        editText_numdocgiust.setText("");
        editText_titoloalcoltot1.setText("");
        editText_titoloalcolpot2.setText("");
        editText_titoloalcoltot3.setText("");
        editText_altrevarieta1.setText("");
        editText_altrevarieta3.setText("");

        flag_modifica = false;
        dtp_dataoper.setValue(LocalDate.now());
        idRowSelected = 0;

        lista_1.clear();
        lista_3.clear();
        lista_2.clear();
        // selectFirst leaves the selection empty when the combo box has no items, so the method
        // code is then saved as an empty string.
        cmbx_metodope1.getSelectionModel().selectFirst();
        cmbx_metodope3.getSelectionModel().selectFirst();

    }

}
