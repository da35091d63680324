package vin.controller;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.ColumnTableTipoVinoAna;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;

public class AnagProdottiController implements Initializable {

    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();
    static ToastFXMessages toast = new ToastFXMessages();
    Utility util;
    String data_select = "";
    List<String> strSQL;
    List<String> tipoSQL;
    List<Boolean> lastID;
    String strJson = "";
    boolean flag_modifica = false;

    @FXML
    TableView<ColumnTableTipoVinoAna> table_tipo_vino_ana;

    private boolean checkIFMov(String codice_prodotto) throws JSONException {
        boolean ret = false;
        tipoSQL = new ArrayList<>();
        strSQL = new ArrayList<>();
        lastID = new ArrayList<>();
        lastID.add(false);

        tipoSQL.add("select");
        // single quotes are doubled so the product code cannot break out of the SQL literal
        strSQL.add("SELECT COUNT(cod_tipo_vino) AS movimenti FROM c_movimenti WHERE cod_tipo_vino='" + String.valueOf(codice_prodotto).replace("'", "''") + "' AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");

        String str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        if (!data_select.contains("#ERR:")) {

            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            int mov = 0;
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    mov = rec.getInt("movimenti");

                } catch (JSONException ex) {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                }
            }
            if (mov > 0) {
                ret = true;
            }

        }

        return ret;
    }

    @FXML
    private void btnDeleteTipoVinoAna(ActionEvent event) throws IOException {

        int id_remove = table_tipo_vino_ana.getSelectionModel().getSelectedIndex();
        ColumnTableTipoVinoAna obs = table_tipo_vino_ana.getSelectionModel().getSelectedItem();
        if (id_remove != -1) {

            try {
                int count = 0;
                tipoSQL = new ArrayList<>();
                strSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);

                tipoSQL.add("select");
                // single quotes are doubled so the product code cannot break out of the SQL literal
                strSQL.add("SELECT COUNT(id) AS count FROM c_movimenti WHERE cod_tipo_vino='" + String.valueOf(obs.getColumn_codice()).replace("'", "''") + "' AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");

                strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (!data_select.contains("#ERR:")) {

                    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);

                    for (int i = 0; i < arrayJson.length(); i++) {

                        JSONObject rec = arrayJson.getJSONObject(i);
                        count = rec.getInt("count");
                    }
                    if (count <= 0) {

                        TextInputDialog dialog = new TextInputDialog("");
                        dialog.setTitle("SICUREZZA");
                        dialog.setHeaderText("Confermare cancellazione prodotto.\nConfermi la cancellazione del Prodotto ?");
                        dialog.setContentText("Password (PROCEDI):");

                        // Traditional way to get the response value.
                        Optional<String> result = dialog.showAndWait();

                        if (result.isPresent() && result.get().trim().equals("PROCEDI")) {

                            ColumnTableTipoVinoAna lst = table_tipo_vino_ana.getSelectionModel().getSelectedItem();

                            tipoSQL = new ArrayList<>();
                            strSQL = new ArrayList<>();
                            lastID = new ArrayList<>();
                            lastID.add(false);

                            tipoSQL.add("delete");
                            strSQL.add("DELETE FROM gen_tipo_vino_ana WHERE id=" + lst.getColumn_id() + " AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
                            strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);

                            data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                            if (!data_select.contains("#ERR:")) {
                                toast.startToast("Operazione completata.", "SUCCESSO", "Prodotto");
                                refreshLista();
                                clearCampi();
                            } else {
                                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                            }
                            clearCampi();
                            flag_modifica = false;
                        }

                    } else {
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Prodotto già movimentato ,impossibile cancellare. ");
                    }
                } else {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                }
            } catch (JSONException ex) {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());

            }

        }

    }

}
