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
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.CertificazioneComboBox;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;

// Controller of the DIST tab. It holds the field declarations, the product-edit button
// handlers and the cell-edit handlers that keep quantities in kilograms and litres in step.
public class TabDISTController implements Initializable {

	ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
	ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
	ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
	ObservableList<ColumnTablePoolCompleta> lista_4 = FXCollections.observableArrayList();
	ObservableList<ColumnTablePoolCompleta> lista_5 = FXCollections.observableArrayList();

	ObservableList<CertificazioneComboBox> items = FXCollections.observableArrayList();

	ObservableList<CodiceDescrizione> lista_metodope = FXCollections.observableArrayList();
	ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();

	List<String> docsMX = null;

	int idRowSelected = 0;

	@FXML
	private Label label_Sian;
	/**
	 * This key is built once, when the controller is created, from the global values at that
	 * moment. Later changes to those globals do not change it. It prefixes every openTabs entry,
	 * so the registry tab is tracked separately for each combination of those values.
	 */
	String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ
			+ FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;

	@FXML
	private AnchorPane anchormaster;

	// ##########################################################################
	// DATI OPERAZIONE
	// ##########################################################################
	@FXML
	private CheckBox check_idSian;
	
	@FXML
	private DatePicker dtp_dataoper;

	@FXML
	private TextArea note;

	// ##########################################################################
	// TABELLE MAGAZZINI
	// ##########################################################################

	// -----------------------------------------------
	// TABELLA MAGAZZINO PRODOTTO
	// -----------------------------------------------
	@FXML public TextField editText_prodotto2;
	@FXML private TextField editText_prodottodescr2;
	@FXML private TextField editText_titoloalcoleff2;
	@FXML private TextField editText_altrevarieta2;	
	@FXML private TableView<ColumnTablePoolCompleta> table_1;
	@FXML private TableColumn<ColumnTablePoolCompleta, Integer> column_id1;
	@FXML private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio1;
	@FXML private TableColumn<ColumnTablePoolCompleta, String> column_prodotto1;
	@FXML private TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr1;	
	@FXML private TableColumn<ColumnTablePoolCompleta, String> column_codice1;
	@FXML private TableColumn<ColumnTablePoolCompleta, String> column_descrizione1;
	@FXML private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza1;
	@FXML private TableColumn<ColumnTablePoolCompleta, Double> column_capacita1;	
	@FXML private TableColumn<ColumnTablePoolCompleta, Double> column_residuo1;
	@FXML private TableColumn<ColumnTablePoolCompleta, String> column_percigp1;
	@FXML private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltot1;
	@FXML private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpot1;
	@FXML private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleff1;
	@FXML private TableColumn<ColumnTablePoolCompleta, String> column_altrevarieta1;
	@FXML private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL1;
	@FXML private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg1;

	// -----------------------------------------------
	// TABELLA MAGAZZINO PRODOTTO 3
	// -----------------------------------------------
	@FXML public TextField editText_prodotto3;
	@FXML private TextField editText_prodottodescr3;	
	@FXML private TextField editText_titoloalcoleff3;
	
	@FXML private TableView<ColumnTablePoolCompleta> table_2;
	@FXML private TableColumn<ColumnTablePoolCompleta, Integer> column_id2;
	@FXML private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio2;
	@FXML private TableColumn<ColumnTablePoolCompleta, String> column_codice2;
	@FXML private TableColumn<ColumnTablePoolCompleta, String> column_descrizione2;
	@FXML private TableColumn<ColumnTablePoolCompleta, Double> column_capacita2;
	@FXML private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza2;
	@FXML private TableColumn<ColumnTablePoolCompleta, Double> column_residuo2;
	@FXML private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL2;
	@FXML private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg2;

	@FXML private TableView<ColumnTablePoolCompleta> table_3;
	@FXML private TableColumn<ColumnTablePoolCompleta, Integer> column_id3;
	@FXML private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio3;
	@FXML private TableColumn<ColumnTablePoolCompleta, String> column_codice3;
	@FXML private TableColumn<ColumnTablePoolCompleta, String> column_descrizione3;
	@FXML private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza3;
	@FXML private TableColumn<ColumnTablePoolCompleta, Double> column_capacita3;
	@FXML private TableColumn<ColumnTablePoolCompleta, Double> column_residuo3;
	@FXML private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL3;
	@FXML private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg3;

