package vin.controller;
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
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTablePoolCompleta;

public class TabSPABController implements Initializable {

    ObservableList<ColumnTablePoolCompleta> lista_1  =  FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2  =  FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3  =  FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_4  =  FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_5  =  FXCollections.observableArrayList();
    List<String> docsMX = null;

    int idRowSelected = 0;

    @FXML
    public CheckBox check_idSian;
    @FXML
    public TableView<ColumnTablePoolCompleta> table_scarico1;

    @FXML
    public DatePicker dtp_data;

    @FXML
    public ComboBox<CodiceDescrizione> cmbx_esoneroderoga;

    @FXML
    public DatePicker dtp_datadocgiust;

    @FXML
    public TextField editText_numdocgiust;
    
    @FXML
    public TextArea note;
    

    @FXML
    public TextField editText_prodotto2;

    @FXML
    public TextField editText_titoloalcoltot2;

    @FXML
    private TableView<ColumnTablePoolCompleta> table_scarico3;

    @FXML
    private TableView<ColumnTablePoolCompleta> table_scarico4;

    @FXML
    public TextField editText_prodotto5;

    @FXML
    public TextField editText_percigp5;

    @FXML
    public TextField editText_titoloalcoltot5;

    @FXML
    public TextField editText_titoloalcolpot5;

    @FXML
    public TextField editText_titoloalcoleff5;

    @FXML
    public ComboBox<CodiceDescrizione> cmbx_tenorezucchero5;

    /*
     * Variabili Box Operazioni
     */
    public boolean flag_modifica = false;
  
    boolean controlIfChangeDate = false;

