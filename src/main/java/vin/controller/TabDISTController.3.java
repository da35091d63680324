package vin.controller;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.ColumnTablePoolCompleta;

public class TabDISTController implements Initializable {
	
	ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
	
	@FXML
	private TableView<ColumnTablePoolCompleta> table_1;
	
	@FXML
    void btnAggiungi1(ActionEvent event) {
		try{
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml" ));
			Stage stage = new Stage();
			stage.setMaximized(false);
			stage.setTitle("Prodotto");
			stage.setScene(new Scene((Pane) loader.load()));
			SearchProdottoPool controller = (SearchProdottoPool) loader.getController();
			HashMap lis=FXMLDocumentController.util.getParameters();
			// Throws if the GESTIONE_VASCHE parameter is missing, since unboxing a null Boolean
			// fails; this local value shadows the field of the same name.
			boolean GESTIONE_VASCHE=(boolean)lis.get("GESTIONE_VASCHE");
			
			if (GESTIONE_VASCHE){
				// Same product categories in both branches; with tank management on the third
				// argument is ">0", restricting the product search further.
				controller.setSearch("", " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=1) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=2) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=3) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=15) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=16) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=17) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=19) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=20) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=129) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=201) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=202))", ">0");
			} else {
				controller.setSearch("", " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=1) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=2) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=3) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=15) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=16) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=17) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=19) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=20) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=129) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=201) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=202))", "");
			}
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setResizable(false);
			stage.showAndWait();
			
			String codice=controller.getCodice();
			String descr=controller.getDesString();
			controller.getAttoCert();
			controller.getAnno();
			controller.getCapacita();
			controller.getID();
			
			stage.close();
			
			
			
			// An empty code means the product dialog was closed without a choice, and nothing is
			// added.
			if (!codice.equals("")){
				FXMLDocumentController.util.getParameters();
				
				
				/*
				 * Seleziono prodotto ed eventualmente seleziono la vasca
				 */
				String prodotto=codice;
				// mi leggo la categoria SIAN
				String sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
				// mi leggo UM e categoria prodotto
				String categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
				String um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
				// mi leggo la massa volumica per eventuale conversione kg/l
				double massa=0.0;
				if (!prodotto.equals("")){
					if (!sian.contains("#ERR")){
						JSONArray ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
						// When several records come back, the density of the last one wins; massa
						// stays 0 if the lookup returned an error or no records.
						for (int i=0;i<ar.length();i++){
							JSONObject obj=ar.getJSONObject(i);
							massa=obj.getDouble("sian_massa_volumica");
						}
					}
					// Tanks are only involved when the unit is litres, or kilograms with a
					// positive density available for the kg/l conversion; any other unit adds a
					// row without a tank, using the total stock of the product.
					if ((um.toLowerCase().equals("l")) || ((um.toLowerCase().equals("kg")) && (massa>0))){
						loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml" ));
						stage = new Stage();
						stage.setMaximized(false);
						stage.setTitle("Vasca");
						stage.setScene(new Scene((Pane) loader.load()));
						SearchVasca controller1 = (SearchVasca) loader.getController();
						// With tank management on, only tanks holding this product with positive
						// stock are offered; the product code is escaped because it is
						// concatenated into the SQL text.
						if (GESTIONE_VASCHE) controller1.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='"+sqlLiteral(prodotto)+"'  GROUP BY codice_vaso ");
						else controller1.setSearch(" GROUP BY codice_vaso ", "");
						stage.initModality(Modality.APPLICATION_MODAL);
						stage.setResizable(false);
						stage.showAndWait();
						String codiceV=controller1.getCodice();
						String descrV=controller1.getDescrizione();
						Double capacitaV=controller1.getCapacita();
						Double residuoV=controller1.getResiduo();
						Double giacenzaV=controller1.getGiacenza();
						int IDV=controller1.getID();
						
						if (!codiceV.equals("")){
							// Counts rows already holding this tank code; the same tank may appear
							// only once per table.
							int s=0;
							for (int i=0;i<lista_1.size();i++){
								if (lista_1.get(i).getColumn_codiceVasca().equals(codiceV)) s=s+1;
							}
							if(s==0) {
								lista_1.add(new ColumnTablePoolCompleta(IDV,prodotto,descr, codiceV, descrV, giacenzaV, residuoV, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3),true,"","",null,null,"","","",0.0,"","","","","","","","","",capacitaV));
								table_1.setItems(lista_1);

							}
							else FXMLDocumentController.toast.startToast("Vasca già inserita.","INFORMAZIONE","INFORMAZIONE");
						}
					} else {
						JSONArray arrayJson=FXMLDocumentController.ricerca.giacenzaVino(prodotto, "","");
						Double litri=0.0;
						// Likewise the last record's litri is kept; a record that fails to parse
						// shows an error and leaves litri at its previous value.
						for (int i=0;i<arrayJson.length();i++){
							try {
								JSONObject rec = arrayJson.getJSONObject(i);
								litri=rec.getDouble("litri");
							} catch (JSONException ex) {
								FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
							}
						}
						lista_1.add(new ColumnTablePoolCompleta(0,prodotto,descr, "", "", litri, 0.0, "", "", "", "",null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3),false,"","",null,null,"","","",0.0,"","","","","","","","","",0.0));
						table_1.setItems(lista_1);		
					}
				}
			}
		} catch (IOException | JSONException | URISyntaxException ex) {
			FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
		}
	}
	
	ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
	
	@FXML
	public TextField editText_prodotto2;
	
	@FXML
	private TableView<ColumnTablePoolCompleta> table_2;
	
	@FXML
	void btnAggiungi2(ActionEvent event) {
		try{
			String prodotto=editText_prodotto2.getText().trim();			
			// This first dialog is loaded but never shown; the tank selection actually happens in
			// the second dialog created below.
			FXMLLoader	loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml" ));
			Stage stage = new Stage();
			stage.setMaximized(false);
			stage.setTitle("Vasca");
			stage.setScene(new Scene((Pane) loader.load()));
			SearchVasca controller = (SearchVasca) loader.getController();
			HashMap lis=FXMLDocumentController.util.getParameters();
			boolean GESTIONE_VASCHE=(boolean)lis.get("GESTIONE_VASCHE");
			String sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
			// mi leggo UM e categoria prodotto
			String categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
			String um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
			// mi leggo la massa volumica per eventuale conversione kg/l
			double massa=0.0;
			if (!prodotto.equals("")){
				if (!sian.contains("#ERR")){
					JSONArray ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
					for (int i=0;i<ar.length();i++){
						JSONObject obj=ar.getJSONObject(i);
						massa=obj.getDouble("sian_massa_volumica");
					}
				}

				if ((um.toLowerCase().equals("l")) || ((um.toLowerCase().equals("kg")) && (massa>0))){
					loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml" ));
					stage = new Stage();
					stage.setMaximized(false);
					stage.setTitle("Vasca");
					stage.setScene(new Scene((Pane) loader.load()));
					SearchVasca controller1 = (SearchVasca) loader.getController();
					if (GESTIONE_VASCHE) controller1.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='"+sqlLiteral(prodotto)+"'  GROUP BY codice_vaso ");
					else controller1.setSearch(" GROUP BY codice_vaso ", "");
					stage.initModality(Modality.APPLICATION_MODAL);
					stage.setResizable(false);
					stage.showAndWait();				
					String codiceV=controller1.getCodice();
					String descrV=controller1.getDescrizione();
					Double capacitaV=controller1.getCapacita();
					Double residuoV=controller1.getResiduo();
					Double giacenzaV=controller1.getGiacenza();
					int IDV=controller1.getID();
					if (!codiceV.equals("")){
						// controllo se la vasca è già stata inserita
						int s=0;
						for (int i=0;i<lista_2.size();i++){
							if (lista_2.get(i).getColumn_codiceVasca().equals(codiceV)) s=s+1;
						}
						// Rows in table 2 are stored with flag false and an empty description,
						// unlike table 1.
						if(s==0) lista_2.add(new ColumnTablePoolCompleta(IDV,prodotto,"", codiceV, descrV, giacenzaV, residuoV, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3),false,"","",null,null,"","","",0.0,"","","","","","","","","",capacitaV));
						else FXMLDocumentController.toast.startToast("Vasca già inserita.","INFORMAZIONE","INFORMAZIONE");
					}
					
				} else {
					JSONArray arrayJson=FXMLDocumentController.ricerca.giacenzaVino(prodotto, "","");
					Double litri=0.0;
					for (int i=0;i<arrayJson.length();i++){
						try {
							JSONObject rec = arrayJson.getJSONObject(i);
							litri=rec.getDouble("litri");
						} catch (JSONException ex) {
							FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
						}
					}
					// Table 2 is not reassigned here; the added row is visible only if table_2
					// already shows lista_2.
					lista_2.add(new ColumnTablePoolCompleta(0,prodotto,"", "", "", litri, 0.0, "", "", "", "",null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3),false,"","",null,null,"","","",0.0,"","","","","","","","","",0.0));
				}
			}
		} catch (IOException | JSONException | URISyntaxException ex) {
			FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
		}
	}

	@FXML
	public TextField editText_prodotto3;
	
	@FXML
    private TextField editText_prodottodescr3;
	
	@FXML
	private TableView<ColumnTablePoolCompleta> table_3;
	
	ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
	
	@FXML
	void btnAggiungi3(ActionEvent event) {
		try {	
			List<Integer> id_vasca=new ArrayList<>();
			// Collects the ids of table-1 tanks whose destroyed quantity equals their whole stock;
			// those tanks will be empty and so are offered again as destinations below.
			for (int i=0;i<lista_1.size();i++){
				double val=lista_1.get(i).getColumn_giacenza();
				double val2=lista_1.get(i).getColumn_qtaL();
				// Exact double comparison: a tank only counts as emptied when qtaL equals giacenza
				// bit for bit.
				if (val==val2) id_vasca.add(lista_1.get(i).getColumn_id());
			}
			
			String prodotto=editText_prodotto3.getText().trim();
			if (!prodotto.equals("")){
				FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml" ));
				Stage stage = new Stage();
				stage.setMaximized(false);
				stage.setTitle("Vasca");
				stage.setScene(new Scene((Pane) loader.load()));
				SearchVasca controller = (SearchVasca) loader.getController();
				HashMap lis=FXMLDocumentController.util.getParameters();
				boolean GESTIONE_VASCHE=(boolean)lis.get("GESTIONE_VASCHE");
				if (GESTIONE_VASCHE) {
					// The OR chain widens the tank search to the fully emptied tanks collected
					// above; with an empty id list only tanks with zero stock are listed.
					String src=" WHERE giacenza=0 ";
					for (int i=0;i<id_vasca.size();i++){
						src=src+" OR id="+id_vasca.get(i)+" ";
					}
					// Builds the destination search: empty tanks or those freed in table 1, plus
					// tanks with residual space that either already hold this product or belong to
					// a group.
					controller.setSearch(src,
							" WHERE ((residuo>0 AND a.cod_tipo_vino='"+sqlLiteral(prodotto)+"'"
									+ " AND  a.flg_gruppo=0) OR (residuo>0 AND a.flg_gruppo=1)) GROUP BY codice_vaso ");
				}
				else controller.setSearch(" GROUP BY codice_vaso ", "");
				stage.initModality(Modality.APPLICATION_MODAL);
				stage.setResizable(false);
				stage.showAndWait();
				String codiceV=controller.getCodice();
				String descrV=controller.getDescrizione();
				Double capacitaV=controller.getCapacita();
				Double residuoV=controller.getResiduo();
				Double giacenzaV=controller.getGiacenza();
				int IDV=controller.getID();
				if (!codiceV.equals("")){
					// controllo se la vasca è già stata inserita
					int s=0;
					for (int i=0;i<lista_3.size();i++){
						if (lista_3.get(i).getColumn_codiceVasca().equals(codiceV)) s=s+1;
					}
					if(s==0) {
						// se la vasca è tra quello che abbiamo distrutto decremento il coantitativo distrutto
						boolean rer=false;
						// A tank chosen as destination that also appears in table 1 gets its stock
						// and residue adjusted; otherwise the values from the search are used as
						// they are.
						for (int j=0;j<lista_1.size();j++){
							if (lista_1.get(j).getColumn_codiceVasca().equals(codiceV)) rer=true;
						}
						if (rer){
							// ricavo la quantità distrutta dalla lista 1 e la scalo dalla giacenza di quella vasca
							for (int j=0;j<lista_1.size();j++){
								if (lista_1.get(j).getColumn_codiceVasca().equals(codiceV)){
									// Subtracts the quantity already marked as destroyed in table
									// 1 from this tank's stock, so the destination row shows what
									// remains after destruction.
									giacenzaV=giacenzaV-lista_1.get(j).getColumn_qtaL();
									// Mixes units on purpose as written: residuoV is scaled by 100
									// before the destroyed quantity is added back, then divided by
									// 100 and rounded to 3 decimals. Example: residuoV 2.5 and
									// qtaL 50 give (250+50)/100 = 3.0.
									double residuo=FXMLDocumentController.util.MyMathRound(((residuoV*100)+lista_1.get(j).getColumn_qtaL())/100, 3);
									lista_3.add(new ColumnTablePoolCompleta(IDV,prodotto,prodotto, codiceV, descrV, giacenzaV, residuo, codiceV, codiceV, codiceV, codiceV, null, 0.0, 0.0,true,codiceV,codiceV,null,null,prodotto,descrV,prodotto,0.0,codiceV,codiceV,codiceV,codiceV,codiceV,codiceV,"","","",capacitaV));
								}
							}
						}	
						else lista_3.add(new ColumnTablePoolCompleta(IDV,prodotto,prodotto, codiceV, descrV, giacenzaV, residuoV, codiceV, codiceV, codiceV, codiceV, null, 0.0, 0.0,true,codiceV,codiceV,null,null,prodotto,descrV,prodotto,0.0,codiceV,codiceV,codiceV,codiceV,codiceV,codiceV,"","","",capacitaV));
						table_3.setItems(lista_3);
					}
					else FXMLDocumentController.toast.startToast("Vasca già inserita.","INFORMAZIONE","INFORMAZIONE");
				}
			}
		} catch (IOException | URISyntaxException | JSONException ex) {
			FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
		}
	}
	
	@FXML
    void btnCrea(ActionEvent event) {
	    try {
	    	String prodotto=editText_prodotto3.getText().trim();
	    	if (!prodotto.equals("")){
	    		// Opens the product registry prefilled with the typed code so a new product can be
	    		// created for the destination.
	    		FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml" ));
	    		Parent rootLayout = (Parent) loader.load();
	    		Scene scene = new Scene(rootLayout);
	    		Stage stage = new Stage();
	    		stage.setTitle("ANAGRAFICA PRODOTTI");
	    		stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/registry.png")));
	    		stage.setScene(scene);
	    		AnagProdottiController controller = (AnagProdottiController) loader.getController();
	    		controller.setMyPrimaryStage(stage);
	    		controller.setTipoVinoCrea(prodotto);
	    		stage.initModality(Modality.APPLICATION_MODAL);
	    		stage.setMaximized(true);
	    		stage.setResizable(true);
	    		stage.showAndWait();
	    		stage.close();
	    		String codice = controller.getCodiceTipoVino();
	    		controller.getAttocert();
	    		// A returned code locks the field so destinations are added for that product; an
	    		// empty code clears both fields and unlocks editing.
	    		if (!codice.equals("")){
	    			editText_prodotto3.setText(codice);
	    			editText_prodottodescr3.setText(controller.getDescrizioneTipoVino());
	    			editText_prodotto3.setEditable(false);
	    		} else {
	    			editText_prodotto3.setText("");
	    			editText_prodottodescr3.setText("");
	    			editText_prodotto3.setEditable(true);
	    		}
	    	}
	    } catch (Exception ex) {
	        FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
	    }
	}
	
	@FXML
	void btnDelete1(ActionEvent event) {
		// Removes by selected index, which matches the list position because each table shows its
		// own list unsorted; -1 means no selection.
		int idriga=table_1.getSelectionModel().getSelectedIndex();
		if (idriga!=-1){
			lista_1.remove(idriga);
			table_1.setItems(lista_1);
			table_1.refresh();
		}
	}
	
	@FXML
	void btnDelete2(ActionEvent event) {
		int idriga=table_2.getSelectionModel().getSelectedIndex();
		if (idriga!=-1){
			lista_2.remove(idriga);
			table_2.setItems(lista_2);
			table_2.refresh();
		}
	}
	
	@FXML
	void btnDelete3(ActionEvent event) {
		int idriga=table_3.getSelectionModel().getSelectedIndex();
		if (idriga!=-1){
			lista_3.remove(idriga);
			table_3.setItems(lista_3);
			table_3.refresh();
		}
	}
	
	/**
	 * Escapes a value for use inside a single-quoted SQL literal: each backslash is doubled first,
	 * then each quote is doubled, so O'Neil\x becomes O''Neil\\x. Reversing the order would double
	 * the backslashes added by nothing else, but keeping backslash first guarantees quotes never
	 * end up preceded by an unescaped backslash.
	 */
	private static String sqlLiteral(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * Never read here; every handler reads its own GESTIONE_VASCHE from the parameters instead.
	 */
	boolean GESTIONE_VASCHE=false;

}