	// -----------------------------------------------
	// TABELLA SELEZIONA OPERAZIONE
	// -----------------------------------------------
	@FXML public TableView<ColumnTableOperazioniCantina> table_operazioni;
	@FXML TableColumn<ColumnTableOperazioniCantina, Boolean> checked;
	@FXML TableColumn<ColumnTableOperazioniCantina, Integer> column_id;
	@FXML TableColumn<ColumnTableOperazioniCantina, Integer> column_progressivo;
	@FXML TableColumn<ColumnTableOperazioniCantina, String> column_data;
	@FXML TableColumn<ColumnTableOperazioniCantina, String> column_operazione;
	@FXML TableColumn<ColumnTableOperazioniCantina, String> column_codicetipovino;
	@FXML TableColumn<ColumnTableOperazioniCantina, Double> column_qta;

	// ##########################################################################
	// GLOBAL
	// ##########################################################################
	public boolean flag_modifica = false;
	boolean GESTIONE_VASCHE = false;
	boolean KG_ROUNDUP = false;
	public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();

	
	Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
	boolean controlIfChangeDate = false;

	
	
	/**
	 * Opens the product registry for the code in editText_prodotto2. An empty field does nothing.
	 * At most one registry tab is kept per key: an existing tab gets its content reloaded, and
	 * otherwise a new tab is created and registered.
	 */
	@FXML
	void btnActionModificaProdotto2(ActionEvent event) throws IOException, URISyntaxException {

		String prodotto = editText_prodotto2.getText();

		if (!prodotto.equals("")) {

			Tab openTab = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
			if ((openTab != null)) {

				FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
				// The registry view is reloaded in full, so anything unsaved in the previous
				// content of this tab is replaced.
				openTab.setContent(loader.load());
				final AnagProdottiController controller = loader.getController();
				controller.setProdottoModificaOperazione(prodotto);
				TabPane tabPane = openTab.getTabPane();
				final SingleSelectionModel<Tab> selectionModel = tabPane.getSelectionModel();
				selectionModel.select(openTab);

			} else {

				FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
				Parent content;
				content = loader.load();
				final AnagProdottiController controller = loader.getController();
				controller.setProdottoModificaOperazione(prodotto);
				Tab newTab = new Tab("ANAGRAFICA PRODOTTI");
				newTab.setContent(content);
				// This assumes the tab's TabPane is the grandparent of anchormaster. If the FXML
				// nesting changes, this cast fails.
				TabPane tabPane = (TabPane) anchormaster.getParent().getParent();
				tabPane.getTabs().add(newTab);
				tabPane.getSelectionModel().select(newTab);

				NavigatorICQRFController.openTabs.put(chiave + "AnagProdotti.fxml", newTab);
				// Removing the key on close means the next click creates a fresh tab instead of
				// reusing one that is detached.
				newTab.setOnClosed(new EventHandler<Event>() {

					@Override
					public void handle(Event t) {
						NavigatorICQRFController.openTabs.remove(chiave + "AnagProdotti.fxml");

					}

				});

			}


		}


	}

	/**
	 * Same as btnActionModificaProdotto2, but reads the product from editText_prodotto3. Both
	 * buttons share one registry tab under the same key.
	 */
	@FXML
	void btnActionModificaProdotto3(ActionEvent event) throws IOException, URISyntaxException {

		String prodotto = editText_prodotto3.getText();

		if (!prodotto.equals("")) {

			Tab openTab = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
			if ((openTab != null)) {

				FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
				openTab.setContent(loader.load());
				final AnagProdottiController controller = loader.getController();
				controller.setProdottoModificaOperazione(prodotto);
				TabPane tabPane = openTab.getTabPane();
				final SingleSelectionModel<Tab> selectionModel = tabPane.getSelectionModel();
				selectionModel.select(openTab);
			} else {

				FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
				Parent content;
				content = loader.load();
				final AnagProdottiController controller = loader.getController();
				controller.setProdottoModificaOperazione(prodotto);
				Tab newTab = new Tab("ANAGRAFICA PRODOTTI");
				newTab.setContent(content);
				TabPane tabPane = (TabPane) anchormaster.getParent().getParent();
				tabPane.getTabs().add(newTab);
				tabPane.getSelectionModel().select(newTab);

				NavigatorICQRFController.openTabs.put(chiave + "AnagProdotti.fxml", newTab);
				newTab.setOnClosed(new EventHandler<Event>() {

					@Override
					public void handle(Event t) {
						NavigatorICQRFController.openTabs.remove(chiave + "AnagProdotti.fxml");

					}

				});

			}


		}


	}

