/*
 * Drives a JavaFX screen that compares per-code quantities from a SIAN data source with WBS
 * quantities at a chosen date, shows the rows in a searchable, sortable table and exports them to
 * an .xls file. The initialize method chains the backing list lista_table through a FilteredList
 * and a SortedList into the table. The refresh, matchup and goSearchProductWBSSIAN methods each
 * open the same modal progress window, start a job on its controller, block in showAndWait, and
 * then read the controller's result string. The refresh and goSearchProductWBSSIAN methods rebuild
 * lista_table from that JSON, and SaveFile writes that same list out.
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
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.ColumnTableSian;
import vin.Wbs;

public class StampaConfrontaSIANREALEController implements Initializable{

    /**
     * Backing list shared by every method here: refresh and goSearchProductWBSSIAN clear and
     * refill it, the filter and sort chain show it, and SaveFile exports it. Because the table
     * shows a wrapped view, edits must go to this list and not to table.getItems().
     */
    ObservableList<ColumnTableSian> lista_table = FXCollections.observableArrayList();
    /**
     * Stays null until initialize runs; the search listener and the table both depend on the
     * instance created there.
     */
    FilteredList<ColumnTableSian> filteredData = null; 
     
    @FXML private TextField editText_search;
    @FXML private TableView<ColumnTableSian> table;
    
    @FXML private TableColumn<ColumnTableSian, String> column_codsian;
    @FXML private TableColumn<ColumnTableSian, String> column_codwbs;
    @FXML private TableColumn<ColumnTableSian, String> column_codcategoria;
    @FXML private TableColumn<ColumnTableSian, String> column_codstatofisico;
    @FXML private TableColumn<ColumnTableSian, String> column_codattocert;
    @FXML private TableColumn<ColumnTableSian, String> column_differenze;
    @FXML private TableColumn<ColumnTableSian, String> column_annata;
    @FXML private TableColumn<ColumnTableSian, String> column_percannata;
    @FXML private TableColumn<ColumnTableSian, String> column_codbiologico;
    @FXML private TableColumn<ColumnTableSian, String> column_codclassificazione;
    @FXML private TableColumn<ColumnTableSian, String> column_codcolore;
    @FXML private TableColumn<ColumnTableSian, String> column_coddopigp;
    @FXML private TableColumn<ColumnTableSian, String> column_codebacchus;
    @FXML private TableColumn<ColumnTableSian, String> column_codpartita;
    @FXML private TableColumn<ColumnTableSian, String> column_codsottozona;
    @FXML private TableColumn<ColumnTableSian, String> column_codvigna;
    @FXML private TableColumn<ColumnTableSian, String> column_codzonaviticola;
    @FXML private TableColumn<ColumnTableSian, String> column_codnumcertdop;
    @FXML private TableColumn<ColumnTableSian, String> column_coddatacertdop;
    @FXML private TableColumn<ColumnTableSian, String> column_codmassavolumica;
    @FXML private TableColumn<ColumnTableSian, String> column_codmenzioni;
    @FXML private TableColumn<ColumnTableSian, String> column_codorigineuve;
    @FXML private TableColumn<ColumnTableSian, String> column_codpaesiprovenienza;
    @FXML private TableColumn<ColumnTableSian, String> column_codpraticheenologiche;
    @FXML private TableColumn<ColumnTableSian, String> column_codprovenienza;
    @FXML private TableColumn<ColumnTableSian, String> column_codvarieta;
    @FXML private TableColumn<ColumnTableSian, Double> column_giacenzaSIAN;
    @FXML private TableColumn<ColumnTableSian, String> column_button;

    @FXML private TableColumn<ColumnTableSian, String> column_punti;
    @FXML private TableColumn<ColumnTableSian, Double> column_giacenzaWBS;

    @FXML JFXDatePicker  dtp_alladata; 
     
    @FXML
    void btnDownloadExcell(ActionEvent event) {
        // Shows a save dialog limited to .xls files; a null result means the user cancelled, and
        // then nothing is written.
        FileChooser fileChooser = new FileChooser(); 
        //Set extension filter
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("excel files (*.xls)", new String[] { "*.xls" });
        fileChooser.getExtensionFilters().add(extFilter);
        File file = fileChooser.showSaveDialog(table.getContextMenu()); // deve essere visibile la tabella altrimenti non mi apre il dialog
        if(file != null){  
            SaveFile(file);
            // Printed even when SaveFile has failed, because SaveFile catches its own I/O errors
            // and reports them in an alert.
            System.out.println("DONE");
        }
    }

    @FXML
    void btnRefreshTable(ActionEvent event) throws Exception {
        refresh();
    }

     @FXML
    void btnRefreshTableAndAssocia(ActionEvent event) throws Exception {
        matchup();
    }

    /**
     * Starts the association job for the chosen date. It only reports the outcome and never
     * touches lista_table, so the table keeps its old rows until a refresh.
     */
    private void matchup() throws JSONException, Exception {
 
        String alladata="";
         
        // LocalDate.toString gives the ISO-8601 year-month-day form. That string goes to the job,
        // so the text stays empty only when no date is picked.
        LocalDate dt = dtp_alladata.getValue();
        if(dt!=null)
        {
            alladata = dt.toString();
        }
        
        if(alladata.equals("")){
            FXMLDocumentController.toast.startToast("(Alla Data) Campo obbligatorio", "ERRORE", "ERRORE");
            return;
        }

        // FXMLLoader.getController returns the controller only after load(), so the load must come
        // before the getController call below.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/ProgressBarConfrontaSIAN.fxml"));
        Parent rootLayout = (Parent) loader.load();  
        Scene scene = new Scene(rootLayout);                             
        Stage stage = new Stage();                 
        stage.setTitle("Documenti "+Wbs.labelAziendale);
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/office.png")));
        stage.setScene(scene); 

        //MANDO UN PARAMETRO AL PROGRESS BAR DA EFFETTUARE
        ProgressBarConfrontaSIAN controller = loader.getController();
        //Passo il primo parametro
        controller.setVariabile("REALE");
        controller.runWorkAssocia(alladata);
        //END PROGRESS BAR
        stage.initModality(Modality.APPLICATION_MODAL); // inibisce il parent
        stage.setResizable(false);
        stage.initStyle(StageStyle.UNDECORATED);
        // Both initStyle calls take place before the stage is shown; the later one, TRANSPARENT,
        // is the style the stage uses.
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.showAndWait();  //BLOCCA AL RITORNO FINCHE LA FINESTRA NON VIENE CHIUSA IN QUESTO CASO

        // The result string is checked for error markers: any "#ERR:" gives the communication
        // alert, a read-timeout text gives the same alert, and any other text counts as success.
        String dataSelect = controller.getDataSelect();
    
        if(dataSelect.contains("#ERR:"))
        {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Errore di comunicazione con il SIAN");
        }
        else if(dataSelect.contains("java.net.SocketTimeoutException: Read timed out"))
        {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Errore di comunicazione con il SIAN");  
        }
        else
        {
            FXMLDocumentController.toast.startToast("Associazione eseguita con successo", "SUCCESSO", "SUCCESSO");
        }
    }
    
     /**
      * Reloads the table for the chosen date in four passes, whose order matters: parse the JSON
      * rows, set SIAN quantities from the controller's map, sum WBS quantities per row, then
      * compute differences from the two quantities.
      */
     private void refresh() throws JSONException, Exception {
         
        String alladata="";
         
        LocalDate dt = dtp_alladata.getValue();
        if(dt!=null)
        {
            alladata = dt.toString();
        }
        
        if(alladata.equals("")){
            FXMLDocumentController.toast.startToast("(Alla Data) Campo obbligatorio", "ERRORE", "ERRORE");
            return;
        }

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/ProgressBarConfrontaSIAN.fxml"));
        Parent rootLayout = (Parent) loader.load();  
        Scene scene = new Scene(rootLayout);                             
        Stage stage = new Stage();                 
        stage.setTitle("Documenti "+Wbs.labelAziendale);
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/office.png")));
        stage.setScene(scene); 

        //MANDO UN PARAMETRO AL PROGRESS BAR DA EFFETTUARE
        ProgressBarConfrontaSIAN controller = loader.getController();
        //Passo il primo parametro
        controller.setVariabile("REALE");
        controller.runWork(alladata);
        //END PROGRESS BAR
        stage.initModality(Modality.APPLICATION_MODAL); // inibisce il parent
        stage.setResizable(false);
        stage.initStyle(StageStyle.UNDECORATED);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.showAndWait();  //BLOCCA AL RITORNO FINCHE LA FINESTRA NON VIENE CHIUSA IN QUESTO CASO

        String dataSelect = controller.getDataSelect();

        // Any result without "#ERR:" is treated as a JSON array. The timeout branch below is
        // reached only when "#ERR:" is present, and any other error text is shown to the user as
        // it stands.
        if(!dataSelect.contains("#ERR:"))
        {
            // The list is cleared before parsing, so a parse failure leaves only the rows read
            // before the bad record.
            lista_table.clear();
            
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(dataSelect);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    // The getString calls throw when a key is missing; "sian_annata_percentuale"
                    // is read with get().toString() so that a numeric value is also accepted. The
                    // 27th argument is empty here, while goSearchProductWBSSIAN fills it from
                    // "esactly".
                    JSONObject rec = arrayJson.getJSONObject(i);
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
                            0.00,0.00,""));
                } catch (Exception ex) {
                    // On the first bad record the method alerts and returns, so the quantity and
                    // difference passes below are skipped for all rows.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }
            }
            
              //MATCHO LA QUANTITA' SIAN CON LA TABELLA
            HashMap<String, Double> dataHashMapSelect = controller.getDataHashMapSelect();
            // The map is scanned in full for each row. Map keys are unique, so at most one entry
            // matches a row, and a row whose untrimmed SIAN code matches no key keeps the quantity
            // given by the constructor.
            for (int i = 0; i < lista_table.size(); i++) 
            {
                for (Map.Entry<String, Double> entry : dataHashMapSelect.entrySet()) 
                {
                    String key = entry.getKey();
                    Double value = entry.getValue();

                    if(key.equals(lista_table.get(i).getColumn_codsian()))
                    {
                        lista_table.get(i).setColumn_giacenzaSian(value);
                    }
                }
            }
              
            //CALCOLO LE GIACENZA WBS DAL CODICI WBS CORRISPONDENTI
            for (int i = 0; i < lista_table.size(); i++) 
            {
                // A row with an empty code, or only "|", keeps the WBS quantity set by the
                // constructor. String.split drops trailing empty pieces, so "A|" sums only "A",
                // while a leading "|" passes an empty first piece to getGiacenzaProdotto.
                String cods = lista_table.get(i).getColumn_codwbs().trim();
                if(!cods.equals("") && !cods.equals("|"))  // i codici WBS sono separati da '|'
                {
                    String[] splitter = cods.split("\\|");
                    // Worked example: the codes "A|B" give giacenza = getGiacenzaProdotto("A",
                    // alladata) + getGiacenzaProdotto("B", alladata), both read at the same date
                    // as the SIAN data.
                    Double giacenza=0.00;
                    for (String string : splitter) {
                        giacenza+=FXMLDocumentController.util.getGiacenzaProdotto(string, alladata);
                    }
                    lista_table.get(i).setColumn_giacenzaWBS(giacenza);
                }
            }
               
            //CALCOLO LA DIFFERENZA DI QUANTITA' FRA SIAN E WBS
            for (int i = 0; i < lista_table.size(); i++) 
            {
                    // Worked example: SIAN 120.5 and WBS 100.0 give diff 20.5, stored as the text
                    // "20.5". If either code is empty or the SIAN quantity is zero or negative,
                    // the column holds "0.0".
                    String cods = lista_table.get(i).getColumn_codsian().trim();
                    String codwbs = lista_table.get(i).getColumn_codwbs().trim();
                    double qtasian = lista_table.get(i).getColumn_giacenzaSian();
                    double diff=0.00;
                    if(!cods.equals("") && !codwbs.equals("") && qtasian>0) // solo se entrambi i codici ci sono e la giacenza SIAN è positiva
                    {
                        diff = qtasian-lista_table.get(i).getColumn_giacenzaWBS();
                    }

                    lista_table.get(i).setColumn_differenze(diff+"");
            }
        }
        else if(dataSelect.contains("java.net.SocketTimeoutException: Read timed out"))
        {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Errore di comunicazione con il SIAN");  
        }
        else
        {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", dataSelect);
        } 
    }
     
    public void initialize(URL url, ResourceBundle rb) {
        // PropertyValueFactory finds each value by reflection from the given name, trying a
        // columnXxxProperty()-style method first and then a getter such as getColumn_codwbs. A
        // misspelled name gives an empty column with no compile error.
        column_codwbs.setCellValueFactory(new PropertyValueFactory<ColumnTableSian,String>("column_codwbs"));
        column_codcategoria.setCellValueFactory(new PropertyValueFactory<ColumnTableSian,String>("column_codcategoria"));
        column_codstatofisico.setCellValueFactory(new PropertyValueFactory<ColumnTableSian,String>("column_codstatofisico"));
        column_annata.setCellValueFactory(new PropertyValueFactory<ColumnTableSian,String>("column_annata"));
        column_codattocert.setCellValueFactory(new PropertyValueFactory<ColumnTableSian,String>("column_codattocert"));
        column_codbiologico.setCellValueFactory(new PropertyValueFactory<ColumnTableSian,String>("column_codbiologico"));
        column_codclassificazione.setCellValueFactory(new PropertyValueFactory<ColumnTableSian,String>("column_codclassificazione"));
        column_codcolore.setCellValueFactory(new PropertyValueFactory<ColumnTableSian,String>("column_codcolore"));
        column_coddatacertdop.setCellValueFactory(new PropertyValueFactory<ColumnTableSian,String>("column_coddatacertdop"));
        column_coddopigp.setCellValueFactory(new PropertyValueFactory<ColumnTableSian,String>("column_coddopigp"));
        column_codebacchus.setCellValueFactory(new PropertyValueFactory<ColumnTableSian,String>("column_codebacchus"));
        column_codmassavolumica.setCellValueFactory(new PropertyValueFactory<ColumnTableSian,String>("column_codmassavolumica"));
        column_codmenzioni.setCellValueFactory(new PropertyValueFactory<ColumnTableSian,String>("column_codmenzioni"));
        column_codnumcertdop.setCellValueFactory(new PropertyValueFactory<ColumnTableSian,String>("column_codnumcertdop"));
        column_codorigineuve.setCellValueFactory(new PropertyValueFactory<ColumnTableSian,String>("column_codorigineuve"));
        column_codpaesiprovenienza.setCellValueFactory(new PropertyValueFactory<ColumnTableSian,String>("column_codpaesiprovenienza"));
        column_codpartita.setCellValueFactory(new PropertyValueFactory<ColumnTableSian,String>("column_codpartita"));
        column_codpraticheenologiche.setCellValueFactory(new PropertyValueFactory<ColumnTableSian,String>("column_codpraticheenologiche"));
        column_codprovenienza.setCellValueFactory(new PropertyValueFactory<ColumnTableSian,String>("column_codprovenienza"));
        column_codsian.setCellValueFactory(new PropertyValueFactory<ColumnTableSian,String>("column_codsian"));
        column_codsottozona.setCellValueFactory(new PropertyValueFactory<ColumnTableSian,String>("column_codsottozona"));
        column_codvarieta.setCellValueFactory(new PropertyValueFactory<ColumnTableSian,String>("column_codvarieta"));
        column_codvigna.setCellValueFactory(new PropertyValueFactory<ColumnTableSian,String>("column_codvigna"));
        column_codzonaviticola.setCellValueFactory(new PropertyValueFactory<ColumnTableSian,String>("column_codzonaviticola"));     
        column_percannata.setCellValueFactory(new PropertyValueFactory<ColumnTableSian,String>("column_percannata"));
        column_differenze.setCellValueFactory(new PropertyValueFactory<ColumnTableSian,String>("column_differenze"));
        // The points column reads the "column_esactly" property, which only goSearchProductWBSSIAN
        // fills from the JSON "esactly" field; refresh leaves it empty.
        column_punti.setCellValueFactory(new PropertyValueFactory<ColumnTableSian,String>("column_esactly"));
        column_giacenzaSIAN.setCellValueFactory(new PropertyValueFactory<ColumnTableSian,Double>("column_giacenzaSian"));
        
        dtp_alladata.setValue(LocalDate.now());  //di default mi metto ad oggi
        
        
        column_giacenzaWBS.setCellValueFactory(new PropertyValueFactory<ColumnTableSian,Double>("column_giacenzaWBS"));
        
        // The button column has no cell value factory, so each item is null; whether a button is
        // drawn depends only on the empty flag, which marks rows beyond the data.
        Callback<TableColumn<ColumnTableSian, String>, TableCell<ColumnTableSian, String>> cellFactory
                =
                new Callback<TableColumn<ColumnTableSian, String>, TableCell<ColumnTableSian, String>>() {
            @Override
            public TableCell call(final TableColumn<ColumnTableSian, String> param) {
                final TableCell<ColumnTableSian, String> cell = new TableCell<ColumnTableSian, String>() {

                    // Each cell keeps a single button for its lifetime, because JavaFX reuses
                    // cells while scrolling; the action is set again on each update and reads the
                    // row at click time.
                    final Button btn = new Button("");
                    
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            btn.setStyle("-fx-min-height: 24px;-fx-min-width: 24px;-fx-background-size: 24px 24px;"
                             + "-fx-background-repeat: no-repeat;-fx-background-position: center;"
                             + "-fx-background-image: url('vin/images/fix.png')");
                            btn.setOnAction(event -> {
                                // getIndex is an index into the sorted and filtered view the table
                                // shows, so it picks the row the user clicked and not the same
                                // index in lista_table.
                                ColumnTableSian person = getTableView().getItems().get(getIndex());
                                System.out.println(person.getColumn_codsian()+"   "+person.getColumn_codwbs());
                               
                                // A search runs only when the row has a WBS code and no SIAN code;
                                // rows with both codes, neither code, or only a SIAN code do
                                // nothing when clicked.
                                if(!person.getColumn_codwbs().equals("") && person.getColumn_codsian().equals(""))//se presente solo il wbs cerco il codice sian corrispondente
                                {
                                       // This replaces the whole table with the search results, so
                                       // the rows currently shown are lost.
                                       goSearchProductWBSSIAN(person.getColumn_codwbs());
                                }
                                else if(person.getColumn_codwbs().equals("") && !person.getColumn_codsian().equals(""))//se presente solo il sian
                                {
                                        //consentire di editare IL CODICE WBS? O non dare per scontato che se c'è, sia assegnato allo stesso codice sian?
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
        // The predicate starts as true for all rows, so the table shows everything until text is
        // typed in the search field.
        filteredData = new FilteredList(lista_table, e -> true);
        
        editText_search.textProperty().addListener((observable, oldValue, newValue) -> {
            // Each keystroke replaces the predicate. A row stays visible when the filter text,
            // compared in lower case, appears in its SIAN code or its WBS code; typing "ab"
            // matches "XAB1".
            filteredData.setPredicate(person -> {
            // If filter text is empty, display all rows.
                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }
                String lowerCaseFilter = newValue.toLowerCase();

                if (person.getColumn_codsian().toLowerCase().contains(lowerCaseFilter)) {
                    return true; // Filter matches SIAN code.
                } else if (person.getColumn_codwbs().toLowerCase().contains(lowerCaseFilter)) {
                    return true; // Filter matches WBS code.
                }
                return false; // Does not match.
            });
        });

        // Binding to the table's comparator lets header clicks sort only this view, so lista_table
        // keeps the order in which the rows were loaded.
        SortedList<ColumnTableSian> sortedData = new SortedList(filteredData);
        sortedData.comparatorProperty().bind(table.comparatorProperty());
        table.setItems(sortedData);

    }
    
    /**
     * Writes every row of lista_table to one sheet, so the export ignores the search filter and
     * the on-screen sort. Row 0 holds styled headers for columns 0 to 24; the SIAN, WBS,
     * difference and points values are not exported.
     */
    private void SaveFile(File file)
    { 
        try 
        { 
            FileOutputStream fileOut = new FileOutputStream(file);
            HSSFWorkbook workbook = new HSSFWorkbook();
            HSSFSheet worksheet = workbook.createSheet("POI Worksheet");  
            // One style object, white bold text on a solid light blue fill, is shared by all
            // header cells; the data cells keep the default style.
            CellStyle style = workbook.createCellStyle();
            style.setFillForegroundColor(HSSFColor.LIGHT_BLUE.index);
            style.setFillPattern(CellStyle.SOLID_FOREGROUND);

            Font font = workbook.createFont();
            font.setColor(HSSFColor.WHITE.index);
            font.setBold(true);
            style.setFont(font);   

            Row row1 = worksheet.createRow(0);
            
            Cell cell = row1.createCell(0);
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

            // Data rows begin at index 1, below the header row, and each header index matches the
            // data cell written with the same index.
            int y=1;
            for (int i = 0; i < lista_table.size(); i++) {
                Row row = worksheet.createRow((short) y);  
                
                cell = row.createCell(0); 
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
            // The workbook is written in one step to a stream that was opened at the start, which
            // creates or empties the file before any rows are built.
            workbook.write(fileOut);
            fileOut.flush();
            fileOut.close();  
        }
        catch(FileNotFoundException e){  FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString()); }
        catch(IOException e) {  FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString()); }
    } 

    /**
     * Runs the WBS-to-SIAN match job for one WBS code and replaces the table with its JSON rows.
     * Unlike refresh, it does not run the quantity or difference passes afterwards.
     */
    private void goSearchProductWBSSIAN(String prodotto) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/ProgressBarConfrontaSIAN.fxml"));
            Parent rootLayout = (Parent) loader.load();
            Scene scene = new Scene(rootLayout);
            Stage stage = new Stage();
            stage.setTitle("Documenti " + Wbs.labelAziendale);
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/office.png")));
            stage.setScene(scene);

            //MANDO UN PARAMETRO AL PROGRESS BAR DA EFFETTUARE
            ProgressBarConfrontaSIAN controller = loader.getController();
            //Passo il primo parametro
            controller.setVariabile("REALE");
            // As in refresh, the job is started before the modal window is shown, and its result
            // is read only after showAndWait returns.
            controller.runMatchWBSSIAN(prodotto);
            //END PROGRESS BAR
            stage.initModality(Modality.APPLICATION_MODAL); // inibisce il parent
            stage.setResizable(false);
            stage.initStyle(StageStyle.UNDECORATED);
            stage.initStyle(StageStyle.TRANSPARENT);
            stage.showAndWait();  //BLOCCA AL RITORNO FINCHE LA FINESTRA NON VIENE CHIUSA IN QUESTO CASO

            String dataSelect = controller.getDataSelect();

            if (!dataSelect.contains("#ERR:")) {
                // The current rows are dropped before parsing, so an error or an empty result
                // array leaves the table empty or partly filled.
                lista_table.clear();

                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(dataSelect);
                for (int i = 0; i < arrayJson.length(); i++) {
                    try {
                        // This parse differs from refresh's: "sian_massa_volumica" is read with
                        // get().toString() so that numbers are accepted, and the 27th argument
                        // comes from "esactly", which feeds the points column.
                        JSONObject rec = arrayJson.getJSONObject(i);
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
                                rec.get("sian_massa_volumica").toString(),
                                rec.getString("sian_menzioni"),
                                rec.getString("sian_origine_uve"),
                                rec.getString("sian_paese_provenienza"),
                                rec.getString("sian_pratiche_eno"),
                                rec.getString("sian_paese"),
                                rec.getString("sian_varieta"),
                                rec.getString("sian_perc_varieta"),
                                rec.get("esactly").toString(),
                                0.00, 0.00, ""));
                    } catch (Exception ex) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        return;
                    }
                }
            } else if (dataSelect.contains("java.net.SocketTimeoutException: Read timed out")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Errore di comunicazione con il SIAN");
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", dataSelect);
            }
        } catch (Exception ex) {
            // The outer catch also covers failures in loading the FXML or the icon resource, which
            // are reported in an alert and not thrown to the button handler.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
            return;
        }
    }

}
