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
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTablePoolCompleta;

/**
 * JavaFX controller for the ACET operation: totals the quantities in the three tank tables,
 * validates the products, creates the outgoing and incoming documents in Mexal through the server,
 * then calls insert_update.
 */
public class TabACETController implements Initializable {

    @FXML
    public CheckBox check_idSian;
    @FXML
    public DatePicker dtp_data;
    @FXML
    public TextArea note;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca1;
    @FXML
    public TextField editText_prodotto2;
    @FXML
    public TextField editText_prodottodescrizione2;
    @FXML
    public TextField editText_prodotto3;
    @FXML
    public TextField editText_prodottodescrizione3;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca3;
    @FXML
    public TextField editText_prodotto4;
    @FXML
    public TextField editText_prodottodescrizione4;
    @FXML
    public TextField editText_titolo_alcol_pot4;
    @FXML
    public TextField editText_titolo_alcol_eff4;
    @FXML
    public TextField editText_montegradi4;
    @FXML
    public TextField editText_gradoacidita4;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca4;

    public boolean flag_modifica = false;

    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_4 = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero = FXCollections.observableArrayList();

    /**
     * Reset to a new empty list at each save; every document created in that save is added here so
     * a later failure can delete all of them.
     */
    List<String> docsMX = null; //CONTIENE TUTTI I DATI DEI DOCUMENTI CREATI

    int idRowSelected = 0;

    boolean controlIfChangeDate = false;
    
