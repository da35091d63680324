package vin.controller;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.CertificazioneComboBox;

public class TabAPRTController implements Initializable {

    ObservableList<CertificazioneComboBox> items = FXCollections.observableArrayList();

    @FXML
    public Label label_Sian;
    @FXML
    public CheckBox check_idSian;

    @FXML
    public TextField editText_prodotto1;
    @FXML
    public TextField editText_prodottodescr1;
    @FXML
    public TextField editText_prodotto2;
    @FXML
    public TextField editText_prodottodescr2;
    @FXML
    public TextField editText_prodotto3;
    @FXML
    public TextField editText_prodottodescr3;

    @FXML
    private ComboBox<CertificazioneComboBox> cmbx_certificazione1;

    boolean GESTIONE_VASCHE=false;

    public boolean elimina (int id_delete) {
        int id_sian_deri=0; String cod_oper_de="";
        List<String> tipoSQL = new ArrayList<String>();
        List<String> strSQL = new ArrayList<String>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
        List<Boolean> lastID = new ArrayList<Boolean>();
        String text=""; String data_oper="";
        String data_select="";
        String[][] tipo_ins=null;
        String[][] valore=null;
        String strJson="";
        TextInputDialog dialogim=new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        Optional<String> resultim = dialogim.showAndWait();
        if (resultim.isPresent()){
            if (resultim.get().trim().trim().equals("PROCEDI")){
                try {
                    strSQL = new ArrayList<String>();
                    tipoSQL = new ArrayList<String>();
                    lastID = new ArrayList<Boolean>();
                    strSQL = new ArrayList<String>(); tipoSQL = new ArrayList<String>();
                    lastID = new ArrayList<Boolean>();
                    lastID.add(false);
                    strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx "+
                            " WHERE id_oper="+id_delete);
                    tipoSQL.add("select");
                    strJson=FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
                    data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" +strJson);
                    if(!data_select.contains("#ERR:")){ //se non ritorna un errore
                        if(!data_select.equals("[]")){
                            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);// converti la stringa data_select in un jsonArray
                            int[] mx_num = new int[arrayJson.length()];
                            String[] mx_data = new String[arrayJson.length()];
                            String[] mx_cod_cli = new String[arrayJson.length()];
                            String[] mx_sigla = new String[arrayJson.length()];
                            int[] mx_ser = new int[arrayJson.length()];
                            int[] mx_mag = new int[arrayJson.length()];
                            for (int i = 0; i < arrayJson.length(); i++) {
                                try {
                                    JSONObject rec = (JSONObject) arrayJson.getJSONObject(i); //prendi un oggetto json per volta
                                    mx_sigla[i]=rec.getString("mx_doc_sigla"); mx_data[i]=rec.getString("mx_doc_data").replace("-","");
                                    mx_mag[i]=rec.getInt("mx_doc_magazzino"); mx_num[i]=rec.getInt("mx_doc_num");
                                    mx_ser[i]=rec.getInt("mx_doc_ser"); mx_cod_cli[i]=rec.getString("mx_doc_clifor");
                                }catch (JSONException ex){
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                    return false;
                                }
                            }

                            String err=FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla,mx_ser,mx_num,mx_data,mx_cod_cli);
                            if(err.contains("#OK:") || err.toUpperCase().contains("DOCUMENTO NON TROVATO")){

                            }else{
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING, "ATTENZIONE", "", err);
                            }
                        }
                        strSQL = new ArrayList<String>(); tipoSQL = new ArrayList<String>();
                        lastID = new ArrayList<Boolean>();
                        lastID.add(false);
                        strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni"+
                                " WHERE id="+id_delete);
                        tipoSQL.add("select");
                        strJson=FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                        data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" +strJson);
                        if(!data_select.contains("#ERR:")){ //se non ritorna un errore
                            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);// converti la stringa data_select in un jsonArray
                            for (int i = 0; i < arrayJson.length(); i++) {
                                try {
                                    JSONObject rec = (JSONObject) arrayJson.getJSONObject(i); //prendi un oggetto json per volta
                                    id_sian_deri=rec.getInt("invio_sian_id");
                                    cod_oper_de=rec.getString("cod_oper");
                                    data_oper=rec.getString("data_oper");
                                }catch (JSONException ex){
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                    return false;
                                }
                            }

