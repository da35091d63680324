/*
 * Drives an article lookup window: typing in the search field queries the server for matching
 * articles of the current company and sub-company and lists description, code, VAT, unit and
 * alternate code in a table. A double click copies the chosen row's code, description, alternate
 * code, VAT and unit into fields and closes the stage; the getters then return those values. A
 * separate thread fetches the saved layout setting and applies the matching stylesheet through
 * Platform.runLater. setSearch fills the field and thereby starts the first query.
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
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.ColumnTableSearchArticoloMexal;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;

public class SearchArticoloMexalController implements Initializable {
	String anno = "";
	String flag = "";
	String magazzino = "";
	Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
	JsonUtils jsonUtil = new JsonUtils();
	ToastFXMessages toast = new ToastFXMessages();
	Utility util;
	String data_select = "";
	/**
	 * Backing list for table_art, created in initialize and reused across searches: each query
	 * clears and refills the same list.
	 */
	ObservableList<ColumnTableSearchArticoloMexal> lista = null;

	@FXML
	TableView<ColumnTableSearchArticoloMexal> table_art;
	@FXML
	TableColumn<ColumnTableSearchArticoloMexal, String> column_descrizione;
	@FXML
	TableColumn<ColumnTableSearchArticoloMexal, String> column_codice;
	@FXML
	TableColumn<ColumnTableSearchArticoloMexal, String> column_iva;
	@FXML
	TableColumn<ColumnTableSearchArticoloMexal, String> column_um;
	@FXML
	TableColumn<ColumnTableSearchArticoloMexal, String> column_codalt;

	@FXML
	TextField editText_searcharticolo;
	/**
	 * Filled from the double-clicked row; until then they stay empty strings, and strID is not
	 * assigned anywhere in this class.
	 */
	String strCodice = "";
	String strDescrizione = "";
	String strID = "";
	String strIva = "";
	String strUm = "";
	String strCodAlt = "";

	
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		try {
			util = new Utility();
			lista = FXCollections.observableArrayList();
			column_descrizione.setCellValueFactory(new PropertyValueFactory<>("column_descrizione"));
			column_codice.setCellValueFactory(new PropertyValueFactory<>("column_codice"));			
			column_iva.setCellValueFactory(new PropertyValueFactory<>("column_iva"));
			column_um.setCellValueFactory(new PropertyValueFactory<>("column_um"));
			column_codalt.setCellValueFactory(new PropertyValueFactory<>("column_codalt"));
			table_art.setOnMousePressed(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent click) {
					// Only a primary-button double press picks a row; with nothing selected the
					// handler returns and the window stays open.
					if (click.isPrimaryButtonDown() && click.getClickCount() == 2) {
						// doppio click: prendo la riga selezionata e chiudo la finestra
						ColumnTableSearchArticoloMexal selected = table_art.getSelectionModel().getSelectedItem();
						if (selected == null) return;
						strCodice=selected.getColumn_codice();
						strDescrizione=selected.getColumn_descrizione();						
	                    strCodAlt=selected.getColumn_codalt();
	                    // The VAT is the text built when the row was loaded, such as "22.0", not
	                    // the original number.
	                    strIva=selected.getColumn_iva();
	                    strUm=selected.getColumn_um();
	                    // The window is closed only after all five values are stored, so they are
	                    // in place once it is gone.
	                    Stage stage = (Stage) table_art.getScene().getWindow();
						stage.close();
					}
				}
			});
			// Runs on every text change, including the one from setSearch, and queries the server
			// directly inside the listener.
			editText_searcharticolo.textProperty().addListener((observable, oldValue, newValue) -> {
				String codart = editText_searcharticolo.getText().trim();
				if (!codart.equals("")) {
					// Example: a field holding " ab " sends "mxSelectArti#@ab#@" plus the company,
					// "#@" and the sub-company from FXMLDocumentController.
					data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"mxSelectArti#@"+codart.trim()+"#@"+FXMLDocumentController.GLOBAL_AZIENDA+"#@"+FXMLDocumentController.GLOBAL_SOTTOAZZ);
					// Any reply containing "#ERR:" goes whole into an error alert, and the table
					// keeps its previous rows.
					if (!data_select.contains("#ERR:")) {
						JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
						lista.clear();
						for (int i = 0; i < arrayJson.length(); i++) {
							try {
								JSONObject rec = arrayJson.getJSONObject(i);
								// Each JSON object must carry descrizione, codice, numeric iva, um
								// and cod_alt; a record missing one is logged and skipped, the
								// others still load.
								lista.add(new ColumnTableSearchArticoloMexal(rec.getString("descrizione"), rec.getString("codice"),String.valueOf(rec.getDouble("iva")),rec.getString("um"),rec.getString("cod_alt")));
							} catch (JSONException ex) {
								Logger.getLogger(SearchArticoloMexalController.class.getName()).log(Level.SEVERE,null, ex);
							}
						}
						table_art.setItems(lista);
					} else {
						//nel caso da errore, hai nel data_select abbastanza dati per stampare errore
						util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
					}
				} else {
					// Blank or whitespace-only text clears the table and skips the server.
					lista.clear();
					table_art.setItems(lista);
				}
			});
			// Reading the layout happens off the JavaFX thread; only the stylesheet changes are
			// posted back with Platform.runLater, because the scene must be touched on that
			// thread.
			Task<Void> task = new Task<Void>() {
				@Override
				public Void call() {
					try {
						// carico il Layout!						
						List<String> check=util.checkLayout();
						// The layout name is the second element of the list from checkLayout.
						String layout = check.get(1).toString();							
						Platform.runLater(() -> {
							// Any name other than "Layout Default", "Layout Chiaro" or "Layout
							// Scuro" reaches this branch, matches neither inner case and changes
							// nothing.
							if(!layout.equals("Layout Default") && !check.equals("") ) {
							
								// Each case adds one theme and removes the other two, so only the
								// chosen theme stays among the three.
								if(layout.equals("Layout Chiaro")) {
									table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDark);
									table_art.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
									table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDefault);
								
								
								}else if(layout.equals("Layout Scuro")) {
									table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeLight);
									table_art.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
									table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDefault);
								}
							}else{
								table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeLight);
								table_art.getScene().getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
								table_art.getScene().getStylesheets().remove(FXMLDocumentController.GLOBAL_themeDark);
							}	
						});

					} catch (JSONException e) {
					}
					
					return null;
				}
			};
			new Thread(task).start();
		} catch (IOException ex) {
			Logger.getLogger(SearchArticoloMexalController.class.getName()).log(Level.SEVERE, null, ex);
		}

	}
	
	public String getCodice() {
		return strCodice;
	}
	
	public String getIva() {
		return strIva;
	}
	
	public String getUm() {
		return strUm;
	}
	
	public String getCodAlt() {
		return strCodAlt;
	}

	public String getDesString() {
		return strDescrizione;
	}
	
	public String getID() {
		return strID;
	}

	/**
	 * Setting the text fires the search listener; focus and a caret at the end let the user keep
	 * typing. val must not be null, because its length is read.
	 */
	public void setSearch(String val) {
		editText_searcharticolo.setText(val);
		editText_searcharticolo.requestFocus();
		editText_searcharticolo.positionCaret(val.length());
	}
}
