/*
 * Backs a dialog for picking a tank. setSearch loads tank rows with their stock from
 * Ricerca.giacenzaVasi into a list, and the table shows that list through a filter driven by the
 * search field and a sort bound to the table's column headers. Typing only narrows the loaded rows
 * in memory, matching code or description without regard to case; no new lookup runs. A primary
 * double-click copies the selected row into fields and closes the window, and the caller reads
 * them through the getters. A background task applies the saved theme.
 */
package vin.controller;

import static vin.controller.FXMLDocumentController.GLOBAL_themeDark;
import static vin.controller.FXMLDocumentController.GLOBAL_themeDefault;
import static vin.controller.FXMLDocumentController.GLOBAL_themeLight;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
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

import vin.Class.ColumnTableSearchVascheGiacenza;
import vin.Class.Ricerca;

public class SearchVasca implements Initializable {

    String data_select = "";

    String strCodice = "";
    /**
     * Set only by a double-click. Until then the getters return these defaults: empty strings, 0.0
     * and id 0.
     */
    String codice = "";
    String descrizione = "";
    Double capacita = 0D;
    Double residuo = 0D;
    Double giacenza = 0D;
    int id = 0;
    String codvaso="";

    /**
     * Source of the filter and sort chain. setSearch clears and refills this same instance, since
     * filteredData wraps it and a new list would not reach the table.
     */
    ObservableList<ColumnTableSearchVascheGiacenza> lista = null;
    FilteredList<ColumnTableSearchVascheGiacenza> filteredData = null;

    @FXML
    public TextField editText_search;

