/*
 * Backs a JavaFX pick-list dialog that loads the lots of one wine type from a remote server and
 * lets the user choose one. The caller sets the wine type code, then calls setSearch, which sends
 * a parameterised SELECT and fills the table. A text field narrows the rows as the user types. A
 * double click copies the chosen row into plain fields and closes the window, so the caller reads
 * the choice through the getters afterwards. In parallel, initialize starts a background thread
 * that reads the saved layout and swaps the scene's theme stylesheet.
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.ColumnTableLottoIdoneita;
import vin.Class.Validazioni;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;

/**
 * The selection fields below are the dialog's result; they keep their empty and zero defaults if
 * the window is closed without a double click.
 */
public class SearchLottoIdoneitaController implements Initializable {

    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();

    static ToastFXMessages toast = new ToastFXMessages();
    Validazioni validaCampi = new Validazioni();
    Utility util;

    /**
     * Raw server reply from the last setSearch; it is either an error text containing "#ERR:" or a
     * JSON array of rows.
     */
    String data_select = "";
    /**
     * These three lists run in parallel, one entry per statement, and setSearch builds them anew
     * on each call.
     */
    List<String> strSQL;
    List<String> tipoSQL;
    List<Boolean> lastID;
    String strJson = "";
    boolean flag_modifica = false;
    int id_damodif = 0;

    String codice = "";
    String descrizione = "";
    String lotto = "";
    /**
     * Fifth bound value of the query, so setCodiceTipoVino has to run before setSearch.
     */
    String codTipovino = "";
    double qta = 0;

    @FXML
    CheckBox chk_mexal;

    /**
     * lista keeps every loaded row; the filter always reads from it, never from the currently
     * shown subset.
     */
    ObservableList<vin.Class.ColumnTableLottoIdoneita> lista = null;
    ObservableList<vin.Class.ColumnTableLottoIdoneita> filteredData = null;

    @FXML
    TextField editTextSearch;
    @FXML
    TableView<vin.Class.ColumnTableLottoIdoneita> table_art;
    @FXML
    TableColumn<vin.Class.ColumnTableLottoIdoneita, String> column_codice;
    @FXML
    TableColumn<vin.Class.ColumnTableLottoIdoneita, String> column_descrizione;
    @FXML
    TableColumn<vin.Class.ColumnTableLottoIdoneita, String> column_lotto;
    @FXML
    TableColumn<vin.Class.ColumnTableLottoIdoneita, Double> column_qta;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            util = new Utility();

            lista = FXCollections.observableArrayList();
            filteredData = FXCollections.observableArrayList();

