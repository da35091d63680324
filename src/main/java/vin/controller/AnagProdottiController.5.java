package vin.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import org.json.JSONException;
import vin.Class.ColumnTableSearchComponenteMexal;
import vin.Class.SendFileToSk1;
import vin.Uility.ImportFileCSV;
import vin.Uility.Utility;
import vin.Wbs;

/**
 * Controller for the product master-data screen: picks an article from a modal search, imports a
 * product CSV and runs an export behind a progress window.
 */
public class AnagProdottiController implements Initializable{

  

    Task goExport;
    Utility util;
    boolean flag_modifica = false;
    
    ObservableList<ColumnTableSearchComponenteMexal> lista_table_search_art_mexal=null;
    
    @FXML
    TextField editText_descr_tipovino;
    @FXML
    TextField editText_codice_tipovino;
    @FXML
    TableView< ColumnTableSearchComponenteMexal> table_ricerca_art_mexal;
    @FXML
    TextField editText_coddopigp;
    


 
    
    String[] listaArtcioloMexal=new String[5];
    
    Button btn_ok=null;
    Button btn_error=null;
    
    String strError="";
    
    Label txt_progress=null;
    
    Label label_text=null;
    Label label_title=null;
    
  
    

   
  
    
    @FXML
    void clearField(ActionEvent event) throws JSONException, IOException {
        editText_coddopigp.setText("");
    }

    @FXML
    void searchDopIgp(ActionEvent event) throws JSONException, IOException {

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchTableCodiceDescrizione.fxml"));
        Parent rootLayout = (Parent) loader.load();

        Scene scene = new Scene(rootLayout);

        Stage stage = new Stage();

        List<String> check = util.checkLayout();

        String layout = check.get(1);

        // The theme comes from the second entry returned by checkLayout; any other value leaves
        // the scene without an added stylesheet.
        if (layout.equals("Layout Default") || check.equals("")) {
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
        } else if (layout.equals("Layout Chiaro")) {
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
        } else if (layout.equals("Layout Scuro")) {
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
        }

        stage.setTitle("Codici Dop/IGP");
        stage.setScene(scene);

        SearchTableCodiceDescrizioneController controller = loader.getController();
        controller.setTable("sian_t_dopigp");
        
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(true);
        // showAndWait blocks until the dialog closes, so the code read below is the user's final
        // choice; an empty code leaves the field as it was.
        stage.showAndWait();

        String codice = controller.getCodice();
        String descr = controller.getDescrizione();

        if (!codice.equals("")) {
            editText_coddopigp.setText(codice);
        }
    }
    
    @FXML
    private void btnMexalShort() throws IOException{
        cercaArticoloMexal("");
    }
    
    /**
     * Opens the article search pre-filled with the given text and, once a code is chosen, stores
     * it and shows it as the only row of the result table.
     */
    public void cercaArticoloMexal(String prodotto) throws IOException{
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchArticoloMexal.fxml"));
        Stage stage = new Stage();
        stage.setMaximized(false);
        stage.setTitle("Articoli");
        stage.setScene(new Scene((Pane) loader.load()));

        SearchArticoloMexalController controller = loader.getController();
        controller.setSearch(prodotto);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.showAndWait();
        stage.setResizable(false);

        String codice = controller.getCodice();
        String descr = controller.getDesString();
        String iva = controller.getIva();
        String um = controller.getUm();
        String cod_alt=controller.getCodAlt();
        
        // The array is replaced before the check, so a cancelled search does not keep the previous
        // article's values.
        listaArtcioloMexal=new String[5]; 
        stage.close();

        if(!codice.equals("")){
           
            // In edit mode the code and description fields keep their values; only the stored
            // array and the table are updated.
            if (!flag_modifica) {
                
                editText_codice_tipovino.setText(codice);
                editText_descr_tipovino.setText(descr);
                
            }
            
            // Array positions are fixed: 0 code, 1 description, 2 VAT, 3 unit, 4 alternate code.
            listaArtcioloMexal[0] = codice;
            listaArtcioloMexal[1] = descr;
            listaArtcioloMexal[2] = iva;
            listaArtcioloMexal[3] = um;
            listaArtcioloMexal[4] = cod_alt;
            
            // Clearing first keeps the table at exactly one row, the latest selection.
            lista_table_search_art_mexal.clear();
            lista_table_search_art_mexal.add(new ColumnTableSearchComponenteMexal(descr,codice,iva,um,cod_alt,"0"));
            table_ricerca_art_mexal.setItems(lista_table_search_art_mexal);
               
        }  
    }
    
