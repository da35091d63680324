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

public class TabARMCController implements Initializable {

    @FXML
    private Label label_Sian;
    @FXML
    private CheckBox check_idSian;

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

    boolean GESTIONE_VASCHE = false;
    
    /**
     * Deletes operation id_delete after the user types PROCEDI: first removes its linked documents
     * on the remote accounting side, then deletes the c_operazioni row and, when it carries a SIAN
     * send id, inserts a cancellation row. Every path returns false, including success, so callers
     * cannot tell outcome from the return value; success is signalled only by the toast and the
     * form reset.
     */
    public boolean elimina(int id_delete) {
        int id_sian_deri = 0;
        String cod_oper_de = "";

        List<String> tipoSQL = new ArrayList<String>();
        List<String> strSQL = new ArrayList<String>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();

        String text = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;

        String strJson = "";

        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        Optional<String> resultim = dialogim.showAndWait();

        // Only the exact word PROCEDI, ignoring surrounding spaces, proceeds; a cancelled dialog
        // gives an empty Optional and falls to the else branch returning false.
        if (resultim.isPresent() && resultim.get().trim().trim().equals("PROCEDI")) {

            try {

                ArrayList<String> array1 = new ArrayList<String>();

                ArrayList<String> array2 = new ArrayList<String>();

                strSQL = new ArrayList<String>();
                tipoSQL = new ArrayList<String>();
                lastID = new ArrayList<Boolean>();

                strSQL = new ArrayList<String>();
                tipoSQL = new ArrayList<String>();
                lastID = new ArrayList<Boolean>();

                lastID.add(false);
                strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx "
                        + " WHERE id_oper="
                        + id_delete);
                tipoSQL.add("select");
                // The first argument is "ON" here and for the final write batch but "OFF" for the
                // two lookups in between; keep the same flag per call if these requests are
                // reordered or merged.
                strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (!data_select.contains("#ERR:")) {
                    // An empty result means no accounting documents are linked, so the remote
                    // delete is skipped and the local delete still goes ahead.
                    if (!data_select.equals("[]")) {
                        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                        // The six arrays are parallel: index i of each describes the same document
                        // row, and deleteDocMexal receives them in that order.
                        int[] mx_num = new int[arrayJson.length()];
                        String[] mx_data = new String[arrayJson.length()];
                        String[] mx_cod_cli = new String[arrayJson.length()];
                        String[] mx_sigla = new String[arrayJson.length()];
                        int[] mx_ser = new int[arrayJson.length()];
                        int[] mx_mag = new int[arrayJson.length()];
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                mx_sigla[i] = rec.getString("mx_doc_sigla");
                                // Dashes are stripped so a date like 2023-05-14 is sent as
                                // 20230514.
                                mx_data[i] = rec.getString("mx_doc_data").replace("-", "");
                                mx_mag[i] = rec.getInt("mx_doc_magazzino");
                                mx_num[i] = rec.getInt("mx_doc_num");
                                mx_ser[i] = rec.getInt("mx_doc_ser");
                                mx_cod_cli[i] = rec.getString("mx_doc_clifor");
                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                return false;
                            }
                        }  // end for i

                        String err = FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla, mx_ser, mx_num, mx_data, mx_cod_cli);
                        // A document already missing on the remote side counts as done; any other
                        // non-OK reply is only shown as a warning and local deletion continues
                        // anyway.
                        if (!err.contains("#OK:") && !err.toUpperCase().contains("DOCUMENTO NON TROVATO")) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING, "ATTENZIONE", "", err);
                        }
                    }  // end if !=0

                    String data_oper = "";

                    strSQL = new ArrayList<String>();
                    tipoSQL = new ArrayList<String>();
                    lastID = new ArrayList<Boolean>();
                    // no lastID  !!
                    lastID.add(false);
                    strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id=" + id_delete);
                    tipoSQL.add("select");
                    strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                    if (!data_select.contains("#ERR:")) {
                        JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

                        // If more than one row came back, the values of the last row win; with no
                        // rows, id_sian_deri stays 0 and cod_oper_de and data_oper stay empty, so
                        // no cancellation row is inserted.
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {

                                JSONObject rec = arrayJson.getJSONObject(i);
                                id_sian_deri = rec.getInt("invio_sian_id");
                                cod_oper_de = rec.getString("cod_oper");  // VALORE DA MANDARE PER EVENTUALE OPERAZIONE DERIVATA
                                data_oper = rec.getString("data_oper");
                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                return false;
                            }
                        }

                        // id_mov_ is filled from c_movimenti but not used afterwards in this
                        // method; the lookup still acts as a gate, since an error reply aborts
                        // before anything is deleted.
                        int id_mov_ = 0;

                        strSQL = new ArrayList<String>();
                        tipoSQL = new ArrayList<String>();
                        lastID = new ArrayList<Boolean>();
                        // no lastID  !!
                        lastID.add(false);
                        strSQL.add("SELECT id FROM c_movimenti WHERE id_oper=" + id_delete);
                        tipoSQL.add("select");
                        strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                        if (!data_select.contains("#ERR:")) {
                            JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                            for (int i = 0; i < arrayJson1.length(); i++) {
                                try {
                                    JSONObject rec = arrayJson1.getJSONObject(i);
                                    id_mov_ = rec.getInt("id");

                                } catch (JSONException ex) {
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                    return false;
                                }
                            }

                            int iterator = 0;

                            strSQL = new ArrayList<String>();
                            tipoSQL = new ArrayList<String>();
                            lastID = new ArrayList<Boolean>();
                            lenghtBidimensionalArray = new ArrayList<Integer>();

                            // Row count of tipo_ins and valore must match the number of statements
                            // in the batch: 2 when a cancellation insert follows the delete,
                            // otherwise 1. Width 14 matches the placeholder count of the insert.
                            if (id_sian_deri > 0) {
                                tipo_ins = new String[2][14];  // 14 SAREBBE NUM CAMPI MASSIMO
                                valore = new String[2][14];
                            } else {
                                // solo cancellazione
                                tipo_ins = new String[1][14];
                                valore = new String[1][14];
                            }

                            // Each statement in the batch needs one entry in strSQL, tipoSQL,
                            // lastID and lenghtBidimensionalArray, in the same order, plus one row
                            // in tipo_ins and valore indexed by iterator.
                            lastID.add(false);
                            strSQL.add("DELETE FROM c_operazioni WHERE id="
                                    + id_delete);
                            tipoSQL.add("delete");
                            // A length of 0 tells the builder the delete has no bound parameters;
                            // cell 0 is still set so the row is not all null.
                            lenghtBidimensionalArray.add(0);
                            tipo_ins[iterator][0] = "";
                            valore[iterator][0] = "";
                            iterator++;

                            // This lastID entry belongs to the delete statement.
                            lastID.add(false);
                            if (id_sian_deri > 0) {
                                // The cancellation row reuses cod_oper and data_oper of the
                                // deleted operation, zeroes the document fields, marks tipo_oper
                                // as "C" and carries the original invio_sian_id so the
                                // cancellation can be linked to what was already sent.
                                strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id)"
                                        + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                                tipoSQL.add("insert");
                                lenghtBidimensionalArray.add(14);
                                // A second lastID entry is added for the insert only; without an
                                // insert the list stays at two entries against one statement.
                                lastID.add(false);
                                // Types go in the same position as the columns in the INSERT list;
                                // changing one list without the other misaligns the bound values.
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

                                valore[iterator][2] = cod_oper_de;  // VALORE DA MANDARE PER EVENTUALE OPERAZIONE DERIVATA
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

                            // Delete and optional insert are sent together in one request so both
                            // are applied as one batch.
                            strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
                            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                            if (!data_select.contains("#ERR:")) {
                                // On success the form is cleared and the SIAN checkbox hidden and
                                // reset to 0, so a later save does not reuse the deleted
                                // operation's SIAN id.
                                resetta();
                                check_idSian.setVisible(false);
                                label_Sian.setVisible(false);
                                check_idSian.setText("0");
                                check_idSian.setSelected(false);

                                FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
                                return false;
                            } else {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                                return false;
                            }

                        } else {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                            return false;
                        }

                    } else {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                        return false;
                    }

                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    return false;
                }
            } catch (Exception ex) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
                return false;
            }
        } else {
            // password errata (o cancel)       
            return false;
        }
    }

    /**
     * Listener for the third product field. Opening the search only when the text reaches exactly
     * one character means the first keystroke opens the popup, and the text set back afterwards
     * (empty or a full code) does not reopen it.
     */
    private void handleProdotto3Input(ObservableValue observable, String oldValue, String newValue) {

        try {

            if (!newValue.equals("")) {
                if (newValue.length() == 1) {
                    String idSearch = editText_prodotto3.getText().trim();
                    FXMLLoader loader;
                    loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Prodotto");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchProdottoPool controller = loader.getController();
                    // Restricts the search to sian_cod_stato_fisico 1 and the listed
                    // sian_cat_prodotto values. Unlike the first field, this filter ignores
                    // GESTIONE_VASCHE and always passes an empty third argument.
                    controller.setSearch(newValue, " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=1) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=23))",
                            "");
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    // Blocks until the modal popup closes, so the getters below read what the user
                    // picked.
                    stage.showAndWait();

                    String codice = controller.getCodice();
                    String descr = controller.getDesString();
                    String attoCert = controller.getAttoCert();
                    String anno = controller.getAnno();
                    String capacita = controller.getCapacita();
                    String ID = controller.getID();
                    // An empty code means nothing was chosen; the field is cleared and left
                    // editable so typing can start a new search. A chosen code locks the field so
                    // it is not changed by hand.
                    if (!codice.equals("")) {
                        editText_prodottodescr3.setText(descr);
                        editText_prodotto3.setText(codice);
                        editText_prodotto3.setEditable(false);
                    } else {
                        editText_prodottodescr3.setText("");
                        editText_prodotto3.setText("");
                        editText_prodotto3.setEditable(true);
                    }

                    stage.close();
                }
            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Listener for the second product field; same one-character trigger as the other product
     * fields.
     */
    private void handleProdotto2Input(ObservableValue observable, String oldValue, String newValue) {

        try {

            if (!newValue.equals("")) {
                if (newValue.length() == 1) {
                    String idSearch = editText_prodotto2.getText().trim();
                    FXMLLoader loader;
                    loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Prodotto");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchProdottoPool controller = loader.getController();
                    // When GESTIONE_VASCHE is set, ">0" is passed as the third search argument;
                    // the category filter is the same in both branches.
                    if (GESTIONE_VASCHE) {
                        controller.setSearch(newValue, " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=9) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=102) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=11) )",
                                ">0");
                    } else {
                        controller.setSearch(newValue, " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=9) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=102) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=11) )",
                                "");
                    }
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();

                    String codice = controller.getCodice();
                    String descr = controller.getDesString();
                    String attoCert = controller.getAttoCert();
                    String stato_fisico = controller.getStatoFisico();
                    String anno = controller.getAnno();
                    String capacita = controller.getCapacita();
                    String ID = controller.getID();
                    // Code and description are set together so the field pair always refers to the
                    // same product, or both are empty.
                    if (!codice.equals("")) {
                        editText_prodotto2.setText(codice);
                        editText_prodotto2.setEditable(false);

                        editText_prodottodescr2.setText(descr);
                    } else {
                        editText_prodotto2.setText("");
                        editText_prodotto2.setEditable(true);
                        editText_prodottodescr2.setText("");
                    }

                    stage.close();
                }
            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Listener for the first product field; same one-character trigger as the others.
     */
    private void handleProdotto1Input(ObservableValue observable, String oldValue, String newValue) {

        try {

            if (!newValue.equals("")) {
                if (newValue.length() == 1) {
                    String idSearch = editText_prodotto1.getText().trim();
                    FXMLLoader loader;
                    loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Prodotto");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchProdottoPool controller = loader.getController();
                    // Both branches list the same categories in a different order, so only the
                    // third argument differs, ">0" when GESTIONE_VASCHE is set.
                    if (GESTIONE_VASCHE) {
                        controller.setSearch(newValue, " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=1) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=23))",
                                ">0");
                    } else {
                        controller.setSearch(newValue, " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=1) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=23))",
                                "");
                    }
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();

                    String codice = controller.getCodice();
                    String descr = controller.getDesString();
                    String attoCert = controller.getAttoCert();
                    String anno = controller.getAnno();
                    String capacita = controller.getCapacita();
                    String ID = controller.getID();
                    if (!codice.equals("")) {
                        editText_prodottodescr1.setText(descr);
                        editText_prodotto1.setText(codice);
                        editText_prodotto1.setEditable(false);
                    } else {
                        editText_prodottodescr1.setText("");
                        editText_prodotto1.setText("");
                        editText_prodotto1.setEditable(true);
                    }

                    stage.close();
                }
            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

}