                            int id_mov_=0;
                            strSQL = new ArrayList<String>(); tipoSQL = new ArrayList<String>();
                            lastID = new ArrayList<Boolean>();
                            lastID.add(false);
                            strSQL.add("SELECT id FROM c_movimenti"+
                                    " WHERE id_oper="+id_delete);
                            tipoSQL.add("select");
                            strJson=FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                            data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" +strJson);
                            if (!data_select.contains("#ERR:")) { //se non ritorna un errore
                                JSONArray arrayJson1= FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);// converti la stringa data_select in un jsonArray
                                for (int k = 0; k < arrayJson1.length(); k++) {
                                    try {
                                        JSONObject rec = (JSONObject) arrayJson1.getJSONObject(k); //prendi un oggetto json per volta
                                        id_mov_ = rec.getInt("id");
                                    }catch (JSONException ex){
                                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                        return false;
                                    }
                                }
                                strSQL = new ArrayList<String>(); tipoSQL = new ArrayList<String>();
                                lastID = new ArrayList<Boolean>(); lenghtBidimensionalArray = new ArrayList<Integer>();
                                int iterator=0;
                                if(id_sian_deri>0){ tipo_ins=new String[2][14]; valore=new String[2][14];}
                                else{tipo_ins=new String[1][14]; valore=new String[1][14];}


                                lastID.add(false); strSQL.add("DELETE FROM c_operazioni WHERE id="+id_delete); tipoSQL.add("delete"); lenghtBidimensionalArray.add(0); tipo_ins[iterator][0]=""; valore[iterator][0]="";
                                iterator=iterator+1;

