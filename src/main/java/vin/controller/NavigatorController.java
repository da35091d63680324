/*
 * Builds the sub-company tab strip for a user and company. setTabs asks the server, through
 * checkAziendeUtenteAzienda, which sotto_az values the user has in that company. It then adds a
 * blank first tab with id "nullo", followed by one NavigatorSottoAz.fxml view per value, and gives
 * each child controller the user, the company and its own sotto_az. The listener installed in
 * initialize copies the selected tab's id into the shared static
 * FXMLDocumentController.GLOBAL_SOTTOAZZ, which other controllers read. initialize runs before
 * setTabs, so the listener is already active when the tabs are added.
 */
package vin.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.AnchorPane;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigatorController implements Initializable {
	@FXML public TabPane tab_sottoaz;		
	/**
	 * Every sub-company tab is stored under the same key "NavigatorSottoAz.fxml", so after setTabs
	 * the map holds one entry: the last tab added.
	 */
	public Map<String, Tab> openTabs = new HashMap<>();
	private FXMLLoader fXMLLoader = new FXMLLoader();
	/**
	 * Overwritten on each loop pass in setTabs, so it ends up referring to the controller of the
	 * last tab loaded.
	 */
	NavigatorSottoAzController tabNavigatorSottoAzController;
	
	@Override
	public void initialize(URL url, ResourceBundle rb) {		
		// The tab pane is injected only when the loaded FXML declares it; without it there is
		// nothing to listen to.
		if(tab_sottoaz!=null) {
			tab_sottoaz.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
		        @Override
		        public void changed(ObservableValue<? extends Tab> observable, Tab oldTab, Tab newTab) {	
		        	// qui intercetto il cambio di tab (sottoaz)
		        	if (newTab !=null && !newTab.getId().equals("nullo")) {
			        	// quando carico GLOBAL_SOTTOAZZ, lego l'all'id del tab di newTab inmodo da intercettare bene TUTTI i cambi
			        	String key = tab_sottoaz.getSelectionModel().getSelectedItem().getId();
			        	if(key!=null) {
			        		// From here the sub-company is global: the article search dialogs
			        		// append GLOBAL_SOTTOAZZ to their mxSelectArti requests, so switching
			        		// tabs changes which sub-company later searches query.
			        		FXMLDocumentController.GLOBAL_SOTTOAZZ=key;
			        		System.out.println(FXMLDocumentController.GLOBAL_AZIENDA+"-"+FXMLDocumentController.GLOBAL_CODCOMM+"-"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"-"+FXMLDocumentController.GLOBAL_ICQRF+"-"+FXMLDocumentController.GLOBAL_MAGAZZINO);
			        	}
		        	} 
		        	// sul tab lasciato riporto i TabPane interni alla prima tab
		        	if(oldTab!=null && !oldTab.getId().equals("nullo")) {
		        		// Only direct TabPane children of the left tab's content are reset, each
		        		// to index 0, so returning to the tab shows its first inner tab. TabPanes
		        		// nested deeper are not reached.
		        		AnchorPane content = (AnchorPane)oldTab.getContent();
		        		content.getChildren().stream().filter(nod -> nod instanceof TabPane).forEach(nod -> {
		                    ((TabPane) nod).getSelectionModel().clearAndSelect(0);
		                });
		        	}
		        }
		    });
		}
	}
	
	/**
	 * Nothing is cleared first, so a second call appends another "nullo" tab and another full set
	 * of sub-company tabs.
	 */
	public void setTabs(String utente, String azienda) throws JSONException, IOException {				
		Parent root=null;		
		List<String> res = checkAziendeUtenteAzienda(utente,azienda);  
		// Creare una prima tab vuota
        Tab firstTab = new Tab();
        // When the tab pane selects this first tab, its "nullo" id makes the listener skip it, so
        // GLOBAL_SOTTOAZZ is not overwritten.
        firstTab.setId("nullo");
        firstTab.getStyleClass().add("firstTab");            
        tab_sottoaz.getTabs().add(firstTab);
		// crea le altre	
		for (int i=0;i<res.size();i++) {
			String sotto_az = res.get(i);
			// A new loader per iteration gives every tab its own root node and its own controller
			// instance.
			fXMLLoader=null;
			fXMLLoader = new FXMLLoader(getClass().getResource("/vin/view/NavigatorSottoAz.fxml"));			
			root = (Parent) fXMLLoader.load();
            
			Tab sottoAzTab = new Tab(sotto_az);
	        sottoAzTab.setClosable(false);
	        sottoAzTab.setContent(root);
	        // The tab id equals the sotto_az text. This is the value the selection listener copies
	        // into GLOBAL_SOTTOAZZ.
	        sottoAzTab.setId(sotto_az);
	        tab_sottoaz.getTabs().add(sottoAzTab);
	        openTabs.put("NavigatorSottoAz.fxml", sottoAzTab);
            tabNavigatorSottoAzController= (NavigatorSottoAzController) fXMLLoader.getController(); 
            // The child receives its sotto_az explicitly instead of reading GLOBAL_SOTTOAZZ, which
            // at this point still holds whatever tab was last selected.
            tabNavigatorSottoAzController.setTabs(utente,azienda,sotto_az);   
		}
	}		

	/**
	 * Returns the user's sotto_az values for the company, upper-cased. For example, rows
	 * [{"sotto_az":"a1"},{"sotto_az":"b2"}] give ["A1","B2"]. The result is empty when the reply
	 * contains "#ERR:" or holds no rows.
	 */
	public List<String> checkAziendeUtenteAzienda(String utente,String azienda) throws JSONException{
		List<String> res = new ArrayList<>();
		List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();

        String data_select="";

		// The four lists are parallel, with index 0 describing the single statement: no last id
		// wanted, type "select", and a length of 0.
		lastID.add(false);
		String query="SELECT g.sotto_az FROM gen_utenti_conf AS g LEFT JOIN gen_utenti AS k ON g.id_utente=k.id  WHERE k.username='"+sqlString(utente)+"' AND g.azienda='"+sqlString(azienda)+"' ";
		strSQL.add(query);
		tipoSQL.add("select");
		lenghtBidimensionalArray.add(0);
		String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, lenghtBidimensionalArray);        					
		// The request is the command "dbInteraction#@" followed by the JSON built above.
		data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);		
		if(!data_select.contains("#ERR:")) {
			res.clear();
			JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
			for (int i = 0; i < arrayJson.length(); i++) {
				try {
					JSONObject rec = arrayJson.getJSONObject(i);
					// Any element that is not an object or lacks "sotto_az" throws and is skipped
					// by the continue below.
					String sotot_az=rec.getString("sotto_az").toUpperCase();				
					res.add(sotot_az);
				} catch (org.json.JSONException ex) {									
					continue;
				}
			}
		}		
		return res;
}

	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal: O'Neil becomes
	 * O''Neil. A null input returns null, which the caller's concatenation turns into the text
	 * "null".
	 */
	private static String sqlString(String s) {
		return s == null ? null : s.replace("'", "''");
	}

}
