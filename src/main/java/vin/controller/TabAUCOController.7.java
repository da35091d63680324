package vin.controller;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;
import org.json.JSONException;

import vin.Class.CheckBoxTableCell;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniDocumenti;
import vin.Class.ColumnTablePoolCompleta;
import vin.Class.ComboBoxCell;
import vin.Class.DatePickerCell;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleKg;
import vin.Class.EditingCellDoubleLottoAU;
import vin.Class.EditingCellDoubleVascaAU;
import vin.Class.EditingCellIntDocumenti;
import vin.Class.EditingCellStringDocumenti;
import vin.Class.EditingCellStringDouble;

/**
 * Controller for the three editable tables of this tab (tank rows, lot rows and kg rows) plus the
 * operations table. Every editable column pairs a cell factory with an edit-commit handler that
 * writes the new value straight into the row object, so the table items are the only store of the
 * edits.
 */
public class TabAUCOController implements Initializable {
         
    /**
     * Shared choice list for every sugar-content combo cell in the tank, lot and kg tables. Cells
     * keep this list by reference, so it must be filled in place and never replaced with a new
     * list object.
     */
    public ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();
    /**
     * Shared choice list for the certifying-body combo cells in both the tank and lot tables. The
     * same rule applies as for the sugar list: refill it in place so existing cells see the new
     * items.
     */
    public ObservableList<CodiceDescrizione> lista_entecertificatore = FXCollections.observableArrayList();
            @FXML
    TableColumn<ColumnTableOperazioniDocumenti, Boolean> checked;
    @FXML
    TableColumn<ColumnTableOperazioniDocumenti, Integer> column_id;
    @FXML
    TableColumn<ColumnTableOperazioniDocumenti, String> column_data;
    @FXML
    TableColumn<ColumnTableOperazioniDocumenti, String> column_operazione;
    @FXML
    TableColumn<ColumnTableOperazioniDocumenti, String> column_sigla;
    @FXML
    TableColumn<ColumnTableOperazioniDocumenti, Integer> column_serie;
    @FXML
    TableColumn<ColumnTableOperazioniDocumenti, Integer> column_numero;
    @FXML
    TableColumn<ColumnTableOperazioniDocumenti, Integer> column_progressivo;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_prodottovasca_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_prodottodescrvasca_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_nprotocollovasca_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_entecertvasca_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Date> column_datacertvasca_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_codicevasca_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_descrvasca_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Double> column_capacitavasca_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Double> column_qtaL_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_prodottolotto_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_prodottodescrlotto_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_prodottomxlotto_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_gginv_vasca_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_gginv_lotto_au;
    
      @FXML
    TableColumn<ColumnTablePoolCompleta, Boolean> column_invio_au;
      @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_percigp_au;
          @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltot_au;
              @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpot_au;
                  @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleff_au;
 @FXML
    TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_tenorezucchero_au;
            
     @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_percigplotto_au;
          @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltotlotto_au;
              @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpotlotto_au;
                  @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolefflotto_au;
 
 
         @FXML
    TableColumn<ColumnTablePoolCompleta, Integer> column_id_kg_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_prodotto_kg_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr_kg_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_gginv_kg_au;
    @FXML
    TableColumn<ColumnTablePoolCompleta, Double> column_qta_kg_au;
   @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_percigpkg_au;
          @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltotkg_au;
              @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpotkg_au;
                  @FXML
    TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleffkg_au;
 @FXML
    TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_tenorezuccherokg_au;

