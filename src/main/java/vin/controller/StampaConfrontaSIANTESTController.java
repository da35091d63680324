/*
 * Drives a JavaFX screen that compares product records and stock quantities from a SIAN query with
 * stock computed locally per WBS product code, and exports the rows to an .xls file. A refresh
 * opens a modal ProgressBarConfrontaSIAN window and waits for it to close. It then parses that
 * window's JSON text into ColumnTableSian rows in lista_table, copies the SIAN stock from its
 * code-to-quantity map, sums the WBS stock per code and stores the difference. initialize must run
 * first: it binds each column to a row property and wraps lista_table in a FilteredList and a
 * SortedList, so changes to lista_table reach the table only through that chain. The per-row
 * button, the search field and the export all work on the same shared list.
 */
package vin.controller;

import com.jfoenix.controls.JFXDatePicker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.json.JSONArray;
import org.json.JSONObject;

import vin.Class.ColumnTableSian;
import vin.Wbs;

public class StampaConfrontaSIANTESTController implements Initializable {

    /**
     * Backing list shared by refresh, the row button and the export; the table sees it only
     * through filteredData and sortedData, so clearing it empties the view and the export writes
     * it whole, ignoring search text and sort order.
     */
    ObservableList<ColumnTableSian> lista_table = FXCollections.observableArrayList();

    /**
     * Null until initialize wraps lista_table; the search listener swaps its predicate on every
     * change of the search text.
     */
    FilteredList<ColumnTableSian> filteredData = null;

    @FXML
    private TextField editText_search;
    @FXML
    private TableView<ColumnTableSian> table;
    @FXML
    private TableColumn<ColumnTableSian, String> column_codsian;
    @FXML
    private TableColumn<ColumnTableSian, String> column_codwbs;
    @FXML
    private TableColumn<ColumnTableSian, String> column_codcategoria;
    @FXML
    private TableColumn<ColumnTableSian, String> column_codstatofisico;
    @FXML
    private TableColumn<ColumnTableSian, String> column_codattocert;
    @FXML
    private TableColumn<ColumnTableSian, String> column_differenze;
    @FXML
    private TableColumn<ColumnTableSian, String> column_annata;
    @FXML
    private TableColumn<ColumnTableSian, String> column_percannata;
    @FXML
    private TableColumn<ColumnTableSian, String> column_codbiologico;
    @FXML
    private TableColumn<ColumnTableSian, String> column_codclassificazione;
    @FXML
    private TableColumn<ColumnTableSian, String> column_codcolore;
    @FXML
    private TableColumn<ColumnTableSian, String> column_coddopigp;
    @FXML
    private TableColumn<ColumnTableSian, String> column_codebacchus;
    @FXML
    private TableColumn<ColumnTableSian, String> column_codpartita;
    @FXML
    private TableColumn<ColumnTableSian, String> column_codsottozona;
    @FXML
    private TableColumn<ColumnTableSian, String> column_codvigna;
    @FXML
    private TableColumn<ColumnTableSian, String> column_codzonaviticola;
    @FXML
    private TableColumn<ColumnTableSian, String> column_codnumcertdop;
    @FXML
    private TableColumn<ColumnTableSian, String> column_coddatacertdop;
    @FXML
    private TableColumn<ColumnTableSian, String> column_codmassavolumica;
    @FXML
    private TableColumn<ColumnTableSian, String> column_codmenzioni;
    @FXML
    private TableColumn<ColumnTableSian, String> column_codorigineuve;
    @FXML
    private TableColumn<ColumnTableSian, String> column_codpaesiprovenienza;
    @FXML
    private TableColumn<ColumnTableSian, String> column_codpraticheenologiche;
    @FXML
    private TableColumn<ColumnTableSian, String> column_codprovenienza;
    @FXML
    private TableColumn<ColumnTableSian, String> column_codvarieta;
    /**
     * Carries no data of its own; initialize gives it a cell factory that draws one action button
     * per non-empty row.
     */
    @FXML
    private TableColumn<ColumnTableSian, String> column_button;
    /**
     * Bound in initialize to the "column_esactly" property, which only the match search fills from
     * the "esactly" JSON field.
     */
    @FXML
    private TableColumn<ColumnTableSian, String> column_punti;
    /**
     * Stays 0.0 for a row until the refresh finds its trimmed SIAN code among the keys returned by
     * the progress window.
     */
    @FXML
    private TableColumn<ColumnTableSian, Double> column_giacenzaSIAN;
    /**
     * Holds the sum of the local stock over every '|'-separated code in the row's WBS code,
     * computed for the chosen date.
     */
    @FXML
    private TableColumn<ColumnTableSian, Double> column_giacenzaWBS;
    /**
     * Initialized to today; refresh requires a value and sends it on in ISO form through
     * LocalDate.toString, e.g. 2-digit month and day.
     */
    @FXML
    JFXDatePicker dtp_alladata;

