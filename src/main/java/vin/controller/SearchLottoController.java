/*
 * Shows a dialog that lists lots for a wine type and returns the one the user double-clicks. The
 * caller sets the wine type code with setCodiceTipoVino and then calls setSearch. setSearch looks
 * up the type's id, then its codice/descrizione rows, and for each code asks the server for lots,
 * filling lista with one row per lot. A text field narrows the table to rows with any cell
 * containing the typed text. A double-click copies the row into codice, descrizione and lotto and
 * closes the window, and the caller then reads those through the getters.
 */
package vin.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.ColumnTableLotto;
import vin.Class.Validazioni;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;

/**
* FXML Controller class
*/
public class SearchLottoController implements Initializable {

    /**
     * Sends every request in setSearch and returns the server reply as a string; a reply
     * containing "#ERR:" is treated as a failure.
     */
    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();
    static ToastFXMessages toast = new ToastFXMessages();
    Validazioni validaCampi = new Validazioni();
    /**
     * Created in initialize; setSearch and the event handlers use it for alerts and request
     * building, so it must exist before they run.
     */
    Utility util;
    /**
     * Holds the raw reply of the latest request; each step of setSearch overwrites it, so an error
     * alert shows the reply of the step that failed.
     */
    String data_select = "";

    /**
     * These three lists are rebuilt for each request, with one entry per statement at matching
     * indexes.
     */
    List<String> strSQL;
    List<String> tipoSQL;
    List<Boolean> lastID;

    String strJson = "";
    boolean flag_modifica = false;
    int id_damodif = 0;
    /**
     * codice, descrizione and lotto stay empty unless a row is double-clicked, so a window closed
     * any other way makes the getters return "".
     */
    String codice = "";
    String descrizione = "";
    String lotto = "";
    /**
     * Bound as the last parameter of the first query in setSearch, so it must be set before that
     * call.
     */
    String codTipovino = "";

    /**
     * Full result of the last search and the source the filter reads from; the table may show it
     * or a filtered copy.
     */
    ObservableList<ColumnTableLotto> lista = null;
    ObservableList<ColumnTableLotto> filteredData = null;

    @FXML
    TextField editTextSearch;

