/*
 * Shows the current year's objective rows for the global company and sub-company in a table, and
 * lets the user add or delete them. Every database operation is a SQL string wrapped by
 * makeStringJsonDB and sent as a "dbInteraction#@" request through the shared server call.
 * initialize binds the columns and hands the table the observable list before the first load, so
 * later loads refill that same list in place. Adding opens a modal window and reloads once it
 * closes. Deleting asks for confirmation in a dialog on the stack pane, deletes by id and reloads;
 * any reply containing "#ERR:" is shown in an error alert.
 */
package vin.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.ColumnTabellaObbiettivi;

public class ConfTabellaObbiettiviController implements Initializable {

    /**
     * Backing list of the table, bound once in initialize; refreshLista clears and refills this
     * same instance, so assigning a new list here would leave the table showing stale rows.
     */
    public ObservableList<ColumnTabellaObbiettivi> lista = FXCollections.observableArrayList();

    @FXML
    private TableView<ColumnTabellaObbiettivi> table;
    @FXML
    private TableColumn<ColumnTabellaObbiettivi, Integer> column_id;
    @FXML
    private TableColumn<ColumnTabellaObbiettivi, String> column_categoria;
    @FXML
    private TableColumn<ColumnTabellaObbiettivi, String> column_anno;
    @FXML
    private TableColumn<ColumnTabellaObbiettivi, String> column_kgceppo;
    @FXML
    private TableColumn<ColumnTabellaObbiettivi, String> column_grado;
    @FXML
    private TableColumn<ColumnTabellaObbiettivi, String> column_percpiu;
    @FXML
    private TableColumn<ColumnTabellaObbiettivi, String> column_percmeno;
    @FXML
    private TableColumn<ColumnTabellaObbiettivi, String> column_supperc;
    @FXML
    private TableColumn<ColumnTabellaObbiettivi, String> column_prezzo;
    @FXML
    private TableColumn<ColumnTabellaObbiettivi, String> column_obbiettivo;
    @FXML
    private StackPane stack;

    @FXML
    void btnAggiungi(ActionEvent event) throws IOException, FileNotFoundException, URISyntaxException, JSONException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/FinestraObbiettivo.fxml"));
        Stage stage = new Stage();
        stage.setMaximized(false);
        stage.setTitle("OBBIETTIVO");
        stage.setScene(new Scene(loader.load()));

