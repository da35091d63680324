package vin.controller;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;
import org.json.JSONException;
import vin.Class.CheckBoxTableCell;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleCarico3;
import vin.Class.EditingCellDoubleScarico3;
import vin.Class.EditingCellDoubleString;
import vin.Uility.Utility;

/**
 * Controller for the FRAB tab. It has three product tables: tables 1 and 2 use unloading (scarico)
 * quantity cells and table 3 uses a loading (carico) cell. There is also a table of cellar
 * operations with a check box per row.
 */
public class TabFRABController  implements Initializable {

      /**
       * Backs cmbx_tenorezucchero3. The same list instance is handed to the combo box in
       * initialize, so riempiTenoreZucchero must fill this list, not replace it, or the combo box
       * will not see the new items.
       */
      ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();

    @FXML private TableColumn<ColumnTablePoolCompleta, Integer> column_id1;
    @FXML private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio1;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_prodotto1;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr1;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_codiceVasca1;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza1;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_capacita1;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_residuo1;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_percigp1;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltot1;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpot1;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleff1;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL1;     
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg1;     
    @FXML public DatePicker dtp_data;
    @FXML public TextArea note;

    @FXML private TableColumn<ColumnTablePoolCompleta, Integer> column_id2;
    @FXML private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio2;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_prodotto2;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr2;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_codiceVasca2;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza2;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_residuo2;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_capacita2;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_percigp2;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltot2;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpot2;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL2;     
    @FXML public TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg2;     
  
    @FXML public TextField editText_prodotto3;
    @FXML public ComboBox<CodiceDescrizione> cmbx_tenorezucchero3;

    @FXML private TableColumn<ColumnTablePoolCompleta, Integer> column_id3;
    @FXML private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio3;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_codiceVasca3;
    @FXML private TableColumn<ColumnTablePoolCompleta, String> column_descrVasca3;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza3;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_capacita3;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_residuo3;
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL3;     
    @FXML private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg3;     

    @FXML TableColumn<ColumnTableOperazioniCantina, Boolean> checked;
    @FXML TableColumn<ColumnTableOperazioniCantina, Integer> column_id;
    @FXML TableColumn<ColumnTableOperazioniCantina, Integer> column_progressivo;
    @FXML TableColumn<ColumnTableOperazioniCantina, String> column_data;
    @FXML TableColumn<ColumnTableOperazioniCantina, String> column_operazione;
    @FXML TableColumn<ColumnTableOperazioniCantina, String> column_codicetipovino;
    @FXML TableColumn<ColumnTableOperazioniCantina, Double> column_qta;

    /**
     * Reset to false by initialize after resetta(), so the tab always opens out of edit mode.
     */
    public boolean flag_modifica=false;
    boolean GESTIONE_VASCHE = false;
    /**
     * Read from the parameters in initialize. It is false until initialize runs.
     */
    boolean KG_ROUNDUP = false; //arrotonda i kg verso l'alto
    /**
     * Boxed Integer: the parameter map can leave it null, and unboxing it then throws
     * NullPointerException.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
    
    /**
     * Initializes the controller class.
     * @param url
     * @param rb
     */
    public void initialize(URL url, ResourceBundle rb) {
        try {
            // Shared parameter map. The casts below throw ClassCastException if a key holds
            // another type. A missing key gives null, which is stored as is. These errors are not
            // among the ones caught at the end of this method, so they escape initialize.
            HashMap lis = FXMLDocumentController.util.getParameters();
            GESTIONE_VASCHE = (Boolean) lis.get("GESTIONE_VASCHE");
            KG_ROUNDUP = (Boolean) lis.get("KG_ROUNDUP"); 
            WBS_SHOW_LISTE_OPERAZIONI = (Integer) lis.get("WBS_SHOW_LISTE_OPERAZIONI"); 

            // PropertyValueFactory looks up the accessor by reflection from the given name, for
            // example "column_id" leads to getColumn_id() or column_idProperty(). Renaming a
            // getter in the row classes leaves the cell blank without any error.
            checked.setCellValueFactory(new PropertyValueFactory<>("checked"));
            column_id.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_data.setCellValueFactory(new PropertyValueFactory<>("column_data"));
            column_operazione.setCellValueFactory(new PropertyValueFactory<>("column_operazione"));
            column_codicetipovino.setCellValueFactory(new PropertyValueFactory<>("column_codicetipovino"));
            column_qta.setCellValueFactory(new PropertyValueFactory<>("column_qta"));
            column_progressivo.setCellValueFactory(new PropertyValueFactory<>("column_progressivo"));
            // The check-box column uses the project's own CheckBoxTableCell from vin.Class, not
            // the JavaFX class of the same name. The import decides which one is used.
            checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
                @Override
                public TableCell<ColumnTableOperazioniCantina, Boolean> call(TableColumn<ColumnTableOperazioniCantina, Boolean> column) {

                    return new CheckBoxTableCell<>();
                }
            });
            