    @FXML
    private void btnImportCSV(){
        try {
            ImportFileCSV csv=new ImportFileCSV();
            File file = csv.getFile();
            SendFileToSk1 sk1sendfile = new SendFileToSk1();
            
            if(file!=null){
                // the file transfer uses the port next to the main one
                boolean rel = sk1sendfile.sendFile("IMPORT_ANAG_PRODOTTI", file, FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT + 1);
                // The form and list are reset only when the transfer reports success, so a failed
                // send keeps the user's input.
                if(rel){
                    clearCampi();
                    refreshLista();
                }
            }
        } catch (IOException | JSONException ex) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }
    
    @FXML
    private void btnManuale(ActionEvent event) {
        try{
            if (Desktop.isDesktopSupported()) {
                String br=util.getPathSO();
                String workingDir = System.getProperty("user.dir");
                // The separator comes from the utility, so the manual is looked up under doc in
                // the working directory on any OS.
                String pathToSave =workingDir+br+"doc"+br+"manuale_anag.pdf";
                File myFile = new File(pathToSave);
                Desktop.getDesktop().open(myFile);
            }
        }catch(Exception ex){
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        } 
    }
    
    @FXML
    private void btnExportCSV(){
        try {
            
            // Reset so the error button never shows a message left over from an earlier export.
            strError="";
            
            Stage primaryStage = new Stage();

            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/ProgressBar.fxml"));
            Parent rootLayout = (Parent) loader.load();

            Scene scene = new Scene(rootLayout);
            
            primaryStage.setTitle("EXPORT "+Wbs.labelAziendale);
            primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/registry.png")));
            primaryStage.setScene(scene);
            
            primaryStage.initModality(Modality.APPLICATION_MODAL);
            
            primaryStage.setResizable(false);
            
            // A new task is built on every export, because a JavaFX Task can run only once.
            goExport = goExport();
            
           
            btn_ok=(Button) scene.lookup("#btn_ok");
            btn_error=(Button) scene.lookup("#btn_error");
            txt_progress=(Label) scene.lookup("#txt_progress");
            
            label_text=(Label) scene.lookup("#label_text");
            label_title=(Label) scene.lookup("#label_title");

            
            label_text.setText("Export in corso....");
            label_title.setText("Export");
            
            
            // The error button shows the collected message and then closes the progress window.
            btn_error.setOnAction(new EventHandler<ActionEvent>() {
                 @Override
                 public void handle(ActionEvent event) {
                     
                     util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",strError);
                     
                     Stage s = (Stage) btn_error.getScene().getWindow();
                     s.close();
                 }
             });
             
             btn_ok.setOnAction(new EventHandler<ActionEvent>() {
                 @Override
                 public void handle(ActionEvent event) {
                     
                     Stage s = (Stage) btn_ok.getScene().getWindow();
                     s.close();
                 }
             });
            
            // Both buttons start disabled; this method never enables them, so the running task has
            // to.
            btn_ok.setDisable(true);
            btn_error.setDisable(true);
           
            ProgressBar progressBar = (ProgressBar) scene.lookup("#progressbar");
            // Unbinding first avoids the exception that comes from binding a property that is
            // already bound.
            progressBar.progressProperty().unbind();
            progressBar.progressProperty().bind(goExport.progressProperty());
            goExport.messageProperty().addListener(new ChangeListener<String>() {
                 @Override
                 public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {

                 }
            });

            // The export runs off the FX thread so the progress window stays responsive; it starts
            // before the window is shown, so early progress is still picked up by the binding.
            new Thread(goExport).start();
            
            // Undecorated means there is no title-bar close, so the window can only be closed with
            // the OK or error button. The style has to be set before the stage is shown.
            primaryStage.initStyle(StageStyle.UNDECORATED);

            primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {

                @Override
                public void handle(WindowEvent we) {
                    System.out.println("Stage is closing");
                }
            });

            // Blocks until one of the buttons closes the window.
            primaryStage.showAndWait();
            primaryStage.close();      
            
        }catch(IOException ex){
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

   

}
