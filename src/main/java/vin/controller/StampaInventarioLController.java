/*
 * JavaFX controller for a lot-inventory screen. It reads a cut-off date, an optional product,
 * vintage and DOP/IGP code, and a wine-type choice, and turns them into one SQL query through
 * selectReportInventarioL. The chart handler sends that query as a database request and fills the
 * bar and pie charts from the rows. The print handler passes the same query as a report parameter
 * and downloads the file the server produces. Toggle groups are built in initialize, so both
 * handlers depend on FXML loading having run it first.
 */
package vin.controller;

import com.jfoenix.controls.JFXRadioButton;
import com.jfoenix.controls.JFXTextField;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Uility.JasperReport;

public class StampaInventarioLController  implements Initializable {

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
    private HBox box_dopigp;

    @FXML
    private JFXTextField editText_coddopigp;


	  @FXML
	    private PieChart torta;

	  @FXML
	    private BarChart bar_chart; 
  

 /**
  * Builds the report request string that btnActionStampa sends to the server.
  */
 JasperReport jasperReport = new JasperReport();

	/**
	 * These groups are null until initialize runs, and each handler reads its selected toggle
	 * directly.
	 */
	ToggleGroup groupTipoVino = null;
	ToggleGroup groupTipoStampa = null;
	ToggleGroup groupTipoStampa2 = null;
	 
	 @FXML
	 void btnClearCodDop(ActionEvent event) {
		 // Clearing the field removes the DOP/IGP filter, because selectReportInventarioL skips
		 // empty trimmed values.
		 editText_coddopigp.setText("");
	    }