    /**
     * Asks for a target path and hands it to SaveFile; cancelling the dialog returns null and
     * nothing is written.
     */
    @FXML
    void btnDownloadExcell(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        // The filter only narrows the dialog's listing; the chosen name is used as typed, even
        // without an .xls suffix.
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("excel files (*.xls)", "*.xls");
        fileChooser.getExtensionFilters().add(extFilter);
        // The table's context menu is passed as owner window; when the table has none this is null
        // and the dialog opens unowned.
        File file = fileChooser.showSaveDialog(table.getContextMenu());
        if (file != null) {
            SaveFile(file);
            System.out.println("DONE");
        }
    }

    /**
     * Reloads the whole table for the chosen date: the modal progress window fetches the data,
     * then three passes over lista_table fill SIAN stock, WBS stock and their difference in that
     * order, since the last pass reads both quantities.
     */
    @FXML
    void btnRefreshTable(ActionEvent event) throws Exception {
        String alladata = "";
        LocalDate dt = dtp_alladata.getValue();
        if (dt != null) {
            alladata = dt.toString();
        }

        // The empty string arises only when the picker has no value; a toast is shown and the
        // table is left untouched.
        if (alladata.equals("")) {
            FXMLDocumentController.toast.startToast("(Alla Data) Campo obbligatorio", "ERRORE", "ERRORE");
            return;
        }

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/ProgressBarConfrontaSIAN.fxml"));
        Parent rootLayout = (Parent) loader.load();
        Scene scene = new Scene(rootLayout);
        Stage stage = new Stage();
        stage.setTitle("Documenti " + Wbs.labelAziendale);
        stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/vin/images/office.png")));
        stage.setScene(scene);
        // The controller is configured and runWork started before the window is shown; showAndWait
        // blocks until the window closes, so getDataSelect below reads the finished result.
        ProgressBarConfrontaSIAN controller = loader.getController();
        controller.setVariabile("TEST");
        controller.runWork(alladata);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.initStyle(StageStyle.UNDECORATED);
        // initStyle is called twice before showing; the later call sets the style that takes
        // effect, so the window is transparent.
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.showAndWait();
        String dataSelect = controller.getDataSelect();
        // Result text containing "#ERR:" marks a failure; any other text is parsed as a JSON array
        // of records.
        if (!dataSelect.contains("#ERR:")) {
            // Old rows are dropped before parsing; if a record fails, the alert is shown and the
            // method returns with only the rows parsed so far and no stock columns filled.
            lista_table.clear();

            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(dataSelect);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    // Every getString needs its key present, otherwise the JSONException lands in
                    // the catch below; the annata percentage is read with get().toString() so a
                    // numeric value is accepted. The "esactly" slot stays empty here and both
                    // quantities start at 0.0, to be filled by the passes below.
                    lista_table.add(new ColumnTableSian(
                            rec.getString("codice"),
                            rec.getString("codice_prod"),
                            rec.getString("sian_cat_prodotto"),
                            rec.getString("sian_cod_stato_fisico"),
                            rec.getString("sian_atto_certificato"),
                            rec.getString("sian_annata"),
                            rec.get("sian_annata_percentuale").toString(),
                            rec.getString("sian_biologico"),
                            rec.getString("sian_classificazione"),
                            rec.getString("sian_colore"),
                            rec.getString("sian_codice_dop_igp"),
                            rec.getString("sian_cod_ebac"),
                            rec.getString("sian_cod_partita_gg_inv"),
                            rec.getString("sian_cod_sottozona"),
                            rec.getString("sian_cod_vigna"),
                            rec.getString("sian_cod_zona_viticola"),
                            rec.getString("num_ido"),
                            rec.getString("data_ido"),
                            rec.getString("sian_massa_volumica"),
                            rec.getString("sian_menzioni"),
                            rec.getString("sian_origine_uve"),
                            rec.getString("sian_paese_provenienza"),
                            rec.getString("sian_pratiche_eno"),
                            rec.getString("sian_paese"),
                            rec.getString("sian_varieta"),
                            rec.getString("sian_perc_varieta"),
                            "",
                            0.00d,
                            0.00d,
                            ""));
                } catch (Exception ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }
            }

