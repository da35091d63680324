package vin.controller;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;
import org.json.JSONException;

import vin.Class.CertificazioneComboBox;
import vin.Class.CheckBoxTableCell;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;
import vin.Class.ComboBoxCell;
import vin.Class.DatePickerCell;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleCarico3;
import vin.Class.EditingCellDoubleScarico3;
import vin.Class.EditingCellDoubleString;
import vin.Class.EditingCellStringDocumenti;
import vin.Uility.Utility;

public class TabSFECController implements Initializable {
  
	    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
	    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
	    ObservableList<CertificazioneComboBox> items = FXCollections.observableArrayList();
        ObservableList<CodiceDescrizione> lista_ente = FXCollections.observableArrayList();
        
	   
	    @FXML public Label label_Sian;
	   
	    @FXML public    CheckBox check_idSian;
	    
	     @FXML
	     public DatePicker dtp_dataoper;
	    
	    @FXML // fx:id="cmbx_certificazione1"
	   		ComboBox<CertificazioneComboBox> cmbx_certificazione1; // Value injected by FXMLLoader
	   		
	    @FXML // fx:id="note"
	    public TextArea note; // Value injected by FXMLLoader
	     
	     //prodotto 1
	    @FXML public TextField editText_prodotto1;
	    
	    @FXML // fx:id="table_1"
	    private TableView<ColumnTablePoolCompleta> table_1; // Value injected by FXMLLoader

	   @FXML // fx:id="column_id1"
	    private TableColumn<ColumnTablePoolCompleta, Integer> column_id1; // Value injected by FXMLLoader

	   @FXML // fx:id="column_invio1"
	   private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio1; // Value injected by FXMLLoader
	   
	   @FXML // fx:id="column_codice1"
	    private TableColumn<ColumnTablePoolCompleta, String> column_codice1; // Value injected by FXMLLoader

	   @FXML // fx:id="column_descrizione1"
	   private TableColumn<ColumnTablePoolCompleta, String> column_descrizione1; // Value injected by FXMLLoader

	   @FXML // fx:id="column_giacenza1"
	   private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza1; // Value injected by FXMLLoader
	   
	   @FXML // fx:id="column_capacita1"
	   private TableColumn<ColumnTablePoolCompleta, Double> column_capacita1; // Value injected by FXMLLoader
	   
	   @FXML // fx:id="column_residuo1"
	   private TableColumn<ColumnTablePoolCompleta, Double> column_residuo1; // Value injected by FXMLLoader
	   
	    @FXML // fx:id="column_qtaL1"
		   private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL1; // Value injected by FXMLLoader
		   
	    @FXML // fx:id="column_qtaKg1"
		   private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg1; // Value injected by FXMLLoader

	     //prodotto 2
	    @FXML public TextField editText_prodotto2;
	    
	   @FXML // fx:id="table_3"
	   private TableView<ColumnTablePoolCompleta> table_3; // Value injected by FXMLLoader
	
	   @FXML // fx:id="column_id3"
	    private TableColumn<ColumnTablePoolCompleta, Integer> column_id3; // Value injected by FXMLLoader

	   @FXML // fx:id="column_invio3"
	   private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio3; // Value injected by FXMLLoader
	   
	   @FXML // fx:id="column_prodotto3"
	    private TableColumn<ColumnTablePoolCompleta, String> column_prodotto3; // Value injected by FXMLLoader

	   @FXML // fx:id="column_capacita3"
	   private TableColumn<ColumnTablePoolCompleta, Double> column_capacita3; // Value injected by FXMLLoader

	   @FXML // fx:id="column_prodottodescr3"
	   private TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr3; // Value injected by FXMLLoader

	   @FXML // fx:id="column_vasca3"
	   private TableColumn<ColumnTablePoolCompleta, String> column_vasca3; // Value injected by FXMLLoader
	   
	   @FXML // fx:id="column_giacenza3"
	   private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza3; // Value injected by FXMLLoader

	   @FXML // fx:id="column_residuo3"
	   private TableColumn<ColumnTablePoolCompleta, Double> column_residuo3; // Value injected by FXMLLoader
	   
	   @FXML // fx:id="column_percigp3"
	   private TableColumn<ColumnTablePoolCompleta, String> column_percigp3; // Value injected by FXMLLoader
	   
