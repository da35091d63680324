/*
 * Records an operation of type DR that takes product off one side, the S side, stored with
 * negative quantities, and puts product on the other, the C side, stored with positive ones. Each
 * side holds either bulk tank rows or bottled lot rows, chosen by the product's physical state.
 * Typing into a product field opens a search dialog, and the add buttons fill the row lists behind
 * the tables. salva checks both sides, creates the linked external documents through sk1Comm, then
 * calls insert_update, which sends every table row in one batched request. modifica reloads a
 * saved operation for editing, elimina deletes one, and resetta clears the shared fields and lists
 * between uses.
 */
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
import java.awt.Desktop;
import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import java.util.HashMap;
import java.net.URL;
import java.util.ResourceBundle;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;
import vin.Class.CheckBoxTableCell;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleCDERI;
import vin.Class.EditingCellDoubleSDERI;
import vin.Class.EditingCellIntegerADERI;
import vin.Class.EditingCellIntegerADERIC;
import vin.Class.EditingCellIntegerDADERI;
import vin.Class.EditingCellIntegerDADERIC;
import vin.Class.EditingCellLottoCDeri;
import vin.Class.EditingCellLottoSDeri;
import vin.Class.EditingCellStringFascette;
import vin.Class.EditingCellStringLotto;
import vin.Uility.Utility;
import java.io.FileNotFoundException;
import java.time.LocalDate;
import java.util.Optional;
import javafx.scene.control.TextInputDialog;

public class TabDERIController implements Initializable {

	/**
	 * Return strings for the documents created during the current salva, one per created document.
	 * Each string is split on "|": field 0 is the sigla, 1 the series, 2 the number, 3 a yyyyMMdd
	 * date, 4 the movement type, 5 the causale and 6 the warehouse. insert_update turns each entry
	 * into a link row, and annullaDocsMX uses the same entries to delete the documents again when
	 * a later step fails.
	 */
	List<String> docsMX = null;
	int iteratoreMX = 0;
	String num_prot_vecchio = "";
	
	/**
	 * Filled by elimina from invio_sian_id of the operation being deleted. A value above zero
	 * makes elimina insert a replacement operation row that keeps this id.
	 */
	int id_sian_deri = 0;
	
	/**
	 * Operation code read by elimina before the delete, so that the replacement row can reuse it.
	 */
	String cod_oper_de = "";
	/**
	 * Scratch values that insert_update assigns before each sqlUtil call. They are fields, not
	 * locals, so each keeps whatever the last loop iteration put there. gg_invecchiamento is never
	 * assigned in this class and reaches every movement row as an empty string.
	 */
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
	 * Built once, when the controller is created, from the four static context globals. It
	 * prefixes the key under which the product registry tab is kept in
	 * NavigatorICQRFController.openTabs, so each company context gets its own reusable tab.
	 */
	String chiave = FXMLDocumentController.GLOBAL_AZIENDA+ FXMLDocumentController.GLOBAL_SOTTOAZZ  + FXMLDocumentController.GLOBAL_ICQRF+ FXMLDocumentController.GLOBAL_CODCOMM;
	/**
	 * salva resets this to false each time. It becomes true only when, while editing, the user
	 * confirms a date change by typing PROCEDI. insert_update then writes a zero SIAN id and a
	 * zero date instead of keeping the send data.
	 */
	boolean controlIfChangeDate = false;
	
	/**
	 * Controls injected from the FXML by field name. Names ending in S belong to the side stored
	 * with tipo_mov S and negative quantities, and names ending in C to the side stored with
	 * tipo_mov C.
	 */
	@FXML
	public ComboBox cmbx_esoneroderoga_deri;

	@FXML
	public TextArea txtArea_note_deri;

	/**
	 * Holds IdoneitaImbSfuso items from lista_cmbx_idoneita_deri. salva reads the selected item's
	 * code, description and certifier as the S side's protocol number, certification date and
	 * certifying body.
	 */
	@FXML
	public ComboBox cmbx_idoneita_deri;

	/**
	 * Its text carries the SIAN id as digits, or "0" when there is none, and insert_update parses
	 * it with Integer.parseInt. Its ticked state decides whether the send id and today's date are
	 * kept on save.
	 */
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

	/**
	 * Operation date. resetta sets it to today, and modifica sets it to the stored date. salva
	 * passes it on in ISO form.
	 */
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

	/**
	 * Certification date for the C side. salva requires it, together with protocol and certifier,
	 * when the C product's atto certificato is "2".
	 */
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

	/**
	 * List of saved DR operations. refreshLista fills it, and btnRicercaOperazione can replace it
	 * with search results. The edit, delete and linked-document buttons act on its selected row.
	 */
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

	/**
	 * Tank rows for the S side, backed by lista_table_vascaS_deri. Cell factories and commit
	 * handlers are set up in initialize.
	 */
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
	/**
	 * initialize binds this column to the row's column_residuo property, while
	 * column_capacitaS_deri shows column_capacita. It is hidden, together with the giacenza
	 * column, when GESTIONE_VASCHE is off.
	 */
	@FXML
	TableColumn<ColumnTablePoolSimple, Double> column_capacitavascaS_deri;
	@FXML
	TableColumn<ColumnTablePoolSimple, Double> column_giacenzavascaS_deri;
	@FXML
	TableColumn<ColumnTablePoolSimple, Boolean> column_invioS_deri;
	@FXML
	TableColumn<ColumnTablePoolSimple, Double> column_capacitaS_deri;

	/**
	 * Tank rows for the C side, backed by lista_table_vascaC_deri. The layout matches the S table.
	 */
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

	/**
	 * Lot rows for the S side. Each row's quantity is a package count that insert_update
	 * multiplies by the product's nominal volume.
	 */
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

	/**
	 * Backing lists of the four row tables. salva adds up their quantities, and insert_update
	 * writes one group of statements per entry. resetta clears them in place, so the tables keep
	 * the same list instances.
	 */
	public ObservableList<ColumnTablePoolCompletaImbottigliato> lista_table_lottoS_deri = FXCollections.observableArrayList();
	public ObservableList<ColumnTablePoolCompletaImbottigliato> lista_table_lottoC_deri = FXCollections.observableArrayList();

	public ObservableList<ColumnTablePoolSimple> lista_table_vascaS_deri = FXCollections.observableArrayList();
	public ObservableList<ColumnTablePoolSimple> lista_table_vascaC_deri = FXCollections.observableArrayList();

	/**
	 * Sugar-content choices shared by both combos. tenorezuccheroDERI puts a null first item there
	 * as the blank choice.
	 */
	public ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();
	/**
	 * Static, so every instance of this controller shares it. resetta replaces it with the list
	 * returned by EsoneroDerogaComboBox.
	 */
	public static ObservableList<CodiceDescrizione> lista_esoneroderoga = FXCollections.observableArrayList();
	/**
	 * Static and shared across instances. When it is empty, salva and btnAggiungiDeriS skip
	 * reading the idoneity selection, and the S side's protocol fields stay blank.
	 */
	public static ObservableList<IdoneitaImbSfuso> lista_cmbx_idoneita_deri = FXCollections.observableArrayList();

	/**
	 * Replaced wholesale by refreshLista, so any reference kept elsewhere goes stale after each
	 * refresh.
	 */
	public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();

	/**
	 * Root pane of this view. The tab-opening handlers cast its parent's parent to TabPane, so the
	 * view must sit as a tab's content inside a TabPane.
	 */
	@FXML
	private AnchorPane anchormaster;

	// INIZIO APERTURA WINDOW PER LA GESTIONE DEI PRODOTTI
	@SuppressWarnings("restriction")
	@FXML
	void btnActionModificaProdotto2(ActionEvent event) throws IOException, URISyntaxException {
		// Opens the product registry for the C product code. Nothing happens while the field is
		// empty.
		String prodotto = editText_prodottoC_deri.getText();
		if(!prodotto.equals("")){
		Tab tab = null;
		// Looks for an already open registry tab under chiave plus the view name, so repeated
		// clicks reuse one tab per context.
		tab = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
		// se non trova la tab
		if (tab == null) {
				FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));			
				Parent newContent = loader.load();
				AnagProdottiController anagProdottiController = loader.getController();
				// The registry controller gets the code before the tab is shown.
				anagProdottiController.setProdottoModificaOperazione(prodotto);
				
				tab = new Tab("ANAGRAFICA PRODOTTI");
				tab.setContent(newContent);
				// The new tab is added to the TabPane that holds this view and selected at once.
				TabPane tabPane = (TabPane) anchormaster.getParent().getParent();
				tabPane.getTabs().add(tab);
				tabPane.getSelectionModel().select(tab);

				// Registering the tab is what lets the next click take the else branch and reuse
				// it.
				NavigatorICQRFController.openTabs.put(chiave + "AnagProdotti.fxml", tab);
			// Rimuove la refereza alla tab se qeusta viene chiusa
			tab.setOnClosed(new EventHandler<Event>() {
					@Override
					public void handle(Event arg0) {
						// Removing the key when the tab closes makes the next click build a new
						// tab instead of pointing at a closed one.
						NavigatorICQRFController.openTabs.remove(chiave + "AnagProdotti.fxml");
					}
				});
			} 
		else {
				// An open tab gets freshly loaded content, so its new controller receives the
				// current product code. Selecting the tab brings it to the front.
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
		// Same as the C-side handler above, but passes the S product code to the registry tab.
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
	 * Set by modifica once an operation is loaded and cleared by resetta and after a successful
	 * save. While true, the four quantity checks store values without limits, and insert_update
	 * deletes the old operation row first.
	 */
	public boolean flag_modifica = false;
	/**
	 * Read from the parameters in initialize. When true, the quantity checks enforce stock limits
	 * and the extra tank columns stay visible.
	 */
	boolean GESTIONE_VASCHE = false;
	/**
	 * When true, kilograms derived from an entry in litres are passed through RoundUpCeiling
	 * before being stored.
	 */
	boolean KG_ROUNDUP = false;
	
	/**
	 * Commit handler for a kilogram cell of a ColumnTablePoolCompleta row on the unload side. It
	 * converts the entry to the other unit with the product's density, checks the litre value
	 * against the row's giacenza under the conditions below, and stores both units.
	 */
	public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> editCell) throws JSONException {
		ColumnTablePoolCompleta colonna = editCell.getRowValue();
		double giacenza = colonna.getColumn_giacenza();
		String nomeColonna = editCell.getTableColumn().getText();
		int id_vaso = colonna.getColumn_id();
		// Group tanks are exempt from the stock check further down.
		boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
		String prodotto = colonna.getColumn_prodotto();
		
		String sian = "";
		String categoria = "";
		String um = "";
		String error = "";
		double massa = 0;
		
		// With an empty product code the unit stays empty and massa stays 0, so the value is
		// copied unchanged into the other unit.
		if (!prodotto.equals("")) {

			sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
			categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
			um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
			massa = 0;
			// A reply containing "#ERR" leaves massa at 0. With several records, the last record's
			// sian_massa_volumica wins.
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
		
		// The column header text, not a column reference, picks the direction: a header containing
		// "kg" in any case means the entry is in kilograms. For example, 1000 kg with massa 1.25
		// gives 800 L.
		if(nomeColonna.toLowerCase().contains("kg")) {
			qtaKg = editCell.getNewValue();
			if (um.toLowerCase().equals("kg") && massa>0) {
				// Conversion happens only for a kg product with a density above 0 and below 99.
				// Any other density copies the value unchanged.
				if(massa<99) qtaL = FXMLDocumentController.util.MyMathRound((qtaKg / massa),3);
				else qtaL = qtaKg;
			}
			else qtaL = qtaKg;
			
		}
		else {
			qtaL = editCell.getNewValue();
			if (um.toLowerCase().equals("kg") && massa>0) {
				if(massa<99) qtaKg = FXMLDocumentController.util.MyMathRound((qtaL * massa),3);
				else qtaKg = qtaL;
			}
			else qtaKg = qtaL;
		}
		
		// Limits apply only to a new operation with tank management on, a tank that is not a group
		// tank, and a product measured in litres or in kg with a known density. Every other
		// combination stores the entry directly.
		if(!flag_modifica) {
			if(GESTIONE_VASCHE) {
				if(!flg_gruppoVaso) {
					if ((um.toLowerCase().equals("kg") && massa>0 )|| um.toLowerCase().equals("l")) {
						double stock = giacenza;
						// Litres are compared whichever unit was typed, and equality is accepted.
						// With giacenza 500 and massa 1.25, an entry of 600 kg is 480 L and
						// passes, while 600 typed as litres is refused.
						if (qtaL <= stock) {
							editCell.getTableView().getItems().get(
									editCell.getTablePosition().getRow()).setColumn_qtaKg((double) editCell.getNewValue());
						} else {
							error = "La Qta inserita non può essere superiore alla Giacenza.";
							FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
							// Returning here leaves the row as it was and skips the unit sync
							// below.
							return;
						}
					}
					else {
						editCell.getTableView().getItems().get(
								editCell.getTablePosition().getRow()).setColumn_qtaKg((double) editCell.getNewValue());
					}
				}
				else {
					editCell.getTableView().getItems().get(
							editCell.getTablePosition().getRow()).setColumn_qtaKg((double) editCell.getNewValue());
				}
			}
			else {
				editCell.getTableView().getItems().get(
						editCell.getTablePosition().getRow()).setColumn_qtaKg((double) editCell.getNewValue());
			}
		}
		else {
			editCell.getTableView().getItems().get(
					editCell.getTablePosition().getRow()).setColumn_qtaKg((double) editCell.getNewValue());
		}

		// Writes the converted figure into the other unit's property. When the entry was in litres
		// and KG_ROUNDUP is on, the kilograms are rounded up first.
		if(nomeColonna.toLowerCase().contains("kg")) {
			colonna.setColumn_qtaL(qtaL);
		}
		else {
			if(KG_ROUNDUP) {qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);}
			colonna.setColumn_qtaKg(qtaKg);
		}

	}

    
    int idRowSelected = 0;
    
    /**
     * Litre-column variant of the unload check. The flow and the limit against giacenza are the
     * same, but the entry is stored as column_qtaL.
     */
    public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        
        ColumnTablePoolCompleta d = t.getRowValue();

        double giacenza = d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();

        int id_vaso = d.getColumn_id();
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
        
        String sian = "";
        String categoria="";
        String um="";
        
        String prodotto = d.getColumn_prodotto();
        
        String error = "";
        
        double massa = 0.00;
        
        // Density and unit come from the same three lookups as in the kg handler, and with an
        // empty product code both stay empty or 0.
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            
            massa = 0.00;
            
            if (!sian.contains("#ERR")) {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
            
        }
        
        double qtaKg = 0;
        double qtaL = 0;
        
        // With massa 1.25, an entry of 800 L in a litre column gives 1000 kg, and 1000 kg in a kg
        // column gives 800 L.
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = (double) t.getNewValue();
            
