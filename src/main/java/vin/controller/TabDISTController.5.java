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
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.ColumnTablePoolCompleta;

public class TabDISTController implements Initializable{
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList(); 
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList(); 
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList(); 
    List<String> docsMX = null;
    int idRowSelected = 0;
    /**
     * Validates the unload table and both products, then creates one unload and one load document
     * in Mexal and stores the operation locally only if both succeed.
     */
    public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {
        // Reset at the start so a confirmation from an earlier save never carries over.
        controlIfChangeDate = false;
        String prodotto2 = "";
        String prodotto3; 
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
        String titoloalcoleff2 = "";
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
        String       tenore_zucchero1 = "";
        String tenore_zucchero3 = "";
        String metodope1 = "";
        String metodope3 = "";
        String altre_varieta1 = "";
        String altre_varieta2 = "";
        String esonero_deroga  = "";
        String num_doc_giust="";
        String data_doc_giust="";
        //RECUPERO
        prodotto2 = editText_prodotto2.getText().trim();
        prodotto3 = editText_prodotto3.getText().trim();
        altre_varieta2 = editText_altrevarieta2.getText().trim();
        note_ = note.getText().trim();
        LocalDate fty = dtp_dataoper.getValue();
        // With no date picked, data_operazione stays "" and is passed on as such.
        if(fty!=null)
            data_operazione = fty.toString(); 
        
        titoloalcoleff2 = editText_titoloalcoleff2.getText().trim();
        titoloalcoleff3 = editText_titoloalcoleff3.getText().trim();
        
        // Totals across all rows of each table; an empty table gives 0 for both kilograms and
        // litres.
        for(int i=0; i<lista_1.size(); i++){
            qtaKg1+=lista_1.get(i).getColumn_qtaKg();
            qtaL1+=lista_1.get(i).getColumn_qtaL();
        }
        for(int i=0; i<lista_2.size(); i++){
            qtaKg2+=lista_2.get(i).getColumn_qtaKg();
            qtaL2+=lista_2.get(i).getColumn_qtaL();
        }
        for(int i=0; i<lista_3.size(); i++){
            qtaKg3+=lista_3.get(i).getColumn_qtaKg();
            qtaL3+=lista_3.get(i).getColumn_qtaL();
        }
        
	//CONTROLLO
        String[] campi_vuoti = new String[30]; int count=0;
        //CONTROLLO PRODOTTO SCARICO1
       for(int i=0; i<lista_1.size(); i++){
           String prodotto1 = lista_1.get(i).getColumn_prodotto();
           // Each unload row must have a product code and that product needs a classification,
           // physical state and oenological practice in its SIAN record.
           if(prodotto1.equals("")){
                campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante"; count++;
           } else
            {
                //RECUPERO VALORI PRODOTTO IN BASE AL CODICE
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                String atto_cert = "";
		String classificazione = "";
		String codice_zona_viticola ="";
		String pratica_enologica ="";
		String stato_fisico="";
                // Only the last element of the array is kept when the lookup returns several
                // records; with an empty array every field stays "" and the checks below report it
                // as missing.
                for (int j = 0; j < arr.length(); j++)
                {
                    JSONObject obj = arr.getJSONObject(j);
                    atto_cert = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                    codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
                if(classificazione.equals("")){
                    campi_vuoti[count] = "(Prodotto scarico) Classificazione Campo bloccante"; count++;
                }
                //CONTROLLA STATO FISICO
                if(stato_fisico.equals("")){
                    campi_vuoti[count] = "(Prodotto scarico) Stato Fisico Campo bloccante"; count++;
                }
                //CONTROLLA PRATICA ENOLOGICA
                if(pratica_enologica.equals("")){
                    campi_vuoti[count] = "(Prodotto scarico) Pratica Enologica Campo bloccante"; count++;
                }
            }   //if
        }       //for
       //CONTROLLO PRODOTTO SCARICO2 (campo obbligatorio)
        if(prodotto2.equals("")){
                campi_vuoti[count] = "(Prodotto Scarico2) Campo bloccante"; count++;
        } else
        {
            //RECUPERO VALORI PRODOTTO IN BASE AL CODICE
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
            JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            String atto_cert = "";
            String classificazione = "";
            String codice_zona_viticola ="";
            String pratica_enologica ="";
            String stato_fisico="";
            double massa_vol=0;
            for (int j = 0; j < arr.length(); j++)
            {
                JSONObject obj = arr.getJSONObject(j);
                atto_cert = obj.getString("sian_atto_certificato");
                classificazione = obj.getString("sian_classificazione");
                codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                pratica_enologica = obj.getString("sian_pratiche_eno");
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa_vol = obj.getDouble("sian_massa_volumica");
            }   
            //CONTROLLA TITOLO ALCOLOMETRICO EFFETTIVO1
            if(titoloalcoleff2.equals("")){
                campi_vuoti[count] = "(Prodotto carico1) TitoloAlcolEff Campo bloccante"; count++;
            }
            //CONTROLLA STATO FISICO
            if(stato_fisico.equals("")){
                campi_vuoti[count] = "(Prodotto carico1) StatoFisico Campo bloccante"; count++;
            }
        }
            //CONTROLLA PRODOTTOO CARICO
        if(prodotto3.equals("")){
                campi_vuoti[count] = "(Prodotto Carico) Campo bloccante"; count++;
        } else
                {
                    //RECUPERO VALORI PRODOTTO IN BASE AL CODICE
                    String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
                    JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    String atto_cert = "";
                    String classificazione = "";
                    String codice_zona_viticola ="";
                    String pratica_enologica ="";
                    String stato_fisico="";
                    for (int j = 0; j < arr.length(); j++)
                    {
                        JSONObject obj = arr.getJSONObject(j);
                        atto_cert = obj.getString("sian_atto_certificato");
                        classificazione = obj.getString("sian_classificazione");
                        codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                        pratica_enologica = obj.getString("sian_pratiche_eno");
                        stato_fisico = obj.getString("sian_cod_stato_fisico");
                    }

                    //CONTROLLA TITOLO ALCOLOMETRICO EFFETTIVO2
                    if(titoloalcoleff3.equals("")){
                        campi_vuoti[count] = "(Prodotto carico2) TitoloAlcolEff Campo bloccante"; count++;
                    }
                    
                    //CONTROLLA STATO FISICO
                    if(stato_fisico.equals("")){
                        campi_vuoti[count] = "(Prodotto carico2) StatoFisico Campo bloccante"; count++;
                    }
                }  
                
        // Configuration values are read from the shared parameter map; a missing key makes
        // toString throw before any document is created.
        HashMap lis = FXMLDocumentController.util.getParameters();
        String mexal_collegamento = lis.get("MEXAL_COLLEGAMENTO").toString();
        String mexal_cprodotto = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String mexal_mprod = lis.get("MEXAL_PRODUZIONE").toString();
        boolean gestione_vasche = (boolean) lis.get("GESTIONE_VASCHE");
        String resulT = "";
        
        boolean trap = false;
        boolean dater = false;
        // When editing an existing row whose SIAN check box is off and whose operation date
        // changed, the user must type PROCEDI to accept losing the row's progressive number; any
        // other answer or a cancel leaves controlIfChangeDate false but does not stop the save.
        if(flag_modifica){
            trap = check_idSian.isSelected();
            dater = FXMLDocumentController.util.checkIFSameDate(idRowSelected,data_operazione);
            if(trap==false && dater==false){
                TextInputDialog dialogim = new TextInputDialog("");
                dialogim.setTitle("SICUREZZA");
                dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                dialogim.setContentText("Password (PROCEDI):");
                Optional<String> resultim = dialogim.showAndWait();
                if (resultim.isPresent()){
                    if(resultim.get().trim().trim().equals("PROCEDI")){
                        controlIfChangeDate = true;
                    }
                }
            }
        }    
         // Validation errors block the save only after the date check above has run, so the
         // password dialog can appear even when fields are missing; the first array slot being
         // null means no error was collected.
         if (campi_vuoti[0] != null) 
            {
		StringBuilder builder = new StringBuilder();
		for (String s : campi_vuoti) 
                {
                    if(s!=null)
			builder.append(s + "\r\n");
		}
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE:","VALIDAZIONE",builder.toString());
                return;
            }
        
         String ret =""; resulT = "";

         // docsMX is rebuilt on every save, so the rollback loops only ever delete documents
         // created by this call.
         docsMX = new ArrayList<String>();
         List<String> prodotto = new ArrayList<String>();
         List<Double> qta = new ArrayList<Double>();
         List<String> lotto = new ArrayList<String>();
         List<Double> lotto_qta = new ArrayList<Double>();
         
         String shakeron = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                    FXMLDocumentController.GLOBAL_PORT,"mdsZAPPER#@STATUS");
         // Mexal documents are created only while the remote service reports exactly "STARTED";
         // any other reply stops the save with an error and nothing is written.
         if(shakeron.equals("STARTED"))
            {
                String stato_fisico = ""; String categoria = ""; String um = ""; String sian = ""; double massa=0; double volume_nominale=0;
                for(int i=0; i<lista_1.size(); i++){
                    categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(lista_1.get(i).getColumn_prodotto());
                    um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    sian = FXMLDocumentController.ricerca.getSianAnaProdotto(lista_1.get(i).getColumn_prodotto());
                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    massa=0; volume_nominale=0; 
                    for(int j=0; j<ar.length(); j++){
                        JSONObject obj = ar.getJSONObject(j);
                        stato_fisico = obj.getString("sian_cod_stato_fisico");
                        massa = obj.getDouble("sian_massa_volumica");
                        volume_nominale = obj.getDouble("sian_volume_nominale");
                    }   
                    resulT = FXMLDocumentController.sk1Comm.checkArtMexal(lista_1.get(i).getColumn_prodotto());
                    if(resulT.contains("#ERR:")){
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE:", "", resulT.trim());
                        return;
                    }
                    // checkArtMexal returns either a text containing "#ERR:" or an integer; only
                    // products with a value above zero are linked to Mexal and get a document row,
                    // others are skipped. A non-numeric reply without "#ERR:" makes parseInt
                    // throw.
                    int collegato = Integer.parseInt(resulT);
                    if(collegato>0){
                        String j = "";
                        // The liquid path sends the litre total and every other case sends the
                        // kilogram total; the quantity added is the total over all rows of
                        // lista_1, not the single row's amount.
                        if((massa>0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) && stato_fisico.equals("1")){
                            prodotto.add(lista_1.get(i).getColumn_prodotto());
                            qta.add(qtaL1); //conversione a litri
                            lotto.add(""); //dummy
                            lotto_qta.add(0.0); //dummy
                        }else{
                            prodotto.add(lista_1.get(i).getColumn_prodotto());
                            qta.add(qtaKg1); //conversione a kg
                            lotto.add(""); //dummy
                            lotto_qta.add(0.0); //dummy
                        }
                    } //if
                }
                if(prodotto.size()>0){
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione,qta,prodotto,"SL","SCA","DIST",lotto,lotto_qta,idRowSelected);
                    if(ret.contains("#ERR")){
                        // If this unload document fails, any documents already recorded in docsMX
                        // are deleted so no half-finished operation stays in Mexal; docsMX was
                        // reset to empty just before, so at this point the loop usually has
                        // nothing to remove.
                        for(int i=0; i<docsMX.size(); i++){
                            String[] si = new String[1];int[] se = new int[1]; int[] nu = new int[1]; String[] da = new String[1]; String[] cl = new String[1];
                            String[] h = docsMX.get(i).trim().split("\\|");
                            // Each saved id has the form "sigla|serie|numero|yyyyMMdd..." split on
                            // the pipe; serie and numero may arrive as decimals and are floored,
                            // e.g. "12.0" becomes 12, and the date "20240315" is rebuilt as
                            // "2024-03-15" for the delete call.
                            si[0] = h[0]; se[0] = (int) Math.floor(Double.parseDouble(h[1])); nu[0] = (int) Math.floor(Double.parseDouble(h[2])); String anno = h[3].substring(0,4); String mese = h[3].substring(4,6); String gg = h[3].substring(6,8);
                            da[0] = anno+"-"+mese+"-"+gg; cl[0] = ""; 
                            FXMLDocumentController.sk1Comm.deleteDocMexal(si,se,nu,da,cl); 
                        }
                        // A message mentioning "Documento" gets an extra hint telling the user to
                        // close the document left open in Mexal and confirm again here.
                        if(ret.contains("Documento")){
                         FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                        } else
                         FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "", ret);
                        return;
                    } else {
                        docsMX.add(ret); //salvo id
                    }
                }
                // The lists are cleared and reused for the load document; lotto and lotto_qta stay
                // parallel to prodotto and qta, one entry per product.
                prodotto.clear(); qta.clear(); lotto.clear(); lotto_qta.clear();
                //-----------------------
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa=0; volume_nominale=0;
                for(int j=0; j<ar.length(); j++){
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                }   

                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto3);
                if(resulT.contains("#ERR:")){
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE:", "", resulT.trim());
                    return;
                }
                int collegato = Integer.parseInt(resulT);
                if(collegato>0){
                    String j = "";
                    if(massa>0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")){
                        prodotto.add(prodotto3);
                        qta.add(qtaL3); //conversione a litri
                        lotto.add(""); //dummy
                        lotto_qta.add(0.0); //dummy
                    }else{
                        prodotto.add(prodotto3);
                        qta.add(qtaKg3); //conversione a kg
                        lotto.add(""); //dummy
                        lotto_qta.add(0.0); //dummy
                    }
                } //if
                
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa=0; volume_nominale=0;
                for(int j=0; j<ar.length(); j++){
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                }   
                
                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto2);
                if(resulT.contains("#ERR:")){
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE:", "", resulT.trim());
                    return;
                }
                int collegato1 = Integer.parseInt(resulT);
                if(collegato1>0){
                    String j = "";
                    if(massa>0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")){
                        prodotto.add(prodotto2);
                        qta.add(qtaL2); //preonvertito in litri
                        lotto.add(""); //dummy
                        lotto_qta.add(0.0); //dummy
                    }else{
                        prodotto.add(prodotto2);
                        qta.add(qtaKg2); //preonvertito in kg
                        lotto.add(""); //dummy
                        lotto_qta.add(0.0); //dummy
                    }
                } //if
                
                // Unload rows use "SL"/"SCA" and load rows use "CL"/"CAR", both under the "DIST"
                // operation; the load call runs even when prodotto is empty, because no size check
                // guards it.
                ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione,qta,prodotto,"CL","CAR","DIST",lotto,lotto_qta,idRowSelected);
                if(!ret.contains("#ERR")){
                    // The load document id is recorded and the local row is written only after
                    // both Mexal documents succeeded; insert_update never runs when any earlier
                    // step returned.
                    docsMX.add(ret); //salvo id
                    insert_update(data_operazione,prodotto2,prodotto3,qtaKg1,qtaL1,qtaKg2,qtaL2,qtaKg3,qtaL3,titoloalcoleff2,titoloalcoleff3,
                        note_,altre_varieta2);
                    return;
                } else
                {
                    // The load document failed, so every document created earlier in this save,
                    // including the unload document, is deleted before the error is shown; this
                    // keeps Mexal without a partial operation.
                    for(int i=0; i<docsMX.size(); i++){
                            String[] si = new String[1];int[] se = new int[1]; int[] nu = new int[1]; String[] da = new String[1]; String[] cl = new String[1];
                            String[] h = docsMX.get(i).toString().split("\\|");
                            si[0] = h[0]; se[0] = (int) Math.floor(Double.parseDouble(h[1])); nu[0] = (int) Math.floor(Double.parseDouble(h[2])); String anno = h[3].substring(0,4); String mese = h[3].substring(4,6); String gg = h[3].substring(6,8);
                            da[0] = anno+"-"+mese+"-"+gg; cl[0] = "";
                            FXMLDocumentController.sk1Comm.deleteDocMexal(si,se,nu,da,cl); 
                        }
                        if(ret.contains("Documento")){
                         FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                        } else
                         FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "", ret);
                        return;
                }
        } else
        {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "", "Sheker arrestato.");
            return;
        }
    }           
    
    @FXML
    private CheckBox check_idSian;
    @FXML
    public TextField editText_prodotto2;
    @FXML
    private TextField editText_prodottodescr2;
    @FXML
    private TextField editText_titoloalcoleff2;
    @FXML
    private TextField editText_altrevarieta2;
    
    @FXML
    public TextField editText_prodotto3;
    @FXML
    private TextField editText_prodottodescr3; 
    @FXML
    private TextField editText_titoloalcoleff3;
//=============GESTIONE VARIABILI===============
    public boolean flag_modifica = false;
    boolean controlIfChangeDate = false;
    /**
     * Brings the form back to a new operation: fields and tables emptied, date set to today, edit
     * mode off and no row selected.
     */
    public void resetta(){
       //pulisce variabili
        note.setText(""); 
        editText_prodotto2.setText("");
        editText_prodotto3.setText("");
        editText_prodottodescr2.setText("");
        editText_prodottodescr3.setText("");
        editText_titoloalcoleff2.setText("");
        editText_titoloalcoleff3.setText("");

        flag_modifica = false;
        dtp_dataoper.setValue(LocalDate.now());
        
        // 0 means no existing row is being edited.
        idRowSelected = 0;
        
        lista_1.clear();
        lista_3.clear();
        lista_2.clear();
    }

    @FXML
    private TextArea note;
    @FXML
    private DatePicker dtp_dataoper;
   
    
}
