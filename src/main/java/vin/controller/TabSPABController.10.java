package vin.controller;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabSPABController implements Initializable {
    
    @FXML
    public Label            label_Sian;
    
    @FXML
    public CheckBox         check_idSian;
    
    @FXML
    public TextField        editText_prodotto2;
    
    @FXML
    public TextField        editText_prodottodescr2;
    
    @FXML
    public TextField        editText_prodotto5;
    
    @FXML
    public TextField        editText_prodottodescr5;
    
    boolean GESTIONE_VASCHE = false;
    
    public boolean elimina(int id_delete){
        // 0 stands for "no SIAN submission id"; the compensating insert below runs only when this
        // is positive.
        int id_sian_deri = 0;
        String cod_oper_de = "";
        
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_oper = "";
        String data_select = "";
        String [][] tipo_ins = null;
        String [][] valore = null;
        String strJson = "";
        
        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\n" +
                               "Confermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        Optional<String> resultim = dialogim.showAndWait();
        // Only the exact word PROCEDI, after trimming, lets the deletion run. Cancelling the
        // dialog or typing anything else skips every step and falls through to return false.
        if (resultim.isPresent() && resultim.get().trim().trim().equals("PROCEDI")) {
            try{

                    List<String> tipo_ms = new ArrayList<>();
                    List<String> val_ms = new ArrayList<>();
                    strSQL = new ArrayList<>();
                    tipoSQL = new ArrayList<>();
                    lastID = new ArrayList<>();
                                
                    strSQL = new ArrayList<>();
                    tipoSQL = new ArrayList<>();
                    lastID = new ArrayList<>();

                    //ELIMINO IL DOCUMENTO SU MEXAL
                    lastID.add(false);
                    strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx "
                             + " WHERE id_oper="+id_delete);
                    tipoSQL.add("select");
                    strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL,null, null, lastID, null);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
                    if(!data_select.contains("#ERR:")){
                        // An empty result means the operation has no linked Mexal documents. The
                        // external delete is skipped, but the local cleanup below still runs.
                        if(!data_select.equals("[]")){
                            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                            JSONObject rec;

                            // All six arrays share one index. Entry i of each describes the same
                            // document, so they must be filled and passed in step.
                            int [] mx_num = new int[arrayJson.length()];
                            String [] mx_data = new String[arrayJson.length()];
                            String [] mx_cod_cli = new String[arrayJson.length()];
                            String [] mx_sigla = new String[arrayJson.length()];
                            int [] mx_ser = new int[arrayJson.length()];
                            int [] mx_mag = new int[arrayJson.length()];
                            
                            for (int i = 0; i < arrayJson.length(); i++) {
                                try {
                                    rec = arrayJson.getJSONObject(i);
                                    mx_sigla[i] = rec.getString("mx_doc_sigla");
                                    // Dashes are stripped from the stored date, so "YYYY-MM-DD" is
                                    // sent as "YYYYMMDD".
                                    mx_data[i] = rec.getString("mx_doc_data").replace("-", "");
                                    mx_mag[i] = rec.getInt("mx_doc_magazzino");
                                    mx_num[i] = rec.getInt("mx_doc_num");
                                    mx_ser[i] = rec.getInt("mx_doc_ser");
                                    mx_cod_cli[i] = rec.getString("mx_doc_clifor");
                                } catch (JSONException ex) {
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                    // A malformed record aborts before anything has been deleted,
                                    // locally or on Mexal.
                                    return false;
                                }
                            }
                            
                            String err = FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla, mx_ser, mx_num, mx_data, mx_cod_cli);
                            // A "documento non trovato" reply counts as done, just like #OK:, so a
                            // document already removed on Mexal does not raise a warning. Any
                            // other reply only warns, and the local deletion still goes ahead.
                            if (!err.contains("#OK:") && !err.toUpperCase().contains("DOCUMENTO NON TROVATO")) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING, "ATTENZIONE", "",err);
                            }
                        }

                        strSQL = new ArrayList<>();
                        tipoSQL = new ArrayList<>();
                        lastID = new ArrayList<>();
                        lastID.add(false);
                        strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni"
                                 + " WHERE id="+id_delete);
                        tipoSQL.add("select");
                        strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL,null, null, lastID, null);
                        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
                        if(!data_select.contains("#ERR:")){
                            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                            JSONObject rec;
                            // If several rows come back, the last one wins. If none come back,
                            // id_sian_deri stays 0 and no replacement row is inserted later.
                            for (int i = 0; i < arrayJson.length(); i++) {
                                try {
                                        rec = arrayJson.getJSONObject(i);
                                        id_sian_deri = rec.getInt("invio_sian_id");
                                        cod_oper_de = rec.getString("cod_oper");
                                        data_oper = rec.getString("data_oper");
                                } catch (JSONException ex) {
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                    return false;
                                }
                            }

                            int id_mov_ = 0;
                            strSQL = new ArrayList<>();
                            tipoSQL = new ArrayList<>();
                            lastID = new ArrayList<>();
                            lastID.add(false);
                            strSQL.add("SELECT id FROM c_movimenti"
                                     + " WHERE id_oper="+id_delete);
                            tipoSQL.add("select");
                            strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL,null, null, lastID, null);
                            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
                            // Only the last id is kept. id_mov_ is not used in the batch below.
                            if(!data_select.contains("#ERR:")){
                                JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                JSONObject rec1;
                                for (int i = 0; i < arrayJson1.length(); i++) {
                                    try {
                                            rec1 = arrayJson1.getJSONObject(i);
                                            id_mov_ = rec1.getInt("id");
                                    } catch (JSONException ex) {
                                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                        return false;
                                    }
                                }

                                strSQL = new ArrayList<>();
                                tipoSQL = new ArrayList<>();
                                lastID = new ArrayList<>();
                                lenghtBidimensionalArray = new ArrayList<>();
                                int x = 0;
                                // One row per statement in the batch. Row 0 is always the DELETE,
                                // and row 1 exists only when the compensating INSERT is added, so
                                // the size must match the number of statements.
                                if (id_sian_deri > 0) {
                                    tipo_ins = new String[2][14];
                                    valore = new String[2][14];
                                } else {
                                    tipo_ins = new String[1][14];
                                    valore = new String[1][14];
                                }
                                
                                lastID.add(false);
                                strSQL.add("DELETE FROM c_operazioni"+
                                           " WHERE id="+id_delete);
                                tipoSQL.add("delete");
                                // A length of 0 tells the batch builder that the DELETE has no
                                // bound parameters. The empty strings in row 0 are only
                                // placeholders.
                                lenghtBidimensionalArray.add(0);
                                tipo_ins[x][0] = "";
                                valore[x][0] = "";
                                x++;

                                lastID.add(false);
                                // When the operation was already sent to SIAN, its row is not
                                // simply dropped. A new row with tipo_oper "C" keeps the same
                                // cod_oper, data_oper and invio_sian_id, while the document fields
                                // are zeroed or empty.
                                if (id_sian_deri > 0) {
                                    strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num," +
                                                                        "mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id) "+
                                               "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                                    tipoSQL.add("insert");
                                    lenghtBidimensionalArray.add(14);
                                    lastID.add(false);
                                    // Each type must line up with the placeholder at the same
                                    // position in the column list. For example, index 3 is
                                    // data_oper as "date" and index 13 is invio_sian_id as "int".
                                    tipo_ins[x][0] = "string"; tipo_ins[x][1] = "string"; tipo_ins[x][2] = "string"; tipo_ins[x][3] = "date"; 
                                    tipo_ins[x][4] = "string"; tipo_ins[x][5] = "int";    tipo_ins[x][6] = "int";    tipo_ins[x][7] = "int";
                                    tipo_ins[x][8] = "string"; tipo_ins[x][9] = "int";    tipo_ins[x][10] = "string"; tipo_ins[x][11] = "string";
                                    tipo_ins[x][12] = "string";tipo_ins[x][13] = "int";
                                    valore[x][0] = FXMLDocumentController.GLOBAL_AZIENDA;                    valore[x][1]= FXMLDocumentController.GLOBAL_SOTTOAZZ;  valore[x][2] = cod_oper_de;
                                    valore[x][3] = data_oper;  valore[x][4] = "";                          valore[x][5] = "0";  valore[x][6] = "0";
                                    valore[x][7] = "0"; valore[x][8] = "";                                 valore[x][9] = "0";
                                    valore[x][10] = FXMLDocumentController.GLOBAL_ICQRF;                        valore[x][11] = FXMLDocumentController.GLOBAL_CODCOMM; valore[x][12] = "C";
                                    valore[x][13] = "" + id_sian_deri;
                                    x++;
                                }

                                // The DELETE and the optional INSERT travel in one request, so
                                // both are sent together instead of in two round trips.
                                strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
                                if(!data_select.contains("#ERR:")){
                                    // The form and the SIAN controls are reset only when the batch
                                    // reports no #ERR:. On failure the screen keeps its current
                                    // values.
                                    resetta();
                                    check_idSian.setVisible(false);
                                    label_Sian.setVisible(false);
                                    check_idSian.setText("0");
                                    check_idSian.setSelected(false);
                                    FXMLDocumentController.toast.startToast("Operazione completata.","SUCCESSO","SUCCESSO");
                                }else
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                            }else
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                        }else
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    }else
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);

            }catch (Exception ex) { FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.getMessage()); }
        }
        // This value is returned on every path, including a completed deletion, so a caller cannot
        // learn the outcome from it. The toast or alert shown here is the only feedback.
        return false;
    }
    
    private void handleProdotto5Change(ObservableValue observable,String oldValue, String newValue) {
        try{
            // The search opens only when the text becomes exactly one character, normally the
            // first keystroke. Clearing the field, or the code set after a selection, does not
            // reopen it.
            if (!newValue.equals("") && newValue.length() == 1) {
                String search = editText_prodotto5.getText().trim();
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                Stage stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Prodotto");
                stage.setScene(new Scene(loader.load()));
                SearchProdottoPool controller = loader.getController();
                // The search is limited to physical state 1 and product categories 24, 25 and 26.
                // The third argument is left empty.
                controller.setSearch(newValue," AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND "+
                                              "( (CAST(a.sian_cat_prodotto AS UNSIGNED)=24) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=25) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=26) )","");
                // Application-modal, so showAndWait blocks here until the user closes the search.
                // The getters below then read the choice.
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);
                stage.showAndWait();
                String codice = controller.getCodice();
                String descr = controller.getDesString();
                String atto_cert = controller.getAttoCert();
                String stato_fisico = controller.getStatoFisico();
                String anno = controller.getAnno();
                String capacita = controller.getCapacita();
                String id = controller.getID();
                // An empty code means nothing was chosen. The field is then cleared and made
                // editable again, so the next keystroke can restart the search.
                if (!codice.equals("")){
                    editText_prodotto5.setText(codice);
                    // Locking the field after a pick stops further typing from changing the chosen
                    // code.
                    editText_prodotto5.setEditable(false);
                    editText_prodottodescr5.setText(descr);
                }else{
                    editText_prodotto5.setText("");
                    editText_prodotto5.setEditable(true);
                    editText_prodottodescr5.setText("");
                }
                // The stage has already been closed by the user at this point. Calling close again
                // just makes sure it is released.
                stage.close();
            }
        }catch(Exception ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.toString());
        }       
    }
    
    private void handleProdotto2Change(ObservableValue observable,String oldValue, String newValue) {
        try{
            // Same single-character trigger as the prodotto5 field: only the first keystroke opens
            // the search.
            if (!newValue.equals("") && newValue.length() == 1) {
                String search = editText_prodotto2.getText().trim();
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                Stage stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Prodotto");
                stage.setScene(new Scene(loader.load()));
                SearchProdottoPool controller = loader.getController();
                // With GESTIONE_VASCHE the same category 34 search also passes ">0" as the third
                // argument. The field starts false here.
                if (GESTIONE_VASCHE) {
                    controller.setSearch(newValue," "+
                                                  " AND (CAST(a.sian_cat_prodotto AS UNSIGNED)=34) ",">0");
                }else
                    controller.setSearch(newValue," "+
                                                  " AND (CAST(a.sian_cat_prodotto AS UNSIGNED)=34) ","");
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);
                stage.showAndWait();
                String codice = controller.getCodice();
                String descr = controller.getDesString();
                String atto_cert = controller.getAttoCert();
                String anno = controller.getAnno();
                String capacita = controller.getCapacita();
                String id = controller.getID();
                // Description and code are set together, or cleared together, so the two fields
                // never disagree.
                if (!codice.equals("")){
                    editText_prodottodescr2.setText(descr);
                    editText_prodotto2.setText(codice);
                    editText_prodotto2.setEditable(false);
                }else{
                    editText_prodottodescr2.setText("");
                    editText_prodotto2.setText("");
                    editText_prodotto2.setEditable(true);
                }
                stage.close();
            }
        }catch(Exception ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.toString());
        }       
    }
    
}
