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
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.CertificazioneComboBox;
import vin.Class.CodiceDescrizioneComboBox;
import vin.Class.ColumnTablePoolCompleta;

public class TabDOLCController implements Initializable{

    @FXML
    public Label label_Sian;
    @FXML
    public CheckBox check_idSian;
    @FXML
    public DatePicker dtp_data;
    @FXML
    public TextArea note;
    @FXML
    public  TextField editText_prodotto1;  
    @FXML
    public  TextField editText_prodottodescrizione1;  
    @FXML
    public TextField editText_percigp1;
    @FXML
    public TextField editText_titolo_alcol_tot1;
    @FXML
    private ComboBox<CertificazioneComboBox> cmbx_cert1;
    @FXML
    private ComboBox<CodiceDescrizioneComboBox> cmbx_entecertificatore;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca1;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca2;
    @FXML
    public  TextField editText_prodotto3; 
    @FXML
    public  TextField editText_prodottodescrizione3; 
    @FXML
    public TextField editText_percigp3;
    @FXML
    public TextField editText_titolo_alcol_tot3;
    @FXML
    public TextField editText_nprotidoneita3; 
    @FXML
    public DatePicker dtp_dataidoneita3;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca3;
  
    public boolean flag_modifica=false;
    ObservableList<ColumnTablePoolCompleta> lista_1=FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2=FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3=FXCollections.observableArrayList();
    ObservableList<CertificazioneComboBox> items =FXCollections.observableArrayList();
    List <String> docsMX=null;
    int idRowSelected=0;
    boolean controlIfChangeDate=false;
   
    /**
     * Hides the SIAN checkbox and resets it to unselected with text "0". When this checkbox is
     * unselected, editing an existing row can trigger the "PROCEDI" confirmation.
     */
    public void clearCampi() {
        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        check_idSian.setText("0");
               check_idSian.setSelected(false);
    }

   

