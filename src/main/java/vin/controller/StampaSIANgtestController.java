/*
 * Builds a stock-report screen against a test host and reshapes the downloaded records while
 * writing them. initialize groups the radio buttons, sets defaults and attaches a product search
 * dialog to the product field; btnSearchCodDop fills the DOP/IGP code from a modal table dialog.
 * btnActionStampa requires an end date, fetches the report for the global ICQRF code and that
 * date, then splits the matching line into <br/> records and each record into ';' fields. The
 * first record is treated as the header and gains an Annata% column after column 3, while later
 * records have column 3 split in two. The CSV goes to a timestamped file under the working
 * directory's temp folder and is opened by the desktop's default application on a separate thread.
 */
package vin.controller;

import com.jfoenix.controls.JFXRadioButton;
import com.jfoenix.controls.JFXTextField;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONException;

import vin.Uility.JasperReport;

public class StampaSIANgtestController implements Initializable {

	@FXML
	private Label label_dalladata;
	@FXML
	private Label label_alladata;
	@FXML
	private Label label_prodotto;
	@FXML
	private Label label_annata;
	@FXML
	private Label label_codoper;
	@FXML
	private Label label_coddopigp;
	@FXML
	private JFXRadioButton chk_imbo;
	@FXML
	private JFXRadioButton chk_sfuso;
	@FXML
	private JFXRadioButton chk_tutto;
	@FXML
	JFXRadioButton chk_standard;
	@FXML
	JFXRadioButton chk_estesa;
	@FXML
	JFXRadioButton chk_pdf;

	@FXML
	JFXRadioButton chk_xls;

	@FXML
    private DatePicker dtp_dalladata;
    @FXML
    private DatePicker dtp_alladata;
	@FXML
	private JFXTextField editText_prodotto;
	@FXML
	private JFXTextField editText_annata;
	@FXML
	private JFXTextField editText_codoper;	
	@FXML
	private HBox box_dopigp;
	@FXML
	private JFXTextField editText_coddopigp;

	/**
	 * The toggle groups are built in initialize and are null before it, so every handler depends
	 * on FXML loading having completed.
	 */
	JasperReport jasperReport = new JasperReport();
	ToggleGroup groupTipoVino = null;
	ToggleGroup groupTipoStampa = null;
	ToggleGroup groupTipoStampa2 = null;

	@FXML
	void btnClearCodDop(ActionEvent event) {
		editText_coddopigp.setText("");
	}

	@FXML
	void btnSearchCodDop(ActionEvent event) throws JSONException, IOException {
	
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchTableCodiceDescrizione.fxml"));
		Parent rootLayout = (Parent) loader.load();
		Scene scene = new Scene(rootLayout);
		Stage stage = new Stage();

		List<String> check = FXMLDocumentController.util.checkLayout();

		String layout = check.get(1);
		// checkLayout's second entry decides the theme: empty or Layout Default gives the default
		// sheet, and an unrecognised name leaves the scene unstyled.
		if (layout.equals("Layout Default") || layout.equals("")) {
			scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
		} else {
			if (layout.equals("Layout Chiaro")) {
				scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
			} else if (layout.equals("Layout Scuro")) {
				scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
			}
		}
		stage.setTitle("Codici Dop/IGP");
		stage.setScene(scene);
		SearchTableCodiceDescrizioneController controller = loader.getController();
		controller.setTable("sian_t_dopigp");
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.setResizable(true);
		// Blocks until the dialog is closed, so the getters below see the user's final choice.
		stage.showAndWait();
		String codice = controller.getCodice();
		String descrizione = controller.getDescrizione();
		// An empty code means the dialog closed without a pick, and the field is left unchanged.
		if (!codice.equals(""))
			editText_coddopigp.setText(codice);

	}

	@FXML
	void btnActionGrafico(ActionEvent event) throws JSONException {

	}