    private void riempiTenoreZucchero() throws JSONException {
        lista_cmbx_tenorezucchero.clear();
        // The first entry is null, so the sugar-content list always offers an empty choice before
        // the codes read from the database.
        lista_cmbx_tenorezucchero.add(null);

        //Lettura dei tenori di zucchero dal DB tramite il server
        List<String> tipoSQL = new ArrayList<String>();
        List<String> strSQL = new ArrayList<String>();
        List<List<Object>> parametri = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<Boolean>();
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_tenore_zuccheri ");
        String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        // The request is the literal prefix "dbInteraction#@" followed by the JSON built above; a
        // reply containing "#ERR:" is shown as an error instead of being parsed.
        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

        if (!(data_select.contains("#ERR:"))) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec;
                try {
                    rec = arrayJson.getJSONObject(i);
                    lista_cmbx_tenorezucchero.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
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

    /**
     * Order matters: validation comes first, then the tank 1 and product 3 movements go into one
     * "SL"/"SCA" document, then product 4 goes into a "CL"/"CAR" document, and only when both
     * succeed is the record written. Any early return leaves the database untouched.
     */
    public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {

        // Cleared on every save, so a date-change confirmation holds for this save only.
        controlIfChangeDate = false;
        String prodotto1 = "";
        String prodotto2 = "";
        String prodotto3 = "";
        String prodotto4 = "";

        String titoloalcoltot1 = "";
        String titoloalcolpot1 = "";
        String titoloalcoleff1 = "";
        String num_prot1 = "";
        String ente_cert1 = "";
        String data_ido1 = "";
        String tenore_zucchero1 = "";

        String tenore_zucchero3 = "";

        String titoloalcoltot2 = "";

        String titoloalcoltot3 = "";

        String titoloalcolpot2 = "";
        String titoloalcolpot4 = "";

        String titoloalcoleff4 = "";

        String grado_acidita = "";

        String montegradi = "";

        String perc_igp1 = "";

        String perc_igp2 = "";

        String perc_igp3 = "";

        String note = "";

        String data_operazione = "";

        String temp_double = "";

        double qtaL1 = 0;
        double qtaKg1 = 0;

        double qtaL4 = 0;
        double qtaKg4 = 0;

        double qtaL3 = 0;
        double qtaKg3 = 0;

        String invio_sian_oper = "";

        String esonero_deroga = "";

        String num_doc_giust = "";

        String data_doc_giust = "";

        prodotto2 = editText_prodotto2.getText().trim();
        prodotto3 = editText_prodotto3.getText().trim();
        prodotto4 = editText_prodotto4.getText().trim();
        note = this.note.getText().trim();

        titoloalcolpot4 = editText_titolo_alcol_pot4.getText().trim();
        titoloalcoleff4 = editText_titolo_alcol_eff4.getText().trim();

        grado_acidita = editText_gradoacidita4.getText().trim();

        montegradi = editText_montegradi4.getText().trim();

        //ricavo valori lista 1
        for (int i = 0; i < lista_1.size(); i++) {
            qtaKg1 = qtaKg1 + lista_1.get(i).getColumn_qtaKg();
            qtaL1 = qtaL1 + lista_1.get(i).getColumn_qtaL();
        }

        for (int i = 0; i < lista_4.size(); i++) {
            qtaKg4 = qtaKg4 + lista_4.get(i).getColumn_qtaKg();
            qtaL4 = qtaL4 + lista_4.get(i).getColumn_qtaL();
        }

        for (int i = 0; i < lista_3.size(); i++) {
            qtaKg3 = qtaKg3 + lista_3.get(i).getColumn_qtaKg();
            qtaL3 = qtaL3 + lista_3.get(i).getColumn_qtaL();
        }

        LocalDate dat = dtp_data.getValue();
        // With no date chosen, data_operazione stays "" and is passed on unchanged.
        if (dat != null) {
            data_operazione = dtp_data.getValue().toString();
        }

        //validazione dei campi
        int count = 0;
        // Each row of tank 1 can add up to three messages besides product 4's, so more than six
        // rows with errors can overflow the 20 slots.
        String[] campi_vuoti = new String[20];

        for (int i = 0; i < lista_1.size(); i++) {
            prodotto1 = lista_1.get(i).getColumn_prodotto();
            if (prodotto1.equals("")) {
                campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante ";
                count++;
            } else {
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                JSONArray ret = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                String stato_fisico = "";
                String atto_certificato = "";
                String classificazione = "";
                // If the lookup returns several records, only the values of the last one are used.
                for (int k = 0; k < ret.length(); k++) {
                    JSONObject obj = ret.getJSONObject(k);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    atto_certificato = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                }
                String titolo_potenziale = lista_1.get(i).getColumn_titoloalcolpot();
                String titolo_eff = lista_1.get(i).getColumn_titoloalcoleff();
                // An effective or potential strength of "", "0" or "0.0" is rejected; other
                // spellings of zero such as "0.00" pass.
                if (titolo_eff.equals("0") || titolo_eff.equals("") || titolo_eff.equals("0.0")) {
                    campi_vuoti[count] = "(Titolo Alcol Eff Scarico) Campo bloccante";
                    count++;
                }
                if (titolo_potenziale.equals("0") || titolo_potenziale.equals("") || titolo_potenziale.equals("0.0")) {
                    campi_vuoti[count] = "(Titolo Alcol Pot Scarico) Campo bloccante";
                    count++;
                }
                // Outgoing products must have physical state "1"; for the incoming product it is
                // enough that the state is not empty.
                if (!(stato_fisico.equals("1"))) {
                    campi_vuoti[count] = "(StatoFisico Scarico) Campo bloccante";
                    count++;
                }
            }
        }

        if (prodotto4.equals("")) {
            campi_vuoti[count] = "(Prodotto Carico) Campo bloccante ";
            count++;
        } else {
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto4);
            JSONArray ret = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            String stato_fisico = "";
            String atto_certificato = "";
            String classificazione = "";
            for (int i = 0; i < ret.length(); i++) {
                JSONObject obj = ret.getJSONObject(i);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                atto_certificato = obj.getString("sian_atto_certificato");
                classificazione = obj.getString("sian_classificazione");
            }
            if (stato_fisico.equals("")) {
                campi_vuoti[count] = "(Stato Fisico Carico) Campo bloccante";
                count++;
            }
        }

        HashMap lis = FXMLDocumentController.util.getParameters();
        // toString() throws if one of these keys is missing from the parameters, which aborts the
        // save before any document is made.
        String VIA_STRING = lis.get("MEXAL_COLLEGAMENTO").toString();
        String VIA_STRING_CONF_PROD = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String VIA_CODICE_PRODUZ = lis.get("MEXAL_PRODUZIONE").toString();

        if (flag_modifica) {

            boolean trap = check_idSian.isSelected();

            // The password dialog appears only in edit mode, when the date differs from the stored
            // row and the SIAN box is unticked.
            boolean dater = FXMLDocumentController.util.checkIFSameDate(idRowSelected, data_operazione);
            
            //verifica se la data è cambiata durante la modifica
            if (!trap && !dater) {
                TextInputDialog dialog = new TextInputDialog("");
                dialog.setTitle("SICUREZZA");
                dialog.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                dialog.setContentText("Password (PROCEDI):");

                Optional<String> result = dialog.showAndWait();

                if (result.isPresent()) {
                    // The only effect is setting controlIfChangeDate; cancelling or typing a wrong
                    // word does not stop the save.
                    if (result.get().trim().trim().equals("PROCEDI")) {
                        controlIfChangeDate = true;
                    }
                }
            } 

        }

        // Messages are added from index 0 with no gaps, so one filled first slot means validation
        // failed.
        if (!(campi_vuoti[0] == null)) {
            StringBuilder builder = new StringBuilder();
            for (String s : campi_vuoti) {
                if (s != null) {
                    builder.append(s + "\r\n");
                }
            }
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
            return;
        }
       
         String ret="";
        
          String resulT="";
          docsMX=new ArrayList<String>();
           List<String> prodotto=new ArrayList<String>();
           List<Double> qta=new ArrayList<Double>();
           List<String> lotto=new ArrayList<String>();
           List<Double> lotto_qta=new ArrayList<Double>();
          // Documents are created only while the server reports status "STARTED"; any other reply
          // cancels the whole save.
          String shakeron=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER#@STATUS");
          if(shakeron.equals("STARTED")){
            prodotto.clear();qta.clear();lotto.clear();lotto_qta.clear();
           for(ColumnTablePoolCompleta liss:lista_1){
                String categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(liss.getColumn_prodotto());
            String um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    Double massa=FXMLDocumentController.ricerca.getMassaFromProdottoReturn(liss.getColumn_prodotto());
              resulT=FXMLDocumentController.sk1Comm.checkArtMexal(liss.getColumn_prodotto());
                    if(resulT.contains("#ERR:")){
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT);
                        return;
                    }
             // checkArtMexal returns a number in text form; only articles with a value above 0 are
             // sent to Mexal, and other rows are skipped without any message.
             int collegato=Integer.parseInt(resulT);
            if(collegato>0){
                  String h="";
                   // The unit test ignores case: "L" or "l" sends litres, any other unit sends
                   // kilograms.
                   if(um.toLowerCase().equals("l")){
                       prodotto.add(liss.getColumn_prodotto());
                       qta.add(liss.getColumn_qtaL());
                       lotto.add("");
                       lotto_qta.add(0.0);
                   }else{
                                   prodotto.add(liss.getColumn_prodotto());
                       qta.add(liss.getColumn_qtaKg());
                       lotto.add("");
                       lotto_qta.add(0.0);
                   }
               
            }
           }
           
           //prodotto3
           String categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
            String um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    Double massa=FXMLDocumentController.ricerca.getMassaFromProdottoReturn(prodotto3);
             resulT=FXMLDocumentController.sk1Comm.checkArtMexal(prodotto3);
                    if(resulT.contains("#ERR:")){
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT);
                        return;
                    }
             int collegato=Integer.parseInt(resulT);
            if(collegato>0){
                  String h="";
                   if(um.toLowerCase().equals("l")){
                       prodotto.add(prodotto3);
                       qta.add(qtaL3);
                       lotto.add("");
                       lotto_qta.add(0.0);
                   }else{
                                   prodotto.add(prodotto3);
                       qta.add(qtaKg3);
                       lotto.add("");
                       lotto_qta.add(0.0);
                   }
               
            }
           
           //PROSEGUO
           if(prodotto.size()>0){
                
                   // A document is created only when at least one article is linked; with none,
                   // this step is skipped and saving goes on.
                   ret=FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione,qta,prodotto,"SL", "SCA", "ACET",lotto, lotto_qta,this.idRowSelected);
              if(ret.contains("#ERR")){
                  //rollback
                           String[] si=new String[1];
int[] se = new int[1];
int[] nu = new int[1];
String[] da = new String[1];
String[] cl = new String[1];
                           // Each saved entry has the form site|series|number|yyyyMMdd, with
                           // series and number possibly in decimal form; for example "20190315"
                           // becomes "2019-03-15". Every document already made in this save is
                           // deleted one at a time.
                           for (int i = 0; i < docsMX.size(); i++) {
                   String h[] = docsMX.get(i).split("\\|");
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
               // An error that mentions "Documento" means Mexal still has a document open; the
               // user has to close it there and confirm again.
               if(ret.contains("Documento")){
               FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
               }else{
               FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
               }
               return;
              }else{
                  //documento chiuso ok
                  docsMX.add(ret);
              }
           
           }
           
           //prodotto4
            prodotto.clear();qta.clear();lotto.clear();lotto_qta.clear();
           categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto4);
            um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                     massa=FXMLDocumentController.ricerca.getMassaFromProdottoReturn(prodotto4);
              resulT=FXMLDocumentController.sk1Comm.checkArtMexal(prodotto4);
                    if(resulT.contains("#ERR:")){
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT);
                        return;
                    }
             int collega=Integer.parseInt(resulT);
            if(collega>0){
                  String h="";
                   if(um.toLowerCase().equals("l")){
                       prodotto.add(prodotto4);
                       qta.add(qtaL4);
                       lotto.add("");
                       lotto_qta.add(0.0);
                   }else{
                                   prodotto.add(prodotto4);
                       qta.add(qtaKg4);
                       lotto.add("");
                       lotto_qta.add(0.0);
                   }
               
            }
               
           
           //PROSEGUO
           if(prodotto.size()>0){
               
                // When this fails, the outgoing document made just before is already in docsMX and
                // is deleted by the loop below.
                ret=FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta, prodotto,"CL", "CAR", "ACET",lotto, lotto_qta,this.idRowSelected);
                if(ret.contains("#ERR")){
                    //rollback
                     String[] si=new String[1];
int[] se = new int[1];
int[] nu = new int[1];
String[] da = new String[1];
String[] cl = new String[1];
                           for (int i = 0; i < docsMX.size(); i++) {
                   String h[] = docsMX.get(i).split("\\|");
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
                   if(ret.contains("Documento")){
               FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                   }else{
               FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                   }
               return;
                    
                }else{
                    //documento chiuso
                    docsMX.add(ret);
                }
           
           }
           
            // Runs only after both document steps have passed or been skipped; product 2 and the
            // tank 4 values go only into the record, never into Mexal.
            insert_update(data_operazione, prodotto2, prodotto4, prodotto3, qtaKg1, qtaL1, qtaKg4, qtaL4, qtaKg3, qtaL3, titoloalcolpot4, titoloalcoleff4, grado_acidita, montegradi, note);
           
            return;
          }else{
              FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
              return;
          }
        
    }

    /**
     * Returns the form to new-entry mode: fields emptied, date set to today, tables emptied, edit
     * mode off, selected row set to 0.
     */
    public void resetta() {

        note.setText("");
        this.editText_prodotto2.setText("");
        this.editText_prodottodescrizione2.setText("");
        this.editText_prodotto3.setText("");
        this.editText_prodottodescrizione3.setText("");
        this.editText_prodotto4.setText("");
        this.editText_prodottodescrizione4.setText("");
        this.editText_titolo_alcol_pot4.setText("");
        this.editText_titolo_alcol_eff4.setText("");
        this.editText_gradoacidita4.setText("");
        this.editText_montegradi4.setText("");
        this.flag_modifica = false;
        this.dtp_data.setValue(LocalDate.now());
        lista_1.clear();
        lista_4.clear();
        lista_3.clear();
        table_vasca1.getItems().clear();
        table_vasca4.getItems().clear();
        table_vasca3.getItems().clear();

        table_vasca1.refresh();
        table_vasca4.refresh();
        table_vasca3.refresh();
        this.idRowSelected = 0;
        note.setText("");

    }

}
