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

import vin.Class.CertificazioneComboBox;
import vin.Class.ColumnTablePoolCompleta;

public class TabSFECController implements Initializable {

    @FXML
    public DatePicker dtp_dataoper;
    @FXML
    ComboBox<CertificazioneComboBox> cmbx_certificazione1;
    @FXML
    public TextArea note;
    @FXML
    public TextField editText_prodotto1, editText_prodottodescr1, editText_percigp1, editText_prodotto2, editText_prodottodescr2, editText_qta2;

    @FXML
    private TableView<ColumnTablePoolCompleta> table_3;

    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    /**
     * Set back to 0 by resetta. It is passed to the date comparison and to document creation.
     */
    int idRowSelected = 0;

    @FXML
    public CheckBox check_idSian;
    List<String> docsMX  =null;
    /**
     * Only when this is true does a save check for a changed operation date.
     */
    public boolean flag_modifica = false;
    boolean controlIfChangeDate = false;

    /**
     * Validates the form, asks for confirmation when the date of an edited operation changes, then
     * creates the unload and load documents and saves the operation. It stops at the first
     * blocking error and shows it in an alert.
     */
    public void salva() throws ParseException {

        try {

            // Cleared on every save, so an earlier confirmation never carries over to the next
            // one.
            controlIfChangeDate = false;


            String prodotto1 = "", prodotto2 = "", prodotto3 = "", prodotto4 = "", prodotto5 = "", titoloalcoltot1 = "", titoloalcolpot1 = "", titoloalcoltot2 = "", titoloalcoltot3 = "", titoloalcoltot4 = "", titoloalcoltot5 = "", titoloalcolpot2 = "", titoloalcolpot3 = "", titoloalcolpot4 = "", titoloalcolpot5 = "", titoloalcoleff5 = "", perc_igp1 = "", perc_igp2 = "", perc_igp5 = "", perc_igp3 = "", ente_cert1 = "", num_prot1 = "", data_ido1 = "", ente_cert3 = "", num_prot3 = "", data_ido3 = "", note_ = "", data_operazione = "", temp_double = "";
            double qtaL1 = 0, qtaKg1 = 0, qtaL2 = 0, qtaKg2 = 0, qtaL3 = 0, qtaKg3 = 0, qtaL4 = 0, qtaKg4 = 0, qtaL5 = 0, qtaKg5 = 0;
            String tenore_zucchero1 = "", tenore_zucchero3 = "", tenore_zucchero5 = "", esonero_deroga = "", num_doc_giust = "", data_doc_giust = "";
            prodotto1 = editText_prodotto1.getText().trim();


            prodotto2 = editText_prodotto2.getText().trim();
            note_ = note.getText().trim();


            // With no date picked, data_operazione stays "". It is still used for the date
            // comparison and the documents.
            LocalDate fty = dtp_dataoper.getValue();
            if (fty != null) {
                data_operazione = fty.toString();


            }

            perc_igp1 = editText_percigp1.getText().trim();
            // Unload totals are the sums over every row. For example, rows of 100 kg and 50 kg
            // give qtaKg1 = 150.
            for (int i = 0; i < lista_1.size(); i++) {

                qtaKg1 += lista_1.get(i).getColumn_qtaKg();
                qtaL1 += lista_1.get(i).getColumn_qtaL();
            }

            // If the field is empty, both lees quantities stay 0.
            String er = editText_qta2.getText().trim();
            if (!er.equals("")) {

                qtaKg2 = Double.parseDouble(er);
                // One typed value serves as both the litre and the kilogram quantity for the lees
                // product.
                qtaL2 = qtaKg2;



            }
            // Load totals are summed the same way over lista_3.
            for (int i = 0; i < lista_3.size(); i++) {

                qtaKg3 += lista_3.get(i).getColumn_qtaKg();
                qtaL3 += lista_3.get(i).getColumn_qtaL();

            }


            // With no selection, the certification fields stay "".
            CertificazioneComboBox crt = cmbx_certificazione1.getSelectionModel().getSelectedItem();
            if (crt != null) {
                num_prot1 = crt.getCodice();
                ente_cert1 = crt.getEntecert();
                data_ido1 = crt.getDescrizione();
            }


            // Messages fill from index 0 upward, with count pointing at the next free slot, and
            // the array holds at most 30 entries.
            String[] campi_vuoti = new String[30];
            int count = 0;
            //controlli bloccanti

            if (prodotto1.equals("")) {
                campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante";
                count++;
            } else

            {
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                String atto_cert = "", classificazione = "", codice_zona_viticola = "", pratica_enologica = "", stato_fisico = "";
                // If the lookup returns several rows, the last row wins. If it returns none, every
                // field stays "", so each check below reports a blocking error.
                for (int j = 0; j < arr.length(); j++) {
                    JSONObject obj = arr.getJSONObject(j);
                    atto_cert = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                    codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }


                if (stato_fisico.equals("")) {
                    campi_vuoti[count] = "(Prodotto scarico) Stato Fisico Campo bloccante";
                    count++;
                }
                if (atto_cert.equals("")) {
                    campi_vuoti[count] = "(Prodotto scarico) Atto/Certificato Campo bloccante";
                    count++;
                }
                if (classificazione.equals("")) {
                    campi_vuoti[count] = "(Prodotto scarico) Classificazione Campo bloccante";
                    count++;
                }

                if (stato_fisico.equals("")) {
                    campi_vuoti[count] = "(Prodotto scarico) Stato Fisico Campo bloccante";
                    count++;
                }

                if (pratica_enologica.equals("")) {
                    campi_vuoti[count] = "(Prodotto scarico) Pratica Enologica Campo bloccante";
                    count++;
                }
            }

            for (int i = 0; i < table_3.getItems().size(); i++) {

                String prod = table_3.getItems().get(i).getColumn_prodotto();


                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prod);
                JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                String atto_cert = "", classificazione = "", codice_zona_viticola = "", pratica_enologica = "", stato_fisico = "";
                for (int j = 0; j < arr.length(); j++) {
                    JSONObject obj = arr.getJSONObject(j);
                    atto_cert = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                    codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }


                if (atto_cert.equals("")) {
                    campi_vuoti[count] = "(Prodotto carico) Atto/Certificato Campo bloccante";
                    count++;
                }
                if (classificazione.equals("")) {
                    campi_vuoti[count] = "(Prodotto carico) Classificazione Campo bloccante";
                    count++;
                }

                if (stato_fisico.equals("")) {
                    campi_vuoti[count] = "(Prodotto carico) Stato Fisico Campo bloccante";
                    count++;
                }

            }


            // The lees product is optional. When it is given, only its classification is required.
            if (!prodotto2.equals("")) {


                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
                JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                String atto_cert = "", classificazione = "", codice_zona_viticola = "", pratica_enologica = "", stato_fisico = "";
                for (int j = 0; j < arr.length(); j++) {
                    JSONObject obj = arr.getJSONObject(j);
                    atto_cert = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                    codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
                if (classificazione.equals("")) {
                    campi_vuoti[count] = "(Prodotto carico Fecce) Classificazione Campo bloccante";
                    count++;
                }
            }



            HashMap lis = FXMLDocumentController.util.getParameters();
            String collegamento_mexal = lis.get("MEXAL_COLLEGAMENTO").toString();
            String collegamento_mexal_conferimenti = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
            String collegamento_mexal_produzione = lis.get("MEXAL_PRODUZIONE").toString();
            boolean vasche_attive = (Boolean) lis.get("GESTIONE_VASCHE");
            String resulT = "";


            //in modifica, se il progressivo non è confermato e la data operazione è cambiata,
            //l'utente deve confermare la perdita del progressivo
            if (flag_modifica==true) {
                // The prompt appears only in edit mode, when the box is unchecked and the date
                // differs from the stored operation's date.
                boolean trap = check_idSian.isSelected();
                boolean dater = FXMLDocumentController.util.checkIFSameDate(idRowSelected, data_operazione);
                if (trap == false && dater == false) {
                    TextInputDialog dialogim = new TextInputDialog("");
                    dialogim.setTitle("SICUREZZA");
                    String xy = "";
                    dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                    dialogim.setContentText("Password (PROCEDI):");
                    Optional<String> resultim = dialogim.showAndWait();
                    if (resultim.isPresent()) {
                        xy = resultim.get();
                        // Only the exact text "PROCEDI" (after trimming) sets controlIfChangeDate.
                        // Cancelling or entering other text leaves it false, and the save still
                        // goes on.
                        if (xy.trim().trim().equals("PROCEDI")) {
                            controlIfChangeDate = true;
                        }
                    }
                }

            }

            // Checking slot 0 is enough, because any blocking message is always written there
            // first.
            if (campi_vuoti[0] != null) {
                StringBuilder builder = new StringBuilder();
                for (String s : campi_vuoti) {
                    if (s != null) {
                        builder.append(s + "\r\n");
                        continue;
                    }

                }
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
                return;
            }





            String ret = "";
            resulT = "";
            // A fresh list for each save, so rollback touches only documents created by this call.
            docsMX = new ArrayList<>();
            List<String> prodotto = new ArrayList<>();
            List<Double> qta = new ArrayList<>();
            List<String> lotto = new ArrayList<>();
            List<Double> lotto_qta = new ArrayList<>();



            // The server must answer exactly "STARTED" before any document is created. Otherwise
            // the save stops with nothing written.
            String shakeron = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER#@STATUS");
            if (!(shakeron.equals("STARTED"))) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
                return;
            }


            // Only a value that Boolean.parseBoolean reads as true (the text "true", ignoring
            // case) takes this branch. Anything else, including an empty value, goes to the else
            // branch.
            if (Boolean.parseBoolean(collegamento_mexal_produzione) == true) {


                String stato_fisico = "";
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                double massa = 0, volume_nominale = 0;
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                }


                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto1);
                if(resulT.contains("#ERR:")){
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                    return;
                }
                int collegato = Integer.parseInt(resulT);