    /**
     * Wires every column to its property and editor, then reads the shared parameters and loads
     * the data. The columns must be wired before the lists are loaded; otherwise rows would appear
     * with no editor cells. Any JSON, I/O or URI failure in this method is only logged, so the tab
     * can open half set up with no error shown to the user.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
           try {
                       // The names passed to PropertyValueFactory must match the row class's
                       // property accessors exactly. A misspelt name does not throw; that column
                       // just shows empty cells.
                       checked.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Boolean>("checked"));
                          column_id.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Integer>("column_id"));
                           column_data.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, String>("column_data"));
                           column_operazione.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, String>("column_operazione"));
                           column_sigla.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, String>("column_sigla"));
                           column_serie.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Integer>("column_serie"));
                           column_numero.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Integer>("column_numero"));
                           column_progressivo.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniDocumenti, Integer>("column_progressivo"));
                            // The check column gets a dedicated checkbox cell. A factory returns a
                            // fresh cell on each call, because a cell instance can sit in only one
                            // place in the table.
                            checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniDocumenti, Boolean>, TableCell<ColumnTableOperazioniDocumenti, Boolean>>() {
                                @Override
                                public TableCell<ColumnTableOperazioniDocumenti, Boolean> call(TableColumn<ColumnTableOperazioniDocumenti, Boolean> task) {
                                    CheckBoxTableCell cell = new CheckBoxTableCell();
                                    return cell;
                                }
                            });
                            
                            // The tank table binds its code column to "column_codiceVasca". The
                            // lot table binds the same kind of column to "column_lotto", so the
                            // two tables read different fields from the same row class.
                            column_idvasca_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
                           column_prodottovasca_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodotto"));
                           column_prodottodescrvasca_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottodescr"));
                           column_nprotocollovasca_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_numprot"));
                           column_entecertvasca_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_entecert"));
                           column_datacertvasca_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Date>("column_dataido"));
                           column_codicevasca_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_codiceVasca"));
                           column_descrvasca_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_descrVasca"));
                            column_giacenzavasca_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_giacenza"));
                            // The capacity column shows the "column_residuo" property, not a field
                            // named for capacity. Keep this mapping if either name changes.
                            column_capacitavasca_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_residuo"));
                           column_qtaL_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_qtaL"));
                           column_qtaKg_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_qtaKg"));
                           
                           
                           
                            // The strength and percentage columns hold Strings even though a
                            // numeric-string editor edits them. Whatever the cell commits is
                            // stored as text in the row.
                            column_percigp_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_percigp"));
                            column_titoloalcoltot_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_titoloalcoltot"));
                             column_titoloalcolpot_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_titoloalcolpot"));
                             column_titoloalcoleff_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_titoloalcoleff"));
                             column_tenorezucchero_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,CodiceDescrizione>("column_tenorezucchero"));
                             
                            
                           column_gginv_vasca_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_gginvecchiamento"));
                           column_invio_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Boolean>("column_invio"));
                                   
                                   
                    // Each factory returns a new cell on every call, so no cell is shared. The raw
                    // TableCell return types bypass the generic checks, so the cell class has to
                    // match the column's value type.
                    Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> gginvVascaCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                      public TableCell call(TableColumn p) {
                         return new EditingCellIntDocumenti();
                      }
                  };
                    
                    Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> doubleVascaCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                      public TableCell call(TableColumn p) {
                         // The tank and lot quantity cells get this controller passed in, so an
                         // edit can reach back into the tab. The kg quantity cell gets null, so it
                         // must work with no controller.
                         return new EditingCellDoubleVascaAU(TabAUCOController.this);
                      }
                  };
          
           Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> doubleLottoCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                      public TableCell call(TableColumn p) {
                         return new EditingCellDoubleLottoAU(TabAUCOController.this);
                      }
                  };
           
           
                    Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> tenoreVascaCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                      @Override
                      public TableCell call(TableColumn p) {
                         // Each tank combo cell keeps a reference to the shared sugar list, so
                         // items added later still show up in cells that already exist.
                         return new ComboBoxCell(lista_tenorezucchero);
                      }
                  };
                    Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> stringDocumentiCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                      public TableCell call(TableColumn p) {
                         return new EditingCellStringDocumenti();
                      }
                  };
                    
                    Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> stringDoubleCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                      public TableCell call(TableColumn p) {
                         return new EditingCellStringDouble();
                      }
                  };
                    
                    
                    Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> enteCertCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                      @Override
                      public TableCell call(TableColumn p) {
                         return new ComboBoxCell(lista_entecertificatore);
                      }
                  };
                    
                    
                     Callback<TableColumn<ColumnTablePoolCompleta, Date>, TableCell<ColumnTablePoolCompleta, Date>> dateCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, Date>, TableCell<ColumnTablePoolCompleta, Date>>() {
                      @Override
                      public TableCell call(TableColumn p) {
                         return new DatePickerCell();
                      }
                  };
                     
                       // Separate factories for the lot and kg tables build the same cell types as
                       // the tank factories. They are kept apart so one table's editor can change
                       // without affecting the others.
                       Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> gginvLottoCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                      public TableCell call(TableColumn p) {
                         return new EditingCellIntDocumenti();
                      }
                  };
                       
                            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> stringDoubleLottoCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                      public TableCell call(TableColumn p) {
                         return new EditingCellStringDouble();
                      }
                  };
                            
                              Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> tenoreLottoCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                      @Override
                      public TableCell call(TableColumn p) {
                         return new ComboBoxCell(lista_tenorezucchero);
                      }
                  };
            
                    Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> stringDocumentiLottoCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                      public TableCell call(TableColumn p) {
                         return new EditingCellStringDocumenti();
                      }
                  };
                    
                    Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta,  Boolean>> booleanCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
                      public TableCell call(TableColumn p) {
                         return new EditingCellBoolean();
                      }
                  };
                    
                     Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> gginvKgCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                      public TableCell call(TableColumn p) {
                         return new EditingCellIntDocumenti();
                      }
                  };
                     
                     
                      Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> doubleKgCellFactory =
                           new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                      public TableCell call(TableColumn p) {
                         // This kg quantity cell is given null instead of the controller. Unlike
                         // the tank and lot quantity cells, it gets no link back to this tab.
                         return new EditingCellDoubleKg(null);
                      }
                  };
                     
                     
                       //start vasca
                       
                       
                          column_gginv_vasca_au.setCellFactory(gginvVascaCellFactory);
                  // Each commit handler finds its row by the edited row index in getItems(). The
                  // table must show its items list in index order, and the list must not change
                  // between editing and commit, or the value lands on the wrong row.
                  column_gginv_vasca_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                          ((ColumnTablePoolCompleta) validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          ).setColumn_gginvecchiamento(validazione.getNewValue());
                   }
               }
          );
                  
            
         
         
         
          // Both the kg and litre columns share one tank factory, and each commit writes only its
          // own field. Any link between the two quantities has to be handled by the cell, not
          // here.
          column_qtaKg_au.setCellFactory(doubleVascaCellFactory);
                  column_qtaKg_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> validazione) {
                          ((ColumnTablePoolCompleta) validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          ).setColumn_qtaKg(validazione.getNewValue());
                   }
               }
         );
           column_qtaL_au.setCellFactory(doubleVascaCellFactory);
                  column_qtaL_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> validazione) {
                          ((ColumnTablePoolCompleta) validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          ).setColumn_qtaL(validazione.getNewValue());
                   }
               }
         );
         
                          // The send flag is stored on the row at commit time. Reading the rows
                          // later therefore reflects checkbox changes without any extra sync step.
                          column_invio_au.setCellFactory(booleanCellFactory);
           column_invio_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, Boolean> validazione) {
                          ((ColumnTablePoolCompleta) validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          ).setColumn_invio(validazione.getNewValue());
                   }
               }
         );
           
                   // The sugar choice is stored as the whole CodiceDescrizione object picked from
                   // the shared list, not as a plain code.
                   column_tenorezucchero_au.setCellFactory(tenoreVascaCellFactory);
         column_tenorezucchero_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta,CodiceDescrizione> codicepz) {
                          ((ColumnTablePoolCompleta) codicepz.getTableView().getItems().get(
                                  codicepz.getTablePosition().getRow())
                          ).setColumn_tenorezucchero(codicepz.getNewValue());
                          
                   }
               });
         
            column_percigp_au.setCellFactory(stringDoubleCellFactory);
           column_percigp_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            ((ColumnTablePoolCompleta) validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          ).setColumn_percigp(validazione.getNewValue());
                               
                   }
               }
         );
           
           
            column_titoloalcoltot_au.setCellFactory(stringDoubleCellFactory);
           column_titoloalcoltot_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            ((ColumnTablePoolCompleta) validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          ).setColumn_titoloalcoltot(validazione.getNewValue());
                               
                   }
               }
          );
            
            
                column_titoloalcolpot_au.setCellFactory(stringDoubleCellFactory);    
                column_titoloalcolpot_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            ((ColumnTablePoolCompleta) validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          ).setColumn_titoloalcolpot(validazione.getNewValue());
                               
                   }
               }
         );
            
                     column_titoloalcoleff_au.setCellFactory(stringDoubleCellFactory);
  column_titoloalcoleff_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            ((ColumnTablePoolCompleta) validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          ).setColumn_titoloalcoleff(validazione.getNewValue());
                               
                   }
               }
         );
                
            
                 // The protocol number is edited as free text and written unchanged; nothing here
                 // checks its format or whether it repeats.
                 column_nprotocollovasca_au.setCellFactory(stringDocumentiCellFactory);
  column_nprotocollovasca_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            ((ColumnTablePoolCompleta) validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          ).setColumn_numprot(validazione.getNewValue());
                               
                   }
               }
         );
            
         
           column_entecertvasca_au.setCellFactory(enteCertCellFactory);
         column_entecertvasca_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta,CodiceDescrizione> codicepz) {
                             ((ColumnTablePoolCompleta) codicepz.getTableView().getItems().get(
                                  codicepz.getTablePosition().getRow())
                          ).setColumn_entecert(codicepz.getNewValue());
                               
                   }
               }
         );  
          // The certificate date is edited with a date-picker cell and saved as a java.util.Date
          // in "column_dataido". This is the same property that the lot table's date column uses.
          column_datacertvasca_au.setCellFactory(dateCellFactory);
         column_datacertvasca_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Date>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta,Date> codicepz) {
                             ((ColumnTablePoolCompleta) codicepz.getTableView().getItems().get(
                                  codicepz.getTablePosition().getRow())
                          ).setColumn_dataido(codicepz.getNewValue());
                               
                   }
               }
         );
         
         
         
        
         
         
         //start lotto           
                     column_prodottolotto_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodotto"));
                           column_prodottodescrlotto_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottodescr"));
                           column_prodottomxlotto_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottoMexal"));
                           // The lot-table columns used here, such as the protocol number column
                           // and those that follow, are not declared as fields in this class. They
                           // must be declared and injected for the FXML to load and for this code
                           // to compile.
                           column_nprotocollolotto_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_numprot"));
                           column_entecertlotto_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_entecert"));
                           column_datacertlotto_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Date>("column_dataido"));
                           column_codicelotto_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_lotto"));
                           
                                       column_percigplotto_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_percigp"));
                            column_titoloalcoltotlotto_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_titoloalcoltot"));
                             column_titoloalcolpotlotto_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_titoloalcolpot"));
                             column_titoloalcolefflotto_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_titoloalcoleff"));
                             column_tenorezuccherolotto_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,CodiceDescrizione>("column_tenorezucchero"));
             
                           // The lot quantity column shows "column_nconfez", and its commit
                           // handler writes back to that same property.
                           column_qtalotto_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_nconfez"));
                           column_gginv_lotto_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_gginvecchiamento"));
                            column_gginv_lotto_au.setCellFactory(gginvLottoCellFactory);
                  column_gginv_lotto_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                          ((ColumnTablePoolCompleta) validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          ).setColumn_gginvecchiamento(validazione.getNewValue());
                   }
               }
          );
            
 // Only the lot quantity column uses the lot-specific double cell, which is also given this
 // controller.
 column_qtalotto_au.setCellFactory(doubleLottoCellFactory);
                  column_qtalotto_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> validazione) {
                          ((ColumnTablePoolCompleta) validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          ).setColumn_nconfez(validazione.getNewValue());
                   }
               }
         );
            
         
         
                 column_percigplotto_au.setCellFactory(stringDoubleLottoCellFactory);
           column_percigplotto_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            ((ColumnTablePoolCompleta) validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          ).setColumn_percigp(validazione.getNewValue());
                               
                   }
               }
         );
           
           
            column_titoloalcoltotlotto_au.setCellFactory(stringDoubleLottoCellFactory);
           column_titoloalcoltotlotto_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            ((ColumnTablePoolCompleta) validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          ).setColumn_titoloalcoltot(validazione.getNewValue());
                               
                   }
               }
         );
            
            
                column_titoloalcolpotlotto_au.setCellFactory(stringDoubleLottoCellFactory);    
                column_titoloalcolpotlotto_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            ((ColumnTablePoolCompleta) validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          ).setColumn_titoloalcolpot(validazione.getNewValue());
                               
                   }
               }
         );
            
                     column_titoloalcolefflotto_au.setCellFactory(stringDoubleLottoCellFactory);
                column_titoloalcolefflotto_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            ((ColumnTablePoolCompleta) validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          ).setColumn_titoloalcoleff(validazione.getNewValue());
                               
                   }
               }
         );
            
              column_tenorezuccherolotto_au.setCellFactory(tenoreLottoCellFactory);
         column_tenorezuccherolotto_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta,CodiceDescrizione> codicepz) {
                          ((ColumnTablePoolCompleta) codicepz.getTableView().getItems().get(
                                  codicepz.getTablePosition().getRow())
                          ).setColumn_tenorezucchero(codicepz.getNewValue());
                          
                   }
               });
                
                 column_nprotocollolotto_au.setCellFactory(stringDocumentiLottoCellFactory);
  column_nprotocollolotto_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            ((ColumnTablePoolCompleta) validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          ).setColumn_numprot(validazione.getNewValue());
                               
                   }
               }
         );
         
         
                 column_entecertlotto_au.setCellFactory(enteCertCellFactory);
         column_entecertlotto_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta,CodiceDescrizione> codicepz) {
                             ((ColumnTablePoolCompleta) codicepz.getTableView().getItems().get(
                                  codicepz.getTablePosition().getRow())
                          ).setColumn_entecert(codicepz.getNewValue());
                               
                   }
               }
         );  
          column_datacertlotto_au.setCellFactory(dateCellFactory);
         column_datacertlotto_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Date>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta,Date> codicepz) {
                            ((ColumnTablePoolCompleta) codicepz.getTableView().getItems().get(
                                  codicepz.getTablePosition().getRow())
                          ).setColumn_dataido(codicepz.getNewValue());
                               
                   }
              }
         ); 
         
             // The lot code column reuses the tank text factory rather than the lot one; both
             // build the same cell type.
             column_codicelotto_au.setCellFactory(stringDocumentiCellFactory);
  column_codicelotto_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            ((ColumnTablePoolCompleta) validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          ).setColumn_lotto(validazione.getNewValue());
                               
                   }
               }
         );
         
         
        
         
         
         
         
         //start kg
                            column_id_kg_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Integer>("column_id"));
                           column_prodotto_kg_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodotto"));
                           column_prodottodescr_kg_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_prodottodescr"));
                           column_qta_kg_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, Double>("column_qtaKg"));
                             column_percigpkg_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_percigp"));
                           column_titoloalcoltotkg_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoltot"));
                           column_titoloalcolpotkg_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcolpot"));
                           column_titoloalcoleffkg_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_titoloalcoleff"));
                           column_tenorezuccherokg_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, CodiceDescrizione>("column_tenorezucchero"));
                           column_gginv_kg_au.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta, String>("column_gginvecchiamento"));
                       
                                  // In the kg table, the ageing column uses its own factory, but
                                  // the sugar column reuses the tank sugar factory and the shared
                                  // sugar list.
                                  column_gginv_kg_au.setCellFactory(gginvKgCellFactory);
                  column_gginv_kg_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                          ((ColumnTablePoolCompleta) validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          ).setColumn_gginvecchiamento(validazione.getNewValue());
                   }
               }
          );
                   // The kg quantity commits into "column_qtaKg", the same property that the tank
                   // kg column edits.
                   column_qta_kg_au.setCellFactory(doubleKgCellFactory);
                  column_qta_kg_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> validazione) {
                          ((ColumnTablePoolCompleta) validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          ).setColumn_qtaKg(validazione.getNewValue());
                   }
               }
          );
            column_tenorezuccherokg_au.setCellFactory(tenoreVascaCellFactory);
         column_tenorezuccherokg_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta,CodiceDescrizione> codicepz) {
                            ((ColumnTablePoolCompleta) codicepz.getTableView().getItems().get(
                                  codicepz.getTablePosition().getRow())
                          ).setColumn_tenorezucchero(codicepz.getNewValue());
                               
                   }
               }
         );
                        
                        
     column_percigpkg_au.setCellFactory(stringDoubleCellFactory);
           column_percigpkg_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            ((ColumnTablePoolCompleta) validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          ).setColumn_percigp(validazione.getNewValue());
                               
                   }
               }
         );
           
           
            column_titoloalcoltotkg_au.setCellFactory(stringDoubleCellFactory);
           column_titoloalcoltotkg_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            ((ColumnTablePoolCompleta) validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          ).setColumn_titoloalcoltot(validazione.getNewValue());
                               
                   }
               }
         );
            
            
                column_titoloalcolpotkg_au.setCellFactory(stringDoubleCellFactory);    
                column_titoloalcolpotkg_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            ((ColumnTablePoolCompleta) validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          ).setColumn_titoloalcolpot(validazione.getNewValue());
                               
                   }
               }
         );
            
                     column_titoloalcoleffkg_au.setCellFactory(stringDoubleCellFactory);
  column_titoloalcoleffkg_au.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                       @Override
                       public void handle(CellEditEvent<ColumnTablePoolCompleta, String> validazione) {
                            ((ColumnTablePoolCompleta) validazione.getTableView().getItems().get(
                                  validazione.getTablePosition().getRow())
                          ).setColumn_titoloalcoleff(validazione.getNewValue());
                               
                   }
               }
         );
                

            
            
            
            
            // Reads the shared parameter map from the main controller. The cast to Integer throws
            // if the value is not an Integer, and that exception is not one of the caught types,
            // so it escapes initialize. A missing key just gives null.
            HashMap parameters = FXMLDocumentController.util.getParameters();
            WBS_SHOW_LISTE_OPERAZIONI = (Integer) parameters.get("WBS_SHOW_LISTE_OPERAZIONI");
            // The order matters: the tab is reset first and then the list is refreshed. After that
            // the certifier and sugar choice lists are filled, which the combo cells created
            // earlier then show because they share those lists.
            resetta();
            refreshLista();
            riempiComboBoxEnteCertificatore();
            riempiListaTenore();
            
            
         } catch (JSONException | IOException | URISyntaxException ex) {
            // The log entry carries no message, only the exception. Initialization stops at the
            // first failure, so any steps after it are skipped.
            Logger.getLogger(TabAUCOController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }	
    
}