    public void salva() throws ParseException {
        try {
            // Reset on every save, so a confirmation from an earlier call never carries over.
            controlIfChangeDate=false;
            String prodotto1 = "";
            String prodotto2 = "";
            String prodotto3 = "";
            String titoloalcoltot1 = "";
            String titoloalcolpot1 = "";
            String titoloalcoltot2 = "";
            String titoloalcoltot3 = "";
            String titoloalcolpot2 = "";
            String titoloalcolpot3 = "";
            String perc_igp1 = "";
            String perc_igp2 = "";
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
            String tenore_zucchero1 = "";
            String tenore_zucchero3 = "";
            
            
              // With no certification selected, the protocol, date and certifying body for the
              // unload stay "".
              CertificazioneComboBox tr = (CertificazioneComboBox) cmbx_cert1.getSelectionModel().getSelectedItem(); 
            if (tr != null) {
                num_prot1 = tr.getCodice();
                data_ido1 = tr.getDescrizione();
                ente_cert1 = tr.getEntecert();
            
            
            }
            CodiceDescrizioneComboBox we = (CodiceDescrizioneComboBox) cmbx_entecertificatore.getSelectionModel().getSelectedItem(); 
            if (we != null) {
                ente_cert3 = we.getDescrizione();
            
            }
            num_prot3=editText_nprotidoneita3.getText().trim();
            // data_ido3 is ISO yyyy-MM-dd, or "" when no date is picked.
            LocalDate dr = (LocalDate) dtp_dataidoneita3.getValue();
            if (dr != null) {
                data_ido3 = dr.toString();
            }
            prodotto1 = this.editText_prodotto1.getText().trim();
            prodotto3 = editText_prodotto3.getText().trim();  
            note_ = this.note.getText().trim();
            titoloalcoltot1 = this.editText_titolo_alcol_tot1.getText().trim();
            titoloalcoltot3 = this.editText_titolo_alcol_tot3.getText().trim();
            
            perc_igp1 = this.editText_percigp1.getText().trim();
            perc_igp3 = this.editText_percigp3.getText().trim();
            
            //CONTROLLO QTA
            for(int i=0;i<lista_1.size();i++)
            {
                qtaKg1+=lista_1.get(i).getColumn_qtaKg();
                qtaL1+=lista_1.get(i).getColumn_qtaL();
            }
            
             for(int i=0;i<lista_2.size();i++)
            {
                qtaKg2+=lista_2.get(i).getColumn_qtaKg();
                qtaL2+=lista_2.get(i).getColumn_qtaL();
            }
             
               for(int i=0;i<lista_3.size();i++)
            {
                qtaKg3+=lista_3.get(i).getColumn_qtaKg();
                qtaL3+=lista_3.get(i).getColumn_qtaL();
            }
             
            
            // With no date picked, data_operazione stays "" and is still passed on to the date
            // check and the document calls.
            LocalDate dat = (LocalDate) dtp_data.getValue();
            if (dat != null) {
                
                data_operazione = dat.toString();
            }

           
  //        VALIDAZIONE
            String[] campi_vuoti = new String[30];
            int count = 0;
            if (prodotto1.equals("")) {
                campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante ";
                count++;
            } else {
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                JSONArray ret = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                String stato_fisico = "";
                String pratica_enologica = "";
                String classificazione = "";
                // If the lookup returns several rows, only the last one's values count. If it
                // returns none, all three fields stay "" and are reported as blocking. getString
                // throws JSONException when a key is missing, and the catch clause then shows its
                // message.
                for (int i = 0; i < ret.length(); i++) {
                    JSONObject obj = ret.getJSONObject(i);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                    classificazione = obj.getString("sian_classificazione");
                }
                if (stato_fisico.equals("")) {
                    campi_vuoti[count] = "(Stato fisico Scarico) Campo bloccante";
                    count++;
                }
                if (pratica_enologica.equals("")) {
                    campi_vuoti[count] = "(Pratica enologica Scarico) Campo bloccante";
                    count++;
                }
                if (classificazione.equals("")) {
                    campi_vuoti[count] = "(Classificazione Scarico) Campo bloccante";
                    count++;
                }
                if (titoloalcoltot1.equals("")) {
                    campi_vuoti[count] = "(Titolo Alcol Tot Scarico) Campo bloccante";
                    count++;
                }
            }
            // Each row of the second unload table is checked on its own. Unlike the first product,
            // only physical state and potential alcohol are required here.
            ObservableList<ColumnTablePoolCompleta> tabella2 = table_vasca2.getItems(); 
            for(int k=0;k<tabella2.size();k++)
            {
                prodotto2 = tabella2.get(k).getColumn_prodotto();
                titoloalcolpot2= tabella2.get(k).getColumn_titoloalcolpot();
                if (prodotto2.equals("")) {
                    campi_vuoti[count] = "(Prodotto 2 Scarico) Campo bloccante ";
                    count++;
                } else {
                    String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
                    JSONArray ret = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    String stato_fisico = "";
                    String pratica_enologica = "";
                    String classificazione = "";
                    for (int i = 0; i < ret.length(); i++) {
                        JSONObject obj = ret.getJSONObject(i);
                        stato_fisico = obj.getString("sian_cod_stato_fisico");
                        pratica_enologica = obj.getString("sian_pratiche_eno");
                        classificazione = obj.getString("sian_classificazione");
                    }
                    if (stato_fisico.equals("")) {
                        campi_vuoti[count] = "(Stato fisico Scarico 2) Campo bloccante";
                        count++;
                    }
                    if (titoloalcolpot2.equals("")) {
                        campi_vuoti[count] = "(Titolo Alcol Pot Scarico 2) Campo bloccante";
                        count++;
                    }
                    
                    
                }
            }
            
            if (prodotto3.equals("")) {
                campi_vuoti[count] = "(Prodotto Carico) Campo bloccante ";
                count++;
            } else {
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
                JSONArray ret = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                String stato_fisico = "";
                String pratica_enologica = "";
                String classificazione = "";
                for (int i = 0; i < ret.length(); i++) {
                    JSONObject obj = ret.getJSONObject(i);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                    classificazione = obj.getString("sian_classificazione");
                }
                if (stato_fisico.equals("")) {
                    campi_vuoti[count] = "(Stato fisico Carico) Campo bloccante";
                    count++;
                }
                if (pratica_enologica.equals("")) {
                    campi_vuoti[count] = "(Pratica enologica Carico) Campo bloccante";
                    count++;
                }
                if (classificazione.equals("")) {
                    campi_vuoti[count] = "(Classificazione Carico) Campo bloccante";
                    count++;
                }
                if (titoloalcoltot3.equals("")) {
                    campi_vuoti[count] = "(Titolo Alcol Tot Carico) Campo bloccante";
                    count++;
                }
            }
          
            
              // Each of these keys must be present in the parameters, or toString() on the missing
              // value throws NullPointerException.
              HashMap lis = FXMLDocumentController.util.getParameters();
            String flag_collegamento = lis.get("MEXAL_COLLEGAMENTO").toString();
            String flag_art_config = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
            String GESTIONE_PRODUZIONE_ANNUA = lis.get("MEXAL_PRODUZIONE").toString();
            
            
             // This check applies only when an existing row is being edited. If the SIAN checkbox
             // is not selected and checkIFSameDate returns false, the user must type "PROCEDI" to
             // set controlIfChangeDate. Cancelling, or typing anything else, leaves it false and
             // the save still carries on.
             if(flag_modifica)
            {
                
                boolean trap=check_idSian.isSelected();
                boolean dater=false; 
                dater=FXMLDocumentController.util.checkIFSameDate(idRowSelected, data_operazione); 
                if(!trap && !dater)
                {
                    TextInputDialog dialogim = new TextInputDialog("");
            dialogim.setTitle("SICUREZZA");
            dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
            dialogim.setContentText("Password (PROCEDI):");
            Optional<String> resultim = dialogim.showAndWait();
            if(resultim.isPresent() && resultim.get().trim().trim().equals("PROCEDI"))
            {
                controlIfChangeDate=true;
            }
                    
          
                }  
            }
            
          
         
            // An empty table, or one whose litres add up to exactly 0, blocks the save. The check
            // uses litres, while documents use kg.
            if (qtaL1 == 0) {
                campi_vuoti[count] = "(Qta Scarico) campo bloccante ";
                count++;
            }
            
            if (qtaL2 == 0) {
                campi_vuoti[count] = "(Qta Scarico 2) campo bloccante ";
                count++;
            }
            
            if (qtaL3 == 0) {
                campi_vuoti[count] = "(Qta Carico) campo bloccante ";
                count++;
            }
              
            
            

            // Messages are filled from index 0 upward, so a non-null first slot means at least one
            // check failed. All messages are shown together and nothing is saved.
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
            String resulT = "";
            // docsMX is recreated on every save, so a rollback never reaches documents from an
            // earlier save.
            docsMX = new ArrayList();
           List <String> prodotto=new ArrayList();
             List <Double> qta=new ArrayList();
             List <String> lotto=new ArrayList();
                List <Double> lotto_qta=new ArrayList();
                 // Nothing is sent to the external documents or to insert_update unless the status
                 // request answers exactly "STARTED". Any other reply only shows an error.
                 String shakeron=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER#@STATUS");
    if(shakeron.equals("STARTED"))
    {
            int collegato=0;
               prodotto.clear();
                  qta.clear();
                   lotto.clear();
                 lotto_qta.clear();
                // An article check that fails aborts the whole save before any document exists, so
                // no rollback is needed at this point.
                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto1);
                if (resulT.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                    return;
                }
                else
                   { 
                    // A reply without "#ERR:" must be an integer, or parseInt throws
                    // NumberFormatException, which the catch clause does not handle. Only a value
                    // above 0 adds the product to the document.
                    collegato = Integer.parseInt(resulT);
                    if(collegato>0)
                    {
                           prodotto.add(prodotto1);
                          // Documents carry quantities in kg: qtaKg1 and the per-row kg of
                          // table_vasca2. Litres are used only for validation and for
                          // insert_update.
                          qta.add(qtaKg1);
                           lotto.add("");
                          lotto_qta.add(0.0);
                    }
                }
                for(int i=0;i<table_vasca2.getItems().size();i++)
                {
                    resulT = FXMLDocumentController.sk1Comm.checkArtMexal(table_vasca2.getItems().get(i).getColumn_prodotto());
                if (resulT.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                    return;
                }
                else
                   { 
                    collegato = Integer.parseInt(resulT);
                    if(collegato>0)
                    {
                           prodotto.add(table_vasca2.getItems().get(i).getColumn_prodotto());
                          qta.add(table_vasca2.getItems().get(i).getColumn_qtaKg());
                           lotto.add("");
                          lotto_qta.add(0.0);
                    }
                }
                }
             
                if(prodotto.size()>0)
                {
                 // The unload document ("SL"/"SCA") is created before the load document
                 // ("CL"/"CAR"). Because of this order, a failure on the load side can undo the
                 // unload through docsMX. A failure here finds docsMX still empty, so the loop
                 // undoes nothing.
                 ret=FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta,prodotto, "SL", "SCA", "DOLC",  lotto,lotto_qta, idRowSelected);
                if(ret.contains("#ERR")){
              
                // annulla su Mexal i documenti già creati
                for(int i=0;i<docsMX.size();i++)
                {
                    String [] si=new String[1];
                            int [] se=new int[1];
                                   int [] nu=new int[1];
                                          String [] da=new String[1];
                                                String[] cl=new String[1];
                   // Each entry in docsMX is a pipe-separated record returned by SLCLCreate: field
                   // 0 goes to si, fields 1 and 2 are numbers floored to int, and field 3 is a
                   // yyyyMMdd date. For example "X|3.0|120.0|20240105" gives se=3, nu=120 and
                   // da="2024-01-05". A shorter record throws an index exception, which the catch
                   // clause does not handle.
                   String[] h = docsMX.get(i).split("\\|"); 
                     si[0]=h[0];
                     se[0]=(int)Math.floor(Double.parseDouble(h[1]));
                     nu[0]=(int)Math.floor(Double.parseDouble(h[2]));  
                     String anno=h[3].substring(0, 4);
                     String mese=h[3].substring(4, 6);
                     String gg=h[3].substring(6, 8);
                    
                     da[0]=anno+"-"+mese+"-"+gg;
                     cl[0]="";
                     
                   
                 FXMLDocumentController.sk1Comm.deleteDocMexal(si , se,nu , da , cl);  
                }
                
                // An error text that contains "Documento" gets an extra instruction to close the
                // document left open and confirm again. Every other error is shown exactly as
                // returned.
                if(ret.contains("Documento"))
                {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
                            ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                    return;
                }
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                    return;
                       
                }
                // Only a successful create is recorded, so the rollback loops delete only
                // documents this call created.
                docsMX.add(ret);
                }
                
            
            
               prodotto.clear();
                  qta.clear();
                   lotto.clear();
                 lotto_qta.clear();
                 resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto3.toString().trim());
                if (resulT.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.trim());
                    return;
                }
                else
                   { 
                    collegato = Integer.parseInt(resulT);
                    if(collegato>0)
                    {
                           prodotto.add(prodotto3);
                          qta.add(qtaKg3);
                           lotto.add("");
                          lotto_qta.add(0.0);
                    }
                }
              
             
                if(prodotto.size()>0)
                {
                
                     ret=FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione, qta,prodotto, "CL", "CAR", "DOLC",  lotto,lotto_qta, idRowSelected);
                if(ret.contains("#ERR")){
              
                // annulla su Mexal i documenti già creati
                for(int i=0;i<docsMX.size();i++)
                {
                    String [] si=new String[1];
                            int [] se=new int[1];
                                   int [] nu=new int[1];
                                          String [] da=new String[1];
                                                String[] cl=new String[1];
                   // Same record layout as in the unload rollback: si|se|nu|yyyyMMdd. Here docsMX
                   // can already hold the unload document, so a failed load rolls that one back
                   // too.
                   String[] h = docsMX.get(i).split("\\|"); 
                     si[0]=h[0];
                     se[0]=(int)Math.floor(Double.parseDouble(h[1]));
                     nu[0]=(int)Math.floor(Double.parseDouble(h[2]));  
                     String anno=h[3].substring(0, 4);
                     String mese=h[3].substring(4, 6);
                     String gg=h[3].substring(6, 8);
                    
                     da[0]=anno+"-"+mese+"-"+gg;
                     cl[0]="";
                     
                   
                 FXMLDocumentController.sk1Comm.deleteDocMexal(si , se,nu , da , cl);  
                }
                if(ret.contains("Documento"))
                {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
                            ret+" \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                    return;
                }
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                    return;
            }
              docsMX.add(ret);
                }
 
            
            
            
            // Reached only when no document step failed. Every document error returns before this
            // point.
            insert_update(data_operazione, prodotto1, prodotto3, qtaKg1, qtaL1, perc_igp1, titoloalcoltot1, num_prot1, data_ido1, ente_cert1, num_prot3, data_ido3, ente_cert3, qtaKg3, qtaL3, perc_igp3, titoloalcoltot3, note_); 
            
        }
        else
           {
             FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE",   "", "Sheker arrestato."); 
           }
            
               
          
        } catch (JSONException | IOException | URISyntaxException ex) {
           FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }

    }

    /**
     * Brings the form back to the state for a new record: today's date, idRowSelected 0 and
     * flag_modifica false, so the next save is not treated as an edit.
     */
    public void resetta() {
        note.setText("");
        editText_prodotto1.setText("");    
        editText_prodotto3.setText("");   
        editText_prodottodescrizione1.setText(""); 
        editText_prodottodescrizione3.setText("");  
        editText_percigp1.setText("");
        editText_percigp3.setText("");
        editText_titolo_alcol_tot1.setText("");
        editText_titolo_alcol_tot3.setText("");
        cmbx_entecertificatore.getSelectionModel().selectFirst();
        editText_nprotidoneita3.setText("");
        dtp_dataidoneita3.setValue(null);
        flag_modifica=false;
        dtp_data.setValue(LocalDate.now());
        idRowSelected=0;
        table_vasca1.getItems().clear();
        table_vasca2.getItems().clear();
        table_vasca3.getItems().clear();
        cmbx_cert1.getSelectionModel().clearSelection();
        cmbx_cert1.getSelectionModel().selectFirst();
        // The list keeps a single null entry after the reset.
        items.clear();
        items.add(null);
      
    
    }

   

}