	@FXML
	void btnActionStampa(ActionEvent event) throws JSONException, IOException {
		
		try {

			ArrayList<Boolean> chkSelectFIltri = new ArrayList<Boolean>();

			ArrayList<String> parameter = new ArrayList<String>();

			int tipoStampa = 0;
			int tipoStampa2 = 0;
			String stato_fisico = "";
			String nomeFileJRXML = "";

			String alladata = "";
			LocalDate alladataValue = dtp_alladata.getValue();
			  if (alladataValue!=null) {
				  alladata = alladataValue.toString();
			    }
			String dalladata = "";
			LocalDate dalladataValue = dtp_dalladata.getValue();
			  if (dalladataValue!=null) {
				  dalladata = dalladataValue.toString();
			    }

			// Each group has a preselected button from initialize, so these lookups return a
			// button.
			JFXRadioButton chk_TipoVino = (JFXRadioButton) groupTipoVino.getSelectedToggle();
			JFXRadioButton chk_TipoStampa = (JFXRadioButton) groupTipoStampa.getSelectedToggle();
			JFXRadioButton chk_TipoStampa2 = (JFXRadioButton) groupTipoStampa2.getSelectedToggle();

			// Captions decide the codes: Standard is 0, otherwise 1; PDF is 1, otherwise 2.
			if (chk_TipoStampa2.getText().equals("Standard"))
				tipoStampa2 = 0;
			else
				tipoStampa2 = 1;

			if (chk_TipoStampa.getText().equals("PDF")) {
				tipoStampa = 1;
			} else {
				tipoStampa = 2;
			}

			// Imbottigliato and Sfuso map to comparison fragments against '1', and the third
			// choice keeps stato_fisico empty.
			if (chk_TipoVino.getText().equals("Imbottigliato")) {
				stato_fisico = "<>'1'";
			} else if (chk_TipoVino.getText().equals("Sfuso")) {
				stato_fisico = "='1'";
			}

			String annata = editText_annata.getText().trim();
			String prodotto = editText_prodotto.getText().trim();

			String coddopigp = editText_coddopigp.getText().trim();
			String codoperatore = editText_codoper.getText().trim();
					
			// The end date is mandatory; without it the method returns before touching the network
			// or the disk.
			if (alladata.equals("")) {
				FXMLDocumentController.toast.startToast("(Alla Data) Campo obbligatorio", "ERRORE", "ERRORE");
				return;
			}

			String br = FXMLDocumentController.util.getPathSO();
			String workingDir = System.getProperty("user.dir");
			       
			// Removes separators from the timestamp for use in the file name:
			// yyyy-MM-ddTHH:mm:ss.SSS turns into yyyyMMddTHHmmssSSS.
			String data = LocalDateTime.now().toString().replace("/", "").replace("\\", "").replace("-", "").replace(".", "").replace(":","");
					
			// The separator comes from getPathSO; a missing temp folder makes PrintWriter throw,
			// and the error surfaces through the catch below.
			String pathToSave = workingDir + br + "temp" + br + "report"+ data +".csv";
			// Query built from the global ICQRF code and the ISO end date.
			URL url = new URL("http://reports-test.vendor.example/wbs/ReportGiacenzeWBS.aspx?icqrf="+FXMLDocumentController.GLOBAL_ICQRF+"&data="+alladata);
            URLConnection urlConnection = url.openConnection();
            
            // Reading the response headers opens the connection before the body stream is
            // requested; the returned map is not kept.
            urlConnection.getHeaderFields();
            
            InputStream inputStream = urlConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(inputStream));
            String line;
          
            // The file is created or truncated here, before any response line is inspected.
            PrintWriter writer = new PrintWriter(pathToSave, "UTF-8");

            // The report arrives on a single line, records separated by "<br/>"
            while((line = bufferedReader.readLine()) != null){
                // Only the first line containing CodPrimario or ERRORE is converted, so a service
                // error text goes through the same splitting; the loop stops after it.
                if (line.contains("CodPrimario") || line.contains("ERRORE")) {
                	String[] rec = line.split("<br/>");
                	
                	// Console output of the record count, each record's field count and each raw
                	// record, for following the conversion.
                	System.out.println(rec.length);

                    // o counts records processed; only the first <br/> piece, with o == 0, takes
                    // the header branch.
                    int o = 0;
                   for(String record: rec) {                   	
                     // split drops trailing empty strings, so a record ending in ';' gives no
                     // empty last field.
                     String []dat = record.split(";");
                     System.out.println(dat.length);
                     
                     if(o>0) {    
                     for(int j =0; j<dat.length; j++) { 
                    	 
                    	 // Column 3 holds "value (percentage)" and is split into two columns
                    	 if(j==3 && !dat[j].trim().equals("")) { 
                    		// Example: " 500 (75) " trims to "500 (75)", splits at '(' into "500 "
                    		// and "75)", and is written as "500;75;".
                    		String []datad = dat[j].trim().split("\\(");
                    		
                    		String campo1 = datad[0].replace("\\(", "").trim();
                    		String campo2 = datad[1].replace(")", "").trim();
                    		
                    		writer.print(campo1+";");
                    		writer.print(campo2+";");
                    		
                    	 } else {                    		 
                    		 
                    		 if(j==dat.length) {
                    			 writer.print(dat[j].trim());                				
                    		 }else{
                    			 // Fields other than a non-empty column 3 are written trimmed,
                    			 // each followed by ';'.
                    			 writer.print(dat[j].trim()+";");
                    		 }
                    		 
                    	 }
                            			           	 
                    }
                     
                     } else {
 
                    		 // Header row: an extra "Annata%" column follows column 3
                    		 for(int j =0; j<dat.length; j++) { 
                            	 
                        		 // Column 3 keeps its own header name and Annata% is written right
                        		 // after it, so the header lines up with data rows whose column 3
                        		 // is split.
                        		 if(j==3) { 
                        			 String datad = dat[j].trim();
                            		 String campo1 = "Annata%";                            		
                            		 
                        		 writer.print(datad+";");
                        		 writer.print(campo1+";");
                        		 }else {
                        			
                        			 if(j==dat.length) {
                            			 writer.print(dat[j].trim());                				
                            		 }else{
                            			 writer.print(dat[j].trim()+";");
                            		 }
                        			 
                        		 }
                    		 }
                    		 
                     }
                  
                    	  // o advances so every later record takes the data branch; each record
                    	  // ends with "\n\r".
                    	  o++;
                    	  writer.print("\n\r");                     
                    	  System.out.println(record.trim());                    	            			            
                    }
              
                    // Closing after the last record flushes the converted lines to the file.
                    writer.close();
                    break;
                }
            }

            bufferedReader.close();
            // Opening runs on its own thread, per the comment above, while this handler continues.
            if (Desktop.isDesktopSupported()) {
    			// not on the JavaFX thread: under GTK (Linux) Desktop.open never returns there
    			new Thread(() -> {
    			try {
    				File myFile = new File(pathToSave);
    				Desktop.getDesktop().open(myFile);
    			} catch (IOException ex) {
    				FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
    			}
    			}).start();
    		}
            
           // The toast appears as soon as the opener thread starts, not when the file is open.
           FXMLDocumentController.toast.startToast("File scritto con successo:" +pathToSave, "SUCCESSO","SUCCESSO");

		} catch (Exception e) {
			// Any exception, from the network, the file or the field conversion, is shown with its
			// text.
			FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
		}

	}

	@Override
	public void initialize(URL url, ResourceBundle rb) {

		groupTipoVino = new ToggleGroup();
		chk_imbo.setToggleGroup(groupTipoVino);
		chk_sfuso.setToggleGroup(groupTipoVino);
		chk_tutto.setToggleGroup(groupTipoVino);
		groupTipoVino.selectToggle(chk_tutto);

		groupTipoStampa = new ToggleGroup();
		chk_pdf.setToggleGroup(groupTipoStampa);
		chk_xls.setToggleGroup(groupTipoStampa);

		groupTipoStampa2 = new ToggleGroup();
		chk_estesa.setToggleGroup(groupTipoStampa2);
		chk_standard.setToggleGroup(groupTipoStampa2);
		groupTipoStampa2.selectToggle(chk_standard);
		
		groupTipoStampa.selectToggle(chk_xls);
		
		dtp_alladata.setValue(LocalDate.now());
		dtp_dalladata.setValue(LocalDate.of(2017, Month.JANUARY, 1));
		// Typing the first character opens the product search dialog
		editText_prodotto.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {

			try {

				if (!newValue.equals("")) {

					// Only the change to exactly one character opens the dialog; the setText calls
					// below re-enter this listener, and a longer code or the empty string passes
					// through without reopening it.
					if (newValue.length() == 1) {

						String art = editText_prodotto.getText().trim();

						FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
						Stage stage = new Stage();
						stage.setMaximized(false);
						stage.setTitle("Prodotto");
						stage.setScene(new Scene((Pane) loader.load()));

						SearchProdottoPool controller = loader.getController();
						// The dialog's search starts from the single typed character.
						controller.setSearch(newValue, " ", "");

						stage.initModality(Modality.APPLICATION_MODAL);
						stage.setResizable(false);
						stage.showAndWait();

						String codice = controller.getCodice();
						String str = controller.getDesString();
						String comune = controller.getAttoCert();
						String anno = controller.getAnno();
						String classe = String.valueOf(controller.getCapacita());
						String sequenza = controller.getID();

						// A chosen product replaces the typed character with its code; otherwise
						// the field is emptied.
						if (!codice.equals(""))
							editText_prodotto.setText(codice);

						else {
							editText_prodotto.setText("");
						}

						stage.close();
					}
				}
			} catch (Exception ex) {
				// Any error while loading or running the dialog is shown as an alert and does not
				// propagate out of the listener.
				FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());

			}

		});

	}
}
