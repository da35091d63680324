/*
 * Records, edits and deletes operations stored under code "DI", each made of unload rows for one
 * or more products taken from tanks (lista_1/table_1), a load of the product in editText_prodotto2
 * into the tanks of table_2 and a load of the product in editText_prodotto3 into the tanks of
 * table_3. The cell-edit handlers keep each row's litres and kilograms in step through the
 * product's density and, when tank management is on, check them against the tank's stock or free
 * room. salva validates the form, creates the unload and load documents through sk1Comm.SLCLCreate
 * and records their identifiers in docsMX, then calls insert_update, which sends every database
 * change as one batched request. If that request fails, annullaDocsMX deletes the documents again.
 * modifica reloads a saved operation into the same lists and sets flag_modifica, so the next save
 * first deletes the old operation row; idRowSelected, flag_modifica, docsMX and the three lists
 * are the state these steps share.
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
import javafx.scene.control.Alert.AlertType;
import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;
import vin.Class.CheckBoxTableCell;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleCarico3;
import vin.Class.EditingCellDoubleScarico3;
import vin.Class.EditingCellDoubleString;
import vin.Uility.Utility;
import java.io.FileNotFoundException;
import java.util.Optional;
import javafx.scene.control.TextInputDialog;
import static vin.controller.FXMLDocumentController.GLOBAL_AZIENDA;
import static vin.controller.FXMLDocumentController.GLOBAL_CODCOMM;
import static vin.controller.FXMLDocumentController.GLOBAL_ICQRF;
import static vin.controller.FXMLDocumentController.GLOBAL_IP;
import static vin.controller.FXMLDocumentController.GLOBAL_PORT;
import static vin.controller.FXMLDocumentController.GLOBAL_SOTTOAZZ;
import static vin.controller.FXMLDocumentController.jsonUtil;
import static vin.controller.FXMLDocumentController.sk1Comm;
import static vin.controller.FXMLDocumentController.toast;
import static vin.controller.FXMLDocumentController.util;
// Controller of the DIST tab. It holds the field declarations, the product-edit button
// handlers and the cell-edit handlers that keep quantities in kilograms and litres in step.
public class TabDISTController implements Initializable {

	/**
	 * Rows of table_1: the unload side. Each row holds a tank id (0 when the product has no tank),
	 * the product code, the tank's stock and free room, and the litres and kilograms to unload;
	 * salva adds these up into qtaL1/qtaKg1.
	 */
	ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
	/**
	 * Rows of table_2: the tanks that take the load of the product in editText_prodotto2. It is
	 * bound to table_2 in initialize, so btnAggiungi2 only has to add to this list.
	 */
	ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
	/**
	 * Rows of table_3: the tanks that take the load of the product in editText_prodotto3, filled
	 * by btnAggiungi3 and by modifica.
	 */
	ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();
	ObservableList<ColumnTablePoolCompleta> lista_4 = FXCollections.observableArrayList();
	ObservableList<ColumnTablePoolCompleta> lista_5 = FXCollections.observableArrayList();

	ObservableList<CertificazioneComboBox> items = FXCollections.observableArrayList();

	ObservableList<CodiceDescrizione> lista_metodope = FXCollections.observableArrayList();
	ObservableList<CodiceDescrizione> lista_tenorezucchero = FXCollections.observableArrayList();

	/**
	 * Identifiers of the documents created by the current salva, one "|"-separated string each,
	 * read by insert_update as sigla|serie|numero|yyyymmdd|tipo_mov|causale|magazzino. salva
	 * replaces the list at the start of every attempt. annullaDocsMX and the rollback loops in
	 * salva delete each entry when a later step fails.
	 */
	List<String> docsMX = null;

	/**
	 * Id of the c_operazioni row being edited, or 0 for a new operation. resetta sets it to 0, so
	 * modificaMovimentazione and modifica assign it only after their resetta call; salva passes it
	 * to SLCLCreate, and insert_update deletes that row when flag_modifica is set.
	 */
	int idRowSelected = 0;

	@FXML
	private Label label_Sian;
	/**
	 * Prefix for the keys in NavigatorICQRFController.openTabs, built from the four global codes
	 * once, when the controller is created, so the key for the product-registry tab is tied to the
	 * codes current at that time.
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
	
	/**
	 * Operation date; resetta sets it to today, and salva sends its LocalDate.toString() form
	 * (yyyy-mm-dd) both to SLCLCreate and to the database, or "" when no date is picked.
	 */
	@FXML
	private DatePicker dtp_dataoper;

	/**
	 * Free-text notes for the operation, capped at 250 characters by Utility.addTextLimiter in
	 * initialize and saved on the c_operazioni row.
	 */
	@FXML
	private TextArea note;

	// ##########################################################################
	// TABELLE MAGAZZINI
	// ##########################################################################

	// -----------------------------------------------
	// TABELLA MAGAZZINO PRODOTTO
	// -----------------------------------------------
	@FXML public TextField editText_prodotto2;
	/**
	 * Description of the product in editText_prodotto2, filled by handleProdotto2Input or by
	 * modifica; it is display-only and salva does not read it.
	 */
	@FXML private TextField editText_prodottodescr2;
	/**
	 * Alcohol value for the product in editText_prodotto2; salva refuses to go on while it is
	 * empty and a product is set, and insert_update writes it on that product's load movement.
	 */
	@FXML private TextField editText_titoloalcoleff2;
	/**
	 * Extra-varieties text that insert_update stores on the load movement of the product in
	 * editText_prodotto2.
	 */
	@FXML private TextField editText_altrevarieta2;
	/**
	 * Unload table; its quantity cells go through scaricoControlloKg and scaricoControlloL, and
	 * its attribute columns (percentages, alcohol values, other varieties) are editable strings
	 * written straight into the row.
	 */
	@FXML private TableView<ColumnTablePoolCompleta> table_1;
	@FXML private TableColumn<ColumnTablePoolCompleta, Integer> column_id1;
	@FXML private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio1;
	@FXML private TableColumn<ColumnTablePoolCompleta, String> column_prodotto1;
	@FXML private TableColumn<ColumnTablePoolCompleta, String> column_prodottodescr1;
	@FXML private TableColumn<ColumnTablePoolCompleta, String> column_codice1;
	@FXML private TableColumn<ColumnTablePoolCompleta, String> column_descrizione1;
	@FXML private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza1;
	@FXML private TableColumn<ColumnTablePoolCompleta, Double> column_capacita1;
	/**
	 * Free room of the tank; like the stock column it is hidden when GESTIONE_VASCHE is false.
	 */
	@FXML private TableColumn<ColumnTablePoolCompleta, Double> column_residuo1;
	@FXML private TableColumn<ColumnTablePoolCompleta, String> column_percigp1;
	@FXML private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoltot1;
	@FXML private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpot1;
	@FXML private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcoleff1;
	@FXML private TableColumn<ColumnTablePoolCompleta, String> column_altrevarieta1;
	/**
	 * The litre and kilogram columns share the same cell factory, and the edit handlers tell them
	 * apart by the header text, which must contain "kg" only for the kilogram column.
	 */
	@FXML private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL1;
	@FXML private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg1;

	// -----------------------------------------------
	// TABELLA MAGAZZINO PRODOTTO 3
	// -----------------------------------------------
	@FXML public TextField editText_prodotto3;
	/**
	 * Description of the product in editText_prodotto3, set by handleProdotto3Input, btnCrea or
	 * modifica.
	 */
	@FXML private TextField editText_prodottodescr3;
	/**
	 * Alcohol value for the product in editText_prodotto3; salva requires it once that product is
	 * set.
	 */
	@FXML private TextField editText_titoloalcoleff3;
	
	/**
	 * Tanks receiving the product in editText_prodotto2; their quantity edits go through
	 * caricoControlloKg/L, which check free room rather than stock.
	 */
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

	/**
	 * Tanks receiving the product in editText_prodotto3; they use the same load handlers as
	 * table_2.
	 */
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
	/**
	 * Selection column of the operations list, drawn with CheckBoxTableCell.
	 */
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
	/**
	 * Read from the parameters in initialize; when true, stock and free-room columns are shown and
	 * the cell-edit handlers check quantities. btnAggiungi1/2/3, salva and modifica read the same
	 * parameter again into a local of the same name.
	 */
	boolean GESTIONE_VASCHE = false;
	/**
	 * When true, every kilogram value derived from litres goes through util.RoundUpCeiling before
	 * it is stored in a row.
	 */
	boolean KG_ROUNDUP = false;
	/**
	 * Backing list of table_operazioni. refreshLista replaces the object, so the table has to be
	 * bound again after each refresh.
	 */
	public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();

	
	/**
	 * Parameter read in initialize and passed negated to refreshListaOperazioni to choose which
	 * operations the list shows.
	 */
	Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
	/**
	 * Set only inside salva when, while editing, the user confirms a date change with the word
	 * PROCEDI; insert_update then clears the SIAN send id and date of the operation instead of
	 * keeping them.
	 */
	boolean controlIfChangeDate = false;

	
	/**
	 * Opens the product registry on the product typed in editText_prodotto2, reusing the registry
	 * tab already registered under chiave if there is one, or else creating and registering a new
	 * tab next to this one.
	 */
	@FXML
	void btnActionModificaProdotto2(ActionEvent event) throws IOException, URISyntaxException {

		String prodotto = editText_prodotto2.getText();

		// An empty field does nothing, so no registry tab is opened or reloaded.
		if (!prodotto.equals("")) {

			// The tab map is shared across controllers; the key joins the company prefix with the
			// FXML name, so each company context has at most one registry tab.
			Tab openTab = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
			if ((openTab != null)) {

				// The existing tab gets freshly loaded content and a new controller, so whatever
				// was shown in it before is replaced.
				FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
				openTab.setContent(loader.load());
				final AnagProdottiController controller = loader.getController();
				// The controller only exists after load(), so the product is passed after loading
				// and before the tab is selected.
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
				// The new tab goes into the TabPane two levels above this tab's root pane; if the
				// view hierarchy differs, the cast throws ClassCastException.
				TabPane tabPane = (TabPane) anchormaster.getParent().getParent();
				tabPane.getTabs().add(newTab);
				tabPane.getSelectionModel().select(newTab);

				// Registering the tab lets a later click reuse it; the close handler removes the
				// key again, so closing it makes the next click create a new tab.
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
	 * Same as btnActionModificaProdotto2, but for the product typed in editText_prodotto3; both
	 * handlers share the one registry tab key.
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
				// As in the other handler, the new tab goes into the TabPane that holds this
				// controller's root pane two levels up.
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
	 * Edit-commit handler for the kilogram column of table_1. It reads the product's density,
	 * works out the litres that match the new kilograms, and when tank checks apply it refuses an
	 * amount whose litres exceed the tank's stock. Otherwise it stores the new kilograms and the
	 * derived litres. For example, with density 1.3 and a new value of 130 kg the row gets 130 kg
	 * and 100 L.
	 */
	public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> edit) throws JSONException {

		ColumnTablePoolCompleta row = edit.getRowValue();
		double giacenza = row.getColumn_giacenza();
		String nomeColonna = edit.getTableColumn().getText();
		final int id_vaso = row.getColumn_id();

		// Group tanks (flag true) skip the stock check below, so only single tanks are limited by
		// their stock.
		final boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);

		String prodotto = row.getColumn_prodotto();

		String sian = "";
		String categoria = "";
		String um = "";
		String error = "";
		double massa = 0.0;

		// For a row without a product, um stays "" and massa 0, so both units end up equal.
		if (!prodotto.equals("")) {
			sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);			
			categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
			um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
			massa = 0.0;

			// A reply holding "#ERR" leaves massa at 0, which also turns off the conversion and
			// the check below.
			if (!sian.contains("#ERR")) {
				JSONArray sianArray = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
				// If the lookup returns several records, the density of the last one is kept.
				for (int i = 0; i < sianArray.length(); i++) {
					final JSONObject sianObj = sianArray.getJSONObject(i);
					massa = sianObj.getDouble("sian_massa_volumica");
				}
			}

		}

		double qtaKg = 0;
		double qtaL = 0;

		// The column is recognised by its header text: a header containing "kg" in any case means
		// the value was typed in kilograms.
		if (nomeColonna.toLowerCase().contains("kg")) {

			qtaKg = (double) edit.getNewValue();

			if (um.toLowerCase().equals("kg") && massa > 0) {

				// Only densities between 0 and 99 convert; a value of 99 or more, or a product not
				// measured in kg, copies the number unchanged, e.g. 130 kg stays 130 L.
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

		// While an existing operation is being edited (flag_modifica), no limit applies and the
		// value is stored as typed.
		if (!flag_modifica) {

			if (GESTIONE_VASCHE) {

				if (!flg_gruppoVaso) {

					// The stock check runs only for products measured in litres or in kg with a
					// known density, because only those have litres to compare.
					if ((um.toLowerCase().equals("kg") && massa > 0) || (um.toLowerCase().equals("l"))) {

						final double giacenzaCheck = giacenza;

						// The check is in litres: with stock 500 and density 1.25, typing 700 kg
						// gives 560 L, so the toast is shown and the row keeps its old quantities.
						if (qtaL <= giacenzaCheck) {

							// The typed value goes into qtaKg here because this handler is bound
							// to the kilogram column.
							edit.getTableView().getItems().get(edit.getTablePosition().getRow())
							.setColumn_qtaKg((double) edit.getNewValue());

						} else {
							error = "La Qta inserita non può essere superiore alla Giacenza.";
							FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
							return;
						}

					} else {

						edit.getTableView().getItems().get(edit.getTablePosition().getRow())
						.setColumn_qtaKg((double) edit.getNewValue());

					}

				} else {
					edit.getTableView().getItems().get(edit.getTablePosition().getRow())
					.setColumn_qtaKg((double) edit.getNewValue());
				}


			} else {

				edit.getTableView().getItems().get(edit.getTablePosition().getRow())
				.setColumn_qtaKg((double) edit.getNewValue());
			}

		} else {

			edit.getTableView().getItems().get(edit.getTablePosition().getRow())
			.setColumn_qtaKg((double) edit.getNewValue());
		}


		// The other unit is written last, from the converted value; in the litre branch a
		// KG_ROUNDUP setting first passes the kilograms through RoundUpCeiling.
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
	 * Edit-commit handler for the litre column of table_1. It follows the same steps as
	 * scaricoControlloKg but stores the typed value as litres and derives the kilograms. For
	 * example, with density 1.2 and 50 L typed, the row gets 50 L and 60 kg, and with KG_ROUNDUP
	 * the 60 goes through RoundUpCeiling first.
	 */
	public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> edit) throws JSONException {

		ColumnTablePoolCompleta row = edit.getRowValue();
		double giacenza = row.getColumn_giacenza();
		String nomeColonna = edit.getTableColumn().getText();
		final int id_vaso = row.getColumn_id();

		// Group tanks are exempt from the stock limit, as in scaricoControlloKg.
		final boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);

		String prodotto = row.getColumn_prodotto();

		String sian = "";
		String categoria = "";
		String um = "";
		String error = "";
		double massa = 0.0;

		// Without a product the density stays 0 and litres and kilograms are copied one to one.
		if (!prodotto.equals("")) {
			sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);			
			categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
			um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
			massa = 0.0;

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

		// A header containing "kg" takes the kilogram path; with this handler on the litre column
		// the litre path is the one normally taken.
		if (nomeColonna.toLowerCase().contains("kg")) {

			qtaKg = (double) edit.getNewValue();

			if (um.toLowerCase().equals("kg") && massa > 0) {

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
					// Litres times density, e.g. 200 L at density 1.1 gives 220 kg; densities of
					// 99 or more are not applied.
					qtaKg = FXMLDocumentController.util.MyMathRound((qtaL * massa), 3);
				} else {
					qtaKg = qtaL;
				}

			} else {
				qtaKg = qtaL;
			}

		}

		// Editing a saved operation skips every limit.
		if (!flag_modifica) {

			if (GESTIONE_VASCHE) {

				if (!flg_gruppoVaso) {

					// Products in kg without a density, or in other units, are stored without a
					// check.
					if ((um.toLowerCase().equals("kg") && massa > 0) || (um.toLowerCase().equals("l"))) {

						final double giacenzaCheck = giacenza;
						// qtaL is the typed value here, so a tank with stock 300 rejects 301 L and
						// shows the toast.
						if (qtaL <= giacenzaCheck) {

							// The typed litres go into the row only once the check has passed.
							edit.getTableView().getItems().get(edit.getTablePosition().getRow())
							.setColumn_qtaL((double) edit.getNewValue());

						} else {
							error = "La Qta inserita non può essere superiore alla Giacenza.";
							FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
							return;
						}

					} else {

						edit.getTableView().getItems().get(edit.getTablePosition().getRow())
						.setColumn_qtaL((double) edit.getNewValue());
					}

				} else {

					edit.getTableView().getItems().get(edit.getTablePosition().getRow())
					.setColumn_qtaL((double) edit.getNewValue());

				}


			} else {

				edit.getTableView().getItems().get(edit.getTablePosition().getRow())
				.setColumn_qtaL((double) edit.getNewValue());
				
			}

		} else {
			
			edit.getTableView().getItems().get(edit.getTablePosition().getRow())
			.setColumn_qtaL((double) edit.getNewValue());
			
		}


		// Then the kilograms are set from the converted litres, so both columns show the same
		// quantity.
		if (nomeColonna.toLowerCase().contains("kg")) {

			row.setColumn_qtaL(qtaL);
			
		} else {

			// Rounding up applies only to kilograms derived from litres, never to typed kilograms.
			if (KG_ROUNDUP) {
				qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
			}
			
			row.setColumn_qtaKg(qtaKg);
		}

	}