            // The columns are built in code and installed with setAll, replacing whatever columns
            // the table held before.
            TableColumn<vin.Class.ColumnTableLottoIdoneita, String> codiceColumn = new TableColumn<>("column_codice");
            codiceColumn.setText("CODICE");
            codiceColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<vin.Class.ColumnTableLottoIdoneita, String>, ObservableValue<String>>() {

                public ObservableValue<String> call(TableColumn.CellDataFeatures<vin.Class.ColumnTableLottoIdoneita, String> cellData) {
                    return cellData.getValue().getColumn_codice();

                }
            });

            TableColumn<vin.Class.ColumnTableLottoIdoneita, String> descrizioneColumn = new TableColumn<>("column_descrizione");
            descrizioneColumn.setText("DESCRIZIONE");
            descrizioneColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<vin.Class.ColumnTableLottoIdoneita, String>, ObservableValue<String>>() {

                public ObservableValue<String> call(TableColumn.CellDataFeatures<vin.Class.ColumnTableLottoIdoneita, String> cellData) {
                    return cellData.getValue().getColumn_descrizione();

                }
            });

            TableColumn<vin.Class.ColumnTableLottoIdoneita, String> lottoColumn = new TableColumn<>("column_lotto");
            lottoColumn.setText("LOTTO");
            lottoColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<vin.Class.ColumnTableLottoIdoneita, String>, ObservableValue<String>>() {

                public ObservableValue<String> call(TableColumn.CellDataFeatures<vin.Class.ColumnTableLottoIdoneita, String> cellData) {
                    return cellData.getValue().getColumn_lotto();

                }
            });

            TableColumn<vin.Class.ColumnTableLottoIdoneita, String> qtaColumn = new TableColumn<>("column_qta");
            qtaColumn.setText("QTA");
            // asString turns the numeric quantity into text for display and for the filter, e.g.
            // 12.5 becomes "12.5".
            qtaColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ColumnTableLottoIdoneita, String>, ObservableValue<String>>() {

                public ObservableValue<String> call(TableColumn.CellDataFeatures<ColumnTableLottoIdoneita, String> cellData) {
                    return cellData.getValue().getColumn_qta().asString();
                }

            });

            // This order sets the display order, and the filter tests cells in the same order.
            table_art.getColumns().setAll(descrizioneColumn, codiceColumn, lottoColumn, qtaColumn);
            // keep the rows where any column contains the search text
            editTextSearch.textProperty().addListener(new InvalidationListener() {
                @Override
                public void invalidated(Observable observable) {
                    // Clearing the text puts back the same lista instance, so rows added to it
                    // later still show.
                    if (editTextSearch.textProperty().get().isEmpty()) {
                        table_art.setItems(lista);
                        return;
                    }
                    // A fresh list is built on every change from the full lista, so deleting
                    // characters widens the result again; matching lowercases both sides, so "ss"
                    // keeps a row described "ROSSO".
                    ObservableList<ColumnTableLottoIdoneita> tableItems = FXCollections.observableArrayList();
                    ObservableList<TableColumn<ColumnTableLottoIdoneita, ?>> cols = table_art.getColumns();
                    for (int i = 0; i < lista.size(); i++) {
                        for (int j = 0; j < cols.size(); j++) {
                            TableColumn<ColumnTableLottoIdoneita, ?> col = cols.get(j);
                            String cellValue = col.getCellData(lista.get(i)).toString();
                            cellValue = cellValue.toLowerCase();
                            if (cellValue.contains(editTextSearch.textProperty().get().toLowerCase())) {
                                tableItems.add(lista.get(i));
                                // Stops at the first matching column so a row matching in several
                                // columns is added once.
                                break;
                            }
                        }
                    }
                    table_art.setItems(tableItems);
                }

            });

            table_art.setOnMousePressed(new EventHandler<MouseEvent>() {

                public void handle(MouseEvent e) {
                    // Only a primary-button double click picks a row; single clicks just move the
                    // selection.
                    if (e.isPrimaryButtonDown() && e.getClickCount() == 2) {
                        int id_remove = table_art.getSelectionModel().getSelectedIndex();
                        // -1 means nothing is selected, e.g. a double click on empty table space.
                        if (id_remove != -1) {
                            try {

                                ColumnTableLottoIdoneita f = table_art.getSelectionModel().getSelectedItem();
                                codice = f.getColumn_codice().getValue();
                                descrizione = f.getColumn_descrizione().getValue();
                                lotto = f.getColumn_lotto().getValue();
                                qta = f.getColumn_qta().getValue();

                                // Closing the stage ends the dialog; the copied values stay
                                // readable through the getters.
                                Stage stage = (Stage) table_art.getScene().getWindow();
                                stage.close();

                            } catch (Exception ex) {
                                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            }
                        }
                    }

                }
            });

            // The layout lookup runs off the JavaFX thread, and the stylesheet changes are posted
            // back with runLater because scene state must be changed on that thread.
            Task task = new Task<Void>() {
                @Override
                public Void call() {
                    try {
                        List<String> check = util.checkLayout();
                        // The second element of the checkLayout result is taken as the layout
                        // name.
                        String layout = check.get(1).toString();

                        Platform.runLater(() -> {
                            // Each branch adds one theme and removes the other two, so one theme
                            // stays active; a name matching no branch leaves the stylesheets as
                            // they are.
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

        } catch (IOException ex) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Stores the wine type used by the next setSearch call.
     */
    public void setCodiceTipoVino(String cod) {
        codTipovino = cod;
    }

    public String getCodice() {
        return codice;
    }

    /**
     * Returns the quantity of the double-clicked row, or 0 if none was picked.
     */
    public double getQta() {
        double ret = 0;
        ret = qta;

        return ret;
    }

    public String getDescr() {
        return descrizione;
    }

    public String getLotto() {
        return lotto;
    }

    /**
     * Sends one SELECT to the server, parses the JSON reply and appends a row per record to lista;
     * JSON errors while parsing propagate to the caller.
     */
    public void setSearch() throws JSONException {

        tipoSQL = new ArrayList<>();
        strSQL = new ArrayList<>();
        lastID = new ArrayList<>();
        // One flag per statement; false for this single select.
        lastID.add(false);

        // BUILD QUERY
        String sql = "";
        // GROUP BY on cod_lotto returns one row per lot, with code and description reached through
        // the two tipo_vino tables.
        sql = "SELECT b.cod_lotto,b.qta,c.codice,c.descrizione FROM c_movimenti AS a LEFT JOIN c_movimenti_lotti AS b ON a.id=b.id_mov LEFT JOIN gen_tipo_vino_ana AS d ON a.cod_tipo_vino=d.codice AND a.azienda=d.azienda AND d.sotto_az=b.sotto_az AND d.icqrf=b.icqrf AND d.cod_committente=b.cod_committente LEFT JOIN gen_tipo_vino_ana_mx AS c ON c.id_tipo_vino_ana=d.id ";
        // the values are bound parameters; the company comes first, as an empty first value sends none
        sql += "WHERE a.azienda=? AND a.sotto_az=? AND a.icqrf=? AND a.cod_committente=? AND a.cod_tipo_vino=? "
                + "GROUP BY b.cod_lotto";
        strSQL.add(sql);
        tipoSQL.add("select");
        // One row of types per statement, matching the five placeholders in order: company,
        // sub-company, icqrf, committente, wine type.
        String[][] tipo_ins = {{"string", "string", "string", "string", "string"}};
        String[][] valore = {{FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ,
                FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, codTipovino}};

        String strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, tipo_ins, valore, lastID, List.of(5));

        // The request is the command tag "dbInteraction#@" followed by the JSON built above.
        data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

        // Errors are detected only by the "#ERR:" substring in the reply; anything else is parsed
        // as a JSON array.
        if (!data_select.contains("#ERR:")) {

            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            int id_ = 0;
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec = arrayJson.getJSONObject(i);
                String cod = rec.getString("codice");
                String descrd = rec.getString("descrizione");
                String lotto = rec.getString("cod_lotto");
                // getString and getDouble throw JSONException when a key is missing, which leaves
                // setSearch part way through the loop.
                Double qta = rec.getDouble("qta");

                lista.add(new vin.Class.ColumnTableLottoIdoneita(cod, descrd, lotto, qta));

            }
            // Setting lista directly shows every row, even if text is still in the search field,
            // until the text changes again.
            table_art.setItems(lista);

        } else {
            // On error the server's reply text itself becomes the alert content.
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);

        }
    }
}