                if (collegato > 0) {
                    // Because && binds before ||, unit "l" alone selects the litre total. Unit
                    // "kg" selects it only when the mass is strictly between 0 and 99.
                    if (massa > 0 && massa < 99 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                        prodotto.add(prodotto1);
                        qta.add(qtaL1);
                        lotto.add("");
                        lotto_qta.add(0d);

                    } else if ((massa == 0 || massa == 99) && um.toLowerCase().equals("kg")) {
                        prodotto.add(prodotto1);
                        qta.add(qtaKg1);
                        lotto.add("");
                        lotto_qta.add(0d);
                    }
                }


                // The unload document (SL/SCA) is created before the load document (CL/CAR). If
                // the load step fails, the unload document is already in docsMX and can be
                // deleted.
                if (prodotto.size() > 0) {
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "SFEC", lotto, lotto_qta,idRowSelected);
                    if (ret.contains("#ERR")) {

                        // Any failure here deletes every document already created in this save.
                        // docsMX is recreated at the start of the save, so only this operation's
                        // documents are removed.
                        for (int i = 0; i < docsMX.size(); i++) {
                            String[] si = new String[1];
                            int[] se = new int[1];
                            int[] nu = new int[1];
                            String[] da = new String[1];
                            String[] cl = new String[1];

                            // Each entry in docsMX is pipe-separated: field 0 is passed through as
                            // is, fields 1 and 2 are numbers floored to int (for example "3.0"
                            // becomes 3), and field 3 must start with eight digits read as year,
                            // month and day, which are rebuilt as "yyyy-MM-dd".
                            String[] h = docsMX.get(i).toString().split("\\|");
                            si[0] =h[0];
                            se[0] =(int)Math.floor(Double.parseDouble(h[1]));
                            nu[0] =(int)Math.floor(Double.parseDouble(h[2]));
                            String anno = h[3].substring(0, 4);
                            String mese = h[3].substring(4, 6);
                            String gg = h[3].substring(6, 8);
                            da[0] =anno+"-"+mese+"-"+gg;
                            cl[0] ="";

                            FXMLDocumentController.sk1Comm.deleteDocMexal(si,se,nu,da,cl);
                        }

                        // An error that mentions "Documento" means a document stayed open on the
                        // Mexal side. The user must close it there and then confirm again.
                        if(ret.contains("Documento")){
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
                                    ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                            return;
                        }
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                        return;

                    }
                    else
                    {
                        docsMX.add(ret);
                    }


                }


                // The same four lists are reused for the load document, so they are emptied first.
                // Otherwise the unload product would be sent again.
                prodotto.clear();
                qta.clear();
                lotto.clear();
                lotto_qta.clear();
                //carico
                for (int i = 0; i < lista_3.size(); i++) {
                    prodotto3 = lista_3.get(i).getColumn_prodotto();
                    stato_fisico = "";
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


                    resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto3);
                    if(resulT.contains("#ERR:")){
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                        return;
                    }

                    int collegato1 = Integer.parseInt(resulT);
                    if (collegato1 > 0) {
                        String val = "";
                        // Load rows that miss the litre test fall into the else branch and always
                        // use their kilogram quantity, unlike the unload branch, which can skip
                        // the product.
                        if (massa > 0 && massa < 99 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                            prodotto.add(lista_3.get(i).getColumn_prodotto());
                            qta.add(lista_3.get(i).getColumn_qtaL());
                            lotto.add("");
                            lotto_qta.add(0d);
                        } else {
                            prodotto.add(lista_3.get(i).getColumn_prodotto());
                            qta.add(lista_3.get(i).getColumn_qtaKg());
                            lotto.add("");
                            lotto_qta.add(0d);
                        }

                    }


                }


                if (!prodotto2.equals("")) {


                    resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto2);
                    if(resulT.contains("#ERR:")){
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                        return;
                    }
                    int collegato1 = Integer.parseInt(resulT);
                    if (collegato1 > 0) {
                        prodotto.add(prodotto2);
                        // The lees product is always sent with the typed quantity. qtaL2 equals
                        // qtaKg2, so this value is in the same unit either way.
                        qta.add(qtaKg2);
                        lotto.add("");
                        lotto_qta.add(0d);
                    }

                }


                if (prodotto.size() > 0) {
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "CL", "CAR", "SFEC", lotto, lotto_qta,idRowSelected);
                    if (ret.contains("#ERR")) {

                        for (int i = 0; i < docsMX.size(); i++) {
                            String[] si = new String[1];
                            int[] se = new int[1];
                            int[] nu = new int[1];
                            String[] da = new String[1];
                            String[] cl = new String[1];

                            String[] h = docsMX.get(i).toString().split("\\|");
                            si[0] =h[0];
                            se[0] =(int)Math.floor(Double.parseDouble(h[1]));
                            nu[0] =(int)Math.floor(Double.parseDouble(h[2]));
                            String anno = h[3].substring(0, 4);
                            String mese = h[3].substring(4, 6);
                            String gg = h[3].substring(6, 8);
                            da[0] =anno+"-"+mese+"-"+gg;
                            cl[0] ="";

                            FXMLDocumentController.sk1Comm.deleteDocMexal(si,se,nu,da,cl);
                        }


                        if(ret.contains("Documento")){
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
                                    ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                            return;
                        }
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                        return;

                    }
                    else
                    {
                        docsMX.add(ret);
                    }


                }

            } else {

                String stato_fisico = "";
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                double massa = 0, volume_nominale = 0;
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                }


                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto1);
                if(resulT.contains("#ERR:")){
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                    return;
                }
                int collegato = Integer.parseInt(resulT);

                if (collegato > 0) {
                    if (massa > 0 && massa < 99 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                        prodotto.add(prodotto1);
                        qta.add(qtaL1);
                        lotto.add("");
                        lotto_qta.add(0d);

                    } else if ((massa == 0 || massa == 99) && um.toLowerCase().equals("kg")) {
                        prodotto.add(prodotto1);
                        qta.add(qtaKg1);
                        lotto.add("");
                        lotto_qta.add(0d);
                    }
                }


                if (prodotto.size() > 0) {
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "SFEC", lotto, lotto_qta,idRowSelected);
                    if (ret.contains("#ERR")) {

                        for (int i = 0; i < docsMX.size(); i++) {
                            String[] si = new String[1];
                            int[] se = new int[1];
                            int[] nu = new int[1];
                            String[] da = new String[1];
                            String[] cl = new String[1];

                            String[] h = docsMX.get(i).toString().split("\\|");
                            si[0] =h[0];
                            se[0] =(int)Math.floor(Double.parseDouble(h[1]));
                            nu[0] =(int)Math.floor(Double.parseDouble(h[2]));
                            String anno = h[3].substring(0, 4);
                            String mese = h[3].substring(4, 6);
                            String gg = h[3].substring(6, 8);
                            da[0] =anno+"-"+mese+"-"+gg;
                            cl[0] ="";

                            FXMLDocumentController.sk1Comm.deleteDocMexal(si,se,nu,da,cl);
                        }


                        if(ret.contains("Documento")){
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
                                    ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                            return;
                        }
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                        return;

                    }
                    else
                    {
                        docsMX.add(ret);
                    }


                }


                prodotto.clear();
                qta.clear();
                lotto.clear();
                lotto_qta.clear();
                //carico
                for (int i = 0; i < lista_3.size(); i++) {
                    prodotto3 = lista_3.get(i).getColumn_prodotto();
                    stato_fisico = "";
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


                    resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto3);
                    if(resulT.contains("#ERR:")){
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                        return;
                    }

                    int collegato1 = Integer.parseInt(resulT);
                    if (collegato1 > 0) {
                        String val = "";
                        if (massa > 0 && massa < 99 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                            prodotto.add(lista_3.get(i).getColumn_prodotto());
                            qta.add(lista_3.get(i).getColumn_qtaL());
                            lotto.add("");
                            lotto_qta.add(0d);
                        } else {
                            prodotto.add(lista_3.get(i).getColumn_prodotto());
                            qta.add(lista_3.get(i).getColumn_qtaKg());
                            lotto.add("");
                            lotto_qta.add(0d);
                        }

                    }


                }


                if (!prodotto2.equals("")) {


                    resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto2);
                    if(resulT.contains("#ERR:")){
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                        return;
                    }
                    int collegato1 = Integer.parseInt(resulT);
                    if (collegato1 > 0) {
                        prodotto.add(prodotto2);
                        qta.add(qtaKg2);
                        lotto.add("");
                        lotto_qta.add(0d);
                    }

                }


                if (prodotto.size() > 0) {
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "CL", "CAR", "SFEC", lotto, lotto_qta,idRowSelected);
                    if (ret.contains("#ERR")) {

                        for (int i = 0; i < docsMX.size(); i++) {
                            String[] si = new String[1];
                            int[] se = new int[1];
                            int[] nu = new int[1];
                            String[] da = new String[1];
                            String[] cl = new String[1];

                            String[] h = docsMX.get(i).toString().split("\\|");
                            si[0] =h[0];
                            se[0] =(int)Math.floor(Double.parseDouble(h[1]));
                            nu[0] =(int)Math.floor(Double.parseDouble(h[2]));
                            String anno = h[3].substring(0, 4);
                            String mese = h[3].substring(4, 6);
                            String gg = h[3].substring(6, 8);
                            da[0] =anno+"-"+mese+"-"+gg;
                            cl[0] ="";

                            FXMLDocumentController.sk1Comm.deleteDocMexal(si,se,nu,da,cl);
                        }


                        if(ret.contains("Documento")){
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
                                    ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                            return;
                        }
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                        return;

                    }
                    else
                    {
                        docsMX.add(ret);
                    }


                }

            }



            // The record is stored only after every document step has succeeded. Every failure
            // path above returns before reaching this point.
            insert_update(ente_cert1, data_ido1, num_prot1, data_operazione, prodotto2, prodotto1, qtaKg1, qtaL1, qtaKg2, qtaL2, qtaKg3, qtaL3, perc_igp1, note_);


        } catch (JSONException | IOException | URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }


    }

    /**
     * Returns the form to a new-operation state: fields empty, date set to today, first
     * certification selected, edit mode off and selected row 0.
     */
    public void resetta() {
        note.setText("");
        editText_prodotto2.setText("");
        editText_prodotto1.setText("");
        editText_prodottodescr2.setText("");
        editText_prodottodescr1.setText("");
        editText_percigp1.setText("");
        flag_modifica = false;
        dtp_dataoper.setValue(LocalDate.now());
        idRowSelected = 0;
        lista_1.clear();
        lista_3.clear();
        editText_qta2.setText("");
        cmbx_certificazione1.getSelectionModel().selectFirst();

    }

}