            // Compares each row's trimmed SIAN code with every trimmed map key; blank codes on
            // either side are skipped. A row with no match keeps 0.0, and if two keys trim to the
            // same code the one seen later in iteration order wins.
            HashMap<String, Double> dataHashMapSelect = controller.getDataHashMapSelect();
            for (int k = 0; k < lista_table.size(); k++) {
                String cods = lista_table.get(k).getColumn_codsian().trim();
                if (!cods.equals("")) {
                    for (Map.Entry<String, Double> entry : dataHashMapSelect.entrySet()) {
                        String key = entry.getKey().trim();
                        if (!key.equals("")) {
                            Double value = entry.getValue();

                            if (key.equals(cods)) {
                                lista_table.get(k).setColumn_giacenzaSian(value);
                            }
                        }
                    }
                }
            }

            // A WBS code may list several product codes joined by '|'; each part's stock at the
            // chosen date is summed, e.g. "A|B" with 3.0 and 2.5 gives 5.5. Blank codes and a lone
            // "|" are skipped and keep 0.0.
            for (int k = 0; k < lista_table.size(); k++) {
                String cods = lista_table.get(k).getColumn_codwbs().trim();
                if (!cods.equals("") && !cods.equals("|")) {
                    // String.split drops trailing empty parts, so "A|" yields just "A", while a
                    // leading bar in "|A" yields an empty first part that is still passed on.
                    String[] splitter = cods.split("\\|");
                    Double giacenza = 0.00d;
                    for (String string : splitter) {
                        giacenza = giacenza + FXMLDocumentController.util.getGiacenzaProdotto(string, alladata);
                    }
                    lista_table.get(k).setColumn_giacenzaWBS(giacenza);
                }
            }

            // The difference is SIAN minus WBS stock, computed only when both codes are non-blank
            // and SIAN stock is above zero; otherwise it stays 0.0. Example: SIAN 10.0 and WBS 5.5
            // give "4.5".
            for (int k = 0; k < lista_table.size(); k++) {
                String cods = lista_table.get(k).getColumn_codsian().trim();
                String codwbs = lista_table.get(k).getColumn_codwbs().trim();
                double qtasian = lista_table.get(k).getColumn_giacenzaSian();
                double diff = 0.00d;
                if (!cods.equals("") && !codwbs.equals("") && qtasian > 0.00d) {
                    diff = qtasian - lista_table.get(k).getColumn_giacenzaWBS();
                }
                // Stored as text by string concatenation, so zero shows as "0.0".
                lista_table.get(k).setColumn_differenze(diff + "");
            }
            