    @FXML
    TableView<ColumnTableLotto> table_art;
    @FXML
    TableColumn<ColumnTableLotto, String> column_codice;
    @FXML
    TableColumn<ColumnTableLotto, String> column_descrizione;
    @FXML
    TableColumn<ColumnTableLotto, String> column_lotto;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The try covers the Utility constructor, which can throw IOException.
        try {
            util = new Utility();
            lista = FXCollections.observableArrayList();
            filteredData = FXCollections.observableArrayList();
            // descrizione
            TableColumn<ColumnTableLotto, String> empIdCol = new TableColumn<>("column_descrizione");
            // The factory returns the row's own property, so the cell follows later changes to
            // that property.
            empIdCol.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ColumnTableLotto, String>, ObservableValue<String>>() {

                @Override
                public ObservableValue<String> call(TableColumn.CellDataFeatures<ColumnTableLotto, String> cellData) {
                    return cellData.getValue().getColumn_descrizione();
                }
            });
            // codice
            TableColumn<ColumnTableLotto, String> empIdCowl = new TableColumn<>("column_codice");
            empIdCowl.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ColumnTableLotto, String>, ObservableValue<String>>() {

                @Override
                public ObservableValue<String> call(TableColumn.CellDataFeatures<ColumnTableLotto, String> cellData) {
                    return cellData.getValue().getColumn_codice();
                }
            });

            TableColumn<ColumnTableLotto, String> empIdCdowl = new TableColumn<>("column_lotto");
            empIdCdowl.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ColumnTableLotto, String>, ObservableValue<String>>() {

                @Override
                public ObservableValue<String> call(TableColumn.CellDataFeatures<ColumnTableLotto, String> cellData) {
                    return cellData.getValue().getColumn_lotto();
                }
            });

            // setAll replaces any columns the table already had, leaving descrizione, codice,
            // lotto in that order; the filter walks this list, so all three are searched.
            table_art.getColumns().setAll(empIdCol, empIdCowl, empIdCdowl);

            //INIZIO NUOVO METODO PER FILTRARE
            editTextSearch.textProperty().addListener(new InvalidationListener() {
                @Override
                public void invalidated(Observable o) {
                    //if empty text filed
                    if (editTextSearch.textProperty().get().isEmpty()) {
                        // Shows lista itself again, so the table reflects later changes to it
                        // directly.
                        table_art.setItems(lista);
                        return;
                    }

                    //instantiate a new observable
                    ObservableList<ColumnTableLotto> tableItems = FXCollections.observableArrayList();
                    //get all the table columns into a tabColumn list
                    ObservableList<TableColumn<ColumnTableLotto, ?>> cols = table_art.getColumns();

                    //loop through the elements of the original data
                    for (int i = 0; i < lista.size(); i++) {
                        //loop through the existing columns
                        for (int j = 0; j < cols.size(); j++) {
                            //transform the table column into a normal column
                            TableColumn col = cols.get(j);
                            //transform the value of the normal column to string
                            String cellValue = col.getCellData(lista.get(i)).toString();
                            // Both sides are lowercased, so matching ignores case: search "ab"
                            // matches codice "AB1" because "ab1" contains "ab".
                            cellValue = cellValue.toLowerCase();
                            //if the tabledata contain the search characters we add them to the new observable
                            if (cellValue.contains(editTextSearch.textProperty().get().toLowerCase())) {
                                tableItems.add(lista.get(i));
                                // Stops at the first matching column so a row matching in several
                                // columns is added once.
                                break;
                            }
                        }
                    }
                    //finally set the table
                    table_art.setItems(tableItems);
                }
            });
            //FINE NUOVO METODO PER FILTRARE

            table_art.setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent e) {
                    // Only a primary-button press with click count 2 selects a row.
                    if (e.isPrimaryButtonDown() && e.getClickCount() == 2) {
                        int id_remove = table_art.getSelectionModel().getSelectedIndex();
                        // -1 means no row is selected, so nothing is copied and the window stays
                        // open.
                        if (id_remove != -1) {
                            try {
                                ColumnTableLotto f = table_art.getSelectionModel().getSelectedItem();
                                codice = f.getColumn_codice().getValue();
                                descrizione = f.getColumn_descrizione().getValue();
                                lotto = f.getColumn_lotto().getValue();
                                // Closing the window ends the dialog; the caller then reads the
                                // three copied values.
                                Stage stage = (Stage) table_art.getScene().getWindow();
                                stage.close();
                            } catch (Exception ex) {
                                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            }
                        }
                    }
                }
            });
            /**
             * Inizio GRAFICA
             */
            // Gestisce il tipo di temi
            Task<Void> task = new Task<Void>() {
                @Override
                public Void call() {
                    try {
                        // Controlla se c'e un layout selezionato nella tabella delle impostazioni
                        List<String> check = util.checkLayout();
                        // Index 1 of the result holds the layout name; a JSONException is
                        // swallowed, leaving the stylesheets unchanged.
                        String layout = check.get(1).toString();
                        Platform.runLater(() -> {
                            // Each branch adds the chosen theme and removes the other two so one
                            // theme stays active; a name matching no branch changes nothing.
                            if (layout.equals("Layout Default") || check.equals("")) {
                                table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeLight);
                                table_art.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
                                table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDark);
                            } else if (layout.equals("Layout Chiaro")) {
                                table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDark);
                                table_art.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
                                table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDefault);
                            } else if (layout.equals("Layout Scuro")) {
                                table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeLight);
                                table_art.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
                                table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDefault);
                            }
                        });
                    } catch (JSONException ex) {
                    }
                    return null;
                }
            };
            new Thread(task).start();
            /**
             * Fine GRAFICA
             */
        } catch (IOException ex) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    public String getCodice() {
        return codice;
    }

    public void setCodiceTipoVino(String cod) {
        codTipovino = cod;
    }

    public String getDescr() {
        return descrizione;
    }

    public String getLotto() {
        return lotto;
    }

    /**
     * Runs all requests one after another on the caller's thread and can throw JSONException when
     * a reply cannot be parsed.
     */
    public void setSearch() throws JSONException {
        tipoSQL = new ArrayList<>();
        strSQL = new ArrayList<>();
        lastID = new ArrayList<>();
        // One false entry, matching the single statement sent.
        lastID.add(false);

        // ==================================================================
        // Primo: estrai l'id del vino da gen_tipo_vino_ana dal codice (codTipovino)
        // ==================================================================
        // the values are bound parameters; the company comes first, as an empty first value sends none
        strSQL.add("SELECT id FROM gen_tipo_vino_ana "
                + "WHERE azienda=? AND sotto_az=? AND cod_committente=? AND icqrf=? AND codice=?"
        );
        tipoSQL.add("select");
        // One row of five types and one row of five values, paired by position with the five
        // placeholders.
        String[][] tipo_ins = {{"string", "string", "string", "string", "string"}};
        String[][] valore = {{FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ,
                FXMLDocumentController.GLOBAL_CODCOMM, FXMLDocumentController.GLOBAL_ICQRF, codTipovino}};

        String strJson = util.makeStringJsonDB("OFF",
                tipoSQL, strSQL, tipo_ins, valore, lastID, List.of(5)
        );

        // esegui la richiesta, passa in input l'indirizzo del server, la porta e la stringa json
        data_select = sk1Comm.ServerEsecuteRequest(
                FXMLDocumentController.GLOBAL_IP,
                FXMLDocumentController.GLOBAL_PORT,
                "dbInteraction#@" + strJson);

        // Stays 0 when no row comes back; with several rows the last one's id wins, since the loop
        // overwrites it.
        int id_ = 0;
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec = arrayJson.getJSONObject(i);
                id_ = rec.getInt("id");
            }

            // ==================================================================
            // Secondo: estrai codici e descrizioni dal mx, poi i relativi lotti
            // ==================================================================
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);

            // Values are written into the SQL text here, which is why the types and values passed
            // below are null.
            strSQL.add("SELECT codice,descrizione FROM gen_tipo_vino_ana_mx "
                    + "WHERE azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' "
                    + "AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                    + "AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' "
                    + "AND  icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' "
                    + "AND id_tipo_vino_ana=" + id_
            );
            tipoSQL.add("select");

            strJson = util.makeStringJsonDB("OFF",
                    tipoSQL, strSQL, null, null, lastID, null
            );

            // esegui la richiesta, passa in input l'indirizzo del server, la porta e la stringa json
            data_select = sk1Comm.ServerEsecuteRequest(
                    FXMLDocumentController.GLOBAL_IP,
                    FXMLDocumentController.GLOBAL_PORT,
                    "dbInteraction#@" + strJson);

            if (!data_select.contains("#ERR:")) {
                // lista is cleared only once the second query succeeds, so on earlier failures the
                // previous rows remain.
                lista.clear();
                arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                String cod_mx = "";
                String descrd = "";
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    cod_mx = rec.getString("codice");
                    descrd = rec.getString("descrizione");
                    // Estrai lotto 
                    data_select = sk1Comm.ServerEsecuteRequest(
                            FXMLDocumentController.GLOBAL_IP,
                            FXMLDocumentController.GLOBAL_PORT,
                            "mxGetLotto#@" + cod_mx + "#@" + FXMLDocumentController.GLOBAL_AZIENDA + "#@" + FXMLDocumentController.GLOBAL_SOTTOAZZ
                    );
                    if (!data_select.contains("#ERR:")) {
                        JSONArray arrayJson2 = jsonUtil.strJsonToJSONArray(data_select);
                        for (int k = 0; k < arrayJson2.length(); k++) {
                            JSONObject rec2 = arrayJson2.getJSONObject(k);
                            // One row per lot: a code with three lots yields three rows sharing
                            // codice and descrizione.
                            lista.add(new ColumnTableLotto(cod_mx, descrd, rec2.getString("lotto")));
                        }
                    } else {
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                        // Returns before setItems; rows already added stay in lista.
                        return;
                    }
                }
                // Replaces any filtered view; the filter is only reapplied when the search text
                // changes again.
                table_art.setItems(lista);
            } else {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }
        } else {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

}