// **************************MODIFICA VALORI CELLE*************************************//   
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        // leggo la colonna
        ColumnTablePoolCompleta d = t.getRowValue();
        // Edit-commit handler for the litre columns of table_2 and table_3. Unlike the unload
        // handlers it has no group-tank exemption and limits the litres by the tank's free room
        // (residuo) rather than by its stock.
        d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        // The free room is stored in hundreds of litres: this handler compares against residuo *
        // 100, and btnAggiungi3 adds litres / 100 to it.
        double residuo = d.getColumn_residuo();
        String prodotto = d.getColumn_prodotto();

        String sian = "";
        String categoria = "";
        String um = "";
        String error="";

        double massa=0;
        
        //controllo massa volumica del prodotto
        
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

            massa = 0;
            if(!sian.contains("#ERR"))
            {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }

        double qtaKg=0;
        double qtaL=0;
        // The header text decides the input unit, as in the unload handlers.
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = (double) t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa > 0)
                if(massa < 99)// **** KG IN L
                    qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                else
                    qtaL = qtaKg;
            else
                qtaL = qtaKg;
        } else {
            qtaL = (double) t.getNewValue();
            // Litres to kilograms only for products in kg with a density below 99; anything else
            // copies the value.
            if(um.toLowerCase().equals("kg") && massa > 0)
            {
                if(massa < 99)// **** L IN KG
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                else
                    qtaKg = qtaL;
            }
            else
                qtaKg = qtaL;
        }
        //qui faccio i controlli
        if (flag_modifica == false) {
            //controllo se gestione vasche parametrizzata
            
            if (GESTIONE_VASCHE) 
            {
                // The limit applies only to products measured in litres or in kg with a density.
                if(um.toLowerCase().equals("kg") && massa > 0 || um.toLowerCase().equals("l"))
                {
                    // The limit in litres: with residuo 12.5 the limit is 1250, so 1300 L is
                    // refused and 1250 L is accepted.
                    double fr = FXMLDocumentController.util.MyMathRound(residuo * 100, 3);
                    // On refusal the method returns before touching the row, so neither unit
                    // changes.
                    if (!(qtaL <=  fr )) {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error , "ERRORE", "ERRORE");
                        return;
                    }
                    else
                    {
                        // The typed litres are stored only after the check passes.
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
                    }
                }
                else
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());

            }
            else t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());

        }
        else // se sono in modifica lascio tutto libero
        {
            // While flag_modifica is set every value is accepted as typed.
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL((double) t.getNewValue());
        }

        // The derived unit is written last, with optional rounding up of the kilograms.
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else {
            if(KG_ROUNDUP) qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            d.setColumn_qtaKg(qtaKg);
        }
    }

    public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        // leggo la colonna
        ColumnTablePoolCompleta d = t.getRowValue();
        // Edit-commit handler for the kilogram columns of table_2 and table_3: it turns the
        // kilograms into litres through the density and limits those litres by residuo * 100 when
        // tank management is on.
        d.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        // Free room of the tank, compared after scaling by 100 as in caricoControlloL.
        double residuo = d.getColumn_residuo();
        String prodotto = d.getColumn_prodotto();

        String sian = "";
        String categoria = "";
        String um = "";
        String error="";

        double massa=0;
        
        //controllo massa volumica del prodotto
        
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

            massa = 0;
            if(!sian.contains("#ERR"))
            {
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < ar.length(); i++) {
                    JSONObject obj = ar.getJSONObject(i);
                    massa = obj.getDouble("sian_massa_volumica");
                }
            }
        }

        double qtaKg=0;
        double qtaL=0;
        // Kilograms typed: litres are kilograms divided by the density, e.g. 260 kg at density 1.3
        // gives 200 L.
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = (double) t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa > 0)
                if(massa < 99)// **** KG IN L
                    qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                else
                    qtaL = qtaKg;
            else
                qtaL = qtaKg;
        } else {
            qtaL = (double) t.getNewValue();
            if(um.toLowerCase().equals("kg") && massa > 0)
            {
                if(massa < 99)// **** L IN KG
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                else
                    qtaKg = qtaL;
            }
            else
                qtaKg = qtaL;
        }
        //qui faccio i controlli
        if (flag_modifica == false) {
            //controllo se gestione vasche parametrizzata
            
            if (GESTIONE_VASCHE) 
            {
                // The free-room limit applies only to products in litres or in kg with a density.
                if(um.toLowerCase().equals("kg") && massa > 0 || um.toLowerCase().equals("l"))
                {
                    // With residuo 1.5 the limit is 150 L, so 260 kg at density 1.3 (200 L) is
                    // refused.
                    double fr = FXMLDocumentController.util.MyMathRound(residuo * 100, 3);
                    if (!(qtaL <=  fr )) {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error , "ERRORE", "ERRORE");
                        return;
                    }
                    else
                    {
                        // This handler writes the typed kilograms; the litres are set just below.
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());
                    }
                }
                else
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());

            }
            else t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());

        }
        else // se sono in modifica lascio tutto libero
        {
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg((double) t.getNewValue());
        }

        // The header contains "kg" here, so the derived litres are stored.
        if (nomeColonna.toLowerCase().contains("kg")) {
            d.setColumn_qtaL(qtaL);
        } else {
            if(KG_ROUNDUP) qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            d.setColumn_qtaKg(qtaKg);
        }
    }

    /**
     * Deletes the operation selected in table_operazioni through elimina, then clears the form and
     * reloads the list; if nothing is selected nothing happens.
     */
    @FXML
    void btnEliminaMovimento(ActionEvent event) {
        ColumnTableOperazioniCantina oper = this.table_operazioni.getSelectionModel().getSelectedItem();
        // The selection is read before any reset, because resetta and refreshLista change the
        // table contents.
        if (oper != null) {
            try {
                int id_delete = oper.getColumn_id();
                // elimina asks for the confirmation word itself; the form is cleared and the list
                // reloaded whether or not the delete went ahead.
                this.elimina(id_delete);
                this.editText_prodotto2.setEditable(true);
                this.editText_prodotto3.setEditable(true);
                // Any exception thrown by these steps is discarded without a message.
                this.clearCampi();
                this.resetta();
                this.refreshLista();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Opens the PDF manual doc/manuale_cert.pdf, found under the working directory, with the
     * desktop's default viewer, on a separate thread so the UI does not wait for the viewer.
     */
    @FXML
    private void btnInfoAction(ActionEvent event) {
        // The thread is started and not kept, so nothing waits for it or stops it.
        new Thread(() -> {
        try {
            if (Desktop.isDesktopSupported()) {
                // util.getPathSO gives the separator used to build the path to the manual.
                String br = FXMLDocumentController.util.getPathSO();
                String workingDir = System.getProperty("user.dir");
                // The path is relative to the JVM's working directory (user.dir), so the manual
                // must sit in a doc folder there.
                String pathToSave = workingDir + br + "doc" + br + "manuale_cert.pdf";

                File myFile = new File(pathToSave);
                // Desktop.open throws when the file is missing, and the catch turns that into an
                // error alert.
                Desktop.getDesktop().open(myFile);
            }
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
        }).start();
    }

    /**
     * Starts a new operation: unlocks both product fields, clears the SIAN controls and the form,
     * and reloads the operations list.
     */
    @FXML
    void btnNuovaOperazione(ActionEvent event) {
        try {
            // The product fields are locked after a product is picked, so they are unlocked here.
            this.editText_prodotto2.setEditable(true);
            this.editText_prodotto3.setEditable(true);
            this.clearCampi();
            this.resetta();
            this.refreshLista();
        } catch (Exception e) {
        }

    }

    /**
     * Opens the modal search window for operations of type "DI" and, when it returns results,
     * shows them in table_operazioni instead of the default list.
     */
    @FXML
    void btnRicercaOperazione(ActionEvent event) {
        try {
            // The search window is styled like the rest of the program: the second element of
            // util.checkLayout chooses the default, light or dark stylesheet.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Ricerca");
            Scene scene = new Scene((Pane) loader.load());
            List<String> check = FXMLDocumentController.util.checkLayout();
            // The layout name is compared after trimming, so stray spaces in the stored setting do
            // not matter.
            String layout = check.get(1).trim();
            if ((layout.equals("Layout Default")) || (check.equals(""))) {
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
            }
            else
            {
                if (layout.equals("Layout Chiaro")) //si può mettere anche solo layout senza sapere se chiaro o scuro
                    scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
                else if (layout.equals("Layout Scuro")) //si può mettere anche solo layout senza sapere se chiaro o scuro
                    scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
            }

            stage.setScene(scene);
            stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/vin/images/search.png")));
            RicercaStampaOperazioneController controller = (RicercaStampaOperazioneController) loader.getController();
            // "DI" tells the search window which operation type to list.
            controller.setOperazione("DI");//pagina del tab
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            // showAndWait blocks until the modal window closes, so getResult below sees the final
            // choice.
            stage.showAndWait();

            // An empty result means the search was closed without results, and the normal list is
            // loaded again.
            String resultJSON = controller.getResult();
            if (resultJSON.equals("")) {
                this.refreshLista();
            } else {
                String r = "";
                int i;
                // A reply starting with "#ERR:" is an error. Its text after the marker is shown
                // to the user.
                if (!resultJSON.startsWith("#ERR:")) {
                    lista_operazioni.clear();
                    // Each record supplies id, operation code, quantity, product code, progressive
                    // number and date; the list is cleared first, so it holds only the search
                    // results.
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
                    for (i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                           
                            // The stored date passes through util.AnnoMeseGiornoTOGiornoMeseAnno
                            // before it is shown; a record it cannot parse ends the loop.
                            String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
                            // Every row starts unchecked (first argument false).
                            lista_operazioni.add(new ColumnTableOperazioniCantina(false, rec.getInt("id"), currentDate, rec.getString("cod_oper"), rec.getDouble("qta"), rec.getString("cod_tipo_vino"),rec.getInt("progressivo")));
                            
                        } catch (JSONException | ParseException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            // The return also skips the form clearing at the end of this method.
                            return;
                        }
                    }
                    // The table is bound again because refreshLista may have replaced
                    // lista_operazioni with another list object.
                    table_operazioni.setItems(lista_operazioni);
                } else {
                    // The marker is removed before the text is shown, so the alert shows only the
                    // message.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));
                }
            }

            // Whatever the outcome, the form is emptied, so a loaded operation is not left mixed
            // with the new list.
            this.clearCampi();
            this.resetta();

        } catch (IOException | JSONException ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Save button: runs salva; checked exceptions are only logged, and salva reports validation
     * and server errors itself.
     */
    @FXML
    void btnSalvaMovimento(ActionEvent event) {
        try {
            // salva either writes the operation through insert_update or shows why it stopped.
            this.salva();
        } catch (Exception ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Loads the selected operation for editing: locks both product fields, clears the form and the
     * list, then fills the tables through modifica.
     */
    @FXML
    void modificaMovimentazione(ActionEvent event) {
        ColumnTableOperazioniCantina oper = this.table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                // Product codes stay fixed while editing, so only quantities and attributes can
                // change.
                this.editText_prodotto2.setEditable(false);
                this.editText_prodotto3.setEditable(false);
                this.clearCampi();
                // resetta sets idRowSelected back to 0, so the id is assigned after it.
                this.resetta();
                this.refreshLista();
                // The id comes from the item captured before the list was reloaded.
                idRowSelected = oper.getColumn_id();
                this.modifica(idRowSelected);// modifica prende solo l'id
            } catch (Exception ex) {
                Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
    }

    /**
     * Reloads the "DI" operations into table_operazioni using the WBS_SHOW_LISTE_OPERAZIONI
     * parameter.
     */
    public void refreshLista() throws JSONException {
        // Clearing the old list also empties the table at once, even before the new list arrives.
        lista_operazioni.clear();
        // refreshListaOperazioni returns a new list, so the field points at a new object and the
        // table is bound to it again.
        lista_operazioni = FXMLDocumentController.ricerca.refreshListaOperazioni("DI", -this.WBS_SHOW_LISTE_OPERAZIONI);
        this.table_operazioni.setItems(lista_operazioni);
    }

    /**
     * Shows in an information alert the documents linked to the selected operation, read from
     * c_movimenti_mx; nothing happens without a selection.
     */
    @FXML
    void btnCheckMexalDoc(ActionEvent event) {
        try {
            ColumnTableOperazioniCantina oper = this.table_operazioni.getSelectionModel().getSelectedItem();
            // Only the first selected operation is checked; its id is put straight into the query.
            if (oper != null) {
                List<String> strSQL = new ArrayList<>();
                List<String> tipoSQL = new ArrayList<>();
                List<Boolean> lastID = new ArrayList<>();
                //svuoto array
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                //aggiungo righe
                lastID.add(false);
                // Only the document columns are read: sigla, series, number and date.
                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper=" + oper.getColumn_id());
                tipoSQL.add("select");

                // Reads send "OFF" as the first argument of makeStringJsonDB, while the batched
                // writes in insert_update and elimina send "ON".
                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                // The request goes to the server at GLOBAL_IP:GLOBAL_PORT as "dbInteraction#@"
                // plus the JSON; a reply holding "#ERR:" is an error.
                String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                //controllo se non c'è stato un errore
                if (!data_select.contains("#ERR:")) {
                    // Each document becomes one line "sigla serie/numero data", ending in a
                    // newline.
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    List<String> stringa = new ArrayList<>();
                    for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        // The document date passes through util.AnnoMeseGiornoTOGiornoMeseAnno; a
                        // date it cannot parse goes to the catch below.
                        stringa.add(rec.getString("mx_doc_sigla") + " " + rec.getInt("mx_doc_ser") + "/" + rec.getInt("mx_doc_num") + " " + FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data")) + "\n");
                    }
                    
                    // List.toString gives "[a\n, b\n]"; removing the brackets and commas leaves
                    // one document per line, e.g. "DT 1/5 d1\n DT 1/6 d2". Any comma inside a
                    // document field is removed as well.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.INFORMATION, "INFORMAZIONE", "Documenti collegati su Mexal", stringa.toString().replace("[", "").replace("]", "").replace(",", "").trim());
                } else {
                    // The server's raw reply is shown as the error text.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                }
            }
        } catch (JSONException | ParseException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",e.toString());
        }
    }

	
	/**
	 * Adds an unload row to table_1. The user first picks a product among a fixed list of SIAN
	 * categories, then, for products in litres or in kg with a density, picks a tank; any other
	 * product adds one row without a tank, using the product's overall stock.
	 */
	@FXML
    void btnAggiungi1(ActionEvent event) {
		try{
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml" ));
			Stage stage = new Stage();
			stage.setMaximized(false);
			stage.setTitle("Prodotto");
			stage.setScene(new Scene((Pane) loader.load()));
			SearchProdottoPool controller = (SearchProdottoPool) loader.getController();
			// The parameters are read again, so this handler sees the current GESTIONE_VASCHE
			// setting, not only the one read in initialize.
			HashMap lis=FXMLDocumentController.util.getParameters();
			// This local shadows the field of the same name for the rest of the handler.
			boolean GESTIONE_VASCHE=(boolean)lis.get("GESTIONE_VASCHE");
			
			// Both branches use the same category filter; with tank management the third argument
			// ">0" is passed as well.
			if (GESTIONE_VASCHE){
				controller.setSearch("", " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=1) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=2) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=3) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=15) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=16) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=17) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=19) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=20) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=129) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=201) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=202))", ">0");
			} else {
				controller.setSearch("", " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=1) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=2) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=3) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=15) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=16) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=17) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=19) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=20) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=129) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=201) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=202))", "");
			}
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setResizable(false);
			// The handler waits here until the product search closes.
			stage.showAndWait();
			
			// An empty code means no product was chosen, and nothing is added.
			String codice=controller.getCodice();
			String descr=controller.getDesString();
			controller.getAttoCert();
			controller.getAnno();
			controller.getCapacita();
			controller.getID();
			
			stage.close();
			
			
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
				// The unit of measure comes from the product's category; it decides whether a tank
				// is asked for.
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
					// Products in litres, or in kg with a known density, are held in tanks, so a
					// tank must be chosen for them.
					if ((um.toLowerCase().equals("l")) || ((um.toLowerCase().equals("kg")) && (massa>0))){
						loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml" ));
						stage = new Stage();
						stage.setMaximized(false);
						stage.setTitle("Vasca");
						stage.setScene(new Scene((Pane) loader.load()));
						SearchVasca controller1 = (SearchVasca) loader.getController();
						// With tank management only tanks holding stock of this very product are
						// offered; sqlLiteral escapes quotes in the code before it goes into the
						// SQL text.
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
						
						// Closing the tank search without a choice leaves the table unchanged.
						if (!codiceV.equals("")){
							int s=0;
							// A tank already in table_1 is recognised by its code and counted.
							for (int i=0;i<lista_1.size();i++){
								if (lista_1.get(i).getColumn_codiceVasca().equals(codiceV)) s=s+1;
							}
							// A tank can appear once in table_1; a second pick of the same tank
							// shows an information toast instead.
							if(s==0) {
								// New unload row: tank id, product and its description, tank code
								// and description, stock, free room, 0 L and 0 kg to unload, the
								// send flag set to true, and the tank capacity last.
								lista_1.add(new ColumnTablePoolCompleta(IDV,prodotto,descr, codiceV, descrV, giacenzaV, residuoV, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3),true,"","",null,null,"","","",0.0,"","","","","","","","","",capacitaV));
								table_1.setItems(lista_1);

							}
							else FXMLDocumentController.toast.startToast("Vasca già inserita.","INFORMAZIONE","INFORMAZIONE");
						}
					} else {
						// Products not kept in tanks take their stock from giacenzaVino; when it
						// returns several records, the litres of the last one are used.
						JSONArray arrayJson=FXMLDocumentController.ricerca.giacenzaVino(prodotto, "","");
						Double litri=0.0;
						for (int i=0;i<arrayJson.length();i++){
							try {
								JSONObject rec = arrayJson.getJSONObject(i);
								// A record that fails to parse shows an alert, but the loop goes
								// on and the row is still added.
								litri=rec.getDouble("litri");
							} catch (JSONException ex) {
								FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
							}
						}
						// Row without a tank: id 0, empty tank code, the product stock as stock,
						// no free room, and the send flag false.
						lista_1.add(new ColumnTablePoolCompleta(0,prodotto,descr, "", "", litri, 0.0, "", "", "", "",null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3),false,"","",null,null,"","","",0.0,"","","","","","","","","",0.0));
						table_1.setItems(lista_1);		
					}
				}
			}
		} catch (IOException | JSONException | URISyntaxException ex) {
			FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
		}
	}
	
	/**
	 * Adds a tank to table_2 for the product typed in editText_prodotto2, with the same unit rule
	 * as btnAggiungi1: a tank pick for products in litres or in kg with a density, otherwise one
	 * row carrying the product's stock.
	 */
	@FXML
	void btnAggiungi2(ActionEvent event) {
		try{
			// Nothing is added when the field is empty, since everything below runs only for a
			// non-empty product.
			String prodotto=editText_prodotto2.getText().trim();			
			// This first loaded window is never shown; the tank search below builds its own
			// window.
			FXMLLoader	loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml" ));
			Stage stage = new Stage();
			stage.setMaximized(false);
			stage.setTitle("Vasca");
			stage.setScene(new Scene((Pane) loader.load()));
			SearchVasca controller = (SearchVasca) loader.getController();
			// The tank-management flag is read again from the parameters into a local.
			HashMap lis=FXMLDocumentController.util.getParameters();
			boolean GESTIONE_VASCHE=(boolean)lis.get("GESTIONE_VASCHE");
			String sian=FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
			// mi leggo UM e categoria prodotto
			String categoria=FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
			String um=FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
			// mi leggo la massa volumica per eventuale conversione kg/l
			double massa=0.0;
			// An empty product code skips both the tank search and the stock row.
			if (!prodotto.equals("")){
				if (!sian.contains("#ERR")){
					JSONArray ar=FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
					for (int i=0;i<ar.length();i++){
						JSONObject obj=ar.getJSONObject(i);
						massa=obj.getDouble("sian_massa_volumica");
					}
				}

				// Kilogram products need a positive density to be kept in tanks.
				if ((um.toLowerCase().equals("l")) || ((um.toLowerCase().equals("kg")) && (massa>0))){
					loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml" ));
					stage = new Stage();
					stage.setMaximized(false);
					stage.setTitle("Vasca");
					stage.setScene(new Scene((Pane) loader.load()));
					SearchVasca controller1 = (SearchVasca) loader.getController();
					// table 2 is loaded (its cells check the free room): empty tanks, or tanks with room holding this product
					if (GESTIONE_VASCHE) controller1.setSearch(" WHERE giacenza=0 ", " WHERE ((residuo>0 AND a.cod_tipo_vino='"+sqlLiteral(prodotto)+"' AND  a.flg_gruppo=0) OR (residuo>0 AND a.flg_gruppo=1)) GROUP BY codice_vaso ");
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
					// An empty code means the search was closed without a choice.
					if (!codiceV.equals("")){
						// controllo se la vasca è già stata inserita
						int s=0;
						for (int i=0;i<lista_2.size();i++){
							if (lista_2.get(i).getColumn_codiceVasca().equals(codiceV)) s=s+1;
						}
						// Load rows start with the send flag false; the row appears in table_2
						// because lista_2 is already bound to it.
						if(s==0) lista_2.add(new ColumnTablePoolCompleta(IDV,prodotto,"", codiceV, descrV, giacenzaV, residuoV, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3),false,"","",null,null,"","","",0.0,"","","","","","","","","",capacitaV));
						else FXMLDocumentController.toast.startToast("Vasca già inserita.","INFORMAZIONE","INFORMAZIONE");
					}
					
				} else {
					// Products not kept in tanks get one row with their overall stock in litres,
					// as read from giacenzaVino.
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
					// The stock row has id 0 and no tank code; salva and insert_update still add
					// its quantities to the load totals.
					lista_2.add(new ColumnTablePoolCompleta(0,prodotto,"", "", "", litri, 0.0, "", "", "", "",null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3),false,"","",null,null,"","","",0.0,"","","","","","","","","",0.0));
				}
			}
		} catch (IOException | JSONException | URISyntaxException ex) {
			FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
		}
	}
	
	/**
	 * Adds a tank to table_3 for the product in editText_prodotto3. Tanks that table_1 empties
	 * completely are offered as empty tanks, and when the chosen tank also appears in table_1 its
	 * stock and free room are first adjusted for the litres unloaded from it.
	 */
	@FXML
	void btnAggiungi3(ActionEvent event) {
		try {	
			// Ids of the table_1 tanks whose unload equals their whole stock, compared with exact
			// double equality.
			List<Integer> id_vasca=new ArrayList<>();
			for (int i=0;i<lista_1.size();i++){
				double val=lista_1.get(i).getColumn_giacenza();
				double val2=lista_1.get(i).getColumn_qtaL();
				// For example, a tank with stock 500 and an unload of 500 L is listed; an unload
				// of 499.999 L is not.
				if (val==val2) id_vasca.add(lista_1.get(i).getColumn_id());
			}
			
			String prodotto=editText_prodotto3.getText().trim();
			// Without a product in editText_prodotto3 no search window opens.
			if (!prodotto.equals("")){
				FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml" ));
				Stage stage = new Stage();
				stage.setMaximized(false);
				stage.setTitle("Vasca");
				stage.setScene(new Scene((Pane) loader.load()));
				SearchVasca controller = (SearchVasca) loader.getController();
				HashMap lis=FXMLDocumentController.util.getParameters();
				boolean GESTIONE_VASCHE=(boolean)lis.get("GESTIONE_VASCHE");
				// With tank management the search offers empty tanks, tanks emptied by table_1,
				// and tanks with free room that hold this product or are group tanks.
				if (GESTIONE_VASCHE) {
					String src=" WHERE giacenza=0 ";
					for (int i=0;i<id_vasca.size();i++){
						// Each emptied tank widens the first filter, e.g. " WHERE giacenza=0  OR
						// id=7 " when tank 7 is emptied.
						src=src+" OR id="+id_vasca.get(i)+" ";
					}
					// Without tank management every tank is offered, grouped by tank code.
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
				// An empty code means the tank search was closed without a choice.
				if (!codiceV.equals("")){
					// controllo se la vasca è già stata inserita
					int s=0;
					for (int i=0;i<lista_3.size();i++){
						if (lista_3.get(i).getColumn_codiceVasca().equals(codiceV)) s=s+1;
					}
					// Each tank appears once in table_3; a repeat pick only shows the toast.
					if(s==0) {
						// se la vasca è tra quello che abbiamo distrutto decremento il coantitativo distrutto
						boolean rer=false;
						for (int j=0;j<lista_1.size();j++){
							if (lista_1.get(j).getColumn_codiceVasca().equals(codiceV)) rer=true;
						}
						// The chosen tank is also unloaded in table_1, so its shown stock and free
						// room take that unload into account.
						if (rer){
							// ricavo la quantità distrutta dalla lista 1 e la scalo dalla giacenza di quella vasca
							for (int j=0;j<lista_1.size();j++){
								if (lista_1.get(j).getColumn_codiceVasca().equals(codiceV)){
									// Stock less the litres unloaded, e.g. 500 - 300 = 200.
									giacenzaV=giacenzaV-lista_1.get(j).getColumn_qtaL();
									// The free room is kept in hundreds of litres: residuo 2.0
									// plus 300 L unloaded gives (200 + 300) / 100 = 5.0.
									double residuo=FXMLDocumentController.util.MyMathRound(((residuoV*100)+lista_1.get(j).getColumn_qtaL())/100, 3);
									lista_3.add(new ColumnTablePoolCompleta(IDV,prodotto,prodotto, codiceV, descrV, giacenzaV, residuo, codiceV, codiceV, codiceV, codiceV, null, 0.0, 0.0,true,codiceV,codiceV,null,null,prodotto,descrV,prodotto,0.0,codiceV,codiceV,codiceV,codiceV,codiceV,codiceV,"","","",capacitaV));
								}
							}
						}	
						else lista_3.add(new ColumnTablePoolCompleta(IDV,prodotto,prodotto, codiceV, descrV, giacenzaV, residuoV, codiceV, codiceV, codiceV, codiceV, null, 0.0, 0.0,true,codiceV,codiceV,null,null,prodotto,descrV,prodotto,0.0,codiceV,codiceV,codiceV,codiceV,codiceV,codiceV,"","","",capacitaV));
						// lista_3 is already bound in initialize; binding it again has no other
						// effect.
						table_3.setItems(lista_3);
					}
					else FXMLDocumentController.toast.startToast("Vasca già inserita.","INFORMAZIONE","INFORMAZIONE");
				}
			}
		} catch (IOException | URISyntaxException | JSONException ex) {
			FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
		}
	}
	
	/**
	 * Opens the product registry in a maximized modal window, set up to create the product typed
	 * in editText_prodotto3. When a code comes back it fills and locks the field; when it does
	 * not, the field is cleared and unlocked.
	 */
	@FXML
    void btnCrea(ActionEvent event) {
	    try {
	    	String prodotto=editText_prodotto3.getText().trim();
	    	// An empty field does nothing.
	    	if (!prodotto.equals("")){
	    		FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml" ));
	    		Parent rootLayout = (Parent) loader.load();
	    		Scene scene = new Scene(rootLayout);
	    		Stage stage = new Stage();
	    		stage.setTitle("ANAGRAFICA PRODOTTI");
	    		stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/registry.png")));
	    		stage.setScene(scene);
	    		AnagProdottiController controller = (AnagProdottiController) loader.getController();
	    		controller.setMyPrimaryStage(stage);
	    		// setTipoVinoCrea receives the typed text before the window is shown.
	    		controller.setTipoVinoCrea(prodotto);
	    		stage.initModality(Modality.APPLICATION_MODAL);
	    		stage.setMaximized(true);
	    		stage.setResizable(true);
	    		// Blocks until the registry window is closed; the close call after it only closes
	    		// the stage once more.
	    		stage.showAndWait();
	    		stage.close();
	    		// An empty code means no product was created or chosen.
	    		String codice = controller.getCodiceTipoVino();
	    		controller.getAttocert();
	    		// Changing the field text also fires handleProdotto3Input, which opens its own
	    		// search only when the new text is exactly one character.
	    		if (!codice.equals("")){
	    			editText_prodotto3.setText(codice);
	    			editText_prodottodescr3.setText(controller.getDescrizioneTipoVino());
	    			editText_prodotto3.setEditable(false);
	    		} else {
	    			// Clearing the text fires the listener with an empty value, which it ignores.
	    			editText_prodotto3.setText("");
	    			editText_prodottodescr3.setText("");
	    			editText_prodotto3.setEditable(true);
	    		}
	    	}
	    } catch (Exception ex) {
	        FXMLDocumentController.util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
	    }
	}
	
	/**
	 * Removes the selected row from table_1; getSelectedIndex returns -1 when nothing is selected,
	 * and then nothing changes.
	 */
	@FXML
	void btnDelete1(ActionEvent event) {
		int idriga=table_1.getSelectionModel().getSelectedIndex();
		// Rows already added to table_3 keep the stock and free room they were given from this
		// row, even after it is removed here.
		if (idriga!=-1){
			// Removing from the bound list updates the table; setItems and refresh redraw it once
			// more.
			lista_1.remove(idriga);
			table_1.setItems(lista_1);
			table_1.refresh();
		}
	}
	
	/**
	 * Removes the selected row of table_2, or does nothing when no row is selected.
	 */
	@FXML
	void btnDelete2(ActionEvent event) {
		int idriga=table_2.getSelectionModel().getSelectedIndex();
		if (idriga!=-1){
			lista_2.remove(idriga);
			table_2.setItems(lista_2);
			table_2.refresh();
		}
	}
	
	/**
	 * Removes the selected row of table_3, or does nothing when no row is selected.
	 */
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
	 * Escapes a value for use inside a single-quoted SQL literal: each backslash is doubled, then
	 * each quote is doubled, e.g. O'K\1 becomes O''K\\1. A null value throws NullPointerException.
	 */
	private static String sqlLiteral(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}

    
    /**
     * Reads the tank, rounding and list-length parameters, binds every column to its row property,
     * resets the form, loads the operations list, and wires the edit handlers and the
     * product-field listeners. Any exception stops the setup where it happened and is shown in an
     * error alert, so the wiring after that point is left undone.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try { 
            
            // The casts below throw if a parameter is missing or has another type, which lands in
            // the catch at the end.
            HashMap<String, Object> parameters = FXMLDocumentController.util.getParameters();
            
            // Kept in the fields so the cell-edit handlers can read them on every edit without
            // another parameter lookup.
            GESTIONE_VASCHE = (boolean) parameters.get("GESTIONE_VASCHE");
            KG_ROUNDUP = (boolean) parameters.get("KG_ROUNDUP");
            // The cast to Integer needs the parameter map to hold an Integer under this key.
            WBS_SHOW_LISTE_OPERAZIONI = (Integer) parameters.get("WBS_SHOW_LISTE_OPERAZIONI");

            // PropertyValueFactory finds each value by the property name given, so these strings
            // must match the row class's property names.
            checked.setCellValueFactory(new PropertyValueFactory("checked"));
            column_id.setCellValueFactory(new PropertyValueFactory("column_id"));
            column_data.setCellValueFactory(new PropertyValueFactory("column_data"));
            column_operazione.setCellValueFactory(new PropertyValueFactory("column_operazione"));
            column_codicetipovino.setCellValueFactory(new PropertyValueFactory("column_codicetipovino"));
            column_qta.setCellValueFactory(new PropertyValueFactory("column_qta"));
            column_progressivo.setCellValueFactory(new PropertyValueFactory("column_progressivo"));
            
            // The selection column draws each value with CheckBoxTableCell.
            checked.setCellFactory(
                new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, 
                            TableCell<ColumnTableOperazioniCantina, Boolean>>() {

                @Override
                public TableCell<ColumnTableOperazioniCantina, Boolean> call(TableColumn<ColumnTableOperazioniCantina, Boolean> column) {
                        return new CheckBoxTableCell<>();
                    }
                });
            
            // -------------------------------------------------------------------
            
            column_id1.setCellValueFactory(new PropertyValueFactory("column_id"));
            // The tank code and description columns read column_codiceVasca and column_descrVasca
            // of each row.
            column_codice1.setCellValueFactory(new PropertyValueFactory("column_codiceVasca"));
            column_descrizione1.setCellValueFactory(new PropertyValueFactory("column_descrVasca"));
            column_giacenza1.setCellValueFactory(new PropertyValueFactory("column_giacenza"));
            column_residuo1.setCellValueFactory(new PropertyValueFactory("column_residuo"));
            column_qtaL1.setCellValueFactory(new PropertyValueFactory("column_qtaL"));
            column_qtaKg1.setCellValueFactory(new PropertyValueFactory("column_qtaKg"));
            column_invio1.setCellValueFactory(new PropertyValueFactory("column_invio"));
            column_percigp1.setCellValueFactory(new PropertyValueFactory("column_percigp"));
            column_titoloalcoltot1.setCellValueFactory(new PropertyValueFactory("column_titoloalcoltot"));
            column_titoloalcolpot1.setCellValueFactory(new PropertyValueFactory("column_titoloalcolpot"));
            column_titoloalcoleff1.setCellValueFactory(new PropertyValueFactory("column_titoloalcoleff"));
            column_altrevarieta1.setCellValueFactory(new PropertyValueFactory("column_altrevarieta"));
            column_prodotto1.setCellValueFactory(new PropertyValueFactory("column_prodotto"));
            column_prodottodescr1.setCellValueFactory(new PropertyValueFactory("column_prodottodescr"));
            column_capacita1.setCellValueFactory(new PropertyValueFactory("column_capacita"));
            // -------------------------------------------------------------------

            column_id2.setCellValueFactory(new PropertyValueFactory("column_id"));
            column_codice2.setCellValueFactory(new PropertyValueFactory("column_codiceVasca"));
            column_descrizione2.setCellValueFactory(new PropertyValueFactory("column_descrVasca"));
            column_giacenza2.setCellValueFactory(new PropertyValueFactory("column_giacenza"));
            column_residuo2.setCellValueFactory(new PropertyValueFactory("column_residuo"));
            column_qtaL2.setCellValueFactory(new PropertyValueFactory("column_qtaL"));
            column_qtaKg2.setCellValueFactory(new PropertyValueFactory("column_qtaKg"));
            column_invio2.setCellValueFactory(new PropertyValueFactory("column_invio"));
            column_capacita2.setCellValueFactory(new PropertyValueFactory("column_capacita"));

            // -------------------------------------------------------------------
            
            column_invio3.setCellValueFactory(new PropertyValueFactory("column_invio"));
            column_codice3.setCellValueFactory(new PropertyValueFactory("column_codiceVasca"));
            column_descrizione3.setCellValueFactory(new PropertyValueFactory("column_descrVasca"));
            column_id3.setCellValueFactory(new PropertyValueFactory("column_id"));
            column_giacenza3.setCellValueFactory(new PropertyValueFactory("column_giacenza"));
            column_residuo3.setCellValueFactory(new PropertyValueFactory("column_residuo"));
            column_qtaL3.setCellValueFactory(new PropertyValueFactory("column_qtaL"));
            column_qtaKg3.setCellValueFactory(new PropertyValueFactory("column_qtaKg"));            
            column_capacita3.setCellValueFactory(new PropertyValueFactory("column_capacita"));
            
            // -------------------------------------------------------------------
            editText_prodotto2.setEditable(true);
            // The product fields start unlocked; picking a product locks them again.
            editText_prodotto3.setEditable(true);

            // The reset runs before the product-field listeners are added below.
            clearCampi();
            resetta();
            // Fills table_operazioni before the user does anything.
            refreshLista();
                    
            // Shared factory for the send-flag columns of all three tables.
            Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, 
                TableCell<ColumnTablePoolCompleta, Boolean>> invioflag =
                    new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, 
                    TableCell<ColumnTablePoolCompleta, Boolean>>() {

                @Override
                public TableCell call(TableColumn p) {
                        return new EditingCellBoolean();
                }
            };
                    
            // Cell factory for the unload quantities in table_1; each column's commit handler
            // below routes the edit to the matching check.
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> scarico =
                new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {

                @Override
                public TableCell call(TableColumn p) {
                        return new EditingCellDoubleScarico3("");
                }
            };

            // Cell factory for the load quantities of table_2 and table_3.
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>> carico =
                new Callback<TableColumn<ColumnTablePoolCompleta, Double>, TableCell<ColumnTablePoolCompleta, Double>>() {

                @Override
                public TableCell call(TableColumn p) {
                        return new EditingCellDoubleCarico3("");
                }
            };
                    
            // Cell factory for the string attribute columns of table_1.
            Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>> cellDouble =
                new Callback<TableColumn<ColumnTablePoolCompleta, String>, TableCell<ColumnTablePoolCompleta, String>>() {

                @Override
                public TableCell call(TableColumn p) {
                        return new EditingCellDoubleString();
                }
            };  

            
            // Without tank management the stock and free-room values are not checked, so their six
            // columns are hidden.
            if (!GESTIONE_VASCHE) {
                column_giacenza1.setVisible(false);
                column_giacenza2.setVisible(false);
                column_giacenza3.setVisible(false);
                column_residuo2.setVisible(false);
                column_residuo1.setVisible(false);
                column_residuo3.setVisible(false);
            }

            
             // -------------------------------------------------------------------

            column_invio1.setCellFactory(invioflag);
            // The send flag is written straight into the edited row.
            column_invio1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                            t.getTableView().getItems().get(
                                t.getTablePosition().getRow())
                                .setColumn_invio(t.getNewValue());
                        }
                    }
            );            

            column_qtaKg1.setCellFactory(scarico);
            // Kilogram edits in table_1 go through scaricoControlloKg; any exception it throws is
            // discarded.
            column_qtaKg1.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {

                        // A JSON error in the density lookup ends the edit without a message.
                        try {
                            scaricoControlloKg(t);
                        }
                        catch (Exception e) { }
                    }
                }
            );

            // Litre edits in table_1 go through scaricoControlloL.
            column_qtaL1.setCellFactory(scarico);
            column_qtaL1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                            try {
                                scaricoControlloL(t);
                            }
                            catch (Exception e) { }
                        }
                    }
             );
            
            // attributi
            column_altrevarieta1.setCellFactory(cellDouble);
            // Attribute columns store the committed text in the row as typed.
            column_altrevarieta1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                            t.getTableView().getItems().get(
                                t.getTablePosition().getRow())
                                .setColumn_altrevarieta(t.getNewValue());
                        }
                    }
             );
            column_titoloalcoleff1.setCellFactory(cellDouble);
            column_titoloalcoleff1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                            t.getTableView().getItems().get(
                                t.getTablePosition().getRow())
                                .setColumn_titoloalcoleff(t.getNewValue());
                        }
                    }
             );
            column_titoloalcoltot1.setCellFactory(cellDouble);
            column_titoloalcoltot1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                            t.getTableView().getItems().get(
                                t.getTablePosition().getRow())
                                .setColumn_titoloalcoltot(t.getNewValue());
                        }
                    }
             );
            column_titoloalcolpot1.setCellFactory(cellDouble);
            column_titoloalcolpot1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                            t.getTableView().getItems().get(
                                t.getTablePosition().getRow())
                                .setColumn_titoloalcolpot(t.getNewValue());
                        }
                    }
             );                
            column_percigp1.setCellFactory(cellDouble);
            column_percigp1.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, String>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) {
                            t.getTableView().getItems().get(
                                t.getTablePosition().getRow())
                                .setColumn_percigp(t.getNewValue());
                        }
                    }
             );
            
           // --------------------------------------------------------------------------------------------
            
            column_invio2.setCellFactory(invioflag);
            // Send flag for the tanks of table_2.
            column_invio2.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                            t.getTableView().getItems().get(
                                t.getTablePosition().getRow())
                                .setColumn_invio(t.getNewValue());
                        }
                    }
            );

            // Kilogram edits of table_2 go through caricoControlloKg, which checks the free room.
            column_qtaKg2.setCellFactory(carico);
            column_qtaKg2.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {

                            try {
                                caricoControlloKg(t);
                            }
                            catch (Exception e) { }
                        }
                    }
            );

            // Litre edits of table_2 go through caricoControlloL.
            column_qtaL2.setCellFactory(carico);
            column_qtaL2.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                            try {
                                caricoControlloL(t);
                            }
                            catch (Exception e) { }
                        }
                    }
             );                    
            // --------------------------------------------------------------------------------------------
         
            column_invio3.setCellFactory(invioflag);
            // Send flag for the tanks of table_3.
            column_invio3.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) {
                            t.getTableView().getItems().get(
                                t.getTablePosition().getRow())
                                .setColumn_invio(t.getNewValue());
                        }
                    }
            );

            // table_3 uses the same load handlers as table_2.
            column_qtaKg3.setCellFactory(carico);
            column_qtaKg3.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {

                            try {
                                caricoControlloKg(t);
                            }
                            catch (Exception e) { }
                        }
                    }
            );

            column_qtaL3.setCellFactory(carico);
            column_qtaL3.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                            try {
                                caricoControlloL(t);
                            }
                            catch (Exception e) { }
                        }
                    }
             );                     
            // --------------------------------------------------------------------------------------------

            dtp_dataoper.setValue(java.time.LocalDate.now());
            // Notes are capped at 250 characters.
            Utility.addTextLimiter(note, 250);

            // Every text change in editText_prodotto2 goes to handleProdotto2Input, which opens
            // the product search on the first typed character.
            editText_prodotto2.textProperty().addListener(
                (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                    handleProdotto2Input(observable, oldValue, newValue);        
            });           
           
           // Same listener for editText_prodotto3, handled by handleProdotto3Input.
           editText_prodotto3.textProperty().addListener(
                (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                    handleProdotto3Input(observable, oldValue, newValue);        
            });           
                                      
            // The lists keep these identities from now on: resetta clears them in place, so the
            // tables stay bound.
            table_1.setItems(lista_1);
            table_2.setItems(lista_2);
            table_3.setItems(lista_3);
            
            
        } catch (Exception ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }

    }
       

    /**
     * Hides the SIAN send controls and resets them to no send id.
     */
    public void clearCampi() {
                     
        // These controls become visible only when modifica loads an operation that has a SIAN send
        // id.
        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        // insert_update parses this text as an integer, so it must stay a number; "0" means no
        // send id.
        check_idSian.setText("0");
        check_idSian.setSelected(false);
                
    }

    /**
     * Saves the form. It adds up the quantities of the three tables, validates the products, and
     * in edit mode asks for confirmation when the date changed. It then checks that the server
     * reports "STARTED", creates one unload document and one load document through SLCLCreate, and
     * hands every value to insert_update. If a step fails, the documents created so far are
     * deleted and the method stops.
     */
    public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {
        // Reset on every attempt, so only a confirmation given in this save reaches insert_update.
        controlIfChangeDate = false;
        String prodotto2 = "";
        String prodotto3; 
        String prodotto4 = "";
        String prodotto5 = "";
        String titoloalcoltot1 = "";
        String titoloalcolpot1 = "";
        String titoloalcoltot2 = "";
        String titoloalcoltot3 = "";
        String titoloalcoltot4 = ""; 
        String titoloalcoltot5 = ""; 
        String titoloalcolpot2 = ""; 
        String titoloalcolpot3 = ""; 
        String titoloalcolpot4 = ""; 
        String titoloalcolpot5 = ""; 
        String titoloalcoleff3 = "";
        String titoloalcoleff1 = "";
        String titoloalcoleff2 = "";
        String perc_igp1 = "";
        String perc_igp2 = "";
        String perc_igp5 = "";
        String perc_igp3 = ""; 
        String ente_cert1 = ""; 
        String num_prot1 = ""; 
        String data_ido1 = "";
        String ente_cert3 = ""; 
        String num_prot3 = ""; 
        String data_ido3 = "";
        String note_ = "";
        String data_operazione = "";
        String temp_double = "";
        double qtaL1 = 0;
        double qtaKg1 = 0;
        double qtaL2 = 0;
        double qtaKg2 = 0;
        double qtaL3 = 0;
        double qtaKg3 = 0;
        double qtaL4 = 0;
        double qtaKg4 = 0;
        double qtaL5 = 0;
        double qtaKg5 = 0;
        String       tenore_zucchero1 = "";
        String tenore_zucchero3 = "";
        String metodope1 = "";
        String metodope3 = "";
        String altre_varieta1 = "";
        String altre_varieta2 = "";
        String esonero_deroga  = "";
        String num_doc_giust="";
        String data_doc_giust="";
        //RECUPERO
        prodotto2 = editText_prodotto2.getText().trim();
        prodotto3 = editText_prodotto3.getText().trim();
        altre_varieta2 = editText_altrevarieta2.getText().trim();
        note_ = note.getText().trim();
        // With no date picked the date is sent as "".
        LocalDate fty = dtp_dataoper.getValue();
        if(fty!=null)
            data_operazione = fty.toString(); 
        
        // Both alcohol values are trimmed; an empty value blocks the save below when its product
        // is set.
        titoloalcoleff2 = editText_titoloalcoleff2.getText().trim();
        titoloalcoleff3 = editText_titoloalcoleff3.getText().trim();
        
        // Totals per table, e.g. unload rows of 100 L and 250 L give qtaL1 = 350. Rows without a
        // tank count as well.
        for(int i=0; i<lista_1.size(); i++){
            qtaKg1+=lista_1.get(i).getColumn_qtaKg();
            qtaL1+=lista_1.get(i).getColumn_qtaL();
        }
        for(int i=0; i<lista_2.size(); i++){
            qtaKg2+=lista_2.get(i).getColumn_qtaKg();
            qtaL2+=lista_2.get(i).getColumn_qtaL();
        }
        for(int i=0; i<lista_3.size(); i++){
            qtaKg3+=lista_3.get(i).getColumn_qtaKg();
            qtaL3+=lista_3.get(i).getColumn_qtaL();
        }
        
	//CONTROLLO
        String[] campi_vuoti = new String[30]; int count=0;
        //CONTROLLO PRODOTTO SCARICO1
       for(int i=0; i<lista_1.size(); i++){
           // campi_vuoti has 30 slots; each table_1 row can add up to three messages, and a 31st
           // message would throw ArrayIndexOutOfBoundsException.
           String prodotto1 = lista_1.get(i).getColumn_prodotto();
           if(prodotto1.equals("")){
                campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante"; count++;
           } else
            {
                //RECUPERO VALORI PRODOTTO IN BASE AL CODICE
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
                // Unlike the cell-edit handlers, this lookup does not check for an "#ERR" reply
                // before parsing.
                JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                String atto_cert = "";
		String classificazione = "";
		String codice_zona_viticola ="";
		String pratica_enologica ="";
		String stato_fisico="";
                // When several records come back, the values of the last one are checked.
                for (int j = 0; j < arr.length(); j++)
                {
                    JSONObject obj = arr.getJSONObject(j);
                    atto_cert = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                    codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                    pratica_enologica = obj.getString("sian_pratiche_eno");
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                }
                // A product missing its classification, physical state or oenological practice in
                // its SIAN record blocks the save.
                if(classificazione.equals("")){
                    campi_vuoti[count] = "(Prodotto scarico) Classificazione Campo bloccante"; count++;
                }
                //CONTROLLA STATO FISICO
                if(stato_fisico.equals("")){
                    campi_vuoti[count] = "(Prodotto scarico) Stato Fisico Campo bloccante"; count++;
                }
                //CONTROLLA PRATICA ENOLOGICA
                if(pratica_enologica.equals("")){
                    campi_vuoti[count] = "(Prodotto scarico) Pratica Enologica Campo bloccante"; count++;
                }
            }   //if
        }       //for
       //CONTROLLO PRODOTTO SCARICO2 (campo obbligatorio)
        if(prodotto2.equals("")){
                // The product of the first load is required.
                campi_vuoti[count] = "(Prodotto Scarico2) Campo bloccante"; count++;
        } else
        {
            //RECUPERO VALORI PRODOTTO IN BASE AL CODICE
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
            // Only the physical state of this product is checked, together with the alcohol value
            // typed in the form.
            JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            String atto_cert = "";
            String classificazione = "";
            String codice_zona_viticola ="";
            String pratica_enologica ="";
            String stato_fisico="";
            double massa_vol=0;
            for (int j = 0; j < arr.length(); j++)
            {
                JSONObject obj = arr.getJSONObject(j);
                atto_cert = obj.getString("sian_atto_certificato");
                classificazione = obj.getString("sian_classificazione");
                codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                pratica_enologica = obj.getString("sian_pratiche_eno");
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa_vol = obj.getDouble("sian_massa_volumica");
            }   
            //CONTROLLA TITOLO ALCOLOMETRICO EFFETTIVO1
            if(titoloalcoleff2.equals("")){
                // Without an alcohol value for the first load product the save is blocked.
                campi_vuoti[count] = "(Prodotto carico1) TitoloAlcolEff Campo bloccante"; count++;
            }
            //CONTROLLA STATO FISICO
            if(stato_fisico.equals("")){
                campi_vuoti[count] = "(Prodotto carico1) StatoFisico Campo bloccante"; count++;
            }
        }
            //CONTROLLA PRODOTTOO CARICO
        if(prodotto3.equals("")){
                // The product of the second load is required as well.
                campi_vuoti[count] = "(Prodotto Carico) Campo bloccante"; count++;
        } else
                {
                    //RECUPERO VALORI PRODOTTO IN BASE AL CODICE
                    String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
                    JSONArray arr = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    String atto_cert = "";
                    String classificazione = "";
                    String codice_zona_viticola ="";
                    String pratica_enologica ="";
                    String stato_fisico="";
                    for (int j = 0; j < arr.length(); j++)
                    {
                        JSONObject obj = arr.getJSONObject(j);
                        atto_cert = obj.getString("sian_atto_certificato");
                        classificazione = obj.getString("sian_classificazione");
                        codice_zona_viticola = obj.getString("sian_cod_zona_viticola");
                        pratica_enologica = obj.getString("sian_pratiche_eno");
                        stato_fisico = obj.getString("sian_cod_stato_fisico");
                    }

                    //CONTROLLA TITOLO ALCOLOMETRICO EFFETTIVO2
                    if(titoloalcoleff3.equals("")){
                        // Blocked when the alcohol value of the second load product is empty.
                        campi_vuoti[count] = "(Prodotto carico2) TitoloAlcolEff Campo bloccante"; count++;
                    }
                    
                    //CONTROLLA STATO FISICO
                    if(stato_fisico.equals("")){
                        campi_vuoti[count] = "(Prodotto carico2) StatoFisico Campo bloccante"; count++;
                    }
                }  
                
        // These parameters are read on every save; gestione_vasche is the current tank-management
        // setting.
        HashMap lis = FXMLDocumentController.util.getParameters();
        String mexal_collegamento = lis.get("MEXAL_COLLEGAMENTO").toString();
        String mexal_cprodotto = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
        String mexal_mprod = lis.get("MEXAL_PRODUZIONE").toString();
        boolean gestione_vasche = (boolean) lis.get("GESTIONE_VASCHE");
        String resulT = "";
        
        boolean trap = false;
        boolean dater = false;
        // In edit mode the user is asked to confirm only when the SIAN checkbox is unticked and
        // util.checkIFSameDate returns false for the stored operation.
        if(flag_modifica){
            trap = check_idSian.isSelected();
            dater = FXMLDocumentController.util.checkIFSameDate(idRowSelected,data_operazione);
            // The dialog appears before validation, so it can be shown even for a form that is
            // then refused.
            if(trap==false && dater==false){
                TextInputDialog dialogim = new TextInputDialog("");
                dialogim.setTitle("SICUREZZA");
                dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                dialogim.setContentText("Password (PROCEDI):");
                Optional<String> resultim = dialogim.showAndWait();
                // Only the exact word PROCEDI (after trimming) sets controlIfChangeDate;
                // cancelling or typing anything else leaves it false and the save goes on.
                if (resultim.isPresent()){
                    if(resultim.get().trim().trim().equals("PROCEDI")){
                        controlIfChangeDate = true;
                    }
                }
            }
        }    
         // A message in the first slot means validation failed; every message is listed on its own
         // line and nothing is sent.
         if (campi_vuoti[0] != null) 
            {
		StringBuilder builder = new StringBuilder();
		for (String s : campi_vuoti) 
                {
                    if(s!=null)
			builder.append(s + "\r\n");
		}
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE:","VALIDAZIONE",builder.toString());
                return;
            }
        
         String ret =""; resulT = "";

         // A new list for each save, so rollbacks and insert_update see only this save's
         // documents.
         docsMX = new ArrayList<String>();
         // Parallel lists handed to SLCLCreate: one product, one quantity, an empty batch and a
         // zero batch quantity per line.
         List<String> prodotto = new ArrayList<String>();
         List<Double> qta = new ArrayList<Double>();
         List<String> lotto = new ArrayList<String>();
         List<Double> lotto_qta = new ArrayList<Double>();
         
         // Asks the server for the status of "mdsZAPPER"; anything but "STARTED" ends the save
         // with an error alert.
         String shakeron = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP,
                    FXMLDocumentController.GLOBAL_PORT,"mdsZAPPER#@STATUS");
         if(shakeron.equals("STARTED"))
            {
                String stato_fisico = ""; String categoria = ""; String um = ""; String sian = ""; double massa=0; double volume_nominale=0;
                // One line per unload row, for products linked on the document side; the unit sent
                // depends on the product.
                for(int i=0; i<lista_1.size(); i++){
                    categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(lista_1.get(i).getColumn_prodotto());
                    um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                    sian = FXMLDocumentController.ricerca.getSianAnaProdotto(lista_1.get(i).getColumn_prodotto());
                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    // The lookup values are reset for each row, so a row with no record does not
                    // inherit the previous row's density.
                    massa=0; volume_nominale=0; 
                    for(int j=0; j<ar.length(); j++){
                        JSONObject obj = ar.getJSONObject(j);
                        stato_fisico = obj.getString("sian_cod_stato_fisico");
                        massa = obj.getDouble("sian_massa_volumica");
                        volume_nominale = obj.getDouble("sian_volume_nominale");
                    }   
                    // checkArtMexal returns a count, or a text with "#ERR:"; the error stops the
                    // save before any document exists.
                    resulT = FXMLDocumentController.sk1Comm.checkArtMexal(lista_1.get(i).getColumn_prodotto());
                    if(resulT.contains("#ERR:")){
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE:", "", resulT.trim());
                        return;
                    }
                    // A reply that is not a whole number throws NumberFormatException, which
                    // btnSalvaMovimento logs.
                    int collegato = Integer.parseInt(resulT);
                    // Products with a count of 0 are left out of the document but are still saved
                    // in the database.
                    if(collegato>0){
                        String j = "";
                        // The liquid path sends the row's litres and every other case sends the
                        // row's kilograms.
                        if((massa>0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) && stato_fisico.equals("1")){
                            // The row's own litres are sent, not a new conversion.
                            prodotto.add(lista_1.get(i).getColumn_prodotto());
                            qta.add(lista_1.get(i).getColumn_qtaL()); //conversione a litri
                            lotto.add(""); //dummy
                            lotto_qta.add(0.0); //dummy
                        }else{
                            prodotto.add(lista_1.get(i).getColumn_prodotto());
                            qta.add(lista_1.get(i).getColumn_qtaKg()); //conversione a kg
                            lotto.add(""); //dummy
                            lotto_qta.add(0.0); //dummy
                        }
                    } //if
                }
                // All unload lines go into one document of type "SL"/"SCA"; with no linked product
                // no document is created.
                if(prodotto.size()>0){
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione,qta,prodotto,"SL","SCA","DIST",lotto,lotto_qta,idRowSelected);
                    // A reply holding "#ERR" stops the save; the loop deletes every document
                    // already listed in docsMX.
                    if(ret.contains("#ERR")){
                        for(int i=0; i<docsMX.size(); i++){
                            String[] si = new String[1];int[] se = new int[1]; int[] nu = new int[1]; String[] da = new String[1]; String[] cl = new String[1];
                            // Each entry is split on "|": part 0 is the sigla, parts 1 and 2 are
                            // series and number, part 3 is a yyyymmdd date rebuilt as yyyy-mm-dd.
                            String[] h = docsMX.get(i).trim().split("\\|");
                            si[0] = h[0]; se[0] = (int) Math.floor(Double.parseDouble(h[1])); nu[0] = (int) Math.floor(Double.parseDouble(h[2])); String anno = h[3].substring(0,4); String mese = h[3].substring(4,6); String gg = h[3].substring(6,8);
                            da[0] = anno+"-"+mese+"-"+gg; cl[0] = ""; 
                            FXMLDocumentController.sk1Comm.deleteDocMexal(si,se,nu,da,cl); 
                        }
                        // When the error mentions "Documento", the alert also asks the user to
                        // close the document left open and confirm again.
                        if(ret.contains("Documento")){
                         FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                        } else
                         FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "", ret);
                        return;
                    } else {
                        docsMX.add(ret); //salvo id
                    }
                }
                // The lists are emptied so the load document carries only load lines.
                prodotto.clear(); qta.clear(); lotto.clear(); lotto_qta.clear();
                //-----------------------
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
                JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa=0; volume_nominale=0;
                for(int j=0; j<ar.length(); j++){
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                }   

                // An error here first deletes the unload document already created.
                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto3);
                if(resulT.contains("#ERR:")){
                    annullaDocsMX();
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE:", "", resulT.trim());
                    return;
                }
                // A non-numeric reply throws NumberFormatException after the unload document was
                // created.
                int collegato = Integer.parseInt(resulT);
                if(collegato>0){
                    String j = "";
                    // Unlike the unload lines, the load lines do not look at the physical state:
                    // products in litres, or in kg with a density, send litres.
                    if(massa>0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")){
                        prodotto.add(prodotto3);
                        qta.add(qtaL3); //conversione a litri
                        lotto.add(""); //dummy
                        lotto_qta.add(0.0); //dummy
                    }else{
                        prodotto.add(prodotto3);
                        qta.add(qtaKg3); //conversione a kg
                        lotto.add(""); //dummy
                        lotto_qta.add(0.0); //dummy
                    }
                } //if
                
                // The first load product is added after the second one, so one load document
                // carries both.
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                massa=0; volume_nominale=0;
                for(int j=0; j<ar.length(); j++){
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                }   
                
                // Errors here also delete the unload document through annullaDocsMX.
                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto2);
                if(resulT.contains("#ERR:")){
                    annullaDocsMX();
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE:", "", resulT.trim());
                    return;
                }
                // A count of 0 leaves this product off the load document.
                int collegato1 = Integer.parseInt(resulT);
                if(collegato1>0){
                    String j = "";
                    if(massa>0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")){
                        prodotto.add(prodotto2);
                        qta.add(qtaL2); //preonvertito in litri
                        lotto.add(""); //dummy
                        lotto_qta.add(0.0); //dummy
                    }else{
                        prodotto.add(prodotto2);
                        qta.add(qtaKg2); //preonvertito in kg
                        lotto.add(""); //dummy
                        lotto_qta.add(0.0); //dummy
                    }
                } //if
                
                // Unload rows use "SL"/"SCA" and load rows use "CL"/"CAR", both under the "DIST"
                // operation; as the unload call, the load call runs only when prodotto is not empty.
                ret = "";
                if(prodotto.size()>0)
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione,qta,prodotto,"CL","CAR","DIST",lotto,lotto_qta,idRowSelected);
                // On success the load document is recorded (only if one was created) and
                // insert_update writes the database; insert_update deletes all documents again if
                // its request fails.
                if(!ret.contains("#ERR")){
                    // An empty ret from skipping SLCLCreate is not added, so docsMX holds only
                    // real identifiers.
                    if(prodotto.size()>0) docsMX.add(ret); //salvo id
                    insert_update(data_operazione,prodotto2,prodotto3,qtaKg1,qtaL1,qtaKg2,qtaL2,qtaKg3,qtaL3,titoloalcoleff2,titoloalcoleff3,
                        note_,altre_varieta2);
                    return;
                } else
                {
                    // The load document failed: every document listed so far, including the unload
                    // one, is deleted.
                    for(int i=0; i<docsMX.size(); i++){
                            String[] si = new String[1];int[] se = new int[1]; int[] nu = new int[1]; String[] da = new String[1]; String[] cl = new String[1];
                            String[] h = docsMX.get(i).toString().split("\\|");
                            si[0] = h[0]; se[0] = (int) Math.floor(Double.parseDouble(h[1])); nu[0] = (int) Math.floor(Double.parseDouble(h[2])); String anno = h[3].substring(0,4); String mese = h[3].substring(4,6); String gg = h[3].substring(6,8);
                            da[0] = anno+"-"+mese+"-"+gg; cl[0] = "";
                            FXMLDocumentController.sk1Comm.deleteDocMexal(si,se,nu,da,cl); 
                        }
                        // The same "Documento" hint is shown as for the unload document.
                        if(ret.contains("Documento")){
                         FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                        } else
                         FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "", ret);
                        return;
                }
        } else
        {
            // The server is not in the STARTED state, so nothing is created or written.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR,"ERRORE", "", "Sheker arrestato.");
            return;
        }
    }
    /**
     * Clears the form for a new operation: texts, notes, date back to today, edit mode off, no
     * selected id, and all three tables emptied. It leaves the SIAN controls alone; clearCampi
     * resets those.
     */
    public void resetta(){
       //pulisce variabili
        note.setText(""); 
        editText_prodotto2.setText("");
        editText_prodotto3.setText("");
        editText_prodottodescr2.setText("");
        editText_prodottodescr3.setText("");
        editText_titoloalcoleff2.setText("");
        editText_titoloalcoleff3.setText("");

        // Turning edit mode off brings back the cell limits for the next entries.
        flag_modifica = false;
        dtp_dataoper.setValue(LocalDate.now());
        
        // 0 means no existing row, so SLCLCreate and insert_update treat the next save as new.
        idRowSelected = 0;
        
        // The lists are cleared in place, so the tables bound in initialize empty too.
        lista_1.clear();
        lista_3.clear();
        lista_2.clear();
    }

    
    /**
     * Same escaping as sqlLiteral, used by modifica for the values it puts into its stock queries.
     */
    private static String sqlText(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /** Deletes on Mexal the documents created by the current save. */
    private void annullaDocsMX() {
        // Entries must have at least four parts and an eight-character date part, or parsing
        // throws; the replies of deleteDocMexal are not checked.
        for (int i = 0; i < docsMX.size(); i++) {
            String[] h = docsMX.get(i).split("\\|");
            // Series and number may arrive as decimals, e.g. "5.0", and are floored to 5 before
            // the delete.
            FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                    new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
        }
    }
    
    /**
     * Loads operation rowID into the form for editing. It reads the SIAN send state, then every
     * movement of the operation, and places each one by its type: "S"/"B" rows go to table_1,
     * "C"/"I1" to the first load product and table_2, "C"/"F" to the second load product and
     * table_3. Tank movements become tank rows, and a movement with none becomes one stock row.
     * flag_modifica is set only when everything loads; each early return leaves it false.
     */
    public void modifica(int rowID) throws JSONException{
       
        try {
            //leggi parametri
            HashMap lis = FXMLDocumentController.util.getParameters();
            lis.get("MEXAL_COLLEGAMENTO").toString();
            lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
            lis.get("MEXAL_PRODUZIONE").toString();

            // Local copy of the tank-management setting, read fresh for the stock queries below.
            boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
            
            // Clears the form first; it sets idRowSelected to 0, so the id is assigned afterwards.
            resetta();
            idRowSelected = rowID;
            
            int id_mov=0;
            List<String> tipoSQL = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>(); 
            String str="";
            String data_select="";
            String tipo_ins[][] = null;
            String valore[][] = null;
            String ente_cert_vecchio = "";
            String ente_cert = "";
            lastID.add(false);
            String data_ido_vecchio = "";
            
            int id_sian = 0;
            String data_sian = "";
            lastID.add(false);
            
            tipoSQL.add("select");
            
            // The query turns a zero date into NULL, so an unsent operation has no send date.
            strSQL.add("SELECT invio_sian_id,"
                    + "IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data "
                    + "FROM c_operazioni "
                    + "WHERE id="+idRowSelected+""
                    );

            // Read-only request, marked "OFF" like the other reads.
            str = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
            //esegui request
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

            // An error in either query shows the server reply and returns, leaving edit mode off.
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    // With several rows the values of the last one are kept.
                    id_sian = rec.getInt("invio_sian_id");
                    data_sian = rec.getString("invio_sian_data");
                }
                // A send id above 0 shows the SIAN controls; the checkbox text carries the id that
                // insert_update reads back.
                if(id_sian>0){
                    label_Sian.setVisible(true);
                    check_idSian.setVisible(true);
                    check_idSian.setText(id_sian+"");
                    // The box is ticked only for a real date: an empty text, "0000-00-00" or
                    // "null" leave it unticked.
                    if(!data_sian.equals("")){
                        if(!data_sian.equals("0000-00-00")){
                            if(data_sian.equals("null")){
                               check_idSian.setSelected(false); 
                            } else {
                               check_idSian.setSelected(true);
                            }
                        } else {
                            check_idSian.setSelected(false);
                        }
                    } else {
                        check_idSian.setSelected(false);
                    }
                } else {
                    check_idSian.setSelected(false);
                    check_idSian.setText("0");
                    label_Sian.setVisible(false);
                    check_idSian.setVisible(false);
                }
                //con l'id vino devo andare a prendere le giacenze sia dei vasi sia dei litri.
                tipoSQL = new ArrayList<>();
                // New request lists for the movement query; lastID again gets one false for the
                // single select.
                strSQL = new ArrayList<>();
                lenghtBidimensionalArray = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);
                tipoSQL.add("select");

                // One row per movement, joined with the product record and the code tables. The
                // WHERE conditions on the product table z drop movements whose product has no
                // record for the current company codes.
                strSQL.add("SELECT "
                        + "b.altre_varieta,"
                        + "b.trattamenti,"
                        + "u.DESCRIZIONE AS descr_trattamenti,"
                        + "h.descrizione AS descr_cod_esonero_deroga,"
                        + "f.DESCRIZIONE AS descr_tenore_zucchero,"
                        + "z.sian_atto_certificato,"
                        + "b.cod_prod_mx,"
                        + "a.note,"
                        + "a.data_doc_giustificativo,"
                        + "a.numero_doc_giustificativo,"
                        + "a.cod_esonero_deroga,"
                        + "b.tenore_zucchero,"
                        + "z.sian_massa_volumica,"
                        + "b.perc_igp,"
                        + "b.titolo_alcol_tot,"
                        + "b.titolo_alcol_pot,"
                        + "b.titolo_alcol_eff,"
                        + "a.invio_sian_operazione,"
                        + "a.note,"
                        + "z.descrizione,"
                        + "b.cod_stato_fisico,"
                        + "z.codice,"
                        + "b.id,"
                        + "b.tipo_mov,"
                        + "b.cod_tipo_vino,"
                        + "b.data_ido,"
                        + "b.ente_cert,"
                        + "b.num_prot_ido,"
                        + "b.litri,"
                        + "b.qta,"
                        + "b.prod_stato,"
                        + "a.cod_oper,"
                        + "a.data_oper,"
                        + "b.confez,"
                        + "b.volume,"
                        + "b.metodope,"
                        + "t.DESCRIZIONE AS descr_metodope "
                        + "FROM c_operazioni AS a "
                        + "LEFT JOIN c_movimenti AS b ON b.id_oper=a.id "
                        + "LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf "
                        + "LEFT JOIN sian_t_tenore_zuccheri AS f ON b.tenore_zucchero=f.CODICE " 
                        + "LEFT JOIN sian_t_causale_obbligo_deroga AS h ON a.cod_esonero_deroga=h.codice " 
                        + "LEFT JOIN sian_t_metodo_pratiche_enologiche AS t ON b.metodope=t.CODICE " 
                        + "LEFT JOIN sian_t_trattamenti AS u ON b.trattamenti=u.CODICE "
                        + "WHERE a.id=" + idRowSelected + " "
                        + "AND z.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA+"' "
                        + "AND z.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ+"' "
                        + "AND z.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF+"' "
                        + "AND z.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM+"'"
                );
                
                // The query text goes into a read request built the same way as the first one.
                str = FXMLDocumentController.util.makeStringJsonDB("OFF",tipoSQL,strSQL,null,null,lastID,null);
                //esegui request
                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

                // The parsed rows are handled one movement at a time, in the order the server
                // returns them.
                if (!data_select.contains("#ERR:")) {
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
                    String trattamenti = "";
                    String esonero_deroga = "";
                    String tenore_zucchero = "";
                    String descr_tenore_zucchero = "";
                    String prodottodescr = "";
                    String data_documento_giust = "";
                    String num_doc_giust="";
                    String cod_prod_mx = "";
                    String atto_cert="";
                    String data_oper = "";
                    String altre_varieta = "";
                    String descr_esonero = "";
                    String descr_trattamenti = "";
                    String descr_metodope = "";
                    String metodope ="";
                    double massa = 0;
                    int ls = 0;
                    // Each movement sets the notes and the date again; with several movements the
                    // last one's values remain.
                    for (int i = 0; i < arrayJson1.length(); i++) {
                        try {
                            JSONObject rec = arrayJson1.getJSONObject(i);
                            tipo_mov = rec.getString("tipo_mov");
                            prod_stato = rec.getString("prod_stato");
                            descrizione = rec.getString("descrizione");
                            cod_prod_mx = rec.getString("cod_prod_mx");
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
                            // replace("null","") turns the literal text "null" into an empty
                            // string, and does so anywhere in the value.
                            data_ido = rec.getString("data_ido").replace("null", "");
                            data_oper = rec.getString("data_oper");
                            percigp = rec.getString("perc_igp");
                            prodotto = (rec.getString("cod_tipo_vino"));
                            prodottodescr = rec.getString("descrizione");
                            // Only products in kg turn litres into kg through the density, as the entry handlers do.
                            massa = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto)).toLowerCase().equals("kg") ? rec.getDouble("sian_massa_volumica") : 0;
                            tenore_zucchero = rec.getString("tenore_zucchero");
                            descr_tenore_zucchero = rec.getString("descr_tenore_zucchero");
                            esonero_deroga = rec.getString("cod_esonero_deroga");
                            descr_esonero = rec.getString("descr_cod_esonero_deroga");
                            trattamenti = rec.getString("trattamenti").replace("null", "");
                            descr_trattamenti = rec.getString("descr_trattamenti").replace("null", "");
                            data_documento_giust = rec.getString("data_doc_giustificativo").replace("null", "");
                            num_doc_giust = rec.getString("numero_doc_giustificativo").replace("null", "");
                            note = rec.getString("note").replace("null", "");
                            altre_varieta = rec.getString("altre_varieta").replace("null", "");
                            descr_metodope = rec.getString("descr_metodope").replace("null", "");
                            metodope = rec.getString("metodope").replace("null", "");
                            
                            
                            // this.note is the text area; the local note holds the value read from
                            // the row.
                            this.note.setText(note);
                            // The stored date must be ISO yyyy-mm-dd for LocalDate.parse; a JSON
                            // error goes to the catch below and ends the load.
                            if(!data_oper.equals("")){
                                dtp_dataoper.setValue(LocalDate.parse(data_oper));
                            }
                            // Unload movement: its tanks fill table_1.
                            if (tipo_mov.equals("S") && prod_stato.equals("B")) {
                                //devo trovare i recipienti
                                //prendo la composizione dei vasi
                                tipoSQL = new ArrayList<>();
                                strSQL = new ArrayList<>();
                                lastID = new ArrayList<>();
                                lastID.add(false);

                                // Tank movements for this movement, one row per tank code, with
                                // the send flag defaulting to 0.
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                                        + "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov "
                                        + "FROM gen_vasi_vinari_ana AS a "
                                        + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso "
                                        + "WHERE b.id_mov="+id_mov+" "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                tipoSQL.add("select");

                                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                //esegui request
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                                // On an error reply the movement adds no row at all.
                                if (!data_select.contains("#ERR:")) {
                                    //devo mettere i recipienti nella colonna 1
                                    double qta = 0;
                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    // When tank rows exist they replace the generic stock row,
                                    // through the continue below.
                                    if (arrayo.length() > 0) {
                                        for (int k = 0; k < arrayo.length(); k++) {
                                            try {
                                                JSONObject recr = arrayo.getJSONObject(k);
                                                // Unloads are stored negative and shown positive,
                                                // e.g. -300 becomes 300 L.
                                                qta = (recr.getDouble("qta_mov")*-1);
                                                int id = recr.getInt("id");
                                                JSONArray array = null;
                                                // With tank management a group tank (flg_gruppo 1)
                                                // reads its stock for this product and
                                                // certification; a single tank reads it by id alone.
                                                if(GESTIONE_VASCHE==true){
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("",
                                                            " WHERE (cod_tipo_vino='"+sqlText(prodotto)+"' AND num_prot_ido='"+sqlText(num_prot)+"' AND ente_cert='"+sqlText(ente_cert)+"' AND data_ido='"+sqlText(data_ido)+"' AND id="+id+" AND flg_gruppo='1') OR (id="+id+" AND flg_gruppo='0') "
                                                            + " GROUP BY id ");
                                                } else {
                                                    // Without tank management the stock is read by tank
                                                    // id only.
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("",
                                                            " WHERE id="+id+" GROUP BY id ");      
                                                }
                                                
                                                double capacita = recr.getDouble("capacita");
                                                double giacenza=0;
                                                double residuo=0;
                                                // The last record's stock and free room are used.
                                                for(int j=0;j<array.length();j++){
                                                    JSONObject recd = array.getJSONObject(j);
                                                    recd.getInt("id");
                                                    giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                    residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                                }
                                                // The saved send flag of the tank movement is
                                                // restored on the row.
                                                boolean relbool=false;
                                                if(recr.getInt("flg_invio_sian")==1){
                                                    relbool=true;
                                                }
                                                double kg=0;
                                                // Kilograms are recomputed from litres with the
                                                // density, e.g. 300 L at 1.2 gives 360 kg; with a
                                                // density of 0 or 99 and above the litres are
                                                // copied.
                                                if(massa>0 && massa<99){
                                                    kg = FXMLDocumentController.util.MyMathRound(qta*massa, 3);
                                                } else {
                                                    kg = qta;  
                                                }
                                                double L = qta;
                                                // The rounding setting is read again from the
                                                // parameters, the same way salva reads its values.
                                                boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                                                if(KG_ROUNDUP==true){
                                                    kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                                                }
                                                // Tank row: the tank's id (not the movement's),
                                                // stock, free room, litres and kilograms, and the
                                                // other varieties read from the movement.
                                                lista_1.add(new ColumnTablePoolCompleta(id,prodotto,prodottodescr,
                                                        recr.getString("codice_vaso"),
                                                        recr.getString("descr_vaso"),
                                                        giacenza,
                                                        residuo,
                                                        percigp,
                                                        titolo_alcol_tot, 
                                                        titolo_alcol_pot,
                                                        titolo_alcol_eff,
                                                        null,
                                                        FXMLDocumentController.util.MyMathRound(L, 3),//qta
                                                        FXMLDocumentController.util.MyMathRound(kg, 3),//kg
                                                        relbool,
                                                        "","",null,null,
                                                        cod_prod_mx,
                                                        "","",0,"",
                                                        "","","",
                                                        "","",
                                                        "",
                                                        "",
                                                        altre_varieta,
                                                        capacita
                                                        )
                                                        );
                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                return;
                                            }
                                        }
                                        // recipienti trovati: la riga di giacenza generica non viene aggiunta
                                        continue;
                                    }
                                    // A movement with no tank rows gets one row carrying the
                                    // product's stock from giacenzaVino.
                                    JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                    double giacenza_back=0;
                                    // The last record's litres are the stock shown.
                                    for (int j = 0; j < ar.length(); j++) {
                                        JSONObject obj = ar.getJSONObject(j);
                                        giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                    }
                                    // The generic row uses the movement id; its litres and
                                    // kilograms come from the movement, negated back to positive.
                                    lista_1.add(new ColumnTablePoolCompleta(
                                            id_mov,
                                            prodotto,
                                            prodottodescr,
                                            "",
                                            "",
                                            giacenza_back,//rimanenze
                                            0,
                                            percigp,
                                            titolo_alcol_tot, 
                                            titolo_alcol_pot,
                                            titolo_alcol_eff,
                                            null,
                                            FXMLDocumentController.util.MyMathRound(litri * -1, 3),//litri
                                            FXMLDocumentController.util.MyMathRound(qta_mov * -1, 3),//kg
                                            false,//relbool,
                                            "",
                                            "",
                                            null,null,
                                            cod_prod_mx,
                                            "","",0,"",
                                            "","","",
                                            "","",
                                            "", 
                                            "","",0));   
                                }
                            } else if (tipo_mov.equals("C") && prod_stato.equals("I1")) {
                                // First load product: its code, description and alcohol value go
                                // back into the form fields.
                                editText_prodotto2.setText(prodotto);
                                editText_prodottodescr2.setText(descrizione);
                                editText_titoloalcoleff2.setText(titolo_alcol_eff);

                                tipoSQL = new ArrayList<>();
                                strSQL = new ArrayList<>();
                                lastID = new ArrayList<>();
                                lastID.add(false);

                                // Same tank query as for the unload, here for the first load
                                // movement.
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                                        + "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov "
                                        + "FROM gen_vasi_vinari_ana AS a "
                                        + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso "
                                        + "WHERE b.id_mov="+id_mov+" "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                tipoSQL.add("select");

                                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                //esegui request
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                              
                                if (!data_select.contains("#ERR:")) {
                                    //devo mettere i recipienti nella colonna 2
                                    double qta = 0;
                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    if (arrayo.length() > 0) {
                                        for (int k = 0; k < arrayo.length(); k++) {
                                            try {
                                                JSONObject recr = arrayo.getJSONObject(k);
                                                // Load quantities are stored positive and used as
                                                // they are.
                                                qta = recr.getDouble("qta_mov");
                                                int id = recr.getInt("id");
                                                JSONArray array = null;
                                                // The stock lookup follows the same group/single
                                                // rule as for unloads.
                                                if(GESTIONE_VASCHE==true){
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("",
                                                            " WHERE (cod_tipo_vino='"+sqlText(prodotto)+"' AND num_prot_ido='"+sqlText(num_prot)+"' AND ente_cert='"+sqlText(ente_cert)+"' AND data_ido='"+sqlText(data_ido)+"' AND id="+id+" AND flg_gruppo='1') OR (id="+id+" AND flg_gruppo='0') "
                                                            + " GROUP BY id ");
                                                } else {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("",
                                                            " WHERE id="+id+" GROUP BY id ");      
                                                }
                                                
                                                double capacita = recr.getDouble("capacita");
                                                double giacenza=0;
                                                double residuo=0;
                                                for(int j=0;j<array.length();j++){
                                                    JSONObject recd = array.getJSONObject(j);
                                                    giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                    residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                                }
                                                boolean relbool=false;
                                                if(recr.getInt("flg_invio_sian")==1){
                                                    relbool=true;
                                                }
                                                
                                                double kg=0;
                                                if(massa>0 && massa<99){
                                                    kg = FXMLDocumentController.util.MyMathRound(qta*massa, 3);
                                                } else {
                                                    kg = qta;  
                                                }
                                                double L = qta;
                                                boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                                                if(KG_ROUNDUP==true){
                                                    kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                                                }
                                                // Tank row for table_2; the other-varieties field is
                                                // left empty here.
                                                lista_2.add(new ColumnTablePoolCompleta(id,prodotto,prodottodescr,
                                                        recr.getString("codice_vaso"),
                                                        recr.getString("descr_vaso"),
                                                        giacenza,
                                                        residuo,
                                                        percigp,
                                                        titolo_alcol_tot, 
                                                        titolo_alcol_pot,
                                                        titolo_alcol_eff,
                                                        null,
                                                        FXMLDocumentController.util.MyMathRound(L, 3),//qta
                                                        FXMLDocumentController.util.MyMathRound(kg, 3),//kg
                                                        relbool,
                                                        "","",null,null,
                                                        cod_prod_mx,
                                                        "","",0,"",
                                                        "","","",
                                                        "","",
                                                        "",
                                                        "",
                                                        "",
                                                        capacita
                                                        )
                                                        );
                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                return;
                                            }
                                        }
                                        // recipienti trovati: la riga di giacenza generica non viene aggiunta
                                        continue;
                                    }
                                    // Without tank rows, one stock row is added to table_2.
                                    JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                    double giacenza_back=0;
                                    for (int j = 0; j < ar.length(); j++) {
                                        JSONObject obj = ar.getJSONObject(j);
                                        giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                    }
                                    // Generic row with the movement id and its positive litres and
                                    // kilograms.
                                    lista_2.add(new ColumnTablePoolCompleta(
                                            id_mov,
                                            prodotto,
                                            prodottodescr,
                                            "",
                                            "",
                                            giacenza_back,//rimanenze
                                            0,
                                            percigp,
                                            titolo_alcol_tot, 
                                            titolo_alcol_pot,
                                            titolo_alcol_eff,
                                            null,
                                            FXMLDocumentController.util.MyMathRound(litri, 3),//litri
                                            FXMLDocumentController.util.MyMathRound(qta_mov, 3),//kg
                                            false,//relbool,
                                            "",
                                            "",
                                            null,null,
                                            cod_prod_mx,
                                            "","",0,"",
                                            "","","",
                                            "","",
                                            "", 
                                            "","",0));   
                                }
                            } else if (tipo_mov.equals("C") && prod_stato.equals("F")) {
                                // Second load product: its form fields and the tanks of table_3.
                                editText_prodotto3.setText(prodotto);
                                editText_prodottodescr3.setText(descrizione);
                                editText_titoloalcoleff3.setText(titolo_alcol_eff);

                                tipoSQL = new ArrayList<>();
                                strSQL = new ArrayList<>();
                                lastID = new ArrayList<>();
                                lastID.add(false);
                                strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM "
                                        + "(SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov "
                                        + "FROM gen_vasi_vinari_ana AS a "
                                        + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso "
                                        + "WHERE b.id_mov="+id_mov+" "
                                        + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                tipoSQL.add("select");

                                String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                //esegui request
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                               
                                if (!data_select.contains("#ERR:")) {
                                    //devo mettere i recipienti nella colonna 3
                                    double qta = 0;
                                    JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    if (arrayo.length() > 0) {
                                        for (int k = 0; k < arrayo.length(); k++) {
                                            try {
                                                JSONObject recr = arrayo.getJSONObject(k);
                                                // Positive quantity, as for the other load.
                                                qta = recr.getDouble("qta_mov");
                                                int id = recr.getInt("id");
                                                JSONArray array = null;
                                                if(GESTIONE_VASCHE==true){
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("",
                                                            " WHERE (cod_tipo_vino='"+sqlText(prodotto)+"' AND num_prot_ido='"+sqlText(num_prot)+"' AND ente_cert='"+sqlText(ente_cert)+"' AND data_ido='"+sqlText(data_ido)+"' AND id="+id+" AND flg_gruppo='1') OR (id="+id+" AND flg_gruppo='0') "
                                                            + " GROUP BY id ");
                                                } else {
                                                    array = FXMLDocumentController.ricerca.giacenzaVasi("",
                                                            " WHERE id="+id+" GROUP BY id ");      
                                                }
                                                
                                                
                                                double capacita = recr.getDouble("capacita");
                                                
                                                double giacenza=0;
                                                double residuo=0;
                                                for(int j=0;j<array.length();j++){
                                                    JSONObject recd = array.getJSONObject(j);
                                                    giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"), 3);
                                                    residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"), 3);
                                                }
                                                boolean relbool=false;
                                                if(recr.getInt("flg_invio_sian")==1){
                                                    relbool=true;
                                                }
                                                
                                                double kg=0;
                                                if(massa>0 && massa<99){
                                                    kg = FXMLDocumentController.util.MyMathRound(qta*massa, 3);
                                                } else {
                                                    kg = qta;  
                                                }
                                                double L = qta;
                                                boolean KG_ROUNDUP = (boolean) lis.get("KG_ROUNDUP");
                                                if(KG_ROUNDUP==true){
                                                    kg = FXMLDocumentController.util.RoundUpCeiling(kg);
                                                }
                                                // Tank row for table_3, built like the table_2 rows.
                                                lista_3.add(new ColumnTablePoolCompleta(id,prodotto,prodottodescr,
                                                        recr.getString("codice_vaso"),
                                                        recr.getString("descr_vaso"),
                                                        giacenza,
                                                        residuo,
                                                        percigp,
                                                        titolo_alcol_tot, 
                                                        titolo_alcol_pot,
                                                        titolo_alcol_eff,
                                                        null,
                                                        FXMLDocumentController.util.MyMathRound(L, 3),//qta
                                                        FXMLDocumentController.util.MyMathRound(kg, 3),//kg
                                                        relbool,
                                                        "","",null,null,
                                                        cod_prod_mx,
                                                        "","",0,"",
                                                        "","","",
                                                        "","",
                                                        "",
                                                        "",
                                                        "",
                                                        capacita
                                                        )
                                                        );
                                            } catch (JSONException ex) {
                                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                return;
                                            }
                                        }
                                        // recipienti trovati: la riga di giacenza generica non viene aggiunta
                                        continue;
                                    }
                                    JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                    double giacenza_back=0;
                                    for (int j = 0; j < ar.length(); j++) {
                                        JSONObject obj = ar.getJSONObject(j);
                                        giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"), 3);
                                    }
                                    // Without tank rows the second load shows one stock row.
                                    lista_3.add(new ColumnTablePoolCompleta(
                                            id_mov,
                                            prodotto,
                                            prodottodescr,
                                            "",
                                            "",
                                            giacenza_back,//rimanenze
                                            0,
                                            percigp,
                                            titolo_alcol_tot, 
                                            titolo_alcol_pot,
                                            titolo_alcol_eff,
                                            null,
                                            FXMLDocumentController.util.MyMathRound(litri, 3),//litri
                                            FXMLDocumentController.util.MyMathRound(qta_mov, 3),//kg
                                            false,//relbool,
                                            "",
                                            "",
                                            null,null,
                                            cod_prod_mx,
                                            "","",0,"",
                                            "","","",
                                            "","",
                                            "", 
                                            "","",0));   
                                }
                            }
                        } catch (JSONException ex) {
                            // A JSON error in a movement stops the load, so edit mode stays off
                            // and the rows added so far remain.
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            return;
                        }
                    }
                    // Only a complete load turns on edit mode, which lifts the cell limits and
                    // makes insert_update delete the old row.
                    flag_modifica = true;
                } else {
                    // Movement query failed: the error reply is shown.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    return;
                }
            } else {
                // The SIAN query failed, so no movement is loaded.
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }

        } catch (IOException|URISyntaxException|JSONException ex) {
            // Server or parsing errors end up here with the exception message.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
            return;
        }
    }


    public void insert_update(String data_operazione, String prodotto2, String prodotto3, double qtaKg1, double qtaL1, double qtaKg2, double qtaL2, double qtaKg3, double qtaL3, String titoloalcoleff2, String titoloalcoleff3, String note, String altra_varieta2) {
        try {

            String data_select = "";

            int iterator = 0;

            Double qtaL = 0.0;
            
            // Parameters are read again at save time.
            HashMap map = FXMLDocumentController.util.getParameters();

            Boolean.parseBoolean(map.get("SIAN_INVIO_VASI").toString());

            Double densita = 0.0;

            int iteratorVasca = 0;
            int iteratorProdotto = 0;

            double qtaKg = 0.0;
            String num_protC = "";
            String data_idoC = "";
            String ente_certC = "";

            List<String> tipoSQL = new ArrayList<String>();
            List<String> strSQL = new ArrayList<String>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
            List<Boolean> lastID = new ArrayList<Boolean>();

            String str = "";

            String[][] tipo_ins = null;
            String[][] valore = null;

            // Row counts of the three tables, used both for sizing and for the loops below.
            int size1 = table_1.getItems().size();
            int size2 = table_2.getItems().size();
            int size3 = table_3.getItems().size();

            // Base count of request rows: the operation insert and the SET @id_oper, plus the
            // DELETE in edit mode.
            int mo = 2;

            if (flag_modifica) {
                mo++;
            }

            // One more row when a SIAN send id exists, for the update near the end.
            int idsi = 0;

            // The checkbox text holds the send id ("0" when none); parseInt throws on any other
            // text.
            if (Integer.parseInt(check_idSian.getText()) > 0) {
                idsi = 1;
            }

            // mas1, mas2 and mas3 are upper bounds on the rows each table adds: 2 per movement,
            // plus extra room for tank rows when the product is kept in tanks.
            int mas1 = 0;
            int mas2 = 0;
            int mas3 = 0;
            int massa1 = 1;
            int massa2 = 1;

            String stato_fisico = "";
            String categoria = "";
            String um = "";
            String sian = "";

            JSONArray ar;
            double massa = 0;
            double volume_nominale = 0;

            // Each unload row needs its movement insert and @id_mov; a tank-kept product reserves
            // size1 more rows, more than the single tank row it writes.
            for (int i = 0; i < size1; i++) {

                String prodotto = lista_1.get(i).getColumn_prodotto();

                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                // Read values in the JSONArray
                massa = 0;
                volume_nominale = 0;
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                    volume_nominale = obj.getDouble("sian_volume_nominale");
                }
                massa1 = 2;
                // costruisce in base a um e massa della comtegoria prodotto
                if ((massa > 0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
                    // e.g. with 3 unload rows in litres each reserves 2 + 3 = 5, so mas1 = 15.
                    massa1 = 2 + size1;
                }
                mas1 = mas1 + massa1;
            }

            // The first load product reserves 2 rows plus one per table_2 tank when it is kept in
            // tanks.
            String prodotto = prodotto2;
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            // Read values in the JSONArray
            massa = 0;
            volume_nominale = 0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            // Starting value of the first load product's reservation before the unit check.
            massa2 = 2;
            // costruisce in base a um e massa della comtegoria prodotto
            if ((massa > 0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
                massa2 = 2 + size2;
            }
            mas2 = massa2;

            // The second load product is sized the same way with table_3.
            prodotto = prodotto3;
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            // Read values in the JSONArray
            massa = 0;
            volume_nominale = 0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                massa = obj.getDouble("sian_massa_volumica");
                volume_nominale = obj.getDouble("sian_volume_nominale");
            }
            massa1 = 2;
            // costruisce in base a um e massa della comtegoria prodotto
            if ((massa > 0 && um.toLowerCase().equals("kg")) || um.toLowerCase().equals("l")) {
                massa1 = 2 + size3;
            }
            mas3 = massa1;

            // Total rows for the parameter arrays; e.g. a new operation, 2 unload rows in litres,
            // 1 tank in each load table and 2 documents gives 2 + 2 + 0 + 8 + 3 + 3 = 18, of which
            // 16 are used.
            int towt = mo + docsMX.size() + idsi + mas1 + mas2 + mas3;
            // 35 slots per row; rows taken from sqlUtil replace whole rows.
            tipo_ins = new String[towt][35];
            valore = new String[towt][35];

            // Edit mode deletes the old operation row first, in the same request as the new
            // inserts.
            if (flag_modifica) {

                // Statements without parameters still take a row, with an empty first slot and
                // length 0.
                strSQL.add("DELETE FROM c_operazioni WHERE id=" + idRowSelected);
                tipoSQL.add("delete");
                lastID.add(false);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                lenghtBidimensionalArray.add(0);
                iterator++;
            }

            // The operation row uses code "DI" and the notes; sqlUtil keeps the statement, types,
            // values, lengths and lastID of the last insert_* call in its fields.
            FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "DI", data_operazione, "0", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "0", FXMLDocumentController.GLOBAL_CODCOMM, "", note, "1", "", "", "", "0");
            // Those sqlUtil fields are copied right after each insert_* call, before the next
            // call.
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

            // The parameter types and values become this statement's row in tipo_ins/valore.
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;

            // The new operation id is kept in @id_oper, which every movement below refers to.
            lastID.add(false);
            tipoSQL.add("insert");
            // The SET runs on the server within the same request, so it reads the id of the insert
            // just before.
            strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");

            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;

            // Each unload row becomes one movement "S"/"B" with negative quantities.
            for (int i = 0; i < size1; i++) {

                prodotto = lista_1.get(i).getColumn_prodotto();

                String cod_prod_mx = "";

                // The product's code on the document side; an exact "#ERR" reply ends the method
                // before anything is sent, and a literal "null" becomes empty.
                String res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto);

                // Only the exact text "#ERR" counts as an error here.
                if (res.equals("#ERR")) {
                    return;
                } else {
                    cod_prod_mx = res.replace("null", "");
                }

                stato_fisico = "";
                categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                // Read values in the JSONArray
                massa = 0;
                for (int j = 0; j < ar.length(); j++) {
                    JSONObject obj = ar.getJSONObject(j);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    massa = obj.getDouble("sian_massa_volumica");
                }

                // Quantities are negated, e.g. 360 kg and 300 L become "-360.0" and "-300.0"; the
                // row's attributes and other varieties go with it.
                FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "S", prodotto, "", "", "", "0", (-1 * lista_1.get(i).getColumn_qtaKg()) + "", (-1 * lista_1.get(i).getColumn_qtaL()) + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "B", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", lista_1.get(i).getColumn_percigp(), lista_1.get(i).getColumn_titoloalcoltot(), lista_1.get(i).getColumn_titoloalcolpot(), lista_1.get(i).getColumn_titoloalcoleff(), "", "", "", "", "", lista_1.get(i).getColumn_altrevarieta());
                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;

                // @id_mov keeps the new movement's id for its tank movement.
                lastID.add(false);
                tipoSQL.add("insert");
                strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");

                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator++;

                // Only products in litres, or in kg with a density, get a tank movement.
                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {

                    int flg_invio = 0;
                    // The row's send flag is stored as 1 or 0.
                    if (lista_1.get(i).getColumn_invio()) {
                        flg_invio = 1;
                    }
                    // Tank movement with the row's tank id and the litres negated; rows without a
                    // tank have id 0.
                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", table_1.getItems().get(i).getColumn_id() + "", "0", "DI", prodotto, (-1.0 * table_1.getItems().get(i).getColumn_qtaL()) + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;
                }

            }

            // Carico su prodotto 2
            String cod_prod_mx = "";

            // The first load product gets one "C"/"I1" movement with the totals worked out in
            // salva.
            String res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto2);

            if (res.equals("#ERR")) {
                return;
            } else {
                cod_prod_mx = res.replace("null", "");
            }

            stato_fisico = "";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            // Read values in the JSONArray
            massa = 0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
            }

            // Quantities are positive: the totals qtaKg2 and qtaL2 of table_2.
            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "C", prodotto2, "", "", "", "0", qtaKg2 + "", qtaL2 + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "I1", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", "", "", "", titoloalcoleff2, "", "", "", "", "", altra_varieta2);
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;

            // @id_mov now points at this load movement.
            lastID.add(false);

            tipoSQL.add("insert");
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");

            lenghtBidimensionalArray.add(0);

            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;

            if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {

                // One tank movement per table_2 row, with positive litres.
                for (int i = 0; i < size2; i++) {

                    int flg_invio = 0;
                    if (lista_2.get(i).getColumn_invio()) {
                        flg_invio = 1;
                    }
                    // Each table_2 row writes its tank id and litres under "DI".
                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", table_2.getItems().get(i).getColumn_id() + "", "0", "DI", prodotto2, table_2.getItems().get(i).getColumn_qtaL() + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;
                }

            }

            // Carico su prodotto 3
            cod_prod_mx = "";

            // The second load product: one "C"/"F" movement with table_3's totals.
            res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto3);

            if (res.equals("#ERR")) {
                return;
            } else {
                cod_prod_mx = res.replace("null", "");
            }

            stato_fisico = "";
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto3);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto3);
            ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            massa = 0;
            for (int j = 0; j < ar.length(); j++) {
                JSONObject obj = ar.getJSONObject(j);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
            }

            // The second load product's movement carries its alcohol value and no other varieties.
            FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper", "C", prodotto3, "", "", "", "0", qtaKg3 + "", qtaL3 + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "F", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", "", "", "", titoloalcoleff3, "", "", "", "", "", "");
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;

            lastID.add(false);
            tipoSQL.add("insert");
            strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");

            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            iterator++;

            if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {

                // One tank movement per table_3 row.
                for (int i = 0; i < size3; i++) {
                    int flg_invio = 0;
                    if (lista_3.get(i).getColumn_invio()) {
                        flg_invio = 1;
                    }
                    // Tank id and positive litres of each table_3 row.
                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", lista_3.get(i).getColumn_id() + "", "0", "DI", prodotto3, table_3.getItems().get(i).getColumn_qtaL() + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio + "");
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;
                }

            }

            // Aggiornamento dei dati di invio SIAN dell'operazione
            if (Integer.parseInt(check_idSian.getText().trim()) > 0) {

                // With a send id the operation's SIAN fields are written again on the new row.
                lastID.add(false);
                tipoSQL.add("update");

                // Ticked box keeps the id and sets today as the send date.
                boolean er = check_idSian.isSelected();

                String hj = "UPDATE c_operazioni SET invio_sian_id=";

                // The id is also kept when the box is unticked but no date-change confirmation was
                // given.
                if (er) {
                    hj += (Integer.parseInt(check_idSian.getText())) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
                } else if (!er && !controlIfChangeDate) {
                    hj += (Integer.parseInt(check_idSian.getText())) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
                } else if (!er && controlIfChangeDate) {
                    hj += "0,invio_sian_data='0000-00-00' ";
                }

                // The update targets the row just inserted, through @id_oper.
                hj += "WHERE id=@id_oper";

                strSQL.add(hj);

                lenghtBidimensionalArray.add(0);
                tipo_ins[iterator][0] = "";
                valore[iterator][0] = "";
                iterator++;
            }

            //INSERIMENTO MOVIMENTI X
            for (int i = 0; i < docsMX.size(); i++) {

                // Each document string holds seven parts: sigla, series, number, yyyymmdd date,
                // movement type, reason code and store.
                String[] parti = docsMX.get(i).trim().split("\\|");

                String sigla = parti[0];
                int serie = (int) Math.floor(Double.parseDouble(parti[1]));
                int numero = (int) Math.floor(Double.parseDouble(parti[2]));

                // Reason code and store may come as decimals and are floored.
                int causale = (int) Math.floor(Double.parseDouble(parti[5]));
                int magazzino = (int) Math.floor(Double.parseDouble(parti[6]));

                // The date part is rebuilt as yyyy-mm-dd.
                String anno = parti[3].substring(0, 4);
                String mese = parti[3].substring(4, 6);
                String gg = parti[3].substring(6, 8);
                String data = anno + "-" + mese + "-" + gg;
                String tipo_mov = parti[4];

                // One c_movimenti_mx row per document, linked through @id_oper, so
                // btnCheckMexalDoc and elimina can find them.
                FXMLDocumentController.sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "@id_oper", sigla, serie + "", numero + "", data, causale + "", magazzino + "", "", "", "", "", "", "", "", "", "", "", "", "", "", tipo_mov, FXMLDocumentController.GLOBAL_CODCOMM);

                strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                lastID.addAll(FXMLDocumentController.sqlUtil.lastID);

                tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                iterator++;
            }

            // Writes are sent with "ON".
            String cid = "ON";

            // The request carries every statement with its parameter rows and lengths in one call.
            String strJson = FXMLDocumentController.util.makeStringJsonDB(cid, tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

            // Success clears the form, unlocks the product fields, turns edit mode off and reloads
            // the list.
            if (!data_select.contains("#ERR:")) {

                // resetta already turns off edit mode; the later line sets it to false again.
                resetta();

                editText_prodotto2.setEditable(true);
                editText_prodotto3.setEditable(true);

                flag_modifica = false;

                clearCampi();
                refreshLista();

                FXMLDocumentController.toast.startToast("Operazione completata.", "SUCCESSO", "SUCCESSO");

            } else {

                // A failed request deletes the documents created by salva, so the document side
                // matches the unchanged database.
                annullaDocsMX();
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return;
            }

        } catch (IOException | URISyntaxException | JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    }

    
    
    /**
     * Deletes operation id_delete after the user types PROCEDI. It first deletes its linked
     * documents on the document side, then reads the operation's SIAN id, code and date, and sends
     * one request that deletes the row. If the operation had a SIAN send id, the same request
     * inserts a cancellation row "C" with that id.
     */
    public   boolean elimina(int id_delete){
        
        int id_sian_deri=0;
        
        String cod_oper_de="";
                
        List<String> tipoSQL=new ArrayList<String>();
        List<String> strSQL=new ArrayList<String>();
        List<Integer> lenghtBidimensionalArray=new ArrayList<Integer>();
        List<Boolean> lastID=new ArrayList<Boolean>();

        String str="";
        
      
        String data_select="";
        
        String[][] tipo_ins=null;
        String[][] valore=null;
        
        String strJson="";
        
        // The confirmation dialog starts empty, and only the exact word PROCEDI lets the delete go
        // ahead.
        TextInputDialog dialogim= new TextInputDialog("");
        
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento."+"\n"+"Confermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        Optional<String> resultim = dialogim.showAndWait();
        
        // Closing the dialog cancels the delete.
        if(resultim.isPresent()){
            
            str=resultim.get().trim();
            
        } else {
            
            
            return false;
            
        }
         
        
        // Anything but PROCEDI, after trimming, cancels the delete.
        if(!str.trim().equals("PROCEDI")){
            
            return false;

        }
        
        
       try{
             
                    List<String> valDaModif=new ArrayList<String>();
                    List<String> campoToModif=new ArrayList<String>();
                
                    strSQL=new ArrayList<String>();
                    tipoSQL=new ArrayList<String>();
                    lastID=new ArrayList<Boolean>();
        
                    strSQL=new ArrayList<String>();
                    tipoSQL=new ArrayList<String>();
                    lastID=new ArrayList<Boolean>();
        
                    /*
                        Delete the Mexal documents linked to the operation
                    */
     
                        lastID.add(false);
                        // Reads every document linked to the operation.
                        strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx  WHERE id_oper="+id_delete);
                        tipoSQL.add("select");

                        // This read is sent with "ON", unlike the other reads in this class.
                        strJson=util.makeStringJsonDB("ON", tipoSQL,strSQL, null, null,lastID,null );

                        data_select=sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@"+strJson);
                            
                        if(!data_select.contains("#ERR:")){

                            // "[]" means no linked documents, and the document delete is skipped.
                            if(!data_select.equals("[]")){

                                JSONArray arrayJson= jsonUtil.strJsonToJSONArray(data_select);
                                            
                                // Parallel arrays, one slot per document, passed to deleteDocMexal
                                // in a single call.
                                int[] mx_num=new int[arrayJson.length()];
                                String[] mx_data=new String[arrayJson.length()];
                                String[] mx_cod_cli=new String[arrayJson.length()];
                                String[] mx_sigla=new String[arrayJson.length()];
                                int[] mx_ser=new int[arrayJson.length()];
                                int[] mx_mag=new int[arrayJson.length()];
                                        

                               for(int i=0;i<arrayJson.length();i++){

                                    JSONObject rec;

                                    try {  

                                        rec = arrayJson.getJSONObject(i);

                                        mx_sigla[i]=rec.getString("mx_doc_sigla");
                                        // The date goes out without dashes, as yyyymmdd.
                                        mx_data[i]=rec.getString("mx_doc_data").replace("-","");
                                        mx_mag[i]=rec.getInt("mx_doc_magazzino");
                                        mx_num[i]=rec.getInt("mx_doc_num");
                                        mx_ser[i]=rec.getInt("mx_doc_ser");
                                        mx_cod_cli[i]=rec.getString("mx_doc_clifor");
      
                                    } catch (JSONException ex) {

                                        util.alertWindow(AlertType.ERROR,"ERRORE", "", ex.toString());

                                        return false;

                                    } 

                                }


                                // All linked documents are deleted in one call.
                                String err=sk1Comm.deleteDocMexal(mx_sigla,mx_ser,mx_num,mx_data,mx_cod_cli);
                                
                                // A reply without "#OK:" and without "DOCUMENTO NON TROVATO" only
                                // warns; the database delete still goes ahead.
                                if(!((err.contains("#OK:")) || (err.toUpperCase().contains("DOCUMENTO NON TROVATO")))){
                                    
                                   util.alertWindow(AlertType.WARNING,"ATTENZIONE","",err);

                                }

                            }
                    
                    String data_oper="";
                    
                    strSQL=new ArrayList<String>();
                    tipoSQL=new ArrayList<String>();
                    lastID=new ArrayList<Boolean>();
                    
                    lastID.add(false);
                    // The SIAN id, code and date are needed for the cancellation row.
                    strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id="+id_delete);
                    tipoSQL.add("select");

                    strJson=util.makeStringJsonDB("OFF", tipoSQL,strSQL, null, null,lastID,null );

                    data_select=sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@"+strJson);
                            
                    // An error reply shows the message and stops before anything is deleted in the
                    // database.
                    if(!data_select.contains("#ERR:")){
                                
                        JSONArray arrayJson= jsonUtil.strJsonToJSONArray(data_select);
                                            
                            for(int i=0;i<arrayJson.length();i++){

                            JSONObject rec;

                                try {  

                                rec = arrayJson.getJSONObject(i);

                                // With several rows the last one's values are kept.
                                id_sian_deri=rec.getInt("invio_sian_id");
                                cod_oper_de=rec.getString("cod_oper");
                                data_oper=rec.getString("data_oper");
                                    
                            } catch (JSONException ex) {

                                util.alertWindow(AlertType.ERROR,"ERRORE", "", ex.toString());

                            return false;


                            } 

                        } 
                                
                        int id_mov=0;
                        
                        strSQL=new ArrayList<String>();
                        tipoSQL=new ArrayList<String>();
                        lastID=new ArrayList<Boolean>();
                    
                        lastID.add(false);
                        // Reads the operation's movement ids; the request's errors stop the delete
                        // like the others.
                        strSQL.add("SELECT id FROM c_movimenti WHERE id_oper="+id_delete);
                        tipoSQL.add("select");

                        strJson=util.makeStringJsonDB("OFF", tipoSQL,strSQL, null, null,lastID,null );

                        data_select=sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@"+strJson);
                            
                        if(!data_select.contains("#ERR:")){
                                
                            JSONArray arrayJson1= jsonUtil.strJsonToJSONArray(data_select);
                                            
                            for(int i=0;i<arrayJson1.length();i++){

                            JSONObject rec;

                                try {  

                                    rec = arrayJson1.getJSONObject(i);

                                    // The last movement id is kept.
                                    id_mov=rec.getInt("id");
                                    
                                    
                                } catch (JSONException ex) {

                                    util.alertWindow(AlertType.ERROR,"ERRORE", "", ex.toString());

                                    return false;


                                } 

                            } 
                        
                            
        // Fresh lists for the write request.
        strSQL=new ArrayList<String>();
        tipoSQL=new ArrayList<String>();
        lastID=new ArrayList<Boolean>();
        lenghtBidimensionalArray=new ArrayList<Integer>();

        int iterator=0;
                    
        // One parameter row for the DELETE, plus one for the cancellation insert when a SIAN id
        // exists.
        if(id_sian_deri>0){
                            
            tipo_ins=new String[2][14];
            valore=new String[2][14];

        }else{
                            
            tipo_ins=new String[1][14];
            valore=new String[1][14];

        } 
                    

        // Deleting the c_operazioni row by id.
        lastID.add(false);
        strSQL.add("DELETE FROM c_operazioni WHERE id="+id_delete);
        tipoSQL.add("delete");

        lenghtBidimensionalArray.add(0);

        tipo_ins[iterator][0]="";
        valore[iterator][0]="";
        iterator++;

        // Besides this entry, lastID gets one more when the cancellation insert is added below.
        lastID.add(false);

        // The operation was already sent to SIAN: insert a cancellation record for it
        if(id_sian_deri>0){
                        
            // Fourteen placeholders, matched by the types and values set below.
            strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            tipoSQL.add("insert"); 
                            
            lenghtBidimensionalArray.add(14);
            lastID.add(false);
                            
            // Types of the fourteen values; the date column is typed "date".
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

            // The cancellation row copies the operation's code and date, with empty or zero
            // document fields.
            valore[iterator][0]=GLOBAL_AZIENDA;
            valore[iterator][1]=GLOBAL_SOTTOAZZ;
            valore[iterator][2]=cod_oper_de;
            valore[iterator][3]=data_oper;
            valore[iterator][4]="";
            valore[iterator][5]="0";
            valore[iterator][6]="0";
            valore[iterator][7]="0";
            valore[iterator][8]="";
            valore[iterator][9]="0";
            valore[iterator][10]=GLOBAL_ICQRF;
            valore[iterator][11]=GLOBAL_CODCOMM;
            // "C" is the operation type stored on the cancellation row.
            valore[iterator][12]="C";
            // The SIAN send id of the deleted operation.
            valore[iterator][13]=""+id_sian_deri;
            
            iterator++;
            
        }
                    
        // Both statements go in one "ON" request.
        strJson=util.makeStringJsonDB("ON", tipoSQL,strSQL, tipo_ins, valore,lastID,lenghtBidimensionalArray );

        data_select=sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@"+strJson);
                            
        // Success clears the form and hides the SIAN controls.
        if(!data_select.contains("#ERR:")){                
                               
            // resetta clears the form; the SIAN controls are reset by hand here, like clearCampi
            // does.
            resetta(); 
            check_idSian.setVisible(false);
            label_Sian.setVisible(false);
            check_idSian.setText("0");
            check_idSian.setSelected(false);
                            
            toast.startToast("Operazione completata." , "SUCCESSO", "SUCCESSO");

            return false;

        }else{

            // A failed write shows the server reply; the linked documents were already deleted
            // above.
            util.alertWindow(AlertType.ERROR,"ERRORE", "", data_select);

            return false;

        }  

                            
                    }else{
                            
                    // The movement query failed.
                    util.alertWindow(AlertType.ERROR,"ERRORE", "", data_select);
                        return false;
                    }
                                
                }else{
                               
                    // The operation query failed.
                    util.alertWindow(AlertType.ERROR,"ERRORE", "", data_select);
                    return false; 
       
                }
                    
                        }else{

                            // The document query failed, so nothing was deleted.
                            util.alertWindow(AlertType.ERROR,"ERRORE", "", data_select);
                            return false;

                        }
  
        }catch(Exception ex){
            
            // Any other exception is shown by its message.
            util.alertWindow(AlertType.ERROR,"ERRORE", "", ex.getMessage());
            return false; 
            
        }
        
        
    }
    
    // Opens the product search when the first character is typed in the field
    private void handleProdotto3Input(ObservableValue observable, String oldValue, String newValue) {
        
        // Any exception from the search window is shown in an error alert.
        try {
  
            // Only a text of exactly one character opens the search, as when the first character
            // is typed into an empty field; pasted longer text, a cleared field or a one-character
            // code set from code behave according to this length test.
            if(!newValue.equals("") && newValue.length()==1){
        
                editText_prodotto3.getText().trim();

               
                // Product search window for the second load product.
                FXMLLoader loader=  new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            
            
                Stage stage = new Stage();

                stage.setMaximized(false);
                stage.setTitle("Prodotto");
                stage.setScene(new Scene((Pane) loader.load()));
            
                SearchProdottoPool ricercaVitigno=(SearchProdottoPool) loader.getController();

                // The typed character is the starting search text, and only SIAN category 28 is
                // offered.
                ricercaVitigno.setSearch(newValue," AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=28) )","");

                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);            

                // Blocks until the search closes.
                stage.showAndWait();

                        
                // Only the code and description are used; the other values are read and left
                // unused.
                String codice=ricercaVitigno.getCodice();
                String descr=ricercaVitigno.getDesString();
                String tipo=ricercaVitigno.getAttoCert();
                String anno=ricercaVitigno.getAnno();
                String cap=String.valueOf(ricercaVitigno.getCapacita());
                String id_prodotto=ricercaVitigno.getID();

                    
                    // A chosen product fills the description and code and locks the field.
                    if(!codice.equals("")){ 

                        // Setting the code fires this listener again, and a one-character code
                        // would open the search once more.
                        editText_prodottodescr3.setText(descr);
                        editText_prodotto3.setText(codice);
                        editText_prodotto3.setEditable(false);

                    
                    }else{
                
                        // No choice: the field is cleared, which fires the listener with ""
                        // (ignored), and unlocked.
                        editText_prodottodescr3.setText("");
                        editText_prodotto3.setText("");
                        editText_prodotto3.setEditable(true);
                    }
                    
                    stage.close();

            
            }
        } catch (Exception ex) {
            
            util.alertWindow(AlertType.ERROR,"ERRORE", "", ex.toString());
            
        }
        
        
    }
    
    
    // Opens the product search when the first character is typed in the field
    private void handleProdotto2Input(ObservableValue observable, String oldValue, String newValue) {
        
        // Any exception is shown in an error alert.
        try {
  
            // Opens the search only when the new text has exactly one character, as with the other
            // product field.
            if(!newValue.equals("") && newValue.length()==1){
        
                editText_prodotto2.getText().trim();

               
                FXMLLoader loader=  new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            
            
                Stage stage = new Stage();

                stage.setMaximized(false);
                stage.setTitle("Prodotto");
                stage.setScene(new Scene((Pane) loader.load()));
            
                SearchProdottoPool ricercaVitigno=(SearchProdottoPool) loader.getController();

                // The typed character starts the search, limited to eight SIAN categories.
                ricercaVitigno.setSearch(newValue," AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=113) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=114) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=115) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=123) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=124) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=125) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=126) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=129) )","");

                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);            

                stage.showAndWait();

                        
                String codice=ricercaVitigno.getCodice();
                String descr=ricercaVitigno.getDesString();
                String tipo=ricercaVitigno.getAttoCert();
                // Only the code and description are used below.
                String stato_fisico=ricercaVitigno.getStatoFisico();
                String anno=ricercaVitigno.getAnno();
                String cap=String.valueOf(ricercaVitigno.getCapacita());
                String id_prodotto=ricercaVitigno.getID();

                    
                    // A chosen product sets the code first, then locks the field, then shows the
                    // description.
                    if(!codice.equals("")){ 

                        editText_prodotto2.setText(codice);
                        editText_prodotto2.setEditable(false);
                        editText_prodottodescr2.setText(descr);
                    
                    }else{
                
                        // No choice: the field is emptied and unlocked again.
                        editText_prodotto2.setText("");
                        editText_prodotto2.setEditable(true);
                        editText_prodottodescr2.setText("");
                    
                    }
                    
                    stage.close();

            
            }
        } catch (Exception ex) {
            
            util.alertWindow(AlertType.ERROR,"ERRORE", "", ex.toString());
            
        }
        
        
    }
}