    public void salva() throws ParseException {
        try {
            controlIfChangeDate = false;
            String prodotto1 = "";
            String prodotto2 = "";
            String prodotto3 = "";
            String prodotto4 = "";
            String prodotto5 ="";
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
            String titoloalcoleff5 = "";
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
            String data_operazione ="";
            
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
            String tenore_zucchero5 = "";
            String esonero_deroga = "";
            String num_doc_giust = "";
            String data_doc_giust = "";
            

            prodotto2 = editText_prodotto2.getText().trim();
            prodotto5 = editText_prodotto5.getText().trim();
            note_ = note.getText().trim();
            titoloalcoltot2 = editText_titoloalcoltot2.getText().trim();
            titoloalcoltot5 = editText_titoloalcoltot5.getText().trim();
            titoloalcolpot5 = editText_titoloalcolpot5.getText().trim();
            titoloalcoleff5 = editText_titoloalcoleff5.getText().trim();
           
            CodiceDescrizione drt = cmbx_tenorezucchero5.getSelectionModel().getSelectedItem();
            if (drt != null) {
                tenore_zucchero5 = drt.getCodice();
            }
            drt = cmbx_esoneroderoga.getSelectionModel().getSelectedItem();
            if (drt != null) {
                esonero_deroga = drt.getCodice();
            }
            LocalDate fty = dtp_datadocgiust.getValue();
            if (fty != null) {
                data_doc_giust = fty.toString();
            }
            fty = dtp_data.getValue();
            if (fty != null) {
                data_operazione = fty.toString();
            }

            num_doc_giust = editText_numdocgiust.getText().trim();
            perc_igp5 = editText_percigp5.getText().trim();

            /*
             * CALCOLI tabelle
             */
            for (int i = 0; i < lista_1.size(); i++) {
                qtaKg1 += lista_1.get(i).getColumn_qtaKg();
                qtaL1 += lista_1.get(i).getColumn_qtaL();
            }

            for (int i = 0; i < lista_2.size(); i++) {
                qtaKg2 += lista_2.get(i).getColumn_qtaKg();
                qtaL2 += lista_2.get(i).getColumn_qtaL();
            }

            for (int i = 0; i < lista_3.size(); i++) {
                qtaKg3 += lista_3.get(i).getColumn_qtaKg();
                qtaL3 += lista_3.get(i).getColumn_qtaL();
            }

             for (int i = 0; i < lista_4.size(); i++) {
                qtaKg4 += lista_4.get(i).getColumn_qtaKg();
                qtaL4 += lista_4.get(i).getColumn_qtaL();
            }

             for (int i = 0; i < lista_5.size(); i++) {
                qtaKg5 += lista_5.get(i).getColumn_qtaKg();
                qtaL5 += lista_5.get(i).getColumn_qtaL();
            }

            /*
             * VALIDAZIONE
             */
            String[] campi_vuoti = new String[30];
            int count = 0;
            
            String sian = "";
            String classificazione = "";
            String codice_zona_viticola = "";
            String stato_fisico = "";
            String pratica_enologica = "";
            String atto_cert = "";

            for (int i = 0; i < table_scarico1.getItems().size(); i++) {    //scarico 1
                String prod = table_scarico1.getItems().get(i).getColumn_prodotto();
                
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prod);
                JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                atto_cert = "";
                classificazione = "";
                codice_zona_viticola = "";
                pratica_enologica = "";
                stato_fisico = "";
                // If the lookup returns several records, only the last one's values survive the
                // loop. If it returns an empty array, every field stays empty, so each check below
                // reports the product as blocking. A record missing one of these keys makes
                // getString throw JSONException, which ends the save through the catch.
                for(int j = 0; j < arr.length(); j++){
                    JSONObject obj = arr.getJSONObject(j);
                    atto_cert = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                    codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
                if (prod.equals("")) {
                    campi_vuoti[count] = "(Prodotto scarico)  Campo bloccante";
                    count++;
                } 
                if (atto_cert.equals("")) {
                    campi_vuoti[count] = "(Atto/Certificato scarico)  Campo bloccante";
                    count++;
                }
                if (pratica_enologica.equals("")) {
                    campi_vuoti[count] = "(Pratica Enologica scarico)  Campo bloccante";
                    count++;
                }
                if (codice_zona_viticola.equals("")) {
                    campi_vuoti[count] = "(Zona Viticola scarico)  Campo bloccante";
                    count++;
                }
                // The physical state must be exactly "1" here and for scarico2 and the carico
                // product. For scarico3 and scarico4 only a non-empty value is required.
                if (!stato_fisico.equals("1")) {
                    campi_vuoti[count] = "(Stato Fisico scarico)  Campo bloccante";
                    count++;
                }
                if (classificazione.equals("")) {
                    campi_vuoti[count] = "(Classificazione scarico)  Campo bloccante";
                    count++;
                }
            }
            // Scarico2 is validated only when a product was typed in. Scarico1 rows are checked
            // one by one, so an empty table adds no errors here; the zero-quantity check on qtaL1
            // covers that case.
            if (!prodotto2.equals("")) {
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
                JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                atto_cert = "";
                classificazione = "";
                codice_zona_viticola = "";
                pratica_enologica = "";
                stato_fisico = "";
                for(int j = 0; j < arr.length(); j++){
                    JSONObject obj = arr.getJSONObject(j);
                    atto_cert = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                    codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
                // The comparison is on text, so "0.0" is rejected but "0", "0,0" or "0.00" pass
                // this check.
                if (titoloalcoltot2.equals("") || titoloalcoltot2.equals("0.0")) {
                    campi_vuoti[count] = "(Titolo Alcol Tot scarico2)  Campo bloccante";
                    count++;
                }
                if (!stato_fisico.equals("1")) {
                    campi_vuoti[count] = "(Stato Fisico scarico2)  Campo bloccante";
                    count++;
                }
                if (classificazione.equals("")) {
                    campi_vuoti[count] = "(Classificazione scarico2)  Campo bloccante";
                    count++;
                }
            }

            for (int i = 0; i < table_scarico3.getItems().size(); i++) {
                String prod = table_scarico3.getItems().get(i).getColumn_prodotto();
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prod);
                JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                stato_fisico = "";
                for(int j = 0; j < arr.length(); j++){
                    JSONObject obj = arr.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
                if (stato_fisico.equals("")) {
                    campi_vuoti[count] = "(Stato Fisico scarico3)  Campo bloccante";
                    count++;
                }
            }

            for (int i = 0; i < table_scarico4.getItems().size(); i++) {
                String prod = table_scarico4.getItems().get(i).getColumn_prodotto();
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prod);
                JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                stato_fisico = "";
                for(int j = 0; j < arr.length(); j++){
                    JSONObject obj = arr.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
                if (stato_fisico.equals("")) {
                    campi_vuoti[count] = "(Stato Fisico scarico4)  Campo bloccante";
                    count++;
                }
            }

            // The carico product is mandatory. Its attribute checks run only when it is present,
            // so an empty product gives exactly one message.
            if (prodotto5.equals("")) {
                campi_vuoti[count] = "(Prodotto Carico) Campo bloccante";
                count++;
            } else {
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto5);
                JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                atto_cert = "";
                classificazione = "";
                codice_zona_viticola = "";
                pratica_enologica = "";
                stato_fisico = "";
                for(int j = 0; j < arr.length(); j++){
                    JSONObject obj = arr.getJSONObject(j);
                    atto_cert = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                    codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
                if (titoloalcoltot5.equals("") || titoloalcoltot5.equals("0.0")) {
                    campi_vuoti[count] = "(Titolo Alcol Tot carico)  Campo bloccante";
                    count++;
                }
                if (atto_cert.equals("")) {
                    campi_vuoti[count] = "(Atto/Certificato carico)  Campo bloccante";
                    count++;
                }
                if (!stato_fisico.equals("1")) {
                    campi_vuoti[count] = "(Stato Fisico carico)  Campo bloccante";
                    count++;
                }
                if (classificazione.equals("")) {
                    campi_vuoti[count] = "(Classificazione carico)  Campo bloccante";
                    count++;
                }
            }
            // These parameters are read with raw get calls. A missing key makes toString or the
            // boolean cast throw NullPointerException, which the catch below does not handle.
            HashMap lis = FXMLDocumentController.util.getParameters();
            String mx_col = lis.get("MEXAL_COLLEGAMENTO").toString();
            String mx_conf = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
            String mx_prod = lis.get("MEXAL_PRODUZIONE").toString();
            boolean gest_vasche = (boolean) lis.get("GESTIONE_VASCHE");
            String resulT = "";
            
            // When an existing operation is edited without the SIAN flag and its date changed, the
            // user must type PROCEDI to confirm losing the progressive number. A wrong or
            // cancelled answer leaves controlIfChangeDate false and the save continues anyway;
            // this step does not stop it.
            if (flag_modifica == true) {
                boolean trap = check_idSian.isSelected();
                boolean dater = FXMLDocumentController.util.checkIFSameDate(idRowSelected, data_operazione);

                if (!trap && !dater) {
                    TextInputDialog dialogim = new TextInputDialog("");
                    dialogim.setTitle("SICUREZZA");
                    dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                    dialogim.setContentText("Password (PROCEDI):");
                    Optional<String> resultim = dialogim.showAndWait();
                    if (resultim.isPresent()) {
                        if (resultim.get().trim().trim().equals("PROCEDI")) {
                            controlIfChangeDate = true;
                        }
                    }
                }
            }

            // Totals are compared to exact zero. Only the litre totals of scarico1 and carico are
            // required, and a kg-only quantity does not satisfy the check.
            if (qtaL1 == 0) {
                campi_vuoti[count] = "(Qta Scarico) campo bloccante ";
                count++;
            }
            if (qtaL5 == 0) {
                campi_vuoti[count] = "(Qta Carico) campo bloccante ";
                count++;
            }
            
            // Only slot 0 is tested because every message is written at index count, starting from
            // 0, so any failure fills slot 0. The array has 30 slots and count is never bounded:
            // three products in table_scarico1 with all six checks failing, plus the other
            // sections, can pass 30 and throw ArrayIndexOutOfBoundsException, which the catch
            // below does not handle.
            if (campi_vuoti[0] != null) {
               StringBuilder builder = new StringBuilder();
               for (String s : campi_vuoti) {
                   if (null != s) {
                      builder.append(s + "\r\n");
                   }
               }
               FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
               return;
            }

            String ret = "";
            resulT = "";
            // docsMX collects the Mexal documents created in this save, so a later failure can
            // delete them. It is reset on every save so documents from an earlier attempt are
            // never rolled back.
            docsMX = new ArrayList<>();
            List<String> prodotto = new ArrayList<>();
            List<Double> qta = new ArrayList<>();
            List<String> lotto = new ArrayList<>();
            List<Double> lotto_qta = new ArrayList<>();

            // Mexal documents are created only while the remote service reports exactly "STARTED".
            // Any other reply aborts before anything is written.
            String shakeron = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER#@STATUS");
            if (shakeron.equals("STARTED")) {
                /*
                 * DOCUMENTO DI SCARICO
                 */
                prodotto.clear();
                qta.clear();
                lotto.clear();
                lotto_qta.clear();

                for (int i = 0; i < table_scarico1.getItems().size(); i++) {
                    resulT = FXMLDocumentController.sk1Comm.checkArtMexal(table_scarico1.getItems().get(i).getColumn_prodotto());
                    if (resulT.contains("#ERR:")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
                        return;
                    } else {
                        // Any reply without "#ERR:" must be an integer; anything else throws
                        // NumberFormatException, which the catch does not handle. Only articles
                        // with a positive link count go into the document; the others are skipped
                        // silently.
                        int collegato = Integer.parseInt(resulT);
                        if (collegato > 0) {
                            String h = "";
                            prodotto.add(table_scarico1.getItems().get(i).getColumn_prodotto());
                            // Scarico1, scarico3, scarico4 and carico always send kilograms.
                            // Scarico2 picks litres or kilograms as shown below.
                            qta.add(table_scarico1.getItems().get(i).getColumn_qtaKg());
                            lotto.add("");
                            lotto_qta.add(0d);
                        }
                    }
                }

                if (!prodotto2.equals("")){
                    // The product is added before its link is checked. If checkArtMexal returns 0
                    // or less, prodotto gets one more entry than qta, lotto and lotto_qta, and the
                    // four lists no longer line up by index.
                    prodotto.add(prodotto2);
                    Double massa = 0d;
                    String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
                    String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

                    resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto2);
                    if (resulT.contains("#ERR:")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
                        return;
                    } else {
                        int collegato = Integer.parseInt(resulT);
                        if (collegato > 0) {
                            String h = "";
                            // Litres are sent when the unit of measure is "l", or when the product
                            // has a positive density. Otherwise kilograms are sent. If the lookup
                            // has no record, massa stays 0 and kilograms are used.
                            if (um.toLowerCase().equals("l")){
                                qta.add(qtaL2);
                            } else {
                                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
                                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                                for(int j = 0; j < ar.length(); j++){
                                    JSONObject obj = ar.getJSONObject(j);
                                    massa = obj.getDouble("sian_massa_volumica");
                                }
                                if (massa > 0)
                                    qta.add(qtaL2);
                                else
                                    qta.add(qtaKg2);
                            }
                            
                            lotto.add("");
                            lotto_qta.add(0d);
                        }
                    }


                }

                for (int i = 0; i < table_scarico3.getItems().size(); i++) {
                    resulT = FXMLDocumentController.sk1Comm.checkArtMexal(table_scarico3.getItems().get(i).getColumn_prodotto());
                    if (resulT.contains("#ERR:")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
                        return;
                    } else {
                        int collegato = Integer.parseInt(resulT);
                        if (collegato > 0) {
                            String h = "";
                            prodotto.add(table_scarico3.getItems().get(i).getColumn_prodotto());
                            qta.add(table_scarico3.getItems().get(i).getColumn_qtaKg());
                            lotto.add("");
                            lotto_qta.add(0d);
                        }
                    }
                }

                for (int i = 0; i < table_scarico4.getItems().size(); i++) {
                    resulT = FXMLDocumentController.sk1Comm.checkArtMexal(table_scarico4.getItems().get(i).getColumn_prodotto());
                    if (resulT.contains("#ERR:")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
                        return;
                    } else {
                        int collegato = Integer.parseInt(resulT);
                        if (collegato > 0) {
                            String h = "";
                            prodotto.add(table_scarico4.getItems().get(i).getColumn_prodotto());
                            qta.add(table_scarico4.getItems().get(i).getColumn_qtaKg());
                            lotto.add("");
                            lotto_qta.add(0d);
                        }
                    }
                }

                // When no article is linked to Mexal, no unload document is created and the save
                // goes on to the load document.
                if (prodotto.size() > 0){
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "SPAB", lotto, lotto_qta, idRowSelected);
                    // On failure, every document already recorded in docsMX is deleted. For the
                    // unload document this list is still empty, so nothing is deleted. For the
                    // load document, it removes the unload document created just before.
                    if (ret.contains("#ERR")) {
                        // remove the documents already created on Mexal
                        for (int i = 0; i < docsMX.size(); i++) {
                            String[] si = new String[1];
                            int[] se = new int[1];
                            int[] nu = new int[1];
                            String[] da = new String[1];
                            String[] cl = new String[1];
                            // Each entry has the form series-id|series|number|yyyyMMdd..., for
                            // example "X|12.0|345.0|20240131" becomes series 12, number 345 and
                            // date 2024-01-31. A field with fewer than 4 parts or a date shorter
                            // than 8 characters throws here.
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
                        } else {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                        }
                        return;
                    }
                    // A successful unload document is recorded so a later load failure can roll it
                    // back.
                    docsMX.add(ret);
                }

                /*
                 *  DOCUMENTO DI CARICO
                 */
                prodotto.clear();
                qta.clear();
                lotto.clear();
                lotto_qta.clear();

                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto5);
                if (resulT.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
                    return;
                } else {
                    int collegato = Integer.parseInt(resulT);
                    if (collegato > 0) {
                        String h = "";
                        prodotto.add(prodotto5);
                        qta.add(qtaKg5);
                        lotto.add("");
                        lotto_qta.add(0d);
                    }
                }
                if (prodotto.size() > 0){
                    // The load document is created only after the unload document succeeds. This
                    // order is what allows the rollback above.
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "CL", "CAR", "SPAB", lotto, lotto_qta, idRowSelected);
                    if (ret.contains("#ERR")) {
                        // remove the documents already created on Mexal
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
                        } else {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                        }
                        return;
                    }
                    docsMX.add(ret);
                }

                // The local record is written only after both Mexal documents succeed. Any earlier
                // return leaves the local data unchanged.
                insert_update(data_operazione, prodotto2, prodotto5, qtaKg1,
                        qtaL1, qtaKg2, qtaL2, qtaKg3, qtaL3, qtaKg4, qtaL4,
                        qtaKg5, qtaL5, perc_igp5, titoloalcoltot2,
                        titoloalcoltot5, titoloalcolpot5, titoloalcoleff5, tenore_zucchero5,
                        note_, esonero_deroga,num_doc_giust, data_doc_giust);
            } else {    //sheker
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
                return;
            }
        } catch (JSONException | IOException | URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    }

}
