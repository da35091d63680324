package vin.controller;
import java.net.URL;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;

import vin.Class.CheckBoxTableCell;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;
import vin.Class.ComboBoxCell;
import vin.Class.DatePickerCell;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleCarico3;
import vin.Class.EditingCellDoublePoolCompleta;
import vin.Class.EditingCellDoubleScarico3;
import vin.Class.EditingCellDoubleString;
import vin.Class.EditingCellStringDocumenti;
import vin.Uility.Utility;

/**
 * FXML Controller class
 */
public class TabBABSController implements Initializable {

    @FXML
    public DatePicker dtp_data;
    @FXML
    public TextArea note;

    @FXML 
    private TableView<ColumnTablePoolCompleta> table_vasca1;           
    @FXML 
    private  TableColumn<ColumnTablePoolCompleta,Boolean> column_invio1;
    @FXML 
    private TableColumn<ColumnTablePoolCompleta,String> column_prodotto1;
   @FXML 
    private TableColumn<ColumnTablePoolCompleta,String> column_prodottodescr1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta,Integer> column_idvasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta,String> column_codicevasca1;
          @FXML
          private TableColumn<ColumnTablePoolCompleta, String> column_descrvasca1;          
  @FXML
         private  TableColumn<ColumnTablePoolCompleta,Double> column_giacenzavasca1;
  @FXML
         private  TableColumn<ColumnTablePoolCompleta,Double> column_capacitavasca1;
  @FXML
          private TableColumn<ColumnTablePoolCompleta,Double> column_capacita1; 
  @FXML
          private TableColumn<ColumnTablePoolCompleta,String> column_titoloalcoltot1;
   @FXML
          private TableColumn<ColumnTablePoolCompleta,String> column_titoloalcolpot1;
  @FXML
          private TableColumn<ColumnTablePoolCompleta,String> column_numprot1;
  @FXML
          private TableColumn<ColumnTablePoolCompleta,CodiceDescrizione> column_entecert1;
  @FXML
          private TableColumn<ColumnTablePoolCompleta,Date> column_dataido1;
  @FXML
          private TableColumn<ColumnTablePoolCompleta,String> column_titoloalcoleff1;
  @FXML
          private TableColumn<ColumnTablePoolCompleta,String> column_altrevarieta1;
   @FXML
          private TableColumn<ColumnTablePoolCompleta,CodiceDescrizione> column_tenorezucchero1;
     @FXML
          private TableColumn<ColumnTablePoolCompleta,Double> column_qtaL1;
  @FXML
          private TableColumn<ColumnTablePoolCompleta,Double> column_qtaKg1;
    
      @FXML 
          private TableView<ColumnTablePoolCompleta> table_vasca2;           
           @FXML
          private  TableColumn<ColumnTablePoolCompleta,Boolean> column_invio2;
           @FXML
          private TableColumn<ColumnTablePoolCompleta,String> column_prodotto2;
          @FXML 
          private TableColumn<ColumnTablePoolCompleta,String> column_prodottodescr2;
              @FXML 
          private TableColumn<ColumnTablePoolCompleta,Integer> column_idvasca2;
          @FXML
          private TableColumn<ColumnTablePoolCompleta,String> column_codicevasca2;
          @FXML
          private TableColumn<ColumnTablePoolCompleta, String> column_descrvasca2;          
          
  @FXML
         private  TableColumn<ColumnTablePoolCompleta,Double> column_giacenzavasca2;
  @FXML
         private  TableColumn<ColumnTablePoolCompleta,Double> column_capacitavasca2;
  @FXML
          private TableColumn<ColumnTablePoolCompleta,Double> column_capacita2; 
  @FXML
          private TableColumn<ColumnTablePoolCompleta,String> column_titoloalcoltot2;
  @FXML
          private TableColumn<ColumnTablePoolCompleta,String> column_titoloalcoleff2;
  @FXML
          private TableColumn<ColumnTablePoolCompleta,String> column_altrevarieta2;
     @FXML
          private TableColumn<ColumnTablePoolCompleta,Double> column_qtaL2;
  @FXML
          private TableColumn<ColumnTablePoolCompleta,Double> column_qtaKg2; 
  @FXML    
   public TextField editText_prodotto3;
@FXML 
  private ComboBox<CodiceDescrizione> cmbx_esoneroderoga;  
           @FXML 
          private TableView<ColumnTablePoolCompleta> table_vasca3;           
          @FXML
          private TableColumn<ColumnTablePoolCompleta,Integer> column_idvasca3;
           @FXML
          private  TableColumn<ColumnTablePoolCompleta,Boolean> column_invio3;
          @FXML
          private TableColumn<ColumnTablePoolCompleta,String> column_codicevasca3;
          @FXML 
          private TableColumn<ColumnTablePoolCompleta, String> column_descrizionevasca3;          
          