            // Forces every visible cell to re-read the values the setters changed on rows that
            // were already in the list.
            table.refresh();
        } else if (dataSelect.contains("java.net.SocketTimeoutException: Read timed out")) {
            // Reached only for "#ERR:" results; a read timeout gets a fixed message, any other
            // error text is shown as returned.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Errore di comunicazione con il SIAN");
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", dataSelect);
        }
    }

    /**
     * Wires each column to a ColumnTableSian property by name, sets the default date, installs the
     * button cells and builds the filter and sort chain that makes lista_table visible in the
     * table.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // PropertyValueFactory looks up the named property or getter on the row by reflection; a
        // misspelt name leaves the column blank instead of failing.
        column_codwbs.setCellValueFactory(new PropertyValueFactory<>("column_codwbs"));
        column_codcategoria.setCellValueFactory(new PropertyValueFactory<>("column_codcategoria"));
        column_codstatofisico.setCellValueFactory(new PropertyValueFactory<>("column_codstatofisico"));
        column_annata.setCellValueFactory(new PropertyValueFactory<>("column_annata"));
        column_codattocert.setCellValueFactory(new PropertyValueFactory<>("column_codattocert"));
        column_codbiologico.setCellValueFactory(new PropertyValueFactory<>("column_codbiologico"));
        column_codclassificazione.setCellValueFactory(new PropertyValueFactory<>("column_codclassificazione"));
        column_codcolore.setCellValueFactory(new PropertyValueFactory<>("column_codcolore"));
        column_coddatacertdop.setCellValueFactory(new PropertyValueFactory<>("column_coddatacertdop"));
        column_coddopigp.setCellValueFactory(new PropertyValueFactory<>("column_coddopigp"));
        column_codebacchus.setCellValueFactory(new PropertyValueFactory<>("column_codebacchus"));
        column_codmassavolumica.setCellValueFactory(new PropertyValueFactory<>("column_codmassavolumica"));
        column_codmenzioni.setCellValueFactory(new PropertyValueFactory<>("column_codmenzioni"));
        column_codnumcertdop.setCellValueFactory(new PropertyValueFactory<>("column_codnumcertdop"));
        column_codorigineuve.setCellValueFactory(new PropertyValueFactory<>("column_codorigineuve"));
        column_codpaesiprovenienza.setCellValueFactory(new PropertyValueFactory<>("column_codpaesiprovenienza"));
        column_codpartita.setCellValueFactory(new PropertyValueFactory<>("column_codpartita"));
        column_codpraticheenologiche.setCellValueFactory(new PropertyValueFactory<>("column_codpraticheenologiche"));
        column_codprovenienza.setCellValueFactory(new PropertyValueFactory<>("column_codprovenienza"));
        column_codsian.setCellValueFactory(new PropertyValueFactory<>("column_codsian"));
        column_codsottozona.setCellValueFactory(new PropertyValueFactory<>("column_codsottozona"));
        column_codvarieta.setCellValueFactory(new PropertyValueFactory<>("column_codvarieta"));
        column_codvigna.setCellValueFactory(new PropertyValueFactory<>("column_codvigna"));
        column_codzonaviticola.setCellValueFactory(new PropertyValueFactory<>("column_codzonaviticola"));
        column_differenze.setCellValueFactory(new PropertyValueFactory<>("column_differenze"));
        column_percannata.setCellValueFactory(new PropertyValueFactory<>("column_percannata"));
        column_punti.setCellValueFactory(new PropertyValueFactory<>("column_esactly"));
        column_giacenzaSIAN.setCellValueFactory(new PropertyValueFactory<>("column_giacenzaSian"));
        column_giacenzaWBS.setCellValueFactory(new PropertyValueFactory<>("column_giacenzaWBS"));

        // A default date lets a refresh run without the user picking one first.
        dtp_alladata.setValue(LocalDate.now());

        // Each cell keeps one Button for its life; style and handler are set again on every
        // non-empty update, so a recycled cell always acts on its current row.
        Callback<TableColumn<ColumnTableSian, String>, TableCell<ColumnTableSian, String>> cellFactory
                = new Callback<TableColumn<ColumnTableSian, String>, TableCell<ColumnTableSian, String>>() {
                    @Override
                    public TableCell call(final TableColumn<ColumnTableSian, String> param) {
                        final TableCell<ColumnTableSian, String> cell = new TableCell<ColumnTableSian, String>() {

                            final Button btn = new Button("");

                            @Override
                            public void updateItem(String item, boolean empty) {
                                super.updateItem(item, empty);
                                // Empty cells, including those below the last row, drop the
                                // graphic so they show no button.
                                if (empty) {
                                    setGraphic(null);
                                    setText(null);
                                } else {
                                    btn.setStyle("-fx-min-height: 24px;-fx-min-width: 24px;-fx-background-size: 24px 24px;-fx-background-repeat: no-repeat;-fx-background-position: center;-fx-background-image: url('vin/images/fix.png')");
                                    btn.setOnAction(event -> {
                                        // The index is read at click time against the table's
                                        // items, which are the sorted and filtered view, so it
                                        // picks the row the user sees.
                                        ColumnTableSian person = getTableView().getItems().get(getIndex());
                                        System.out.println(person.getColumn_codsian() + "   " + person.getColumn_codwbs());
                                        // A match search runs only for a row with a WBS code and
                                        // no SIAN code; other rows produce only the console line
                                        // above.
                                        if (!person.getColumn_codwbs().equals("") && person.getColumn_codsian().equals("")) {
                                            String sdf = person.getColumn_codwbs();
                                            goSearchProductWBSSIAN(sdf);
                                        } else if (person.getColumn_codwbs().equals("") && !person.getColumn_codsian().equals("")) {

                                        }
                                    });
                                    setGraphic(btn);
                                    setText(null);
                                }
                            }
                        };
                        return cell;
                    }
                };

        column_button.setCellFactory(cellFactory);

        // Starts with an always-true predicate so every row is shown before any search text is
        // typed.
        filteredData = new FilteredList<>(lista_table, p -> true);
        editText_search.textProperty().addListener((observable, oldValue, newValue) -> {
            filteredData.setPredicate(person -> {

                // Empty or null text restores the full list.
                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }

                // Matching is a case-insensitive substring test on the SIAN code, then the WBS
                // code; e.g. "ab" matches "XAB1".
                String lowerCaseFilter = newValue.toLowerCase();

                if (person.getColumn_codsian().toLowerCase().contains(lowerCaseFilter)) {
                    return true;
                } else if (person.getColumn_codwbs().toLowerCase().contains(lowerCaseFilter)) {
                    return true;
                }
                return false;
            });
        });

        SortedList<ColumnTableSian> sortedData = new SortedList<>(filteredData);

        // Binding to the table's comparator makes header clicks sort the view without reordering
        // lista_table.
        sortedData.comparatorProperty().bind(table.comparatorProperty());

        // The table gets the sorted view, so rows must always be added or removed through
        // lista_table.
        table.setItems(sortedData);
    }

    /**
     * Writes an HSSF (.xls) workbook with one styled header row of 25 columns and one data row per
     * entry of lista_table in list order; the stock, difference and "esactly" values are not
     * exported. File and write errors are shown as alerts.
     */
    private void SaveFile(File file) {
        try {
            FileOutputStream fileOut = new FileOutputStream(file);
            HSSFWorkbook workbook = new HSSFWorkbook();
            HSSFSheet worksheet = workbook.createSheet("POI Worksheet");
            CellStyle style = workbook.createCellStyle();
            style.setFillForegroundColor(HSSFColor.LIGHT_BLUE.index);
            // Fill pattern code 1 is a solid fill, which the light blue foreground colour needs in
            // order to show.
            style.setFillPattern((short) 1);
            Font font = workbook.createFont();
            font.setColor(HSSFColor.WHITE.index);
            font.setBold(true);

            style.setFont(font);

            Row row1 = worksheet.createRow(0);
            Cell cell;
            cell = row1.createCell(0);
            cell.setCellValue("CODICE SIAN");
            cell.setCellStyle(style);
            cell = row1.createCell(1);
            cell.setCellValue("CODICE WBS");
            cell.setCellStyle(style);
            cell = row1.createCell(2);
            cell.setCellValue("CODICE CATEGORIA");
            cell.setCellStyle(style);
            cell = row1.createCell(3);
            cell.setCellValue("CODICE STATO FISICO");
            cell.setCellStyle(style);
            cell = row1.createCell(4);
            cell.setCellValue("ATTO CERTIFICATO");
            cell.setCellStyle(style);
            cell = row1.createCell(5);
            cell.setCellValue("ANNATA");
            cell.setCellStyle(style);
            cell = row1.createCell(6);
            cell.setCellValue("%ANNATA");
            cell.setCellStyle(style);
            cell = row1.createCell(7);
            cell.setCellValue("BIOLOGICO");
            cell.setCellStyle(style);
            cell = row1.createCell(8);
            cell.setCellValue("CODICE CLASSIFICAZIONE");
            cell.setCellStyle(style);
            cell = row1.createCell(9);
            cell.setCellValue("CODICE COLORE");
            cell.setCellStyle(style);
            cell = row1.createCell(10);
            cell.setCellValue("CODICE DOP/IGP");
            cell.setCellStyle(style);
            cell = row1.createCell(11);
            cell.setCellValue("CODICE EBACCHUS");
            cell.setCellStyle(style);
            cell = row1.createCell(12);
            cell.setCellValue("CODICE PARTITA");
            cell.setCellStyle(style);
            cell = row1.createCell(13);
            cell.setCellValue("CODICE SOTTOZONA");
            cell.setCellStyle(style);
            cell = row1.createCell(14);
            cell.setCellValue("CODICE VIGNA");
            cell.setCellStyle(style);
            cell = row1.createCell(15);
            cell.setCellValue("CODICE ZONA VITICOLA");
            cell.setCellStyle(style);
            cell = row1.createCell(16);
            cell.setCellValue("NUM.CERT.DOP");
            cell.setCellStyle(style);
            cell = row1.createCell(17);
            cell.setCellValue("DATA CERTIFICAZIONE");
            cell.setCellStyle(style);
            cell = row1.createCell(18);
            cell.setCellValue("MASSA VOLUMICA");
            cell.setCellStyle(style);
            cell = row1.createCell(19);
            cell.setCellValue("MENZIONI");
            cell.setCellStyle(style);
            cell = row1.createCell(20);
            cell.setCellValue("ORIGINE UVE");
            cell.setCellStyle(style);
            cell = row1.createCell(21);
            cell.setCellValue("PAESI PROVENIENZA");
            cell.setCellStyle(style);
            cell = row1.createCell(22);
            cell.setCellValue("PRATICHE ENOLOGICHE");
            cell.setCellStyle(style);
            cell = row1.createCell(23);
            cell.setCellValue("PROVENIENZA");
            cell.setCellStyle(style);
            cell = row1.createCell(24);
            cell.setCellValue("VARIETA");
            cell.setCellStyle(style);

            // Data rows start at index 1, below the header, so y always equals i + 1.
            int y = 1;
            for (int i = 0; i < lista_table.size(); i++) {
                Row row = worksheet.createRow((short) y);

                cell = row.createCell(0);
                // Column order must stay in step with the header cells above; each index here
                // pairs with the header at the same index.
                cell.setCellValue(lista_table.get(i).getColumn_codsian());
                cell = row.createCell(1);
                cell.setCellValue(lista_table.get(i).getColumn_codwbs());
                cell = row.createCell(2);
                cell.setCellValue(lista_table.get(i).getColumn_codcategoria());
                cell = row.createCell(3);
                cell.setCellValue(lista_table.get(i).getColumn_codstatofisico());
                cell = row.createCell(4);
                cell.setCellValue(lista_table.get(i).getColumn_codattocert());
                cell = row.createCell(5);
                cell.setCellValue(lista_table.get(i).getColumn_annata());
                cell = row.createCell(6);
                cell.setCellValue(lista_table.get(i).getColumn_percannata());
                cell = row.createCell(7);
                cell.setCellValue(lista_table.get(i).getColumn_codbiologico());
                cell = row.createCell(8);
                cell.setCellValue(lista_table.get(i).getColumn_codclassificazione());
                cell = row.createCell(9);
                cell.setCellValue(lista_table.get(i).getColumn_codcolore());
                cell = row.createCell(10);
                cell.setCellValue(lista_table.get(i).getColumn_coddopigp());
                cell = row.createCell(11);
                cell.setCellValue(lista_table.get(i).getColumn_codebacchus());
                cell = row.createCell(12);
                cell.setCellValue(lista_table.get(i).getColumn_codpartita());
                cell = row.createCell(13);
                cell.setCellValue(lista_table.get(i).getColumn_codsottozona());
                cell = row.createCell(14);
                cell.setCellValue(lista_table.get(i).getColumn_codvigna());
                cell = row.createCell(15);
                cell.setCellValue(lista_table.get(i).getColumn_codzonaviticola());
                cell = row.createCell(16);
                cell.setCellValue(lista_table.get(i).getColumn_codnumcertdop());
                cell = row.createCell(17);
                cell.setCellValue(lista_table.get(i).getColumn_coddatacertdop());
                cell = row.createCell(18);
                cell.setCellValue(lista_table.get(i).getColumn_codmassavolumica());
                cell = row.createCell(19);
                cell.setCellValue(lista_table.get(i).getColumn_codmenzioni());
                cell = row.createCell(20);
                cell.setCellValue(lista_table.get(i).getColumn_codorigineuve());
                cell = row.createCell(21);
                cell.setCellValue(lista_table.get(i).getColumn_codpaesiprovenienza());
                cell = row.createCell(22);
                cell.setCellValue(lista_table.get(i).getColumn_codpraticheenologiche());
                cell = row.createCell(23);
                cell.setCellValue(lista_table.get(i).getColumn_codprovenienza());
                cell = row.createCell(24);
                cell.setCellValue(lista_table.get(i).getColumn_codvarieta());
                y++;
            }
            // The whole workbook is built in memory and streamed to the file only at this point.
            workbook.write(fileOut);
            fileOut.flush();
            fileOut.close();

        } catch (FileNotFoundException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        } catch (IOException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }
    }

    /**
     * Runs the same modal progress flow as refresh but asks runMatchWBSSIAN to match one WBS
     * product code, then replaces the whole table content with the returned records. Stock
     * quantities and differences are not computed here, so they stay 0.0 and empty; failures while
     * loading the window are caught by the outer catch.
     */
    private void goSearchProductWBSSIAN(String prodotto) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/ProgressBarConfrontaSIAN.fxml"));
            Parent rootLayout = (Parent) loader.load();
            Scene scene = new Scene(rootLayout);
            Stage stage = new Stage();
            stage.setTitle("Documenti " + Wbs.labelAziendale);
            stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/vin/images/office.png")));
            stage.setScene(scene);
            ProgressBarConfrontaSIAN controller = loader.getController();
            // Passes the same fixed "TEST" value that the refresh uses before starting the work.
            controller.setVariabile("TEST");
            controller.runMatchWBSSIAN(prodotto);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.initStyle(StageStyle.UNDECORATED);
            stage.initStyle(StageStyle.TRANSPARENT);
            stage.showAndWait();

            String dataSelect = controller.getDataSelect();
            if (!dataSelect.contains("#ERR:")) {
                // The previous rows are discarded, so after a match search the table holds only
                // the match results.
                lista_table.clear();

                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(dataSelect);
                for (int i = 0; i < arrayJson.length(); i++) {
                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        // Unlike the refresh, "sian_massa_volumica" and "esactly" are read through
                        // get().toString(), so numeric JSON values are accepted and "esactly"
                        // fills the column bound to column_punti.
                        lista_table.add(new ColumnTableSian(rec.getString("codice"),
                                rec.getString("codice_prod"),
                                rec.getString("sian_cat_prodotto"),
                                rec.getString("sian_cod_stato_fisico"),
                                rec.getString("sian_atto_certificato"),
                                rec.getString("sian_annata"),
                                rec.get("sian_annata_percentuale").toString(),
                                rec.getString("sian_biologico"),
                                rec.getString("sian_classificazione"),
                                rec.getString("sian_colore"),
                                rec.getString("sian_codice_dop_igp"),
                                rec.getString("sian_cod_ebac"),
                                rec.getString("sian_cod_partita_gg_inv"),
                                rec.getString("sian_cod_sottozona"),
                                rec.getString("sian_cod_vigna"),
                                rec.getString("sian_cod_zona_viticola"),
                                rec.getString("num_ido"),
                                rec.getString("data_ido"),
                                rec.get("sian_massa_volumica").toString(),
                                rec.getString("sian_menzioni"),
                                rec.getString("sian_origine_uve"),
                                rec.getString("sian_paese_provenienza"),
                                rec.getString("sian_pratiche_eno"),
                                rec.getString("sian_paese"),
                                rec.getString("sian_varieta"),
                                rec.getString("sian_perc_varieta"),
                                rec.get("esactly").toString(),
                                0.00d,
                                0.00d,
                                ""
                        ));
                    } catch (Exception ex) {
                        // A failing record shows its error and stops parsing, keeping only the
                        // rows added before it.
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        return;
                    }
                }
            } else if (dataSelect.contains("java.net.SocketTimeoutException: Read timed out")) {
                // As in the refresh, only error results reach this test; a read timeout gets a
                // fixed message and other errors are shown as returned.
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Errore di comunicazione con il SIAN");
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", dataSelect);
            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

}
