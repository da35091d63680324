/*
 * Lets the user view and change two kinds of settings. The first kind is the feature flags stored
 * as codice/valore rows in gen_ini for the current azienda and sotto_az. The second is the client
 * settings path_teleaccise and default_layout, kept in a local config.properties. initialize
 * fetches the gen_ini rows through Sk1SrvCommunicator, inserts any of nine known keys that are
 * missing with default values, maps the values onto check boxes, loads the properties, and defers
 * the theme listeners to the FX thread. Every server call builds its JSON with
 * Utility.makeStringJsonDB, sends it prefixed by "dbInteraction#@", and treats a reply containing
 * "#ERR:" as failure. The action handlers require the typed word PROCEDI before truncating tables,
 * resetting send marks or disabling GESTIONE_VASCHE, and saving reuses the util, f and props
 * fields filled by initialize.
 */
package vin.controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleGroup;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.DirectorySearch;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;
import vin.Wbs;

public class OpzioniController implements Initializable {

    /**
     * Single communicator used by every handler; each request goes to
     * FXMLDocumentController.GLOBAL_IP and GLOBAL_PORT and returns the server reply as a string.
     */
    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();
    /**
     * Shows the success messages, and only after a server reply without "#ERR:".
     */
    ToastFXMessages toast = new ToastFXMessages();
    
    
    
    /**
     * util, f and props are assigned in initialize and reused by btnSalvaOpzioni, which writes
     * props back to the same file f. Saving therefore depends on initialize having run at least as
     * far as loading the properties file.
     */
    Utility util;
    File f;
    Properties props;
    /**
     * Groups the three layout radio buttons. The text of whichever one is selected is stored as
     * default_layout on save and matched against that key when the window opens.
     */
    @FXML
    ToggleGroup group_layout;
    @FXML
    RadioButton chk_default;
    @FXML
    RadioButton chk_light;
    @FXML
    RadioButton chk_dark;    
    /**
     * Captured inside the runLater block once the text field belongs to a scene; the three theme
     * listeners add and remove stylesheets on it.
     */
    Scene scene=null;
    @FXML
    private TextField editText_pathteleaccise;
    @FXML
    CheckBox cmbx_mexal;
    @FXML
    RadioButton cmbx_imbmexal;

    @FXML
    CheckBox cmbx_invio_vasche_sian;
    @FXML
    CheckBox cmbx_invio_lotto_sian;
    @FXML
    CheckBox cmbx_gestione_inviolottiussd;
    @FXML
    CheckBox cmbx_produzione_mexal;
    @FXML
    CheckBox cmbx_gestione_vasche;
    @FXML
    Button btn_slfegga_invii;    
    /**
     * dtp_da_data and dtp_a_data give the inclusive data_oper range used by both reset handlers;
     * initialize sets both to today.
     */
    @FXML
    DatePicker dtp_a_data;
    @FXML
    DatePicker dtp_da_data; 
    
    
    
