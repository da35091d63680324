package vin.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;

public class TabLIELController implements Initializable{
	@FXML
	public TextField editText_prodotto3;	
	@FXML
	public TableView<ColumnTableOperazioniCantina> table_operazioni;
	
	public boolean flag_modifica=false;
	boolean GESTIONE_VASCHE=false;
	boolean KG_ROUNDUP=false;
	
	public ObservableList<ColumnTableOperazioniCantina> lista_operazioni=FXCollections.observableArrayList();
	ObservableList<ColumnTablePoolCompleta> lista_1=FXCollections.observableArrayList();

	int idRowSelected = 0;
	Integer WBS_SHOW_LISTE_OPERAZIONI=0;	
	
	/**
	 * Cell edit handler for the kg or litre column of the pool table. The column is chosen by
	 * whether its header text contains "kg". The other quantity is derived from the product's
	 * density when its unit is kg and the density is positive; otherwise both quantities are
	 * equal.
	 */
	public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> event) throws JSONException {
		
		ColumnTablePoolCompleta d=(ColumnTablePoolCompleta)event.getRowValue();
		
		d.getColumn_giacenza();
		
		String nomeColonna=event.getTableColumn().getText();
		double residuo=d.getColumn_residuo();
		String prodotto=d.getColumn_prodotto();
		
		String sian="";
		String categoria="";
		String um="";
		String error="";
		double massa=0;
		
		// With an empty product code, um stays empty and massa stays 0, so no conversion or
		// residual check takes place.
		if (!prodotto.equals("")) {
			sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
			categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
			um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
				
			massa = 0;
			if(!sian.contains("#ERR")) {
				JSONArray ar=	FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
			     for (int i = 0; i < ar.length(); i++) {
			         // recuperiamo l'i-esimo record
			         JSONObject obj = ar.getJSONObject(i);
			         // If several records come back, only the last record's density is kept.
			         massa=obj.getDouble("sian_massa_volumica");
			     }
			}
		}
				
		double qtaKg=0;
		double qtaL=0;

		// The edited column is told apart only by its header text, so renaming a header changes
		// which branch runs.
		if (nomeColonna.toLowerCase().contains("kg")) {
			qtaKg=(double)event.getNewValue();
			
			if ((um.toLowerCase().equals("kg")) && (massa>0)) {
				// A density of 99 or more is not used for conversion: kilograms and litres are
				// taken as equal.
				if (massa<99) {
					// Kilograms to litres divides by the density, rounded to 3 decimals; e.g. 100
					// kg at 0.985 gives 101.523 L.
					qtaL=FXMLDocumentController.util.MyMathRound(qtaKg/massa,3);
				}else {
					qtaL=qtaKg;
				}
			}else {
				qtaL=qtaKg;
			}
		}else {
			qtaL=(double)event.getNewValue();
			if ((um.toLowerCase().equals("kg")) && (massa>0)) {
				if (massa<99) {
					// Litres to kilograms multiplies by the density; e.g. 100 L at 0.985 gives
					// 98.5 kg, rounded to 3 decimals.
					qtaKg=FXMLDocumentController.util.MyMathRound(qtaL*massa,3);
				}else {
					qtaKg=qtaL;
				}
			}else {
				qtaKg=qtaL;
			}
		}
		
		// In edit mode, and when tanks are not managed, the entered value is stored without the
		// residual check.
		if (!flag_modifica) {
			if (GESTIONE_VASCHE == true) {
				//Controllo che la quantità dell'operazione non sia superiore a quella attualmente disponiblie nella vasca.
				if (((um.toLowerCase().equals("kg")) && (massa>0)) || (um.toLowerCase().equals("l"))) {
					// The residual is scaled by 100 before comparing with the quantity in litres;
					// e.g. a residual of 0.5 allows up to 50.0.
					double fr=FXMLDocumentController.util.MyMathRound((residuo*100),3);
					
					// On rejection the method returns before qtaKg or qtaL are updated, so the row
					// keeps its earlier quantities.
					if (qtaL<=fr) {
						((ColumnTablePoolCompleta) event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaKg((Double)event.getNewValue());
					}else{
						error="La Qta inserita non può essere superiore al Residuo.";
						FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
						return;
					}	
				}else {
					((ColumnTablePoolCompleta) event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaKg((Double)event.getNewValue());
				}
			}else {
				((ColumnTablePoolCompleta) event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaKg((Double)event.getNewValue());
			}
		}else {
			((ColumnTablePoolCompleta) event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaKg((Double)event.getNewValue());
		}

		// Only the derived quantity is written here; kilograms are rounded up only when derived
		// from litres and KG_ROUNDUP is set.
		if (nomeColonna.toLowerCase().contains("kg")) {
			d.setColumn_qtaL(qtaL);
		}else {
			if (KG_ROUNDUP == true) {
				qtaKg=FXMLDocumentController.util.RoundUpCeiling(qtaKg);
			}			
			d.setColumn_qtaKg(qtaKg);
		}
	}
	

	@FXML
	void btnEliminaMovimento(ActionEvent event) {
		final ColumnTableOperazioniCantina oper=(ColumnTableOperazioniCantina)table_operazioni.getSelectionModel().getSelectedItem();
		if (oper !=null) {
			try {
				// CANCELLA UNA RIGA DAL DATABASE

				int id_delete=oper.getColumn_id();
				
				// After deletion the form is reset and the list is reloaded so that the deleted
				// row disappears from the table.
				elimina(id_delete);

				//CARICA LA NUOVA LISTA
				editText_prodotto3.setEditable(true);
				clearCampi();
				resetta();
				refreshLista();					
			}catch(Exception e) {
				
			}
		}
		
	}

	@FXML
	private void btnInfoAction(ActionEvent event) {
		try {
			
			if (Desktop.isDesktopSupported()) {
				String br=FXMLDocumentController.util.getPathSO();

				String workingDir = System.getProperty("user.dir");

				// The manual is looked up under the doc folder of the working directory, using the
				// separator returned by getPathSO.
				String pathToSave=workingDir+br+"doc"+br+"manuale_cert.pdf";
				File myFile = new File(pathToSave);
	
				Desktop.getDesktop().open(myFile);
			} 
		} catch (Exception ex) {
			FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
		} 		
	}
	
	@FXML
	void btnNuovaOperazione(ActionEvent event) {
		try {

			editText_prodotto3.setEditable(true);
			clearCampi();
			resetta();
			refreshLista();		
			
		}catch(Exception e) {
			
		}
	}
	@FXML
	void btnRicercaOperazione(ActionEvent event) {
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));

			Stage stage = new Stage();
		    stage.setMaximized(false);
			stage.setTitle("Ricerca");
			
			Scene scene = new Scene((Pane) loader.load());
			
			List<String> check = FXMLDocumentController.util.checkLayout();
			
			String layout=check.get(1).trim();

			// Any layout name not listed here leaves the scene without an added stylesheet.
			if (layout.equals("Layout Default") || (check.equals(""))) {
				scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
			}else if (layout.equals("Layout Chiaro")) {
				scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);				
			}else if (layout.equals("Layout Scuro")) {
				scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
			}
			
			stage.setScene(scene);
			
			stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/search.png")));
		        
			RicercaStampaOperazioneController controller =   loader.getController();
	            // "LI" restricts the search dialog to this tab's operations; the same code is
	            // passed to refreshLista.
	            controller.setOperazione("LI");
			
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setResizable(false);
			stage.showAndWait();
					
			String resultJSON = controller.getResult();

			// An empty result reloads the default list, and "#ERR:" shows an error; any other text
			// is parsed as the JSON rows found.
			if (resultJSON.equals("")) {
				refreshLista();
			}else {
			
				String r = "";
				if(!resultJSON.equals("#ERR:")) {
				   lista_operazioni.clear();
				  //Acquisisco le operazioni trovate
				  JSONArray arrayJson =	FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
				  for (int i = 0; i < arrayJson.length(); i++) {
					  
				      try {
				    	//Recupero il record i-esimo
				         JSONObject rec = arrayJson.getJSONObject(i);
					     String currentDate=FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
				         lista_operazioni.add(new ColumnTableOperazioniCantina(false,rec.getInt("id"),currentDate,rec.getString("cod_oper"),rec.getDouble("qta"),rec.getString("cod_tipo_vino"),rec.getInt("progressivo")));
				      } catch (JSONException | ParseException ex) {
				    	  FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
				    	  // On the first malformed row the method returns, leaving a partly filled
				    	  // list and skipping the form reset.
				    	  return; //Esco
				      }
				   }
				   table_operazioni.setItems(lista_operazioni);
				}else {
					FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",resultJSON.replace("#ERR:", ""));
				}
			}
			clearCampi();
			resetta();
		} catch (IOException | JSONException ex) {
			Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	@FXML
	void btnSalvaMovimento(ActionEvent event) {
		try {
			salva();
		} catch (Exception ex) {
			Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
		}
	}	
	@FXML
	void modificaMovimentazione(ActionEvent event) {
		final ColumnTableOperazioniCantina oper=(ColumnTableOperazioniCantina)table_operazioni.getSelectionModel().getSelectedItem();
		if (oper !=null) {
				try {	
					editText_prodotto3.setEditable(false);
					clearCampi();
					resetta();
					refreshLista();	
					
					// The selected id is stored before modifica so that a later save can refer to
					// the row being edited.
					idRowSelected=oper.getColumn_id();
					
					modifica(idRowSelected);
				} catch (Exception ex) {
					Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
				}
		}
	}
	public void refreshLista() throws JSONException {
		lista_operazioni.clear();
		// The list reference is replaced, so the table must be given the new list; the negated
		// WBS_SHOW_LISTE_OPERAZIONI is passed as the second argument.
		lista_operazioni=FXMLDocumentController.ricerca.refreshListaOperazioni("LI",-WBS_SHOW_LISTE_OPERAZIONI);
		table_operazioni.setItems(lista_operazioni);		
	}
	@FXML
	void btnCheckMexalDoc(ActionEvent event) {
		try {
			final ColumnTableOperazioniCantina oper=(ColumnTableOperazioniCantina)table_operazioni.getSelectionModel().getSelectedItem();
			if (oper != null) {
				// 1. Costruisco il messaggio JSON DELLE QUERY DA ESEGUIRE
				List<String> strSQL=new ArrayList<String>();
				List<String> tipoSQL=new ArrayList<String>();
				List<Boolean> lastID = new ArrayList<Boolean>();
				
				strSQL=new ArrayList<String>();
				tipoSQL=new ArrayList<String>();
				lastID=new ArrayList<Boolean>();
	
				lastID.add(false);
				// The query returns the documents linked to the operation, selected by the
				// operation id.
				strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper="+oper.getColumn_id());
				tipoSQL.add("select");
							
				String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, null);	
				
				//CHIEDO AL SERVER L'ESECUZIONE DEL MESSAGGIO JSON
				
				String data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);				
				if (!data_select.contains("#ERR:")){
					JSONArray arrayJson =	FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
					List<String> stringa=new ArrayList<String>();
					for (int i = 0; i < arrayJson.length(); i++) {
				        JSONObject rec = arrayJson.getJSONObject(i);				        
						String currentDate=FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data"));
						// Each document is formatted as "sigla ser/num date". The list brackets
						// and commas are stripped below, so one document is shown per line.
						stringa.add(rec.getString("mx_doc_sigla")+" "+rec.getInt("mx_doc_ser")+"/"+rec.getInt("mx_doc_num")+" "+currentDate+"\n");
					}
					FXMLDocumentController.util.alertWindow(Alert.AlertType.INFORMATION,"INFORMAZIONE","Documenti collegati su Mexal",stringa.toString().replace("[", "").replace("]","").replace(",", "").trim());									
				} else {
					FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
				}
			}
		}catch(JSONException | ParseException e) {
			FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",e.toString());
		}
	}	
	@FXML
	void btnAggiungi1(ActionEvent event) {
		try {
			   
	      FXMLLoader loader =new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
		    	 
	      Stage stage = new Stage();
	      stage.setMaximized(false);
	      stage.setTitle("Prodotto");
	  	  stage.setScene(new Scene((Pane) loader.load()));
					  	           
	      SearchProdottoPool controller =   loader.getController();
	         

		    HashMap lis=FXMLDocumentController.util.getParameters();
		    // This local GESTIONE_VASCHE is read from the parameters and hides the field, which is
		    // not changed here.
		    boolean GESTIONE_VASCHE=(Boolean)lis.get("GESTIONE_VASCHE");
		    
		    String rt="";

	    	if(GESTIONE_VASCHE == true) {
	    		// With tank management on, the product search gets ">0" as its third argument.
	    		rt=">0";
	    	}


			controller.setSearch(
					"",
					" AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=22) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=14) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21)) ",
					rt
			);
			
	      stage.initModality(Modality.APPLICATION_MODAL);
	      stage.setResizable(false);
	  	  stage.showAndWait();
		        	   
	  	  //Acquisisco il dato scelto
	  	  String prodotto= controller.getCodice();
	  	  String descrd	= controller.getDesString();
	  	  controller.getAttoCert();
	  	  controller.getAnno();
	  	  Double capacita = controller.getCapacita();
	  	  controller.getID();

	      stage.close();
		        	   
		  if(!prodotto.equals("")) {
			  //SELEZIONO UNA VASCA DALL'ELENCO ASSOCIATO AL PRODOTTO DI CERCO
			  
				String sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
				String categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
				String um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
				
				double massa = 0;
				if(!prodotto.equals("")) {
					if(!sian.contains("#ERR")) {
						JSONArray ar=	FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
					     for (int i = 0; i < ar.length(); i++) {
					         // recuperiamo l'i-esimo record
					         JSONObject obj = ar.getJSONObject(i);
					         massa=obj.getDouble("sian_massa_volumica");
					     }
					}
					// A tank is chosen only when quantities can be expressed in litres: either the
					// unit is l, or it is kg with a positive density.
					if ((um.toLowerCase().equals("l")) || ((um.toLowerCase().equals("kg")) && (massa>0))) {
						loader =new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
							
					    stage = new Stage();
					    stage.setMaximized(false);
						stage.setTitle("Vasca");
						stage.setScene(new Scene((Pane) loader.load()));
							     
					    SearchVasca controller2 =   loader.getController();
					         
						// With tank management on, only tanks holding stock of this product are
						// listed; quotes in the code are doubled for the SQL literal.
						if(GESTIONE_VASCHE == true) {
							controller2.setSearch(
									"",
									" WHERE giacenza>0 AND cod_tipo_vino='"+prodotto.replace("'", "''")+"' GROUP BY codice_vaso "
							);
						}else{
							controller2.setSearch(
									" GROUP BY codice_vaso ",
									"");
						}
						
						stage.initModality(Modality.APPLICATION_MODAL);
				        stage.setResizable(false);
					  	stage.showAndWait();
				    
					  	//Acquisisco i dati scelti dell'array di supporto
					  	String codice= controller2.getCodice();
					  	String descr = controller2.getDescrizione();
					  	Double capacitaVasca = controller2.getCapacita();
					  	Double residuo = controller2.getResiduo();
					  	Double giacenza = controller2.getGiacenza();
					  	int idd = controller2.getID();

					  	if (!codice.equals("")) {
					        int s=0;
					        
					        //Controllo che questa vasca non sia già stata inserita nella tabella
					        for (int i = 0; i < lista_1.size(); i++) {
					          // A tank already in lista_1 is not added again; a toast is shown
					          // instead.
					          if (lista_1.get(i).getColumn_codiceVasca().equals(codice)) { //codice_vaso
					        	  s=s+1;
					          }
					        }				
					        if (s == 0) {
					           lista_1.add(new ColumnTablePoolCompleta(
							      idd,
							      prodotto, descrd,codice, descr
							      ,giacenza
							      ,residuo,"", "", "", "",
							      null,
							      FXMLDocumentController.util.MyMathRound(0.0, 3),
							      FXMLDocumentController.util.MyMathRound(0.0, 3),
							      true,"","",null,null,"","","",0.0,"","","","","0.0","0.0","","","",capacitaVasca						     
					           )); 
					        }else{
					        	 FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
					        }
					  	}  	      
					}else {
						//Prodotto senza vasca: uso la giacenza complessiva del prodotto
						JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
						Double giacenza = 0.0;
						for (int i = 0; i < arrayJson.length(); i++) {
							try {
								JSONObject rec = arrayJson.getJSONObject(i);
								giacenza = rec.getDouble("litri");
							} catch (JSONException ex) {
								FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
							}
						}
						lista_1.add(new ColumnTablePoolCompleta(
							  0,
							  prodotto, "","", ""
							  ,giacenza
							  ,0.0,"", "", "", "",
							  null,
							  FXMLDocumentController.util.MyMathRound(0.0, 3),
							  FXMLDocumentController.util.MyMathRound(0.0, 3),
							  false,"","",null,null,"","","",0.0,"","","","","0.0","0.0","","","",0.0
						));
					}
			    }
			}
		   }catch(IOException | URISyntaxException | JSONException e) {
			   FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",e.getMessage());
		   }
	}
	
}
