package vin.controller;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;
import vin.Class.ColumnTablePoolCompletaImbottigliato;
import vin.Class.ColumnTablePoolSimple;
import vin.Class.IdoneitaImbSfuso;

public class TabDERIController implements Initializable {

	/**
	 * Iteration state over documents and the previous protocol number. Empty or zero means nothing
	 * has been loaded yet.
	 */
	List<String> docsMX = null;
	int iteratoreMX = 0;
	String num_prot_vecchio = "";
	
	int id_sian_deri = 0;
	
	String cod_oper_de = "";
	String azienda = "";
	String sotto_az = "";
	String id_oper = "";
	String tipo_mov = "";
	String prodotto = "";
	String num_prot_ido = "";
	String n_confez = "";
	String volume = "";
	String qta = "";
	String litri = "";
	String stato_fisico = "";
	String icqrf = "";
	String prod_stato = "";
	String ente_cert = "";
	String data_ido = "";
	String cod_committente = "";
	String cod_prod_mx = "";
	String gg_invecchiamento = "";
	String titolo_alcol_tot = "";
	String titolo_alcol_pot = "";
	String titolo_alcol_eff = "";
	String perc_igp = "";
	String tenore_zucchero = "";
	String id_ido = "";
	String id_mov = "";
	String fascette_serie = "";
	String fascette_da = "";
	String fascette_a = "";
	String fascette_tot = "";
	String cod_lotto = "";
	String data_mov = "";
	String capacita = "";
	
	/**
	 * Key prefix for the shared openTabs map, built once from the global company, sub-company,
	 * ICQRF and client codes when this controller is created. Later changes to those globals are
	 * not reflected here.
	 */
	String chiave = FXMLDocumentController.GLOBAL_AZIENDA+ FXMLDocumentController.GLOBAL_SOTTOAZZ  + FXMLDocumentController.GLOBAL_ICQRF+ FXMLDocumentController.GLOBAL_CODCOMM;
	boolean controlIfChangeDate = false;
	
	@FXML
	public ComboBox cmbx_esoneroderoga_deri;

	@FXML
	public TextArea txtArea_note_deri;

	@FXML
	public ComboBox cmbx_idoneita_deri;

	@FXML
	public CheckBox check_idSian_deri;

	@FXML
	public Label label_Sian_deri;

	@FXML
	public TextField editText_prodottoS_deri;

	@FXML
	public TextField editText_prodottodescrS_deri;

	@FXML
	public TextField editText_prodottoC_deri;

	@FXML
	public Label label_idoneita_deri;

	@FXML
	public TextField editText_prodottodescrC_deri;

	@FXML
	public TextField editText_qtaS_deri;

	@FXML
	public DatePicker dtp_data_deri;

	@FXML
	public VBox v_boxlottiC_deri;

	@FXML
	public VBox v_boxvascaC_deri;

	@FXML
	public VBox v_boxlottiS_deri;

	@FXML
	public VBox v_boxvascaS_deri;

	@FXML
	public TextField editText_entecert_deri;

	@FXML
	public TextField editText_numprot_deri;

	@FXML
	public DatePicker dtp_dataido_deri;

	@FXML
	public DatePicker dtp_datadocgiust_deri;

	@FXML
	public TextField editText_numdocgiust_deri;

	@FXML
	public TextField editText_titoloalcoltotS_deri;

	@FXML
	public TextField editText_titoloalcoleffS_deri;

	@FXML
	public TextField editText_percigpS_deri;

	@FXML
	public TextField editText_titoloalcoltotC_deri;

	@FXML
	public TextField editText_titoloalcoleffC_deri;

	@FXML
	public TextField editText_percigpC_deri;

	@FXML
	public ComboBox cmbx_tenorezuccheroC_deri;

	@FXML
	public ComboBox cmbx_tenorezuccheroS_deri;

	@FXML
	public TableView<ColumnTableOperazioniCantina> table_operazioni;
	@FXML
	TableColumn<ColumnTableOperazioniCantina, Boolean> checked;
	@FXML
	TableColumn<ColumnTableOperazioniCantina, Integer> column_id;
	@FXML
	TableColumn<ColumnTableOperazioniCantina, Integer> column_progressivo;
	@FXML
	TableColumn<ColumnTableOperazioniCantina, String> column_data;
	@FXML
	TableColumn<ColumnTableOperazioniCantina, String> column_operazione;
	@FXML
	TableColumn<ColumnTableOperazioniCantina, String> column_codicetipovino;
	@FXML
	TableColumn<ColumnTableOperazioniCantina, Double> column_qta;

