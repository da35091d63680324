package vin.controller;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.time.LocalDate;
import java.util.ArrayList;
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
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompletaImbottigliato;
import vin.Class.ColumnTablePoolSimple;
import vin.Class.IdoneitaImbSfuso;

public class TabDERIController implements Initializable

{

    /**
     * Returns the form to new-entry state: empty fields, today's date, cleared tables and combos,
     * and no selected row.
     */
    public void resetta() throws JSONException
    {
       
        editText_prodottoS_deri.setText("");
        editText_prodottodescrS_deri.setText("");
        editText_prodottoC_deri.setText("");
        editText_prodottodescrC_deri.setText("");
        
        editText_titoloalcoltotS_deri.setText("");
        editText_titoloalcoleffS_deri.setText("");
        editText_percigpS_deri.setText("");
        
        editText_titoloalcoltotC_deri.setText("");
        editText_titoloalcoleffC_deri.setText("");
        editText_percigpC_deri.setText("");
        
        dtp_data_deri.setValue(LocalDate.now());
        
        lista_cmbx_idoneita_deri.clear();
        lista_table_lottoS_deri.clear();
        lista_table_vascaS_deri.clear();
        lista_table_lottoC_deri.clear();
        lista_table_vascaC_deri.clear();
        // Selecting "" before replacing the items clears any visible choice left from the previous
        // operation.
        cmbx_idoneita_deri.getSelectionModel().select("");
        cmbx_idoneita_deri.setItems(lista_cmbx_idoneita_deri);
        table_operazioni.getSelectionModel().clearSelection();

        // false means the next save is treated as a new record, not an edit.
        flag_modifica = false;
        
        editText_numprot_deri.setText("");
        editText_entecert_deri.setText("");
        dtp_dataido_deri.setValue(null);
        txtArea_note_deri.setText("");
        editText_numdocgiust_deri.setText("");
        dtp_datadocgiust_deri.setValue(null);
       
        tenorezuccheroDERI();      
        cmbx_tenorezuccheroC_deri.setItems(lista_tenorezucchero);
        cmbx_tenorezuccheroS_deri.setItems(lista_tenorezucchero);
        
        // The list is static and shared, so it is emptied before the utility refills it to avoid
        // duplicate entries; the returned list then replaces the field.
        lista_esoneroderoga.clear();
       
        lista_esoneroderoga=FXMLDocumentController.util.EsoneroDerogaComboBox(lista_esoneroderoga);
        cmbx_esoneroderoga_deri.setItems(lista_esoneroderoga);
        // Clearing the old protocol number lets the next save treat the protocol as new.
        num_prot_vecchio="";
     
        // -1 marks that no table row is selected; the field starts at 0 before the first reset.
        idRowSelected=-1;
        
    }

    int idRowSelected = 0;

