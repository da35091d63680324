package vin.controller;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.ColumnTablePoolCompleta;

public class TabACETController implements Initializable {

    @FXML
    public javafx.scene.control.Label label_Sian;
    @FXML
    public javafx.scene.control.CheckBox check_idSian;
    @FXML
    public javafx.scene.control.TextField editText_prodotto2;
    @FXML
    public javafx.scene.control.TextField editText_prodottodescrizione2;
    @FXML
    public javafx.scene.control.TextField editText_prodotto3;
    @FXML
    public javafx.scene.control.TextField editText_prodottodescrizione3;
    @FXML
    public javafx.scene.control.TextField editText_prodotto4;
    @FXML
    public javafx.scene.control.TextField editText_prodottodescrizione4;

    boolean GESTIONE_VASCHE = false;

    /**
     * Deletes operation id_delete after the user types the password, first removing any linked
     * Mexal documents. It returns false on every path, including success, so callers cannot use
     * the result to detect a completed deletion. Success is shown only by the toast at the end.
     */
    public boolean elimina(int id_delete) throws IOException, JSONException, FileNotFoundException, URISyntaxException {
        int id_sian_deri = 0;
        String cod_oper_de = "";
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";
        String tipo_ins[][] = null;
        String valore[][] = null;
        String strJson = "";
        String data_oper = "";

        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        Optional<String> resultim = dialogim.showAndWait();
        if (resultim.isPresent()) {
            // Only the exact word PROCEDI, ignoring surrounding spaces, goes ahead. Cancelling the
            // dialog or typing anything else returns false with no message.
            if (resultim.get().trim().equals("PROCEDI")) {

                List<String> cod_mov = new ArrayList<>();
                List<Double> quantita_mov = new ArrayList<>();
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();

                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);
                strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx  WHERE id_oper=" + id_delete);
                tipoSQL.add("select");
                strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (data_select.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    return false;
                }
                // "[]" means no Mexal rows are linked to the operation, so the Mexal deletion is
                // skipped entirely.
                if (!data_select.equals("[]")) {
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    int mx_num[] = new int[arrayJson.length()];
                    String mx_data[] = new String[arrayJson.length()];
                    String mx_cod_cli[] = new String[arrayJson.length()];
                    String mx_sigla[] = new String[arrayJson.length()];
                    int mx_ser[] = new int[arrayJson.length()];
                    int mx_mag[] = new int[arrayJson.length()];

                    for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        mx_sigla[i] = rec.getString("mx_doc_sigla");
                        // Dashes are stripped so a yyyy-MM-dd value reaches the Mexal deletion as
                        // yyyyMMdd.
                        mx_data[i] = rec.getString("mx_doc_data").replace("-", "");
                        mx_mag[i] = rec.getInt("mx_doc_magazzino");
                        mx_num[i] = rec.getInt("mx_doc_num");
                        mx_ser[i] = rec.getInt("mx_doc_ser");
                        mx_cod_cli[i] = rec.getString("mx_doc_clifor");
                    }
                    //cancella i documenti di mexal se ci sono  
                    String err = FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla, mx_ser, mx_num, mx_data, mx_cod_cli);
                    // A Mexal failure only raises a warning and the local deletion still proceeds.
                    // A "documento non trovato" reply counts as success, so documents already gone
                    // do not block deletion.
                    if (!err.contains("#OK:") && !err.toUpperCase().contains("DOCUMENTO NON TROVATO")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING, "ATTENZIONE", "", err);
                    }
                }

                //autorizzazione Sian dell'operazione
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);
                strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id=" + id_delete);
                tipoSQL.add("select");
                strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (data_select.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    return false;
                }
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                // If several rows come back, the values of the last one win. With no row,
                // id_sian_deri stays 0 and no replacement row is inserted below.
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    id_sian_deri = rec.getInt("invio_sian_id");
                    cod_oper_de = rec.getString("cod_oper");
                    data_oper = rec.getString("data_oper");
                }

                int id_mov_ = 0;

                //movimento collegato all'operazione
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);
                strSQL.add("SELECT id FROM c_movimenti WHERE id_oper=" + id_delete);
                tipoSQL.add("select");
                strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (data_select.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    return false;
                }
                JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson1.length(); i++) {
                    JSONObject rec = arrayJson1.getJSONObject(i);
                    id_mov_ = rec.getInt("id");
                }

                //elimina operazione
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lenghtBidimensionalArray = new ArrayList<>();

                int iterator = 0;

                // The parameter arrays need one row per statement in the batch: one for the
                // DELETE, plus one for the INSERT when a Sian send id exists. The rows of
                // tipo_ins, valore, strSQL, tipoSQL, lastID and lenghtBidimensionalArray must stay
                // aligned by index.
                if (id_sian_deri > 0) {
                    tipo_ins = new String[2][14];
                    valore = new String[2][14];
                } else {
                    tipo_ins = new String[1][14];
                    valore = new String[1][14];
                }

                lastID.add(false);
                strSQL.add("DELETE FROM c_operazioni WHERE id=" + id_delete);
                tipoSQL.add("delete");
                // The DELETE takes no bound parameters, so its declared length is 0 and its row
                // holds only placeholder empty strings.
                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator++;

                if (id_sian_deri > 0) {
                    // When the operation had a Sian send id, a replacement row is written with the
                    // same cod_oper, data_oper and invio_sian_id. It has tipo_oper "C" and empty
                    // or zero Mexal document fields.
                    strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                    tipoSQL.add("insert");
                    // The value 14 must equal the number of ? placeholders and the filled columns
                    // of tipo_ins and valore for this row.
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
                // The DELETE and the optional INSERT go in one request, in that order, so the
                // replacement row is written after the original is removed.
                strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (data_select.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    return false;
                }

                // The form and the Sian controls are cleared only after the server reports no
                // error. Any earlier return leaves them unchanged.
                resetta();
                check_idSian.setVisible(false);
                label_Sian.setVisible(false);
                check_idSian.setText("0");
                check_idSian.setSelected(false);
                FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
            }
        }
        return false;
    }

    /**
     * Change listener for editText_prodotto4. The search window opens only when the field goes
     * from empty to one character, so typing further characters does not reopen it.
     */
    private void handleProdotto4Change(ObservableValue observable, String oldValue, String newValue) {
        try {
            if (!newValue.equals("")) {
                if (newValue.length() == 1) {
                    // The search window is application-modal, so showAndWait blocks until the user
                    // closes it, and the selection is read only after that.
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Prodotto");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchProdottoPool controller = loader.<SearchProdottoPool>getController();
                    String rt = "";
                    // Limits the search to the listed sian_cat_prodotto values. The CAST compares
                    // them as numbers, so stored values with leading zeros still match.
                    controller.setSearch("", " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=35) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=37)"
                            + " OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=38) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=39)"
                            + " OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=40)) ", rt);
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
                    // Setting the chosen code fires this listener again. Because the code is not
                    // one character long, no second search window opens. The field is then locked
                    // so the code cannot be edited by hand.
                    if (!codice.equals("")) {
                        editText_prodotto4.setText(codice);
                        editText_prodotto4.setEditable(false);
                        editText_prodottodescrizione4.setText(descr);
                    } else {
                        // Clearing the field also fires the listener, but the empty-value check
                        // stops it. The field becomes editable again so the next typed character
                        // reopens the search.
                        editText_prodotto4.setText("");
                        editText_prodotto4.setEditable(true);
                        editText_prodottodescrizione4.setText("");
                    }
                    stage.close();
                }
            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Same flow as handleProdotto4Change, but for editText_prodotto3, with its own category
     * filter.
     */
    private void handleProdotto3Change(ObservableValue observable, String oldValue, String newValue) {
        try {
            if (!newValue.equals("")) {
                if (newValue.length() == 1) {
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Prodotto");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchProdottoPool controller = loader.<SearchProdottoPool>getController();
                    String rt = "";
                    // When GESTIONE_VASCHE is set, the search passes ">0" as its third argument;
                    // otherwise it passes an empty string.
                    if (GESTIONE_VASCHE) {
                        rt = ">0";
                    }
                    controller.setSearch("", " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=116) OR ((CAST(a.sian_cat_prodotto AS UNSIGNED)=117))) ", rt);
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
            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Same flow as handleProdotto4Change, but for editText_prodotto2, filtered to a single
     * category.
     */
    private void handleProdotto2Change(ObservableValue observable, String oldValue, String newValue) {
        try {
            if (!newValue.equals("")) {
                if (newValue.length() == 1) {
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Prodotto");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchProdottoPool controller = loader.<SearchProdottoPool>getController();
                    String rt = "";
                    controller.setSearch("", " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=130)) ", rt);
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
                        editText_prodotto2.setText(codice);
                        editText_prodotto2.setEditable(false);
                        editText_prodottodescrizione2.setText(descr);
                    } else {
                        editText_prodotto2.setText("");
                        editText_prodotto2.setEditable(true);
                        editText_prodottodescrizione2.setText("");
                    }
                    stage.close();
                }
            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Cell-edit handler. A JSONException from the check is only logged, so the edit is not
     * reported to the user.
     */
    private void handleCaricoL(TableColumn.CellEditEvent t) {
        try {
            caricoControlloL(t);
        } catch (JSONException ex) {
            Logger.getLogger(TabARMCController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Copies the edited checkbox value into the row's item. The column's new value must be a
     * Boolean and the row item a ColumnTablePoolCompleta, or the casts throw.
     */
    private static void setColumnInvioFifth(TableColumn.CellEditEvent t) {
        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_invio((Boolean) t.getNewValue());
    }

    /**
     * Cell-edit handler that runs scaricoControlloL and logs any JSONException without showing it
     * to the user.
     */
    private void handleScaricoLFourth(TableColumn.CellEditEvent t) {
        try {
            scaricoControlloL(t);
        } catch (JSONException ex) {
            Logger.getLogger(TabARMCController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private static void setColumnInvioFourth(TableColumn.CellEditEvent t) {
        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_invio((Boolean) t.getNewValue());
    }

    private void handleScaricoLThird(TableColumn.CellEditEvent t) {
        try {
            scaricoControlloL(t);
        } catch (JSONException ex) {
            Logger.getLogger(TabARMCController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Cell-edit handler that runs scaricoControlloKg and logs any JSONException without showing it
     * to the user.
     */
    private void handleScaricoKg(TableColumn.CellEditEvent t) {
        try {
            scaricoControlloKg(t);
        } catch (JSONException ex) {
            Logger.getLogger(TabARMCController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private static void setColumnInvioFirst(TableColumn.CellEditEvent t) {
        ((ColumnTablePoolCompleta) t.getTableView().getItems().get(t.getTablePosition().getRow())).setColumn_invio((Boolean) t.getNewValue());
    }

}