	@FXML
	public TableView<ColumnTablePoolSimple> table_vascaS_deri;

	@FXML
	TableColumn<ColumnTablePoolSimple, Integer> column_idvascaS_deri;
	@FXML
	TableColumn<ColumnTablePoolSimple, String> column_codicevascaS_deri;
	@FXML
	TableColumn<ColumnTablePoolSimple, String> column_descrvascaS_deri;
	@FXML
	TableColumn<ColumnTablePoolSimple, Double> column_qtavascaKgS_deri;
	@FXML
	TableColumn<ColumnTablePoolSimple, Double> column_qtavascaLS_deri;
	@FXML
	TableColumn<ColumnTablePoolSimple, Double> column_capacitavascaS_deri;
	@FXML
	TableColumn<ColumnTablePoolSimple, Double> column_giacenzavascaS_deri;
	@FXML
	TableColumn<ColumnTablePoolSimple, Boolean> column_invioS_deri;
	@FXML
	TableColumn<ColumnTablePoolSimple, Double> column_capacitaS_deri;

	@FXML
	public TableView<ColumnTablePoolSimple> table_vascaC_deri;

	@FXML
	TableColumn<ColumnTablePoolSimple, Integer> column_idvascaC_deri;
	@FXML
	TableColumn<ColumnTablePoolSimple, String> column_codicevascaC_deri;
	@FXML
	TableColumn<ColumnTablePoolSimple, String> column_descrvascaC_deri;
	@FXML
	TableColumn<ColumnTablePoolSimple, Double> column_qtavascaKgC_deri;
	@FXML
	TableColumn<ColumnTablePoolSimple, Double> column_qtavascaLC_deri;
	@FXML
	TableColumn<ColumnTablePoolSimple, Double> column_capacitavascaC_deri;
	@FXML
	TableColumn<ColumnTablePoolSimple, Double> column_giacenzavascaC_deri;
	@FXML
	TableColumn<ColumnTablePoolSimple, Boolean> column_invioC_deri;
	@FXML
	TableColumn<ColumnTablePoolSimple, Double> column_capacitaC_deri;

	@FXML
	public TableView<ColumnTablePoolCompletaImbottigliato> table_lottoS_deri;

	@FXML
	TableColumn<ColumnTablePoolCompletaImbottigliato, String> column_codicemxS_deri;
	@FXML
	TableColumn<ColumnTablePoolCompletaImbottigliato, String> column_codicelottoS_deri;
	@FXML
	TableColumn<ColumnTablePoolCompletaImbottigliato, String> column_descrizionelottoS_deri;
	@FXML
	TableColumn<ColumnTablePoolCompletaImbottigliato, String> column_serieS_deri;
	@FXML
	TableColumn<ColumnTablePoolCompletaImbottigliato, String> column_aS_deri;
	@FXML
	TableColumn<ColumnTablePoolCompletaImbottigliato, String> column_daS_deri;
	@FXML
	TableColumn<ColumnTablePoolCompletaImbottigliato, String> column_totaleS_deri;
	@FXML
	TableColumn<ColumnTablePoolCompletaImbottigliato, Double> column_qtalottoS_deri;

	@FXML
	public TableView<ColumnTablePoolCompletaImbottigliato> table_lottoC_deri;

	@FXML
	TableColumn<ColumnTablePoolCompletaImbottigliato, String> column_codicemxC_deri;
	@FXML
	TableColumn<ColumnTablePoolCompletaImbottigliato, String> column_codicelottoC_deri;
	@FXML
	TableColumn<ColumnTablePoolCompletaImbottigliato, String> column_descrizionelottoC_deri;
	@FXML
	TableColumn<ColumnTablePoolCompletaImbottigliato, String> column_serieC_deri;
	@FXML
	TableColumn<ColumnTablePoolCompletaImbottigliato, String> column_aC_deri;
	@FXML
	TableColumn<ColumnTablePoolCompletaImbottigliato, String> column_daC_deri;
	@FXML
	TableColumn<ColumnTablePoolCompletaImbottigliato, String> column_totaleC_deri;
	@FXML
	TableColumn<ColumnTablePoolCompletaImbottigliato, Double> column_qtalottoC_deri;

	public ObservableList<ColumnTablePoolCompletaImbottigliato> lista_table_lottoS_deri = FXCollections.observableArrayList();
	public ObservableList<ColumnTablePoolCompletaImbottigliato> lista_table_lottoC_deri = FXCollections.observableArrayList();

	public ObservableList<ColumnTablePoolSimple> lista_table_vascaS_deri = FXCollections.observableArrayList();
	public ObservableList<ColumnTablePoolSimple> lista_table_vascaC_deri = FXCollections.observableArrayList();

