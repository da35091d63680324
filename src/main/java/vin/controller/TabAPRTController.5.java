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

import vin.Class.CertificazioneComboBox;
import vin.Class.CodiceDescrizione;
import vin.Class.CodiceDescrizioneComboBox;
import vin.Class.ColumnTablePoolCompleta;

/**
 * Controller for the APRT tab: reads the form, validates it, creates an outgoing (SL/SCA) and an
 * incoming (CL/CAR) document through sk1Comm, deletes on failure any document it already created,
 * and only then calls insert_update.
 */
public class TabAPRTController implements Initializable {
    
    /**
     * Rows for the outgoing product; salva() sums their kg and litre columns into qtaKg1 and
     * qtaL1.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    /**
     * Rows for the incoming product; salva() sums them into qtaKg3 and qtaL3 the same way.
     */
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    /**
     * Keys of the documents created during the current save, in creation order. salva() replaces
     * the list on every valid save, so rollback only ever touches documents from that same call.
     */
    List<String> docsMX = null;

    /**
     * Row being edited. It is passed to checkIFSameDate and to every SLCLCreate call, so it must
     * be set before salva() runs in edit mode.
     */
    int idRowSelected = 0;
    @FXML
    public CheckBox check_idSian;


    @FXML
    public DatePicker dtp_dataoper;
    //Click su Salva/Modifica: Controllare dataoper modificata o meno

    @FXML
    private TextField editText_numprot3;
   
    @FXML
    private DatePicker cmbx_datacert3;
    
    @FXML
    private ComboBox<CodiceDescrizioneComboBox> cmbx_entecert3;
   
    @FXML
    public TextArea note_aprt;


    @FXML
    public TextField editText_prodotto1;
  
    @FXML
    public TextField editText_igp1;
 
    @FXML
    public TextField editText_titoloalcoleff1;
   
    @FXML
    public TextField editText_titoloalcolpot1;
  
    @FXML
    public TextField editText_titoloalcoltot1;
  
    @FXML
     private ComboBox<CodiceDescrizione> cmbx_tenorezucchero1;

    @FXML
    public TextField editText_altrevarieta1;

    @FXML
    public TextField editText_prodotto2;
   
    @FXML
    public TextField editText_qta2;

    @FXML
    public TextField editText_prodotto3;
    
    @FXML
    private TextField editText_igp3;
    
    
    @FXML
    private TextField editText_titoloalcoleff3;
    
    @FXML
    private ComboBox<CertificazioneComboBox> cmbx_certificazione1;
    
    @FXML
    private TextField editText_titoloalcolpot3;
    
    @FXML
    private TextField editText_titoloalcoltot3;
    
    @FXML
     private ComboBox<CodiceDescrizione> cmbx_tenorezucchero3;

    @FXML
    private ComboBox<CodiceDescrizione> cmbx_trattamenti3;

    @FXML
    private TextField editText_altrevarieta3;
    
    
    
    /**
     * When true, salva() works in edit mode and may ask the user to confirm a changed operation
     * date.
     */
    public boolean flag_modifica = false;
        
    /**
     * Set to true only when the user types PROCEDI in the date-change dialog. salva() resets it to
     * false at the start of every call, so a confirmation never carries over to the next save.
     */
    boolean controlIfChangeDate = false;
        