	    @FXML // fx:id="column_numprot3"
		   private TableColumn<ColumnTablePoolCompleta, String> column_numprot3;
		   
	    @FXML // fx:id="column_entecert3"
		   private TableColumn<ColumnTablePoolCompleta, CodiceDescrizione> column_entecert3;
		   
	    @FXML // fx:id="column_dataido3"
		   private TableColumn<ColumnTablePoolCompleta, Date> column_dataido3;
		   
	   @FXML // fx:id="column_qtaL3"
	   private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL3; // Value injected by FXMLLoader
	   
	    @FXML // fx:id="column_qtaKg3"
		   private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg3; // Value injected by FXMLLoader

	    @FXML
	    TableColumn<ColumnTableOperazioniCantina, Boolean> checked;
	    
		    @FXML
		    TableColumn<ColumnTableOperazioniCantina, Integer> column_id;
		   
		    @FXML
		    TableColumn<ColumnTableOperazioniCantina, Integer> column_progressivo;
		    @FXML
		    TableColumn<ColumnTableOperazioniCantina, String> column_data;
		    
		    @FXML
		    TableColumn<ColumnTableOperazioniCantina, String> column_operazione;
		   
		    @FXML
		    TableColumn<ColumnTableOperazioniCantina, String> column_codicetipovino;
		   
		    @FXML
		    TableColumn<ColumnTableOperazioniCantina, Double> column_qta;
		   
		   public boolean flag_modifica=false;
		   boolean GESTIONE_VASCHE=false;
		   boolean KG_ROUNDUP=false;
		   Integer WBS_SHOW_LISTE_OPERAZIONI=0;

		   @Override
		   public void initialize(URL url, ResourceBundle rb) 
		   {
           try {
        	   Utility util = FXMLDocumentController.util;
        	   util.addTextLimiter(note, 250);
        	   // Settings read once at startup. Changing them afterwards does not change columns
        	   // already hidden or shown here.
        	   HashMap lis=((HashMap) (FXMLDocumentController.util.getParameters()));
        	  
        	   // Unboxing these values throws NullPointerException if a key is missing, and the
        	   // catch below does not handle it, so all three parameters must be present.
        	   GESTIONE_VASCHE=((Boolean)lis.get("GESTIONE_VASCHE"));
        	   KG_ROUNDUP=((Boolean)lis.get("KG_ROUNDUP"));
      		    WBS_SHOW_LISTE_OPERAZIONI=((Integer)lis.get("WBS_SHOW_LISTE_OPERAZIONI"));
          
           	 riempiComboBoxEnteCertificatore();
           	 
      		    // Value factories map columns to properties by name, so every string here must
      		    // match a property on the row class. A name that does not match shows an empty
      		    // column and raises no error.
      		    checked. setCellValueFactory(new PropertyValueFactory("checked")); 
   	   		    column_id.setCellValueFactory(new PropertyValueFactory("column_id"));
   	   		    column_data.setCellValueFactory(new PropertyValueFactory("column_data"));
   	   		  column_operazione.setCellValueFactory(new PropertyValueFactory("column_operazione"));
   	   		column_codicetipovino.setCellValueFactory(new PropertyValueFactory("column_codicetipovino"));
   	   		column_qta.setCellValueFactory(new PropertyValueFactory("column_qta"));
   	   		column_progressivo.setCellValueFactory(new PropertyValueFactory("column_progressivo"));
   	   		
   	   		checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
   	   			@Override
   	   			public TableCell<ColumnTableOperazioniCantina, Boolean> call(TableColumn<ColumnTableOperazioniCantina, Boolean> p) {
   	   				return new CheckBoxTableCell<>();
   	   			}
   	   		});
   	   		    