    @FXML
    TableView<ColumnTableSearchVascheGiacenza> table;
    
    
    @FXML
    TableColumn<ColumnTableSearchVascheGiacenza, String> column_codice_vaso;

    
    @FXML
    TableColumn<ColumnTableSearchVascheGiacenza, String> column_descr_vaso;

    
    @FXML
    TableColumn<ColumnTableSearchVascheGiacenza, Double> column_capacita;

    
    @FXML
    TableColumn<ColumnTableSearchVascheGiacenza, Double> column_esi;

    
    @FXML
    TableColumn<ColumnTableSearchVascheGiacenza, Integer> column_id;

    

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Any exception during setup is shown in an alert rather than passed to the caller of
        // initialize.
        try {

            lista = FXCollections.observableArrayList();

            column_codice_vaso.setCellValueFactory(
                    new PropertyValueFactory<>("column_codice_vaso"));

            column_descr_vaso.setCellValueFactory(
                    new PropertyValueFactory<>("column_descr_vaso"));

            column_capacita.setCellValueFactory(
                    new PropertyValueFactory<>("column_capacita"));

            column_esi.setCellValueFactory(
                    new PropertyValueFactory<>("column_esi"));

            column_id.setCellValueFactory(
                    new PropertyValueFactory<>("column_id"));

            table.setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent e) {

                    // Only a primary-button double click picks a row; with nothing selected, f is
                    // null and nothing is picked.
                    if (e.isPrimaryButtonDown() && (e.getClickCount() == 2)) {
                        ColumnTableSearchVascheGiacenza f = table.getSelectionModel().getSelectedItem();
                        if (f == null) return;
                        // The row comes from the table as shown, after filtering and sorting, so
                        // the picked values belong to the row the user clicked.
                        codice=f.getColumn_codice_vaso();
                        descrizione=f.getColumn_descr_vaso();
                        capacita=f.getColumn_capacita();
                        residuo=f.getColumn_residuo();
                        giacenza=f.getColumn_esi();
                        id=f.getColumn_id();
                        Stage stage = (Stage) table.getScene().getWindow();
                        stage.close();
                    }
                }
            });

            // Starts with a predicate that keeps every row, so loaded rows show before any typing.
            filteredData = new FilteredList<>(lista, p -> true);

            // Each change replaces the predicate, and the FilteredList re-tests every row against
            // it. For example, typing A1 keeps a row coded VA12, because va12 contains a1.
            editText_search.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {

                filteredData.setPredicate(person -> {
                    // If filter text is empty, display all rows.
                    if (newValue == null || newValue.isEmpty()) {
                        return true;
                    }

                    // Compare code and description of every row with filter text.
                    String lowerCaseFilter = newValue.toLowerCase();

                    if (person.getColumn_codice_vaso().toLowerCase().contains(lowerCaseFilter)) {
                        return true; // Filter matches code.
                    } else if (person.getColumn_descr_vaso().toLowerCase().contains(lowerCaseFilter)) {
                        return true; // Filter matches description.
                    }
                    return false; // Does not match.

                });

            });

            // Wrap the FilteredList in a SortedList. 
            SortedList<ColumnTableSearchVascheGiacenza> sortedData = new SortedList<>(filteredData);

            // Bind the SortedList comparator to the TableView comparator. 
            sortedData.comparatorProperty().bind(table.comparatorProperty());

            // Add sorted (and filtered) data to the table.
            table.setItems(sortedData);

            // The layout is read off the FX thread and the theme applied on it, with the same
            // one-sheet-at-a-time rule as the other search dialogs.
            Task<Void> task = new Task<Void>() {
                @Override
                public Void call() {
                    try {
                        // Uses the util shared through FXMLDocumentController rather than a
                        // Utility of its own. A layout name that matches no branch leaves the
                        // sheets unchanged.
                        List<String> check = FXMLDocumentController.util.checkLayout();
                        String layout = check.get(1).toString();

                        Platform.runLater(() -> {
                            if ((layout.equals("Layout Default")) || (check.equals(""))) {
                                table.getScene().getStylesheets().remove(GLOBAL_themeLight);
                                table.getScene().getStylesheets().add(GLOBAL_themeDefault);
                                table.getScene().getStylesheets().remove(GLOBAL_themeDark);
                            } else if (layout.equals("Layout Chiaro")) {
                                table.getScene().getStylesheets().remove(GLOBAL_themeDark);
                                table.getScene().getStylesheets().add(GLOBAL_themeLight);
                                table.getScene().getStylesheets().remove(GLOBAL_themeDefault);
                            } else if (layout.equals("Layout Scuro")) {
                                table.getScene().getStylesheets().remove(GLOBAL_themeLight);
                                table.getScene().getStylesheets().add(GLOBAL_themeDark);
                                table.getScene().getStylesheets().remove(GLOBAL_themeDefault);
                            };
                        });

                    } catch (JSONException ex) {
                        // Unlike the wine-type dialog, a JSON error while reading the layout is
                        // reported in an alert here.
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    }
                    return null;
                }
            };
            new Thread(task).start();
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }

    }

    /**
     * Needs initialize to have run, since lista is created there; an earlier call throws
     * NullPointerException. The search text is left as it is, so a filter already typed applies to
     * the new rows at once.
     */
    public void setSearch(String where, String where_key) throws JSONException {

        // A null result gives a generic alert and leaves the current rows in place.
        JSONArray ret = new Ricerca().giacenzaVasi(where, where_key);
        if (ret != null) {
            // Cleared before parsing, so a bad record keeps the rows before it and drops the rest.
            // For example, with 5 records and a bad third one, 2 rows show.
            lista.clear();
            JSONArray arrayJson = ret;

            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    // The first, second and eighth arguments are fixed (false, an empty string,
                    // 0D); the rest come from the record.
                    lista.add(new ColumnTableSearchVascheGiacenza(false, "", rec.getInt("id"), rec.getString("codice_vaso"), rec.getString("descr_vaso"), rec.getDouble("residuo"), rec.getDouble("giacenza"), 0D, rec.getDouble("capacita")));
                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }
            }

        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "ERRORE");
        };
    }

    public void setCodice(String codice) {
        strCodice = codice;
    }

    public String getCodice() {
        return codice;
    }

    public String getDescrizione() {
        return descrizione;
    }
    
    /**
     * Like the other getters, returns the picked row's value, or the default if no row was
     * double-clicked.
     */
    public Double getGiacenza() {
        return giacenza;
    }

    public Double getCapacita() {
        return capacita;
    }
    
    public Double getResiduo() {
        return residuo;
    }
    
     public int getID() {
        return id;
    }
     
     public void setCodVaso(String codVaso) {
         codvaso=codVaso;
     }
}