        // Modality and style must be set before the stage is first shown, which is why these calls
        // sit before showAndWait.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initStyle(StageStyle.UNDECORATED);
        stage.setResizable(false);
        // showAndWait blocks until the modal window closes, so the refresh on the next line
        // already sees any row that window saved.
        stage.showAndWait();
        refreshLista();
    }

    /**
     * Builds one-element parallel lists (query type, SQL text, a false lastID flag and a 0 length
     * entry) that makeStringJsonDB reads position by position, sends them and turns each returned
     * JSON record into a table row.
     */
    private void refreshLista() throws JSONException {
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();

        List<Boolean> lastID = new ArrayList<>();
        String data_select = "";
        lastID.add(false);

        // Taken from the local calendar, so only rows whose anno equals the current calendar year
        // are loaded; rows of past years never appear here.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        String str = "SELECT id,obbiettivo,categoria,anno,kgceppo,gradomin,percpiu,percmeno,supperc,prezzo FROM conf_t_obbiettivi WHERE anno=" + year + " " + "AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' ";
                
         strSQL.add(str);
         
         tipoSQL.add("select");
         lenghtBidimensionalArray.add(0);

         String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, lenghtBidimensionalArray);

         data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

        // The list is cleared only after a successful reply, so on a server error the previously
        // loaded rows stay visible beside the alert.
        if (!data_select.contains("#ERR:")) {
            lista.clear();
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    // Numeric fields become display strings by concatenation, e.g. a kgceppo of 12
                    // read with getDouble shows as "12.0"; gradomin is stored in the property that
                    // the grado column is bound to.
                    lista.add(new ColumnTabellaObbiettivi(rec.getInt("id"), rec.getString("obbiettivo"), rec.getString("categoria"), rec.getInt("anno") + "", rec.getDouble("kgceppo") + "", rec.getDouble("gradomin") + "", rec.getDouble("percpiu") + "", rec.getDouble("percmeno") + "", rec.getDouble("supperc") + "", rec.getDouble("prezzo") + ""));
                } catch (Exception ex) {
                    // The catch is per record, so a row with a missing key or non-numeric value
                    // raises its own alert and is skipped while the remaining rows still load.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                }
            }
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }

    }

    @FXML
    void btnElimina(ActionEvent event) {
        // With no selected row the handler does nothing, not even a message.
        ColumnTabellaObbiettivi obj = table.getSelectionModel().getSelectedItem();
        if (obj != null) {
            JFXDialogLayout dialogLayout = new JFXDialogLayout();
            dialogLayout.setHeading(new Text(""));
            dialogLayout.setBody(new Text("Confermi eliminazione obbiettivo " + obj.getColumn_obbiettivo() + " ?"));
            JFXDialog dialog = new JFXDialog(stack, dialogLayout, JFXDialog.DialogTransition.CENTER);
            // Semi-transparent background colour for the confirmation dialog, set as an inline
            // style.
            dialog.setStyle("-fx-background-color: rgba(221,75,57,0.7);");

            JFXButton btn = new JFXButton("OK");
            JFXButton btn2 = new JFXButton("ANNULLA");

            btn.setStyle("-fx-font-weight: bold;");
            btn2.setStyle("-fx-font-weight: bold;");

            btn.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    try {
                        // Delete, reload and close run in this order; the reload runs even when
                        // the delete reply was an error, and if it throws a JSONException the
                        // dialog stays open and the error is only logged.
                        elimina(obj.getColumn_id());
                        refreshLista();
                        dialog.close();
                    } catch (JSONException ex) {
                        Logger.getLogger(ConfTabellaObbiettiviController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });

            btn2.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    dialog.close();
                }
            });

            // The hand cursor is set on the OK button only; ANNULLA keeps the default cursor.
            btn.setOnMouseEntered(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    ((Node) event.getSource()).setCursor(Cursor.HAND);
                }
            });

            btn.setOnMouseExited(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    ((Node) event.getSource()).setCursor(Cursor.DEFAULT);
                }
            });

            dialogLayout.setActions(btn, btn2);
            dialog.setDialogContainer(stack);
            dialog.show();
        }
    }

    /**
     * Sends a single DELETE for the given id; unlike the select it passes null for the length
     * list, and success is reported with a toast rather than by reloading, which the caller does.
     */
    private void elimina(int id) throws JSONException {
        List<String> strSQL = new ArrayList<>();
        List<String> tipoSQL = new ArrayList<>();

        List<Boolean> lastID = new ArrayList<>();
        List<String> array_values = new ArrayList<>();
        int iterator = 0;
        lastID.add(false);
        strSQL.add("DELETE FROM conf_t_obbiettivi WHERE id=" + id);
        tipoSQL.add("delete");
        iterator = iterator + 1;

        String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);

        String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

        // Any reply without the "#ERR:" marker counts as success, including one that deleted no
        // row.
        if (!data_select.contains("#ERR:")) {
            FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }

    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            // Each string names a property of ColumnTabellaObbiettivi that PropertyValueFactory
            // resolves through a matching property or getter method, e.g. "column_anno" through
            // getColumn_anno; a misspelled name gives empty cells, not an exception.
            column_anno.setCellValueFactory(
                    new PropertyValueFactory<ColumnTabellaObbiettivi, String>("column_anno"));
            column_id.setCellValueFactory(
                    new PropertyValueFactory<ColumnTabellaObbiettivi, Integer>("column_id"));
            column_categoria.setCellValueFactory(
                    new PropertyValueFactory<ColumnTabellaObbiettivi, String>("column_categoria"));
            column_grado.setCellValueFactory(
                    new PropertyValueFactory<ColumnTabellaObbiettivi, String>("column_gradomin"));
            column_kgceppo.setCellValueFactory(
                    new PropertyValueFactory<ColumnTabellaObbiettivi, String>("column_kgceppo"));
            column_obbiettivo.setCellValueFactory(
                    new PropertyValueFactory<ColumnTabellaObbiettivi, String>("column_obbiettivo"));
            column_percmeno.setCellValueFactory(
                    new PropertyValueFactory<ColumnTabellaObbiettivi, String>("column_percmeno"));
            column_percpiu.setCellValueFactory(
                    new PropertyValueFactory<ColumnTabellaObbiettivi, String>("column_percpiu"));
            column_prezzo.setCellValueFactory(
                    new PropertyValueFactory<ColumnTabellaObbiettivi, String>("column_prezzo"));
            column_supperc.setCellValueFactory(
                    new PropertyValueFactory<ColumnTabellaObbiettivi, String>("column_supperc"));
            // Items are attached before the first load so the rows added by refreshLista show up
            // without a second setItems call.
            table.setItems(lista);
            refreshLista();
        } catch (JSONException ex) {
            Logger.getLogger(ConfTabellaObbiettiviController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
