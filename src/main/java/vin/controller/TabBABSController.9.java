package vin.controller;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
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

public class TabBABSController implements Initializable {
    @FXML public Label label_Sian;
    @FXML public CheckBox check_idSian;
    @FXML public TextField editText_prodotto3;
    @FXML public TextField editText_prodottodescrizione3;

    public boolean elimina (int id_delete) throws IOException, JSONException, FileNotFoundException, URISyntaxException{ // Elimina Movimento
        int id_sian_deri = 0;
        String cod_oper_de = "";
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;
        String strJson = "";
        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        Optional<String> resultim = dialogim.showAndWait();
        if (resultim.isPresent() && resultim.get().trim().equals("PROCEDI"))
        {
            List<String> doc_sigla = new ArrayList<>();

            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();

            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx  WHERE id_oper="+id_delete);
            tipoSQL.add("select");
            strJson = FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL, strSQL,null,null,lastID,null);

            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);

            if (data_select.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
                return false;
            }

            if (!data_select.equals("[]")) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

                int[] mx_num=new int[arrayJson.length()];
                String[] mx_data=new String[arrayJson.length()];
                String[] mx_cod_cli=new String[arrayJson.length()];
                String[] mx_sigla=new String[arrayJson.length()];
                int[] mx_ser=new int[arrayJson.length()];
                int[] mx_mag=new int[arrayJson.length()];
                for (int i = 0; i<arrayJson.length();i++)
                {
                    JSONObject rec=arrayJson.getJSONObject(i);

                    mx_sigla[i]=rec.getString("mx_doc_sigla");
                    mx_data[i]=rec.getString("mx_doc_data").replace("-","");
                    mx_mag[i]=rec.getInt("mx_doc_magazzino");
                    mx_num[i]=rec.getInt("mx_doc_num");
                    mx_ser[i]=rec.getInt("mx_doc_ser");
                    mx_cod_cli[i]=rec.getString("mx_doc_clifor");
                }

                String err = FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla, mx_ser, mx_num, mx_data,mx_cod_cli);

                if (!err.contains("#OK:") && !err.toUpperCase().contains("DOCUMENTO NON TROVATO"))
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING,"ATTENZIONE","",err);

            }
            String data_oper = "";
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id="+id_delete);
            tipoSQL.add("select");
            strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL, strSQL,null,null,lastID,null);

            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);

            if (data_select.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
                return false;
            }

            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);


            for (int i = 0; i<arrayJson.length();i++)
            {
                JSONObject rec=arrayJson.getJSONObject(i);
                id_sian_deri= rec.getInt("invio_sian_id");
                cod_oper_de = rec.getString("cod_oper");
                data_oper = rec.getString("data_oper");

            }
            int id_mov_ = 0;
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            strSQL.add("SELECT id FROM c_movimenti WHERE id_oper="+id_delete);
            tipoSQL.add("select");
            strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL, strSQL,null,null,lastID,null);

            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);

            if (data_select.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
                return false;
            }

            JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

            for (int i = 0; i<arrayJson1.length();i++)
            {
                JSONObject rec=arrayJson1.getJSONObject(i);
                id_mov_= rec.getInt("id");

            }

            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lenghtBidimensionalArray = new ArrayList<>();

            //iteratore per determinare le posizioni degli array di inserimento
            int iterator = 0;
            if(id_sian_deri>0){
                tipo_ins = new String[2][14];
                valore = new String[2][14];
            }else {
                tipo_ins = new String[1][14];
                valore = new String[1][14];
            }


            lastID.add(false);
            strSQL.add("DELETE FROM c_operazioni WHERE id="+id_delete);
            tipoSQL.add("delete");

            lenghtBidimensionalArray.add(0);

            tipo_ins[iterator][0] = "";

            valore[iterator][0] = "";
            iterator++;
            // operazione gia' inviata al SIAN: si reinserisce un'operazione di cancellazione
            if(id_sian_deri>0){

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
                valore[iterator][13] = id_sian_deri+"";
                iterator++;
            }
            strJson = FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL, strSQL,tipo_ins,valore,lastID,lenghtBidimensionalArray);

            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);

            if (data_select.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
                return false;
            }
            resetta();
            check_idSian.setVisible(false);
            label_Sian.setVisible(false);
            check_idSian.setText("0");
            check_idSian.setSelected(false);
            FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
        }
        return false;
    }

    // ricerca prodotto alla digitazione del primo carattere
    private void _lambda$initialize$8(ObservableValue observable, String oldValue, String newValue) {
        try {
            if (!newValue.equals("") && newValue.length() == 1) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                Stage stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Prodotto");
                stage.setScene(new Scene((Pane) loader.load()));
                SearchProdottoPool controller = (SearchProdottoPool) loader.getController();
                String rt = "";
                controller.setSearch("",
                        " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=113) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=134)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=133)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=132)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=131)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=114)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=115)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=123)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=124)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=125)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=126)) ",
                        rt);
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);
                stage.showAndWait();
                String codice = controller.getCodice();
                String descr = controller.getDesString();
                controller.getAttoCert();
                controller.getStatoFisico();
                controller.getAnno();
                controller.getCapacita();
                controller.getID();
                if (!codice.equals("")) {
                    editText_prodotto3.setText(codice);
                    editText_prodotto3.setEditable(false);
                    editText_prodottodescrizione3.setText(descr);
                } else {
                    editText_prodotto3.setText("");
                    editText_prodotto3.setEditable(true);
                    editText_prodottodescrizione3.setText("");
                }
                stage.close();
            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    // gli errori di controllo della cella vengono ignorati
    private void _lambda$initialize$7(TableColumn.CellEditEvent t) {
        try {
            caricoControlloL(t);
        } catch (Exception e) {}
    }

    private static void _lambda$initialize$6(TableColumn.CellEditEvent t) {
        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow()))
                .setColumn_invio((Boolean) t.getNewValue());
    }

    private void _lambda$initialize$5(TableColumn.CellEditEvent t) {
        try {
            scaricoControlloL(t);
        } catch (Exception e) {}
    }

    private void _lambda$initialize$4(TableColumn.CellEditEvent t) {
        try {
            scaricoControlloKg(t);
        } catch (Exception e) {}
    }

    private static void _lambda$initialize$3(TableColumn.CellEditEvent t) {
        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow()))
                .setColumn_invio((Boolean) t.getNewValue());
    }

    private void _lambda$initialize$2(TableColumn.CellEditEvent t) {
        try {
            scaricoControlloL(t);
        } catch (Exception e) {}
    }

    private void _lambda$initialize$1(TableColumn.CellEditEvent t) {
        try {
            scaricoControlloKg(t);
        } catch (Exception e) {}
    }

    private static void _lambda$initialize$0(TableColumn.CellEditEvent t) {
        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow()))
                .setColumn_invio((Boolean) t.getNewValue());
    }

}