    /**
     * Runs when the garbage collector finalizes the controller: after the superclass step it reads
     * the window of editText_pathteleaccise and stores that window's scene in the scene field.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

    Stage scende = (Stage)this.editText_pathteleaccise.getScene().getWindow(); 
    scene= scende.getScene();
       
       
               
    }
    /*
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        // All network, JSON and file work runs in one try block. An IOException, a JSON error, a
        // non-integer valore or a URISyntaxException from the utility calls ends initialization
        // and shows an alert.
        try {
            
            cmbx_produzione_mexal.setVisible(true);
            editText_pathteleaccise.setText("");            
            // Each flag starts at the value used when its key has no row to read. The rows
            // returned by the select below overwrite them, and the final values drive the check
            // boxes.
            boolean collegamento_mexal = false;
            boolean collegamento_imb_mexal = false;
            
            boolean invio_vasche_sian = false;
            boolean invio_lotti_sian = false;            
            
            boolean produzione_mexal = false;
            boolean gestione_vasche = false;            
        
            boolean mexal_richiesta_vasche=false;
            boolean kg_roundup=false;
            // Starts true to match the "1" that is inserted for this key when it is missing, so
            // the check box shows on unless a stored "0" overrides it.
            boolean MEXAL_INVIO_LOTTI_SCARICO=true;
            
            
            

            
            // util and props are stored in fields because btnSalvaOpzioni later writes the same
            // Properties object back to disk.
            util = new Utility();
            props = new Properties();
            String ret=null;
            // tipoSQL, strSQL, lastID and lenghtBidimensionalArray are parallel lists: entry i of
            // each describes statement i of one request.
            List<String> tipoSQL= new ArrayList<>();
            List<String> strSQL= new ArrayList<>();

            List<Integer> lenghtBidimensionalArray= new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();      
            String str="";
            String data_select="";
            
            String[][] tipo_ins=null;
            String[][] valore=null;
            
            //###############################
            // Verifico se esistono le chiavi di configurazione nella tabella gen_ini
            //###############################
            strSQL= new ArrayList<>();
            tipoSQL= new ArrayList<>();
            
            lastID= new ArrayList<>();
            // One statement in this request, so exactly one lastID flag and one tipoSQL entry.
            lastID.add(false);    
            tipoSQL.add("select");
            // Reads every configuration row of the current azienda and sotto_az; the values are
            // inserted into the text of the query.
            strSQL.add("SELECT codice,valore FROM gen_ini "
                    + "WHERE azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' "
                    + "AND sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"'");    

            // The two null arguments are the parameter types and values, which a select without
            // placeholders does not need.
            String strJson=util.makeStringJsonDB("OFF",tipoSQL, strSQL, null, null, lastID,null);
            
            // The reply is either an error text containing "#ERR:" or a JSON array of objects with
            // codice and valore.
            data_select= sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
            
            // On error the method returns at once, so the properties file is not loaded and no
            // theme listener is attached.
            if(data_select.contains("#ERR:")){util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);return;}
            else{
                
                // The substring test treats a reply containing "[]" as no rows at all. The else
                // branch then inserts all nine keys in one request; otherwise only the missing
                // keys are inserted, one request each.
                if(!data_select.contains("[]")){
                    
                    JSONArray arrayJson=jsonUtil.strJsonToJSONArray(data_select);
                    List<String> codiciPresenti = new ArrayList<>();
                    // Collects the codes already stored so the loop below can tell which known
                    // keys are absent.
                    for (int i=0; i < arrayJson.length(); i++)codiciPresenti.add(arrayJson.getJSONObject(i).getString("codice"));
                    // chiaviNote and valoriNote are parallel arrays: valoriNote[k] is the default
                    // written for chiaviNote[k]. For example, k=4 writes SIAN_INVIO_LOTTI with
                    // "1". These nine pairs must stay in step with the nine rows of the else
                    // branch and with the reading loop.
                    String[] chiaviNote={"MEXAL_COLLEGAMENTO","MEXAL_COLLEGAMENTO_PRODOTTO_CONF","MEXAL_PRODUZIONE","SIAN_INVIO_VASI","SIAN_INVIO_LOTTI","GESTIONE_VASCHE","KG_ROUNDUP","MEXAL_RICHIESTA_VASCHE","MEXAL_INVIO_LOTTI_SCARICO"};
                    String[] valoriNote={"0","0","0","0","1","1","0","0","1"};
                    for (int k=0; k < chiaviNote.length; k++)
                    {
                        // A key that already has a row is not inserted; its value is picked up by
                        // the reading loop further down.
                        if(codiciPresenti.contains(chiaviNote[k]))continue;

                        // Fresh lists for every key, so each request carries exactly one INSERT.
                        strSQL= new ArrayList<>();
                        tipoSQL= new ArrayList<>();
                        lastID= new ArrayList<>();
                        lenghtBidimensionalArray= new ArrayList<>();
                        lastID.add(false);

                        tipoSQL.add("insert");
                        // 4 is the number of placeholders in the INSERT and the length of the
                        // single row in tipo_ins and valore.
                        lenghtBidimensionalArray.add(4);
                        strSQL.add("INSERT INTO gen_ini (codice,valore,azienda,sotto_az) VALUES (?,?,?,?)");

                        tipo_ins=new String[][]{{"string","string","string","string"}};
                        // Binds codice, valore, azienda and sotto_az in the same order as the
                        // placeholders.
                        valore=new String[][]{{chiaviNote[k],valoriNote[k],FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ}};

                        strJson=util.makeStringJsonDB("OFF",tipoSQL, strSQL, tipo_ins, valore, lastID,lenghtBidimensionalArray);
                        data_select= sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);

                        // A failed insert stops initialization. Keys inserted earlier in the loop
                        // remain in gen_ini, so the next opening inserts only those still missing.
                        if(data_select.contains("#ERR:")){util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);return;}

                        // These two keys default to "1". The reading loop only sees rows from the
                        // original select, so the local flag is set here to match the value just
                        // written.
                        if(chiaviNote[k].equals("SIAN_INVIO_LOTTI"))invio_lotti_sian=true;
                        if(chiaviNote[k].equals("GESTIONE_VASCHE"))gestione_vasche=true;
                    }
                    // Second pass over the original rows. Each known code parses valore as an
                    // integer: "1" gives true, and any other integer such as "0" or "2" gives
                    // false. A non-numeric value throws NumberFormatException and ends
                    // initialization in the catch.
                    for (int i=0; i < arrayJson.length(); i++)
                    {
                        JSONObject obj = arrayJson.getJSONObject(i);
                        String codice= obj.getString("codice");
                        String valored = obj.getString("valore");

                        // Rows whose code is not one of the nine keys handled here are read but
                        // ignored.
                        if(!codice.equals("MEXAL_INVIO_LOTTI_SCARICO") &&
                           !codice.equals("MEXAL_RICHIESTA_VASCHE") &&
                           !codice.equals("KG_ROUNDUP") &&
                           !codice.equals("MEXAL_COLLEGAMENTO") &&
                           !codice.equals("MEXAL_COLLEGAMENTO_PRODOTTO_CONF") &&                   
                           !codice.equals("MEXAL_PRODUZIONE") &&
                           !codice.equals("SIAN_INVIO_VASI") &&
                           !codice.equals("SIAN_INVIO_LOTTI") &&
                           !codice.equals("GESTIONE_VASCHE")){   

                            // codice non gestito da questa schermata: nessuna azione
                        
                        }
                        else{
                            
                            String h="";
                            
                            if(codice.equals("MEXAL_COLLEGAMENTO")){

                                if(Integer.parseInt(valored)==1)collegamento_mexal=true;
                                else collegamento_mexal=false;
                            
                            }
                            else if(codice.equals("MEXAL_COLLEGAMENTO_PRODOTTO_CONF")){

                                if(Integer.parseInt(valored)==1)collegamento_imb_mexal=true;
                                else collegamento_imb_mexal=false;
                            
                            }
                            else if(codice.equals("MEXAL_PRODUZIONE")){

                                if(Integer.parseInt(valored)==1)produzione_mexal=true;
                                else produzione_mexal=false;
                            
                            }
                            else if(codice.equals("SIAN_INVIO_VASI")){

                                if(Integer.parseInt(valored)==1)invio_vasche_sian=true;
                                else invio_vasche_sian=false;
                            
                            }
                            else if(codice.equals("SIAN_INVIO_LOTTI")){

                                if(Integer.parseInt(valored)==1)invio_lotti_sian=true;
                                else invio_lotti_sian=false;
                            
                            }
                            else if(codice.equals("GESTIONE_VASCHE")){

                                if(Integer.parseInt(valored)==1)gestione_vasche=true;
                                else gestione_vasche=false;
                            
                            }  
                            else if(codice.equals("MEXAL_RICHIESTA_VASCHE")){
                                
                                if(Integer.parseInt(valored)==1)mexal_richiesta_vasche=false;
                                else mexal_richiesta_vasche=true;
                            
                            }  
                            else if(codice.equals("KG_ROUNDUP")){
                                
                                if(Integer.parseInt(valored)==1)kg_roundup=true;
                                else kg_roundup=false;
                            
                            }
                            else if(codice.equals("MEXAL_INVIO_LOTTI_SCARICO")){
                                
                                if(Integer.parseInt(valored)==1)MEXAL_INVIO_LOTTI_SCARICO=true;
                                else MEXAL_INVIO_LOTTI_SCARICO=false;
                            
                            }                            

                        }
                        
                    }
                
                }else{ 

                    // No configuration rows exist, so all nine keys go out in a single request.
                    // Row i of tipo_ins and valore holds the parameters of statement i.
                    strSQL= new ArrayList<>();
                    tipoSQL= new ArrayList<>();                            
                    lastID= new ArrayList<>();

                    // Nine rows, one per key. Adding a key means enlarging these arrays, adding
                    // its block here, and extending chiaviNote, valoriNote and the reading loop.
                    tipo_ins=new String[9][4];
                    valore=new String[9][4];                
                    
                    // Each block appends one entry to lastID, tipoSQL, lenghtBidimensionalArray
                    // and strSQL and fills its own row. Lists and array rows must keep the same
                    // count and order.
                    lastID.add(false); 

                    tipoSQL.add("insert");
                    lenghtBidimensionalArray.add(4);
                    strSQL.add("INSERT INTO gen_ini (codice,valore,azienda,sotto_az) VALUES (?,?,?,?)");

                    tipo_ins[0][0]="string";
                    tipo_ins[0][1]="string";
                    tipo_ins[0][2]="string";
                    tipo_ins[0][3]="string";
                    
                    // Row 0: MEXAL_COLLEGAMENTO starts at "0", matching the false default of
                    // collegamento_mexal.
                    valore[0][0]="MEXAL_COLLEGAMENTO";
                    valore[0][1]="0";
                    valore[0][2]=FXMLDocumentController.GLOBAL_AZIENDA;
                    valore[0][3]=FXMLDocumentController.GLOBAL_SOTTOAZZ;

                    ///////////////////////
                    lastID.add(false); 

                    tipoSQL.add("insert");
                    lenghtBidimensionalArray.add(4);
                    strSQL.add("INSERT INTO gen_ini (codice,valore,azienda,sotto_az) VALUES (?,?,?,?)");

                    tipo_ins[1][0]="string";
                    tipo_ins[1][1]="string";
                    tipo_ins[1][2]="string";
                    tipo_ins[1][3]="string";
                    
                    valore[1][0]="MEXAL_COLLEGAMENTO_PRODOTTO_CONF";
                    valore[1][1]="0";
                    valore[1][2]=FXMLDocumentController.GLOBAL_AZIENDA;
                    valore[1][3]=FXMLDocumentController.GLOBAL_SOTTOAZZ;

                    //////////////////////////
                    lastID.add(false); 

                    tipoSQL.add("insert");
                    lenghtBidimensionalArray.add(4);
                    strSQL.add("INSERT INTO gen_ini (codice,valore,azienda,sotto_az) VALUES (?,?,?,?)");

                    tipo_ins[2][0]="string";
                    tipo_ins[2][1]="string";
                    tipo_ins[2][2]="string";
                    tipo_ins[2][3]="string";
                    
                    valore[2][0]="MEXAL_PRODUZIONE";
                    valore[2][1]="0";
                    valore[2][2]=FXMLDocumentController.GLOBAL_AZIENDA;
                    valore[2][3]=FXMLDocumentController.GLOBAL_SOTTOAZZ;

                    /////////////////////////
                    lastID.add(false); 

                    tipoSQL.add("insert");
                    lenghtBidimensionalArray.add(4);
                    strSQL.add("INSERT INTO gen_ini (codice,valore,azienda,sotto_az) VALUES (?,?,?,?)");

                    tipo_ins[3][0]="string";
                    tipo_ins[3][1]="string";
                    tipo_ins[3][2]="string";
                    tipo_ins[3][3]="string";
                    
                    valore[3][0]="SIAN_INVIO_VASI";
                    valore[3][1]="0";
                    valore[3][2]=FXMLDocumentController.GLOBAL_AZIENDA;
                    valore[3][3]=FXMLDocumentController.GLOBAL_SOTTOAZZ;
                    
                    /////////////////////////
                    lastID.add(false); 

                    tipoSQL.add("insert");
                    lenghtBidimensionalArray.add(4);
                    strSQL.add("INSERT INTO gen_ini (codice,valore,azienda,sotto_az) VALUES (?,?,?,?)");

                    tipo_ins[4][0]="string";
                    tipo_ins[4][1]="string";
                    tipo_ins[4][2]="string";
                    tipo_ins[4][3]="string";
                    
                    // Row 4 defaults to "1", which is why invio_lotti_sian is set true after the
                    // blocks.
                    valore[4][0]="SIAN_INVIO_LOTTI";
                    valore[4][1]="1";
                    valore[4][2]=FXMLDocumentController.GLOBAL_AZIENDA;
                    valore[4][3]=FXMLDocumentController.GLOBAL_SOTTOAZZ;                    

                    /////////////////////////
                    lastID.add(false); 

                    tipoSQL.add("insert");
                    lenghtBidimensionalArray.add(4);
                    strSQL.add("INSERT INTO gen_ini (codice,valore,azienda,sotto_az) VALUES (?,?,?,?)");

                    tipo_ins[5][0]="string";
                    tipo_ins[5][1]="string";
                    tipo_ins[5][2]="string";
                    tipo_ins[5][3]="string";
                    
                    // Row 5 defaults to "1", so gestione_vasche is set true after the blocks and
                    // the check box starts enabled.
                    valore[5][0]="GESTIONE_VASCHE";
                    valore[5][1]="1";
                    valore[5][2]=FXMLDocumentController.GLOBAL_AZIENDA;
                    valore[5][3]=FXMLDocumentController.GLOBAL_SOTTOAZZ; 
                    
                    
                    //SE AGGIUNGO UNA CHIAVE DI CONFIGURAZIONE DEVO SEMPRE AGGIUNGERE L'INIZIALIZZAZIONE SOPRA
                    ////////////////////
                    lastID.add(false); 

                    tipoSQL.add("insert");
                    lenghtBidimensionalArray.add(4);
                    strSQL.add("INSERT INTO gen_ini (codice,valore,azienda,sotto_az) VALUES (?,?,?,?)");

                    tipo_ins[6][0]="string";
                    tipo_ins[6][1]="string";
                    tipo_ins[6][2]="string";
                    tipo_ins[6][3]="string";
                    
                    valore[6][0]="KG_ROUNDUP";
                    valore[6][1]="0";
                    valore[6][2]=FXMLDocumentController.GLOBAL_AZIENDA;
                    valore[6][3]=FXMLDocumentController.GLOBAL_SOTTOAZZ;
                    
                    ////////////////////
                    lastID.add(false); 

                    tipoSQL.add("insert");
                    lenghtBidimensionalArray.add(4);
                    strSQL.add("INSERT INTO gen_ini (codice,valore,azienda,sotto_az) VALUES (?,?,?,?)");

                    tipo_ins[7][0]="string";
                    tipo_ins[7][1]="string";
                    tipo_ins[7][2]="string";
                    tipo_ins[7][3]="string";
                    
                    valore[7][0]="MEXAL_RICHIESTA_VASCHE";
                    valore[7][1]="0";
                    valore[7][2]=FXMLDocumentController.GLOBAL_AZIENDA;
                    valore[7][3]=FXMLDocumentController.GLOBAL_SOTTOAZZ;

                    
                    
                    
                    
                    ////////////////////
                    lastID.add(false); 

                    tipoSQL.add("insert");
                    lenghtBidimensionalArray.add(4);
                    strSQL.add("INSERT INTO gen_ini (codice,valore,azienda,sotto_az) VALUES (?,?,?,?)");

                    tipo_ins[8][0]="string";
                    tipo_ins[8][1]="string";
                    tipo_ins[8][2]="string";
                    tipo_ins[8][3]="string";
                    
                    // Row 8 defaults to "1", matching the true initial value of the local
                    // MEXAL_INVIO_LOTTI_SCARICO.
                    valore[8][0]="MEXAL_INVIO_LOTTI_SCARICO";
                    valore[8][1]="1";
                    valore[8][2]=FXMLDocumentController.GLOBAL_AZIENDA;
                    valore[8][3]=FXMLDocumentController.GLOBAL_SOTTOAZZ;
                    
                    
                    // There were no rows to read, so the two flags whose inserted default is "1"
                    // are set to match what is being written.
                    invio_lotti_sian=true;
                    gestione_vasche=true;
                    // "ON" is passed here, where the single-statement requests pass "OFF"; the
                    // nine inserts travel together in one request.
                    strJson=util.makeStringJsonDB("ON",tipoSQL, strSQL, tipo_ins, valore, lastID,lenghtBidimensionalArray);
                    data_select= sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
                    // As in the loop, a failed insert ends initialization before the properties
                    // file is read.
                    if(data_select.contains("#ERR:")){util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);return;}
                
                }
                
            
            }
            
            
            
                  

            

            
            // verifico l'esistenza del file .properties    
            f=util.checkIfExistOrCreateConfigProperties("config.properties");
            // f is the config.properties file returned by Utility; btnSalvaOpzioni later
            // overwrites this same file.
            InputStream is = new FileInputStream(f);
            
            if( is == null ){
                
                //verifico se esiste il file nelle risorse
                is = getClass().getResourceAsStream("config.properties");

            }            
            
            
            // Loads key=value pairs from the stream into props; keys already in props stay unless
            // the file redefines them.
            props.load(is);                
            
            // path_teleaccise is shown as stored; default_layout is read now but only applied
            // inside the runLater block, after the listeners exist.
            editText_pathteleaccise.setText(props.getProperty("path_teleaccise"));
            String default_layout=props.getProperty("default_layout");
            
            
            // The stream is closed only on this path; an exception between opening and here skips
            // the close.
            is.close();
            
            cmbx_mexal.setSelected(true);
            
            // The check boxes now take the values resolved from gen_ini, either read from rows or
            // set to the defaults just inserted.
            cmbx_mexal.setSelected(collegamento_mexal);
            cmbx_imbmexal.setSelected(collegamento_imb_mexal);
            cmbx_invio_vasche_sian.setSelected(invio_vasche_sian);
            cmbx_invio_lotto_sian.setSelected(invio_lotti_sian);            
            
            cmbx_gestione_vasche.setSelected(gestione_vasche);
            // cmbx_gestione_inviolottiussd is the control bound to the MEXAL_INVIO_LOTTI_SCARICO
            // key, both here and on save.
            cmbx_gestione_inviolottiussd.setSelected(MEXAL_INVIO_LOTTI_SCARICO);
            
            if(produzione_mexal){
                cmbx_produzione_mexal.setSelected(true);
            }
            
            
            // The GESTIONE_VASCHE box is enabled only while the flag is on. Once it is stored as
            // "0" the box stays unchecked and disabled, so this screen cannot switch it back on,
            // as the save warning says.
            if(gestione_vasche){
                cmbx_gestione_vasche.setDisable(false);
            }
            
            else{
                cmbx_gestione_vasche.setDisable(true);
            }    
            
            // Both pickers start on today, so by default the reset handlers cover a single day.
            dtp_a_data.setValue(LocalDate.now());
            dtp_da_data.setValue(LocalDate.now());
            
            // Runs later on the FX application thread, after initialize returns, so that
            // editText_pathteleaccise is by then part of a scene whose stylesheets the listeners
            // can change.
            Platform.runLater(new Runnable() {
            @Override            
                public void run() 
                { 

                    scene = editText_pathteleaccise.getScene();

                    // Each of the three listeners swaps stylesheets the same way: it removes one
                    // of the other two themes and adds its own.
                    chk_default.selectedProperty().addListener(new ChangeListener<Boolean>(){
                    @Override
                    public void changed(ObservableValue <? extends Boolean > obs,
                            Boolean wasPreviouslySelected, Boolean isNowSelected)
                        {
       
                            // Only the selection event matters; the deselection fired on the radio
                            // button being left is ignored.
                            if (isNowSelected) { 

                                System.out.println(scene.getStylesheets());

                                // Removal of the light theme is tried first, and the dark theme is
                                // removed only when the light one is absent.
                                if(scene.getStylesheets().contains(FXMLDocumentController.GLOBAL_themeLight))scene.getStylesheets().remove(FXMLDocumentController.GLOBAL_themeLight);
                                else if(scene.getStylesheets().contains(FXMLDocumentController.GLOBAL_themeDark))scene.getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDark);

                                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);

                            }

                        }
                    });
             
       
                    // Same swap for the light layout, removing the default theme first and
                    // otherwise the dark one.
                    chk_light.selectedProperty().addListener(new ChangeListener<Boolean>(){
                         @Override
                         public void changed(ObservableValue <? extends Boolean > obs,
                            Boolean wasPreviouslySelected, Boolean isNowSelected) 
                        {

                            if (isNowSelected) { 

                                System.out.println("scene stylesheets on button 1 click: "+scene.getStylesheets()); 

                                if(scene.getStylesheets().contains(FXMLDocumentController.GLOBAL_themeDefault))scene.getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDefault);
                                else if(scene.getStylesheets().contains(FXMLDocumentController.GLOBAL_themeDark))scene.getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDark);

                                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);

                            } 

                        }});

                
                    // Same swap for the dark layout, removing the default theme first and
                    // otherwise the light one.
                    chk_dark.selectedProperty().addListener(new ChangeListener<Boolean>(){
                         @Override
                         public void changed(ObservableValue <? extends Boolean > obs,
                            Boolean wasPreviouslySelected, Boolean isNowSelected) 
                    {

                        if (isNowSelected) { 

                             System.out.println("scene stylesheets on button 1 click: "+scene.getStylesheets());


                             if(scene.getStylesheets().contains(FXMLDocumentController.GLOBAL_themeDefault))scene.getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDefault);
                             else if(scene.getStylesheets().contains(FXMLDocumentController.GLOBAL_themeLight))scene.getStylesheets().remove(FXMLDocumentController.GLOBAL_themeLight);

                             scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);

                        }
                        
                        
                        }
                    });                
                
                
                    // Selecting the stored layout after the listeners are attached fires the
                    // matching listener, which applies the theme on opening. The compared texts
                    // must equal the radio buttons' text, because the save handler stores
                    // chk.getText().
                    if(default_layout.equals("Layout Default")){chk_default.setSelected(true);}
                    else if(default_layout.equals("Layout Chiaro")){chk_light.setSelected(true);}
                    else if(default_layout.equals("Layout Scuro")){chk_dark.setSelected(true);} 
                }
                
            });                
                
        } catch (IOException ex) {

            // File errors from reading config.properties are reported through
            // FXMLDocumentController.util, not the local util.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",ex.getMessage());

        }catch(JSONException | NumberFormatException | URISyntaxException ex) {

            // Covers malformed JSON in the server reply, a valore that is not an integer, and
            // URISyntaxException from the utility calls.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",ex.getMessage());
           
        }                 

    }   

    @FXML
    private void btnPathTeleAccise(ActionEvent event) {
        
        // Opens DirectorySearch on a new stage, and the text field takes whatever getPath returns
        // once start has returned.
        DirectorySearch path = new DirectorySearch();
        javafx.stage.Stage stage = new javafx.stage.Stage();
        path.start(stage);          
        editText_pathteleaccise.setText(path.getPath());
        
    }     
    
    @FXML
    private void btnAzzeraDB(ActionEvent event) {
        
        // Any exception, including a failure inside the communicator, ends in the alert of the
        // catch block.
        try {
            
            List<String> tipoSQL= new ArrayList<>();
            List<String> strSQL= new ArrayList<>();
            List<Integer> lenghtBidimensionalArray= new ArrayList<>();            
            List<Boolean> lastID = new ArrayList<>();            
            
            String str="";
            String data_select="";
            String[][] tipo_ins=null;
            String[][] valore=null;
            String strJson="";   
            
            // Confirmation gate: the user has to type PROCEDI. Cancel, closing the dialog or any
            // other text returns with nothing sent.
            TextInputDialog dialogim = new TextInputDialog("");
            dialogim.setTitle("SICUREZZA");
            dialogim.setHeaderText("Con questa funzione vengono cancellate tutte le movimentazioni di tutti gli anni gestiti.\nTutte le anagrafiche vengono mantenute.\nConfermi la cancellazione ?");
            dialogim.setContentText("Password (PROCEDI):");

            Optional<String> resultim = dialogim.showAndWait();
            if (resultim.isPresent())
                { 
                    // Surrounding spaces are trimmed; the comparison is case-sensitive, so
                    // "procedi" is refused.
                    if(!resultim.get().toString().trim().equals("PROCEDI")){return;}
                    
                }else{return;}           
            

        ////////////////////////////////////////////////
        //       ARRAY IN/OUT 
        /////////////////////////////////////////////////
            lastID.add(false);              
            // Seven TRUNCATE statements sent under the "delete" type. TRUNCATE has no WHERE
            // clause, so each table is emptied for every azienda, not only the current one, while
            // the other tables are left as they are.
            tipoSQL.add("delete");
            strSQL.add("TRUNCATE TABLE c_operazioni");            
 
         
            lastID.add(false);              
            tipoSQL.add("delete");
            strSQL.add("TRUNCATE TABLE c_movimenti");
            
            
            lastID.add(false);  
            tipoSQL.add("delete");
            strSQL.add("TRUNCATE TABLE c_movimenti_etic");
            

            lastID.add(false);  
            tipoSQL.add("delete");
            strSQL.add("TRUNCATE TABLE c_idoneita_ana");
            

            lastID.add(false);  
            tipoSQL.add("delete");
            strSQL.add("TRUNCATE TABLE c_movimenti_lotti");
            

            lastID.add(false);  
            tipoSQL.add("delete");
            strSQL.add("TRUNCATE TABLE c_movimenti_mx");
            

            lastID.add(false);  
            tipoSQL.add("delete");
            strSQL.add("TRUNCATE TABLE gen_vasi_vinari_mov"); 
            
            
            
            // All seven statements are sent in one request; the null arguments are the parameter
            // arrays, since no statement has placeholders.
            str=util.makeStringJsonDB("OFF",tipoSQL, strSQL,null, null, lastID, null);
            
        //#######################
        // Eseguo le operazioni, e ricevo il risultato da sopprt_sk1
        //#######################                
            data_select =sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str);

            // Success is logged through Wbs.log and shown with a toast; an error reply is shown as
            // returned by the server.
            if(!data_select.contains("#ERR:")){Wbs.log.info("Class:OpzioniController - btnAzzzeraDB() Eseguita Cancellazione del Database ");toast.startToast("Operazione correttamente eseguita.","SUCCESSO", "SUCCESSO");}
            else{util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",data_select);}        
            
            
        }catch(Exception e){
            
            util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",e.toString());
            
        }

    }
    
    @FXML
    private void btnSfleggaInviiGiacenze() {
        
        // Any exception, such as an empty date picker or a communicator failure, is reported by
        // the catch block's alert.
        try {
            
            List<String> tipoSQL= new ArrayList<>();
            List<String> strSQL= new ArrayList<>();
            List<Integer> lenghtBidimensionalArray= new ArrayList<>();            
            List<Boolean> lastID = new ArrayList<>();            
            
            String str="";
            String data_select="";
            String[][] tipo_ins=null;
            String[][] valore=null;
            String strJson="";   
            String data_da="";String data_a="";
            
            // Same PROCEDI gate as the truncate handler: a missing or different answer reaches the
            // final else and returns without a request.
            TextInputDialog dialogim = new TextInputDialog("");
            dialogim.setTitle("SICUREZZA");
            dialogim.setHeaderText("Con questa funzione vengono rimesse a disposizione per un invio tutte le operazioni(GIIN) già inviate al SIAN.\nConfermi la procedura ?");
            dialogim.setContentText("Password (PROCEDI):");

            Optional<String> resultim = dialogim.showAndWait();
            if (resultim.isPresent() && resultim.get().trim().equals("PROCEDI"))
                { 

                // LocalDate.toString gives ISO yyyy-MM-dd text, which the query compares directly
                // with data_oper. getValue returns null on a cleared picker, and the resulting
                // exception lands in the catch.
                data_da=dtp_da_data.getValue().toString();
                data_a=dtp_a_data.getValue().toString();      
            ////////////////////////////////////////////////
            //       ARRAY IN/OUT 
            /////////////////////////////////////////////////
                lastID.add(false);              
                tipoSQL.add("update");
                // Sets invio_sian_data to the literal '0000-00-00' and invio_sian_id to 0 on rows
                // with cod_oper 'GI'. The update is limited to the current azienda, sotto_az,
                // icqrf and cod_committente and to the inclusive date range. With both pickers on
                // the same day, only that day's rows change.
                strSQL.add("UPDATE c_operazioni "
                            + "SET invio_sian_data='0000-00-00',invio_sian_id=0 "
                            + "WHERE azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' "
                            + "AND sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' "
                            + "AND icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' "
                            + "AND cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"' "
                            + "AND cod_oper='GI' "
                            + "AND (data_oper>='"+data_da+"' AND data_oper<='"+data_a+"') ");            
           
                // A single update statement with no placeholders, so the parameter arrays are
                // null.
                str=util.makeStringJsonDB("OFF",tipoSQL, strSQL,null, null, lastID, null);

            //#######################
            // Eseguo le operazioni, e ricevo il risultato da sopprt_sk1
            //#######################                
                data_select =sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str);

                // Success is logged and shown with a toast; otherwise the server's error text is
                // shown in an alert.
                if(!data_select.contains("#ERR:")){Wbs.log.info("Class:OpzioniController - btnSfleggaInvii() Eseguita sfleggatura delle operazioni ");toast.startToast("Operazione correttamente eseguita.","SUCCESSO", "SUCCESSO");}
                else{util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",data_select);} 


            }else{return;}             
                  
            
        }catch(Exception e){
            
            util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",e.toString());
            
        }

    }
    
    @FXML
    private void btnSfleggaInviiOperazioni() {
        
        // Mirrors btnSfleggaInviiGiacenze step for step; only the cod_oper condition in the UPDATE
        // differs.
        try {
            
            List<String> tipoSQL= new ArrayList<>();
            List<String> strSQL= new ArrayList<>();
            List<Integer> lenghtBidimensionalArray= new ArrayList<>();            
            List<Boolean> lastID = new ArrayList<>();            
            
            String str="";
            String data_select="";
            String[][] tipo_ins=null;
            String[][] valore=null;
            String strJson="";   
            String data_da="";String data_a="";
            
            TextInputDialog dialogim = new TextInputDialog("");
            dialogim.setTitle("SICUREZZA");
            dialogim.setHeaderText("Con questa funzione vengono rimesse a disposizione per un invio tutte le operazioni(diverse da GIIN) già inviate al SIAN.\nConfermi la procedura ?");
            dialogim.setContentText("Password (PROCEDI):");

            Optional<String> resultim = dialogim.showAndWait();
            if (resultim.isPresent() && resultim.get().trim().equals("PROCEDI"))
                { 

                // Same ISO date text as the other reset handler, inclusive on both ends.
                data_da=dtp_da_data.getValue().toString();
                data_a=dtp_a_data.getValue().toString();      
            ////////////////////////////////////////////////
            //       ARRAY IN/OUT 
            /////////////////////////////////////////////////
                lastID.add(false);              
                tipoSQL.add("update");
                // Same reset as btnSfleggaInviiGiacenze, but on rows whose cod_oper is not 'GI'.
                // For the same range and scope, the two handlers together reach every row with a
                // non-null cod_oper.
                strSQL.add("UPDATE c_operazioni "
                            + "SET invio_sian_data='0000-00-00',invio_sian_id=0 "
                            + "WHERE azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' "
                            + "AND sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' "
                            + "AND icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' "
                            + "AND cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"' "
                            + "AND cod_oper<>'GI' "
                            + "AND (data_oper>='"+data_da+"' AND data_oper<='"+data_a+"') ");            
           
                str=util.makeStringJsonDB("OFF",tipoSQL, strSQL,null, null, lastID, null);

            //#######################
            // Eseguo le operazioni, e ricevo il risultato da sopprt_sk1
            //#######################                
                data_select =sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str);

                // The log text is the same as in the GI handler, so the log line alone does not
                // tell which reset ran.
                if(!data_select.contains("#ERR:")){Wbs.log.info("Class:OpzioniController - btnSfleggaInvii() Eseguita sfleggatura delle operazioni ");toast.startToast("Operazione correttamente eseguita.","SUCCESSO", "SUCCESSO");}
                else{util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",data_select);} 


            }else{return;}             
                  
            
        }catch(Exception e){
            
            util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",e.toString());
            
        }

    }  

    @FXML
    private void btnSalvaOpzioni() {
        
        // Any exception is shown as an alert and leaves the window open.
        try {           
        
            List<String> tipoSQL= new ArrayList<>();
            List<String> strSQL= new ArrayList<>();
            List<Integer> lenghtBidimensionalArray= new ArrayList<>();            
            List<Boolean> lastID = new ArrayList<>();            
            
            String str="";
            String data_select="";
            String[][] tipo_ins=null;
            String[][] valore=null;
            
            // The selected layout button is read now, but its text is only used at the end, after
            // the database updates have been sent.
            RadioButton chk = (RadioButton)group_layout.getSelectedToggle();
            String path;
            
            path = editText_pathteleaccise.getText().trim();
            // The four-letter text "null" is saved as an empty path rather than stored literally.
            if(path.equals("null"))path="";

            
            boolean collegamento_mexal = cmbx_mexal.isSelected();
            String coll_m="";
            boolean collegamento_imb_mexal = cmbx_imbmexal.isSelected();
            String coll_imb_m="";    
            
            boolean invio_vasche_sian = cmbx_invio_vasche_sian.isSelected();
            String inv_vasc_sian="";
            boolean invio_lotto_sian = cmbx_invio_lotto_sian.isSelected();
            String inv_lot_sian="";                
            
            boolean produzione_mexal = cmbx_produzione_mexal.isSelected();
            String prod_m="";
            boolean gestione_vasche = cmbx_gestione_vasche.isSelected();
            String gest_vasche="";
            boolean MEXAL_INVIO_LOTTI_SCARICO_flg = cmbx_gestione_inviolottiussd.isSelected();
            String MEXAL_INVIO_LOTTI_SCARICO="";  
            
            // Each check box becomes "1" or "0", the same encoding initialize parses with
            // Integer.parseInt.
            if(collegamento_mexal)coll_m="1";
            else coll_m="0";
            
            if(collegamento_imb_mexal)coll_imb_m="1";
            else coll_imb_m="0";    
            
            if(invio_vasche_sian)inv_vasc_sian="1";
            else inv_vasc_sian="0";
            
            if(invio_lotto_sian)inv_lot_sian="1";
            else inv_lot_sian="0";            
            
            if(produzione_mexal)prod_m="1";                
            else prod_m="0";
            
            if(gestione_vasche)gest_vasche="1";                
            else gest_vasche="0";
            
            if(MEXAL_INVIO_LOTTI_SCARICO_flg)MEXAL_INVIO_LOTTI_SCARICO="1";                
            else MEXAL_INVIO_LOTTI_SCARICO="0";            
            
            
        //###################################
        //  Se durante il salvataggio delle impostazioni dalla schermata viene
        // DISATTIVATA LA GESTIONE DELLE VASCHE VINARIE, VIENE PRIMA CHIESTA UNA CONFERMA
        //###################################            
            if(!gestione_vasche){
                

                TextInputDialog dialog = new TextInputDialog("");
                dialog.setTitle("SICUREZZA");
                dialog.setHeaderText("ATTENZIONE !!! \n"
                                    + "DISATTIVANDO IL CONTROLLO DELLA GESTIONE VASCHE IL PROGRAMMA NON CONTROLLERA' \n"
                                    + "E NON PROPORRA' PIU' LA GIACENZA DELLA VASCA E IL PRODOTTO CONTENUTO IN ESSA, \n"
                                    + "MA PROPORRA' AD OGNI OPERAZIONE TUTTE LE VASCHE A DISPOSIZIONE E TUTTI I VINI.\n"
                                    + "PERTANTO NON VERRA' PIU' SUGGERITO IL VASO VINARIO ANCHE PER LE OPERAZIONI \n"
                                    + "DOVE LA COMUNICAZIONE (SIAN) DEL VASO VINARIO E' OBBLIGATORIA.\n"
                                    + "QUESTA SCELTA DISATTIVA LA GESTIONE SU TUTTI GLI ICQRF DI UN'AZIENDA. \n ATTENZIONE !! \n"
                                    + "QUESTA FUNZIONE UNA VOLTA DISATTIVATA NON POTRA' PIU' ESSERE ATTIVATA");
                dialog.setContentText("Password (PROCEDI):");

                String strJson="";
                Optional<String> result = dialog.showAndWait();
                // Cancel or any answer other than PROCEDI aborts before any update is sent.
                if (result.isPresent())
                    { if(!result.get().trim().equals("PROCEDI")){return;}
                }else{return;} 
            }
            
        //##############################
        // aggiorno il valore della chiave in gen_ini
        // IDENTIFICATIVO:MEXAL_COLLEGAMENTO
        //##############################    
            
            ////////////////////////////////////////////////
            //     A
            /////////////////////////////////////////////////               
            strSQL= new ArrayList<>();
            tipoSQL= new ArrayList<>();
            lastID= new ArrayList<>();
            
            lastID.add(false); 

            tipoSQL.add("update");
            // An UPDATE changes only existing rows. It relies on initialize having inserted any
            // missing key; otherwise that key matches no row and is not saved.
            strSQL.add("UPDATE gen_ini "
                    + "SET valore='"+coll_m+"' "
                    + "WHERE azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' "
                    + "AND sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' "
                    + "AND codice='MEXAL_COLLEGAMENTO' ");             

            
        //##############################
        // aggiorno il valore della chiave in gen_ini
        // IDENTIFICATIVO:MEXAL_COLLEGAMENTO_PRODOTTO_CONF
        //##############################    
            
            ////////////////////////////////////////////////
            //     B
            /////////////////////////////////////////////////               
            lastID.add(false); 

            tipoSQL.add("update");
            strSQL.add("UPDATE gen_ini "
                    + "SET valore='"+coll_imb_m+"' "
                    + "WHERE azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' "
                    + "AND sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' "
                    + "AND codice='MEXAL_COLLEGAMENTO_PRODOTTO_CONF' ");           
                  
            
            ////////////////////////////////////////////////
            //     C
            /////////////////////////////////////////////////               
            lastID.add(false); 

            tipoSQL.add("update");
            strSQL.add("UPDATE gen_ini "
                    + "SET valore='"+inv_vasc_sian+"' "
                    + "WHERE azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' "
                    + "AND sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' "
                    + "AND codice='SIAN_INVIO_VASI' ");             

          
            ////////////////////////////////////////////////
            //     D
            /////////////////////////////////////////////////                
            lastID.add(false); 

            tipoSQL.add("update");
            strSQL.add("UPDATE gen_ini "
                    + "SET valore='"+inv_lot_sian+"' "
                    + "WHERE azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' "
                    + "AND sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' "
                    + "AND codice='SIAN_INVIO_LOTTI' ");           
 
           

            ////////////////////////////////////////////////
            //     E
            /////////////////////////////////////////////////                
            lastID.add(false); 

            tipoSQL.add("update");
            strSQL.add("UPDATE gen_ini "
                    + "SET valore='"+prod_m+"' "
                    + "WHERE azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' "
                    + "AND sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' "
                    + "AND codice='MEXAL_PRODUZIONE' ");
            
            
            ////////////////////////////////////////////////
            //     F
            /////////////////////////////////////////////////                 
            lastID.add(false); 

            tipoSQL.add("update");
            strSQL.add("UPDATE gen_ini "
                    + "SET valore='"+gest_vasche+"' "
                    + "WHERE azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' "
                    + "AND sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' "
                    + "AND codice='GESTIONE_VASCHE' ");
            
            
            ////////////////////////////////////////////////
            //     G
            /////////////////////////////////////////////////                 
            lastID.add(false); 

            tipoSQL.add("update");
            strSQL.add("UPDATE gen_ini "
                    + "SET valore='"+MEXAL_INVIO_LOTTI_SCARICO+"' "
                    + "WHERE azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' "
                    + "AND sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' "
                    + "AND codice='MEXAL_INVIO_LOTTI_SCARICO' ");             
                   
            
            
            
            // All seven updates go in one request, with null parameter arrays because the values
            // are part of the statement text.
            String strJson=util.makeStringJsonDB("OFF",tipoSQL, strSQL, null, null, lastID, null);
            data_select= sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
            // On a server error the properties file is left untouched and the window stays open.
            if(data_select.contains("#ERR:")){util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);return;}           
  
            //###########################
            //   PROPERTIES (layout e path)
            //###########################
            
            //inserisco i setting nel file di configurazione aggiungendo le chiavi
            props.setProperty("path_teleaccise",path);
            // Stores the selected radio button's text, which initialize compares with "Layout
            // Default", "Layout Chiaro" or "Layout Scuro" to pick the theme.
            props.setProperty("default_layout",chk.getText().trim());
            OutputStream out = new FileOutputStream(f);
            // Rewrites the whole file under the "Configurazione Client" header, including every
            // other key loaded in initialize, not only the two set here.
            props.store(out, "Configurazione Client");
            
            toast.startToast("Salvataggio avvenuto con successo !","SUCCESSO", "SUCCESSO");
            
            // The options window is closed only after both the server updates and the file write
            // succeed.
            Stage s = (Stage) editText_pathteleaccise.getScene().getWindow();
            s.close();        
            
            
        }catch(Exception ex) {
            
            // Any exception reached here leaves the window open with the error text in an alert.
            util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "",ex.toString());
            
        }

    }
    
}
