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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.ColumnTablePoolCompleta;

public class TabDOLCController  implements Initializable {
    @FXML
    public Label label_Sian;
    @FXML
    public CheckBox check_idSian;
    @FXML
    public TextField editText_prodotto1;
    @FXML
    public TextField editText_prodottodescrizione1;
    @FXML
    public TextField editText_prodotto3;
    @FXML
    public TextField editText_prodottodescrizione3;

    boolean GESTIONE_VASCHE=false; //se attivabile gestisce il movimento su vasche


    public boolean elimina(int id_delete){
        int id_sian_deri=0;
        String data_oper = "";
        String cod_oper_de="";
        List<String> tipoSQL = new ArrayList();
        List<String> strSQL = new ArrayList();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<Boolean>();
        String testo="",data_select="";
        String[][] tipo_ins=null;
        String[][] valore=null;
        String strJson="";
        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        // Traditional way to get the response value.
        Optional<String> resultim = dialogim.showAndWait();
        if (resultim.isPresent() && resultim.get().trim().trim().equals("PROCEDI")) {
            //ok
        }
        else { //password errata o comunque azzerato o annullato
            return false;
        }

        try {

            //cancella anche il movimento
            //prima leggo il movimento fatto
            List<String> arraySQL = new ArrayList();
            List<String> arrayJSON = new ArrayList();
            strSQL = new ArrayList();
            tipoSQL = new ArrayList();
            lastID = new ArrayList<Boolean>();
            strSQL = new ArrayList();
            tipoSQL = new ArrayList();
            lastID = new ArrayList<Boolean>();
            lastID.add(false);
            strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx  WHERE id_oper="+id_delete);
            tipoSQL.add("select");
            strJson=FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL,strSQL,null,null,lastID,null);
            data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
            if (!data_select.contains("#ERR:")) { //null se niente significa nessun risultato
                if(!data_select.equals("[]")){
                    JSONArray arrayJson= FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    int mx_num[]=new int[arrayJson.length()];
                    String mx_data[]=new String [arrayJson.length()];
                    String mx_cod_cli[]=new String[arrayJson.length()];
                    String mx_sigla[] =new String[arrayJson.length()];
                    int mx_ser[]=new int[arrayJson.length()];
                    int mx_mag[]=new int[arrayJson.length()];

                    for (int i = 0; i < arrayJson.length(); i++){
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            mx_sigla[i] = rec.getString("mx_doc_sigla");
                            mx_data[i] = rec.getString("mx_doc_data").replace("-","");
                            mx_mag[i] = rec.getInt("mx_doc_magazzino");
                            mx_num[i] = rec.getInt("mx_doc_num");
                            mx_ser[i] = rec.getInt("mx_doc_ser");
                            mx_cod_cli[i] = rec.getString("mx_doc_clifor");
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString()); return false;
                        }
                    }

                    String err=FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla,mx_ser,mx_num,mx_data,mx_cod_cli);
                    if(err.contains("#OK:") || err.toUpperCase().contains("DOCUMENTO NON TROVATO"))
                    {   //cancella  anche sul db
                    }
                    else { //non cancella
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING, "ATTENZIONE", "", err);
                    }
                }
            }
            else{
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select); return false;
            }
            //elimina movimento
            //dati per cancellare il movimento
            strSQL = new ArrayList();
            tipoSQL = new ArrayList();
            lastID = new ArrayList<Boolean>();
            lastID.add(false);
            strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id="+id_delete);
            tipoSQL.add("select");
            strJson=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
            data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
            if (!data_select.contains("#ERR:")) { //null se niente significa nessun risultato
                JSONArray arrayJson= FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++){
                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        id_sian_deri=rec.getInt("invio_sian_id");
                        cod_oper_de=rec.getString("cod_oper");
                        data_oper = rec.getString("data_oper");
                    } catch (JSONException ex) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString()); return false;
                    }
                }
            }
            else{
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select); return false;
            }

            //cancella anche il movimento associato
            int id_mov_=0;
            strSQL = new ArrayList();
            tipoSQL = new ArrayList();
            lastID = new ArrayList<Boolean>();
            lastID.add(false);
            strSQL.add("SELECT id FROM c_movimenti WHERE id_oper="+id_delete);
            tipoSQL.add("select");
            strJson=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
            data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
            if (!data_select.contains("#ERR:")) { //null se niente significa nessun risultato
                JSONArray arrayJson= FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++){
                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        id_mov_=rec.getInt("id");
                    } catch (JSONException ex) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString()); return false;
                    }
                }
            }
            else{
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select); return false;
            }
            strSQL = new ArrayList();
            tipoSQL = new ArrayList();
            lastID = new ArrayList<Boolean>();
            lenghtBidimensionalArray =new ArrayList<>();
            int iterator=0;
            if(id_sian_deri>0){
                tipo_ins=new String[2][14];
                valore=new String[2][14];
            }
            else{
                tipo_ins=new String[1][14];
                valore =new String[1][14];}
            lastID.add(false);
            strSQL.add("DELETE FROM c_operazioni WHERE id="+id_delete);
            tipoSQL.add("delete");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;
            //movimento -
            lastID.add(false);
            if(id_sian_deri>0) { //la deriva non sempre c'è
                strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                tipoSQL.add("insert");
                lenghtBidimensionalArray.add(14);
                lastID.add(false);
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
                valore[iterator][12] = "C";
                valore[iterator][13] = "" + id_sian_deri;
                iterator++;
            }
            strJson=FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL,strSQL,tipo_ins,valore,lastID,lenghtBidimensionalArray);
            data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
            if (!data_select.contains("#ERR:")) {
                resetta(); check_idSian.setVisible(false); label_Sian.setVisible(false); check_idSian.setText("0"); check_idSian.setSelected(false);
                FXMLDocumentController.toast.startToast("Operazione completata.","SUCCESSO", "SUCCESSO");
                return false;
            }
            else{
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select); return false;
            }
        }
        catch (Exception ex)
        {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());    return false;
        }
    }

    private void onProdotto3Changed(ObservableValue observable, String oldValue, String newValue) {
        try {
            if (!newValue.equals("") && newValue.length()==1) {
                String numFatt = editText_prodotto3.getText().trim();
                //inizio import
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                final Stage stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Prodotto");
                stage.setScene(new Scene((Pane) loader.load()));
                SearchProdottoPool controller = ((SearchProdottoPool) loader.getController());
                controller.setSearch(newValue," AND a.sian_cod_stato_fisico='1' AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=21) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=28) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=29)) ","");
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);
                stage.showAndWait();
                String codice = controller.getCodice();
                String descr = controller.getDesString();
                String atto_cert = controller.getAttoCert();
                String stato_fisico = controller.getStatoFisico();
                String anno = controller.getAnno();
                float capacita = controller.getCapacita();
                int id_rif_acq = controller.getID();
                if (!codice.equals("")) {
                    editText_prodotto3.setText(codice);
                    editText_prodotto3.setEditable(false);
                    editText_prodottodescrizione3.setText(descr);
                }
                else {
                    editText_prodotto3.setText("");
                    editText_prodotto3.setEditable(true);
                    editText_prodottodescrizione3.setText("");
                }
                stage.close();
            }
        }
        catch (Exception ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }

    }

    private void onProdotto1Changed(ObservableValue observable, String oldValue, String newValue) {
        try {
            if (!newValue.equals("") && newValue.length()==1) {
                String numFatt = editText_prodotto1.getText().trim();
                //inizio import
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                final Stage stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Prodotto");
                stage.setScene(new Scene((Pane) loader.load()));
                SearchProdottoPool controller = ((SearchProdottoPool) loader.getController());
                if(GESTIONE_VASCHE)
                    controller.setSearch(newValue," AND a.sian_cod_stato_fisico='1' AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=21) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=28) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=29)) ",">0"); //ricerca per vasche
                else
                    controller.setSearch(newValue," AND a.sian_cod_stato_fisico='1' AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=21) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=28) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=29)) ","");
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);
                stage.showAndWait();
                String codice = controller.getCodice();
                String descr = controller.getDesString();
                String atto_cert = controller.getAttoCert();
                String anno = controller.getAnno();
                float capacita = controller.getCapacita();
                int id_rif_acq = controller.getID();
                if (!codice.equals("")) {
                    if(atto_cert.equals("2")){
                        riempiComboBoxCertificazione(codice); //ricerco le certificazioni possibili
                    }
                    editText_prodottodescrizione1.setText(descr);
                    editText_prodotto1.setText(codice);
                    editText_prodotto1.setEditable(false);
                }
                else {
                    editText_prodottodescrizione1.setText("");
                    editText_prodotto1.setText("");
                    editText_prodotto1.setEditable(true);
                }
                stage.close();
            }
        }
        catch (Exception ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    private void onCaricoEdit(TableColumn.CellEditEvent t) {
        try {
            caricoControlloL(t);
        }
        catch (Exception ie){}
    }

    private static void onInvioEdit3(TableColumn.CellEditEvent t) {
        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow()))
                .setColumn_invio((Boolean) t.getNewValue());
    }

    private void onScaricoEdit(TableColumn.CellEditEvent t) {
        try {
            scaricoControlloL(t);
        }
        catch (Exception ie){}
    }

    private static void onInvioEdit2(TableColumn.CellEditEvent t) {
        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow()))
                .setColumn_invio((Boolean) t.getNewValue());
    }

    private void onScaricoEdit2(TableColumn.CellEditEvent t) {
        try {
            scaricoControlloL(t);
        }
        catch (Exception ie){}
    }

    private static void onInvioEdit(TableColumn.CellEditEvent t) {
        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow()))
                .setColumn_invio((Boolean) t.getNewValue());
    }
}