                                lastID.add(false);
                                if(id_sian_deri>0){
                                    strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id)" +
                                            " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                                    tipoSQL.add("insert");
                                    lenghtBidimensionalArray.add(14);
                                    lastID.add(false);
                                    tipo_ins[iterator][0]="string"; tipo_ins[iterator][1]="string"; tipo_ins[iterator][2]="string";
                                    tipo_ins[iterator][3]="date"; tipo_ins[iterator][4]="string"; tipo_ins[iterator][5]="int";tipo_ins[iterator][6]="int";
                                    tipo_ins[iterator][7]="int";tipo_ins[iterator][8]="string"; tipo_ins[iterator][9]="int";
                                    tipo_ins[iterator][10]="string";tipo_ins[iterator][11]="string";tipo_ins[iterator][12]="string";tipo_ins[iterator][13]="int";
                                    valore[iterator][0]=FXMLDocumentController.GLOBAL_AZIENDA;valore[iterator][1]=FXMLDocumentController.GLOBAL_SOTTOAZZ;valore[iterator][2]=cod_oper_de;
                                    valore[iterator][3]=data_oper;valore[iterator][4]=""; valore[iterator][5]="0"; valore[iterator][6]="0"; valore[iterator][7]="0";
                                    valore[iterator][8]=""; valore[iterator][9]="0"; valore[iterator][10]=FXMLDocumentController.GLOBAL_ICQRF;
                                    valore[iterator][11]=FXMLDocumentController.GLOBAL_CODCOMM;valore[iterator][12]="C";valore[iterator][13]=""+id_sian_deri;
                                    iterator=iterator+1;
                                }
                                strJson=FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                                data_select= FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" +strJson);
                                if (!data_select.contains("#ERR:")) { //se non ritorna un errore
                                    resetta();
                                    check_idSian.setVisible(false); label_Sian.setVisible(false);
                                    check_idSian.setText("0"); check_idSian.setSelected(false);
                                    FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
                                    return false;
                                }else{
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","", data_select);
                                    return false;
                                }
                            }else{
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","", data_select);
                                return false;
                            }
                        }else{
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","", data_select);
                            return false;
                        }
                    }else{
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","", data_select);
                        return false;
                    }

                }catch (Exception ex){
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.getMessage());
                    return false;
                }
            }
        }
        return false;
    }

    private void searchProdotto3(ObservableValue observable, String oldValue, String newValue) {
        try {
            if(!newValue.equals("")) {
                if (newValue.length() == 1) {
                    editText_prodotto3.getText().trim();

                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    Stage stage = new Stage(); stage.setMaximized(false); stage.setTitle("Prodotto");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchProdottoPool controller = loader.<SearchProdottoPool>getController();
                    controller.setSearch(newValue," AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=13) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)>=21 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=31))","");
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();
                    String codice=controller.getCodice();
                    String descr=controller.getDesString();
                    controller.getAttoCert();
                    controller.getAnno();
                    controller.getCapacita();
                    controller.getID();
                    if(!codice.equals("")){
                        editText_prodottodescr3.setText(descr);
                        editText_prodotto3.setText(codice);
                        editText_prodotto3.setEditable(false);

                    }else{
                        editText_prodottodescr3.setText("");
                        editText_prodotto3.setText("");
                        editText_prodotto3.setEditable(true);
                    }
                    stage.close();

                }
            }
        }catch (Exception ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
        }
    }

    private void searchProdotto2(ObservableValue observable, String oldValue, String newValue) {
        try {
            if(!newValue.equals("")) {
                if (newValue.length() == 1) {
                    editText_prodotto2.getText().trim();

                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    Stage stage = new Stage(); stage.setMaximized(false); stage.setTitle("Prodotto");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchProdottoPool controller = loader.<SearchProdottoPool>getController();
                    controller.setSearch(newValue," AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=101) )","");
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();
                    String codice=controller.getCodice();
                    String descr=controller.getDesString();
                    controller.getAttoCert();
                    controller.getStatoFisico();
                    controller.getAnno();
                    controller.getCapacita();
                    controller.getID();

                    if(!codice.equals("")){
                        editText_prodotto2.setText(codice);
                        editText_prodotto2.setEditable(false);
                        editText_prodottodescr2.setText(descr);

                    }else{
                        editText_prodotto2.setText("");
                        editText_prodotto2.setEditable(true);
                        editText_prodottodescr2.setText("");
                    }
                    stage.close();

                }
            }
        }catch (Exception ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
        }
    }

    private void searchProdotto1(ObservableValue observable, String oldValue, String newValue) {
        try {
            if(!newValue.equals("")) {
                if (newValue.length() == 1) {
                    editText_prodotto1.getText().trim();

                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    Stage stage = new Stage(); stage.setMaximized(false); stage.setTitle("Prodotto");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchProdottoPool controller = loader.<SearchProdottoPool>getController();
                    if(GESTIONE_VASCHE)controller.setSearch(newValue," AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=13) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)>=21 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=31))",">0");
                    else controller.setSearch(newValue," AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=13) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)>=21 AND CAST(a.sian_cat_prodotto AS UNSIGNED)<=31))","");
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();
                    String codice=controller.getCodice();
                    String descr=controller.getDesString();
                    String atto_cert=controller.getAttoCert();
                    controller.getAnno();
                    controller.getCapacita();
                    controller.getID();

                    if(!codice.equals("")){
                        editText_prodottodescr1.setText(descr);
                        editText_prodotto1.setText(codice);
                        editText_prodotto1.setEditable(false);
                        if(atto_cert.equals("2")){
                            riempiComboBoxCertificazione(codice);
                        }else{
                            items.clear();
                            cmbx_certificazione1.setItems(items);
                        }
                    }else{
                        editText_prodottodescr1.setText("");
                        editText_prodotto1.setText("");
                        editText_prodotto1.setEditable(true);
                    }
                    stage.close();

                }
            }
        }catch (Exception ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
        }
    }

}
