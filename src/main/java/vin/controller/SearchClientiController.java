/*
 * Shows a searchable, sortable table of records of type 'F' from gen_ana_clifor for the current
 * company and sub-company, and lets a double-click pick one. initialize sets up the cell
 * factories, the double-click handler and a FilteredList/SortedList chain over lista, then calls
 * fillTable, which loads the server rows into lista; the chain shows them without further calls. A
 * double-click copies the chosen row's code, id and description into fields and closes the window,
 * so the caller reads getCodice after the window closes.
 */
package vin.controller;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.ColumnTableClienti;

public class SearchClientiController implements Initializable {

    /**
     * Picked-row values, filled only by the double-click handler; they stay empty if the window is
     * closed without a pick.
     */
    String id = "";
    String codice = "";
    String descrizione = "";
    /**
     * Backing list for all loaded rows, created at construction so the FilteredList can wrap it
     * before fillTable fills it.
     */
    ObservableList<ColumnTableClienti> lista = FXCollections.observableArrayList();
    /**
     * Built in initialize over lista; its predicate is replaced on every keystroke in the search
     * field.
     */
    FilteredList<ColumnTableClienti> filteredData = null;

    @FXML
    private TextField editText_searcharticolo;
    @FXML
    private TableView<ColumnTableClienti> table_art;
    @FXML
    private TableColumn<ColumnTableClienti, Integer>  column_id;
    @FXML
    private TableColumn<ColumnTableClienti, String> column_codice;
    @FXML
    private TableColumn<ColumnTableClienti, String> column_descrizione;
    @FXML
    private TableColumn<ColumnTableClienti, String>column_ragsoc;
    @FXML
    private TableColumn<ColumnTableClienti,String> column_nome;
    @FXML
    private TableColumn<ColumnTableClienti,String> column_cognome;
    @FXML
    private TableColumn<ColumnTableClienti, String> column_piva;
    @FXML
    private TableColumn<ColumnTableClienti, String> column_codfisc;
    @FXML
    private TableColumn<ColumnTableClienti, String> column_paeseiso;
    @FXML
    private TableColumn<ColumnTableClienti, String> column_istat;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        try {

            // Each PropertyValueFactory looks up the property with the given name on
            // ColumnTableClienti by reflection, so a name that does not match leaves that column
            // blank instead of failing.
            column_codice.setCellValueFactory(new PropertyValueFactory("column_codice"));
            column_codfisc.setCellValueFactory(new PropertyValueFactory("column_codfisc"));
            column_id.setCellValueFactory(new PropertyValueFactory("column_id"));
            column_cognome.setCellValueFactory(new PropertyValueFactory("column_cognome"));
            column_descrizione.setCellValueFactory(new PropertyValueFactory("column_descrizione"));
            column_istat.setCellValueFactory(new PropertyValueFactory("column_istat"));
            column_nome.setCellValueFactory(new PropertyValueFactory("column_nome"));
            column_paeseiso.setCellValueFactory(new PropertyValueFactory("column_paeseiso"));
            column_piva.setCellValueFactory(new PropertyValueFactory("column_piva"));
            column_ragsoc.setCellValueFactory(new PropertyValueFactory("column_ragsoc"));

            table_art.setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent e) {
                    // Only a primary-button double press counts as a pick; a single press just
                    // changes the selection.
                    if (e.isPrimaryButtonDown() && e.getClickCount() == 2) {
                        ColumnTableClienti f = table_art.getSelectionModel().getSelectedItem();
                        // A double press with no row selected picks nothing and leaves the window
                        // open.
                        if (f == null) {
                            return;
                        }
                        codice = f.getColumn_codice();
                        // The int id is turned into text by string concatenation, e.g. 42 becomes
                        // "42".
                        id = f.getColumn_id() + "";
                        descrizione = f.getColumn_descrizione();
                        // Closing the owning stage hands control back to whoever opened the
                        // window, who then reads the picked values.
                        Stage stage = (Stage) table_art.getScene().getWindow();
                        stage.close();
                    }
                }
            });

            /*Inizio gestione della tablelistview*/
            filteredData = new FilteredList<>(lista, item -> true);
            // Each change of the search text installs a new predicate, which makes the
            // FilteredList re-test every row in lista.
            editText_searcharticolo.textProperty().addListener((observable, oldValue, newValue) -> {

                filteredData.setPredicate(person -> {

                    // Se il filtro è vuoto, mostra tutte le persone.
                    if (newValue == null || newValue.isEmpty()) {
                        return true;
                    }
                    // Confronta codice e descrizione con le lettere digitate.
                    String lowerCaseFilter = newValue.toLowerCase();

                    // Match is a case-insensitive substring test on codice and then descrizione:
                    // typing "Ab" becomes "ab" and keeps a row whose codice is "XAB1".
                    if (person.getColumn_codice().toString().toLowerCase().contains(lowerCaseFilter)) {
                        return true; // Il filtro corrisponde al codice.
                    } else if (person.getColumn_descrizione().toString().toLowerCase().contains(lowerCaseFilter)) {
                        return true; // Il filtro corrisponde al descrizione.
                    }
                    return false; // Non corrisponde.
                });
            });
            // 3. Converti l'elenco filtrato in un elenco ordinato.
            SortedList<ColumnTableClienti> sortedData = new SortedList<>(filteredData);
            // 4. Associa il comparatore ordinato al comparatore TableView.
            sortedData.comparatorProperty().bind(table_art.comparatorProperty());
            // Because the SortedList's comparator follows the table's, clicking a column header
            // reorders the filtered view while lista keeps its load order.
            table_art.setItems(sortedData);
            /*Fine gestione della tablelistview*/
            // Carica da database
            fillTable();
        } catch (JSONException ex) {
            // A JSON parse failure from fillTable is shown in an error dialog; the wiring done
            // before it stays in place.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }

    }

    /**
     * Replaces lista's contents with the rows from one select. The statement, its type and the
     * auxiliary lists are packed into a JSON string by makeStringJsonDB and sent with the
     * dbInteraction#@ prefix. The reply is either an error text containing #ERR: or a JSON array
     * of records.
     */
    private void fillTable() throws JSONException {
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String data_select = "";
        // Each list passed to makeStringJsonDB holds one entry, matching the single statement.
        lastID.add(false);

        // Clearing first means a second call replaces the rows instead of appending duplicates.
        lista.clear();

        // Carica l'anagrafica clienti/fornitori di tipo 'F'
        String str = "SELECT id,codice,rag_soc,cognome,nome,p_iva,paese_iso,cod_istat_prov_comume,cod_fisc " +
                "FROM gen_ana_clifor " +
                "WHERE azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' "
                + "AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                + "AND tipo='F'";

        // Prepara i dati da inviare al server
        strSQL.add(str);
        tipoSQL.add("select");
        lenghtBidimensionalArray.add(0);
        String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF",
                tipoSQL, strSQL,
                null, null,
                lastID, lenghtBidimensionalArray
        );

        // esegui la richiesta, passa in input l'indirizzo del server, la porta e la stringa json
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(
                FXMLDocumentController.GLOBAL_IP,
                FXMLDocumentController.GLOBAL_PORT,
                "dbInteraction#@" + strJson);

        // Any reply containing #ERR: is treated as failure and shown as is; otherwise it is parsed
        // as a JSON array.
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);

            for (int i = 0; i < arrayJson.length(); i++) {
                // Parsing is done per record: a record missing a field or holding a wrong type
                // raises an alert for that record and the loop goes on, so one bad row does not
                // drop the rest.
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista.add(new ColumnTableClienti(rec.getInt("id"), rec.getString("codice"), "", rec.getString("rag_soc"), rec.getString("nome"), rec.getString("cognome"), rec.getString("p_iva"), rec.getString("cod_fisc"), rec.getString("paese_iso"), rec.getString("cod_istat_prov_comume")));
                } catch (Exception ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                }
            }
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

    /**
     * Returns the code of the row picked by double-click, or an empty string if none was picked.
     */
    public String getCodice() {
        return codice;

    }
    
}