            if (um.toLowerCase().equals("kg") && massa>0) {
                if(massa<99) qtaL = FXMLDocumentController.util.MyMathRound(qtaKg/massa,3);
                else qtaL = qtaKg;
            } else qtaL = qtaKg;
        } else {  
            qtaL = (double) t.getNewValue();
            
            if (um.toLowerCase().equals("kg") && massa>0) {
                if(massa<99) qtaKg = FXMLDocumentController.util.MyMathRound(qtaL*massa,3);
                else qtaKg = qtaL;
            } else qtaKg = qtaL;
        }
 
        if(!flag_modifica) {
            if(GESTIONE_VASCHE) {
                if(!flg_gruppoVaso) {
                    if (um.toLowerCase().equals("kg") && massa>0 || um.toLowerCase().equals("l")) { //se il prodotto è KG allora qtaInsCarico è in KG
                        double fr = giacenza;

                        // Equal to the stock passes. One litre more is refused with a toast, and
                        // the row keeps its previous value.
                        if(qtaL <= fr) {
                            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
                        } else {
                            error="La Qta inserita non pu\u00f2 essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                            return;
                        }
                    } else { //se il prodotto non ha ANAG-SIAN o non è in KG o ha una massa 0 allora è in L
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
                    }
                } else {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
                }
           } else {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
           }
        } else { //se è una modifica devo per forza mettere il ==
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
        }
 
        // Only the unit that was not typed is overwritten, so the typed figure keeps its exact
        // value.
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        }
        else  {
            if(KG_ROUNDUP) qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            d.setColumn_qtaKg(qtaKg);
        }

    }
    
    /**
     * Litre handler for the load side. Unlike the unload checks, the limit is the row's residuo
     * scaled by 100, and group tanks get no exemption.
     */
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        
        ColumnTablePoolCompleta d = t.getRowValue();

        double giacenza = d.getColumn_giacenza();
        
        String nomeColonna = t.getTableColumn().getText();
        
        // residuo feeds the limit below; giacenza plays no part in the load checks.
        double residuo = d.getColumn_residuo();
        
        String sian = "";
        String categoria="";
        String um="";
        
        String prodotto = d.getColumn_prodotto();
        
        String error = "";
        
        double massa = 0.00;
        
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            
            massa = 0.00;
            
            if (!sian.contains("#ERR")) {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
            
        }
        
        double qtaKg = 0;
        double qtaL = 0;
        
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = (double) t.getNewValue();
            
            if (um.toLowerCase().equals("kg") && massa>0) {
                if(massa<99) qtaL = FXMLDocumentController.util.MyMathRound(qtaKg/massa,3);
                else qtaL = qtaKg;
            } else qtaL = qtaKg;
        } else {  
            qtaL = (double) t.getNewValue();
            
            if (um.toLowerCase().equals("kg") && massa>0) {
                if(massa<99) qtaKg = FXMLDocumentController.util.MyMathRound(qtaL*massa,3);
                else qtaKg = qtaL;
            } else qtaKg = qtaL;
        }
 
        if(!flag_modifica) {
            if(GESTIONE_VASCHE) {
                
                //ASSEGNO IL VALORE
                if (um.toLowerCase().equals("kg") && massa>0 || um.toLowerCase().equals("l")) {//se il prodotto è KG allora qtaInsCarico è in KG
                    // The limit is residuo times 100, passed through MyMathRound with 3. For
                    // example, residuo 12.5 gives 1250, so 1250 L is accepted and 1300 L is
                    // refused.
                    double fr = FXMLDocumentController.util.MyMathRound(residuo*100,3); //aggiungere %
                
                    if(qtaL <= fr) {
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
                    } else {
                        error="La Qta inserita non pu\u00f2 essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                        return;
                    }
                } else { //se il prodotto non ha ANAG-SIAN o non è in KG o ha una massa 0 allora è in L
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
                }
           } else {
                // Without tank management there is no limit and the entry is stored directly.
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
           }
        } else { //se è una modifica devo per forza mettere il ==
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
        }
 
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        }
        else  {
            if(KG_ROUNDUP) qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            d.setColumn_qtaKg(qtaKg);
        }

    }
    
    /**
     * Kilogram variant of the load check. It uses the same residuo-based limit and stores the
     * entry as column_qtaKg before syncing litres.
     */
    public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        
        ColumnTablePoolCompleta d = t.getRowValue();

        double giacenza = d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        double residuo = d.getColumn_residuo();
         
        String sian = "";
        String categoria="";
        String um="";
        
        String prodotto = d.getColumn_prodotto();
        
        String error = "";
        
        double massa = 0.00;
        
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            
            massa = 0.00;
            
            if (!sian.contains("#ERR")) {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
            
        }
        
        double qtaKg = 0;
        double qtaL = 0;
        
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = (double) t.getNewValue();
            
            if (um.toLowerCase().equals("kg") && massa>0) {
                if(massa<99) qtaL = FXMLDocumentController.util.MyMathRound(qtaKg/massa,3);
                else qtaL = qtaKg;
            } else qtaL = qtaKg;
        } else {  
            qtaL = (double) t.getNewValue();
            
            if (um.toLowerCase().equals("kg") && massa>0) {
                if(massa<99) qtaKg = FXMLDocumentController.util.MyMathRound(qtaL*massa,3);
                else qtaKg = qtaL;
            } else qtaKg = qtaL;
        }
 
        if(!flag_modifica) {
            if(GESTIONE_VASCHE) {
                
                if (um.toLowerCase().equals("kg") && massa>0 || um.toLowerCase().equals("l")) { //se il prodotto è KG allora qtaInsCarico è in KG
                    
                    // The entry is converted to litres before this comparison. With massa 1.25 and
                    // residuo 10, the limit is 1000 L, so 1250 kg (1000 L) passes and 1300 kg
                    // (1040 L) is refused.
                    double fr = FXMLDocumentController.util.MyMathRound(residuo*100,3);
                    
                    if(qtaL <= fr) {
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());
                    } else {
                        error="La Qta inserita non pu\u00f2 essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                        return;
                    }
                } else { //se il prodotto non ha ANAG-SIAN o non è KG o la massa è 0 allora è in L
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());
                }
           } else {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());
           }
        } else { //se è una modifica devo per forza mettere il ==
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());
        }
        
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        }
        else  {
            if(KG_ROUNDUP) qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            d.setColumn_qtaKg(qtaKg);
        }

    }

	 //elimina l'operazione selezionata
    @FXML
    void btnEliminaMovimento(ActionEvent event) {

        // Works only with a selected operation. elimina asks for the password and deletes; the
        // form is then cleared, both product fields unlocked and the list reloaded. Any exception
        // is caught here and ignored.
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        
        if (oper!=null) {
            try {
               int id_delete = oper.getColumn_id();
                elimina(id_delete);

                editText_prodottoC_deri.setEditable(true);
                editText_prodottoS_deri.setEditable(true);

                ClearCampiDeclassamentoRiclassamento();
                resetta();

                refreshLista();
            } catch (Exception e) {}
        }
    }

    //APRO IL MANUALE 
    @FXML
    private void btnInfoAction(ActionEvent event) {
        // Opens the PDF manual on a separate thread, so the Desktop call does not hold the JavaFX
        // thread while the system viewer starts.
        new Thread(() -> {
        try {
           
            if (Desktop.isDesktopSupported()) {
                String br = FXMLDocumentController.util.getPathSO();
                
                String workingDir = System.getProperty("user.dir");
                // The path is the working directory, then doc, then manuale_cert.pdf, joined with
                // the separator that getPathSO returns.
                String pathToSave = workingDir+br+"doc"+br+"manuale_cert.pdf";
                
                File myFile = new File(pathToSave);
                Desktop.getDesktop().open(myFile);
            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
        }).start();
    }
    
    //nuova operazione
    @FXML
    void btnNuovaOperazione(ActionEvent event) {
        // Starts a blank operation: it unlocks both product fields, clears and resets the form
        // (which also ends any edit mode), and reloads the list.
        try {

            editText_prodottoC_deri.setEditable(true);
            editText_prodottoS_deri.setEditable(true);

            ClearCampiDeclassamentoRiclassamento();
            resetta();

            refreshLista();
        } catch (Exception e) {}
    }

    //ricerca operazione
    @FXML
    void btnRicercaOperazione(ActionEvent event) {
        // Opens the operation search as a modal dialog and either shows the chosen operations in
        // the table or reloads the full list.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));

            //DICHIARO UNO STAGE PER APRIRE LA FINESTRA DI DIALOGO
            Stage stage = new Stage();
            stage.setMaximized(false);

            stage.setTitle("Ricerca");
            // The FXML root must be a Pane for this cast to hold.
            Scene scene = new Scene((Pane) loader.load());
 
            // checkLayout returns a list whose element 1 names the layout. "Layout Chiaro" adds
            // the light sheet and "Layout Scuro" the dark one, any other non-default name adds
            // none, and "Layout Default" gets the default sheet.
            List<String> check = FXMLDocumentController.util.checkLayout();
            String layout = check.get(1).trim();
            
            if((!layout.equals("Layout Default")) && (!check.equals(""))) { //se c'è il file
                
                if(layout.equals("Layout Chiaro")) scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
                else if(layout.equals("Layout Scuro")) scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
                
            } else { //altrimenti il layout è quello standard
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
            }
            
            stage.setScene(scene);
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/search.png")));

            RicercaStampaOperazioneController controller = loader.getController();
            // The search controller is told which kind of operation to look for before the dialog
            // opens.
            controller.setOperazione("TA");
            
            //VINCOLO A DIALOG
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            // showAndWait blocks until the dialog closes, so getResult below reads the user's
            // final choice.
            stage.showAndWait();

            //SE L'UTENTE HA SCELTO LA RIGA DELLA TABELLA ALLORA CARICO I DATI NEI SUOI RISPETTIVI CAMPI
            String resultJSON = controller.getResult();
                
            // An empty result means nothing was chosen, so the complete list is loaded again.
            if(resultJSON.equals("")) {
                refreshLista();
            } else {
                    
                String r="";
                // A reply starting with "#ERR:" is an error message, shown below.
                if (!resultJSON.startsWith("#ERR:")) {
                    // The table then shows only the returned records, each with its date turned
                    // from year-month-day into day-month-year order.
                    lista_operazioni.clear();

                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);

                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                           
                            JSONObject rec = arrayJson.getJSONObject(i);

                            String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));

                            lista_operazioni.add(new ColumnTableOperazioniCantina(false,rec.getInt("id"),currentDate,
                                    rec.getString("cod_oper"),rec.getDouble("qta"),rec.getString("cod_tipo_vino"),rec.getInt("progressivo")));

                        } catch (JSONException | ParseException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            // A bad record stops here. Rows added so far stay in the list, and the
                            // form is not cleared.
                            return;
                        }

                    }
                    
                    table_operazioni.setItems(lista_operazioni);
                  
                } else { //E' STATO RISCONTRATO UN ERRORE
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));
                }
            }
            // After any choice the edit fields are emptied and edit mode ends, so no stale
            // operation stays loaded.
            ClearCampiDeclassamentoRiclassamento();
            resetta();

        } catch (IOException | JSONException ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    
    @FXML
    void btnSalvaMovimento(ActionEvent event) {
        // Any exception from salva, including its checked ones, is only logged here and not shown
        // to the user.
        try {
            salva();
        } catch (Exception ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    void modificaMovimentazione(ActionEvent event) {
        
        // Loads the selected operation for editing. Product fields are locked because the product
        // codes of a saved operation are not changed through the search listeners.
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        
        if (oper!=null) {
            try {
                editText_prodottoS_deri .setEditable(false);
                editText_prodottoC_deri .setEditable(false);

                ClearCampiDeclassamentoRiclassamento();
                resetta();
                refreshLista();

                // Must come after resetta, which sets idRowSelected to -1.
                idRowSelected = oper.getColumn_id();
                
                modifica(idRowSelected);
            } catch (Exception ex) {
                Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
       ///////////// FUNZIONALITA DOCUMENTI MEXAL///////////////////
    
    @FXML
    void btnCheckMexalDoc(ActionEvent event) {
        try {
            // Shows, in an information alert, the external documents linked to the selected
            // operation, read from c_movimenti_mx.
            ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
            
            if (oper!=null) {
                List<String> strSQL = new ArrayList<>();
                List<String> tipoSQL = new ArrayList<>();
                List<Boolean> lastID = new ArrayList<>();
                
                                
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();

                lastID.add(false);

                // The id comes from the table row, which holds an int, so the query text is built
                // from a number.
                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper=" +oper.getColumn_id());
                tipoSQL.add("select");

                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID, null);

                // The request is sent to the server at GLOBAL_IP and GLOBAL_PORT. A reply
                // containing "#ERR:" is shown as an error, and anything else is parsed as a JSON
                // array.
                String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

                //SE NON C'E' ERRORE MOSTRO I DOCUMENTI COLLEGATI
                if (!data_select.contains("#ERR:")) {
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                   
                    List<String> stringa = new ArrayList<>();
                    
                    for (int i = 0; i < arrayJson.length(); i++) {
                    
                        JSONObject rec = arrayJson.getJSONObject(i);
        
                        // Each document becomes one line of sigla, series/number and a
                        // day-month-year date.
                        stringa.add(rec.getString("mx_doc_sigla")+" "+rec.getInt("mx_doc_ser")+"/"+rec.getInt("mx_doc_num")+" "+
                                FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data"))+"\n");
                    }
                    
                    // The list's brackets and commas are removed from its toString output, leaving
                    // one document per line.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.INFORMATION, "INFORMAZIONE", "Documenti collegati su Mexal", stringa.toString().replace("[", "").replace("]", "").replace(",", "").trim());

                } else { //ERRORE
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                }

            }
        } catch (JSONException | ParseException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }
    }


    @FXML
    private void btnAggiungiDeriS(ActionEvent event) throws IOException {
        try{
            // Adds one S-side row: a tank when the product is bulk, otherwise a bottled lot. The
            // choice of table and dialog comes from the product registry.
            String codiceScaricoProdotto = editText_prodottoS_deri.getText();
            double massa = 0;
            if (codiceScaricoProdotto.equals("")) {                
                return;
            }

            String sian_cod_stato_fisico = "";
            String atto_cert = "";
            
            List<String> tipoSQL = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<String[]> listaGRP = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
            String str = "";
            String data_select = "";
            lastID.add(false);
            tipoSQL.add("select");
            // Reads the product's registry row in the current context to get its physical state,
            // atto certificato and density.
            strSQL.add("SELECT  * FROM gen_tipo_vino_ana WHERE codice='" + codiceScaricoProdotto + "' "
                + "AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ
                + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
            str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
            if (data_select.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            } else {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                // With several records the last one wins. With none, the state stays empty and the
                // product is treated as bulk.
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    sian_cod_stato_fisico = rec.getString("sian_cod_stato_fisico");
                    atto_cert = rec.getString("sian_atto_certificato");
                    massa = rec.getDouble("sian_massa_volumica");
                }
            }
            
            String num_prot_ido="";
            String ente_cert="";
            String data_ido="";
            
            // The selected idoneity narrows the tank search to tanks holding product with the same
            // protocol, certifier and date.
            if (lista_cmbx_idoneita_deri.size() > 0) {
                IdoneitaImbSfuso d = (IdoneitaImbSfuso) cmbx_idoneita_deri.getSelectionModel().getSelectedItem();
                if (d != null) {
                    num_prot_ido = d.getCodice();
                    ente_cert = d.getEntecert();
                    data_ido = d.getDescrizione();
                }
            }
            
            // An empty stato fisico counts as bulk here too, so the tank dialog opens.
            if (sian_cod_stato_fisico.equals("1") || sian_cod_stato_fisico.equals("")) { //1 == articolo di sfuso
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVascaDeri.fxml"));
                Stage stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Vasca");
                stage.setScene(new Scene((Pane) loader.load()));
                SearchVascaDeri controller = loader.<SearchVascaDeri>getController();
                HashMap lis = FXMLDocumentController.util.getParameters();
                // Read again from the parameters, so this local value, not the field, decides the
                // filter.
                boolean GESTIONE_VASCHE = (Boolean) lis.get("GESTIONE_VASCHE");
                if (GESTIONE_VASCHE) {
                    // With tank management, the second filter keeps only tanks with stock above
                    // zero that hold this product with the same idoneity values, grouped by tank
                    // code. Without it, the first filter admits tanks with group flag 0 or 1.
                    controller.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='" + codiceScaricoProdotto + "' AND num_prot_ido='"+ num_prot_ido +"'"
                        + " AND ente_cert='"+ ente_cert +"' AND data_ido='"+ data_ido +"' GROUP BY codice_vaso  ");
                }else{
                   controller.setSearch(" WHERE flg_gruppo=1 OR flg_gruppo=0 GROUP BY codice_vaso ","");    
                }
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);
                stage.showAndWait();
                String codiceS = controller.getCodice();
                String descr = controller.getDescrizione();
                Double residuo  = controller.getResiduo();
                Double capacita  = controller.getCapacita();
                Double giacenza  = controller.getGiacenza();
                int ce = 0;
                // An empty code means the dialog was closed without a choice.
                if (codiceS.equals("")) {
                    return;
                }
                // ce counts rows already using this tank code, so one tank cannot appear twice on
                // this side.
                for (int i = 0; i < lista_table_vascaS_deri.size(); i++) {
                    if ((lista_table_vascaS_deri.get(i).getColumn_codiceVasca()).equals(codiceS)) {
                        ce++;
                    }
                }
                int id = controller.getID();
                double qta_carico = 0;
                double qta_scarico = 0;
                double qta_kg=0;
                if (ce == 0) {
                    // The row starts with the tank's whole stock as its litres. Kilograms are
                    // giacenza times massa when massa is above 0 and below 99, otherwise equal to
                    // giacenza. For example, giacenza 400 with massa 1.25 gives 500 kg.
                    if(massa>0 && massa < 99){
                        qta_kg= massa*giacenza;
                    }else{
                        qta_kg= giacenza;
                    }
                    // The send flag starts unticked, and the column_giacenza and column_qtaL
                    // arguments both receive giacenza.
                    lista_table_vascaS_deri.add(new ColumnTablePoolSimple(id,codiceS,descr,giacenza,residuo,giacenza,qta_kg,false,capacita));
                    table_vascaS_deri.setItems(lista_table_vascaS_deri);
                } else {
                    FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                }                
            } else {
                // Non-bulk products open the lot dialog instead. Whatever it returns is appended
                // without a duplicate check.
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVascaDeriLotto.fxml"));
                Stage stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Lotto");
                stage.setScene(new Scene((Pane) loader.load()));
                SearchVascaDeriLotto controller = loader.<SearchVascaDeriLotto>getController();
                controller.setSearchLotto(codiceScaricoProdotto);
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);
                stage.showAndWait();
                String codiceMX = controller.getCodice();
                String descrMX = controller.getDescrizione();
                String lotto = controller.getLotto();
                Double qta = controller.getQta();
                int ce = 0;
                int id = controller.getID();
                double qta_carico = 0;
                double qta_scarico = 0;
                // Only product code, description, lot and quantity are filled; serie and the tag
                // range start empty and are edited in the table.
                lista_table_lottoS_deri.add(new ColumnTablePoolCompletaImbottigliato(0,"","",codiceMX,descrMX,"","","","","","","","","",lotto,qta));
                table_lottoS_deri.setItems(lista_table_lottoS_deri);
            }
        }catch (JSONException | IOException | URISyntaxException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }

    }
    
    @FXML
    private void btnAggiungiDeriC(ActionEvent event) throws IOException {
        try {
            // Adds one C-side row. For bulk products the tank search also offers the tanks the S
            // side is emptying completely.
            String codiceScaricoProdotto = editText_prodottoC_deri.getText();
            double massa = 0;
            if (codiceScaricoProdotto.equals("")) {                
                return;
            }
            
            // An S tank whose litres equal its whole stock will be empty after this operation, so
            // its id is collected and offered as a load target.
            List<Integer> id_vasca = new ArrayList<>();
            for(int i=0; i< lista_table_vascaS_deri.size() ;i++){
                double val = lista_table_vascaS_deri.get(i).getColumn_giacenza();
                double val2 = lista_table_vascaS_deri.get(i).getColumn_qtaL();
                if(val==val2){
                    id_vasca.add(lista_table_vascaS_deri.get(i).getColumn_id());
                }
            }

            String sian_cod_stato_fisico = "";
            String atto_cert = "";

            List<String> tipoSQL = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<String[]> listaGRP = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
            String str = "";
            String data_select = "";
            lastID.add(false);
            tipoSQL.add("select");
            strSQL.add("SELECT  * FROM gen_tipo_vino_ana WHERE codice='" + codiceScaricoProdotto + "' "
                + "AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ
                + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
            str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
            if (data_select.contains("#ERR:")) {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            } else {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    sian_cod_stato_fisico = rec.getString("sian_cod_stato_fisico");
                    atto_cert = rec.getString("sian_atto_certificato");
                    massa = rec.getDouble("sian_massa_volumica");
                }
            }
            
            String num_prot_ido="";
            String ente_cert="";
            String data_ido="";
            // Bulk test as on the S side: state "1" or empty opens the tank dialog.
            if (sian_cod_stato_fisico.equals("1") || sian_cod_stato_fisico.equals("")) { //1 == articolo di sfuso
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVascaDeri.fxml"));
                Stage stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Vasca");
                stage.setScene(new Scene((Pane) loader.load()));
                SearchVascaDeri controller = loader.<SearchVascaDeri>getController();                
                HashMap lis = FXMLDocumentController.util.getParameters();
                boolean GESTIONE_VASCHE = (Boolean) lis.get("GESTIONE_VASCHE");
                if (GESTIONE_VASCHE) {
                    // Tanks with zero stock are always offered, plus each collected id. For
                    // example, ids 7 and 9 give " WHERE (giacenza=0)  OR id=7  OR id=9 ".
                    String serc=" WHERE (giacenza=0) ";
                    for(int i=0; i<id_vasca.size() ;i++){
                        serc += " OR id="+ id_vasca.get(i) +" ";
                    }
                    // num_prot_ido, ente_cert and data_ido are still empty strings at this point,
                    // and the second filter compares against them as they are.
                    controller.setSearch(serc, " WHERE residuo>0 AND cod_tipo_vino='" + codiceScaricoProdotto + "' AND num_prot_ido='"+ num_prot_ido +"'"
                            + " AND ente_cert='"+ ente_cert +"' AND data_ido='"+ data_ido +"' GROUP BY codice_vaso ");
                } else{
                   // Without tank management only a GROUP BY clause is passed, so all tanks are
                   // listed.
                   controller.setSearch(" GROUP BY codice_vaso ","");
                }
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);
                stage.showAndWait();
                String codiceS = controller.getCodice();
                String descr = controller.getDescrizione();
                 Double capacita  = controller.getCapacita();
                Double residuo  = controller.getResiduo();
                Double giacenza  = controller.getGiacenza();
                int ce = 0;
                if (codiceS.equals("")) {
                    return;
                }
                // Same duplicate rule as the S side: one row per tank code.
                for (int i = 0; i < lista_table_vascaC_deri.size(); i++) {
                    if ((lista_table_vascaC_deri.get(i).getColumn_codiceVasca()).equals(codiceS)) {
                        ce++;
                    }
                }
                int id = controller.getID();
                double qta_carico = 0;
                double qta_scarico = 0;
                double qta_kg=0;
                if (ce == 0) {
                    // Same kilogram rule as the S side: giacenza times massa for a density above 0
                    // and below 99, otherwise giacenza.
                    if(massa>0 && massa < 99){
                        qta_kg= massa*giacenza;
                    }else{
                        qta_kg= giacenza;
                    }
                    lista_table_vascaC_deri.add(new ColumnTablePoolSimple(id,codiceS,descr,giacenza,residuo,giacenza,qta_kg,false,capacita));
                    table_vascaC_deri.setItems(lista_table_vascaC_deri);
                } else {
                    FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                }                
            } else {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVascaDeriLotto.fxml"));
                Stage stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Vasca");
                stage.setScene(new Scene((Pane) loader.load()));
                SearchVascaDeriLotto controller = loader.<SearchVascaDeriLotto>getController();
                controller.setSearchLotto(codiceScaricoProdotto);
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);
                stage.showAndWait();
                String codiceMX = controller.getCodice();
                String descrMX = controller.getDescrizione();
                String lotto = controller.getLotto();
                Double qta = controller.getQta();
                int ce = 0;
                int id = controller.getID();
                double qta_carico = 0;
                double qta_scarico = 0;
                // Lot choices are appended with empty tag fields, as on the S side.
                lista_table_lottoC_deri.add(new ColumnTablePoolCompletaImbottigliato(0,"","",codiceMX,descrMX,"","","","","","","","","",lotto,qta));
                table_lottoC_deri.setItems(lista_table_lottoC_deri);
            }
        }catch(JSONException ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }catch(IOException ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }catch(Exception ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }  
    }
    
    @FXML
    private void btnEliminaDeriC(ActionEvent event) throws IOException {
        // Removes the selected tank row and the selected lot row. If both tables have a selection,
        // both rows go in one click; -1 means nothing is selected in that table.
        int idriga = table_vascaC_deri.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_table_vascaC_deri.remove(idriga);
            table_vascaC_deri.setItems(lista_table_vascaC_deri);
            table_vascaC_deri.refresh();
        }
        int idrigaLotto = table_lottoC_deri.getSelectionModel().getSelectedIndex();
        if (idrigaLotto != -1){
            lista_table_lottoC_deri.remove(idrigaLotto);
            table_lottoC_deri.setItems(lista_table_lottoC_deri);
        }
    }
    
    @FXML
    private void btnEliminaDeriS(ActionEvent event) throws IOException {
        // S-side twin of btnEliminaDeriC.
        int idriga = table_vascaS_deri.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_table_vascaS_deri.remove(idriga);
            table_vascaS_deri.setItems(lista_table_vascaS_deri);
            table_vascaS_deri.refresh();
        }
        int idrigaLotto = table_lottoS_deri.getSelectionModel().getSelectedIndex();
        if (idrigaLotto != -1){
            lista_table_lottoS_deri.remove(idrigaLotto);
            table_lottoS_deri.setItems(lista_table_lottoS_deri);
            table_lottoS_deri.refresh();
        }
    }

    @FXML
    private void btnCreaDeriC(ActionEvent event) throws IOException {
       
        
    }

    @FXML
    private void btnCreaProdottoDeri(ActionEvent event) throws IOException {
       
    }

    /**
     * Hides the SIAN checkbox and resets its text to "0", clears the form, hides both row boxes
     * and reloads the sugar list.
     */
    private void ClearCampiDeclassamentoRiclassamento() throws JSONException{
        check_idSian_deri.setVisible(false);
        label_Sian_deri.setVisible(false);
        // The text must stay numeric, because insert_update parses it with Integer.parseInt.
        check_idSian_deri.setText("0");
        check_idSian_deri.setSelected(false);
        
        resetta();
        
        invisibleVBoxDeri();
        tenorezuccheroDERI();
    }
    
    /**
     * Reloads sugar-content codes from sian_t_tenore_zuccheri into the list both sugar combos
     * share.
     */
    public void tenorezuccheroDERI() throws JSONException {
        lista_tenorezucchero.clear();
        // The null first item is the blank choice, and it is what selectFirst picks in modifica
        // when no code is stored.
        lista_tenorezucchero.add(null);
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<String[]> listaGRP = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";
        lastID.add(false);
        tipoSQL.add("select");
        strSQL.add("SELECT CODICE,DESCRIZIONE FROM sian_t_tenore_zuccheri ");
        str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        // A reply without "#ERR:" is treated as a JSON array of records with codice and
        // descrizione.
        if (!data_select.contains("#ERR:")) { //è un array
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_tenorezucchero.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
                } catch (JSONException ex) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    // A bad record stops here before setItems, so the combos keep their previous
                    // list object.
                    return;
                }
            }
            cmbx_tenorezuccheroC_deri.setItems(lista_tenorezucchero);
            cmbx_tenorezuccheroS_deri.setItems(lista_tenorezucchero);
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }
    
    /**
     * Hides both row boxes of each side. setManaged(false) also takes them out of layout, so they
     * use no space until a product choice or modifica shows one.
     */
    public void invisibleVBoxDeri(){        
        v_boxlottiS_deri.setVisible(false);
        v_boxvascaS_deri.setVisible(false);
        v_boxlottiS_deri.setManaged(false);
        v_boxvascaS_deri.setManaged(false);
        
        v_boxlottiC_deri.setVisible(false);
        v_boxvascaC_deri.setVisible(false);        
        v_boxlottiC_deri.setManaged(false);
        v_boxvascaC_deri.setManaged(false);
    }

    /**
     * Read in initialize. refreshLista passes its negative value as the second argument of
     * refreshListaOperazioni.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;


    /**
     * Initializes the controller class.
     */
    public void initialize(URL url, ResourceBundle rb) {
        // Wires the whole view: it reads parameters, resets the form, loads the list, and binds
        // every column and both product search listeners.
        try {
            // The casts below need these keys present with Boolean and Integer values.
            HashMap lis = FXMLDocumentController.util.getParameters();
            GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
            KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");

            WBS_SHOW_LISTE_OPERAZIONI = (Integer) lis.get("WBS_SHOW_LISTE_OPERAZIONI");

            // Without tank management the residuo and giacenza columns of both tank tables are
            // hidden.
            if (!GESTIONE_VASCHE) {

                column_capacitavascaC_deri.setVisible(false);
                column_capacitavascaS_deri.setVisible(false);
                column_giacenzavascaC_deri.setVisible(false);
                column_giacenzavascaS_deri.setVisible(false);
            }

            // resetta runs first so the combos and row lists are in their blank state before the
            // list loads.
            resetta();

            editText_prodottoS_deri.setEditable(true);
            editText_prodottoC_deri.setEditable(true);

            invisibleVBoxDeri();

            refreshLista();

            // Each property name must match a getter on ColumnTableOperazioniCantina, otherwise
            // the column shows blank cells.
            checked.setCellValueFactory(
                    new PropertyValueFactory<>("checked")
            );
            column_id.setCellValueFactory(
                    new PropertyValueFactory<>("column_id")
            );
            column_data.setCellValueFactory(
                    new PropertyValueFactory<>("column_data")
            );
            column_operazione.setCellValueFactory(
                    new PropertyValueFactory<>("column_operazione")
            );
            column_codicetipovino.setCellValueFactory(
                    new PropertyValueFactory<>("column_codicetipovino")
            );
            column_qta.setCellValueFactory(
                    new PropertyValueFactory<>("column_qta")
            );
            column_progressivo.setCellValueFactory(
                    new PropertyValueFactory<>("column_progressivo")
            );

            // The checked column uses this project's CheckBoxTableCell, the class imported from
            // vin.Class.
            checked.setCellFactory(
                    new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
                @Override
                public TableCell<ColumnTableOperazioniCantina, Boolean> call(
                        TableColumn<ColumnTableOperazioniCantina, Boolean> column) {
                    return new CheckBoxTableCell<>();
                }
            });

            // Editors for the C lot table's tag "a" and "da" columns get this controller, while
            // the serie editor is built with null.
            Callback<TableColumn<ColumnTablePoolCompletaImbottigliato, String>, TableCell<ColumnTablePoolCompletaImbottigliato, String>> cellfacddetetica
                    = (TableColumn<ColumnTablePoolCompletaImbottigliato, String> p) -> new EditingCellIntegerADERIC(this);

            Callback<TableColumn<ColumnTablePoolCompletaImbottigliato, String>, TableCell<ColumnTablePoolCompletaImbottigliato, String>> celldfacdetedtica
                    = (TableColumn<ColumnTablePoolCompletaImbottigliato, String> p) -> new EditingCellIntegerDADERIC(this);

            Callback<TableColumn<ColumnTablePoolCompletaImbottigliato, String>, TableCell<ColumnTablePoolCompletaImbottigliato, String>> cellFacddtoryetic
                    = (TableColumn<ColumnTablePoolCompletaImbottigliato, String> p) -> new EditingCellStringFascette(null);

            Callback<TableColumn<ColumnTablePoolSimple, Boolean>, TableCell<ColumnTablePoolSimple, Boolean>> cellFactorcydddgiacenza
                    = (TableColumn<ColumnTablePoolSimple, Boolean> p) -> new EditingCellBoolean();

            // Both S quantity columns use EditingCellDoubleSDERI, which receives this controller.
            // Each factory creates a new cell per call.
            Callback<TableColumn<ColumnTablePoolSimple, Double>, TableCell<ColumnTablePoolSimple, Double>> cellfacetderi
                    = (TableColumn<ColumnTablePoolSimple, Double> p) -> new EditingCellDoubleSDERI(this);

            Callback<TableColumn<ColumnTablePoolSimple, Double>, TableCell<ColumnTablePoolSimple, Double>> cellfacetederi
                    = (TableColumn<ColumnTablePoolSimple, Double> p) -> new EditingCellDoubleSDERI(this);

            // The C quantity columns share this one factory, and each call still makes a separate
            // EditingCellDoubleCDERI bound to this controller.
            Callback<TableColumn<ColumnTablePoolSimple, Double>, TableCell<ColumnTablePoolSimple, Double>> cellface3tderi
                    = (TableColumn<ColumnTablePoolSimple, Double> p) -> new EditingCellDoubleCDERI(this);

            // Editors for the S lot table's tag "a" and "da" columns.
            Callback<TableColumn<ColumnTablePoolCompletaImbottigliato, String>, TableCell<ColumnTablePoolCompletaImbottigliato, String>> cellfacdetetica
                    = (TableColumn<ColumnTablePoolCompletaImbottigliato, String> p) -> new EditingCellIntegerADERI(this);

            Callback<TableColumn<ColumnTablePoolCompletaImbottigliato, String>, TableCell<ColumnTablePoolCompletaImbottigliato, String>> cellfacdetedtica
                    = (TableColumn<ColumnTablePoolCompletaImbottigliato, String> p) -> new EditingCellIntegerDADERI(this);

            Callback<TableColumn<ColumnTablePoolCompletaImbottigliato, String>, TableCell<ColumnTablePoolCompletaImbottigliato, String>> cellFacdtoryetic
                    = (TableColumn<ColumnTablePoolCompletaImbottigliato, String> p) -> new EditingCellStringFascette(null);

            // Lot-code editors, one factory for each lot table.
            Callback<TableColumn<ColumnTablePoolCompletaImbottigliato, String>, TableCell<ColumnTablePoolCompletaImbottigliato, String>> celdlFacdtoryetic
                    = (TableColumn<ColumnTablePoolCompletaImbottigliato, String> p) -> new EditingCellStringLotto();
            Callback<TableColumn<ColumnTablePoolCompletaImbottigliato, String>, TableCell<ColumnTablePoolCompletaImbottigliato, String>> celdlqFacdtoryetic
                    = (TableColumn<ColumnTablePoolCompletaImbottigliato, String> p) -> new EditingCellStringLotto();

            //vasche SOURCE
            column_codicevascaS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_codiceVasca"));
            // Tank row property names shared by both tank tables. They must match the getters of
            // ColumnTablePoolSimple.
            column_descrvascaS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_descrVasca"));
            column_idvascaS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_id"));
            column_giacenzavascaS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_giacenza"));
            column_qtavascaKgS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_qtaKg"));
            column_qtavascaLS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_qtaL"));
            // This column shows residuo, not capacity.
            column_capacitavascaS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_residuo"));
            column_invioS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_invio"));
            column_capacitaS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_capacita"));

            column_invioS_deri.setCellFactory(cellFactorcydddgiacenza);

            // Commit handlers only copy the committed value into the row. The lists that salva
            // reads are updated through them.
            column_invioS_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolSimple, Boolean>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolSimple, Boolean> event) {
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_invio(event.getNewValue());
                        }
                    }
            );

            // Once these handlers run, salva adds up column_qtaL from these rows as the S litres.
            column_qtavascaKgS_deri.setCellFactory(cellfacetderi);

            column_qtavascaKgS_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolSimple, Double>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolSimple, Double> event) {
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaKg(event.getNewValue());
                        }
                    });
            column_qtavascaLS_deri.setCellFactory(cellfacetederi);

            column_qtavascaLS_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolSimple, Double>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolSimple, Double> event) {
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaL(event.getNewValue());
                        }
                    });

            //vasche
            Callback<TableColumn<ColumnTablePoolSimple, Boolean>, TableCell<ColumnTablePoolSimple, Boolean>> cellFactorceydddgiacenza
                    = (TableColumn<ColumnTablePoolSimple, Boolean> p) -> new EditingCellBoolean();

            // The C tank table is bound the same way as the S one, with its own boolean factory
            // for the send flag.
            column_codicevascaC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_codiceVasca"));
            column_descrvascaC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_descrVasca"));
            column_idvascaC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_id"));
            column_giacenzavascaC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_giacenza"));
            column_qtavascaKgC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_qtaKg"));
            column_qtavascaLC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_qtaL"));
            column_capacitavascaC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_residuo"));
            column_invioC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_invio"));
            column_capacitaC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_capacita"));

            // The send flag becomes flg_invio_sian 1 or 0 in insert_update.
            column_invioC_deri.setCellFactory(cellFactorceydddgiacenza);

            column_invioC_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolSimple, Boolean>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolSimple, Boolean> event) {
                    (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_invio(event.getNewValue());
                }
            }
            );

            column_qtavascaKgC_deri.setCellFactory(cellface3tderi);

            column_qtavascaKgC_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolSimple, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolSimple, Double> event) {
                    (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaKg(event.getNewValue());
                }
            });
            // The kg and litre columns of the C table use the same editing cell class.
            column_qtavascaLC_deri.setCellFactory(cellface3tderi);
            column_qtavascaLC_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolSimple, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolSimple, Double> event) {
                    (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qtaL(event.getNewValue());
                }
            });

            //IMBOTT SOURCE
            column_codicemxS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_prodottomexal")
            );
            // Lot row properties; column_qta holds the package count.
            column_descrizionelottoS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_prodottodescrmexal")
            );
            column_codicelottoS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_lotto")
            );

            column_serieS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_serie")
            );
            column_aS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_a")
            );
            column_daS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_da")
            );
            column_totaleS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_tot")
            );
            column_qtalottoS_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_qta")
            );

            Callback<TableColumn<ColumnTablePoolCompletaImbottigliato, Double>, TableCell<ColumnTablePoolCompletaImbottigliato, Double>> cellFactorylotto
                    = (TableColumn<ColumnTablePoolCompletaImbottigliato, Double> p) -> new EditingCellLottoSDeri();

            // Lot quantity edits use EditingCellLottoSDeri on the S side and EditingCellLottoCDeri
            // on the C side.
            column_qtalottoS_deri.setCellFactory(cellFactorylotto);

            column_qtalottoS_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, Double>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, Double> event) {
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qta(event.getNewValue());
                        }
                    });
            // Tag range "a" and "da" values are kept as strings. insert_update turns an empty one
            // into "0".
            column_aS_deri.setCellFactory(cellfacdetetica);

            column_aS_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String> event) {
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_a(event.getNewValue());
                        }
                    });

            column_daS_deri.setCellFactory(cellfacdetedtica);

            column_daS_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String> event) {
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_da(event.getNewValue());
                        }
                    });
            // A non-empty serie is what makes insert_update write a tag row for the lot.
            column_serieS_deri.setCellFactory(cellFacdtoryetic);

            column_serieS_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String> event) {
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_serie(event.getNewValue());
                        }
                    });
            column_codicelottoS_deri.setCellFactory(celdlFacdtoryetic);

            column_codicelottoS_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String> event) {
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_lotto(event.getNewValue());
                        }
                    });

            //IMBOTT
            column_codicemxC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_prodottomexal")
            );
            // C lot table, bound with the same property names as the S one.
            column_descrizionelottoC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_prodottodescrmexal")
            );
            column_codicelottoC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_lotto")
            );

            column_serieC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_serie")
            );
            column_aC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_a")
            );
            column_daC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_da")
            );
            column_totaleC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_tot")
            );
            column_qtalottoC_deri.setCellValueFactory(
                    new PropertyValueFactory<>("column_qta")
            );
            Callback<TableColumn<ColumnTablePoolCompletaImbottigliato, Double>, TableCell<ColumnTablePoolCompletaImbottigliato, Double>> cellFactorylsotto
                    = (TableColumn<ColumnTablePoolCompletaImbottigliato, Double> p) -> new EditingCellLottoCDeri();
            // The committed package count goes straight into the row, and insert_update multiplies
            // it by capacitaC.
            column_qtalottoC_deri.setCellFactory(cellFactorylsotto);

            column_qtalottoC_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, Double>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, Double> event) {
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_qta(event.getNewValue());
                        }
                    });

            column_aC_deri.setCellFactory(cellfacddetetica);

            column_aC_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String> event) {
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_a(event.getNewValue());
                        }
                    });

            column_daC_deri.setCellFactory(celldfacdetedtica);

            column_daC_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String> event) {
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_da(event.getNewValue());
                        }
                    });
            column_serieC_deri.setCellFactory(cellFacddtoryetic);

            column_serieC_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String> event) {
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_serie(event.getNewValue());
                        }
                    });

            column_codicelottoC_deri.setCellFactory(celdlqFacdtoryetic);

            column_codicelottoC_deri.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompletaImbottigliato, String> event) {
                            (event.getTableView().getItems().get(event.getTablePosition().getRow())).setColumn_lotto(event.getNewValue());
                        }
                    });

            // Notes are capped at 250 characters by the shared Utility.
            Utility util = FXMLDocumentController.util;
            util.addTextLimiter(txtArea_note_deri, 250);

            // Fires on every text change of the S product field, but the search opens only when
            // the text becomes exactly one character. Typing the first letter opens it, and the
            // later setText of a longer code does not reopen it.
            editText_prodottoS_deri.textProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    try {
                        if (!newValue.equals("")) {
                            // An empty value, as after a cancelled search, does nothing.
                            if (newValue.length() == 1) {
                                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
                                Stage stage = new Stage();
                                stage.setMaximized(false);
                                stage.setTitle("Prodotto");
                                stage.setScene(new Scene((Pane) loader.load()));
                                SearchProdottoController controller
                                        = (SearchProdottoController) loader.getController();
                                HashMap lis = FXMLDocumentController.util.getParameters();
                                // Both branches pass the same category ranges; only the third
                                // argument differs, ">0" with tank management and empty without.
                                boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
                                if (GESTIONE_VASCHE) {
                                    controller.setSearch(editText_prodottoS_deri.getText(), " AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=3) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)>=7 AND CAST(sian_cat_prodotto AS UNSIGNED)<=12) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)>=13 AND CAST(sian_cat_prodotto AS UNSIGNED)<=14) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=35) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=37) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=39) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=41) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)>=21 AND CAST(sian_cat_prodotto AS UNSIGNED)<=31)) ", ">0"
                                    );
                                } else {
                                    controller.setSearch(editText_prodottoS_deri.getText(), "  AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=3) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)>=7 AND CAST(sian_cat_prodotto AS UNSIGNED)<=12) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=35) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=37) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=39) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=41) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)>=13 AND CAST(sian_cat_prodotto AS UNSIGNED)<=14) "
                                            + " OR (CAST(sian_cat_prodotto AS UNSIGNED)>=21 AND CAST(sian_cat_prodotto AS UNSIGNED)<=31)) ", ""
                                    );
                                }
                                stage.initModality(Modality.APPLICATION_MODAL);
                                stage.setResizable(false);
                                // The dialog is modal, and the getters below read its final state.
                                stage.showAndWait();
                                String codice = controller.getCodice();
                                String descr = controller.getDesString();
                                String atto_cert = controller.getAttoCert();
                                String stato_fisico = controller.getStatoFisico();
                                controller.getAnno();
                                controller.getCategoriaProd();
                                controller.getCapacita();
                                controller.getID();
                                if (!codice.equals("")) {
                                    // Only state "1" shows the tank box here. Any other value,
                                    // empty included, shows the lot box.
                                    if (stato_fisico.equals("1")) {
                                        v_boxvascaS_deri.setManaged(true);
                                        v_boxlottiS_deri.setVisible(false);
                                        v_boxlottiS_deri.setManaged(false);
                                        v_boxvascaS_deri.setVisible(true);
                                    } else {
                                        v_boxlottiS_deri.setManaged(true);
                                        v_boxvascaS_deri.setManaged(false);
                                        v_boxlottiS_deri.setVisible(true);
                                        v_boxvascaS_deri.setVisible(false);
                                    }
                                  
                                    
                                    // For atto certificato "2", idoneity records are loaded from
                                    // idoneitaAnagGiacenza. Other values leave the combo empty.
                                    if (atto_cert.equals("2")) {
                                        String res = FXMLDocumentController.ricerca.idoneitaAnagGiacenza(codice);
                                        if (!res.contains("#ERR:")) {
                                            // "[]" or a reply containing "[|null|]" leaves the
                                            // list as it was.
                                            if (res.contains("[|null|]") || res.equals("[]")) {
                                            } else {
                                                // The reply is a bracketed, comma-separated list,
                                                // and each element holds three parts joined by "#@":
                                                // protocol, date and certifier. For example,
                                                // "[P1#@D1#@E1, P2#@D2#@E2]" gives two entries.
                                                String[] row = res.replace("[", "").replace("]", "").split(",");
                                                // clear list
                                                lista_cmbx_idoneita_deri.clear();
                                                for (int i = 0; i < row.length; i++) {
                                                    // The -1 limit keeps trailing empty parts, so an
                                                    // element with a blank last field still counts as
                                                    // three parts.
                                                    String[] rowinrow = row[i].split("\\#@", -1);
                                                    if (rowinrow.length > 0) {
                                                        if (rowinrow.length != 3) {
                                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,
                                                                    "ERRORE", "", "Certificazione incompleta : " + row[i]);
                                                            // An incomplete element stops here. The list keeps
                                                            // the entries added so far, and the product field
                                                            // keeps the single typed character.
                                                            return;
                                                        }
                                                        lista_cmbx_idoneita_deri.add(new IdoneitaImbSfuso(rowinrow[0].toString().trim(), rowinrow[1].toString().trim(), rowinrow[2].toString().trim()));
                                                    }
                                                }
                                                cmbx_idoneita_deri.setItems(lista_cmbx_idoneita_deri);
                                                // The first certification is selected by default,
                                                // and salva reads it.
                                                cmbx_idoneita_deri.getSelectionModel().selectFirst();
                                            }
                                        } else {
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res);
                                        }
                                    } else {
                                        // clear list
                                        lista_cmbx_idoneita_deri.clear();
                                        cmbx_idoneita_deri.setItems(lista_cmbx_idoneita_deri);
                                    }
                                    // setText fires this listener again, but the full code is
                                    // longer than one character, so no second dialog opens.
                                    editText_prodottoS_deri.setText(codice);
                                    editText_prodottodescrS_deri.setText(descr);
                                    
                                    // Locking the field keeps further typing from starting a new
                                    // search.
                                    editText_prodottoS_deri.setEditable(false);
                                } else {
                                    // A cancelled search hides both boxes and empties the field.
                                    // The empty value does not reopen the dialog, and the field
                                    // stays editable.
                                    invisibleVBoxDeri();
                                    editText_prodottoS_deri.setText("");
                                    editText_prodottodescrS_deri.setText("");
                                    editText_prodottoS_deri.setEditable(true);
                                }

                                stage.close();
                            }

                        }
                    } catch (Exception ex) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    }

                }

            });

            //editText_prodottoC
            editText_prodottoC_deri.textProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    try {
                        if (!newValue.equals("")) {
                            if (newValue.length() == 1) {
                                // The C search runs only when an S product is already entered.
                                // Otherwise typing here does nothing.
                                String codiceProdottoC = editText_prodottoC_deri.getText().trim();
                                String codiceProdottoS = editText_prodottoS_deri.getText().trim();
                                String data_select;

                                // The box choice for the C side comes from the S product's stato
                                // fisico, read by this query.
                                if (!codiceProdottoS.equals("")) {
                                    List<String> tipoSQL = new ArrayList<>();
                                    List<String> strSQL = new ArrayList<>();
                                    List<Boolean> lastID = new ArrayList<>();

                                    tipoSQL = new ArrayList<>();
                                    strSQL = new ArrayList<>();

                                    lastID = new ArrayList<>();

                                    // escape quotes and backslashes of the code inside the SQL literal
                                    strSQL.add("SELECT * FROM gen_tipo_vino_ana WHERE codice=" + "'"
                                            + codiceProdottoS.replace("\\", "\\\\").replace("'", "''") + "'");

                                    tipoSQL.add("select");
                                    lastID.add(false);

                                    //creo stringa x comunicazione db
                                    String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);

                                    //eseguo richiesta al server
                                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

                                    String stato_fisico = "";
                                    // With an error reply the alert is shown and stato_fisico
                                    // stays empty, so the lot box is chosen below.
                                    if (!data_select.contains("#ERR:")) {
                                        JSONArray arrayJson;
                                        arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                        for (int i = 0; i < arrayJson.length(); i++) {
                                            JSONObject rec = arrayJson.getJSONObject(i);
                                            stato_fisico = rec.getString("sian_cod_stato_fisico");
                                        }

                                    } else {
                                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                                    }

                                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
                                    Stage stage = new Stage();
                                    stage.setMaximized(false);
                                    stage.setTitle("Prodotto");
                                    stage.setScene(new Scene((Pane) loader.load()));
                                    SearchProdottoController controller
                                            = (SearchProdottoController) loader.getController();
                                    HashMap lis = FXMLDocumentController.util.getParameters();
                                    boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
                                    // The C-side category ranges differ from the S side's, and the
                                    // same ranges are used in both branches.
                                    if (GESTIONE_VASCHE) {
                                        controller.setSearch(codiceProdottoC, " AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=3) "
                                                + " OR (CAST(sian_cat_prodotto AS UNSIGNED)>=7 AND CAST(sian_cat_prodotto AS UNSIGNED)<=11) "
                                                + " OR (CAST(sian_cat_prodotto AS UNSIGNED)>=13 AND CAST(sian_cat_prodotto AS UNSIGNED)<=14) "
                                                + "OR (CAST(sian_cat_prodotto AS UNSIGNED)=41) "
                                                + " OR (CAST(sian_cat_prodotto AS UNSIGNED)>=21 AND CAST(sian_cat_prodotto AS UNSIGNED)<=31))   ", "");
                                    } else {
                                        controller.setSearch(codiceProdottoC, " AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=3) "
                                                + " OR (CAST(sian_cat_prodotto AS UNSIGNED)>=7 AND CAST(sian_cat_prodotto AS UNSIGNED)<=11) "
                                                + " OR (CAST(sian_cat_prodotto AS UNSIGNED)=41) "
                                                + " OR (CAST(sian_cat_prodotto AS UNSIGNED)>=13 AND CAST(sian_cat_prodotto AS UNSIGNED)<=14) "
                                                + "OR (CAST(sian_cat_prodotto AS UNSIGNED)>=21 AND CAST(sian_cat_prodotto AS UNSIGNED)<=31))  ", "");
                                    }
                                    stage.initModality(Modality.APPLICATION_MODAL);
                                    stage.setResizable(false);
                                    stage.showAndWait();
                                    String codice = controller.getCodice();
                                    String descr = controller.getDesString();
                                    controller.getAttoCert();
                                    controller.getAnno();
                                    controller.getCategoriaProd();
                                    controller.getCapacita();
                                    controller.getID();
                                    if (!codice.equals("")) {
                                        // State "1" of the S product shows the C tank box; any
                                        // other value shows the C lot box.
                                        if (stato_fisico.equals("1")) {
                                            v_boxvascaC_deri.setManaged(true);
                                            v_boxlottiC_deri.setVisible(false);
                                            v_boxlottiC_deri.setManaged(false);
                                            v_boxvascaC_deri.setVisible(true);
                                        } else {
                                            v_boxlottiC_deri.setManaged(true);
                                            v_boxvascaC_deri.setManaged(false);
                                            v_boxlottiC_deri.setVisible(true);
                                            v_boxvascaC_deri.setVisible(false);
                                        }

                                        // As on the S side, the full code does not reopen the
                                        // dialog, and the field is locked.
                                        editText_prodottoC_deri.setText(codice);
                                        editText_prodottodescrC_deri.setText(descr);
                                        editText_prodottoC_deri.setEditable(false);
                                    } else {

                                        editText_prodottoC_deri.setText("");
                                        editText_prodottodescrC_deri.setText("");
                                        editText_prodottoC_deri.setEditable(true);
                                    }

                                    stage.close();
                                }

                            }
                        }
                    } catch (IOException ex) {
                        // IOException is shown, while JSON and URI errors end the handler with no
                        // message.
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    } catch (JSONException | URISyntaxException ex) {

                    }
                }
            });

        } catch (IOException | URISyntaxException | JSONException ex) {
            Logger.getLogger(TabDERIController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

	/**
	 * Checks the form, creates the external documents for both sides, then calls insert_update.
	 * Any failure before insert_update ends the save, and documents already created in this call
	 * are deleted first.
	 */
	public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {
		// Cleared on every save, so a confirmation from an earlier save never carries over.
		controlIfChangeDate = false;

		List<String> tipoSQL = new ArrayList<String>();
		List<String> strSQL = new ArrayList<String>();
		List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
		List<Boolean> lastID = new ArrayList<Boolean>();
		String str = "";

		String data_select = "";
		String qta_scarico = "";
		String qta_carico = "";

		String stato_fisicoC = "";
		String stato_fisicoS = "";
		double qtaS = 0;
		double qtaC = 0;
		String atto_certS = "";
		String certC = "";
		String certS = "";
		String atto_certC = "";
		String classificaziones = "";
		String classificazionec = "";
		// Collects validation messages, with count as the next free slot. At most eight can be
		// added: three for the S side and five for the C side.
		String[] campi_vuoti = new String[20];
		String capacitaS = "";
		String capacitaC = "";
		int count = 0;
		String ente_certS = "";
		String data_idoS = "";
		String num_protS = "";
		String umS = "";
		String umC = "";
		String cod_mxS = "";
		String cod_mxC = "";
		int[] mx_doc_num_dbp = null;
		String prodottoScarico = editText_prodottoS_deri.getText().trim();
		String prodottoCarico = editText_prodottoC_deri.getText().trim();

		String titoloalcoleffS = editText_titoloalcoleffS_deri.getText().trim();
		String titoloalcoltotS = editText_titoloalcoltotS_deri.getText().trim();
		String perc_igpS = editText_percigpS_deri.getText().trim();
		String perc_igpC = editText_percigpC_deri.getText().trim();
		String titoloalcoleffC = editText_titoloalcoleffC_deri.getText().trim();
		String titoloalcoltotC = editText_titoloalcoltotC_deri.getText().trim();
		String tenorezuccheroS = "";
		String tenorezuccheroC = "";
		String esoneroderoga = "";
		// LocalDate.toString gives ISO year-month-day text, and a missing date becomes an empty
		// string.
		LocalDate evbf = dtp_datadocgiust_deri.getValue();
		String data_doc_giust = "";
		if (evbf != null) {
			data_doc_giust = evbf.toString();
		}
		String doc_num_giust = editText_numdocgiust_deri.getText();

		// A null selection, including the null blank item, leaves the sugar code as an empty
		// string.
		CodiceDescrizione er = (CodiceDescrizione) cmbx_tenorezuccheroC_deri.getSelectionModel().getSelectedItem();
		CodiceDescrizione er2 = (CodiceDescrizione) cmbx_tenorezuccheroS_deri.getSelectionModel().getSelectedItem();
		CodiceDescrizione er3 = (CodiceDescrizione) cmbx_esoneroderoga_deri.getSelectionModel().getSelectedItem();

		if (er != null) {
			tenorezuccheroC = er.getCodice();
		}

		if (er2 != null) {
			tenorezuccheroS = er2.getCodice();
		}

		if (er3 != null) {
			esoneroderoga = er3.getCodice();
		}

		String data_oper = "";

		double n_confezioni = 0.0;
		String lotto = "";
		String idoneitaS = "";

		LocalDate enddtp = dtp_data_deri.getValue();
		String ente_certC = editText_entecert_deri.getText();
		String numprotC = editText_numprot_deri.getText();
		String data_idoC = "";

		if (dtp_dataido_deri.getValue() != null) {
			data_idoC = dtp_dataido_deri.getValue().toString();
		}
		if (enddtp != null) {
			data_oper = enddtp.toString();
		}

		// An empty S product adds one message and skips the lookup. The state and classification
		// checks below then add two more, because those values stay empty.
		if (prodottoScarico.equals("")) {
			campi_vuoti[count] = "(Prodotto scarico) Campo Bloccante";
			count++;
		} else {

			tipoSQL = new ArrayList<String>();
			strSQL = new ArrayList<String>();
			lenghtBidimensionalArray = new ArrayList<Integer>();
			lastID = new ArrayList<Boolean>();
			lastID.add(false);
			tipoSQL.add("select");
			// quoteSqlText doubles single quotes in the typed code, so a quote cannot end the
			// string literal early.
			strSQL.add("SELECT a.sian_classificazione,a.sian_atto_certificato,a.sian_altre_varieta,a.sian_cod_stato_fisico,a.sian_volume_nominale,a.sian_cat_prodotto,b.codice AS cod_mx,b.descrizione AS descr_mx FROM gen_tipo_vino_ana AS a LEFT JOIN gen_tipo_vino_ana_mx AS b ON a.codice=b.codice AND a.azienda=b.azienda AND a.sotto_az=b.sotto_az AND a.icqrf=b.icqrf AND a.cod_committente=b.cod_committente WHERE a.codice='"
					+ quoteSqlText(prodottoScarico) + "' AND a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND a.sotto_az='"
					+ FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF
					+ "' AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
			str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null,
					(String[][]) null, lastID, null);

			data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
					FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
			// A lookup error ends the save at once, before other fields are checked.
			if (data_select.contains("#ERR:")) {
				FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
				return;
			} else {
				JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
				// With several registry rows the last one wins.
				for (int i = 0; i < arrayJson.length(); i++) {
					try {
						JSONObject rec = arrayJson.getJSONObject(i);
						stato_fisicoS = rec.getString("sian_cod_stato_fisico");
						capacitaS = String.valueOf(rec.getDouble("sian_volume_nominale"));
						certS = rec.getString("sian_cat_prodotto");
						atto_certS = rec.getString("sian_atto_certificato");
						// A missing mx link arrives as the text "null" and is turned into an empty
						// string.
						cod_mxS = rec.getString("cod_mx").replace("null", "");
						classificaziones = rec.getString("sian_classificazione");

					} catch (JSONException ex) {
						FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
						return;
					}

				}
			}

		}
		if (stato_fisicoS.equals("")) {
			campi_vuoti[count] = "(Prodotto scarico) Stato Fisico Campo Bloccante";
			count++;
		}
		if (classificaziones.equals("")) {
			campi_vuoti[count] = "(Prodotto scarico) Classificazione Campo Bloccante";
			count++;
		}

		// The idoneity selection is required only for atto "2" with a non-empty list. An empty
		// list lets the save go on with blank S protocol fields.
		if (atto_certS.equals("2") && lista_cmbx_idoneita_deri.size() > 0) {
			IdoneitaImbSfuso d = (IdoneitaImbSfuso) cmbx_idoneita_deri.getSelectionModel().getSelectedItem();
			if (d == null) {
				campi_vuoti[count] = "(Idoneità scarico) Campo Bloccante";
				count++;
			} else {
				num_protS = d.getCodice();
				data_idoS = d.getDescrizione();
				ente_certS = d.getEntecert();
			}
		}

		// Line breaks are removed and semicolons turned into commas before the note is stored.
		String note = txtArea_note_deri.getText().trim().replace("\n", "").replace(";", ",");
		CodiceDescrizione obs = null;
		if (cmbx_esoneroderoga_deri.getSelectionModel().getSelectedItem() != null) {
			obs = (CodiceDescrizione) cmbx_esoneroderoga_deri.getSelectionModel().getSelectedItem();
		}

		String esonero_deroga = "";
		if (obs != null) {
			esonero_deroga = obs.getCodice();
		}

		/* Carico */
		atto_certC = "";

		// C-side checks follow: product code, then state, atto certificato and classification from
		// the registry.
		if (prodottoCarico.equals("")) {
			campi_vuoti[count] = "(Prodotto carico) Campo Bloccante";
			count++;
		} else {

			tipoSQL = new ArrayList<String>();
			strSQL = new ArrayList<String>();
			lenghtBidimensionalArray = new ArrayList<Integer>();
			lastID = new ArrayList<Boolean>();
			lastID.add(false);
			tipoSQL.add("select");
			strSQL.add(
					"SELECT  a.sian_atto_certificato,a.sian_classificazione,a.sian_altre_varieta,a.sian_cod_stato_fisico,a.sian_volume_nominale,a.sian_cat_prodotto,b.codice AS cod_mx,b.descrizione AS descr_mx FROM gen_tipo_vino_ana AS a LEFT JOIN gen_tipo_vino_ana_mx AS b ON a.codice=b.codice AND a.azienda=b.azienda AND a.sotto_az=b.sotto_az AND a.icqrf=b.icqrf AND a.cod_committente=b.cod_committente WHERE a.codice='"
							+ quoteSqlText(prodottoCarico) + "' AND a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA
							+ "' AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND a.icqrf='"
							+ FXMLDocumentController.GLOBAL_ICQRF + "' AND a.cod_committente='"
							+ FXMLDocumentController.GLOBAL_CODCOMM + "' ");
			str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null,
					(String[][]) null, lastID, null);
			data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
					FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
			if (data_select.contains("#ERR:")) {
				FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
				return;
			} else {
				JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
				for (int i = 0; i < arrayJson.length(); i++) {
					try {
						JSONObject rec = arrayJson.getJSONObject(i);
						stato_fisicoC = rec.getString("sian_cod_stato_fisico");
						capacitaC = String.valueOf(rec.getDouble("sian_volume_nominale"));
						certC = rec.getString("sian_cat_prodotto");
						atto_certC = rec.getString("sian_atto_certificato");
						classificazionec = rec.getString("sian_classificazione");

						cod_mxC = rec.getString("cod_mx").replace("null", "");

					} catch (JSONException ex) {
						FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
						return;
					}

				}

				if (stato_fisicoC.equals("")) {
					campi_vuoti[count] = "(Prodotto carico) Stato Fisico Campo Bloccante";
					count++;
				}

				if (atto_certC.equals("")) {
					campi_vuoti[count] = "(Prodotto carico) Atto/Certificato Campo Bloccante";
					count++;
				} else if (atto_certC.equals("2")) {
					if (numprotC.equals("")) {
						campi_vuoti[count] = "(Prodotto carico) Num.Protocollo Campo Bloccante";
						count++;
					}

					if (data_idoC.equals("")) {
						campi_vuoti[count] = "(Prodotto carico) Data Certificazione Campo Bloccante";
						count++;
					}

					if (ente_certC.equals("")) {
						campi_vuoti[count] = "(Prodotto carico) Ente Certificatore Campo Bloccante";
						count++;
					}
				}

				if (classificazionec.equals("")) {
					campi_vuoti[count] = "(Prodotto carico) Classificazione Campo Bloccante";
					count++;
				}

			}

		}

		HashMap lis = FXMLDocumentController.util.getParameters();
		// Only WBS_MEXAL_LOTTI among these four values decides anything below. toString needs each
		// key present.
		String collegamento_wbsmexal = lis.get("MEXAL_COLLEGAMENTO").toString();
		String collegamento_wbsmexalprodottoconf = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
		String collegamento_wbsmexalproduzione = lis.get("MEXAL_PRODUZIONE").toString();
		String collegamento_wbsmexallotti = lis.get("WBS_MEXAL_LOTTI").toString();

		/* Recupero quantita' */
		for (int i = 0; i < lista_table_vascaS_deri.size(); i++) {
			// Each side's total is its tank litres plus its lot quantities. For example, S tanks
			// of 300 and 200 litres give qtaS 500.
			qtaS = qtaS + lista_table_vascaS_deri.get(i).getColumn_qtaL();
		}

		for (int i = 0; i < lista_table_lottoS_deri.size(); i++) {
			qtaS = qtaS + lista_table_lottoS_deri.get(i).getColumn_qta();
		}

		for (int i = 0; i < lista_table_vascaC_deri.size(); i++) {
			qtaC = qtaC + lista_table_vascaC_deri.get(i).getColumn_qtaL();
		}

		for (int i = 0; i < lista_table_lottoC_deri.size(); i++) {
			qtaC = qtaC + lista_table_lottoC_deri.get(i).getColumn_qta();
		}

		String resulT = "";

		// When editing, if the SIAN box is unticked and checkIFSameDate reports a different date,
		// the user must type PROCEDI. Cancelling or typing anything else leaves
		// controlIfChangeDate false, and the save continues.
		if (flag_modifica) {
			boolean trap = check_idSian_deri.isSelected();
			boolean dater = FXMLDocumentController.util.checkIFSameDate(idRowSelected, data_oper);

			if (trap == false && dater != true) {
				TextInputDialog dialogim = new TextInputDialog("");
				dialogim.setTitle("SICUREZZA");
				dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
				dialogim.setContentText("Password (PROCEDI):");

				Optional<String> resultim = dialogim.showAndWait();
				if (resultim.isPresent()) {
					if (resultim.get().trim().trim().equals("PROCEDI")) {

						controlIfChangeDate = true;

					}
				}
			}
		}

		// Any collected message blocks the save. All messages are shown joined by CRLF, and
		// nothing is sent.
		if (campi_vuoti[0] != null) {

			StringBuilder builder = new StringBuilder();
			for (String s : campi_vuoti) {
				if (s != null) {
					builder.append(s + "\r\n");
				}
			}

			FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
			return;
		} else {

			// A fresh list per save, so annullaDocsMX deletes only this save's documents.
			docsMX = new ArrayList<>();
			String ret = "";

			List<String> prodotto = new ArrayList<String>();
			List<Double> qta = new ArrayList<Double>();

			List<String> lotto_b = new ArrayList<String>();
			List<Double> lotto_qta = new ArrayList<Double>();

			// The status request must answer exactly STARTED, otherwise the save stops before any
			// document is created.
			String shakeron = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
					FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER#@STATUS");
			if (!shakeron.equals("STARTED")) {
				FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
				return;
			}
			// With WBS_MEXAL_LOTTI true, lot codes and lot quantities go with each document line.
			// The else branch sends the same lines with blank lots and zero lot quantities.
			if (Boolean.parseBoolean(collegamento_wbsmexallotti) == true) {

				prodotto.clear();
				qta.clear();
				lotto_b.clear();
				lotto_qta.clear();
				// checkArtMexal answers with a count. Above zero, the product's lines are added;
				// an "#ERR:" reply stops the save.
				resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodottoScarico);
				if (resulT.contains("#ERR:")) {
					FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
					return;
				} else {
					int collegato = Integer.parseInt(resulT);
					if (collegato > 0) {
						for (int i = 0; i < lista_table_lottoS_deri.size(); i++) {

							// Lot rows without a linked product code are left out. Linked codes
							// are sent with the "#@" prefix, which marks them apart from the plain
							// bulk code added below.
							if (!lista_table_lottoS_deri.get(i).getColumn_prodottomexal().equals("")) {
								prodotto.add("#@" + lista_table_lottoS_deri.get(i).getColumn_prodottomexal());
								qta.add(lista_table_lottoS_deri.get(i).getColumn_qta());
								lotto_b.add(lista_table_lottoS_deri.get(i).getColumn_lotto());
								lotto_qta.add(lista_table_lottoS_deri.get(i).getColumn_qta());
							}

						}

						// A bulk S product adds one line with the whole qtaS.
						if (stato_fisicoS.equals("1") || stato_fisicoS.equals("")) {
							prodotto.add(prodottoScarico);
							qta.add(qtaS);
							lotto_b.add("");
							lotto_qta.add(0.0);
						}
					}

					if (prodotto.size() > 0) {
						// Creates the S document. The reply is either a "|"-separated document
						// string or text containing "#ERR".
						ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_oper, qta, prodotto, "SL", "SCA", "DERI",
								lotto_b, lotto_qta, idRowSelected);
						if (ret.contains("#ERR")) {
							// On failure, every document already in docsMX is deleted. For this
							// first document the list is still empty, so the loop does nothing.
							for (int i = 0; i < docsMX.size(); i++) {
								String[] si = new String[1];
								int[] se = new int[1];
								int[] nu = new int[1];
								String[] da = new String[1];
								String[] cl = new String[1];

								String[] h = docsMX.get(i).toString().split("\\|");
								si[0] = h[0];
								se[0] = (int) Math.floor(Double.parseDouble(h[1]));
								nu[0] = (int) Math.floor(Double.parseDouble(h[2]));
								// The date field is yyyyMMdd and is rewritten as yyyy-MM-dd by
								// splitting it 4, 2 and 2 characters.
								String anno = h[3].substring(0, 4);
								String mese = h[3].substring(4, 6);
								String gg = h[3].substring(6, 8);
								String dataz = anno + "-" + mese + "-" + gg;
								da[0] = dataz;
								cl[0] = "";
								FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);

							}

							// A reply mentioning "Documento" gets an extra instruction to close
							// the document left open and to confirm again.
							if (ret.contains("Documento")) {
								FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
										ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
								return;
							} else {
								FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
								return;
							}

						} else {
							// Stored so that a later failure, or insert_update, can find the S
							// document.
							docsMX.add(ret);
						}
					}

					// Emptied before the C side so no S lines leak into the C document.
					prodotto.clear();
					qta.clear();
					lotto_b.clear();
					lotto_qta.clear();
					resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodottoCarico);
					if (resulT.contains("#ERR:")) {
						// A failed check for the C product removes the S document already created.
						annullaDocsMX();
						FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
						return;
					} else {
						int collegato1 = Integer.parseInt(resulT);
						if (collegato1 > 0) {
							for (int i = 0; i < lista_table_lottoC_deri.size(); i++) {

								if (!lista_table_lottoC_deri.get(i).getColumn_prodottomexal().equals("")) {
									prodotto.add("#@" + lista_table_lottoC_deri.get(i).getColumn_prodottomexal());
									qta.add(lista_table_lottoC_deri.get(i).getColumn_qta());
									lotto_b.add(lista_table_lottoC_deri.get(i).getColumn_lotto());
									lotto_qta.add(lista_table_lottoC_deri.get(i).getColumn_qta());
								}

							}

							if (stato_fisicoC.equals("1") || stato_fisicoC.equals("")) {
								prodotto.add(prodottoCarico);
								qta.add(qtaC);
								lotto_b.add("");
								lotto_qta.add(0.0);
							}
						}

						if (prodotto.size() > 0) {
							ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_oper, qta, prodotto, "CL", "CAR", "DERI",
									lotto_b, lotto_qta, idRowSelected);
							if (ret.contains("#ERR")) {
								// A failed C document removes the S document created just before.
								for (int i = 0; i < docsMX.size(); i++) {
									String[] si = new String[1];
									int[] se = new int[1];
									int[] nu = new int[1];
									String[] da = new String[1];
									String[] cl = new String[1];

									String[] h = docsMX.get(i).toString().split("\\|");
									si[0] = h[0];
									se[0] = (int) Math.floor(Double.parseDouble(h[1]));
									nu[0] = (int) Math.floor(Double.parseDouble(h[2]));
									String anno = h[3].substring(0, 4);
									String mese = h[3].substring(4, 6);
									String gg = h[3].substring(6, 8);
									String dataz = anno + "-" + mese + "-" + gg;
									da[0] = dataz;
									cl[0] = "";
									FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);

								}

								if (ret.contains("Documento")) {
									FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
											ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
									return;
								} else {
									FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
									return;
								}

							} else {
								docsMX.add(ret);
							}
						}
					}

				}
			} else {

				/* CASO IN CUI SONO INTERE PARTITE */
				prodotto.clear();
				// Intact-batch branch: same order and same rollback as above, but every lot field
				// is blank and every lot quantity 0.
				qta.clear();
				lotto_b.clear();
				lotto_qta.clear();
				// The S product's link check decides whether any S lines are sent.
				resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodottoScarico);
				if (resulT.contains("#ERR:")) {
					FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
					return;
				} else {
					int collegato = Integer.parseInt(resulT);
					if (collegato > 0) {
						for (int i = 0; i < lista_table_lottoS_deri.size(); i++) {

							if (!lista_table_lottoS_deri.get(i).getColumn_prodottomexal().equals("")) {
								prodotto.add("#@" + lista_table_lottoS_deri.get(i).getColumn_prodottomexal());
								qta.add(lista_table_lottoS_deri.get(i).getColumn_qta());
								lotto_b.add("");
								lotto_qta.add(0.0);
							}

						}

						if (stato_fisicoS.equals("1") || stato_fisicoS.equals("")) {
							prodotto.add(prodottoScarico);
							qta.add(qtaS);
							lotto_b.add("");
							lotto_qta.add(0.0);
						}
					}

					if (prodotto.size() > 0) {
						ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_oper, qta, prodotto, "SL", "SCA", "DERI",
								lotto_b, lotto_qta, idRowSelected);
						if (ret.contains("#ERR")) {
							for (int i = 0; i < docsMX.size(); i++) {
								String[] si = new String[1];
								int[] se = new int[1];
								int[] nu = new int[1];
								String[] da = new String[1];
								String[] cl = new String[1];

								String[] h = docsMX.get(i).toString().split("\\|");
								si[0] = h[0];
								se[0] = (int) Math.floor(Double.parseDouble(h[1]));
								nu[0] = (int) Math.floor(Double.parseDouble(h[2]));
								String anno = h[3].substring(0, 4);
								String mese = h[3].substring(4, 6);
								String gg = h[3].substring(6, 8);
								String dataz = anno + "-" + mese + "-" + gg;
								da[0] = dataz;
								cl[0] = "";
								FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);

							}

							if (ret.contains("Documento")) {
								FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
										ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
								return;
							} else {
								FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
								return;
							}

						} else {
							docsMX.add(ret);
						}
					}

					prodotto.clear();
					qta.clear();
					lotto_b.clear();
					lotto_qta.clear();
					resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodottoCarico);
					if (resulT.contains("#ERR:")) {
						// As in the lot branch, a failed C check deletes the S document.
						annullaDocsMX();
						FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
						return;
					} else {
						int collegato1 = Integer.parseInt(resulT);
						if (collegato1 > 0) {
							for (int i = 0; i < lista_table_lottoC_deri.size(); i++) {

								if (!lista_table_lottoC_deri.get(i).getColumn_prodottomexal().equals("")) {
									prodotto.add("#@" + lista_table_lottoC_deri.get(i).getColumn_prodottomexal());
									qta.add(lista_table_lottoC_deri.get(i).getColumn_qta());
									lotto_b.add("");
									lotto_qta.add(0.0);
								}

							}

							if (stato_fisicoC.equals("1") || stato_fisicoC.equals("")) {
								prodotto.add(prodottoCarico);
								qta.add(qtaC);
								lotto_b.add("");
								lotto_qta.add(0.0);
							}
						}

						if (prodotto.size() > 0) {
							ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_oper, qta, prodotto, "CL", "CAR", "DERI",
									lotto_b, lotto_qta, idRowSelected);
							if (ret.contains("#ERR")) {
								// Rollback of the S document when the C document fails.
								for (int i = 0; i < docsMX.size(); i++) {
									String[] si = new String[1];
									int[] se = new int[1];
									int[] nu = new int[1];
									String[] da = new String[1];
									String[] cl = new String[1];

									String[] h = docsMX.get(i).toString().split("\\|");
									si[0] = h[0];
									se[0] = (int) Math.floor(Double.parseDouble(h[1]));
									nu[0] = (int) Math.floor(Double.parseDouble(h[2]));
									String anno = h[3].substring(0, 4);
									String mese = h[3].substring(4, 6);
									String gg = h[3].substring(6, 8);
									String dataz = anno + "-" + mese + "-" + gg;
									da[0] = dataz;
									cl[0] = "";
									FXMLDocumentController.sk1Comm.deleteDocMexal(si, se, nu, da, cl);

								}

								if (ret.contains("Documento")) {
									FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",
											ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
									return;
								} else {
									FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
									return;
								}

							} else {
								docsMX.add(ret);
							}
						}
					}

				}
			}

			// Hands everything to insert_update. The potential alcohol values go as empty strings
			// for both sides, and the documents in docsMX are by now created.
			insert_update(data_oper, prodottoScarico, prodottoCarico, capacitaS, capacitaC, stato_fisicoS, stato_fisicoC,
					num_protS, ente_certS, data_idoS, qtaS, qtaC, numprotC, ente_certC, data_idoC, note, esonero_deroga,
					data_doc_giust, doc_num_giust, titoloalcoltotS, "", titoloalcoleffS, titoloalcoltotC, "",
					titoloalcoleffC, perc_igpS, perc_igpC, tenorezuccheroS, tenorezuccheroC);

		}
	}

	/**
	 * Doubles single quotes so the value can sit inside a quoted SQL literal; null gives "". For
	 * example, D'A becomes D''A.
	 */
	private static String quoteSqlText(String value) {
		return value == null ? "" : value.replace("'", "''");
	}

	// Deletes on Mexal the documents created by the current save.
	private void annullaDocsMX() {
		// Deletes each document of this save in its own call, turning the yyyyMMdd date into
		// yyyy-MM-dd. The replies are not checked.
		for (int i = 0; i < docsMX.size(); i++) {
			String[] h = docsMX.get(i).split("\\|");
			FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
					new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
		}
	}


    /**
     * Clears every field, combo and row list, sets the date to today, ends edit mode and sets
     * idRowSelected to -1. It also reloads the sugar and esonero lists from the server each time.
     */
    public void resetta() throws JSONException
    {
       
        editText_prodottoS_deri.setText("");
        editText_prodottodescrS_deri.setText("");
        editText_prodottoC_deri.setText("");
        editText_prodottodescrC_deri.setText("");
        
        editText_titoloalcoltotS_deri.setText("");
        editText_titoloalcoleffS_deri.setText("");
        editText_percigpS_deri.setText("");
        
        editText_titoloalcoltotC_deri.setText("");
        editText_titoloalcoleffC_deri.setText("");
        editText_percigpC_deri.setText("");
        
        // A new operation defaults to today's date.
        dtp_data_deri.setValue(LocalDate.now());
        
        // The idoneity list is static, so clearing it here clears it for every instance of this
        // controller.
        lista_cmbx_idoneita_deri.clear();
        lista_table_lottoS_deri.clear();
        lista_table_vascaS_deri.clear();
        lista_table_lottoC_deri.clear();
        lista_table_vascaC_deri.clear();
        cmbx_idoneita_deri.getSelectionModel().select("");
        cmbx_idoneita_deri.setItems(lista_cmbx_idoneita_deri);
        table_operazioni.getSelectionModel().clearSelection();

        // Ending edit mode here means any later save inserts a new operation instead of replacing
        // one.
        flag_modifica = false;
        
        editText_numprot_deri.setText("");
        editText_entecert_deri.setText("");
        dtp_dataido_deri.setValue(null);
        txtArea_note_deri.setText("");
        editText_numdocgiust_deri.setText("");
        dtp_datadocgiust_deri.setValue(null);
       
        // tenorezuccheroDERI already assigns both combos; the two setItems calls after it pass the
        // same list again.
        tenorezuccheroDERI();      
        cmbx_tenorezuccheroC_deri.setItems(lista_tenorezucchero);
        cmbx_tenorezuccheroS_deri.setItems(lista_tenorezucchero);
        
        lista_esoneroderoga.clear();
       
        // The returned list replaces the static field, so it becomes the esonero list for all
        // instances.
        lista_esoneroderoga=FXMLDocumentController.util.EsoneroDerogaComboBox(lista_esoneroderoga);
        cmbx_esoneroderoga_deri.setItems(lista_esoneroderoga);
        num_prot_vecchio="";
     
        // -1 marks "no operation selected". modifica and modificaMovimentazione set the real id
        // after calling this.
        idRowSelected=-1;
        
    }

    /**
     * Deletes one operation after a password prompt. The external documents linked to it are
     * deleted first, then its row, and a replacement row is inserted when it was already sent to
     * SIAN.
     */
    public void elimina(int id_delete) throws JSONException, IOException, FileNotFoundException, URISyntaxException
    {    
        id_sian_deri = 0;
        cod_oper_de = "";

        List<String> tipoSQL=new ArrayList<>();
        List<String> strSQL=new ArrayList<>();
        List<Integer> lenghtBidimensionalArray=new ArrayList<>();
        List<Boolean> lastID=new ArrayList<>();
        String str="";
        String data_select="";
        String[][] tipo_ins=null;
        String[][] valore=null;
        String strJson="";
        String data_oper="";
         
        // The user must type PROCEDI, surrounding spaces allowed. Cancelling or any other text
        // returns without changes.
        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        Optional<String> resultim = dialogim.showAndWait();
        
        if (resultim.isPresent() && (resultim.get().trim().equals("PROCEDI"))) 
        {

            ArrayList arraym1=new ArrayList();
            ArrayList arraym2=new ArrayList();

            
            strSQL=new ArrayList<>();
            tipoSQL=new ArrayList<>();
            lastID=new ArrayList<>();
            
            strSQL=new ArrayList<>();
            tipoSQL=new ArrayList<>();
            lastID=new ArrayList<>();
            lastID.add(false);
            

            // Reads every linked document, with warehouse and customer/supplier code, so all can
            // be deleted in one call.
            strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx " + " WHERE id_oper=" + id_delete);
           
            tipoSQL.add("select");
            
            strJson=FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null); 
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
           
            if(data_select.contains("#ERR:"))
            {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }
           
            // "[]" means no documents are linked, and that step is skipped.
            if(!data_select.equals("[]"))
            {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
           
                int []mx_num=new int[arrayJson.length()];
                String []mx_data=new String[arrayJson.length()];
                String []mx_cod_cli=new String[arrayJson.length()];
                String []mx_sigla=new String[arrayJson.length()];

                int []mx_ser=new int[arrayJson.length()];
                int []mx_mag=new int[arrayJson.length()];
                
               
                for (int i = 0; i < arrayJson.length(); i++) 
                {
                    try 
                    {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        mx_sigla[i]=rec.getString("mx_doc_sigla");
                        
                        // The stored date loses its hyphens here, so deleteDocMexal receives
                        // yyyyMMdd in this path.
                        mx_data[i]=rec.getString("mx_doc_data").replace("-", "");
                        mx_mag[i]=rec.getInt("mx_doc_magazzino");
                        mx_num[i]=rec.getInt("mx_doc_num");
                        mx_ser[i]=rec.getInt("mx_doc_ser");
                        mx_cod_cli[i]=rec.getString("mx_doc_clifor");
                    } 
                    catch (JSONException ex) 
                    {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        return;
                    }
                } 
                
               
                // One call with parallel arrays, one slot per document.
                String err=FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla, mx_ser,  mx_num,  mx_data,  mx_cod_cli);

                // A reply that has neither "#OK:" nor "documento non trovato", in any case, only
                // raises a warning, and the deletion continues.
                if(!err.contains("#OK:") && !err.toUpperCase().contains("DOCUMENTO NON TROVATO"))
                {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING, "ATTENZIONE", "",err);
                }
            }
            
            
            strSQL=new ArrayList<>();
            tipoSQL=new ArrayList<>();
            lastID=new ArrayList<>();
            lastID.add(false);
            // The SIAN id, code and date are read before the delete, because the replacement row
            // needs them.
            strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id=" + id_delete);
            tipoSQL.add("select");
            strJson=FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null); 
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
           
           
            if(data_select.contains("#ERR:"))
            {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            
            for (int i = 0; i < arrayJson.length(); i++) 
            {
                try 
                {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    id_sian_deri = rec.getInt("invio_sian_id");
                    cod_oper_de = rec.getString("cod_oper");
                    data_oper=rec.getString("data_oper");

                } 
                catch (JSONException ex) 
                {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }
            }
            
            int id_mov_=0;
            strSQL=new ArrayList<>();
            tipoSQL=new ArrayList<>();
            lastID=new ArrayList<>();
            lastID.add(false);
            // Reads the movement id of the operation; with several movements the last one is kept.
            strSQL.add("SELECT id FROM c_movimenti WHERE id_oper=" + id_delete);
            tipoSQL.add("select");
            strJson=FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null); 
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
           
           
            if(data_select.contains("#ERR:"))
            {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }
            JSONArray arrayJson_1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            
            for (int i = 0; i < arrayJson_1.length(); i++) 
            {
                try 
                {
                    JSONObject rec = arrayJson_1.getJSONObject(i);
                    id_mov_ = rec.getInt("id");

                } 
                catch (JSONException ex) 
                {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }
            }
            
            strSQL=new ArrayList<>();
            tipoSQL=new ArrayList<>();
            lastID=new ArrayList<>();
            lenghtBidimensionalArray=new ArrayList<>();
            
            int iterator=0;
           
            // One array row per statement: two when a replacement row follows the delete,
            // otherwise a spare second row.
            if(id_sian_deri>0){
                tipo_ins=new String[3][14];
                valore=new String[3][14];
                }
            else{
                tipo_ins=new String[2][14];
                valore=new String[2][14];
                }

            lastID.add(false);
            // Deletes the operation row by id.
            strSQL.add("DELETE FROM c_operazioni WHERE id="+id_delete);
            tipoSQL.add("delete");
            
            // A length of 0 and empty first cells mark a statement with no bound values.
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0]="";
            valore[iterator][0]="";
            iterator++;


        // an operation already sent to SIAN is re-inserted as an empty record of type "C" keeping its SIAN id
        if(id_sian_deri>0){
                      
            // The fourteen placeholders are bound in order to the types in tipo_ins: strings, the
            // operation date, and ints for series, number, causale, warehouse and SIAN id.
            strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            tipoSQL.add("insert");
            lenghtBidimensionalArray.add(14);
            lastID.add(false);
            tipo_ins[iterator][0]="string";
            tipo_ins[iterator][1]="string";
            tipo_ins[iterator][2]="string";
            tipo_ins[iterator][3]="date";
            tipo_ins[iterator][4]="string";
            tipo_ins[iterator][5]="int";
            tipo_ins[iterator][6]="int";
            tipo_ins[iterator][7]="int";
            tipo_ins[iterator][8]="string";
            tipo_ins[iterator][9]="int";
            tipo_ins[iterator][10]="string";
            tipo_ins[iterator][11]="string";
            tipo_ins[iterator][12]="string";
            tipo_ins[iterator][13]="int";

            
            valore[iterator][0]=FXMLDocumentController.GLOBAL_AZIENDA;
            valore[iterator][1]=FXMLDocumentController.GLOBAL_SOTTOAZZ;
            valore[iterator][2]=cod_oper_de;
            valore[iterator][3]=data_oper;
            valore[iterator][4]="";
            valore[iterator][5]="0";
            valore[iterator][6]="0";
            valore[iterator][7]="0";
            valore[iterator][8]="";
            valore[iterator][9]="0";
            valore[iterator][10]=FXMLDocumentController.GLOBAL_ICQRF;
            valore[iterator][11]=FXMLDocumentController.GLOBAL_CODCOMM;
            valore[iterator][12]="C";
            valore[iterator][13]=""+id_sian_deri;
            iterator++;
                
            }
                
           
            // The delete and the optional insert travel in one request.
            strJson=FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray); 
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
           
          
            if(data_select.contains("#ERR:"))
            {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }
               
            // On success the list is reloaded, the form cleared and both product fields unlocked.
            refreshLista();
            resetta();
        
            check_idSian_deri.setVisible(false);
            label_Sian_deri.setVisible(false);
            check_idSian_deri.setText("0");
            check_idSian_deri.setSelected(false);
            editText_prodottoC_deri.setEditable(true);
            editText_prodottoS_deri.setEditable(true);
            invisibleVBoxDeri();
            FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
            
        }
       
    }



   /**
    * Loads a saved operation into the form for editing: the SIAN state first, then one pass over
    * its movements filling the S and C sides, and at the end flag_modifica is set.
    */
   public void modifica(int id_oper) throws JSONException, IOException, FileNotFoundException, URISyntaxException
    {
        int id_mov = 0;
   
        num_prot_vecchio = "";

        HashMap lis = FXMLDocumentController.util.getParameters();
        String collegamento_mexal = lis.get("MEXAL_COLLEGAMENTO").toString();
        String confmex = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String mexprod = lis.get("MEXAL_PRODUZIONE").toString();
        Boolean gest_vasche = ((boolean) lis.get("GESTIONE_VASCHE"));

        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";
        String tipo_ins[][] = null;
        String valore[][] = null;

        String ente_cert_vecchio = "";
        String ente_cert = "";

        lastID.add(false);

        String data_ido_vecchio = "";

        int id_sian = 0;
        String data_sian = "";

        lastID.add(false);

        // Both reset calls run before the id is assigned, because resetta sets idRowSelected to
        // -1.
        this.resetta();
        this.ClearCampiDeclassamentoRiclassamento();

        idRowSelected = id_oper;

        tipoSQL.add("select");
        // A zero date comes back as SQL null, so the check below can tell "never sent" apart from
        // a real send date.
        strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id=" + idRowSelected + "");
        str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

        if (data_select.contains("#ERR:") == false) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec = arrayJson.getJSONObject(i);
                id_sian = rec.getInt("invio_sian_id");
                data_sian = rec.getString("invio_sian_data");
            }
            // A positive SIAN id shows the checkbox with the id as its text. The box is ticked
            // only when the date is neither empty, "0000-00-00" nor the text "null".
            if (id_sian > 0) 
            {
                label_Sian_deri.setVisible(true);
                check_idSian_deri.setVisible(true);
                check_idSian_deri.setText(id_sian + "");
                
                if (!data_sian.equals("")) 
                {
                    if (!data_sian.equals("0000-00-00"))
                    {
                        if(data_sian.equals("null"))
                        {
                          check_idSian_deri.setSelected(false);
                        }    
                        else
                        {
                         check_idSian_deri.setSelected(true); 
                        }   
                    } else {
                        check_idSian_deri.setSelected(false);
                    }
                } else {
                    check_idSian_deri.setSelected(false);
                }
                
            } else {
                check_idSian_deri.setSelected(false);
                check_idSian_deri.setText("0");
                label_Sian_deri.setVisible(false);
                check_idSian_deri.setVisible(false);
            }

            tipoSQL = new ArrayList<>();
            strSQL = new ArrayList<>();
            lenghtBidimensionalArray = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);

            tipoSQL.add("select");
            // Returns one row per movement of the operation, joined with the product registry and
            // the sugar table, and limited to the current context.
            strSQL.add("SELECT f.DESCRIZIONE AS descr_tenore_zucchero,z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,a.cod_esonero_deroga,b.tenore_zucchero,z.sian_massa_volumica,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,z.descrizione,b.cod_stato_fisico,z.codice,b.id,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume FROM c_operazioni AS a LEFT JOIN c_movimenti AS b ON b.id_oper=a.id LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf LEFT JOIN sian_t_tenore_zuccheri AS f ON b.tenore_zucchero=f.CODICE WHERE a.id=" + idRowSelected + " AND z.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND z.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND z.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND z.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
            str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

            if (data_select.contains("#ERR:") == false) {
                JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                String tipo_mov = "";
                String cod_stato_fisico = "";
                String num_prot = "";
                id_mov = 0;
                String prodotto = "";
                String tipovino_car = "";
                String prod_stato = "";
                String descrizione = "";
                String percigp = "";
                String titolo_alcol_tot = "";
                String titolo_alcol_pot = "";
                String titolo_alcol_eff = "";
                String data_ido = "";
                String note = "";
                String prodottoMexal = "";
                double qta_mov = 0;
                double litri = 0;
                String prodottoS = "";

                String esonero_deroga = "";
                String tenore_zucchero = "";
                String prodottodescr = "";
                String data_documento_giust = "";
                String descr_tenore_zucchero = "";
                String num_doc_giust = "";
                String atto_cert = "";
                // resetta sets idRowSelected to -1, so the id is saved here and restored
                // afterwards.
                int temp = idRowSelected;
                this.resetta();
                double massa = 0;
                idRowSelected = temp;
                // Each row is one movement. Operation-level fields such as date, notes and
                // justifying document repeat on every row and are simply written again.
                for (int i = 0; i < arrayJson1.length(); i++) {
                    try {
                        String ume = "";

                        JSONObject rec = arrayJson1.getJSONObject(i);
                        tipo_mov = rec.getString("tipo_mov");
                        prod_stato = rec.getString("prod_stato");
                        descrizione = rec.getString("descrizione");
                        percigp = rec.getString("perc_igp");
                        qta_mov = rec.getDouble("qta");
                        litri = rec.getDouble("litri");
                        titolo_alcol_pot = rec.getString("titolo_alcol_pot");
                        titolo_alcol_tot = rec.getString("titolo_alcol_tot");
                        titolo_alcol_eff = rec.getString("titolo_alcol_eff");
                        id_mov = rec.getInt("id");

                        atto_cert = rec.getString("sian_atto_certificato");

                        num_prot = rec.getString("num_prot_ido");

                        ente_cert = rec.getString("ente_cert");

                        data_ido = rec.getString("data_ido").replace("null", "");

                        // The stored date is ISO text, so LocalDate.parse reads it directly.
                        dtp_data_deri.setValue(LocalDate.parse(rec.getString("data_oper")));

                        percigp = rec.getString("perc_igp");

                        prodotto = rec.getString("cod_tipo_vino");
                        prodottodescr = rec.getString("descrizione");

                        massa = rec.getDouble("sian_massa_volumica");

                        tenore_zucchero = rec.getString("tenore_zucchero");
                        esonero_deroga = rec.getString("cod_esonero_deroga");

                        data_documento_giust = rec.getString("data_doc_giustificativo").replace("null", "");
                        num_doc_giust = rec.getString("numero_doc_giustificativo").replace("null", "");

                        note = rec.getString("note").replace("null", "");

                        descr_tenore_zucchero = rec.getString("descr_tenore_zucchero");

                        
                        // tipo_mov S with prod_stato B fills the S side. tipo_mov C with F,
                        // further down, fills the C side.
                        if (tipo_mov.equals("S") && prod_stato.equals("B")) {
                          
                            
                            String categoriaS = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                            String umS = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoriaS);
                            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                            double massaS = 0;
                            String stato_fisicoS = "";

                            // Density and physical state of the S product come from its registry
                            // record, and the last record wins.
                            JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                            for (int j = 0; j < ar.length(); j++) {
                                JSONObject obj = ar.getJSONObject(j);
                                massaS = obj.getDouble("sian_massa_volumica");
                                stato_fisicoS = obj.getString("sian_cod_stato_fisico");

                            }

                            // A non-bulk product reloads its lot rows with their tag series and
                            // ranges.
                            if (!stato_fisicoS.equals("1") && !stato_fisicoS.equals("")) {
                               //LOTTI
                                String h = "";
                                tipoSQL = new ArrayList<>();
                                strSQL = new ArrayList<>();
                                lastID = new ArrayList<>();
                                lastID.add(false);
                                tipoSQL.add("select");
                                strSQL.add("SELECT b.cod_lotto,a.id,IFNULL(d.codice,'') AS codice,IFNULL(d.descrizione,'') AS descrizione,IFNULL(c.serie,'') AS serie,IFNULL(c.n_etic_mov_da,0) AS n_etic_mov_da ,IFNULL(c.n_etic_mov_a,0) AS n_etic_mov_a,IFNULL(c.qta_mov,0) AS n_etic_mov_tot,b.qta FROM c_movimenti AS a LEFT JOIN c_movimenti_lotti AS b ON a.id=b.id_mov LEFT JOIN c_movimenti_etic AS c ON a.id=c.id_mov LEFT JOIN gen_tipo_vino_ana_mx AS d ON b.mx_art=d.codice AND a.azienda=d.azienda AND a.sotto_az=d.sotto_az AND a.icqrf=d.icqrf AND a.cod_committente=d.cod_committente WHERE a.id=" + id_mov);
                                str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

                                if (data_select.contains("#ERR:") == false) {
                                    JSONArray arrayJsofn = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    for (int j = 0; j < arrayJsofn.length(); j++) {
                                        try {
                                            JSONObject recd = arrayJsofn.getJSONObject(j);
                                            // Stored S lot quantities are negative, so they are
                                            // negated back. For example, -24 becomes 24 packages
                                            // in the row.
                                            lista_table_lottoS_deri.add(new ColumnTablePoolCompletaImbottigliato(recd.getInt("id"), "","", recd.getString("codice"), recd.getString("descrizione"), recd.getString("serie"), String.valueOf(recd.getInt("n_etic_mov_da")).replace("null", ""), String.valueOf(recd.getInt("n_etic_mov_a")).replace("null", "") + "", String.valueOf(recd.getInt("n_etic_mov_tot")).replace("null", ""), "", "", "", "", "", recd.getString("cod_lotto"), -1 * recd.getDouble("qta")));
                                        } 
                                        catch (Exception ex) 
                                        {
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.toString());
                                        }

                                    }
                                }
                                else 
                                {
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                                }
                                
                                v_boxlottiS_deri.setVisible(true);
                                v_boxvascaS_deri.setVisible(false);
                                v_boxlottiS_deri.setManaged(true);   
                                v_boxvascaS_deri.setManaged(false);
                            } 
                            else 
                            {
                                // Bulk products in litres, or in kg with a density, get their rows
                                // from the tank movements of this movement id.
                                if (umS.toLowerCase().equals("l") || (umS.toLowerCase().equals("kg")  && massaS  > 0)) {
                                    tipoSQL = new ArrayList<>();
                                    strSQL = new ArrayList<>();
                                    lastID = new ArrayList<>();
                                    lastID.add(false);
                                    tipoSQL.add("select");
                                    strSQL.add("SELECT b.flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                    str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

                                    if (data_select.contains("#ERR:") == false) 
                                    {
                                        double qta = 0;
                                        JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                        for (int j = 0; j < arr.length(); j++) {
                                            try {
                                                JSONObject rec_internal = arr.getJSONObject(j);

                                                // the unloaded quantity goes back into the tank
                                                qta = -1 * rec_internal.getDouble("qta_mov");

                                                // Each tank's current stock and residuo are read so
                                                // the row shows them as they were before this
                                                // operation.
                                                int id = rec_internal.getInt("id");
                                                double giacenza_back = 0;
                                                double residuo_back = 0;
                                                double kg = 0;
                                                JSONArray array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                                for (int jy = 0; jy < array.length(); jy++) {
                                                    JSONObject recd = array.getJSONObject(jy);
                                                    recd.getInt("id");
                                                    // Adds back the quantity this operation took. For
                                                    // example, a stored qta_mov of -300 gives qta 300,
                                                    // and a current giacenza of 200 becomes 500.
                                                    giacenza_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza") + qta, 3);
                                                    // residuo moves by one hundredth of the quantity,
                                                    // rounded with 2. For example, qta 300 and residuo
                                                    // 10 give 7.
                                                    residuo_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo") - (qta / 100), 2);
                                                    // Kilograms use massa from the main query row, not
                                                    // massaS, with the same 0 to 99 range rule.
                                                    if (massa > 0 && massa < 99) {
                                                        kg = qta * massa;
                                                    } else {
                                                        kg = qta;
                                                    }
                                                    boolean relbool = false;
                                                    // A stored flag of 1 shows the send box ticked.
                                                    int fbs_int = rec_internal.getInt("flg_invio_sian");
                                                    if (fbs_int == 1) {
                                                        relbool = true;
                                                    }
                                                    lista_table_vascaS_deri.add(new ColumnTablePoolSimple(id, rec_internal.getString("codice_vaso"), rec_internal.getString("descr_vaso"), giacenza_back, residuo_back, FXMLDocumentController.util.MyMathRound(qta, 3), FXMLDocumentController.util.MyMathRound(kg, 3), relbool, recd.getDouble("capacita")));
                                                }
                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                                                return;
                                            }
                                        }

                                    }
                                    
                                } 
                                else
                                {
                                    // Without usable tanks, one row with id 0 is built. Its stock
                                    // is the product's current litres minus the stored quantity,
                                    // and its litres and kg are the stored values negated.
                                    JSONArray are = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                    double giacenza_back = 0;
                                    for (int j = 0; j < are.length(); j++) {
                                        JSONObject obj = are.getJSONObject(j);
                                        giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri") + (qta_mov * -1), 3);
                                    }

                                    lista_table_vascaS_deri.add(new ColumnTablePoolSimple(0, "", "", giacenza_back, 0, FXMLDocumentController.util.MyMathRound((litri) * -1, 3), FXMLDocumentController.util.MyMathRound((qta_mov) * -1, 3),false,0.0));
                                }

                                table_vascaS_deri.setItems(lista_table_vascaS_deri);
                                v_boxlottiS_deri.setVisible(false);
                                v_boxvascaS_deri.setVisible(true);
                                v_boxlottiS_deri.setManaged(false);   
                                v_boxvascaS_deri.setManaged(true);
                            }
                            
                            //vasche
                            table_vascaS_deri.setItems(lista_table_vascaS_deri);
                            
                            //lotti
                            table_lottoS_deri.setItems(lista_table_lottoS_deri);
                            
                            
                            editText_prodottoS_deri.setText(prodotto);
                            editText_prodottoS_deri.setEditable(false);
                            editText_prodottodescrS_deri.setText(descrizione);


                            editText_titoloalcoltotS_deri.setText(titolo_alcol_tot);
                            editText_titoloalcoleffS_deri.setText(titolo_alcol_eff);
                            editText_percigpS_deri.setText(percigp);

                            // No stored sugar code selects the null blank item. Otherwise an item
                            // is built from the stored code and description.
                            if (tenore_zucchero.equals("")) {
                                cmbx_tenorezuccheroS_deri.getSelectionModel().selectFirst();
                            } else {
                                CodiceDescrizione sr = new CodiceDescrizione(tenore_zucchero, descr_tenore_zucchero);
                                cmbx_tenorezuccheroS_deri.getSelectionModel().select(sr);
                            }

                            // For atto "2" the idoneity list is rebuilt with a null first entry.
                            // Elements with fewer than three parts are skipped.
                            if (atto_cert.equals("2")) {
                                String res = FXMLDocumentController.ricerca.idoneitaAnagGiacenza(prodotto).replace("null", "");
                                if (res.contains("#ERR:") == false) {
                                    if (res.equals("[]") == false) {
                                        String row[] = res.replace("[", "").replace("]", "").split(",");
                                        lista_cmbx_idoneita_deri.clear();
                                        lista_cmbx_idoneita_deri.add(null);
                                        for (int k = 0; k < row.length; k++) {
                                            String[] rowinrow = row[k].split("\\#@", -1);
                                            if (rowinrow.length > 2) {
                                                lista_cmbx_idoneita_deri.add(new IdoneitaImbSfuso(rowinrow[0].trim(), rowinrow[1].trim(), rowinrow[2].trim()));
                                            }
                                        }
                                    } 
                                } 
                                else 
                                {
                                   FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",res);
                                }

                                cmbx_idoneita_deri.setItems(lista_cmbx_idoneita_deri);
                                
                                // The stored protocol, date and certifier are wrapped in a new
                                // item and selected; with no protocol the first entry, null, is
                                // selected.
                                if (!num_prot.equals(""))
                                {
                                    IdoneitaImbSfuso d = new IdoneitaImbSfuso(num_prot, data_ido, ente_cert);
                                    cmbx_idoneita_deri.getSelectionModel().select(d);
                                }
                                else
                                {
                                     cmbx_idoneita_deri.getSelectionModel().selectFirst();
                                }  
                             
                                
                            }
                           
                                
                        } 
                        else if (tipo_mov.equals("C") && prod_stato.equals("F")) 
                        {
                            
                            // C side: the same lookups as for S, with the quantities kept as
                            // stored, which are positive.
                            String categoriaC = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                            String umC = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoriaC);
                            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                            double massaC = 0;
                            String stato_fisicoC = "";

                            JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                            for (int j = 0; j < ar.length(); j++) {
                                JSONObject obj = ar.getJSONObject(j);
                                massaC = obj.getDouble("sian_massa_volumica");
                                stato_fisicoC = obj.getString("sian_cod_stato_fisico");

                            }

                            if (!stato_fisicoC.equals("1") && !stato_fisicoC.equals(""))
                            {
                               //LOTTI
                                String h = "";
                                tipoSQL = new ArrayList<>();
                                strSQL = new ArrayList<>();
                                lastID = new ArrayList<>();
                                lastID.add(false);
                                tipoSQL.add("select");
                                strSQL.add("SELECT b.cod_lotto,a.id,IFNULL(d.codice,'') AS codice,IFNULL(d.descrizione,'') AS descrizione,IFNULL(c.serie,'') AS serie,IFNULL(c.n_etic_mov_da,0) AS n_etic_mov_da ,IFNULL(c.n_etic_mov_a,0) AS n_etic_mov_a,IFNULL(c.qta_mov,0) AS n_etic_mov_tot,b.qta FROM c_movimenti AS a LEFT JOIN c_movimenti_lotti AS b ON a.id=b.id_mov LEFT JOIN c_movimenti_etic AS c ON a.id=c.id_mov LEFT JOIN gen_tipo_vino_ana_mx AS d ON b.mx_art=d.codice AND a.azienda=d.azienda AND a.sotto_az=d.sotto_az AND a.icqrf=d.icqrf AND a.cod_committente=d.cod_committente WHERE a.id=" + id_mov);
                                str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

                                if (data_select.contains("#ERR:") == false) {
                                    JSONArray arrayJsofn = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    for (int j = 0; j < arrayJsofn.length(); j++) {
                                        try {
                                            JSONObject recd = arrayJsofn.getJSONObject(j);
                                            // Stored C lot quantities are positive and used as
                                            // they are.
                                            lista_table_lottoC_deri.add(new ColumnTablePoolCompletaImbottigliato(recd.getInt("id"), "","", recd.getString("codice"), recd.getString("descrizione"), recd.getString("serie"), String.valueOf(recd.getInt("n_etic_mov_da")).replace("null", ""), String.valueOf(recd.getInt("n_etic_mov_a")).replace("null", "") + "", String.valueOf(recd.getInt("n_etic_mov_tot")).replace("null", ""), "", "", "", "", "", recd.getString("cod_lotto"), recd.getDouble("qta")));
                                        } catch (Exception ex) 
                                        {
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",ex.toString());
                                        }
                                       
                                    }
                                } 
                                else 
                                {
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                                }

                                v_boxlottiC_deri.setVisible(true);
                                v_boxvascaC_deri.setVisible(false);
                                v_boxlottiC_deri.setManaged(true);   
                                v_boxvascaC_deri.setManaged(false);
                            } 
                            else 
                            {
                                // Tank reload for the C side, using the same unit test as the S
                                // side.
                                if (umC.toLowerCase().equals("l") || (umC.toLowerCase().equals("kg")  && massaC  > 0)) 
                                {
                                    tipoSQL = new ArrayList<>();
                                    strSQL = new ArrayList<>();
                                    lastID = new ArrayList<>();
                                    lastID.add(false);
                                    tipoSQL.add("select");
                                    strSQL.add("SELECT b.flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov=" + id_mov + " GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                    str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

                                    if (data_select.contains("#ERR:") == false) {
                                        double qta = 0;
                                        JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                        for (int j = 0; j < arr.length(); j++) {
                                            try {
                                                JSONObject rec_internal = arr.getJSONObject(j);

                                                // The C quantity is used with its stored sign, and
                                                // the same giacenza and residuo formulas as on the S
                                                // side apply to it.
                                                qta = rec_internal.getDouble("qta_mov");

                                                int id = rec_internal.getInt("id");
                                                double giacenza_back = 0;
                                                double residuo_back = 0;
                                                double kg = 0;
                                                JSONArray array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                                for (int jy = 0; jy < array.length(); jy++) {
                                                    JSONObject recd = array.getJSONObject(jy);
                                                    recd.getInt("id");
                                                    giacenza_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza") + qta, 3);
                                                    residuo_back = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo") - (qta / 100), 2);
                                                    if (massa > 0 && massa < 99) {
                                                        kg = qta * massa;
                                                    } else {
                                                        kg = qta;
                                                    }
                                                    boolean relbool = false;
                                                    int fbs_int = rec_internal.getInt("flg_invio_sian");
                                                    if (fbs_int == 1) {
                                                        relbool = true;
                                                    }
                                                    lista_table_vascaC_deri.add(new ColumnTablePoolSimple(id, rec_internal.getString("codice_vaso"), rec_internal.getString("descr_vaso"), giacenza_back, residuo_back, FXMLDocumentController.util.MyMathRound(qta, 3), FXMLDocumentController.util.MyMathRound(kg, 3), relbool, recd.getDouble("capacita")));
                                                }
                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                                                return;
                                            }
                                        }

                                    }


                                } else {
                                    // Fallback row for the C side. Its litres and kg keep the
                                    // stored sign, while the stock is still the current litres
                                    // minus qta_mov.
                                    JSONArray are = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                    double giacenza_back = 0;
                                    for (int j = 0; j < are.length(); j++) {
                                        JSONObject obj = are.getJSONObject(j);
                                        giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri") + (qta_mov * -1), 3);
                                    }

                                    lista_table_vascaC_deri.add(new ColumnTablePoolSimple(0, "", "", giacenza_back, 0, FXMLDocumentController.util.MyMathRound((litri), 3), FXMLDocumentController.util.MyMathRound((qta_mov), 3), false, 0.0));
                                }

                                table_vascaC_deri.setItems(lista_table_vascaC_deri);
                                v_boxlottiC_deri.setVisible(false);
                                v_boxvascaC_deri.setVisible(true);
                                v_boxlottiC_deri.setManaged(false);   
                                v_boxvascaC_deri.setManaged(true);
                            }
                            
                            // The C certification fields come straight from the movement row; an
                            // empty date clears the picker.
                            editText_numprot_deri.setText(num_prot);
                            
                            editText_entecert_deri.setText(ente_cert);
                            
                            if(data_ido.equals(""))
                            {
                                 dtp_dataido_deri.setValue(null);
                            }
                            else
                            {
                                 dtp_dataido_deri.setValue(LocalDate.parse(data_ido)); 
                            }
                                
                            //vasche
                            table_vascaC_deri.setItems(lista_table_vascaC_deri);
                            
                            //lotti
                            table_lottoC_deri.setItems(lista_table_lottoC_deri);
                            
                            
                            editText_prodottoC_deri.setText(prodotto);
                            editText_prodottoC_deri.setEditable(false);
                            editText_prodottodescrC_deri.setText(descrizione);


                            editText_titoloalcoltotC_deri.setText(titolo_alcol_tot);
                            editText_titoloalcoleffC_deri.setText(titolo_alcol_eff);
                            editText_percigpC_deri.setText(percigp);

                            if (tenore_zucchero.equals("")) {
                                cmbx_tenorezuccheroC_deri.getSelectionModel().selectFirst();
                            } else {
                                // The C combo is selected by the plain code string, unlike the S
                                // combo, which uses a CodiceDescrizione item.
                                cmbx_tenorezuccheroC_deri.getSelectionModel().select(tenore_zucchero);
                            }


                        }

                        // The justifying-document date and number are operation fields and end up
                        // with the same values whichever movement writes them.
                        if (data_documento_giust.equals("")) {
                            dtp_datadocgiust_deri.setValue(null);
                        }
                        else
                        {
                            dtp_datadocgiust_deri.setValue(LocalDate.parse(data_documento_giust));
                        }
                        
                        editText_numdocgiust_deri.setText(num_doc_giust);

                        // No stored esonero code selects the first entry of the esonero list.
                        if (esonero_deroga.equals("")) {    
                            cmbx_esoneroderoga_deri.getSelectionModel().selectFirst();
                        } else {
                            cmbx_esoneroderoga_deri.getSelectionModel().select(esonero_deroga);
                        }

                        txtArea_note_deri.setText(note);

                    } catch (JSONException ex) {
                       FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                    }

                }
                // Edit mode starts only after every row has been processed, including rows whose
                // JSON error was caught and shown.
                flag_modifica=true;
            } else {
               // A failing movement query ends here without entering edit mode.
               FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
               return;
            }
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
        }

    }


    /**
     * Builds and sends one batched request for the whole operation: an optional delete of the old
     * row, the operation insert, movements with their lots, tags and tanks for both sides, the
     * SIAN update and the document links. A server error deletes this save's documents.
     */
    private void insert_update(String data_oper, String tipovinoS, String tipovinoC, String capacitaS, String capacitaC, String stato_fisicoS, String stato_fisicoC, String num_protS, String ente_certS, String data_idoS, double qtaS, double qtaC, String num_protC, String ente_certC, String data_idoC, String note, String esonero_deroga, String data_doc_giust, String num_doc_giust, String titolo_alcol_totS, String titolo_alcol_potS, String titolo_alcol_effS, String titolo_alcol_totC, String titolo_alcol_potC, String titolo_alcol_effC, String perc_igpS, String perc_igpC, String tenore_zuccheroS, String tenore_zuccheroC) throws JSONException, IOException, FileNotFoundException, URISyntaxException {

        HashMap map = FXMLDocumentController.util.getParameters();
        Boolean.parseBoolean(map.get("SIAN_INVIO_VASI").toString());

        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "", data_select = "";
        String tipo_ins[][] = null;
        String valore[][] = null;
        int iterator = 0;

        tipoSQL = new ArrayList<>();
        strSQL = new ArrayList<>();
        lenghtBidimensionalArray = new ArrayList<>();
        lastID = new ArrayList<>();
        // countS reserves 3 array rows per S tank for units in litres or in kg with a density,
        // otherwise 1. It only sizes the arrays.
        String categoriaS = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(tipovinoS);
        String umS = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoriaS);
        int countS = 0;
        double massaS = 0.;
        if (umS.toLowerCase().equals("l")) {
            countS += 3;
        } else {
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(tipovinoS);
            JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                massaS = obj.getDouble("sian_massa_volumica");
            }
            if (massaS > 0) {
                countS += 3;
            } else {
                countS += 1;
            }

        }
        int countC = 0;
        double massaC = 0.;
        String categoriaC = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(tipovinoC);
        String umC = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoriaC);
        if (umC.toLowerCase().equals("l")) {
            countC += 3;
        } else {
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(tipovinoC);
            JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                massaC = obj.getDouble("sian_massa_volumica");
            }
            if (massaC > 0) {
                countC += 3;
            } else {
                countC += 1;
            }
        }

        HashMap lis = FXMLDocumentController.util.getParameters();

        lis.get("MEXAL_COLLEGAMENTO").toString();
        lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        int val = 0;
        int countcheck = 0;
        // A positive SIAN id reserves one extra row for the update written at the end.
        if (Integer.parseInt(check_idSian_deri.getText().toString().trim()) > 0) {
            countcheck = 1;
        }
        int tru = 0;
        if (flag_modifica) {
            tru = 3;
        } else {
            tru = 2;
        }
        // Row count for the batch arrays. tru covers the operation insert and the SET @id_oper
        // row, plus the DELETE row when editing. countcheck adds the SIAN update row. Each lot
        // reserves 4 rows: movement, SET @id_mov, lot and tags. Each vessel reserves countS or
        // countC rows. Each bulk side reserves 2 rows: movement and SET @id_mov. Each docsMX entry
        // reserves one. Example: new operation, SIAN id 0, a bulk litre unload with two vessels, a
        // bulk load with no vessels and no documents gives 2 + 0 + 3*2 + 2 + 2 = 12 rows.
        val = tru + countcheck + (countS * lista_table_vascaS_deri.size()) + (lista_table_vascaC_deri.size() * countC) + (lista_table_lottoS_deri.size() * 4) + (lista_table_lottoC_deri.size() * 4) + docsMX.size()
                + ((stato_fisicoS.equals("1") || stato_fisicoS.equals("")) ? 2 : 0) + ((stato_fisicoC.equals("1") || stato_fisicoC.equals("")) ? 2 : 0);
        // Each statement row has room for up to 35 bound values.
        tipo_ins = new String[val][35];
        valore = new String[val][35];
        //IF MODIFICA
        if (flag_modifica) {
            // When editing, the old operation row is deleted first in the same batch, and the
            // operation is inserted again with a new id.
            strSQL.add("DELETE FROM c_operazioni WHERE id=" + idRowSelected);
            tipoSQL.add("delete");
            lastID.add(false);
            tipo_ins[iterator][0] = ""; //separatore
            valore[iterator][0] = "";
            lenghtBidimensionalArray.add(0);
            iterator++;
        }
        //OPERAZIONE
        FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "DR",
                data_oper,
                "0", "", "", "", "",
                "", "", "", "",
                "", "", "", "",
                "", "", "", "",
                "", "", "", "",
                "0", FXMLDocumentController.GLOBAL_CODCOMM, esonero_deroga,
                note, "1", "", data_doc_giust, num_doc_giust, "0");
        // Copies the statement that insert_c_operazioni left in sqlUtil's public lists into this
        // batch. The same copy follows every sqlUtil call below, before the next call.
        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        // The arrays from sqlUtil replace this whole row of tipo_ins and valore.
        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
        iterator++;
        //ID Operazione
        lastID.add(false);
        tipoSQL.add("insert");
        // Saves the new operation id in a session variable, which every later statement of this
        // request refers to as @id_oper.
        strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = ""; //separatore
        valore[iterator][0] = "";
        iterator++;

        // One movement per S lot. qta and litri are minus the package count times capacitaS; for
        // example, 24 packages of 0.75 give -18.0.
        for (int i = 0; i < lista_table_lottoS_deri.size(); i++) {
            //-------------------------------INSERISCO MOVIMENTI DI SCARICO--------------------------------
            //Inserisco il movimento
            azienda = FXMLDocumentController.GLOBAL_AZIENDA;
            sotto_az = FXMLDocumentController.GLOBAL_SOTTOAZZ;
            id_oper = "@id_oper";
            tipo_mov = "S";
            prodotto = tipovinoS;
            num_prot_ido = num_protS;
            n_confez = lista_table_lottoS_deri.get(i).getColumn_qta() + "";
            volume = capacitaS + "";
            qta = (-1.0 * (lista_table_lottoS_deri.get(i).getColumn_qta() * (Double.parseDouble(capacitaS)))) + "";

            litri = (-1.0 * (lista_table_lottoS_deri.get(i).getColumn_qta() * (Double.parseDouble(capacitaS)))) + "";
            stato_fisico = stato_fisicoS;
            icqrf = FXMLDocumentController.GLOBAL_ICQRF;
            prod_stato = "B";
            ente_cert = ente_certS;
            data_ido = data_idoS;
            cod_committente = FXMLDocumentController.GLOBAL_CODCOMM;
            titolo_alcol_tot = titolo_alcol_totS;
            titolo_alcol_pot = titolo_alcol_potS;
            titolo_alcol_eff = titolo_alcol_effS;
            perc_igp = perc_igpS;
            tenore_zucchero = tenore_zuccheroS;
            cod_prod_mx = lista_table_lottoS_deri.get(i).getColumn_prodottomexal();

            FXMLDocumentController.sqlUtil.insert_c_movimenti(azienda, sotto_az, id_oper, tipo_mov, prodotto,
                    num_prot_ido, ente_cert, data_ido, volume, qta, litri,
                    stato_fisico, icqrf, prod_stato, n_confez, cod_committente, cod_prod_mx,
                    gg_invecchiamento, perc_igp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, tenore_zucchero, "", "", "", "", "");
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
            //ID movimento
            lastID.add(false);
            tipoSQL.add("insert");
            // Each movement's id is saved in @id_mov right away, for the lot, tag and tank rows
            // that follow it.
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = ""; //separatore
            valore[iterator][0] = "";
            iterator++;

            //Inserisco il lotto
            FXMLDocumentController.sqlUtil.insert_c_movimenti_lotti("@id_mov", azienda, sotto_az, lista_table_lottoS_deri.get(i).getColumn_lotto(), (-1.0 * lista_table_lottoS_deri.get(i).getColumn_qta()) + "", icqrf, cod_prod_mx, cod_committente);
            // The lot row just built stores the package count negated, and the lot's linked
            // product code.
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;

            if (!(lista_table_lottoS_deri.get(i).getColumn_serie().equals(""))) {
                //Inserisco fascette
                azienda = FXMLDocumentController.GLOBAL_AZIENDA;
                // Tag rows are added only for lots with a serie. Empty "a", "da" and total values
                // become "0".
                sotto_az = FXMLDocumentController.GLOBAL_SOTTOAZZ;
                id_ido = "0";
                id_mov = "@id_mov";
                prodotto = tipovinoS;
                cod_lotto = lista_table_lottoS_deri.get(i).getColumn_lotto();
                data_mov = data_oper;
                fascette_serie = lista_table_lottoS_deri.get(i).getColumn_serie();
                fascette_tot = lista_table_lottoS_deri.get(i).getColumn_tot();
                fascette_da = lista_table_lottoS_deri.get(i).getColumn_da();
                fascette_a = lista_table_lottoS_deri.get(i).getColumn_a();
                icqrf = FXMLDocumentController.GLOBAL_ICQRF;
                capacita = capacitaS;
                cod_committente = FXMLDocumentController.GLOBAL_CODCOMM;
                if (fascette_a.equals("")) {
                    fascette_a = "0";
                }
                if (fascette_da.equals("")) {
                    fascette_da = "0";
                }
                if (fascette_tot.equals("")) {
                    fascette_tot = "0";
                }
                FXMLDocumentController.sqlUtil.insert_c_movimenti_etic(azienda, sotto_az, id_ido, id_mov, prodotto, cod_lotto,
                        data_mov, fascette_serie, fascette_tot, fascette_da, fascette_a, icqrf, capacita, cod_committente);
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;
            }

        }
        //Inoltro movimento sfuso
        if (stato_fisicoS.equals("1") || stato_fisicoS.equals("")) {
            // A bulk S side needs the linked product code. An "#ERR" reply ends insert_update
            // before anything is sent.
            String res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(tipovinoS);
            String cod_prod_mx = "";
            if (res.equals("#ERR")) {
                return;
            } else {
                cod_prod_mx = res;
            }
            //Inserisco il movimento
            azienda = FXMLDocumentController.GLOBAL_AZIENDA;
            // One S movement carrying the whole qtaS, negated, as both qta and litri.
            sotto_az = FXMLDocumentController.GLOBAL_SOTTOAZZ;
            id_oper = "@id_oper";
            tipo_mov = "S";
            prodotto = tipovinoS;
            num_prot_ido = num_protS;
            n_confez = "0";
            volume = capacitaS + "";
            qta = (-1.0 * qtaS) + "";
            litri = (-1.0 * qtaS) + "";
            stato_fisico = stato_fisicoS;
            icqrf = FXMLDocumentController.GLOBAL_ICQRF;
            prod_stato = "B";
            ente_cert = ente_certS;
            data_ido = data_idoS;
            cod_committente = FXMLDocumentController.GLOBAL_CODCOMM;
            titolo_alcol_tot = titolo_alcol_totS;
            titolo_alcol_pot = titolo_alcol_potS;
            titolo_alcol_eff = titolo_alcol_effS;
            perc_igp = perc_igpS;
            tenore_zucchero = tenore_zuccheroS;
            FXMLDocumentController.sqlUtil.insert_c_movimenti(azienda, sotto_az, id_oper, tipo_mov, prodotto,
                    num_prot_ido, ente_cert, data_ido, volume, qta, litri,
                    stato_fisico, icqrf, prod_stato, n_confez, cod_committente, cod_prod_mx,
                    gg_invecchiamento, perc_igp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, tenore_zucchero, "", "", "", "", "");
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;

            //ID movimento
            lastID.add(false);
            tipoSQL.add("insert");
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = ""; //separatore
            valore[iterator][0] = "";
            iterator++;

            // Tank rows are written only for units in litres or in kg with a density, each with
            // its litres negated and the DR code.
            if (umS.toLowerCase().equals("l") || (umS.toLowerCase().equals("kg") && massaS > 0)) {
                for (int i = 0; i < lista_table_vascaS_deri.size(); i++) {
                    int flg_invio_sian = 0;
                    if (lista_table_vascaS_deri.get(i).getColumn_invio()) {
                        flg_invio_sian = 1;
                    }
                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(azienda, sotto_az, "@id_mov", lista_table_vascaS_deri.get(i).getColumn_id() + "", "0", "DR", prodotto, (-1.0 * lista_table_vascaS_deri.get(i).getColumn_qtaL()) + "", icqrf, cod_committente, flg_invio_sian + "");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;
                }
            }
        }

        for (int i = 0; i < lista_table_lottoC_deri.size(); i++) {
            //-------------------------------INSERISCO MOVIMENTI DI carico su deposito--------------------------------
            //Inserisco il movimento
            azienda = FXMLDocumentController.GLOBAL_AZIENDA;
            // One C movement per lot. qta and litri are the package count times capacitaC, with a
            // positive sign.
            sotto_az = FXMLDocumentController.GLOBAL_SOTTOAZZ;
            id_oper = "@id_oper";
            tipo_mov = "C";
            prodotto = tipovinoC;
            num_prot_ido = num_protC;
            n_confez = lista_table_lottoC_deri.get(i).getColumn_qta() + "";
            volume = capacitaC + "";
            qta = (lista_table_lottoC_deri.get(i).getColumn_qta() * (Double.parseDouble(capacitaC))) + "";

            litri = (lista_table_lottoC_deri.get(i).getColumn_qta() * (Double.parseDouble(capacitaC))) + "";
            stato_fisico = stato_fisicoC;
            icqrf = FXMLDocumentController.GLOBAL_ICQRF;
            prod_stato = "F";
            ente_cert = ente_certC;
            data_ido = data_idoC;
            cod_committente = FXMLDocumentController.GLOBAL_CODCOMM;
            titolo_alcol_tot = titolo_alcol_totC;
            titolo_alcol_pot = titolo_alcol_potC;
            titolo_alcol_eff = titolo_alcol_effC;
            cod_lotto = lista_table_lottoC_deri.get(i).getColumn_lotto();
            perc_igp = perc_igpC;
            tenore_zucchero = tenore_zuccheroC;
            cod_prod_mx = lista_table_lottoC_deri.get(i).getColumn_prodottomexal();

            FXMLDocumentController.sqlUtil.insert_c_movimenti(azienda, sotto_az, id_oper, tipo_mov, prodotto,
                    num_prot_ido, ente_cert, data_ido, volume, qta, litri,
                    stato_fisico, icqrf, prod_stato, n_confez, cod_committente, cod_prod_mx,
                    gg_invecchiamento, perc_igp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, tenore_zucchero, "", "", "", "", "");
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
            //ID movimento
            lastID.add(false);
            tipoSQL.add("insert");
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = ""; //separatore
            valore[iterator][0] = "";
            iterator++;

            //Inserisco il lotto
            FXMLDocumentController.sqlUtil.insert_c_movimenti_lotti("@id_mov", azienda, sotto_az, lista_table_lottoC_deri.get(i).getColumn_lotto(), n_confez, icqrf, cod_prod_mx, cod_committente);
            // C lot rows store the package count as entered, with a positive sign.
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;

            if (!(lista_table_lottoC_deri.get(i).getColumn_serie().equals(""))) {
                //Inserisco le fascette
                azienda = FXMLDocumentController.GLOBAL_AZIENDA;
                // C tag rows are filled the same way as the S ones, with the prodotto and capacita
                // values assigned below.
                sotto_az = FXMLDocumentController.GLOBAL_SOTTOAZZ;
                id_ido = "0";
                id_mov = "@id_mov";
                prodotto = tipovinoS;
                cod_lotto = lista_table_lottoC_deri.get(i).getColumn_lotto();
                data_mov = data_oper;
                fascette_serie = lista_table_lottoC_deri.get(i).getColumn_serie();
                fascette_tot = lista_table_lottoC_deri.get(i).getColumn_tot();
                fascette_da = lista_table_lottoC_deri.get(i).getColumn_da();
                fascette_a = lista_table_lottoC_deri.get(i).getColumn_a();
                icqrf = FXMLDocumentController.GLOBAL_ICQRF;
                capacita = capacitaS;
                cod_committente = FXMLDocumentController.GLOBAL_CODCOMM;
                if (fascette_a.equals("")) {
                    fascette_a = "0";
                }
                if (fascette_da.equals("")) {
                    fascette_da = "0";
                }
                if (fascette_tot.equals("")) {
                    fascette_tot = "0";
                }
                FXMLDocumentController.sqlUtil.insert_c_movimenti_etic(azienda, sotto_az, id_ido, id_mov, prodotto, cod_lotto, data_mov, fascette_serie, fascette_tot, fascette_da, fascette_a, icqrf, capacita, cod_committente);
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[25]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[25]);
                iterator++;

            }

        }

        //Inoltro movimento sfuso
        if (stato_fisicoC.equals("1") || stato_fisicoC.equals("")) {
            // Bulk C side: the linked product code is needed here too, and an "#ERR" reply ends
            // insert_update before sending.
            String res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(tipovinoC);
            String cod_prod_mx = "";
            if (res.equals("#ERR")) {
                return;
            } else {
                cod_prod_mx = res;
            }
            //Inserisco il movimento
            azienda = FXMLDocumentController.GLOBAL_AZIENDA;
            // One C movement with qtaC as both qta and litri.
            sotto_az = FXMLDocumentController.GLOBAL_SOTTOAZZ;
            id_oper = "@id_oper";
            tipo_mov = "C";
            prodotto = tipovinoC;
            num_prot_ido = num_protC;
            n_confez = "0";
            volume = capacitaC + "";
            qta = qtaC + "";
            litri = qtaC + "";
            stato_fisico = stato_fisicoC;
            icqrf = FXMLDocumentController.GLOBAL_ICQRF;
            prod_stato = "F";
            ente_cert = ente_certC;
            data_ido = data_idoC;
            cod_committente = FXMLDocumentController.GLOBAL_CODCOMM;
            titolo_alcol_tot = titolo_alcol_totC;
            titolo_alcol_pot = titolo_alcol_potC;
            titolo_alcol_eff = titolo_alcol_effC;
            perc_igp = perc_igpC;
            tenore_zucchero = tenore_zuccheroC;
            FXMLDocumentController.sqlUtil.insert_c_movimenti(azienda, sotto_az, id_oper, tipo_mov, prodotto,
                    num_prot_ido, ente_cert, data_ido, volume, qta, litri,
                    stato_fisico, icqrf, prod_stato, n_confez, cod_committente, cod_prod_mx,
                    gg_invecchiamento, perc_igp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, tenore_zucchero, "", "", "", "", "");
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
            //ID movimento
            lastID.add(false);
            tipoSQL.add("insert");
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = ""; //separatore
            valore[iterator][0] = "";
            iterator++;

            // C tank rows keep each tank's litres positive.
            if (umC.toLowerCase().equals("l") || (umC.toLowerCase().equals("kg") && massaC > 0)) {
                for (int i = 0; i < lista_table_vascaC_deri.size(); i++) {
                    int flg_invio_sian = 0;
                    if (lista_table_vascaC_deri.get(i).getColumn_invio()) {
                        flg_invio_sian = 1;
                    }
                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(azienda, sotto_az, "@id_mov", lista_table_vascaC_deri.get(i).getColumn_id() + "", "0", "DR", prodotto, lista_table_vascaC_deri.get(i).getColumn_qtaL() + "", icqrf, cod_committente, flg_invio_sian + "");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;
                }
            }
        }

        // Runs only for a positive SIAN id. Ticked, or unticked without a confirmed date change,
        // keeps the id with today's date; unticked with a confirmed change writes id 0 and a zero
        // date.
        if (Integer.parseInt(check_idSian_deri.getText().trim()) > 0) {
            //Aggiorna l'id e la data di invio SIAN dell'operazione
            lastID.add(false);
            tipoSQL.add("update");
            boolean er = check_idSian_deri.isSelected();
            String hj = "UPDATE c_operazioni SET invio_sian_id=";
            if (er) {
                hj += Integer.parseInt(check_idSian_deri.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
            } else if (!er && !controlIfChangeDate) {
                hj += Integer.parseInt(check_idSian_deri.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";

            } else if (!er && controlIfChangeDate) {
                hj += "0,invio_sian_data='0000-00-00' ";
            }
            hj += "WHERE id=" + "@id_oper";
            strSQL.add(hj);
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = ""; //separatore
            valore[iterator][0] = "";
            iterator++;
        }

        //------- Documenti MEXAL
        for (int i = 0; i < docsMX.size(); i++) {
            // Fields 0 to 6 of each document string give sigla, series, number, date, movement
            // type, causale and warehouse. Numbers are parsed as doubles and floored.
            String campi[] = docsMX.get(i).trim().split("\\|");
            String sigla = campi[0];
            int serie = (int) Math.floor(Double.parseDouble(campi[1]));
            int numero = (int) Math.floor(Double.parseDouble(campi[2]));
            int causale = (int) Math.floor(Double.parseDouble(campi[5]));
            int magazzino = (int) Math.floor(Double.parseDouble(campi[6]));
            String anno = campi[3].substring(0, 4);
            String mese = campi[3].substring(4, 6);
            String gg = campi[3].substring(6, 8);
            String data = anno + "-" + mese + "-" + gg;
            String tipo_mov = campi[4];
            FXMLDocumentController.sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "@id_oper", sigla, serie + "", numero + "", data, causale + "", magazzino + "", "", "", "", "", "", "", "", "", "", "", "", "", "", tipo_mov, FXMLDocumentController.GLOBAL_CODCOMM);
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
        }
        //**********SEND REQUEST****//
        String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
        // The whole batch goes out in one request.
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
        // On error, the documents created by salva are deleted and the form is kept as it is, so
        // the user can try again.
        if (data_select.contains("#ERR:")) {
            annullaDocsMX();
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        } else {
            // On success the form is cleared, the fields unlocked, the boxes hidden and the list
            // reloaded.
            resetta();
            editText_prodottoS_deri.setEditable(true);
            editText_prodottoC_deri.setEditable(true);
            invisibleVBoxDeri();
            refreshLista();
            flag_modifica = false;
            FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");
        }
    }

    /**
     * Clears the current list, then replaces it with the DR operations from ricerca, asking with
     * the negated WBS_SHOW_LISTE_OPERAZIONI.
     */
    public void refreshLista() throws JSONException {

        lista_operazioni.clear();
        lista_operazioni = FXMLDocumentController.ricerca.refreshListaOperazioni("DR", -WBS_SHOW_LISTE_OPERAZIONI);
        table_operazioni.setItems(lista_operazioni);

    }
}
