/*
 * Sets up a table of ColumnTableSearchVascheGiacenza rows with a checkbox column and applies the
 * saved colour theme. initialize binds each column to a row property by name and gives the Boolean
 * column CheckBoxTableCell cells. It then starts a background Task that reads the layout setting
 * and posts stylesheet changes back to the FX thread with Platform.runLater.
 */
package vin.controller;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;

import org.json.JSONException;

import vin.Class.CheckBoxTableCell;
import vin.Class.ColumnTableSearchVascheGiacenza;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;

@SuppressWarnings("unchecked")
public class SearchTableVascaGiacenzaController implements Initializable {
    Sk1SrvCommunicator sk1Comm=new Sk1SrvCommunicator();
    JsonUtils jsonUtil=new JsonUtils();     
    ToastFXMessages toast=new ToastFXMessages();        
    /**
     * Created in initialize rather than as a field initializer, because its constructor throws an
     * IOException that the try block there catches.
     */
    Utility util;
    String data_select="";    
    /**
     * Stays null until initialize creates an empty observable list.
     */
    ObservableList<ColumnTableSearchVascheGiacenza> lista=null;    
     @FXML
     TableView<ColumnTableSearchVascheGiacenza> table;
     @FXML    
     TableColumn<ColumnTableSearchVascheGiacenza,Boolean> column_checked;
     @FXML    
     TableColumn<ColumnTableSearchVascheGiacenza,String> column_cod_prod_mx;     
     @FXML
     TableColumn<ColumnTableSearchVascheGiacenza,String> column_codice_vaso;
     @FXML
     TableColumn<ColumnTableSearchVascheGiacenza,String> column_descr_vaso;
     @FXML
     TableColumn<ColumnTableSearchVascheGiacenza,Double> column_capacita;
     @FXML
     TableColumn<ColumnTableSearchVascheGiacenza,Double> column_esi;
     @FXML
     TableColumn<ColumnTableSearchVascheGiacenza,Double> column_qta;    
     @Override
     public void initialize(URL url, ResourceBundle rb) {
         try {
              util=new Utility();
              lista = FXCollections.observableArrayList();
              column_checked.setCellValueFactory(new PropertyValueFactory<>("column_checked"));
              // Replaces the default text cell of the Boolean column with
              // vin.Class.CheckBoxTableCell, creating one new cell each time the table asks for
              // one.
              column_checked.setCellFactory(new Callback<TableColumn<ColumnTableSearchVascheGiacenza, Boolean>, TableCell<ColumnTableSearchVascheGiacenza, Boolean>>() {
		    @Override
          public TableCell<ColumnTableSearchVascheGiacenza, Boolean> call(TableColumn<ColumnTableSearchVascheGiacenza, Boolean> p) {
			return new CheckBoxTableCell<>();
		    }
	     });            
             // Each string names a row property. PropertyValueFactory resolves it through an
             // xxxProperty() method or a getter, so a misspelt name leaves that column blank.
             column_codice_vaso.setCellValueFactory(new PropertyValueFactory<>("column_codice_vaso"));
             column_cod_prod_mx.setCellValueFactory(new PropertyValueFactory<>("column_cod_prod_mx"));
             column_descr_vaso.setCellValueFactory(new PropertyValueFactory<>("column_descr_vaso"));
             column_capacita.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));
             column_esi.setCellValueFactory(new PropertyValueFactory<>("column_esi"));
             column_qta.setCellValueFactory(new PropertyValueFactory<>("column_qta"));
             // apply the configured theme stylesheet to the scene
             Task<Void> task = new Task<Void>() {
                 // Runs on the thread started below. Only the stylesheet edits are posted back
                 // with Platform.runLater, because scene graph changes must happen on the FX
                 // thread.
                 @Override public Void call() {                
                      try {
                          List<String> check=util.checkLayout();
                          // checkLayout must return at least two entries; index 1 holds the layout
                          // name tested below.
                          String layout=check.get(1).toString();
                          Platform.runLater(() -> {
                              // "Layout Chiaro" selects the light sheet and "Layout Scuro" the
                              // dark one, each removing the other two sheets. "Layout Default"
                              // gets the default sheet, with light and dark removed. Any other
                              // name matches neither inner test, so the stylesheets stay as they
                              // are.
                              if (!layout.equals("Layout Default") && !check.equals("")){                      
                                 if (layout.equals("Layout Chiaro")){
                                     table.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDark);
                                     table.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
                                     table.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDefault);
                                 }else if (layout.equals("Layout Scuro")){
                                     table.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeLight);
                                     table.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
                                     table.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDefault);
                                 }  
                             }else{
                                  table.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeLight);
                                  table.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
                                  table.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDark);
                             }  
                          });
                      }catch(JSONException ex){}
                return null;
                 }
                 };
               // A new thread is started on each initialize; the Task's result is not used.
               new Thread(task).start();            
            } catch (IOException ex) {
                   // An IOException from building the Utility is logged at SEVERE. Because Utility
                   // is built first, the column setup and theme task are then skipped.
                   Logger.getLogger(SearchTableVascaGiacenzaController.class.getName()).log(Level.SEVERE, null, ex);
            }
     }   
}