	/**
	 * Cell-edit handler for a quantity column. It derives the other unit from the product's
	 * volumic mass (massa). When GESTIONE_VASCHE is on and flag_modifica is off, it rejects
	 * quantities above the row's giacenza. The edited column is recognised only by its header
	 * containing "kg" in any case; any other header is treated as litres.
	 */
	public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> edit) throws JSONException {

		ColumnTablePoolCompleta row = edit.getRowValue();
		double giacenza = row.getColumn_giacenza();
		String nomeColonna = edit.getTableColumn().getText();
		final int id_vaso = row.getColumn_id();

		// Group vessels are exempt from the giacenza check below.
		final boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);

		String prodotto = row.getColumn_prodotto();

		String sian = "";
		String categoria = "";
		String um = "";
		String error = "";
		double massa = 0.0;

		// With no product, um stays empty and massa stays 0, so kg and litres are copied 1:1 and
		// no giacenza check runs.
		if (!prodotto.equals("")) {
			sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);			
			categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
			um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
			massa = 0.0;

			if (!sian.contains("#ERR")) {
				JSONArray sianArray = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
				// If the lookup returns several records, the last record's sian_massa_volumica
				// wins.
				for (int i = 0; i < sianArray.length(); i++) {
					final JSONObject sianObj = sianArray.getJSONObject(i);
					massa = sianObj.getDouble("sian_massa_volumica");
				}
			}

		}

		double qtaKg = 0;
		double qtaL = 0;

		if (nomeColonna.toLowerCase().contains("kg")) {

			qtaKg = (double) edit.getNewValue();

			// Conversion happens only when the unit is kg and massa is positive. Otherwise the two
			// quantities are equal.
			if (um.toLowerCase().equals("kg") && massa > 0) {

				// At 99 or above, massa is not used and kg equal litres. Example below 99: 100 kg
				// with massa 0.98 gives 100 / 0.98 = 102.0408, rounded to 3 decimals: 102.041 L.
				if (massa < 99) {
					qtaL = FXMLDocumentController.util.MyMathRound((qtaKg / massa), 3);
				} else {
					qtaL = qtaKg;
				}

			} else {
				qtaL = qtaKg;
			}

		} else {

			qtaL = (double) edit.getNewValue();

			if (um.toLowerCase().equals("kg") && massa > 0) {

				if (massa < 99) {
					// Example: 50 L with massa 0.98 gives 49.000 kg.
					qtaKg = FXMLDocumentController.util.MyMathRound((qtaL * massa), 3);
				} else {
					qtaKg = qtaL;
				}

			} else {
				qtaKg = qtaL;
			}

		}

		if (!flag_modifica) {

			if (GESTIONE_VASCHE) {

				if (!flg_gruppoVaso) {

					if ((um.toLowerCase().equals("kg") && massa > 0) || (um.toLowerCase().equals("l"))) {

						final double giacenzaCheck = giacenza;

						// The check compares litres, not kilograms, with giacenza, whichever
						// column was edited.
						if (qtaL <= giacenzaCheck) {

							((ColumnTablePoolCompleta) edit.getTableView().getItems().get(edit.getTablePosition().getRow()))
							.setColumn_qtaKg((double) edit.getNewValue());

						} else {
							error = "La Qta inserita non può essere superiore alla Giacenza.";
							FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
							// Returning here leaves both quantities on the row unchanged. This
							// step writes the new value to qtaKg whatever column was edited; the
							// block below then sets the counterpart.
							return;
						}

					} else {

						((ColumnTablePoolCompleta) edit.getTableView().getItems().get(edit.getTablePosition().getRow()))
						.setColumn_qtaKg((double) edit.getNewValue());

					}

				} else {
					((ColumnTablePoolCompleta) edit.getTableView().getItems().get(edit.getTablePosition().getRow()))
					.setColumn_qtaKg((double) edit.getNewValue());
				}


			} else {

				((ColumnTablePoolCompleta) edit.getTableView().getItems().get(edit.getTablePosition().getRow()))
				.setColumn_qtaKg((double) edit.getNewValue());
			}

		} else {

			((ColumnTablePoolCompleta) edit.getTableView().getItems().get(edit.getTablePosition().getRow()))
			.setColumn_qtaKg((double) edit.getNewValue());
		}


		// A kg edit only updates litres. A litre edit overwrites qtaKg with the converted value,
		// which is rounded up with RoundUpCeiling when KG_ROUNDUP is set.
		if (nomeColonna.toLowerCase().contains("kg")) {
			row.setColumn_qtaL(qtaL);
		} else {

			if (KG_ROUNDUP) {
				qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
			}

			row.setColumn_qtaKg(qtaKg);
		}


	}


	/**
	 * Mirror of scaricoControlloKg. The difference is that the checked value is written to qtaL
	 * before the counterpart is set. It uses the same header test, massa rules and giacenza check.
	 */
	public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> edit) throws JSONException {

		ColumnTablePoolCompleta row = edit.getRowValue();
		double giacenza = row.getColumn_giacenza();
		String nomeColonna = edit.getTableColumn().getText();
		final int id_vaso = row.getColumn_id();

		final boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);

		String prodotto = row.getColumn_prodotto();

		String sian = "";
		String categoria = "";
		String um = "";
		String error = "";
		double massa = 0.0;

		if (!prodotto.equals("")) {
			sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);			
			categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
			um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
			massa = 0.0;

			// A lookup result containing "#ERR" leaves massa at 0, which disables conversion and
			// the check for kg products.
			if (!sian.contains("#ERR")) {
				final JSONArray sianArray = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);

				for (int i = 0; i < sianArray.length(); i++) {

					final JSONObject sianObj = sianArray.getJSONObject(i);
					massa = sianObj.getDouble("sian_massa_volumica");

				}

			}

		}

		double qtaKg = 0;
		double qtaL = 0;

		if (nomeColonna.toLowerCase().contains("kg")) {

			qtaKg = (double) edit.getNewValue();

			if (um.toLowerCase().equals("kg") && massa > 0) {

				// The same threshold applies: at massa 99 or above, kg and litres are kept equal.
				if (massa < 99) {
					qtaL = FXMLDocumentController.util.MyMathRound((qtaKg / massa), 3);
				} else {
					qtaL = qtaKg;
				}

			} else {
				qtaL = qtaKg;
			}

		} else {

			qtaL = (double) edit.getNewValue();

			if (um.toLowerCase().equals("kg") && massa > 0) {

				if (massa < 99) {
					qtaKg = FXMLDocumentController.util.MyMathRound((qtaL * massa), 3);
				} else {
					qtaKg = qtaL;
				}

			} else {
				qtaKg = qtaL;
			}

		}

		if (!flag_modifica) {

			if (GESTIONE_VASCHE) {

				if (!flg_gruppoVaso) {

					// Products measured in litres are checked even without a massa. Kg products
					// need a positive massa to be checked.
					if ((um.toLowerCase().equals("kg") && massa > 0) || (um.toLowerCase().equals("l"))) {

						final double giacenzaCheck = giacenza;
						if (qtaL <= giacenzaCheck) {

							((ColumnTablePoolCompleta) edit.getTableView().getItems().get(edit.getTablePosition().getRow()))
							.setColumn_qtaL((double) edit.getNewValue());

						} else {
							error = "La Qta inserita non può essere superiore alla Giacenza.";
							FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
							// Rejected input keeps both quantities as they were before the edit.
							return;
						}

					} else {

						((ColumnTablePoolCompleta) edit.getTableView().getItems().get(edit.getTablePosition().getRow()))
						.setColumn_qtaL((double) edit.getNewValue());
					}

				} else {

					((ColumnTablePoolCompleta) edit.getTableView().getItems().get(edit.getTablePosition().getRow()))
					.setColumn_qtaL((double) edit.getNewValue());

				}


			} else {

				((ColumnTablePoolCompleta) edit.getTableView().getItems().get(edit.getTablePosition().getRow()))
				.setColumn_qtaL((double) edit.getNewValue());
				
			}

		} else {
			
			((ColumnTablePoolCompleta) edit.getTableView().getItems().get(edit.getTablePosition().getRow()))
			.setColumn_qtaL((double) edit.getNewValue());
			
		}


		// After a kg edit, the value written above to qtaL is replaced by the converted litres.
		// After a litre edit, qtaKg is recomputed, and rounded up when KG_ROUNDUP is set.
		if (nomeColonna.toLowerCase().contains("kg")) {

			row.setColumn_qtaL(qtaL);
			
		} else {

			if (KG_ROUNDUP) {
				qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
			}
			
			row.setColumn_qtaKg(qtaKg);
		}

	}

}