	public ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();
	/**
	 * Static, so the list is shared by every instance of this controller.
	 */
	public static ObservableList<CodiceDescrizione> lista_esoneroderoga = FXCollections.observableArrayList();
	public static ObservableList<IdoneitaImbSfuso> lista_cmbx_idoneita_deri = FXCollections.observableArrayList();

	public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();

	@FXML
	private AnchorPane anchormaster;

	// INIZIO APERTURA WINDOW PER LA GESTIONE DEI PRODOTTI
	@SuppressWarnings("restriction")
	@FXML
	void btnActionModificaProdotto2(ActionEvent event) throws IOException, URISyntaxException {
		// Opens the product registry tab for the product in the C field. An empty field does
		// nothing. Only one registry tab exists per key. If it is already open, its content is
		// reloaded with a new controller and the tab is selected, rather than a second tab being
		// added.
		String prodotto = editText_prodottoC_deri.getText();
		if(!prodotto.equals("")){
		Tab tab = null;
		tab = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
		// se non trova la tab
		if (tab == null) {
				FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));			
				Parent newContent = loader.load();
				AnagProdottiController anagProdottiController = loader.getController();
				anagProdottiController.setProdottoModificaOperazione(prodotto);
				
				tab = new Tab("ANAGRAFICA PRODOTTI");
				tab.setContent(newContent);
				// This assumes the anchor pane sits two levels below the TabPane. Moving it in the
				// FXML layout breaks this cast.
				TabPane tabPane = (TabPane) anchormaster.getParent().getParent();
				tabPane.getTabs().add(tab);
				tabPane.getSelectionModel().select(tab);

				// The key is registered only when a new tab is created. The close handler removes
				// it, so the next click builds a fresh tab instead of reusing a closed one.
				NavigatorICQRFController.openTabs.put(chiave + "AnagProdotti.fxml", tab);
			// Rimuove la refereza alla tab se qeusta viene chiusa
			tab.setOnClosed(new EventHandler<Event>() {
					@Override
					public void handle(Event arg0) {
						NavigatorICQRFController.openTabs.remove(chiave + "AnagProdotti.fxml");
					}
				});
			} 
		else {
				FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));	
				tab.setContent((Parent) loader.load());
				AnagProdottiController anagProdottiController = loader.getController();
				anagProdottiController.setProdottoModificaOperazione(prodotto);
				
				TabPane tabPane = tab.getTabPane();
				tabPane.getSelectionModel().select(tab);
			}	
		}
	}
	// INIZIO APERTURA WINDOW PER LA GESTIONE DEI PRODOTTI
	@SuppressWarnings("restriction")
	@FXML
	void btnActionModificaProdotto(ActionEvent event) throws IOException, URISyntaxException {
		// Same as the handler above, but uses the product in the S field.
		String prodotto = editText_prodottoS_deri.getText();
		if(!prodotto.equals("")){
		Tab tab = null;
		tab = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
		// se non trova la tab
		if (tab == null) {
				FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));			
				Parent newContent = loader.load();
				AnagProdottiController anagProdottiController = loader.getController();
				anagProdottiController.setProdottoModificaOperazione(prodotto);
				
				tab = new Tab("ANAGRAFICA PRODOTTI");
				tab.setContent(newContent);
				TabPane tabPane = (TabPane) anchormaster.getParent().getParent();
				tabPane.getTabs().add(tab);
				tabPane.getSelectionModel().select(tab);

				NavigatorICQRFController.openTabs.put(chiave + "AnagProdotti.fxml", tab);
				// Rimuove la refereza alla tab se qeusta viene chiusa
			tab.setOnClosed(new EventHandler<Event>() {
					@Override
					public void handle(Event arg0) {
						NavigatorICQRFController.openTabs.remove(chiave + "AnagProdotti.fxml");
					}
				});
			} 
		else {
				FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));	
				tab.setContent((Parent) loader.load());
				AnagProdottiController anagProdottiController = loader.getController();
				anagProdottiController.setProdottoModificaOperazione(prodotto);
				
				TabPane tabPane = tab.getTabPane();
				tabPane.getSelectionModel().select(tab);
			}	
		}
	}
	
	/**
	 * When true, this controller is editing an existing record, and quantity edits skip the stock
	 * check.
	 */
	public boolean flag_modifica = false;
	boolean GESTIONE_VASCHE = false;
	boolean KG_ROUNDUP = false;
	
	/**
	 * Handles an edit to a quantity cell, in either the kg column or the litre column, and keeps
	 * the other unit in step. The kg column is chosen when the column header text contains "kg",
	 * ignoring case. So renaming a header changes which branch runs.
	 */
	public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> editCell) throws JSONException {
		ColumnTablePoolCompleta colonna = editCell.getRowValue();
		double giacenza = colonna.getColumn_giacenza();
		String nomeColonna = editCell.getTableColumn().getText();
		int id_vaso = colonna.getColumn_id();
		boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
		String prodotto = colonna.getColumn_prodotto();
		
		String sian = "";
		String categoria = "";
		String um = "";
		String error = "";
		double massa = 0;
		
		if (!prodotto.equals("")) {

			// The lookup returns a JSON array string, or a string containing "#ERR". If there are
			// several entries, the last one's sian_massa_volumica wins. On error, or for an empty
			// product, massa stays 0, so both units end up equal.
			sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
			categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
			um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
			massa = 0;
			if (!sian.contains("#ERR")) {
			JSONArray myJsonArray = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
			for (int i = 0; i < myJsonArray.length(); i++) {
			JSONObject jsToJsArray = myJsonArray.getJSONObject(i); 
			massa = jsToJsArray.getDouble("sian_massa_volumica");
			}
			}
		}
		double qtaKg=0.0;
		double qtaL=0.0;
		
		// Converts kg to litres only when the product's unit is kg and a positive massa volumica
		// was found. A massa of 99 or more is treated as already equal, so litres equal kg. For
		// example, 100 kg at massa 1.25 gives 80.000 L, rounded to 3 decimals.
		if(nomeColonna.toLowerCase().contains("kg")) {
			qtaKg = editCell.getNewValue();
			if (um.toLowerCase().equals("kg") && massa>0) {
				if(massa<99) qtaL = FXMLDocumentController.util.MyMathRound((qtaKg / massa),3);
				else qtaL = qtaKg;
			}
			else qtaL = qtaKg;
			
		}
		else {
			qtaL = editCell.getNewValue();
			// Mirrors the kg branch. Litres times massa gives kg, so 80 L at massa 1.25 gives
			// 100.000 kg. When there is no usable massa, kg equals litres.
			if (um.toLowerCase().equals("kg") && massa>0) {
				if(massa<99) qtaKg = FXMLDocumentController.util.MyMathRound((qtaL * massa),3);
				else qtaKg = qtaL;
			}
			else qtaKg = qtaL;
		}
		
		// The stock check runs only outside modify mode, with tank management on, and for a vessel
		// that is not part of a group. It also needs a unit that allows a litre comparison: kg
		// with a known massa, or l. Every other path stores the value with no check.
		if(!flag_modifica) {
			if(GESTIONE_VASCHE) {
				if(!flg_gruppoVaso) {
					if ((um.toLowerCase().equals("kg") && massa>0 )|| um.toLowerCase().equals("l")) {
						double stock = giacenza;
						// The comparison is always in litres against giacenza. That is why the kg
						// input is converted first. On rejection the method returns before writing
						// either column, so the row keeps its old values.
						if (qtaL <= stock) {
							((ColumnTablePoolCompleta) editCell.getTableView().getItems().get(
									editCell.getTablePosition().getRow())).setColumn_qtaKg((double) editCell.getNewValue());
						} else {
							error = "La Qta inserita non può essere superiore alla Giacenza.";
							FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
							return;
						}
					}
					else {
						((ColumnTablePoolCompleta) editCell.getTableView().getItems().get(
								editCell.getTablePosition().getRow())).setColumn_qtaKg((double) editCell.getNewValue());
					}
				}
				else {
					((ColumnTablePoolCompleta) editCell.getTableView().getItems().get(
							editCell.getTablePosition().getRow())).setColumn_qtaKg((double) editCell.getNewValue());
				}
			}
			else {
				((ColumnTablePoolCompleta) editCell.getTableView().getItems().get(
						editCell.getTablePosition().getRow())).setColumn_qtaKg((double) editCell.getNewValue());
			}
		}
		else {
			((ColumnTablePoolCompleta) editCell.getTableView().getItems().get(
					editCell.getTablePosition().getRow())).setColumn_qtaKg((double) editCell.getNewValue());
		}

		if(nomeColonna.toLowerCase().contains("kg")) {
			colonna.setColumn_qtaL(qtaL);
		}
		else {
			// When KG_ROUNDUP is on, only the kg derived from a litre edit is rounded up. A kg
			// typed directly is stored as entered.
			if(KG_ROUNDUP) {qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);}
			colonna.setColumn_qtaKg(qtaKg);
		}

	}	
	
}