    /**
     * Deletes operation id_delete after a typed confirmation: removes linked external documents,
     * then deletes the row and, if it had been sent to SIAN, re-inserts a placeholder. Each
     * failure shows an alert and returns.
     */
    public void elimina(int id_delete) throws JSONException, IOException, FileNotFoundException, URISyntaxException
    {    
        // These fields are reset first so values from an earlier deletion can never drive the
        // placeholder insert.
        id_sian_deri = 0;
        cod_oper_de = "";

        List<String> tipoSQL=new ArrayList<>();
        List<String> strSQL=new ArrayList<>();
        List<Integer> lenghtBidimensionalArray=new ArrayList<>();
        List<Boolean> lastID=new ArrayList<>();
        String str="";
        String data_select="";
        String[][] tipo_ins=null;
        String[][] valore=null;
        String strJson="";
        String data_oper="";
         
        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        Optional<String> resultim = dialogim.showAndWait();
        
        // Deletion proceeds only when the typed text is exactly PROCEDI after trimming; cancel, an
        // empty dialog or any other text leaves everything untouched.
        if (resultim.isPresent() && (resultim.get().trim().equals("PROCEDI"))) 
        {

            ArrayList arraym1=new ArrayList();
            ArrayList arraym2=new ArrayList();

            
            // The lists are rebuilt again at line 122; only the second set is used.
            strSQL=new ArrayList<>();
            tipoSQL=new ArrayList<>();
            lastID=new ArrayList<>();
            
            strSQL=new ArrayList<>();
            tipoSQL=new ArrayList<>();
            lastID=new ArrayList<>();
            lastID.add(false);
            

            // Linked accounting documents are removed before the local rows, so a failure here
            // aborts before anything in c_operazioni changes.
            strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx " + " WHERE id_oper=" + id_delete);
           
            tipoSQL.add("select");
            
            strJson=FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null); 
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
           
            if(data_select.contains("#ERR:"))
            {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }
           
            // An empty result means the operation has no linked documents and the external delete
            // is skipped.
            if(!data_select.equals("[]"))
            {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
           
                int []mx_num=new int[arrayJson.length()];
                String []mx_data=new String[arrayJson.length()];
                String []mx_cod_cli=new String[arrayJson.length()];
                String []mx_sigla=new String[arrayJson.length()];

                int []mx_ser=new int[arrayJson.length()];
                int []mx_mag=new int[arrayJson.length()];
                
               
                for (int i = 0; i < arrayJson.length(); i++) 
                {
                    // Any row with a missing or mistyped field aborts the whole deletion before
                    // any document is removed.
                    try 
                    {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        mx_sigla[i]=rec.getString("mx_doc_sigla");
                        
                        // Dashes are stripped so a date like 2023-05-14 is passed as 20230514.
                        mx_data[i]=rec.getString("mx_doc_data").replace("-", "");
                        mx_mag[i]=rec.getInt("mx_doc_magazzino");
                        mx_num[i]=rec.getInt("mx_doc_num");
                        mx_ser[i]=rec.getInt("mx_doc_ser");
                        mx_cod_cli[i]=rec.getString("mx_doc_clifor");
                    } 
                    catch (JSONException ex) 
                    {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        return;
                    }
                } 
                
               
                String err=FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla, mx_ser,  mx_num,  mx_data,  mx_cod_cli);

                // A document already absent counts as success, so a repeated deletion still
                // reaches the local delete; any other outcome only warns and does not stop the
                // local delete.
                if(!err.contains("#OK:") && !err.toUpperCase().contains("DOCUMENTO NON TROVATO"))
                {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING, "ATTENZIONE", "",err);
                }
            }
            
            
            strSQL=new ArrayList<>();
            tipoSQL=new ArrayList<>();
            lastID=new ArrayList<>();
            lastID.add(false);
            // If several rows match, the values of the last one win; with no row, id_sian_deri
            // stays 0 and no placeholder is re-inserted.
            strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id=" + id_delete);
            tipoSQL.add("select");
            strJson=FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null); 
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
           
           
            if(data_select.contains("#ERR:"))
            {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            
            for (int i = 0; i < arrayJson.length(); i++) 
            {
                try 
                {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    id_sian_deri = rec.getInt("invio_sian_id");
                    cod_oper_de = rec.getString("cod_oper");
                    data_oper=rec.getString("data_oper");

                } 
                catch (JSONException ex) 
                {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }
            }
            
            // id_mov_ is read here but not used by the statements that follow.
            int id_mov_=0;
            strSQL=new ArrayList<>();
            tipoSQL=new ArrayList<>();
            lastID=new ArrayList<>();
            lastID.add(false);
            strSQL.add("SELECT id FROM c_movimenti WHERE id_oper=" + id_delete);
            tipoSQL.add("select");
            strJson=FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null); 
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
           
           
            if(data_select.contains("#ERR:"))
            {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }
            JSONArray arrayJson_1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            
            for (int i = 0; i < arrayJson_1.length(); i++) 
            {
                try 
                {
                    JSONObject rec = arrayJson_1.getJSONObject(i);
                    id_mov_ = rec.getInt("id");

                } 
                catch (JSONException ex) 
                {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }
            }
            
            strSQL=new ArrayList<>();
            tipoSQL=new ArrayList<>();
            lastID=new ArrayList<>();
            lenghtBidimensionalArray=new ArrayList<>();
            
            int iterator=0;
           
            // The arrays hold one row per statement: row 0 for the DELETE, row 1 for the optional
            // INSERT. Statements with a SIAN id need 3 rows and others 2, so one row is always
            // left unused; 14 columns match the INSERT placeholders.
            if(id_sian_deri>0){
                tipo_ins=new String[3][14];
                valore=new String[3][14];
                }
            else{
                tipo_ins=new String[2][14];
                valore=new String[2][14];
                }

            lastID.add(false);
            strSQL.add("DELETE FROM c_operazioni WHERE id="+id_delete);
            tipoSQL.add("delete");
            
            // A DELETE takes no bound parameters, so its declared length is 0 and its row holds
            // only empty strings; lenghtBidimensionalArray, strSQL, tipoSQL and lastID must stay
            // index-aligned with tipo_ins and valore.
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0]="";
            valore[iterator][0]="";
            iterator++;


        // an operation already sent to SIAN is re-inserted as an empty record of type "C" keeping its SIAN id
        if(id_sian_deri>0){
                      
            // Re-inserting a placeholder row keeps the SIAN id, operation code and date on record
            // after the real row is deleted; document fields are blanked or zeroed and tipo_oper
            // is "C".
            strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            tipoSQL.add("insert");
            lenghtBidimensionalArray.add(14);
            lastID.add(false);
            tipo_ins[iterator][0]="string";
            tipo_ins[iterator][1]="string";
            tipo_ins[iterator][2]="string";
            tipo_ins[iterator][3]="date";
            tipo_ins[iterator][4]="string";
            tipo_ins[iterator][5]="int";
            tipo_ins[iterator][6]="int";
            tipo_ins[iterator][7]="int";
            tipo_ins[iterator][8]="string";
            tipo_ins[iterator][9]="int";
            tipo_ins[iterator][10]="string";
            tipo_ins[iterator][11]="string";
            tipo_ins[iterator][12]="string";
            tipo_ins[iterator][13]="int";

            
            
            valore[iterator][0]=FXMLDocumentController.GLOBAL_AZIENDA;
            valore[iterator][1]=FXMLDocumentController.GLOBAL_SOTTOAZZ;
            valore[iterator][2]=cod_oper_de;
            valore[iterator][3]=data_oper;
            valore[iterator][4]="";
            valore[iterator][5]="0";
            valore[iterator][6]="0";
            valore[iterator][7]="0";
            valore[iterator][8]="";
            valore[iterator][9]="0";
            valore[iterator][10]=FXMLDocumentController.GLOBAL_ICQRF;
            valore[iterator][11]=FXMLDocumentController.GLOBAL_CODCOMM;
            valore[iterator][12]="C";
            valore[iterator][13]=""+id_sian_deri;
            iterator++;
                
            }
                
           
            // The DELETE and the optional INSERT go in one request, so both run or fail together
            // as the server decides for the "ON" mode; the reads above use "OFF".
            strJson=FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray); 
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
           
          
            if(data_select.contains("#ERR:"))
            {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }
               
            // The list is refreshed before resetting so the form clears against the updated table.
            refreshLista();
            resetta();
        
            check_idSian_deri.setVisible(false);
            label_Sian_deri.setVisible(false);
            // The SIAN check box text doubles as the stored SIAN id; "0" means none.
            check_idSian_deri.setText("0");
            check_idSian_deri.setSelected(false);
            editText_prodottoC_deri.setEditable(true);
            editText_prodottoS_deri.setEditable(true);
            invisibleVBoxDeri();
            FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
            
        }
       
    }
    
    
 
    @FXML
    public TextArea txtArea_note_deri;

     @FXML
    public ComboBox cmbx_idoneita_deri;

    @FXML
    public CheckBox check_idSian_deri;
    
    @FXML
    public Label label_Sian_deri;
 
    @FXML
    public TextField editText_prodottoS_deri;

    @FXML
    public TextField editText_prodottodescrS_deri;

    @FXML
    public TextField editText_prodottoC_deri;

    @FXML
    public TextField editText_prodottodescrC_deri;
    
    
    @FXML
    public DatePicker dtp_data_deri;

    @FXML
    public TextField editText_entecert_deri;
    
    @FXML
    public TextField editText_numprot_deri;

    @FXML
    public DatePicker dtp_dataido_deri;
    
    @FXML
    public DatePicker dtp_datadocgiust_deri;
    
        @FXML
    public TextField editText_numdocgiust_deri;
    
    @FXML
    public TextField editText_titoloalcoltotS_deri;
    
    @FXML
    public TextField editText_titoloalcoleffS_deri;
    
    @FXML
    public TextField editText_percigpS_deri;
    
    @FXML
    public TextField editText_titoloalcoltotC_deri;

    @FXML
    public TextField editText_titoloalcoleffC_deri;
    
    @FXML
    public TextField editText_percigpC_deri;

    @FXML
    public TableView<ColumnTableOperazioniCantina> table_operazioni;
   
    @FXML
    public ComboBox cmbx_tenorezuccheroC_deri;
    
    @FXML
    public ComboBox cmbx_tenorezuccheroS_deri;
    
    @FXML
    public ComboBox cmbx_esoneroderoga_deri;
    

    public ObservableList<ColumnTablePoolCompletaImbottigliato> lista_table_lottoS_deri = FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolCompletaImbottigliato> lista_table_lottoC_deri = FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolSimple> lista_table_vascaS_deri = FXCollections.observableArrayList();
    public ObservableList<ColumnTablePoolSimple> lista_table_vascaC_deri = FXCollections.observableArrayList();
    public ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();
    /**
     * Static lists are shared by every instance of this controller.
     */
    public static ObservableList<CodiceDescrizione> lista_esoneroderoga = FXCollections.observableArrayList();
    public static ObservableList<IdoneitaImbSfuso> lista_cmbx_idoneita_deri = FXCollections.observableArrayList();
    
   
    public boolean flag_modifica = false;
    String num_prot_vecchio = "";
    int id_sian_deri = 0;
    String cod_oper_de = "";
    
    
}
