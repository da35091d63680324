package vin.controller;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.ColumnTablePoolCompleta;

public class TabACETController implements Initializable {
	
	@FXML private TableView<ColumnTablePoolCompleta> table_vasca1;
	@FXML private TableView<ColumnTablePoolCompleta> table_vasca3;
	@FXML private TableView<ColumnTablePoolCompleta> table_vasca4;
	
	@FXML public CheckBox check_idSian;
	@FXML public TextField editText_prodotto2;
	@FXML public TextField editText_prodotto3;
	@FXML public TextField editText_prodotto4;
	
	public boolean flag_modifica = false;
	
	ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
	ObservableList<ColumnTablePoolCompleta> lista_4 = FXCollections.observableArrayList();
	
	List<String> docsMX=null;
	int idRowSelected=0;
	boolean controlIfChangeDate = false;

	public boolean insert_update(String data_operazione, String prodotto2, String prodotto4, String prodotto3, double qtaKg1, double qtaL1, double qtaKg4, double qtaL4, double qtaKg3, double qtaL3, String titoloalcolpot4, String titoloalcoleff4, String grado_acidita4, String montegradi4, String note) throws IOException, JSONException, FileNotFoundException, URISyntaxException {
		int iterator=0;
		boolean rt=false;
		FXMLDocumentController.util.getParameters();
		List<String> tipoSQL = new ArrayList<String>();
		List<String> strSQL = new ArrayList<String>();
		List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>(); 
		List<Boolean> lastID = new ArrayList<Boolean>();
		String testo = "";
		String data_select = "";
		String[][] tipo_ins= null;
	    String[][] valore= null;
		
	    int size1 = table_vasca1.getItems().size();
		int size4 = table_vasca4.getItems().size();
		int size3 = table_vasca3.getItems().size();
	    
	    //CALCOLO NUMERO DI ISTRUZIONI SQL PER DIMENSIONARE tipo_ins E valore
		int mo=2;
		if(flag_modifica)
			mo=3;
		
		int idsi=0;
		// parseInt throws NumberFormatException if the checkbox text is not an integer. A positive
		// value reserves a slot for the SIAN update near the end.
		if(Integer.parseInt(check_idSian.getText())>0) {idsi=1;}
		  
		int mas2 = 0;
    	String stato_fisico="";
    	String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto4);
     	String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
     	String sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto4);
     	JSONArray ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
        double massa=0;
        double volume_nominale=0;
     	// If the array has several entries, the last one wins. If it is empty, massa stays 0, so a
     	// kg product is not treated as tracked by volume.
     	for(int j=0; j<ar.length(); ++j) {
     		JSONObject obj = ar.getJSONObject(j);
     		stato_fisico=obj.getString("sian_cod_stato_fisico");
     		massa=obj.getDouble("sian_massa_volumica");
     		volume_nominale=obj.getDouble("sian_volume_nominale");
     	}
     	// prodotto4 always adds its movement insert and @id_mov SET, plus one container row per
     	// vasca4 item when it is tracked by volume (kg with a positive density, or litres).
     	if((massa>0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {mas2+=2+size4;}else { mas2+=2;}
		int mas=0;
		for(int i=0; i<size1; i++) {
			stato_fisico="";
	    	categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(table_vasca1.getItems().get(i).getColumn_prodotto());
	     	um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
	     	sian=FXMLDocumentController.ricerca.getSianAnaProdotto(table_vasca1.getItems().get(i).getColumn_prodotto());
	     	ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
	        massa=0;
	        volume_nominale=0;
	     	for(int j=0; j<ar.length(); ++j) {
	     		JSONObject obj = ar.getJSONObject(j);
	     		stato_fisico=obj.getString("sian_cod_stato_fisico");
	     		massa=obj.getDouble("sian_massa_volumica");
	     		volume_nominale=obj.getDouble("sian_volume_nominale");
	     	}
	     	// Each vasca1 row adds its movement insert and @id_mov SET, plus one container row
	     	// when tracked by volume.
	     	if((massa>0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {mas+=3;}else { mas+=2;}
		}
		int mas3 = 0;
		if(!prodotto3.equals("")) {
			stato_fisico="";
	    	categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
	     	um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
	     	sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
	     	ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
	        massa=0;
	        volume_nominale=0;
	     	for(int j=0; j<ar.length(); ++j) {
	     		JSONObject obj = ar.getJSONObject(j);
	     		stato_fisico=obj.getString("sian_cod_stato_fisico");
	     		massa=obj.getDouble("sian_massa_volumica");
	     		volume_nominale=obj.getDouble("sian_volume_nominale");
	     	}
	     	// Same rule as for prodotto4, one container row per vasca3 item.
	     	if((massa>0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {mas3+=2+size3;}else { mas3+=2;}
		}
		int mas4=0;
		// prodotto2 adds only its movement insert, with no @id_mov SET and no container rows.
		if(!prodotto2.equals("")) mas4=1;
		// The row count must cover every slot the later steps fill: one delete when editing, the
		// operation insert and its @id_oper SET, one row per docsMX entry, the optional SIAN
		// update, plus the per-product counts above. Example: editing, 2 rows in vasca1 with 3
		// each, no prodotto3, prodotto2 set, prodotto4 in litres with 2 containers, 1 doc, no SIAN
		// gives mas2=4, mo=3, docs=1, idsi=0, mas=6, mas3=0, mas4=1, so 15 rows. If a later branch
		// adds a row not counted here, the array index overflows.
		int towt = mas2+mo+docsMX.size()+idsi+mas+mas3+mas4;
     	// Each row has 35 columns. Rows filled by toArray are replaced with arrays of the helper's
     	// own length.
     	tipo_ins = new String[towt][35];
        valore = new String[towt][35];
     	  
	    // When editing, the old operation row is deleted first, in the same batch, and then
	    // inserted again as new.
	    if(flag_modifica) {
	    	strSQL.add("DELETE FROM c_operazioni WHERE id="+idRowSelected);
			tipoSQL.add("delete");
			lastID.add(false);
			tipo_ins[iterator][0]= "";
            valore[iterator][0]="";
            lenghtBidimensionalArray.add(0);
            iterator++;
	    }
     	  
		//INIZIO INSERIMENTO MOVIMENTO IN C_OPERAZIONI
		FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,FXMLDocumentController.GLOBAL_ICQRF,"AC",data_operazione,"0","","","","","","","","","","","","","","","","","","","","","0",FXMLDocumentController.GLOBAL_CODCOMM,"",note,"1","","","","0");
		// The sqlUtil insert helpers leave their result in shared lists on sqlUtil. Each one must
		// be copied straight after its call, before the next helper call fills them again.
		strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
		tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
		lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
		lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
		tipo_ins[iterator]= FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
		valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
		  	
		iterator++;
		lastID.add(false);
		tipoSQL.add("insert");
		// The SET statements save LAST_INSERT_ID into session variables, so later statements can
		// refer to @id_oper and @id_mov. They must stay directly after the insert they read from,
		// and all statements must run in one session.
		strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
		lenghtBidimensionalArray.add(0);
		tipo_ins[iterator][0]= "";
        valore[iterator][0]="";
        iterator++;
		  	
		String cod_prod_mx="";
		String res="";
		  	
		for(int k=0; k<size1; k++) {
			//INSERIMENTO MOVIMENTO IN C_MOVIMENTI
			String prodotto1=table_vasca1.getItems().get(k).getColumn_prodotto();
			res=FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto1);
			// On a lookup error, cod_prod_mx keeps the value from the previous product, or stays
			// empty if there was none.
			if(!res.equals("#ERR")) {cod_prod_mx=res.replace("null","");}
			stato_fisico = "";
        	sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
        	categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
         	um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
         	ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa=0;
            volume_nominale=0;
         	for(int j=0; j<ar.length(); ++j) {
         		JSONObject obj = ar.getJSONObject(j);
         		stato_fisico=obj.getString("sian_cod_stato_fisico");
         		massa=obj.getDouble("sian_massa_volumica");
         		volume_nominale=obj.getDouble("sian_volume_nominale");
         	} 
         
			// Vasca1 rows are the ones being emptied, so their kg and litre quantities are stored
			// negated.
			FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,"@id_oper","S",prodotto1,"","","","0",(-1.00*table_vasca1.getItems().get(k).getColumn_qtaKg())+"", (-1.00*table_vasca1.getItems().get(k).getColumn_qtaL())+"", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF,"B","0",FXMLDocumentController.GLOBAL_CODCOMM,cod_prod_mx,"",table_vasca1.getItems().get(k).getColumn_percigp(),table_vasca1.getItems().get(k).getColumn_titoloalcoltot(),table_vasca1.getItems().get(k).getColumn_titoloalcolpot(),table_vasca1.getItems().get(k).getColumn_titoloalcoleff(),"",table_vasca1.getItems().get(k).getColumn_gradoacidita(),table_vasca1.getItems().get(k).getColumn_montegradi(),"","",""); 
			strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
			tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
			lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
			lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
			tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
			valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
			iterator++;
			
			lastID.add(false);
			tipoSQL.add("insert");
			strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
			lenghtBidimensionalArray.add(0);
			tipo_ins[iterator][0]= "";
            valore[iterator][0]="";
            iterator++;
			
			//INSERIMENTO MOVIMENTO IN GEN-VASI-VINARI-MOV
			if((massa>0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {
				int flg_invio=0;
				if(table_vasca1.getItems().get(k).getColumn_invio()==true) {flg_invio=1;}
				FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,"@id_mov",table_vasca1.getItems().get(k).getColumn_id()+"","0", "AC", prodotto1, (-1.00*table_vasca1.getItems().get(k).getColumn_qtaL())+"",FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM,flg_invio+"");
				strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
				tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
				lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
				lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
				tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
				valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
				iterator++;
			}
		}

		if(!prodotto2.equals("")) {
			//INSERIMENTO MOVIMENTO IN C_MOVIMENTI
			FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,"@id_oper","S",prodotto2,"","","","0","0","0",stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "I1","0",FXMLDocumentController.GLOBAL_CODCOMM,"","","","","","","","","","","","");
	   		strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
			tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
			lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
			lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
			tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
			valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
			iterator++;
	   	}
	  	if(!prodotto3.equals("")) {
	  		res=FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto3);
   			if(!res.equals("#ERR")) {cod_prod_mx=res.replace("null","");}
   			stato_fisico = "";
       		categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
	     	um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
	     	sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
	     	ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
	        massa=0;
	        volume_nominale=0;
	     	for(int j=0; j<ar.length(); ++j) {
	     		JSONObject obj = ar.getJSONObject(j);
	     		stato_fisico=obj.getString("sian_cod_stato_fisico");
	     		massa=obj.getDouble("sian_massa_volumica");
	     		volume_nominale=obj.getDouble("sian_volume_nominale");
	     	} 
	     	
	   		//INSERIMENTO MOVIMENTO IN C_MOVIMENTI
	   		FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,"@id_oper","S",prodotto3,"","","","0",(-1.00*qtaKg3)+"",(-1.00*qtaL3)+"", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "I2", "0",FXMLDocumentController.GLOBAL_CODCOMM,cod_prod_mx,"","","","","","","","","","","");
	   		strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
			tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
			lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
			lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
			tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
			valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
			iterator++;
	   		
	   		lastID.add(false);
			tipoSQL.add("insert");
			strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
			lenghtBidimensionalArray.add(0);
			tipo_ins[iterator][0]= "";
            valore[iterator][0]="";
            iterator++;
			
            //INSERIMENTO MOVIMENTO IN GEN-VASI-VINARI-MOV
            
			if((massa>0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {
				// This reads lista_3 but loops over the table's size, so lista_3 must have at
				// least as many items as table_vasca3.
				for(int i=0; i<size3; i++) {	
					int flg_invio=0;
					if(lista_3.get(i).getColumn_invio()==true) {flg_invio=1;}
					FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,"@id_mov", lista_3.get(i).getColumn_id()+"","0", "AC", prodotto3, (-1.00*lista_3.get(i).getColumn_qtaL())+"",FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM,flg_invio+"");
	        		strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
					tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
					lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
					lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
					tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
					valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
					iterator++;
	        	}
			}
	   	}
	  	
	  	res=FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto4);
   		if(!res.equals("#ERR")) {cod_prod_mx=res.replace("null","");}
   		stato_fisico = "";
    	categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto4);
     	um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
     	sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto4);
     	ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
        massa=0;
        volume_nominale=0;
     	for(int j=0; j<ar.length(); ++j) {
     		JSONObject obj = ar.getJSONObject(j);
     		stato_fisico=obj.getString("sian_cod_stato_fisico");
     		massa=obj.getDouble("sian_massa_volumica");
     		volume_nominale=obj.getDouble("sian_volume_nominale");
     	} 
	  	//INSERIMENTO MOVIMENTO IN C_MOVIMENTI
	  	FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,"@id_oper","C",prodotto4,"","","","0",qtaKg4+"", qtaL4+"", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF,"F","0",FXMLDocumentController.GLOBAL_CODCOMM,cod_prod_mx,"","","",titoloalcolpot4,titoloalcoleff4,"",grado_acidita4,montegradi4,"","","");
	  	strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
		tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
		lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
		lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
		tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
		valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
		iterator++;
		
		
		lastID.add(false);
		tipoSQL.add("insert");
		strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
		lenghtBidimensionalArray.add(0);
		tipo_ins[iterator][0]= "";
        valore[iterator][0]="";
        iterator++;
		
		//INSERIMENTO MOVIMENTO IN GEN-VASI-VINARI-MOV
		if((massa>0 && um.toLowerCase().equals("kg")) || (um.toLowerCase().equals("l"))) {
			// lista_4 must have at least as many items as table_vasca4. Its litre quantities are
			// stored as positive values.
			for(int i=0; i<size4; i++) {
				int flg_invio=0;
				if(lista_4.get(i).getColumn_invio()==true) {flg_invio=1;}
				FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,"@id_mov", lista_4.get(i).getColumn_id()+"","0", "AC", prodotto4, lista_4.get(i).getColumn_qtaL()+"",FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM,flg_invio+"");
	        	strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
				tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
				lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
				lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
				tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
				valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
				iterator++;
			}
		}
	  	                  
	    for(int i=0; i<docsMX.size(); i++) {
        	// Each docsMX entry is pipe-separated with at least 7 fields. Field 3 must be in
        	// yyyyMMdd form and becomes yyyy-MM-dd, e.g. 20240131 becomes 2024-01-31. Numeric
        	// fields can be decimals; they are floored to int.
        	String [] campi=docsMX.get(i).trim().split("\\|");
        	
        	String sigla = campi[0];
        	int serie=(int)Math.floor(Double.parseDouble(campi[1]));
        	int numero = (int)Math.floor(Double.parseDouble(campi[2]));
        	int causale = (int)Math.floor(Double.parseDouble(campi[5]));
        	int magazzino = (int)Math.floor(Double.parseDouble(campi[6]));
        	
        	String anno= campi[3].substring(0,4);
        	String mese = campi[3].substring(4,6);
        	String gg = campi[3].substring(6,8);
        	String data = anno+"-"+mese+"-"+gg;
        	
        	String tipo_mov = campi[4];
        	
	    	FXMLDocumentController.sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,FXMLDocumentController.GLOBAL_ICQRF,"@id_oper",sigla,serie+"",numero+"",data,causale+"",magazzino+"","","","","","","","","","","","","","",tipo_mov,FXMLDocumentController.GLOBAL_CODCOMM); 
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
			tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
			lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
			lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
			tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
			valore[iterator]=FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
			iterator++;
        }
	    
	    //AGGIUNGO NUMERO ID FILE SIAN INVIATO
		//1) SE SIAN, OPERAZIONE INVIATA
			if(Integer.parseInt(check_idSian.getText().trim())>0) {
				lastID.add(false);
				tipoSQL.add("update");
				boolean er=check_idSian.isSelected();
				String hj="UPDATE c_operazioni SET invio_sian_id=";
				// If the box is ticked, or unticked with the date unchanged, the id and today's
				// date are written. If it is unticked and the date changed, both are reset to zero
				// values.
				if(er) {
					hj+=Integer.parseInt(check_idSian.getText())+",invio_sian_data='"+LocalDate.now().toString()+"' ";
				}else {
					if (!er && !controlIfChangeDate){
						hj+=Integer.parseInt(check_idSian.getText())+",invio_sian_data='"+LocalDate.now().toString()+"' ";
					}else {
						if(!er && controlIfChangeDate) {
							hj+="0,invio_sian_data='0000-00-00' ";
						}
					}
				}
				hj+= "WHERE id=@id_oper";
				strSQL.add(hj);
			 
				lenghtBidimensionalArray.add(0);
				tipo_ins[iterator][0]= "";
			    valore[iterator][0]="";
			    iterator++;
			}
		//FINE SIAN
			
		 
	   	String strJson = FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL,strSQL,tipo_ins,valore,lastID,lenghtBidimensionalArray);
	   		
	   	// The whole batch goes in one request. A reply that contains "#ERR:" counts as failure,
	   	// and then the form is kept as it is.
	   	data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT,"dbInteraction#@"+strJson);
   		if(!data_select.contains("#ERR:")) { 
   			// resetta runs both before and after clearCampi.
   			resetta();
   			editText_prodotto2.setEditable(true); editText_prodotto3.setEditable(true); editText_prodotto4.setEditable(true);
	     	clearCampi();
	     	resetta();
	     	refreshLista();
	     	flag_modifica=false;
	     	rt=true;
	     	FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
   		}else {
   			FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
   		}

		return rt;
	}

	
}
