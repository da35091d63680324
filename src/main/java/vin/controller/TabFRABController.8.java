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

public class TabFRABController implements Initializable {
    @FXML
    public Label label_Sian;
    @FXML
    public CheckBox check_idSian;
    @FXML
    public TextField editText_prodotto3;
    @FXML
    public TextField editText_prodottodescr3;

    /**
     * Deletes operation id_delete after a typed "PROCEDI" confirmation: first the external
     * documents, then reads the operation data, then in one batch deletes the row and, when it was
     * linked to a SIAN send, re-creates a derived operation. It returns false on every path,
     * success included, so callers cannot use the result to tell outcomes apart.
     */
    public boolean elimina(int id_delete) {
        int id_sian_deri=0;
        String cod_oper_de="";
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
        if (resultim.isPresent()) {
            // Only the exact word PROCEDI goes on, with surrounding spaces ignored and case kept;
            // cancel or any other text skips the whole method without any message.
            if (resultim.get().trim().trim().equals("PROCEDI")) {
                try {
                    List<String> tipo_cal=new ArrayList<String>();
                    List<String> val_cal=new ArrayList<String>();
                    strSQL=new ArrayList<>();
                    tipoSQL=new ArrayList<>();
                    lastID=new ArrayList<>();
                    strSQL=new ArrayList<>();
                    tipoSQL=new ArrayList<>();
                    lastID=new ArrayList<>();
                    //1. ELIMINO IL MOVIMENTO IN MEXAL
                    lastID.add(false);
                    // id_delete is joined straight into the SQL text, so it must be a real
                    // operation id taken from the app and never text typed by the user.
                    strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor" +
                            " FROM c_movimenti_mx " +
                            " WHERE id_oper="+id_delete);
                    tipoSQL.add("select");
                    // This read is sent with "ON" while the later reads use "OFF"; the flag is
                    // passed through as it stands.
                    strJson = FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL,strSQL,null,null,lastID,null);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                    if (!data_select.contains("#ERR:")) {
                        // An empty result means no external documents are linked, so the external
                        // delete is skipped and the local delete still goes ahead.
                        if(!data_select.equals("[]")) {
                            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                            int mx_num[] = new int[arrayJson.length()];
                            String mx_data[] = new String[arrayJson.length()];
                            String mx_cod_cli[] = new String[arrayJson.length()];
                            String mx_sigla[] = new String[arrayJson.length()];
                            int mx_ser[] = new int[arrayJson.length()];
                            int mx_mag[] = new int[arrayJson.length()];
                            for (int i = 0; i < arrayJson.length(); i++) {
                                try {
                                    JSONObject rec = arrayJson.getJSONObject(i);
                                    mx_sigla[i] = rec.getString("mx_doc_sigla");
                                    // Dashes are removed from the date, so "2023-05-10" becomes
                                    // "20230510" before being passed to deleteDocMexal.
                                    mx_data[i] = rec.getString("mx_doc_data").replace("-", "");
                                    mx_mag[i] = rec.getInt("mx_doc_magazzino");
                                    mx_num[i] = rec.getInt("mx_doc_num");
                                    mx_ser[i] = rec.getInt("mx_doc_ser");
                                    mx_cod_cli[i] = rec.getString("mx_doc_clifor");
                                } catch (JSONException ex) {
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                    // One bad record stops the whole delete before anything has
                                    // been removed, locally or externally.
                                    return false;
                                }
                            }
                            String err = FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla, mx_ser, mx_num, mx_data, mx_cod_cli);
                            // A "not found" reply counts as success, so a document already gone
                            // does not block the local delete; any other failure only warns, and
                            // the local delete goes on anyway.
                            if (!err.contains("#OK:") && !err.toUpperCase().contains("DOCUMENTO NON TROVATO")) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING, "ATTENZIONE", "", err);
                            }
                        }
                    }else{
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                        return false;
                    }
                    //2. LEGGO I DATI DELL'OPERAZIONE
                    strSQL=new ArrayList<>();
                    tipoSQL=new ArrayList<>();
                    lastID=new ArrayList<>();
                    lastID.add(false);
                    strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id="+id_delete);
                    tipoSQL.add("select");
                    strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                    if (!data_select.contains("#ERR:")) {
                        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                        // When several rows come back, the last one wins; when none come back,
                        // id_sian_deri stays 0 and no derived operation is created.
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                id_sian_deri=rec.getInt("invio_sian_id");
                                cod_oper_de=rec.getString("cod_oper");
                                data_oper=rec.getString("data_oper");
                            } catch (final JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                return false;
                            }
                        }
                    }else{
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                        return false;
                    }
                    //3. LEGGO IL MOVIMENTO DELL'OPERAZIONE
                    int id_mov_=0;
                    strSQL=new ArrayList<>();
                    tipoSQL=new ArrayList<>();
                    lastID=new ArrayList<>();
                    lastID.add(false);
                    strSQL.add("SELECT id FROM c_movimenti WHERE id_oper="+id_delete);
                    tipoSQL.add("select");
                    strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                    if (!data_select.contains("#ERR:")) {
                        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                id_mov_ = rec.getInt("id");
                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                return false;
                            }
                        }
                    }else{
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                        return false;
                    }
                    //ESECUZIONE MULTI QUERY
                    strSQL=new ArrayList<>();
                    tipoSQL=new ArrayList<>();
                    lastID=new ArrayList<>();
                    lenghtBidimensionalArray=new ArrayList<>();

                    int iterator=0;
                    //DIMENSIONO GLI ARRAY asseconda di quante query si devono eseguire
                    if(id_sian_deri>0) {
                        tipo_ins = new String[2][14];
                        valore = new String[2][14];
                    }else{
                        tipo_ins = new String[1][14];
                        valore = new String[1][14];
                    }
                    //CANCELLAZIONE DA TABELLA c_operazioni
                    lastID.add(false);
                    strSQL.add("DELETE FROM c_operazioni WHERE id="+id_delete);
                    tipoSQL.add("delete");
                    // A length of 0 marks the DELETE as having no bound parameters; its row only
                    // holds empty placeholders so the rows stay lined up with the statements.
                    lenghtBidimensionalArray.add(0);
                    tipo_ins[iterator][0] = "";
                    valore[iterator][0] = "";
                    iterator++;
                    // This second lastID entry is added on every path, while a third is added only
                    // with the INSERT. As a result lastID always has one more entry than strSQL: 2
                    // against 1, or 3 against 2.
                    lastID.add(false);
                    // The derived operation keeps the code and date of the deleted one, but its
                    // external document fields are reset to blank or 0, and it stays tied to the
                    // same SIAN send.
                    if(id_sian_deri>0) {
                        //CREO OPERAZIONE DERIVATA
                        strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id)" +
                                " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                        tipoSQL.add("insert");
                        lenghtBidimensionalArray.add(14);
                        lastID.add(false);
                        // These type tags match the column order of the INSERT one for one, so a
                        // change to the column list must also change both arrays at the same
                        // index.
                        tipo_ins[iterator][0] = "string";
                        tipo_ins[iterator][1] = "string";
                        tipo_ins[iterator][2] = "string";
                        tipo_ins[iterator][3] = "date";
                        tipo_ins[iterator][4] = "string";
                        tipo_ins[iterator][5] = "int";
                        tipo_ins[iterator][6] = "int";
                        tipo_ins[iterator][7] = "int";
                        tipo_ins[iterator][8] = "string";
                        tipo_ins[iterator][9] = "int";
                        tipo_ins[iterator][10] = "string";
                        tipo_ins[iterator][11] = "string";
                        tipo_ins[iterator][12] = "string";
                        tipo_ins[iterator][13] = "int";
                        valore[iterator][0] = FXMLDocumentController.GLOBAL_AZIENDA;
                        valore[iterator][1] = FXMLDocumentController.GLOBAL_SOTTOAZZ;
                        valore[iterator][2] = cod_oper_de;
                        valore[iterator][3] = data_oper;
                        valore[iterator][4] = "";
                        valore[iterator][5] = "0";
                        valore[iterator][6] = "0";
                        valore[iterator][7] = "0";
                        valore[iterator][8] = "";
                        valore[iterator][9] = "0";
                        valore[iterator][10] = FXMLDocumentController.GLOBAL_ICQRF;
                        valore[iterator][11] = FXMLDocumentController.GLOBAL_CODCOMM;
                        // Type "C" marks the row created here as a derived operation.
                        valore[iterator][12] = "C";
                        valore[iterator][13] = id_sian_deri+"";
                        iterator++;
                    }
                    // The DELETE and the INSERT are sent together in a single request, with the
                    // flag set to "ON".
                    strJson = FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL,strSQL,tipo_ins,valore,lastID,lenghtBidimensionalArray);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                    if (!data_select.contains("#ERR:")) {
                        // The form is cleared and the SIAN controls are hidden only when the batch
                        // reply holds no "#ERR:". On error the data on screen is kept.
                        resetta();
                        check_idSian.setVisible(false);
                        label_Sian.setVisible(false);
                        check_idSian.setText("0");
                        check_idSian.setSelected(false);
                        FXMLDocumentController.toast.startToast("Operazione completata.","SUCCESSO","SUCCESSO");
                    }else{
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",data_select);
                    }
                }catch(Exception ex){
                    // Exceptions from the dialog flow, the network calls or JSON parsing all end
                    // up here as one error alert.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Opens the product search when the field goes from empty to one character. Later keystrokes
     * do nothing, so the search runs once per fresh entry.
     */
    private void onEditTextProdotto3Changed(ObservableValue observable, String oldValue, String newValue) {
        final FXMLLoader loader;
        Stage stage;
        SearchProdottoPool controller;
        try {
            if (!newValue.equals("")) {
                if (newValue.length() == 1) {
                    String prodotto_scan_ = "";
                    prodotto_scan_ = editText_prodotto3.getText().trim();
                    loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Prodotto");
                    // The cast expects the root of SearchProdottoPool.fxml to be a Pane; any other
                    // root type throws, and the error is shown by the catch below.
                    Scene scene = new Scene((Pane) loader.load());
                    stage.setScene(scene);
                    controller = (SearchProdottoPool) loader.<SearchProdottoPool>getController();
                    // The search is limited by a fixed filter on physical state 1 and product
                    // category 28. The filter text is sent as it stands, so changing it changes
                    // which products can be picked.
                    controller.setSearch(newValue," AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ( (CAST(a.sian_cat_prodotto AS UNSIGNED)=28) )","");
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    // This waits until the modal search window closes, so the reads after it see
                    // the final selection.
                    stage.showAndWait();
                    String codice = "";
                    String descr = "";
                    codice = controller.getCodice();
                    descr = controller.getDesString();
                    // These getters are called but their results are not stored.
                    controller.getAttoCert();
                    controller.getStatoFisico();
                    controller.getAnno();
                    controller.getCapacita();
                    controller.getID();
                    // When a product is picked, the field is locked to stop retyping from opening
                    // the search again. Closing with no pick clears the field and unlocks it.
                    // Clearing the field sets the value back to empty, which does not start a new
                    // search.
                    if (!codice.equals("")) {
                        editText_prodotto3.setText(codice);
                        editText_prodotto3.setEditable(false);
                        editText_prodottodescr3.setText(descr);
                    } else {
                        editText_prodotto3.setText("");
                        editText_prodotto3.setEditable(true);
                        editText_prodottodescr3.setText("");
                    }
                    stage.close();
                }
            }
        }catch(Exception ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.toString());
        }

    }
}
