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
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTablePoolCompleta;

public class TabSCDSController implements Initializable {

    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    List<String> docsMX = null;
    int idRowSelected = 0;

    @FXML
    private CheckBox check_idSian;
    @FXML
    public DatePicker dtp_data;
    @FXML
    public ComboBox<CodiceDescrizione> cmbx_esoneroderoga;
    @FXML
    public DatePicker dtp_datadocgiust;
    @FXML
    public TextField editText_numdocgiust;
    @FXML
    private TextArea note;
    @FXML
    public TextField editText_prodotto1;
    @FXML
    private TextField editText_percigp1;
    @FXML
    private TextField editText_altrevarieta1;
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_tenorezucchero1;
    @FXML
    private TextField editText_titoloalcoleff1;
    @FXML
    private TextField editText_titoloalcoltot1;
    @FXML
    private ComboBox<CertificazioneComboBox> cmbx_certificazione1;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_2;
    @FXML
    public TextField editText_prodotto3;
    @FXML
    private TextField editText_percigp3;
    @FXML
    private ComboBox<CodiceDescrizione> cmbx_tenorezucchero3;
    @FXML
    private TextField editText_titoloalcoleff3;
    @FXML
    private TextField editText_titoloalcoltot3;
    @FXML
    private ComboBox<CertificazioneComboBox> cmbx_certificazione3;

    public boolean flag_modifica = false;
    //FLAG PER DETERMINARE SE L'UTENTE POSSIEDE O MENO I DIRITITI PER CAMBIARE LA DATA 
    boolean controlIfChangeDate = false;