        	 	 // Both pool tables read from the same row class. Columns with the same property
        	 	 // name in table_1 and table_3 therefore show the same field.
        	 	 column_id1.setCellValueFactory(new PropertyValueFactory("column_id"));
                 column_descrizione1.setCellValueFactory(new PropertyValueFactory("column_descrVasca"));
                 column_codice1.setCellValueFactory(new PropertyValueFactory("column_codiceVasca"));
                 column_giacenza1.setCellValueFactory(new PropertyValueFactory("column_giacenza"));
                 column_residuo1.setCellValueFactory(new PropertyValueFactory("column_residuo"));
                 column_qtaL1.setCellValueFactory(new PropertyValueFactory("column_qtaL"));
                 column_qtaKg1.setCellValueFactory(new PropertyValueFactory("column_qtaKg"));
                 column_invio1.setCellValueFactory(new PropertyValueFactory("column_invio"));
                 column_capacita1.setCellValueFactory(new PropertyValueFactory("column_capacita"));
                 
                 column_capacita3.setCellValueFactory(new PropertyValueFactory("column_capacita"));
              	 column_prodotto3.setCellValueFactory(new PropertyValueFactory("column_prodotto"));
              	 column_prodottodescr3.setCellValueFactory(new PropertyValueFactory("column_prodottodescr"));
              	 column_vasca3.setCellValueFactory(new PropertyValueFactory("column_codiceVasca"));
              	 column_percigp3.setCellValueFactory(new PropertyValueFactory("column_percigp"));
              	 column_id3.setCellValueFactory(new PropertyValueFactory("column_id"));
              	 // column_percigp3 is bound twice to the same property. The second call only
              	 // replaces the first with an identical factory.
              	 column_percigp3.setCellValueFactory(new PropertyValueFactory("column_percigp"));
               	 column_giacenza3.setCellValueFactory(new PropertyValueFactory("column_giacenza"));
               	 column_residuo3.setCellValueFactory(new PropertyValueFactory("column_residuo"));
                 column_qtaL3.setCellValueFactory(new PropertyValueFactory("column_qtaL"));
                 column_qtaKg3.setCellValueFactory(new PropertyValueFactory("column_qtaKg"));
              	 column_invio3.setCellValueFactory(new PropertyValueFactory("column_invio"));
              	 column_dataido3.setCellValueFactory(new PropertyValueFactory("column_dataido"));
              	 column_numprot3.setCellValueFactory(new PropertyValueFactory("column_numprot"));
              	 column_entecert3.setCellValueFactory(new PropertyValueFactory("column_entecert"));
                 
           	   // Stock and remaining-space columns are shown in both tables only when tank
           	   // management is on. They are hidden, not removed, so their value factories stay
           	   // bound.
           	   if (GESTIONE_VASCHE==false)
           	   {
           		column_giacenza1.setVisible(false);
           		column_giacenza3.setVisible(false);
           		column_residuo1.setVisible(false);
           		column_residuo3.setVisible(false);
           	   }
           	   
        	   editText_prodotto1.setEditable(true);
        	   editText_prodotto2.setEditable(true);
           	   
           	   // The fields must be reset and the list reloaded before the cell factories and edit
           	   // handlers below are attached.
           	   clearCampi();
           	   refreshLista();
           	   // Clears the edit flag after loading, so the initial fill does not count as a user
           	   // change.
           	   flag_modifica=false;
        	   resetta();
          
          Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>> cellEnti = 
                  new Callback<TableColumn<ColumnTablePoolCompleta, CodiceDescrizione>, TableCell<ColumnTablePoolCompleta, CodiceDescrizione>>() 
                  {
                      @Override
                      public TableCell call(TableColumn p) 
                      {
                          return new ComboBoxCell(lista_ente);
                      }
                  };
      					
           	Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> cellString = 
                  new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() 
                  {
                      @Override
                      public TableCell call(TableColumn p) 
                      {
                          return new EditingCellStringDocumenti();
                      }
                  };
          					