            // The three product tables share the same row type and property names, so matching
            // columns in each table bind to the same getters.
            column_id1.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_prodotto1.setCellValueFactory(new PropertyValueFactory<>("column_prodotto"));
            column_prodottodescr1.setCellValueFactory(new PropertyValueFactory<>("column_prodottodescr"));
            column_codiceVasca1.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
            column_giacenza1.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
            column_residuo1.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
            column_percigp1.setCellValueFactory(new PropertyValueFactory<>("column_percigp"));
            column_titoloalcoltot1.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcoltot"));
            column_titoloalcolpot1.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcolpot"));
            column_titoloalcoleff1.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcoleff"));
            column_qtaL1.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
            column_qtaKg1.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
            column_invio1.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
            column_capacita1.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));
            // The capacity bindings for all three tables are grouped here. column_capacita3 has a
            // value factory but no edit cell, so it stays read-only.
            column_capacita2.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));
            column_capacita3.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));
            
            
            column_id2.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_prodotto2.setCellValueFactory(new PropertyValueFactory<>("column_prodotto"));
            column_prodottodescr2.setCellValueFactory(new PropertyValueFactory<>("column_prodottodescr"));
            column_codiceVasca2.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
            column_titoloalcoltot2.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcoltot"));
            column_titoloalcolpot2.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcolpot"));
            column_percigp2.setCellValueFactory(new PropertyValueFactory<>("column_percigp"));
            column_giacenza2.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
            column_residuo2.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
            column_qtaL2.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
            column_qtaKg2.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
            column_invio2.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
            
            
            // Table 3 has no product, alcohol or IGP percentage columns. The product for this
            // table comes from editText_prodotto3 and cmbx_tenorezucchero3 instead.
            column_id3.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_codiceVasca3.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
            column_descrVasca3.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
            column_giacenza3.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
            column_residuo3.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
            column_qtaL3.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
            column_qtaKg3.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
            column_invio3.setCellValueFactory(new PropertyValueFactory<>("column_invio"));

            
            // The factories are built once but produce a new cell each time they are called.
            // TableView asks for many cells per column, so one cell instance must never be shared.
            Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> invioflag = 
                (TableColumn<ColumnTablePoolCompleta, Boolean> column) -> new EditingCellBoolean();
                 
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> scarico = 
                (TableColumn<ColumnTablePoolCompleta, Double> column) -> new EditingCellDoubleScarico3("");
            
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> carico = (TableColumn<ColumnTablePoolCompleta, Double> column) -> new EditingCellDoubleCarico3("");
            
        
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> cellDouble = 
            (TableColumn<ColumnTablePoolCompleta, String> column) -> new EditingCellDoubleString();

            // When tank management is off, stock and remaining-space columns are hidden in all
            // three tables. Capacity stays visible.
            if (GESTIONE_VASCHE==false)  {column_giacenza1.setVisible(false); column_giacenza2.setVisible(false); column_giacenza3.setVisible(false);
                column_residuo2.setVisible(false); column_residuo1.setVisible(false); column_residuo3.setVisible(false);}
            
            // resetta, clearCampi and refreshLista run before the cell factories and commit
            // handlers are attached below. Rows loaded here are still shown with the new
            // factories, because TableView builds its cells lazily.
            resetta();
            editText_prodotto3.setEditable(true);
            flag_modifica=false;
            
        clearCampi();
        refreshLista();
        
        column_invio1.setCellFactory( invioflag );
        // Writes the new value into the row object by its row index. Without this handler the edit
        // would show in the cell but not reach the model.
        column_invio1.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
                    ).setColumn_invio(t.getNewValue());
                }
            });

        
        // Kilograms and litres are checked by separate methods. Any exception thrown by the check
        // is swallowed, so a failed check leaves the row as the method left it and shows no
        // message.
        column_qtaKg1.setCellFactory( scarico );
        column_qtaKg1.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        scaricoControlloKg(t);
                    } catch (Exception e){}
                }
            });
        
        column_qtaL1.setCellFactory( scarico );
        column_qtaL1.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        scaricoControlloL(t);
                    } catch (Exception e){}
                }
            });    
        
        
        // The alcohol and IGP columns hold Strings edited in a numeric-style cell. The value is
        // stored unchanged as the String the cell commits.
        column_titoloalcoleff1.setCellFactory( cellDouble );
        column_titoloalcoleff1.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
                    ).setColumn_titoloalcoleff(t.getNewValue());
                }
            });        

        column_titoloalcoltot1.setCellFactory( cellDouble );
        column_titoloalcoltot1.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
                    ).setColumn_titoloalcoltot(t.getNewValue());
                }
            });        
       
        column_titoloalcolpot1.setCellFactory( cellDouble );
        column_titoloalcolpot1.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
                    ).setColumn_titoloalcolpot(t.getNewValue());
                }
            });        

        
        column_percigp1.setCellFactory( cellDouble );
        column_percigp1.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
                    ).setColumn_percigp(t.getNewValue());
                }
            });     
        
        
        column_invio2.setCellFactory( invioflag );
        column_invio2.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
                    ).setColumn_invio(t.getNewValue());
                }
            });
        
        column_qtaKg2.setCellFactory( scarico );
        column_qtaKg2.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        scaricoControlloKg(t);
                    } catch (Exception e){}
                }
            });
        
        column_qtaL2.setCellFactory( scarico );
        column_qtaL2.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        scaricoControlloL(t);
                    } catch (Exception e){}
                }
            });        
        
        column_titoloalcoltot2.setCellFactory( cellDouble );
        column_titoloalcoltot2.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
                    ).setColumn_titoloalcoltot(t.getNewValue());
                }
            });        
       
        column_titoloalcolpot2.setCellFactory( cellDouble );
        column_titoloalcolpot2.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
                    ).setColumn_titoloalcolpot(t.getNewValue());
                }
            });        

        
        column_percigp2.setCellFactory( cellDouble );
        column_percigp2.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
                    ).setColumn_percigp(t.getNewValue());
                }
            });     
        
        column_invio3.setCellFactory( invioflag );
        column_invio3.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                    t.getTablePosition().getRow())
                    ).setColumn_invio(t.getNewValue());
                }
            });

                  
        // Loading into table 3 is checked through caricoControlloKg and caricoControlloL.
        // Exceptions are swallowed in the same way as the unloading handlers.
        column_qtaKg3.setCellFactory( carico );
        column_qtaKg3.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        caricoControlloKg(t);
                    } catch (Exception e){}
                }
            });
         
           
        column_qtaL3.setCellFactory( carico );
        column_qtaL3.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
            @Override
            public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        caricoControlloL(t);
                    } catch (Exception e){}
                }
            });
         
             
        // Caps the notes at 250 characters.
        Utility.addTextLimiter(note, 250);
        // The date defaults to today each time the tab is initialised.
        dtp_data.setValue(LocalDate.now());

        // The list is attached before riempiTenoreZucchero fills it, so the combo box shows the
        // items as they arrive through the observable list.
        cmbx_tenorezucchero3.setItems(lista_tenorezucchero); 
        riempiTenoreZucchero();

        // Reacts to every text change in the table-3 product field, including changes made in
        // code, not only typing.
        editText_prodotto3.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue)
                -> _lambda$initialize$0(observable, oldValue, newValue));
        
        } catch (IOException | URISyntaxException | JSONException ex) {
            // Only I/O, URI and JSON errors reach this alert. Any setup step after the failing
            // call is skipped, so the remaining columns may be left without factories or handlers.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());      
        }
    }    
        
}