  @FXML
         private  TableColumn<ColumnTablePoolCompleta,Double> column_capacita3;
  @FXML
         private  TableColumn<ColumnTablePoolCompleta,String> column_giacenzavasca3;
  @FXML
          private TableColumn<ColumnTablePoolCompleta,String> column_residuovasca3; 
  @FXML
          private TableColumn<ColumnTablePoolCompleta,Double> column_qtavascaL3;
  @FXML
          private TableColumn<ColumnTablePoolCompleta,Double> column_qtavascaKg3;
  
           @FXML
         TableColumn<ColumnTableOperazioniCantina, Boolean> checked;
         boolean GESTIONE_VASCHE = false;

   
   
    @Override
    public void initialize(URL url, ResourceBundle rb) {
     try {   
          // Every step below runs inside one try; an exception anywhere, such as a missing
          // parameter key, skips the remaining table and combo setup and only shows an error
          // alert.
          HashMap lis =  FXMLDocumentController.util.getParameters();
                     // The cast unboxes the stored value, so a missing "GESTIONE_VASCHE" key
                     // throws NullPointerException and a value that is not a Boolean throws
                     // ClassCastException, aborting the whole initialisation.
                     GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
                    KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                 
                   // This runs before the ente column's cell factory is built further down, so
                   // lista_ente is already filled when ComboBoxCell receives it.
                   riempiComboBoxEnteCertificatore();   
                      // The value must be stored as an Integer; a missing key leaves the field
                      // null rather than failing here.
                      WBS_SHOW_LISTE_OPERAZIONI = (Integer)lis.get("WBS_SHOW_LISTE_OPERAZIONI");
       
                         // PropertyValueFactory resolves these names by reflection against the row
                         // class, so each string must match a property or getter name on the row
                         // type; a misspelled name shows an empty column with no error.
                         checked.setCellValueFactory(new PropertyValueFactory<>("checked"));
          column_id.setCellValueFactory(new PropertyValueFactory<>("column_id"));
          column_data.setCellValueFactory(new PropertyValueFactory<>("column_data"));
          column_operazione.setCellValueFactory(new PropertyValueFactory<>("column_operazione"));
          column_codicetipovino.setCellValueFactory(new PropertyValueFactory<>("column_codicetipovino"));
          column_qta.setCellValueFactory(new PropertyValueFactory<>("column_qta"));
          column_progressivo.setCellValueFactory(new PropertyValueFactory<>("column_progressivo"));
          // Every row of the column gets its own CheckBoxTableCell, because JavaFX calls this
          // factory once per visible cell.
          checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
              @Override
              public TableCell<ColumnTableOperazioniCantina, Boolean> call(TableColumn<ColumnTableOperazioniCantina, Boolean> p) {
              return new CheckBoxTableCell(); }
        });
     
          
          // The same property names ("column_id", "column_giacenza", "column_residuo", and so on)
          // are bound in all three tables, so renaming a property on ColumnTablePoolCompleta means
          // updating every table.
          column_invio1.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
          column_idvasca1.setCellValueFactory(new PropertyValueFactory<>("column_id"));
          column_codicevasca1.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
          column_descrvasca1.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
          column_giacenzavasca1.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
          // The "capacitavasca" columns show the column_residuo property, not column_capacita;
          // column_capacita1 and column_capacita2 are the ones bound to capacity.
          column_capacitavasca1.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
          column_prodotto1.setCellValueFactory(new PropertyValueFactory<>("column_prodotto"));
          column_prodottodescr1.setCellValueFactory(new PropertyValueFactory<>("column_prodottodescr"));
          column_titoloalcolpot1.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcolpot"));
          column_titoloalcoleff1.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcoleff"));
          column_qtaKg1.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
          column_qtaL1.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
          column_altrevarieta1.setCellValueFactory(new PropertyValueFactory<>("column_altrevarieta"));
          column_titoloalcoltot1.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcoltot"));
          // The tenore zucchero column reads column_percigp, but its edit handler further down
          // writes through setColumn_tenorezucchero, so the displayed value and the edited value
          // are different properties.
          column_tenorezucchero1.setCellValueFactory(new PropertyValueFactory<>("column_percigp"));
          column_capacita1.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));
          column_dataido1.setCellValueFactory(new PropertyValueFactory<>("column_dataido"));
          column_numprot1.setCellValueFactory(new PropertyValueFactory<>("column_numprot"));
          column_entecert1.setCellValueFactory(new PropertyValueFactory<>("column_entecert"));
          column_invio2.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
          column_idvasca2.setCellValueFactory(new PropertyValueFactory<>("column_id"));
          column_codicevasca2.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
          column_descrvasca2.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
          column_giacenzavasca2.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
          column_capacitavasca2.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
          column_prodotto2.setCellValueFactory(new PropertyValueFactory<>("column_prodotto"));
          column_prodottodescr2.setCellValueFactory(new PropertyValueFactory<>("column_prodottodescr"));
          column_titoloalcoleff2.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcoleff"));
          column_qtaKg2.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
          column_qtaL2.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
          column_altrevarieta2.setCellValueFactory(new PropertyValueFactory<>("column_altrevarieta"));
          column_titoloalcoltot2.setCellValueFactory(new PropertyValueFactory<>("column_titoloalcoltot"));
          column_capacita2.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));          
          column_invio3.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
          column_idvasca3.setCellValueFactory(new PropertyValueFactory<>("column_id"));
          column_codicevasca3.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
          column_descrizionevasca3.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
          column_giacenzavasca3.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
          column_residuovasca3.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
          column_qtavascaKg3.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
          column_qtavascaL3.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
          column_capacita3.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));
          
          
          // Without GESTIONE_VASCHE the stock and remaining-space columns are hidden in all three
          // tables; the data is still bound and only the visibility changes.
          if (!GESTIONE_VASCHE) {column_giacenzavasca1.setVisible(false);
          column_giacenzavasca2.setVisible(false);
          column_giacenzavasca3.setVisible(false);
          column_capacitavasca1.setVisible(false);
          column_capacitavasca2.setVisible(false);
          column_residuovasca3.setVisible(false); }
          
         
          // The field is made editable before clearCampi and resetta run, so those calls and the
          // text listener added further down work on an editable field.
          editText_prodotto3.setEditable(true);
             clearCampi();
       resetta();  
          // The lists are filled here, before the cell factories and edit handlers exist and
          // before the tables receive their items further down.
          refreshLista();
          
           Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> cellEnti = 
            new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
             @Override
             public TableCell call(TableColumn p) {
             // Every combo cell is given the same lista_ente instance, so later changes to that
             // list show up in all ente cells.
             return new ComboBoxCell(lista_ente); }
         };  
          
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> cellString
           = new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
           @Override
           public TableCell call(TableColumn p) {
             return new EditingCellStringDocumenti();
         }
     };
     
           Callback<TableColumn<ColumnTablePoolCompleta, Date>, TableCell<ColumnTablePoolCompleta, Date>> cellDate
           = new Callback<TableColumn<ColumnTablePoolCompleta, Date>, TableCell<ColumnTablePoolCompleta, Date>>() {
           @Override
           public TableCell call(TableColumn p) {
             return new DatePickerCell();
         }
     };
           
                Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> invioflag = 
           new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
           @Override
           public TableCell call(TableColumn p) {
           return new EditingCellBoolean(); }
       };  

              Callback<TableColumn<ColumnTablePoolCompleta, Double> , TableCell<ColumnTablePoolCompleta,Double>> scarico =
           new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
           @Override
           public TableCell call(TableColumn p) {
           // A single EditingCellDoubleScarico3 factory serves the kg and litre columns of tables
           // 1 and 2; table 3 uses the carico variant instead.
           return new EditingCellDoubleScarico3(""); }
       };
              
                 Callback<TableColumn<ColumnTablePoolCompleta, Double> , TableCell<ColumnTablePoolCompleta,Double>> carico =
           new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
           @Override
           public TableCell call(TableColumn p) {
           return new EditingCellDoubleCarico3(""); }
       };
              
              Callback<TableColumn<ColumnTablePoolCompleta,String> , TableCell<ColumnTablePoolCompleta,String>> cellDoubleString =
           new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
           @Override
           public TableCell call(TableColumn p) {
           return new EditingCellDoubleString(); }
       };
              
                // This factory is never assigned to a column in this method.
                Callback<TableColumn<ColumnTablePoolCompleta,Double> , TableCell<ColumnTablePoolCompleta,Double>> cellDoublePoolCompleta =
           new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
           @Override
           public TableCell call(TableColumn p) {
           return new EditingCellDoublePoolCompleta(); }
       };
         
  
                // Tenore cells share lista_cmbx_tenorezucchero, which riempiTenoreZucchero fills
                // only at the end of initialize, so the list is populated only after the factory
                // has been set.
                Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> cellCombobox = 
         new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
          @Override
          public TableCell call(TableColumn p) {
          return new ComboBoxCell(lista_cmbx_tenorezucchero); }
          };

           column_numprot1.setCellFactory(cellString); 
          // Each commit handler writes the new value straight into the row object at the edited
          // row index; the cell factory is responsible for cancelling invalid input before the
          // commit reaches this point.
          column_numprot1.setOnEditCommit(new EventHandler <TableColumn.CellEditEvent<ColumnTablePoolCompleta,String>>(){ @Override
           public void handle(TableColumn.CellEditEvent <ColumnTablePoolCompleta,String > event){
               (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_numprot((String)event.getNewValue()); }
            });
        
            
          column_entecert1.setCellFactory(cellEnti);
          column_entecert1.setOnEditCommit(new EventHandler <TableColumn.CellEditEvent<ColumnTablePoolCompleta,CodiceDescrizione>>(){ @Override
           public void handle(TableColumn.CellEditEvent <ColumnTablePoolCompleta,CodiceDescrizione > event){
               (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_entecert((CodiceDescrizione)event.getNewValue()); }
            });
            
     
          column_dataido1.setCellFactory(cellDate); 
          column_dataido1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent <ColumnTablePoolCompleta,Date>>(){ @Override
           public void handle(TableColumn.CellEditEvent <ColumnTablePoolCompleta,Date> event){
               (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_dataido((Date)event.getNewValue()); }
            });        
           
          
        // The invio, kg and litre commits are routed to separate handler methods instead of plain
        // setters, so any extra checks live in those methods.
        column_invio1.setCellFactory(invioflag);
        column_invio1.setOnEditCommit(t -> _lambda$initialize$0(t));

          column_qtaKg1.setCellFactory(scarico);
          column_qtaKg1.setOnEditCommit(t -> _lambda$initialize$1(t));

          column_qtaL1.setCellFactory(scarico);
          column_qtaL1.setOnEditCommit(t -> _lambda$initialize$2(t));

          column_titoloalcolpot1.setCellFactory(cellDoubleString);
          column_titoloalcolpot1.setOnEditCommit(new EventHandler <TableColumn.CellEditEvent<ColumnTablePoolCompleta,String>>(){ @Override
           public void handle(TableColumn.CellEditEvent <ColumnTablePoolCompleta,String> event){
               (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_titoloalcolpot((String)event.getNewValue()); }
            });
          
          
           column_titoloalcoleff1.setCellFactory(cellDoubleString);
          column_titoloalcoleff1.setOnEditCommit(new EventHandler <TableColumn.CellEditEvent<ColumnTablePoolCompleta,String>>(){ @Override
           public void handle(TableColumn.CellEditEvent <ColumnTablePoolCompleta,String> event){
               (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_titoloalcoleff((String)event.getNewValue()); }
            });

           column_altrevarieta1.setCellFactory(cellDoubleString);
          column_altrevarieta1.setOnEditCommit(new EventHandler <TableColumn.CellEditEvent<ColumnTablePoolCompleta,String>>(){ @Override
           public void handle(TableColumn.CellEditEvent <ColumnTablePoolCompleta,String> event){
               (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_altrevarieta((String)event.getNewValue()); }
            });
          
          column_titoloalcoltot1.setCellFactory(cellDoubleString);
          column_titoloalcoltot1.setOnEditCommit(new EventHandler <TableColumn.CellEditEvent<ColumnTablePoolCompleta,String>>(){ @Override
           public void handle(TableColumn.CellEditEvent <ColumnTablePoolCompleta,String> event){
               (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_titoloalcoltot((String)event.getNewValue()); }
            });

           
           
            column_tenorezucchero1.setCellFactory(cellCombobox);
            
        column_tenorezucchero1.setOnEditCommit(new EventHandler <TableColumn.CellEditEvent<ColumnTablePoolCompleta,CodiceDescrizione>>(){ @Override
           public void handle(TableColumn.CellEditEvent <ColumnTablePoolCompleta,CodiceDescrizione> event){
               (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_tenorezucchero((CodiceDescrizione)event.getNewValue()); }
            });
           
   
     column_invio2.setCellFactory(invioflag);
        column_invio2.setOnEditCommit(t -> _lambda$initialize$3(t));

   column_qtaKg2.setCellFactory(scarico); column_qtaKg2.setOnEditCommit(t -> _lambda$initialize$4(t));
    
   column_qtaL2.setCellFactory(scarico);
          column_qtaL2.setOnEditCommit(t -> _lambda$initialize$5(t));

   column_titoloalcoleff2.setCellFactory(cellDoubleString);
          column_titoloalcoleff2.setOnEditCommit(new EventHandler <TableColumn.CellEditEvent<ColumnTablePoolCompleta,String>>(){ @Override
           public void handle(TableColumn.CellEditEvent <ColumnTablePoolCompleta,String> event){
               (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_titoloalcoleff((String)event.getNewValue()); }
            });

           column_altrevarieta2.setCellFactory(cellDoubleString);
          column_altrevarieta2.setOnEditCommit(new EventHandler <TableColumn.CellEditEvent<ColumnTablePoolCompleta,String>>(){ @Override
           public void handle(TableColumn.CellEditEvent <ColumnTablePoolCompleta,String> event){
               (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_altrevarieta((String)event.getNewValue()); }
            });
          
          column_titoloalcoltot2.setCellFactory(cellDoubleString);
          column_titoloalcoltot2.setOnEditCommit(new EventHandler <TableColumn.CellEditEvent<ColumnTablePoolCompleta,String>>(){ @Override
           public void handle(TableColumn.CellEditEvent <ColumnTablePoolCompleta,String> event){
               (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_titoloalcoltot((String)event.getNewValue()); }
            });

                  
           column_invio3.setCellFactory(invioflag);
           column_invio3.setOnEditCommit(t -> _lambda$initialize$6(t));

           column_qtavascaKg3.setCellFactory(carico);
          // Any exception thrown by caricoControlloKg is swallowed, so a failed kg load check
          // leaves no message and the edit ends silently.
          column_qtavascaKg3.setOnEditCommit(new EventHandler <TableColumn.CellEditEvent<ColumnTablePoolCompleta,Double>>(){ @Override
           public void handle(TableColumn.CellEditEvent <ColumnTablePoolCompleta,Double> t){
               try {
                        caricoControlloKg(t); }
                        catch (Exception ex) {} } });
            
          
          column_qtavascaL3.setCellFactory(carico);
            column_qtavascaL3.setOnEditCommit(t -> _lambda$initialize$7(t));
            
     // The operation date always starts as today.
     dtp_data.setValue(LocalDate.now());
      Utility util = FXMLDocumentController.util;
      // The limit of 250 characters is applied to the notes area at the moment the text changes.
      util.addTextLimiter(note, 250);
     
    // Each change to the product text triggers the handler, including the changes made by
    // clearCampi and resetta when they run later, but not the earlier calls in this method, which
    // ran before the listener existed.
    editText_prodotto3.textProperty().addListener((observable, oldValue, newValue) -> _lambda$initialize$8(observable, oldValue, newValue));

       
      // The tables are given their lists only after all the factories are in place, so the first
      // cells are built with the final editors.
      table_vasca1.setItems(lista_1);  table_vasca2.setItems(lista_2);  table_vasca3.setItems(lista_3);
               
      // The esonero/deroga items are filled before being attached to the combo box.
      riempiEsoneroDeroga(); cmbx_esoneroderoga.setItems(lista_esoneroderoga);
       riempiTenoreZucchero();} 
     catch (Exception ex) {
               // Errors only show an alert here; the controller stays loaded with whatever setup
               // finished before the failure.
               FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
           }
       
      
    
    }
}