           Callback<TableColumn<ColumnTablePoolCompleta, Date>, TableCell<ColumnTablePoolCompleta, Date>> cellDate = 
                  new Callback<TableColumn<ColumnTablePoolCompleta, Date>, TableCell<ColumnTablePoolCompleta, Date>>() 
                  {
                      @Override
                      public TableCell call(TableColumn p) 
                      {
                          return new DatePickerCell();
                      }
                  };
      					
      	Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> invioflag = 
      			new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>>() {
      		@Override
      		public TableCell<ColumnTablePoolCompleta, Boolean> call(TableColumn<ColumnTablePoolCompleta, Boolean> p) {
      			return new EditingCellBoolean();
      		}
      	};        
     
           Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> scarico = 
                   new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                       @Override
                       public TableCell call(TableColumn p) {
                           return new EditingCellDoubleScarico3("");
                       }
                   };
            
           Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> carico = 
                   new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {
                       @Override
                       public TableCell call(TableColumn p) {
                           return new EditingCellDoubleCarico3("");
                       }
                   };
         
                   Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> cellDouble = 
                           new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {
                               @Override
                               public TableCell call(TableColumn p) {
                                   return new EditingCellDoubleString();
                               }
                           };
           
           					// Each edit handler writes the committed value back into the row at
           					// the edited position. Without it, an edited cell would show the new
           					// value while the row object kept the old one.
           					column_numprot3.setCellFactory(cellString);
            				column_numprot3.setOnEditCommit(
                                  new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                                      @Override
                                      public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                                          ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                                                  t.getTablePosition().getRow())
                                                  ).setColumn_numprot((String) t.getNewValue());
                                      }
                                  }
                          );
            				
					column_entecert3.setCellFactory(cellEnti);
		        	 	column_entecert3.setOnEditCommit(
		                          new EventHandler<CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione>>() {
		                              @Override
		                              public void handle(CellEditEvent<ColumnTablePoolCompleta, CodiceDescrizione> t) {
		                                  ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
		                                          t.getTablePosition().getRow())
		                                          ).setColumn_entecert((CodiceDescrizione) t.getNewValue());
		                              }
		                          }
		                  );
					
					column_dataido3.setCellFactory(cellDate);
      	        	 	column_dataido3.setOnEditCommit(
                          new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Date>>() {
                              @Override
                              public void handle(CellEditEvent<ColumnTablePoolCompleta, Date> t) {
                                  ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                                          t.getTablePosition().getRow())
                                          ).setColumn_dataido((Date) t.getNewValue());
                              }
                          }
                  );
      					
            column_invio1.setCellFactory(invioflag);
        	 	column_invio1.setOnEditCommit(
                          new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                              @Override
                              public void handle(CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                                  ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                                          t.getTablePosition().getRow())
                                          ).setColumn_invio((Boolean) t.getNewValue());
                              }
                          }
                  );
      					
            	// Quantity edits in table_1 use the unload cell and unload checks, while table_3
            	// below uses the load ones. Any exception from a check is swallowed, so a rejected
            	// edit gives no message from here.
            	column_qtaKg1.setCellFactory(scarico);
        			column_qtaKg1.setOnEditCommit(
                            new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                                @Override
                                public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                                   
                               	 try
                               	 {
                               		 scaricoControlloKg(t);
                               	 }
                               	 catch(Exception e)
                               	 {
                               		 
                               	 }
                                }
                            }
                    );
        	
        	column_qtaL1.setCellFactory(scarico);
			column_qtaL1.setOnEditCommit(
                    new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                       	 try{
                       		scaricoControlloL(t);
                      	 }
                      	 catch(Exception e)
                      	 {
                      		 
                      	 }
                        }
                    }
            );
					
			column_invio3.setCellFactory(invioflag);
        	 	column_invio3.setOnEditCommit(
                          new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                              @Override
                              public void handle(CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                                  ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                                          t.getTablePosition().getRow())
                                          ).setColumn_invio((Boolean) t.getNewValue());
                              }
                          }
                  );

			column_qtaKg3.setCellFactory(carico);
			column_qtaKg3.setOnEditCommit(
                    new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                       	 try
                       	 {
                       		 caricoControlloKg(t);
                       	 }
                       	 catch(Exception e)
                       	 {
                       		 
                       	 }
                        }
                    }
            );
			
			column_qtaL3.setCellFactory(carico);
			column_qtaL3.setOnEditCommit(
                    new EventHandler<CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public void handle(CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                       	 try
                       	 {
                       		 caricoControlloL(t);
                       	 }
                       	 catch(Exception e)
                       	 {
                       		 
                       	 }
                        }
                    }
            );
			
			// The percentage column edits a String and stores it through setColumn_titoloalcolpot,
			// a different property from column_percigp, which it displays.
			column_percigp3.setCellFactory(cellDouble);
			column_percigp3.setOnEditCommit(
                    new EventHandler<CellEditEvent<ColumnTablePoolCompleta, String>>() {
                        @Override
                        public void handle(CellEditEvent<ColumnTablePoolCompleta, String> t) {
                            ((ColumnTablePoolCompleta) t.getTableView().getItems().get(
                                    t.getTablePosition().getRow())
                                    ).setColumn_titoloalcolpot((String) t.getNewValue());
                        }
                    }
            );
			
			// The operation date defaults to today every time the view is loaded.
			dtp_dataoper.setValue(LocalDate.now());
						   
           // The 250-character limit on the note is applied a second time here.
           util.addTextLimiter(note, 250);
         	// Text changes in the two product fields are passed to separate handlers, one per
         	// product table.
         	editText_prodotto1.textProperty().addListener((observable, oldValue, newValue) -> {
			    _lambda$initialize$0(observable, oldValue, newValue);
			});
			
        	editText_prodotto2.textProperty().addListener((observable, oldValue, newValue) -> {
			    _lambda$initialize$1(observable, oldValue, newValue);
			});
        	
        	// The tables are bound to the controller's own lists, so code elsewhere fills them by
        	// changing lista_1 and lista_3 rather than calling setItems again.
        	table_1.setItems(lista_1);
           	table_3.setItems(lista_3);
        	
		} catch (IOException | URISyntaxException | JSONException ex) {
			
			// Only I/O, URI and JSON errors are caught. Any failure past this point leaves the
			// setup that follows it undone, and the user sees the error message.
			FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",ex.getMessage());
			
		}
		   }   
		   
		   /**
		    * Fills the certification combo box from the stock suitability lookup for the given
		    * product. Each valid entry becomes a CertificazioneComboBox built from its three
		    * trimmed fields.
		    */
		   public void riempiComboBoxCertificazione(String prodotto) throws JSONException
			  {
				  String res= FXMLDocumentController.ricerca.idoneitaAnagGiacenza(prodotto);
		   		    // The list is cleared before the lookup result is checked, so every call
		   		    // replaces the previous contents even when the call fails.
		   		    items.clear();
		   	    
		   		      // A reply carrying "#ERR:" is shown to the user as-is and nothing is added,
		   		      // so the combo box ends up empty, not holding the previous product's
		   		      // entries.
		   		      if (!res.contains("#ERR:"))
		               {
			   	    	// An empty reply ("[]") or one holding only a null entry leaves the list
			   	    	// empty, and the combo box is still given the cleared list below.
			   	    	if (!res.contains("[|null|]") && !res.contains("[]"))
		                  {
			   	    	     // The reply is a bracketed, comma-separated list. Removing "null" and
			   	    	     // the brackets leaves plain entries, so a field that came back as
			   	    	     // null turns into an empty string rather than the text "null".
			   	    	     res=res.replace("null","").replace("[","").replace("]","");
		                     
		                     // Entries are split on bare commas, so a field that itself contains a
		                     // comma breaks that entry into pieces that fail the three-field check
		                     // and are dropped.
		                     String[] row  = res.split(",");
		                     for (int i=0;i< row.length; i++)
		                     {
		                    	// each entry holds three fields separated by "#@"
			                    String[] rowinrow= row[i].split("\\#@", -1);
								// Entries that do not have exactly three fields are skipped
								// without notice, so a malformed piece of the reply never reaches
								// the combo box.
								if (rowinrow.length==3)
		                    	 items.add(new CertificazioneComboBox(rowinrow[0].trim(),rowinrow[1].trim(),rowinrow[2].trim()));
		                     }
		                  }	
		               }
		   		      else
		   		      {
		   		    	FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","",res);
		   		      }
		   	    	
		   	    	// The same observable list is handed to the combo box on every call, so later
		   	    	// clear and add calls show up without setting the items again.
		   	    	cmbx_certificazione1.setItems(items);
			  }
		   
		   /**
		    * Hides the identifier checkbox and its label and resets the checkbox to unchecked with
		    * text "0". The text is used as a value holder, not as a display caption.
		    */
		   public void clearCampi() {
		   	    	check_idSian.setVisible(false);
		   	    	label_Sian.setVisible(false);
		   	    	
		   	    	check_idSian.setText("0");
		   	    	check_idSian.setSelected(false);
		   	}

}