	    @FXML
	    void btnSearchCodDop(ActionEvent event) throws JSONException, IOException {
	    	 FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchTableCodiceDescrizione.fxml"));
	    	// setto il caricamento della pagina
	         Parent rootLayout = (Parent) loader.load();
	         Scene scene = new Scene(rootLayout);
	         Stage stage = new Stage();
	         List<String> check = FXMLDocumentController.util.checkLayout();
	         String layout = check.get(1);
	         // The theme comes from the second entry returned by checkLayout; an empty or "Layout
	         // Default" value gets the default sheet, and any unmatched name adds no stylesheet.
	         if(layout.equals("Layout Default") || layout.equals("")){
	  	           scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
	  	           }
	  	           else if (layout.equals("Layout Chiaro"))
	  	           {
	  	        	 scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);   
	  	           }
	  	           else if (layout.equals("Layout Scuro"))
	  	           {
	  	        	scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);   
	  	           }
	         stage.setTitle("Codici Dop/IGP");
	         stage.setScene(scene);
	         SearchTableCodiceDescrizioneController controller = (SearchTableCodiceDescrizioneController) loader.getController();
	         // Tells the shared search dialog which table to list.
	         controller.setTable("sian_t_dopigp");
	         // setto la finestra in bloccante
	         stage.initModality(Modality.APPLICATION_MODAL);
	         stage.setResizable(true);
	         // mostro la finestra
	         stage.showAndWait();
	         
	         // showAndWait blocks until the modal dialog closes, so the selection is final by the
	         // time it is read here.
	         String codice = controller.getCodice();
	         String descrizione = controller.getDescrizione();
	         // An empty code leaves the field as it was, so closing the dialog without choosing
	         // keeps the previous code.
	         if(!codice.equals(""))
	         {
	        	 editText_coddopigp.setText(codice);
	         }
	    }
	    
	    
	  
	 
	 @FXML
	    void btnActionGrafico(ActionEvent event) throws JSONException {
		 List<String> key = new ArrayList<String>();
		 List<String> value = new ArrayList<String>();
		 int tipoStampa = 0,tipoStampa2 = 0;
		 String stato_fisico= "";
		 String nomeFileJRXML = "";
		 String alladata = "";		
         // An empty picker leaves alladata empty, which the check below rejects before any query
         // is built.
         LocalDate dataAlla = dtp_alladata.getValue();
		 if(dataAlla != null){
	    	 alladata = dataAlla.toString();
	          }
	         
			 String dalladata = "";		
				LocalDate dataDalla = dtp_dalladata.getValue();
			 if(dataDalla != null){
			    	 dalladata = dataDalla.toString();
			          }
		 // Each group is given a default selection in initialize, and that choice is cast back to
		 // the radio button to read its label.
		 JFXRadioButton chk_TipoVino = (JFXRadioButton) groupTipoVino.getSelectedToggle(); 
		 JFXRadioButton chk_TipoStampa = (JFXRadioButton) groupTipoStampa.getSelectedToggle(); 
		 JFXRadioButton chk_TipoStampa2 = (JFXRadioButton) groupTipoStampa2.getSelectedToggle(); 
		 
		
		 // Any label other than "Standard" yields 1.
		 if(chk_TipoStampa2.getText().equals("Standard")){
			 tipoStampa2=0;
		 }
		 else
		 {
			 tipoStampa2=1;
		 }
		 
		 // "PDF" yields 1; every other choice (XLS) yields 2.
		 if(chk_TipoStampa.getText().equals("PDF")){
			tipoStampa = 1; 
		 }
		 else
		 {
			 tipoStampa = 2;
		 }
		 
		 // The fragment is an operator plus a quoted value, appended directly after the column
		 // name. Sfuso gives "AND b.sian_cod_stato_fisico='1' ", Imbottigliato gives the same
		 // column with <>, and Tutto leaves it empty, so no filter is added.
		 if(chk_TipoVino.getText().equals("Imbottigliato")){
			 stato_fisico ="<>'1'";
		 }
		 else if(chk_TipoVino.getText().equals("Sfuso")){
			 stato_fisico ="='1'";
		 }
		 
		
		 String annata = editText_annata.getText().trim();
		 String prodotto = editText_prodotto.getText().trim();
		 String coddopigp = editText_coddopigp.getText().trim();
		 // The date check comes after the options are read but before any server call, so a
		 // missing date only shows a toast.
		 if(alladata.equals(""))
   		 {
	   			  FXMLDocumentController.toast.startToast("(Alla Data) Campo obbligatorio","ERRORE","ERRORE");
	   			  return;
   		 }
		 
		     XYChart.Series  series1 = new XYChart.Series(); 
		     String strWHERE = selectReportInventarioL(alladata, annata,prodotto,stato_fisico,coddopigp);
		      List<String> tipoSQL = new ArrayList<>();
	          List<String> strSQL = new ArrayList<>();
	          String[][] arrayDati = null;
	          String[][] arrayCampi = null;
	          List<Boolean> lastID = new ArrayList<>();
	          String richiesta =""; 
	          String data_select = "";
	          // The request carries one select statement, with lastID false and no data or field
	          // arrays, because it only reads.
	          lastID.add(false);
              tipoSQL.add("select");
	          strSQL.add(strWHERE);
	          richiesta = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,arrayDati,arrayCampi,lastID,null);
	          // The "dbInteraction#@" prefix routes the request on the server; any reply
	          // containing "#ERR:" is treated as a failure and shown raw in an alert.
	          data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+richiesta);
	          if(!data_select.contains("#ERR:"))
			  {
			    // converto la stringa json in un array di json object
			    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
			   	 // The bar chart is cleared first, and setAll below replaces both charts, so
			   	 // repeated clicks never stack old series.
			   	 bar_chart.getData().clear();
			   	 ObservableList<PieChart.Data> pieChartData = 
			                FXCollections.observableArrayList();
			   	double tot=0;
			   	for(int i=0;i<arrayJson.length();i++)
			   		{
					  JSONObject rec = arrayJson.getJSONObject(i);
					  String prod = rec.get("codice").toString();
					  // optDouble falls back to 0 when the value is missing or not numeric, so the
					  // '' that IFNULL yields for a product with no lots adds nothing to the
					  // total.
					  Double pr = rec.optDouble("litri", 0);
					  series1.getData().add(new XYChart.Data( prod, pr));
					  pieChartData.add(new PieChart.Data(prod, pr));
					  tot = pr + tot;
			   		}
			   	// The series name carries the summed litres, so the legend shows the total; rows
			   	// of 100 and 50.5 give "150.5".
			   	series1.setName(tot+"");
			   	bar_chart.getData().setAll(series1);
			   	 torta.getData().setAll(pieChartData);
			 }
			 else
			 {
		       FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","", data_select); 		
			 } 		 
	 }
		 


	 @FXML
	    void btnActionStampa(ActionEvent event) throws JSONException, IOException {
		 List<String> key = new ArrayList<String>();
		 List<String> value = new ArrayList<String>();
		 int tipoStampa = 0,tipoStampa2 = 0;
		 String stato_fisico= "";
		 String nomeFileJRXML = "";
		 String alladata = "";		
         LocalDate dataAlla = dtp_alladata.getValue();
		 if(dataAlla != null){
	    	 alladata = dataAlla.toString();
	          }
	         
			 String dalladata = "";		
				LocalDate dataDalla = dtp_dalladata.getValue();
			 if(dataDalla != null){
			    	 dalladata = dataDalla.toString();
			          }
		 JFXRadioButton chk_TipoVino = (JFXRadioButton) groupTipoVino.getSelectedToggle(); 
		 JFXRadioButton chk_TipoStampa = (JFXRadioButton) groupTipoStampa.getSelectedToggle(); 
		 JFXRadioButton chk_TipoStampa2 = (JFXRadioButton) groupTipoStampa2.getSelectedToggle(); 
		 
		
		 if(chk_TipoStampa2.getText().equals("Standard")){
			 tipoStampa2=0;
		 }
		 else
		 {
			 tipoStampa2=1;
		 }
		 
		 if(chk_TipoStampa.getText().equals("PDF")){
			tipoStampa = 1; 
		 }
		 else
		 {
			 tipoStampa = 2;
		 }
		 
		 if(chk_TipoVino.getText().equals("Imbottigliato")){
			 stato_fisico ="<>'1'";
		 }
		 else if(chk_TipoVino.getText().equals("Sfuso")){
			 stato_fisico ="='1'";
		 }
		 
		
		 String annata = editText_annata.getText().trim();
		 String prodotto = editText_prodotto.getText().trim();
		 String coddopigp = editText_coddopigp.getText().trim();
		 if(alladata.equals(""))
   		 {
	   			  FXMLDocumentController.toast.startToast("(Alla Data) Campo obbligatorio","ERRORE","ERRORE");
	   			  return;
   		 }
		 
		 // key and value are parallel lists matched by index, so any new parameter must be added
		 // to both in the same position.
		 String strWHERE = selectReportInventarioL(alladata, annata,prodotto,stato_fisico,coddopigp);
		 key.add("A_DATA");
		 key.add("QUERY");
		 key.add("AZIENDA");
		 key.add("SOTTO_AZ");
		 key.add("ICQRF");
		 key.add("COD_COMMITTENTE");
		 value.add(alladata);
		 value.add(strWHERE);
		 value.add(FXMLDocumentController.GLOBAL_AZIENDA);
		 value.add(FXMLDocumentController.GLOBAL_SOTTOAZZ);
		 value.add(FXMLDocumentController.GLOBAL_ICQRF);
		 value.add(FXMLDocumentController.GLOBAL_CODCOMM);

		 
		 // tipoStampa 1 (PDF) selects the P template; XLS selects the E template. The same number
		 // also goes to JSONjr.
		 if(tipoStampa==1){
			 nomeFileJRXML = "inventario_lottiP.jrxml";
		 } 
		 else
		 {
			 nomeFileJRXML = "inventario_lottiE.jrxml";
		 }
		        // The server's reply to the "JasperReport#@" request is used as the name of the
		        // temporary file to download.
		        String resp = jasperReport.JSONjr(nomeFileJRXML, key, value,tipoStampa); 
		        String nomeFile = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "JasperReport#@"+resp); 
		        // scarica il file temporaneo dal server
		        FXMLDocumentController.util.downloadFileTemp(nomeFile);      
	 }
		 
		    // raddoppia apici e backslash per inserire il valore in un letterale SQL
		    private String escapeSql(String valore){
		    	 // Backslashes are doubled first, then quotes: O'Neil becomes O''Neil and a\b
		    	 // becomes a\\b.
		    	 return valore.replace("\\", "\\\\").replace("'", "''");
		    }
			
		    private String selectReportInventarioL(String a_data, String annata,String prodotto,String stato_fisico,String coddopigp){
		    	 // The inner query sums qta*volume as LITRI and qta as PIEZZI per wine type and
		    	 // lot. Joins match on the company, sub-company, ICQRF and client keys, and IFNULL
		    	 // turns a sum with no lot rows into ''. The four session values are placed into
		    	 // the text unescaped.
		    	 String ret = "SELECT "
		    			 	+ "* "
		    			 	+ "FROM ( "
		    			 	+ "SELECT "
		    			 	+ "a.cod_tipo_vino AS CODICE, "
		    			 	+ "b.descrizione AS DESCRIZIONE, "
		    			 	+ "b.sian_annata AS ANNATA, "
		    			 	+ " IFNULL(SUM(d.qta * a.volume),'') AS LITRI, "
		    			 	+ "IFNULL(SUM(d.qta),'') AS PEZZI, "
		    			 	+ "d.cod_lotto AS LOTTO "
		    			 	+ "FROM c_movimenti AS a "
		    			 	+ "LEFT JOIN gen_tipo_vino_ana AS b "
		    			 	+ "ON a.cod_tipo_vino = b.codice AND a.azienda = b.azienda AND a.sotto_az = b.sotto_az AND a.icqrf = b.icqrf "
		    			 	+ "AND a.cod_committente = b.cod_committente "
		    			 	+ "LEFT JOIN c_operazioni AS c "
		    			 	+ "ON a.id_oper = c.id "
		    			 	+ "LEFT JOIN c_movimenti_lotti AS d "
		    			 	+ "ON a.id = d.id_mov AND a.azienda = d.azienda AND a.sotto_az = d.sotto_az AND a.icqrf = d.icqrf "
		    			 	+ "AND a.cod_committente = d.cod_committente "
		    			 	+ "WHERE a.azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' "
		    			 	+ "AND a.sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' "
		    			 	+ "AND a.icqrf='"+ FXMLDocumentController.GLOBAL_ICQRF+"'   "
		    			 	+ "AND a.cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"' "; 
		    					 	// An empty date falls back to today's date in ISO form.
		    					 	if(a_data.equals("")){
		    					 		a_data = LocalDate.now().toString();
		    					 	}
		    					 	// Only non-empty filters are added, and user-typed values pass
		    					 	// through escapeSql before being quoted.
		    					 	if(!prodotto.equals("")){
		    					 		ret = ret+"AND a.cod_tipo_vino = '"+escapeSql(prodotto)+"' ";
		    					 	}
		    					 	if(!stato_fisico.equals("")){
		    					 		ret = ret+"AND b.sian_cod_stato_fisico"+stato_fisico+" ";
		    					 	}
		    					 	if(!annata.equals("")){
		    					 		ret = ret+"AND b.sian_annata = '"+escapeSql(annata)+"' ";
		    					 	}
		    					 	if(!coddopigp.equals("")){
		    					 		ret = ret+"AND b.sian_codice_dop_igp = '"+escapeSql(coddopigp)+"' ";
		    					 	}
		    					 	// Dates are compared as ISO yyyy-MM-dd strings, which sort
		    					 	// chronologically. The window has an inclusive upper bound of
		    					 	// a_data and a fixed lower bound, and rows are grouped by
		    					 	// product and lot.
		    					 	ret = ret + 
		    			 	"AND c.data_oper <= '"+ a_data +"' AND c.data_oper >= '2017-01-01' "
		    			 	+"GROUP BY a.cod_tipo_vino, d.cod_lotto "
		    			 	+ ") AS a ";
		    	 return ret;
		    }
		    
		    public void initialize(URL url, ResourceBundle rb) {
		    	
		    	// Each pair or triple of radio buttons is placed in its own group, so a choice in
		    	// one group never clears another group.
		    	groupTipoVino = new ToggleGroup();
				chk_imbo.setToggleGroup(groupTipoVino); 
				chk_sfuso.setToggleGroup(groupTipoVino);
				chk_tutto.setToggleGroup(groupTipoVino);
				// Defaults of Tutto, Standard and XLS mean every getSelectedToggle in the handlers
				// has a value at first use.
				groupTipoVino.selectToggle(chk_tutto);

		    	groupTipoStampa = new ToggleGroup();
				 chk_pdf.setToggleGroup(groupTipoStampa);
				 chk_xls.setToggleGroup(groupTipoStampa); 
				 
				 
				 groupTipoStampa2 = new ToggleGroup();
				 chk_estesa.setToggleGroup(groupTipoStampa2);
				 chk_standard.setToggleGroup(groupTipoStampa2);
				 groupTipoStampa2.selectToggle(chk_standard);
			 
				
				groupTipoStampa.selectToggle(chk_xls);
				// The start picker is set to the same fixed start as the query's lower bound, but
				// neither handler sends it to the query.
				dtp_alladata.setValue(LocalDate.now());
				dtp_dalladata.setValue(LocalDate.of(2017, Month.JANUARY, 1));
		    	
		    		// The listener opens the product search whenever the text becomes exactly one
		    		// character long. Typing "A" into an empty field opens it with "A" as the
		    		// search text. Setting a longer code, or clearing the field to "", does not
		    		// reopen it.
		    		editText_prodotto.textProperty().addListener((ChangeListener<String>)(
			     		(ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
			     			
			    			 try{
			    			  if(!newValue.equals("") && newValue.length()==1){
			    				  
			    			  String ric = editText_prodotto.getText().trim();
		    	              	// setto il caricamento della pagina
			    				  FXMLLoader loader = new FXMLLoader (getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
		    					 Stage stage = new Stage();
		    					 stage.setMaximized(false);
		    					 stage.setTitle("Prodotto");
		    					// carico il loader nel pane della scena
		    					 stage.setScene(new Scene((Pane) loader.load()));
		    					// setto il controller
		    					 SearchProdottoPool controller=loader.<SearchProdottoPool>getController();
		    					 // The current single character is the search string; the other
		    					 // two arguments are passed as shown.
		    					 controller.setSearch(newValue, " ", "");
		    					 // setto la finestra in bloccante
		    					 stage.initModality(Modality.APPLICATION_MODAL);
		    				     stage.setResizable(false);
		    				      // mostro la finestra
		    				      stage.showAndWait();
		    				 
		    				      String codice = controller.getCodice();
						          String descrizione = controller.getDesString();
						          String atto = controller.getAttoCert();
					              String annata = controller.getAnno();
					              String capacita = String.valueOf(controller.getCapacita());
					              String idtipovino = controller.getID();
	  	                 
	  				              // An empty code clears the field, which fires the listener again
	  				              // but with length 0, so no dialog reopens.
	  				              if(!codice.equals("")){
	  				             // alla fine della ricerca setto il txt con il codice selezionato
	  				            	editText_prodotto.setText(codice);
	  				                  
	  				              }else{
	  				                 
	  				            	editText_prodotto.setText("");
	  	                	}
			    				      
			    					 // showAndWait has already returned by this point; close is
			    					 // called on the stage that has ended.
			    					 stage.close();
			    					 }
			    					 }
						    	 catch(Exception ex){
				    	        	    // Any failure, including an FXML load error, is caught
				    	        	    // here and shown in an error alert rather than escaping
				    	        	    // the listener.
				    	        	    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE","", ex.toString()); 
						    	 }
			     		}));
		    		
		    }
		
}
