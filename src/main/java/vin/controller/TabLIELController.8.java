package vin.controller;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.ColumnTablePoolCompleta;

public class TabLIELController implements Initializable{
	@FXML
	public Label label_Sian;
	@FXML
	public CheckBox check_idSian;
	@FXML
	public TextField editText_prodotto3;
	@FXML
	public TextField editText_prodottodescrizione3;

	@SuppressWarnings({ "resource", "unchecked", "unused" })
	public boolean elimina(int id_delete) throws IOException, JSONException, FileNotFoundException, URISyntaxException {
		int id_sian_deri=0;
		String cod_oper_de="";
		List<String> tipoSQL=new ArrayList<String>();
		List<String> strSQL=new ArrayList<String>();
		List<Integer> lenghtBidimensionalArray=new ArrayList<Integer>();
		List<Boolean> lastID=new ArrayList<Boolean>();
		String sql="",data_select="",strJson="";
		String[][] tipo_ins=null,valore=null;
		String data_oper="";
		TextInputDialog dialogim = new TextInputDialog("");
		dialogim.setTitle("SICUREZZA");
		dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
		dialogim.setContentText("Password (PROCEDI):");
		Optional<String> resultim = dialogim.showAndWait();
		// Nothing is read or deleted unless the user types exactly PROCEDI; surrounding spaces are
		// ignored, but case must match.
		if (resultim.isPresent() && resultim.get().trim().equals("PROCEDI")){
			List<String> mx_doc_sigla = new ArrayList<String>();
			List<String> mx_doc_code = new ArrayList<String>();
			strSQL=new ArrayList<String>();
			tipoSQL=new ArrayList<String>();
			lastID=new ArrayList<Boolean>();
			
			strSQL=new ArrayList<String>();
			tipoSQL=new ArrayList<String>();
			lastID=new ArrayList<Boolean>();
			lastID.add(false);
			// Movement rows for this operation are read first so their external documents can be
			// deleted before any local row is touched; the deletion of c_operazioni comes only
			// after every read below succeeds.
			strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx  WHERE id_oper="+id_delete);
			tipoSQL.add("select");
			strJson=FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL, strSQL, null, null, lastID, null);
			data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
			if(data_select.contains("#ERR:")){
				FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",data_select);
				return false;
			}
			JSONArray ArrayJson=null;
			// An empty result "[]" means no linked documents, so the external deletion step is
			// skipped entirely.
			if(!data_select.equals("[]")){
				ArrayJson=FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
				int[] mx_num=new int[ArrayJson.length()];
				String[] mx_data=new String[ArrayJson.length()];
				String[] mx_cod_cli=new String[ArrayJson.length()];
				String[] mx_sigla=new String[ArrayJson.length()];
				int[] mx_ser=new int[ArrayJson.length()];
				int[] mx_mag=new int[ArrayJson.length()];
				for (int i = 0; i < ArrayJson.length(); i++) {
					JSONObject rec = ArrayJson.getJSONObject(i);
					mx_sigla[i]=rec.getString("mx_doc_sigla");
					mx_data[i]=rec.getString("mx_doc_data").replace("-", "");
					mx_mag[i]=rec.getInt("mx_doc_magazzino");
					mx_num[i]=rec.getInt("mx_doc_num");
					mx_ser[i]=rec.getInt("mx_doc_ser");
					mx_cod_cli[i]=rec.getString("mx_doc_clifor");
				}
				// Every document linked to the operation is deleted in one call; the five arrays
				// must stay index-aligned, one slot per returned row.
				String err=FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla, mx_ser, mx_num, mx_data,mx_cod_cli);
				if(!err.contains("#OK:")){
					// A document that is already gone counts as deleted and raises no warning; any
					// other failure only warns and the local deletion still goes ahead.
					if(!err.toUpperCase().contains("DOCUMENTO NON TROVATO")){
						FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING, "ATTENZIONE", "",err);
					}
				}
			}
			
			strSQL=new ArrayList<String>();
			tipoSQL=new ArrayList<String>();
			lastID=new ArrayList<Boolean>();
			lastID.add(false);
			strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id="+id_delete);
			tipoSQL.add("select");
			strJson=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL, strSQL, null, null, lastID, null);
			data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
			if(data_select.contains("#ERR:")){
				FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",data_select);
				return false;
			}
			ArrayJson=FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
			// If several rows came back, only the last one's values are kept; with no rows
			// id_sian_deri stays 0 and no replacement record is written.
			for (int i = 0; i < ArrayJson.length(); i++) {
				JSONObject rec = ArrayJson.getJSONObject(i);
				id_sian_deri=rec.getInt("invio_sian_id");
				cod_oper_de=rec.getString("cod_oper");
				data_oper=rec.getString("data_oper");
			}
			
			int id_mov_=0;
			strSQL=new ArrayList<String>();
			tipoSQL=new ArrayList<String>();
			lastID=new ArrayList<Boolean>();
			lastID.add(false);
			strSQL.add("SELECT id FROM c_movimenti WHERE id_oper="+id_delete);
			tipoSQL.add("select");
			strJson=FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL, strSQL, null, null, lastID, null);
			data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
			if(data_select.contains("#ERR:")){
				FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",data_select);
				return false;
			}
			JSONArray ArrayJson1=FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);			
			// id_mov_ keeps only the last movement id, or 0 when the operation has no movements.
			for (int i = 0; i < ArrayJson1.length(); i++) {
				JSONObject rec = ArrayJson1.getJSONObject(i);
				id_mov_=rec.getInt("id");
			}
			
			strSQL=new ArrayList<String>();
			tipoSQL=new ArrayList<String>();
			lastID=new ArrayList<Boolean>();
			lenghtBidimensionalArray=new ArrayList<Integer>();
			int iterator=0;
			// The parameter arrays get one row per statement in the batch: the delete plus, when a
			// SIAN id exists, the insert, so the row count must match the statements added below.
			if(id_sian_deri>0){
				tipo_ins=new String [2][14];
				valore=new String [2][14]; 
			}else{
				tipo_ins=new String [1][14];
				valore=new String [1][14];
			}
			lastID.add(false);
			strSQL.add("DELETE FROM c_operazioni WHERE id="+id_delete);
			tipoSQL.add("delete");
			// A length of 0 marks the delete as having no bound parameters; the empty first cells
			// only fill the row so it is not null.
			lenghtBidimensionalArray.add(0);
			tipo_ins[iterator][0]="";
			valore[iterator][0]="";
			iterator++;
			// an operation already sent to SIAN is replaced by a record of type "C" with the same SIAN id
			if(id_sian_deri>0){
				strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				tipoSQL.add("insert");
				// 14 must equal both the number of "?" placeholders and the filled columns of
				// tipo_ins and valore for this row.
				lenghtBidimensionalArray.add(14);
				lastID.add(false);
				tipo_ins[iterator][0]="string";
				tipo_ins[iterator][1]="string";
				tipo_ins[iterator][2]="string";
				tipo_ins[iterator][3]="date";
				tipo_ins[iterator][4]="string";//sigla
				tipo_ins[iterator][5]="int";//Ser
				tipo_ins[iterator][6]="int";//num
				tipo_ins[iterator][7]="int";//mx_causale
				tipo_ins[iterator][8]="string";//mx_cod_cli
				tipo_ins[iterator][9]="int";//magazzino
				tipo_ins[iterator][10]="string";//icqrf
				tipo_ins[iterator][11]="string";//cod_committente
				tipo_ins[iterator][12]="string";//tipo_oper
				tipo_ins[iterator][13]="int";
				valore[iterator][0]=FXMLDocumentController.GLOBAL_AZIENDA;
				valore[iterator][1]=FXMLDocumentController.GLOBAL_SOTTOAZZ;
				valore[iterator][2]=cod_oper_de;
				valore[iterator][3]=data_oper;
				// The document fields are zeroed or blanked because the replacement record no
				// longer refers to a document.
				valore[iterator][4]="";
				valore[iterator][5]="0";
				valore[iterator][6]="0";
				valore[iterator][7]="0";
				valore[iterator][8]="";//mx_cod_cli
				valore[iterator][9]="0";//magazzino
				valore[iterator][10]=FXMLDocumentController.GLOBAL_ICQRF;
				valore[iterator][11]=FXMLDocumentController.GLOBAL_CODCOMM;
				valore[iterator][12]="C";//tipo_oper
				valore[iterator][13]=""+id_sian_deri;
				iterator++;
			}
			
			// The delete and the optional insert travel in a single request so both are sent
			// together; "ON" here matches the first select rather than the "OFF" used by the two
			// middle selects.
			strJson=FXMLDocumentController.util.makeStringJsonDB("ON",tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
			data_select=FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
			if(data_select.contains("#ERR:")){
				FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",data_select);
				return false;
			}
			// Clearing the form and hiding the SIAN controls happens only after the server reports
			// no "#ERR:".
			resetta();
			check_idSian.setVisible(false);
			label_Sian.setVisible(false);
			check_idSian.setText("0");
			check_idSian.setSelected(false);
			FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
		}
		// The method returns false on every path, success included, so callers cannot use the
		// result to tell success from cancel or failure.
		return false;
	}
	
	@SuppressWarnings({ "unused", "rawtypes" })
	private void onProdotto3Search(ObservableValue observable, String oldValue,String newValue) {
		try{
			if(!newValue.equals("")){
				// The search window opens only when the field goes from empty to its first
				// character, so typing further characters does not reopen it.
				if(newValue.length() == 1){
					FXMLLoader loader =new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
					Stage stage = new Stage();
					stage.setMaximized(false);
					stage.setTitle("Prodotto");
					Scene scene = null;
					scene = new Scene((Pane) loader.load());
					stage.setScene(scene);
			        SearchProdottoPool controller= ((SearchProdottoPool)loader.getController());
					String rt="";
					// The search is restricted to products whose SIAN category, cast to a number,
					// equals 22.
					controller.setSearch("", " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=22)) ",rt);
					stage.initModality(Modality.APPLICATION_MODAL);
					stage.setResizable(false);
					stage.showAndWait();
					String codice=controller.getCodice();
					String descr=controller.getDesString();
					controller.getAttoCert();
					controller.getStatoFisico();
					controller.getAnno();
					controller.getCapacita();
					controller.getID();
					// A blank code means nothing was picked; the field is cleared and made
					// editable again, whereas a chosen code locks it until reset.
					if(!codice.equals("")){
						editText_prodotto3.setText(codice);
						editText_prodotto3.setEditable(false);
						editText_prodottodescrizione3.setText(descr);
					}else{
						editText_prodotto3.setText("");
						editText_prodotto3.setEditable(true);
						editText_prodottodescrizione3.setText("");
					}
					stage.close();
				}
			}
		}catch(Exception ex){
			FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.toString());
		}
	}
	
	/**
	 * Any exception from the check is swallowed, so an invalid edit fails silently without an
	 * alert.
	 */
	private void onCaricoLEdit(TableColumn.CellEditEvent t) {
		try{
			caricoControlloL(t);
		}catch(Exception ex){}
	}
	
	@SuppressWarnings({ "static-access", "rawtypes" })
	private static void  onInvioEditA(TableColumn.CellEditEvent t){
		((ColumnTablePoolCompleta) t.getTableView().getItems().get( t.getTablePosition().getRow()) ).setColumn_invio((Boolean)t.getNewValue());
	}
	
	private void  scaricoLEditA(TableColumn.CellEditEvent t){
		try{
			scaricoControlloL(t);
		}catch(Exception ex){}
	}
	
	private void  scaricoKgEditA(TableColumn.CellEditEvent t){
		try{
			scaricoControlloKg(t);
		}catch(Exception ex){}
	}
	
	@SuppressWarnings({ "static-access", "rawtypes" })
	private static void  onInvioEditB(TableColumn.CellEditEvent t){
		((ColumnTablePoolCompleta) t.getTableView().getItems().get( t.getTablePosition().getRow()) ).setColumn_invio((Boolean)t.getNewValue());
	}
	
	private void  scaricoLEditB(TableColumn.CellEditEvent t){
		try{
			scaricoControlloL(t);
		}catch(Exception ex){}
	}
	
	private void  scaricoKgEditB(TableColumn.CellEditEvent t){
		try{
			scaricoControlloKg(t);
		}catch(Exception ex){}
	}
	
	@SuppressWarnings({ "static-access", "rawtypes" })
	private static void  onInvioEditC(TableColumn.CellEditEvent t){
		((ColumnTablePoolCompleta) t.getTableView().getItems().get( t.getTablePosition().getRow()) ).setColumn_invio((Boolean)t.getNewValue());
	}
}