    public void salva() throws ParseException {
        try {
            // Reset on every save, so permission to change the date is never carried over from an
            // earlier attempt.
            controlIfChangeDate = false;

            //DATI PER LA SEZIONE 1
            String prodotto1 = "";
            String prodotto2 = "";
            String prodotto3 = "";
            String prodotto4 = "";
            String prodotto5 = "";
            
            String titoloalcoltot1 = "";
            String titoloalcolpot1 = "";

            //DATI PER LA SEZIONE 2
            String titoloalcoltot2 = "";
            String titoloalcoltot3 = "";
            String titoloalcoltot4 = "";
            String titoloalcoltot5 = "";
            String titoloalcolpot2 = "";
            String titoloalcolpot3 = "";
            //DATI PER LA SEZIONE 3 
            String titoloalcoleff1 = "";
            String titoloalcolpot5 = "";
            String titoloalcoleff3 = "";
            String perc_igp1 = "";
            String perc_igp2 = "";
            String perc_igp5 = "";
            String perc_igp3 = "";
            
            //dati certificazioni       section 1
            String ente_cert1 = "";
            String num_prot1 = "";
            String data_ido1 = "";
            
            //dati certificazioni       section 3
            String ente_cert3 = "";
            String num_prot3 = "";
            String data_ido3 = "";
            
            //campi generali
            String note_ = "";
            String data_operazione = "";
            
            //dati movimento tabella
            String temp_double = "";
            double qtaL1 = 0, qtaKg1 = 0;
            double qtaL2 = 0, qtaKg2 = 0;
            double qtaL3 = 0, qtaKg3 = 0;
            double qtaL4 = 0;
            double qtaPZ1 = 0;
            double qtaPZ3 = 0;
            double qtaKg5 = 0;
            
            //tenore zucchero carr/scar
            String tenore_zucchero1 = "";
            String tenore_zucchero3 = "";
            String tenore_zucchero5 = "";
            String esonero_deroga = "";
            
            //DOC Giutisfivativo
            String num_doc_giust = "";
            String data_doc_giust = "";
            
            //altre varietà uva scarico e carico movimento
            String altrevarieta1 = "";
            String altrevarieta3 = "";

            prodotto1 = editText_prodotto1.getText().trim();
            prodotto3 = editText_prodotto3.getText().trim();
            note_ = note.getText().trim();
            
            titoloalcoltot3 = editText_titoloalcoltot3.getText().trim();
            titoloalcoltot1 = editText_titoloalcoltot1.getText().trim();
            titoloalcoleff3 = editText_titoloalcoleff3.getText().trim();
            titoloalcoleff1 = editText_titoloalcoleff1.getText().trim();
            
            altrevarieta1 = editText_altrevarieta1.getText().trim();
            // Both variety fields are read from editText_altrevarieta1.
            altrevarieta3 = editText_altrevarieta1.getText().trim();
            
            // With no certificate selected, the protocol, body and date stay "".
            CertificazioneComboBox certificazione = cmbx_certificazione1.getSelectionModel().getSelectedItem();
            if (certificazione != null) {
                num_prot1 = certificazione.getCodice();
                ente_cert1 = certificazione.getEntecert();
                data_ido1 = certificazione.getDescrizione();
            }

            certificazione = cmbx_certificazione3.getSelectionModel().getSelectedItem();

            if (certificazione != null) {
                num_prot3 = certificazione.getCodice();
                ente_cert3 = certificazione.getEntecert();
                data_ido3 = certificazione.getDescrizione();
            }
            
            //tenore zucchero
            CodiceDescrizione codiceDescrizione = cmbx_tenorezucchero1.getSelectionModel().getSelectedItem();
            if (codiceDescrizione != null) {
                tenore_zucchero1 = codiceDescrizione.getCodice();
            }


            codiceDescrizione = cmbx_tenorezucchero3.getSelectionModel().getSelectedItem();
            if (codiceDescrizione != null) {
                tenore_zucchero3 = codiceDescrizione.getCodice();
            }

            codiceDescrizione = cmbx_esoneroderoga.getSelectionModel().getSelectedItem();
            if (codiceDescrizione != null) {
                esonero_deroga = codiceDescrizione.getCodice();
            }
            

            // An empty date picker leaves the string "". Otherwise toString gives ISO yyyy-MM-dd.
            LocalDate dataSelezionata = dtp_datadocgiust.getValue();

            if (dataSelezionata != null) {
                data_doc_giust = dataSelezionata.toString();
            }

            dataSelezionata = dtp_data.getValue();
            if (dataSelezionata != null) {
                data_operazione = dataSelezionata.toString();
            }
            num_doc_giust = editText_numdocgiust.getText().trim();
            perc_igp1 = editText_percigp1.getText().trim();
            perc_igp3 = editText_percigp3.getText().trim();

            // Totals are summed over all rows of each list. lista_2 has no package count, so it
            // adds only kg and litres.
            for (int i = 0; i < lista_1.size(); i++) {
                qtaKg1 += lista_1.get(i).getColumn_qtaKg();
                qtaL1 += lista_1.get(i).getColumn_qtaL();
                qtaPZ1 += lista_1.get(i).getColumn_nconfez();
            }

            for (int i = 0; i < lista_2.size(); i++) {
                qtaKg2 += lista_2.get(i).getColumn_qtaKg();
                qtaL2 += lista_2.get(i).getColumn_qtaL();
            }

            for (int i = 0; i < lista_3.size(); i++) {
                qtaKg3 += lista_3.get(i).getColumn_qtaKg();
                qtaL3 += lista_3.get(i).getColumn_qtaL();
                qtaPZ3 += lista_3.get(i).getColumn_nconfez();
            }
            //****************************************INIZIO CONTROLLO CAMPI VUOTI*****************************

            String[] campi_vuoti = new String[30];
            int count = 0;

            if (prodotto1.equals("")) {
                campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante";
                count++;
            } else {
                //leggo i dati SIAN del prodotto di scarico
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                String atto_cert = "";
                String classificazione = "";
                String codice_zona_viticola = "";
                String pratica_enologica = "";
                String stato_fisico = "";
                // Only the last element of the SIAN array is kept. With an empty array the fields
                // stay "" and both blocking errors are raised. getString throws JSONException if a
                // key is missing.
                for (int j = 0; j < arr.length(); j++) {
                    final JSONObject obj = arr.getJSONObject(j);
                    atto_cert = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                    codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
                //**********************************************INIZIO MACROSEZIONE SCARICO****************************
                if (stato_fisico.equals("")) {
                    campi_vuoti[count] = "(Stato Fisico scarico)  Campo bloccante";
                    count++;
                }
                if (classificazione.equals("")) {
                    campi_vuoti[count] = "(Classificazione scarico)  Campo bloccante";
                    count++;
                }
            }

            //*********************************************INIZIO TABELLA BLEND************************************
            // controllo scarico tabella 
            for (int i = 0; i < table_2.getItems().size(); i++) {
                String prod = table_2.getItems().get(i).getColumn_prodotto();
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prod);
                JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                String atto_cert = "";
                String classificazione = "";
                String codice_zona_viticola = "";
                String pratica_enologica = "";
                String stato_fisico = "";
                for (int j = 0; j < arr.length(); j++) {
                    final JSONObject obj = arr.getJSONObject(j);
                    atto_cert = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                    codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
                if (prod.equals("")) {
                    campi_vuoti[count] = "(Prodotto scarico2)  Campo bloccante";
                    count++;
                }

                if (stato_fisico.equals("")) {
                    campi_vuoti[count] = "(Stato Fisico scarico2)  Campo bloccante";
                    count++;
                }
            }//FINE SCARICO
            //**********************************************INIZIO MACROSEZIONE CARICO*****************************

            if (prodotto3.equals("")) {
                campi_vuoti[count] = "(Prodotto Carico) Campo bloccante";
                count++;
            } else {
                //leggo i dati SIAN del prodotto di carico
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
                JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                String atto_cert = "";
                String classificazione = "";
                String codice_zona_viticola = "";
                String pratica_enologica = "";
                String stato_fisico = "";
                for (int j = 0; j < arr.length(); j++) {
                    final JSONObject obj = arr.getJSONObject(j);
                    atto_cert = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                    codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
                if (stato_fisico.equals("")) {
                    campi_vuoti[count] = "(Stato Fisico carico)  Campo bloccante";
                    count++;
                }
                if (classificazione.equals("")) {
                    campi_vuoti[count] = "(Classificazione carico)  Campo bloccante";
                    count++;
                }
            }//FINE CARICO

            //CONTROLLO SE L'OPERATORE PUO CAMBIARE LA DATA 
            HashMap parametri = FXMLDocumentController.util.getParameters();
            String MEXAL_COLLEGAMENTO = parametri.get("MEXAL_COLLEGAMENTO").toString();
            String MEXAL_COLLEGAMENTO_PRODOTTO_CONF = parametri.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
            String MEXAL_PRODUZIONE = parametri.get("MEXAL_PRODUZIONE").toString();
            boolean GESTIONE_VASCHE = ((Boolean) parametri.get("GESTIONE_VASCHE")).booleanValue();
            String esito = "";
            // The password prompt appears only when editing, with the SIAN checkbox cleared and
            // the operation date changed. Typing "PROCEDI" sets controlIfChangeDate; any other
            // input, or cancelling, leaves it false. The save continues either way.
            if (flag_modifica) {
                boolean checkSian = check_idSian.isSelected();
                boolean sameDate = FXMLDocumentController.util.checkIFSameDate(idRowSelected, data_operazione);

                if (!checkSian && !sameDate) {
                    TextInputDialog dialogSicurezza = new TextInputDialog("");
                    dialogSicurezza.setTitle("SICUREZZA");
                    dialogSicurezza.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                    dialogSicurezza.setContentText("Password (PROCEDI):");
                    Optional<String> resultSicurezza = dialogSicurezza.showAndWait();
                    if (resultSicurezza.isPresent()) {
                        String password = resultSicurezza.get().trim();
                        if (password.trim().equals("PROCEDI")) {
                            controlIfChangeDate = true;
                        }
                    }

                }
            }
            //CALCOLO QTA E VERIFICO SE SONO VALORIZZATE
            if (qtaL1 == 0 && qtaPZ1 == 0) {
                campi_vuoti[count] = "(Qta Scarico) campo bloccante ";
                count++;
            }

            if (qtaL3 == 0 && qtaPZ3 == 0) {
                campi_vuoti[count] = "(Qta Carico) campo bloccante ";
                count++;
            }
            //STAMPO GLI ERRORI CHE CI SONO
            if (campi_vuoti[0] != null) {
                //SE CI SONO ERRORI STAMPO E ARRESTOR IL FLUSSO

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
            esito = "";
            docsMX = new ArrayList<>();
            List<String> prodotto = new ArrayList<>();
            List<Double> qta = new ArrayList<>();
            List<String> lotto = new ArrayList<>();
            List<Double> lotto_qta = new ArrayList<>();

            // Mexal integration runs only when the server answers exactly "STARTED". Any other
            // answer shows the "Sheker arrestato" alert, but control still falls through to
            // insert_update, so the local record is saved without any Mexal documents.
            String statoShaker = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER#@STATUS");

            if (statoShaker.equals("STARTED")) {
                prodotto.clear();
                qta.clear();
                lotto.clear();
                lotto_qta.clear();
                // Blend rows from table_2 go into the scarico list before the lista_1 rows, and
                // only when their article is linked (checkArtMexal > 0). They carry quantity in
                // kg, an empty lot and a lot quantity of 0.
                for (int i = 0; i < table_2.getItems().size(); i++) {
                    // A reply containing "#ERR:" stops the whole save. Any other reply must be an
                    // integer, or parseInt throws NumberFormatException, which the catch below
                    // does not handle.
                    esito = FXMLDocumentController.sk1Comm.checkArtMexal(table_2.getItems().get(i).getColumn_prodotto());
                    if (esito.contains("#ERR:")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", esito.trim());
                        return;
                    } else {
                        int collegato = Integer.parseInt(esito);
                        if (collegato > 0) {
                            prodotto.add(table_2.getItems().get(i).getColumn_prodotto());
                            qta.add(table_2.getItems().get(i).getColumn_qtaKg());
                            lotto.add("");
                            lotto_qta.add(0.0);
                        }
                    }
                }
                //=========================================================================================SCARICO
                esito = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto1);
                //ALLORA CONTROLLO SE SONO COLLEGATO A MECXAL //
                if (esito.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", esito.trim());
                    return;
                } else {
                    int collegato = Integer.parseInt(esito);
                    //OK SONO COLLEGATO
                    //CONTROLLO SE COLLEGAMENTO > 0 ENTRO NELLA MODALITà INTEGRATA
                    if (collegato > 0) {
                        for (int i = 0; i < lista_1.size(); i++) {
                            // The "#@" prefix is added to Mexal product codes of lista rows but
                            // not to blend rows from table_2. Lista quantities are the package
                            // count (nconfez), used both as quantity and as lot quantity.
                            String codprodotto = "#@" + lista_1.get(i).getColumn_prodottoMexal();
                            prodotto.add(codprodotto);
                            qta.add(lista_1.get(i).getColumn_nconfez());
                            lotto.add(lista_1.get(i).getColumn_lotto());
                            lotto_qta.add(lista_1.get(i).getColumn_nconfez());
                        }
                    }
                }//FINE CONTROLLO ART

                if (prodotto.size() > 0) {
                    // Scarico goes to Mexal first; its reference is appended to docsMX only on
                    // success, so a later carico failure can roll it back. Every call resets
                    // docsMX to a new list, so only documents from this save are ever deleted.
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "SCDS", lotto, lotto_qta, idRowSelected);
                    if (ret.contains("#ERR")) {
                        // On error every document already created in this save is deleted before
                        // returning, so Mexal does not keep a half-written scarico without its
                        // carico. When the scarico itself fails, docsMX is still empty and nothing
                        // is deleted.
                        for (int i = 0; i < docsMX.size(); i++) {
                            final String[] sigla = new String[1];
                            final int[] serie = new int[1];
                            final int[] numero = new int[1];
                            final String[] data = new String[1];
                            final String[] clienteCodice = new String[1];

                            // Each docsMX entry is split on "|" into sigla, serie, numero and a
                            // yyyyMMdd date. Serie and numero may arrive in decimal form, so "3.0"
                            // is floored to 3.
                            final String[] parti = docsMX.get(i).toString().split("\\|");

                            sigla[0] = parti[0];
                            serie[0] = (int) Math.floor(Double.parseDouble(parti[1]));
                            numero[0] = (int) Math.floor(Double.parseDouble(parti[2]));

                            // The compact date is rebuilt with dashes, so "20240131" becomes
                            // "2024-01-31". An entry with fewer than four parts, or a date shorter
                            // than 8 characters, throws an unchecked exception that the catch
                            // below does not handle.
                            final String anno = parti[3].substring(0, 4);
                            final String mese = parti[3].substring(4, 6);
                            final String gg = parti[3].substring(6, 8);
                            data[0] = anno + "-" + mese + "-" + gg;
                            clienteCodice[0] = "";
                            FXMLDocumentController.sk1Comm.deleteDocMexal(sigla, serie, numero, data, clienteCodice);

                        }
                        // An error mentioning "Documento" asks the user to close the document left
                        // open in Mexal and confirm again. Any other error is shown as it was
                        // received.
                        if (ret.contains("Documento")) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                            return;
                        } else {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                            return;
                        }
                    } else {
                        docsMX.add(ret);

                    }
                }
//CARICO ========================================================================================================
                prodotto.clear();
                qta.clear();
                lotto.clear();
                lotto_qta.clear();
                esito = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto3);
                //ALLORA CONTROLLO SE SONO COLLEGATO A MECXAL //
                if (esito.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", esito.trim());
                    return;
                } else {
                    int collegato = Integer.parseInt(esito);
                    //OK SONO COLLEGATO
                    //CONTROLLO SE COLLEGAMENTO > 0 ENTRO NELLA MODALITà INTEGRATA
                    if (collegato > 0) {
                        for (int i = 0; i < lista_3.size(); i++) {
                            String codprodotto = "#@" + lista_3.get(i).getColumn_prodottoMexal();
                            prodotto.add(codprodotto);
                            qta.add(lista_3.get(i).getColumn_nconfez());
                            lotto.add(lista_3.get(i).getColumn_lotto());
                            lotto_qta.add(lista_3.get(i).getColumn_nconfez());
                        }
                    }
                }//FINE CONTROLLO ART

                if (prodotto.size() > 0) {
                    // The carico reuses the lists after they were cleared, so it holds only
                    // lista_3 rows and never the blend or scarico rows.
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "CL", "CAR", "SCDS", lotto, lotto_qta, idRowSelected);
                    // This rollback covers the scarico document created earlier in the same save.
                    if (ret.contains("#ERR")) {
                        for (int i = 0; i < docsMX.size(); i++) {
                            final String[] sigla = new String[1];
                            final int[] serie = new int[1];
                            final int[] numero = new int[1];
                            final String[] data = new String[1];
                            final String[] clienteCodice = new String[1];

                            final String[] parti = docsMX.get(i).toString().split("\\|");

                            sigla[0] = parti[0];
                            serie[0] = (int) Math.floor(Double.parseDouble(parti[1]));
                            numero[0] = (int) Math.floor(Double.parseDouble(parti[2]));

                            final String anno = parti[3].substring(0, 4);
                            final String mese = parti[3].substring(4, 6);
                            final String gg = parti[3].substring(6, 8);
                            data[0] = anno + "-" + mese + "-" + gg;
                            clienteCodice[0] = "";
                            FXMLDocumentController.sk1Comm.deleteDocMexal(sigla, serie, numero, data, clienteCodice);

                        }
                        if (ret.contains("Documento")) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                            return;
                        } else {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                            return;
                        }
                    } else {
                        docsMX.add(ret);
                    }
                }

            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
            }

            // Reached after successful Mexal posting, and also when Mexal is not STARTED. It is
            // not reached after any validation or Mexal error return.
            insert_update(data_operazione, prodotto1, prodotto3, qtaKg1, qtaL1, qtaKg2, qtaL2, qtaKg3, qtaL3, perc_igp1, perc_igp3, titoloalcoltot1, titoloalcoltot3, titoloalcoleff1, titoloalcoleff3, tenore_zucchero1, tenore_zucchero3, note_, esonero_deroga, num_doc_giust, data_doc_giust, num_prot1, ente_cert1, data_ido1, num_prot3, ente_cert3, data_ido3, altrevarieta1, altrevarieta3, qtaPZ1, qtaPZ3);
        } catch (JSONException | IOException | URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    }

}