        /**
         * Validates the form, then writes the outgoing document before the incoming one and
         * finally stores the record. Every error path shows an alert and returns before
         * insert_update, so nothing is saved locally unless both documents were created or
         * skipped.
         */
        public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {
            controlIfChangeDate = false;
        String prodotto1 = "", prodotto2 = "", prodotto3="", prodotto4="", prodotto5="";
        String titoloalcoltot1 = "", titoloalcolpot1 = "";
        String titoloalcoltot2 = "", titoloalcoltot3 = "", titoloalcoltot4 = "", titoloalcoltot5 = "";
        String titoloalcolpot2 = "", titoloalcolpot3 = "", titoloalcolpot4 = "", titoloalcolpot5 = "";
        String titoloalcoleff3 = "", titoloalcoleff1 ="";
        String perc_igp1 = "", perc_igp2="", perc_igp5="", perc_igp3="";
        String ente_cert1 = "", num_prot1 = "", data_ido1 = "";
        String ente_cert3 = "", num_prot3 = "", data_ido3 = "";
        String note_ = "", data_operazione = "", temp_double = "";
        double qtaL1 = 0, qtaKg1 = 0;
        double qtaL2 = 0, qtaKg2 = 0;
        double qtaL3 = 0, qtaKg3 = 0;
        double qtaL4 = 0, qtaKg4 = 0;
        double qtaL5 = 0, qtaKg5 = 0;
        String tenore_zucchero1 = "", tenore_zucchero3 = "";
        String trattamenti3 = "", altre_varieta1 = "", altre_varieta3 = "";
        String esonero_deroga = "", num_doc_giust = "", data_doc_giust = "";
        
        // All text fields are trimmed, so a field holding only spaces counts as empty in the
        // checks below.
        prodotto2 = editText_prodotto2.getText().trim();
        
        prodotto1 = editText_prodotto1.getText().trim();
        prodotto3 = editText_prodotto3.getText().trim();
        
        altre_varieta1 = editText_altrevarieta1.getText().trim();
        altre_varieta3 = editText_altrevarieta3.getText().trim();
        
        note_ = note_aprt.getText().trim();
        // With no date picked, data_operazione stays "" and is still passed on to checkIFSameDate
        // and SLCLCreate.
        LocalDate dataOperazioneValue = dtp_dataoper.getValue();
        if(dataOperazioneValue != null)
        data_operazione = dataOperazioneValue.toString();
        
        perc_igp1 = editText_igp1.getText().trim();
        perc_igp3 = editText_igp3.getText().trim();
        
        titoloalcolpot1 = editText_titoloalcolpot1.getText().trim();
        titoloalcolpot3 = editText_titoloalcolpot3.getText().trim();
        
        titoloalcoleff1 = editText_titoloalcoleff1.getText().trim();
        titoloalcoleff3 = editText_titoloalcoleff3.getText().trim();
        
        titoloalcoltot1 = editText_titoloalcoltot1.getText().trim();
        titoloalcoltot3 = editText_titoloalcoltot3.getText().trim();
        
        //combobox
        CodiceDescrizione codiceSelezionato = cmbx_trattamenti3.getSelectionModel().getSelectedItem();
        // An empty combo box leaves its code as "" rather than null.
        if(codiceSelezionato != null)
            trattamenti3 = codiceSelezionato.getCodice();
        
        codiceSelezionato = cmbx_tenorezucchero1.getSelectionModel().getSelectedItem();
        if(codiceSelezionato != null)
            tenore_zucchero1 = codiceSelezionato.getCodice();

        codiceSelezionato = cmbx_tenorezucchero3.getSelectionModel().getSelectedItem();
        if(codiceSelezionato != null)
            tenore_zucchero3 = codiceSelezionato.getCodice();

        // Totals are summed over every row. An empty list gives 0 kg and 0 L, and that zero is
        // still sent as the quantity.
        for(int i =0;i<lista_1.size();i++){
            qtaKg1+=lista_1.get(i).getColumn_qtaKg();
            qtaL1+=lista_1.get(i).getColumn_qtaL();
        }

        // The second outgoing product has a single quantity field, so kg and litres get the same
        // number: typing 12.5 gives qtaKg2 = qtaL2 = 12.5. Text that is not a number makes
        // Double.parseDouble throw before any validation runs.
        String qtaText = editText_qta2.getText().trim();
        if(!qtaText.equals("")){
            qtaKg2 = Double.parseDouble(qtaText);
            qtaL2 = qtaKg2;
        }
        
        //combobox
        CodiceDescrizioneComboBox enteCertSelezionato = cmbx_entecert3.getSelectionModel().getSelectedItem();
        // For the entity, the description is stored, not the code.
        if(enteCertSelezionato != null)
            ente_cert3 = enteCertSelezionato.getDescrizione();
        
        num_prot3 = editText_numprot3.getText().trim();
        LocalDate dataCertValue = cmbx_datacert3.getValue();
        if(dataCertValue != null)
        data_ido3 = dataCertValue.toString();
            
        for(int i =0;i<lista_3.size();i++){
            qtaKg3+=lista_3.get(i).getColumn_qtaKg();
            qtaL3+=lista_3.get(i).getColumn_qtaL();
        }
          //combobox
        CertificazioneComboBox certSelezionata = cmbx_certificazione1.getSelectionModel().getSelectedItem();
        // One certification selection fills three fields: protocol number from the code, entity
        // from getEntecert, and date from the description.
        if(certSelezionata != null){            
            num_prot1 = certSelezionata.getCodice();
            ente_cert1 = certSelezionata.getEntecert();
            data_ido1 = certSelezionata.getDescrizione();
        }


        // Blocking messages are stored at index count. All the checks below can add at most 8
        // messages, well inside the 30 slots.
        String campi_vuoti[] = new String[30];
        int count = 0;
        //prodotto 1
        if(prodotto1.equals("")){
            campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante";
            count++;
        }else{
            
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
            JSONArray arrSian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            String atto_cert = "", classificazione="", codice_zona_viticola = "", pratica_enologica = "", stato_fisico = "";
            // When the array has more than one element, the values of the last element win. When
            // it is empty, all values stay "", so the classification check and the physical-state
            // check below both fail.
            for(int j = 0;j<arrSian.length();j++){
                JSONObject obj = arrSian.getJSONObject(j);
                atto_cert = obj.getString("sian_atto_certificato"); 
                classificazione = obj.getString("sian_classificazione"); 
                codice_zona_viticola = obj.getString("sian_cod_zona_viticola"); 
                pratica_enologica = obj.getString("sian_pratiche_eno");
                stato_fisico = obj.getString("sian_cod_stato_fisico");
            }
            if(classificazione.equals("")){
                campi_vuoti[count] = "(Prodotto scarico) Classificazione Campo bloccante";
                count++;
            }
            // Only physical state code "1" is accepted. Any other value, including "", blocks the
            // save.
            if(!stato_fisico.equals("1")){
                campi_vuoti[count] = "(Prodotto scarico) Stato Fisico Campo bloccante";
                count++;
            }
            if(pratica_enologica.equals("")){
                campi_vuoti[count] = "(Prodotto scarico) Pratica Enologica Campo bloccante";
                count++;
            }
        }
        
        // Product 3 is the incoming product and is required, with the same three SIAN checks as
        // product 1.
        if(prodotto3.equals("")){//prodotto 3
            campi_vuoti[count] = "(Prodotto Carico) Campo bloccante";
            count++;
        }else{
             
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
            JSONArray arrSian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            String atto_cert = "", classificazione="", codice_zona_viticola = "", pratica_enologica = "", stato_fisico = "";
            for(int j = 0;j<arrSian.length();j++){
                JSONObject obj = arrSian.getJSONObject(j);
                atto_cert = obj.getString("sian_atto_certificato"); 
                classificazione = obj.getString("sian_classificazione"); 
                codice_zona_viticola = obj.getString("sian_cod_zona_viticola"); 
                pratica_enologica = obj.getString("sian_pratiche_eno");
                stato_fisico = obj.getString("sian_cod_stato_fisico");
            }
            if(!stato_fisico.equals("1")){
                campi_vuoti[count] = "(Prodotto carico) Stato Fisico Campo bloccante";
                count++;
            }
            if(pratica_enologica.equals("")){
                campi_vuoti[count] = "(Prodotto carico) Pratica Enologica Campo bloccante";
                count++;
            }
            if(classificazione.equals("")){
                campi_vuoti[count] = "(Prodotto carico) Classificazione Campo bloccante";
                count++;
            }
        }
        
        // Product 2 is optional. When it is given, it needs a quantity above zero. Its SIAN values
        // are read, but none of them is checked here.
        if(!prodotto2.equals("")){     
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
            JSONArray arrSian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            String atto_cert = "", classificazione="", codice_zona_viticola = "", pratica_enologica = "", stato_fisico = "";
            for(int j = 0;j<arrSian.length();j++){
                JSONObject obj = arrSian.getJSONObject(j);
                atto_cert = obj.getString("sian_atto_certificato"); 
                classificazione = obj.getString("sian_classificazione"); 
                codice_zona_viticola = obj.getString("sian_cod_zona_viticola"); 
                pratica_enologica = obj.getString("sian_pratiche_eno");
                stato_fisico = obj.getString("sian_cod_stato_fisico");
            }
            
            if(qtaKg2<=0){
                campi_vuoti[count] = "(Prodotto scarico2) Qta Campo bloccante";
                count++;
            }
        }


        // These lookups throw NullPointerException if the parameter is missing, so both keys must
        // exist even though their values are not used in this method.
        HashMap parametri = FXMLDocumentController.util.getParameters();
        parametri.get("MEXAL_COLLEGAMENTO").toString();
        parametri.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        // Read with Boolean.parseBoolean: only "true", in any case, selects the production branch.
        // Any other text selects the other branch.
        String collegamento_mexal_produzione = parametri.get("MEXAL_PRODUZIONE").toString();
        String resulT = "";
        // The date-change check runs only in edit mode and only when check_idSian is unticked. It
        // runs even if validation then fails.
        if (flag_modifica) {
            boolean checkSian = check_idSian.isSelected();
            // Returns true when the row's stored date matches data_operazione. A different date
            // needs explicit confirmation because it loses the operation's progressive number.
            boolean stessaData = FXMLDocumentController.util.checkIFSameDate(idRowSelected,data_operazione);
            if (!checkSian && !stessaData) {
                //la data operazione è cambiata: l'utente deve confermare scrivendo PROCEDI
                TextInputDialog dialogSicurezza = new TextInputDialog("");
                dialogSicurezza.setTitle("SICUREZZA");
                dialogSicurezza.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                dialogSicurezza.setContentText("Password (PROCEDI):");
                Optional<String> resultSicurezza = dialogSicurezza.showAndWait();
                // The typed text must equal "PROCEDI" exactly after trimming, and is
                // case-sensitive. Cancelling the dialog or typing anything else leaves
                // controlIfChangeDate false, and the save goes on anyway.
                if (resultSicurezza.isPresent() && resultSicurezza.get().trim().trim().equals("PROCEDI")) {
                    controlIfChangeDate = true;
                } 
            }
        }
        // Messages are written from index 0 upward, so a non-null first slot means at least one
        // check failed.
        if(campi_vuoti[0] != null) {
                StringBuilder builder = new StringBuilder();
                // Null slots are skipped, so only the messages actually added are listed, one per
                // line.
                for(String s : campi_vuoti) {
                if(s != null){
                    builder.append(s + "\r\n");
                }
                }
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
        }else {         
            String ret = "";
            // A fresh list per save. Documents from a previous save are never rolled back here.
            docsMX = new ArrayList<String>();
       
            List<String> prodotto = new ArrayList();
            List<Double> qta = new ArrayList();
            List<String> lotto = new ArrayList();
            List<Double> lotto_qta = new ArrayList();
            // No document is created unless the service answers exactly "STARTED". Any other reply
            // ends in the "Sheker arrestato." alert, and nothing is saved.
            String shakeron = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER#@STATUS");
            if(shakeron.equals("STARTED")){
                    if(Boolean.parseBoolean(collegamento_mexal_produzione)){
                        String stato_fisico = "";
                                    
                                    // The unit of measure comes from the product's category and
                                    // decides whether the litre or kg total is sent.
                                    String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
                                    String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

                                    String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                                    JSONArray arrSian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                                    resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto1);
                                    // A reply containing "#ERR:" stops the save before any
                                    // document exists. Any other reply must be an integer, or
                                    // Integer.parseInt throws.
                                    if(resulT.contains("#ERR:")){
                                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                                        return;
                                    }else{
                                    int collegato = Integer.parseInt(resulT);
                                    // Only products with a value above zero are added to the
                                    // document. A product at 0 is left out without any warning.
                                    if(collegato > 0){//COLLEGATO
                                        double massa = 0;
                                        double volume_nominale = 0;
                                        for(int j = 0;j<arrSian.length();j++){
                                                JSONObject obj = arrSian.getJSONObject(j);
                                                stato_fisico = obj.getString("sian_cod_stato_fisico"); 
                                                // getDouble throws JSONException if these keys are
                                                // missing or not numeric, even though the values are
                                                // not used afterwards.
                                                massa = obj.getDouble("sian_massa_volumica"); 
                                                volume_nominale = obj.getDouble("sian_volume_nominale");
                                        }

                                         // The unit is compared in lower case, so "L" and "KG"
                                         // also match. Any other unit adds nothing to the lists.
                                         if(um.toLowerCase().equals("l")){
                                            prodotto.add(prodotto1);
                                            qta.add(qtaL1);
                                            lotto.add("");
                                            lotto_qta.add(0.0d);
                                        }else if(um.toLowerCase().equals("kg")){
                                            prodotto.add(prodotto1);
                                            qta.add(qtaKg1);  
                                            lotto.add("");
                                            lotto_qta.add(0.0d);
                                        }

                                    }
                                    }

                                    
                                // Product 2, when present, goes into the same outgoing document as
                                // product 1, as a second line.
                                if(!prodotto2.equals("")){
                                    categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
                                    um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                                    sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
                                    
                                    arrSian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                                        resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto2);
                                        if(resulT.contains("#ERR:")){
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                                            return;
                                        }else{

                                        
                                        int collegato = Integer.parseInt(resulT);
                                        if(collegato > 0){//COLLEGATO
                                            double massa = 0;
                                            double volume_nominale = 0;
                                            for(int j = 0;j<arrSian.length();j++){
                                                JSONObject obj = arrSian.getJSONObject(j);
                                                stato_fisico = obj.getString("sian_cod_stato_fisico"); 
                                                massa = obj.getDouble("sian_massa_volumica"); 
                                                volume_nominale = obj.getDouble("sian_volume_nominale");
                                            }

                                            if(um.toLowerCase().equals("l")){
                                                prodotto.add(prodotto2);
                                                qta.add(qtaL2);
                                                lotto.add("");
                                                lotto_qta.add(0.0d);
                                            }else if(um.toLowerCase().equals("kg")){
                                                prodotto.add(prodotto2);
                                                qta.add(qtaKg2);  
                                                lotto.add("");
                                                lotto_qta.add(0.0d);
                                            }
                                        }
                                        }

                                    
                                }
                                
                                //SCARICO
                                if(prodotto.size()>0){
                                    // The outgoing document is created only if at least one
                                    // product qualified. The four lists are parallel, one entry
                                    // per product, with an empty lot and a lot quantity of 0.
                                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "APRT", lotto, lotto_qta, idRowSelected);
                                    if(ret.contains("#ERR")){
                                        //elimina da Mexal i documenti già creati (formato: sigla|serie|numero|aaaammgg)
                                        for(int i=0;i<docsMX.size();i++){

                                                String sianDocs[] = new String[1];
                                                int serieDocs[] = new int[1];
                                                int numeroDocs[] = new int[1];
                                                String dataDocs[] = new String[1];
                                                String clienteDocs[] = new String[1];
                                                // Each key has the form sigla|serie|numero|yyyymmdd.
                                                // Series and number may come as decimals, so "3.0"
                                                // becomes 3. The date is split at characters 0-4,
                                                // 4-6 and 6-8 to build yyyy-mm-dd. A key with fewer
                                                // than four parts, or a date shorter than 8
                                                // characters, throws.
                                                String parti[] = docsMX.get(i).trim().split("\\|");

                                                sianDocs[0] = parti[0];
                                                serieDocs[0] = (int) Math.floor(Double.parseDouble(parti[1]));
                                                numeroDocs[0] = (int) Math.floor(Double.parseDouble(parti[2]));
                                                String anno = parti[3].substring(0,4);
                                                String mese = parti[3].substring(4,6);
                                                String gg = parti[3].substring(6,8);
                                                dataDocs[0] = anno+"-"+mese+"-"+gg;
                                                clienteDocs[0] = "";
                                                FXMLDocumentController.sk1Comm.deleteDocMexal(sianDocs,serieDocs,numeroDocs,dataDocs,clienteDocs);
                                                    
                                    }
                                        // A "Documento" error means a document is still open in
                                        // Mexal. The user must close it there before confirming
                                        // again.
                                        if(ret.contains("Documento")){
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                                        }else{
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                                        }
                                        return;
                                      }else{
                                        // On success, the returned key is kept so that a later
                                        // failure can delete this document.
                                        docsMX.add(ret);
                                      }
                                }
                                
                            //CARICO
                                prodotto.clear();
                                qta.clear();
                                lotto.clear();
                                lotto_qta.clear();
                                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
                                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
                                arrSian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto3);
                                if(resulT.contains("#ERR:")){
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                                    return;
                                }else{    
                                    int collegato = Integer.parseInt(resulT);
                                    if(collegato > 0){//COLLEGATO
                                        double massa = 0;
                                        double volume_nominale = 0;
                                        for(int j = 0;j<arrSian.length();j++){
                                        JSONObject obj = arrSian.getJSONObject(j);
                                                stato_fisico = obj.getString("sian_cod_stato_fisico"); 
                                                massa = obj.getDouble("sian_massa_volumica"); 
                                                volume_nominale = obj.getDouble("sian_volume_nominale");
                                        }

                                        if(um.toLowerCase().equals("l")){
                                            prodotto.add(prodotto3);
                                            qta.add(qtaL3);
                                            lotto.add("");
                                            lotto_qta.add(0.0d);
                                        }else if(um.toLowerCase().equals("kg")){
                                            prodotto.add(prodotto3);
                                            qta.add(qtaKg3);  
                                            lotto.add("");
                                            lotto_qta.add(0.0d);
                                        }
                                    }
                                }
                            if(prodotto.size()>0){
                                // If this call fails, the loop below deletes the outgoing document
                                // recorded in docsMX, so a half-done transfer does not stay in
                                // Mexal.
                                ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "CL", "CAR", "APRT", lotto, lotto_qta, idRowSelected);
                                if(ret.contains("#ERR")){
                                        //elimina da Mexal i documenti già creati
                                        for(int i=0;i<docsMX.size();i++){                                            
                                                    String sianDocs[] = new String[1];
                                                    int serieDocs[] = new int[1];
                                                    int numeroDocs[] = new int[1];
                                                    String dataDocs[] = new String[1];
                                                    String clienteDocs[] = new String[1];
                                                    String parti[] = docsMX.get(i).toString().split("\\|");

                                                    sianDocs[0] = parti[0];
                                                    serieDocs[0] = (int) Math.floor(Double.parseDouble(parti[1]));
                                                    numeroDocs[0] = (int) Math.floor(Double.parseDouble(parti[2]));
                                                    String anno = parti[3].substring(0,4);
                                                    String mese = parti[3].substring(4,6);
                                                    String gg = parti[3].substring(6,8);
                                                    dataDocs[0] = anno+"-"+mese+"-"+gg;
                                                    clienteDocs[0] = "";
                                                    FXMLDocumentController.sk1Comm.deleteDocMexal(sianDocs,serieDocs,numeroDocs,dataDocs,clienteDocs);
                                        }
                                        if(ret.contains("Documento")){
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                                        }else{
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                                        }
                                        return;
                                }else{
                                    // The incoming key is recorded too, although nothing after
                                    // this point reads docsMX within this call.
                                    docsMX.add(ret);;
                                }
                            } 
                    }else{//COLLEGAMENTO NORMAL

                                String stato_fisico = "";
                                    
                                    String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
                                    String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

                                    String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                                    JSONArray arrSian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                                    resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto1);
                                    if(resulT.contains("#ERR:")){
                                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                                        return;
                                    }else{
                                    int collegato = Integer.parseInt(resulT);
                                        if(collegato > 0){//COLLEGATO
                                            double massa = 0;
                                            double volume_nominale = 0;
                                            for(int j = 0;j<arrSian.length();j++){
                                                    JSONObject obj = arrSian.getJSONObject(j);
                                                    stato_fisico = obj.getString("sian_cod_stato_fisico"); 
                                                    massa = obj.getDouble("sian_massa_volumica"); 
                                                    volume_nominale = obj.getDouble("sian_volume_nominale");
                                            }

                                             if(um.toLowerCase().equals("l")){
                                                prodotto.add(prodotto1);
                                                qta.add(qtaL1);
                                                lotto.add("");
                                                lotto_qta.add(0.0d);
                                            }else if(um.toLowerCase().equals("kg")){
                                                prodotto.add(prodotto1);
                                                qta.add(qtaKg1);  
                                                lotto.add("");
                                                lotto_qta.add(0.0d);
                                            }

                                        }    
                                    }

                                    
                                if(!prodotto2.equals("")){
                                    categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
                                    um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                                    sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
                                    
                                    arrSian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                                        resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto2);
                                        if(resulT.contains("#ERR:")){
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                                            return;
                                        }else{            
                                            int collegato = Integer.parseInt(resulT);
                                            if(collegato > 0){//COLLEGATO
                                                double massa = 0;
                                                double volume_nominale = 0;
                                                for(int j = 0;j<arrSian.length();j++){
                                                    JSONObject obj = arrSian.getJSONObject(j);
                                                    stato_fisico = obj.getString("sian_cod_stato_fisico"); 
                                                    massa = obj.getDouble("sian_massa_volumica"); 
                                                    volume_nominale = obj.getDouble("sian_volume_nominale");
                                                }

                                                if(um.toLowerCase().equals("l")){
                                                    prodotto.add(prodotto2);
                                                    qta.add(qtaL2);
                                                    lotto.add("");
                                                    lotto_qta.add(0.0d);
                                                }else if(um.toLowerCase().equals("kg")){
                                                    prodotto.add(prodotto2);
                                                    qta.add(qtaKg2);  
                                                    lotto.add("");
                                                    lotto_qta.add(0.0d);
                                                }
                                            }
                                        }


                                    
                                }
                                
                                //SCARICO
                                if(prodotto.size()>0){
                                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "APRT", lotto, lotto_qta, idRowSelected);
                                    if(ret.contains("#ERR")){
                                        //elimina da Mexal i documenti già creati (formato: sigla|serie|numero|aaaammgg)
                                        for(int i=0;i<docsMX.size();i++){

                                                String sianDocs[] = new String[1];
                                                int serieDocs[] = new int[1];
                                                int numeroDocs[] = new int[1];
                                                String dataDocs[] = new String[1];
                                                String clienteDocs[] = new String[1];
                                                String parti[] = docsMX.get(i).trim().split("\\|");

                                                sianDocs[0] = parti[0];
                                                serieDocs[0] = (int) Math.floor(Double.parseDouble(parti[1]));
                                                numeroDocs[0] = (int) Math.floor(Double.parseDouble(parti[2]));
                                                String anno = parti[3].substring(0,4);
                                                String mese = parti[3].substring(4,6);
                                                String gg = parti[3].substring(6,8);
                                                dataDocs[0] = anno+"-"+mese+"-"+gg;
                                                clienteDocs[0] = "";
                                                FXMLDocumentController.sk1Comm.deleteDocMexal(sianDocs,serieDocs,numeroDocs,dataDocs,clienteDocs);
                                                    
                                    }
                                        if(ret.contains("Documento")){
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                                        }else{
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                                        }
                                        return;
                                      }else{
                                        docsMX.add(ret);
                                      }
                                }
                                
                            //CARICO
                                prodotto.clear();
                                qta.clear();
                                lotto.clear();
                                lotto_qta.clear();
                                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
                                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
                                arrSian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto3);
                                if(resulT.contains("#ERR:")){
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                                    return;
                                }else{    
                                    int collegato = Integer.parseInt(resulT);

                                        if(collegato > 0){//COLLEGATO
                                            double massa = 0;
                                            double volume_nominale = 0;
                                            for(int j = 0;j<arrSian.length();j++){
                                            JSONObject obj = arrSian.getJSONObject(j);
                                                    stato_fisico = obj.getString("sian_cod_stato_fisico"); 
                                                    massa = obj.getDouble("sian_massa_volumica"); 
                                                    volume_nominale = obj.getDouble("sian_volume_nominale");
                                            }

                                             if(um.toLowerCase().equals("l")){
                                                prodotto.add(prodotto3);
                                                qta.add(qtaL3);
                                                lotto.add("");
                                                lotto_qta.add(0.0d);
                                            }else if(um.toLowerCase().equals("kg")){
                                                prodotto.add(prodotto3);
                                                qta.add(qtaKg3);  
                                                lotto.add("");
                                                lotto_qta.add(0.0d);
                                            }

                                        }
                                    }
                            if(prodotto.size()>0){
                                ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "CL", "CAR", "APRT", lotto, lotto_qta, idRowSelected);
                                if(ret.contains("#ERR")){
                                        //elimina da Mexal i documenti già creati
                                        for(int i=0;i<docsMX.size();i++){                                            
                                                    String sianDocs[] = new String[1];
                                                    int serieDocs[] = new int[1];
                                                    int numeroDocs[] = new int[1];
                                                    String dataDocs[] = new String[1];
                                                    String clienteDocs[] = new String[1];
                                                    String parti[] = docsMX.get(i).toString().split("\\|");

                                                    sianDocs[0] = parti[0];
                                                    serieDocs[0] = (int) Math.floor(Double.parseDouble(parti[1]));
                                                    numeroDocs[0] = (int) Math.floor(Double.parseDouble(parti[2]));
                                                    String anno = parti[3].substring(0,4);
                                                    String mese = parti[3].substring(4,6);
                                                    String gg = parti[3].substring(6,8);
                                                    dataDocs[0] = anno+"-"+mese+"-"+gg;
                                                    clienteDocs[0] = "";
                                                    FXMLDocumentController.sk1Comm.deleteDocMexal(sianDocs,serieDocs,numeroDocs,dataDocs,clienteDocs);
                                        }
                                        if(ret.contains("Documento")){
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                                        }else{
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                                        }
                                        return;
                                }else{
                                    docsMX.add(ret);;
                                }
                            } 
                     }                   
              // Reached only when no step above returned early. A product that is not linked or
              // has a different unit gets no document, but its quantities are still saved here.
              insert_update(ente_cert1, num_prot1, data_ido1, ente_cert3, num_prot3, data_ido3, data_operazione, prodotto1, prodotto2, prodotto3, qtaKg1, qtaL1, qtaKg2, qtaL2, qtaKg3, qtaL3, perc_igp1, titoloalcoltot1, titoloalcolpot1, titoloalcoleff1, tenore_zucchero1, perc_igp3, titoloalcoltot3, titoloalcolpot3, titoloalcoleff3, tenore_zucchero3, trattamenti3, note_, altre_varieta1, altre_varieta3);
                  
            }else{
                // Service not started: only this alert is shown, and no document or record is
                // written.
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
            }
        }

}
}
