/*
 * Records "GI" cellar operations: it lists existing ones, lets the user build a new one for a
 * chosen product, and saves, edits or deletes it through a remote database service. Choosing a
 * product code opens a search dialog, and the product's stato_fisico decides whether quantities
 * are entered per vessel (lista_vasca_giacenza) or per lot (lista_table_lotto_giacenza). salva()
 * validates the form and hands off to one of four writers. Each writer builds a parallel set of
 * SQL strings, type arrays and value arrays, chained through the session variables @id_oper and
 * @id_mov, and sends them as one JSON request prefixed "dbInteraction#@". Editing works through
 * shared state: modifica fills the form and sets flag_modifica and idRowSelected, and the update
 * writers delete the old operation row and insert a replacement. Server replies that contain
 * "#ERR" are treated as failures everywhere.
 */
package vin.controller;

import com.jfoenix.controls.JFXButton;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vin.Class.CertificazioneComboBox;
import vin.Class.CheckBoxTableCell;
import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableCodiceDescrizione;
import vin.Class.ColumnTableIdoneitaImb;
import vin.Class.ColumnTableLottoGiacenza;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;
import vin.Class.ColumnTablePoolSimple;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoubleKgGIIN;
import vin.Class.EditingCellDoubleLGIIN;
import vin.Class.EditingCellLottoGiacenza;
import vin.Class.IdoneitaImbSfuso;
import vin.Uility.Utility;

public class TabGIINController implements Initializable {
	
	@FXML private JFXButton btn_nuovoMovimento;
	@FXML private JFXButton btn_cancella_movimento;
	@FXML private JFXButton btn_modifica_movimento;
	
	@FXML private AnchorPane box_giacenza_vino;
	@FXML private Label label_Sian;
	@FXML private CheckBox check_idSian;
	@FXML private DatePicker dtp_data_giacenza1;
	@FXML private Label label_descvino_gia1;
	/**
	 * Typing into this field drives the product search in the listener set up by initialize. It is
	 * public, and it is made read-only once a product is chosen or an operation is loaded for
	 * editing.
	 */
	@FXML public TextField editText_tipovino_giacenza1;
	@FXML private TextField editText_descrvino_gia1;
	
	@FXML private TextField editText_gginvecchiamento;
	@FXML private TextField editText_percigp_giacenza;
	
	@FXML private TextField editText_titoloalcoltot_giacenza;
	@FXML private TextField editText_titoloalcolpot_giacenza;
	@FXML private TextField editText_titoloalcoleff_giacenza;
	
	@FXML private ComboBox cmbx_tenorezucchero_giacenza;
	@FXML private TextArea txtArea_note_giacenza;
	
	@FXML private HBox box_idoneita_giacenza;
	@FXML private TextField editText_nprotidoneita_giacenza;
	@FXML private DatePicker dtp_dataidoneita_giacenza;
	/**
	 * Its first item is always a null entry added by riempiComboBoxEnteCertificatore, so
	 * selectFirst in resetta clears the choice instead of picking a real certifier.
	 */
	@FXML public ComboBox<CodiceDescrizione> cmbx_entecertificatore;
	
	@FXML private VBox box_vasche_giacenza;
	@FXML private VBox box_lotto_giacenza;

	@FXML private JFXButton btn_crealotto_gia;
	@FXML private JFXButton btn_aggiungilotto_gia;

	@FXML private JFXButton btn_deletelotto_gia;
	

	@FXML private Label label_qta_giacenza;
	/**
	 * Shows the kg total of the current vessel or lot rows. salva parses it with
	 * Double.parseDouble, so it must hold a number or be empty; empty is read as 0.0.
	 */
	@FXML public Label editText_qta_giacenza;
	
	@FXML private Label label_capcitatipovino_giacenza;
	/**
	 * Holds the product's nominal volume per unit. The lot handlers multiply every lot quantity by
	 * this text, so it must parse as a double whenever lots are present.
	 */
	@FXML public Label editText_capcitatipovino_giacenza;
	
	@FXML private Label label_qtalitri_giacenza;
	/**
	 * Shows the litre total that pairs with editText_qta_giacenza. salva parses it the same way.
	 */
	@FXML public Label editText_qtalitri_giacenza;
	
	
	/**
	 * refreshLista replaces this reference with a new list and rebinds the table, so any code
	 * holding the old list object stops seeing updates.
	 */
	public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
	public ObservableList<CertificazioneComboBox> lista_codicedescrizione = FXCollections.observableArrayList();
	// GIACENZA
	
	public ObservableList<IdoneitaImbSfuso> lista_cmbxidoneitaS_taglio = FXCollections.observableArrayList();
	public ObservableList<IdoneitaImbSfuso> lista_cmbxidoneita_travaso = FXCollections.observableArrayList();
	public ObservableList<CodiceDescrizione> lista_cmbxtipogiacenza = FXCollections.observableArrayList();
	public ObservableList<IdoneitaImbSfuso> lista_cmbx_certificazione_etic = FXCollections.observableArrayList();
	public ObservableList<ColumnTableIdoneitaImb> lista_idoneita = FXCollections.observableArrayList();
	/**
	 * Vessel rows of the operation being built. Every row's litres becomes one gen_vasi_vinari_mov
	 * insert when the product's unit is litres, or kg with a positive massa_volumica.
	 */
	public ObservableList<ColumnTablePoolSimple> lista_vasca_giacenza = FXCollections.observableArrayList();
	public ObservableList<ColumnTableCodiceDescrizione> lista_table_paeseprovenienza_giacenza = FXCollections.observableArrayList();
	public ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero_giacenza= FXCollections.observableArrayList();
	/**
	 * Lot rows of a bottled operation. Each row becomes three statements in the imbottigliato
	 * writers.
	 */
	public ObservableList<ColumnTableLottoGiacenza> lista_table_lotto_giacenza= FXCollections.observableArrayList();
	
	@FXML public TableView<ColumnTableOperazioniCantina> table_operazioni;
	@FXML TableColumn<ColumnTableOperazioniCantina,Boolean> checked;
	@FXML TableColumn<ColumnTableOperazioniCantina, Integer> column_id;
	@FXML TableColumn<ColumnTableOperazioniCantina, Integer> column_progressivo;
	@FXML TableColumn<ColumnTableOperazioniCantina, String> column_data;
	@FXML TableColumn<ColumnTableOperazioniCantina, String> column_operazione;
	@FXML TableColumn<ColumnTableOperazioniCantina, String> column_codicetipovino;
	@FXML TableColumn<ColumnTableOperazioniCantina, Double> column_qta;
	
	/**
	 * True only after modifica has loaded an existing operation, and resetta sets it back to
	 * false. It makes salva call the update writers instead of the insert writers, and it turns
	 * off the quantity limits in the four Controllo methods.
	 */
	public boolean flag_modifica = false;
	/**
	 * Read from the parameters in initialize. When true, quantity edits are checked against
	 * giacenza or residuo, the vessel search is filtered, and the residuo column stays visible.
	 */
	boolean GESTIONE_VASCHE = false;
	/**
	 * Also read from the parameters. When true, a kg value derived from litres in the Controllo
	 * methods is passed through util.RoundUpCeiling before it is stored.
	 */
	boolean KG_ROUNDUP = false;
	
	// Giacenza
	
		@FXML public TableView<ColumnTablePoolSimple> table_vasca_giacenza;
		@FXML TableColumn<ColumnTablePoolSimple,Integer> column_idvasca_giacenza;
		@FXML TableColumn<ColumnTablePoolSimple,Boolean> column_invio_giacenza;

		@FXML TableColumn<ColumnTablePoolSimple,String> column_codicevasca_giacenza;
		@FXML TableColumn<ColumnTablePoolSimple,String> column_descrvasca_giacenza;
		
		
		@FXML TableColumn<ColumnTablePoolSimple,Double> column_qtaKg_giacenza;
		@FXML TableColumn<ColumnTablePoolSimple,Double> column_qtaL_giacenza;
		
		@FXML TableColumn<ColumnTablePoolSimple,Double> column_capacitavasca_giacenza;
		@FXML TableColumn<ColumnTablePoolSimple,Double> column_capacita_giacenza;
		
		// Giacenza

		@FXML public TableView<ColumnTableLottoGiacenza> table_lotto_giacenza;
		@FXML TableColumn<ColumnTableLottoGiacenza,String> column_codicemx_giacenza;
		@FXML TableColumn<ColumnTableLottoGiacenza,String> column_codicelotto_giacenza;
		@FXML TableColumn<ColumnTableLottoGiacenza,String> column_descrizionelotto_giacenza;
		@FXML TableColumn<ColumnTableLottoGiacenza,Double> column_qtalotto_giacenza;
		/**
		 * Built once, when the controller instance is created, from four global values. Later
		 * changes to those globals are not reflected here.
		 */
		String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ + FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;
		
		/**
		 * Handles an edit of a vessel-quantity cell whose edited value is stored through
		 * setColumn_qtaKg. The method looks up the product's sian data to get its unit of measure
		 * and massa_volumica, and converts the edited value into the other unit. Without edit
		 * mode, and with GESTIONE_VASCHE on, the litres may not exceed the row's giacenza unless
		 * the vessel belongs to a group. If the check fails, a toast is shown and the row is left
		 * as it was. Otherwise both units are written to the row.
		 */
		public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException{
			ColumnTablePoolCompleta d = t.getRowValue();
			double giacenza = d.getColumn_giacenza();
			String nomeColonna = t.getTableColumn().getText();
			
			int id_vaso = d.getColumn_id();
			
			// When this flag is true, the giacenza limit further down is skipped entirely.
			boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
			
			String prodotto = d.getColumn_prodotto();
			String sian = "";
			String categoria = "";
			String um = "";
			String error = "";
			double massa = 0.0;
			
			// An empty product code skips the lookups, leaving um empty and massa at 0. The
			// conversion then falls through to 1:1, and the unit test in the limit check fails, so
			// the value is accepted as entered.
			if(!prodotto.equals("")) {
				sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
				categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
				
				um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
				
				massa = 0.0;
				// The sian reply is a JSON array, and the loop keeps the massa of its last
				// element. A reply containing "#ERR" leaves massa at 0.0.
				if(!sian.contains("#ERR")) {
					JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
					for(int i=0;i<ar.length();i++) {
						JSONObject obj = ar.getJSONObject(i);
						massa = obj.getDouble("sian_massa_volumica");
					}
				}
			}
			
			double qtaKg = 0.0;
			double qtaL = 0.0;
			
			// The header text of the edited column decides the direction: a header containing "kg"
			// in any case means the user typed kilograms. Example: massa 0.99 and 99 kg give 99 /
			// 0.99 = 100.0 L, rounded to three decimals by MyMathRound. A massa of 99 or more, a
			// massa of 0, or a unit other than kg all give a 1:1 copy.
			if(nomeColonna.toLowerCase().contains("kg")) {
				qtaKg = t.getNewValue();
				if(um.toLowerCase().equals("kg") && massa>0.0) {
					if(massa<99) {
						qtaL = FXMLDocumentController.util.MyMathRound(qtaKg/massa,3);
					}else {
						qtaL = qtaKg;
					}
				}else {
					qtaL = qtaKg;
				}
			}else {
				qtaL = t.getNewValue();
				if(um.toLowerCase().equals("kg") && massa>0.0) {
					if(massa<99) {
						qtaKg = FXMLDocumentController.util.MyMathRound(qtaL*massa,3);
					}else {
						qtaKg = qtaL;
					}
				}else {
					qtaKg = qtaL;
				}
			}
			
			
			// Each branch below stores the same edited value. The only branch that can reject it
			// is the one that compares the converted litres with giacenza. Example: giacenza 500
			// and an entry of 99 kg at massa 0.99 gives 100 L, which is accepted; an entry of 600
			// L is refused.
			if(flag_modifica==false) {
				if(GESTIONE_VASCHE==true) {//Controlla fisso
					if(flg_gruppoVaso==false) {
						if(um.toLowerCase().equals("kg") && massa>0.0 || um.toLowerCase().equals("l")) {
							double fr = giacenza;
							if(qtaL<=fr) {	
								t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
							}else {
								error = "La Qta inserita non può essere superiore alla Giacenza.";
								FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
								// The return comes before the other unit is written, so a refused
								// edit leaves both quantities of the row unchanged.
								return;
							}
						}else {
							t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
						}
					}else {
						t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
					}
				}else {//Non Controlla fisso
					t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
				}
			}else {
				t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
			}
			
			// d is the edited row, so the unit the user did not type is filled in last. Kilograms
			// are rounded only when they were derived from litres, never when the user typed them.
			if(nomeColonna.toLowerCase().contains("kg")) {
				d.setColumn_qtaL(qtaL);
			}else {
				if(KG_ROUNDUP) {
					qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
				}
				d.setColumn_qtaKg(qtaKg);
			}
		}
		
		/**
		 * The lookup, conversion and giacenza check are the same as in scaricoControlloKg line for
		 * line. The only difference is that the edited value is stored with setColumn_qtaL, so a
		 * change to the rules must be made in both methods.
		 */
		public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException{
			ColumnTablePoolCompleta d = t.getRowValue();
			double giacenza = d.getColumn_giacenza();
			String nomeColonna = t.getTableColumn().getText();
			
			int id_vaso = d.getColumn_id();
			
			boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
			
			String prodotto = d.getColumn_prodotto();
			String sian = "";
			String categoria = "";
			String um = "";
			String error = "";
			double massa = 0.0;
			
			if(!prodotto.equals("")) {
				sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
				categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
				
				um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
				
				massa = 0.0;
				if(!sian.contains("#ERR")) {
					JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
					for(int i=0;i<ar.length();i++) {
						JSONObject obj = ar.getJSONObject(i);
						massa = obj.getDouble("sian_massa_volumica");
					}
				}
			}
			
			double qtaKg = 0.0;
			double qtaL = 0.0;
			
			if(nomeColonna.toLowerCase().contains("kg")) {
				qtaKg = t.getNewValue();
				if(um.toLowerCase().equals("kg") && massa>0.0) {
					if(massa<99) {
						qtaL = FXMLDocumentController.util.MyMathRound(qtaKg/massa,3);
					}else {
						qtaL = qtaKg;
					}
				}else {
					qtaL = qtaKg;
				}
			}else {
				qtaL = t.getNewValue();
				if(um.toLowerCase().equals("kg") && massa>0.0) {
					if(massa<99) {
						qtaKg = FXMLDocumentController.util.MyMathRound(qtaL*massa,3);
					}else {
						qtaKg = qtaL;
					}
				}else {
					qtaKg = qtaL;
				}
			}
			
			
			if(flag_modifica==false) {
				if(GESTIONE_VASCHE==true) {//Controlla fisso
					if(flg_gruppoVaso==false) {
						// The limit applies only to products measured in litres, or in kg with a
						// positive massa. Other units are accepted without a check.
						if(um.toLowerCase().equals("kg") && massa>0.0 || um.toLowerCase().equals("l")) {
							double fr = giacenza;
							if(qtaL<=fr) {	
								t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
							}else {
								error = "La Qta inserita non può essere superiore alla Giacenza.";
								FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
								return;
							}
						}else {
							t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
						}
					}else {
						t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
					}
				}else {//Non Controlla fisso
					t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
				}
			}else {
				t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
			}
			
			if(nomeColonna.toLowerCase().contains("kg")) {
				d.setColumn_qtaL(qtaL);
			}else {
				if(KG_ROUNDUP) {
					qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
				}
				d.setColumn_qtaKg(qtaKg);
			}
		}
		
		/**
		 * Same conversion as the scarico methods, but the limit is the row's residuo instead of
		 * giacenza, and vessel groups are not exempt. The edited value is stored with
		 * setColumn_qtaL.
		 */
		public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException{
			ColumnTablePoolCompleta d = t.getRowValue();
			
			double giacenza = d.getColumn_giacenza();
			
			String nomeColonna = t.getTableColumn().getText();

			double residuo = d.getColumn_residuo();
			
			String prodotto = d.getColumn_prodotto();
			
			String sian = "";
			String categoria = "";
			String um = "";
			String error = "";
			double massa = 0.0;
			
			if(!prodotto.equals("")) {
				sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
				categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
				
				um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
				
				massa = 0.0;
				if(!sian.contains("#ERR")) {
					JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
					for(int i=0;i<ar.length();i++) {
						JSONObject obj = ar.getJSONObject(i);
						massa = obj.getDouble("sian_massa_volumica");
					}
				}
			}
			
			double qtaKg = 0.0;
			double qtaL = 0.0;
			
			if(nomeColonna.toLowerCase().contains("kg")) {
				qtaKg = t.getNewValue();
				if(um.toLowerCase().equals("kg") && massa>0.0) {
					if(massa<99) {
						qtaL = FXMLDocumentController.util.MyMathRound(qtaKg/massa,3);
					}else {
						qtaL = qtaKg;
					}
				}else {
					qtaL = qtaKg;
				}
			}else {
				qtaL = t.getNewValue();
				if(um.toLowerCase().equals("kg") && massa>0.0) {
					if(massa<99) {
						qtaKg = FXMLDocumentController.util.MyMathRound(qtaL*massa,3);
					}else {
						qtaKg = qtaL;
					}
				}else {
					qtaKg = qtaL;
				}
			}
			
			if(flag_modifica==false) {
				if(GESTIONE_VASCHE==true) {//Controlla fisso
					if(um.toLowerCase().equals("kg") && massa>0.0 || um.toLowerCase().equals("l")) {
						// residuo is multiplied by 100 and rounded to three decimals before the
						// comparison. Example: residuo 2.5 gives a limit of 250.0, so 300 L is
						// refused with the Residuo message, while 250 L passes.
						double fr = FXMLDocumentController.util.MyMathRound(residuo*100,3);
						if(qtaL<=fr) {	
							t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
						}else {
							error = "La Qta inserita non può essere superiore al Residuo.";
							FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
							return;
						}
					}else {
						t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
					}
				}else {//Non Controlla fisso
					t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
				}
			}else {
				t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
			}
			
			if(nomeColonna.toLowerCase().contains("kg")) {
				d.setColumn_qtaL(qtaL);
			}else {
				if(KG_ROUNDUP) {
					qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
				}
				d.setColumn_qtaKg(qtaKg);
			}
		}
		
		/**
		 * Same as caricoControlloL, including the residuo × 100 limit, except that the edited
		 * value is stored with setColumn_qtaKg.
		 */
		public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException{
			ColumnTablePoolCompleta d = t.getRowValue();
			
			double giacenza = d.getColumn_giacenza();
			
			String nomeColonna = t.getTableColumn().getText();

			double residuo = d.getColumn_residuo();
			
			String prodotto = d.getColumn_prodotto();
			
			String sian = "";
			String categoria = "";
			String um = "";
			String error = "";
			double massa = 0.0;
			
			if(!prodotto.equals("")) {
				sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
				categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
				
				um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
				
				massa = 0.0;
				if(!sian.contains("#ERR")) {
					JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
					for(int i=0;i<ar.length();i++) {
						JSONObject obj = ar.getJSONObject(i);
						massa = obj.getDouble("sian_massa_volumica");
					}
				}
			}
			
			double qtaKg = 0.0;
			double qtaL = 0.0;
			
			if(nomeColonna.toLowerCase().contains("kg")) {
				qtaKg = t.getNewValue();
				if(um.toLowerCase().equals("kg") && massa>0.0) {
					if(massa<99) {
						qtaL = FXMLDocumentController.util.MyMathRound(qtaKg/massa,3);
					}else {
						qtaL = qtaKg;
					}
				}else {
					qtaL = qtaKg;
				}
			}else {
				qtaL = t.getNewValue();
				if(um.toLowerCase().equals("kg") && massa>0.0) {
					if(massa<99) {
						qtaKg = FXMLDocumentController.util.MyMathRound(qtaL*massa,3);
					}else {
						qtaKg = qtaL;
					}
				}else {
					qtaKg = qtaL;
				}
			}
			
			if(flag_modifica==false) {
				if(GESTIONE_VASCHE==true) {//Controlla fisso
					if(um.toLowerCase().equals("kg") && massa>0.0 || um.toLowerCase().equals("l")) {
						double fr = FXMLDocumentController.util.MyMathRound(residuo*100,3);
						if(qtaL<=fr) {	
							t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
						}else {
							error = "La Qta inserita non può essere superiore al Residuo.";
							FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
							return;
						}
					}else {
						t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
					}
				}else {//Non Controlla fisso
					t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
				}
			}else {
				t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
			}
			
			if(nomeColonna.toLowerCase().contains("kg")) {
				d.setColumn_qtaL(qtaL);
			}else {
				if(KG_ROUNDUP) {
					qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
				}
				d.setColumn_qtaKg(qtaKg);
			}
		}
		
		/**
		 * Does nothing unless a row is selected. elimina asks for its own confirmation, and the
		 * form is cleared and the list reloaded afterwards whether or not the user confirmed. Any
		 * exception ends the handler without a message.
		 */
		@FXML void btnEliminaMovimento(ActionEvent event) {
			ColumnTableOperazioniCantina oper = this.table_operazioni.getSelectionModel().getSelectedItem();
			if(oper!=null) {
				try {
					int id_delete = oper.getColumn_id();
					elimina(id_delete);
					editText_tipovino_giacenza1.setEditable(true);
					clearCampiGiacenza();
					resetta();
					refreshLista();
				} catch (Exception e) {
					
				}
			}
		}
		
		/**
		 * Opens the manual PDF from a doc folder under the working directory, using the path
		 * separator from util.getPathSO. It runs on a new thread so the UI is not held up while
		 * the desktop application starts. If the desktop is not supported, nothing happens.
		 */
		@FXML private void btnInfoAction(ActionEvent event) {
			
			new Thread(() -> {
			try {
				if (Desktop.isDesktopSupported()) {
					String br = FXMLDocumentController.util.getPathSO();
					String workingDir = System.getProperty("user.dir");
					String pathToSave = workingDir + br + "doc" + br + "manuale_cert.pdf";
					File myFile = new File(pathToSave);
					Desktop.getDesktop().open(myFile);
				}
			} catch (Exception ex) {
				FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
			}
			}).start();
		}

		/**
		 * Clears the form for a new entry. Because resetta sets flag_modifica to false, the next
		 * save is always an insert.
		 */
		@FXML void btnNuovaOperazione(ActionEvent event) {
			try {
				editText_tipovino_giacenza1.setEditable(true);
				clearCampiGiacenza();
				resetta();
				refreshLista();
			} catch (Exception e) {
				
			}
		}

		/**
		 * Opens the operation search as a modal window and waits for it to close. An empty result
		 * reloads the standard list. A result starting with "#ERR:" shows the message without that
		 * prefix. Any other result is parsed into lista_operazioni, with dates turned from
		 * year-month-day into day-month-year. If one record fails to parse, an alert is shown and
		 * the method returns; records added before it stay in the list.
		 */
		@FXML void btnRicercaOperazione(ActionEvent event) {
			try {
	            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
	            Stage stage = new Stage();
	            stage.setMaximized(false);
	            stage.setTitle("Ricerca");
	            Scene scene = new Scene((Pane) loader.load());
	            List<String> check = FXMLDocumentController.util.checkLayout();
	            // The second entry of checkLayout names the theme. "Layout Default" gets the
	            // default stylesheet, the light and dark names get theirs, and any other name adds
	            // no stylesheet.
	            String layout = check.get(1).trim();
	            if(layout.equals("Layout Default") || check.equals("")) {
	    			scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
	    		}else {
	    			if(layout.equals("Layout Chiaro")) {
	    				scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
	    			}else if(layout.equals("Layout Scuro")){
	    				scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
	    			}
	    		}
	            stage.setScene(scene);
				stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/search.png")));
	            RicercaStampaOperazioneController controller = (RicercaStampaOperazioneController) loader.getController();
	            // Passes the operation code this tab works with, the same "GI" that refreshLista
	            // and the writers use.
	            controller.setOperazione("GI");
	            stage.initModality(Modality.APPLICATION_MODAL);
	            stage.setResizable(false);
	            stage.showAndWait();
	            String resultJSON = controller.getResult();
	            if(resultJSON.equals("")) {
	            	refreshLista();
	            }else {
		            
		            String r = "";
		            if(!resultJSON.startsWith("#ERR:")) {
		            	// Clearing lista_operazioni also empties the table right away, because
		            	// after refreshLista it is the list the table is bound to.
		            	lista_operazioni.clear();
		                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(resultJSON);
		                for (int i = 0; i < arrayJson.length(); i++) {
		                    try {
		                        JSONObject rec = arrayJson.getJSONObject(i);
		                        String currentDate = FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
		                        lista_operazioni.add(new ColumnTableOperazioniCantina(false, rec.getInt("id"), currentDate, rec.getString("cod_oper"), rec.getDouble("qta"), rec.getString("cod_tipo_vino"), rec.getInt("progressivo")));
		                    } catch (JSONException | ParseException ex) {
		                    	FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
		                        return;
		                    }
		                }
		            	table_operazioni.setItems(lista_operazioni);
		            }else {
		            	FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));
		            }
	            }
	            // The form is reset after every search that gets this far. Editing has to be
	            // started again through modificaMovimentazione.
	            clearCampiGiacenza();
	            resetta();
	        } catch (IOException | JSONException ex) {
	            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
	        }
		}

		/**
		 * Hides the SIAN checkbox and sets its text back to "0". The update writers parse that
		 * text as the operation's invio_sian_id, so it must always stay an integer string.
		 */
		private void clearCampiGiacenza() {
			try {
				check_idSian.setVisible(false);
				label_Sian.setVisible(false);
				check_idSian.setText("0");
				check_idSian.setSelected(false);
			}catch(Exception ex) {
				FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
			}
		}
		
		@FXML void btnSalvaMovimento(ActionEvent event) {
			try {
				salva();
			} catch (Exception ex) {
				Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
			}
		}

		/**
		 * The form is reset and the list reloaded before loading, because resetta empties the
		 * vessel and lot lists that modifica refills. idRowSelected is kept for the DELETE in the
		 * update writers and for the date comparison in salva.
		 */
		@FXML void modificaMovimentazione(ActionEvent event) {
			ColumnTableOperazioniCantina oper = this.table_operazioni.getSelectionModel().getSelectedItem();
			if(oper!=null) {
				try {
					editText_tipovino_giacenza1.setEditable(false);
					clearCampiGiacenza();
					resetta();
					refreshLista();
					idRowSelected = oper.getColumn_id();
					modifica(idRowSelected);
				} catch (Exception ex) {
					Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}
		
		List<String> docsMX = null;
		/**
		 * Id of the operation loaded for editing. It only means something while flag_modifica is
		 * true.
		 */
		int idRowSelected = 0;
		
		/**
		 * The old list is cleared first, then replaced by a new list from ricerca for code "GI",
		 * with the negated WBS_SHOW_LISTE_OPERAZIONI as the second argument. The table is then
		 * rebound to the new list.
		 */
		public void refreshLista() throws JSONException {
			this.lista_operazioni.clear();
			this.lista_operazioni = FXMLDocumentController.ricerca.refreshListaOperazioni("GI", -WBS_SHOW_LISTE_OPERAZIONI);
			this.table_operazioni.setItems(lista_operazioni);
		}

		/**
		 * Reads the external documents linked to the selected operation from c_movimenti_mx and
		 * shows them in one information alert, one line per document as sigla, ser/num and the
		 * date in day-month-year. With no selection, nothing happens.
		 */
		@FXML void btnCheckMexalDoc(ActionEvent event) {
			try {
				ColumnTableOperazioniCantina oper = this.table_operazioni.getSelectionModel().getSelectedItem();
	
				List<String> strSQL = new ArrayList<>();
				List<String> tipoSQL = new ArrayList<>();
				List<Boolean> lastID = new ArrayList<>();
				
				if(oper!=null) {
					strSQL = new ArrayList<>();
					tipoSQL = new ArrayList<>();
					lastID = new ArrayList<>();
					lastID.add(false);
					strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper=" + oper.getColumn_id());
					tipoSQL.add("select");
					// Every read in this class passes "OFF" with null value arrays, while every
					// write batch passes "ON" with typed value arrays and lengths.
					String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
					
					String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
					if(!data_select.contains("#ERR:")){
						JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
						List<String> stringa = new ArrayList<>();
						for (int i = 0; i < arrayJson.length(); i++) {
							JSONObject rec = arrayJson.getJSONObject(i);
							stringa.add(rec.getString("mx_doc_sigla") + " " + rec.getInt("mx_doc_ser") + "/" + rec.getInt("mx_doc_num") + " " + FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data")) + "\n");
						}
						// List.toString wraps the lines in brackets and separates them with
						// commas, and the replace calls strip those characters so only the
						// newline-ended lines remain.
						FXMLDocumentController.util.alertWindow(Alert.AlertType.INFORMATION, "INFORMAZIONE", "Documenti collegati su Mexal", stringa.toString().replace("[", "").replace("]", "").replace(",", "").trim());
					}else{
						FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
					}
				}
			} catch (JSONException | ParseException e) {
				FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
			}
		}
		
		/**
		 * Set from the parameters in initialize before the first refreshLista call.
		 */
		Integer WBS_SHOW_LISTE_OPERAZIONI = 0;

		/**
		 * Reads the parameters first, because the flags and WBS_SHOW_LISTE_OPERAZIONI are used
		 * further down in this method. The parameter map must hold Boolean values for
		 * GESTIONE_VASCHE and KG_ROUNDUP and an Integer for WBS_SHOW_LISTE_OPERAZIONI. A missing
		 * key makes the unboxing cast throw an exception that none of the catch clauses handle.
		 */
		@Override
		public void initialize(URL url, ResourceBundle rb) {
			try {
				// The notes are limited to 250 characters by this limiter and also by the listener
				// at the end of this method, which cuts longer text.
				Utility.addTextLimiter(txtArea_note_giacenza,250);
				
				HashMap lis = FXMLDocumentController.util.getParameters();
				
				GESTIONE_VASCHE = (boolean)lis.get("GESTIONE_VASCHE");
				KG_ROUNDUP = (boolean)lis.get("KG_ROUNDUP");
				
				WBS_SHOW_LISTE_OPERAZIONI = (Integer)lis.get("WBS_SHOW_LISTE_OPERAZIONI");
				
				this.checked.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Boolean>("checked"));
				this.column_id.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Integer>("column_id"));
				this.column_data.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_data"));
				this.column_operazione.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_operazione"));
				this.column_codicetipovino.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, String>("column_codicetipovino"));
				this.column_qta.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Double>("column_qta"));
				
				this.column_progressivo.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina, Integer>("column_progressivo"));
				// Renders the checked column with CheckBoxTableCell.
				checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniCantina,Boolean>, TableCell<ColumnTableOperazioniCantina,Boolean>>(){
	    			@Override
	    			public TableCell<ColumnTableOperazioniCantina,Boolean> call(TableColumn<ColumnTableOperazioniCantina,Boolean> column) {
	    				return new CheckBoxTableCell<ColumnTableOperazioniCantina,Boolean>();
	    			}
	    		});
				
				
				// Giacenza
				this.column_codicevasca_giacenza.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolSimple,String>("column_codiceVasca"));
				this.column_descrvasca_giacenza.setCellValueFactory(new  PropertyValueFactory<ColumnTablePoolSimple,String>("column_descrVasca"));
				this.column_idvasca_giacenza.setCellValueFactory(new  PropertyValueFactory<ColumnTablePoolSimple,Integer>("column_id"));

				this.column_qtaL_giacenza.setCellValueFactory(new  PropertyValueFactory<ColumnTablePoolSimple,Double>("column_qtaL"));
				this.column_qtaKg_giacenza.setCellValueFactory(new  PropertyValueFactory<ColumnTablePoolSimple,Double>("column_qtaKg"));
				
				this.column_capacitavasca_giacenza.setCellValueFactory(new  PropertyValueFactory<ColumnTablePoolSimple,Double>("column_residuo"));
				this.column_invio_giacenza.setCellValueFactory(new  PropertyValueFactory<ColumnTablePoolSimple,Boolean>("column_invio"));
				this.column_capacita_giacenza.setCellValueFactory(new  PropertyValueFactory<ColumnTablePoolSimple,Double>("column_capacita"));
				
				// The quantity cell factories hand this controller to the custom editing cells,
				// and the lot cell also receives the kg, litre and capacity labels.
				Callback<TableColumn<ColumnTablePoolSimple,Boolean>, TableCell<ColumnTablePoolSimple,Boolean>> invioflag = (TableColumn<ColumnTablePoolSimple,Boolean> p) -> new EditingCellBoolean();
				
				Callback<TableColumn<ColumnTablePoolSimple,Double>, TableCell<ColumnTablePoolSimple,Double>> qtaKgFactory = (TableColumn<ColumnTablePoolSimple,Double> p) -> new EditingCellDoubleKgGIIN(TabGIINController.this);
				
				Callback<TableColumn<ColumnTablePoolSimple,Double>, TableCell<ColumnTablePoolSimple,Double>> qtaLFactory = (TableColumn<ColumnTablePoolSimple,Double> p) -> new EditingCellDoubleLGIIN(TabGIINController.this);
				
				Callback<TableColumn<ColumnTableLottoGiacenza,Double>, TableCell<ColumnTableLottoGiacenza,Double>> cellDoubled = (TableColumn<ColumnTableLottoGiacenza,Double> p) -> new EditingCellLottoGiacenza(TabGIINController.this.editText_qta_giacenza, TabGIINController.this.editText_qtalitri_giacenza, TabGIINController.this.editText_capcitatipovino_giacenza, TabGIINController.this);
				
				column_qtaKg_giacenza.setCellFactory(qtaKgFactory);
				// The commit handlers copy the new value into the row object. An exception while
				// doing so is ignored, and the row keeps its previous value.
				column_qtaKg_giacenza.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolSimple,Double>>(){
					@Override public void handle(CellEditEvent<ColumnTablePoolSimple,Double> t){
						try {
							t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
						}catch(Exception e) {
							
						}
					}
				});
				
				column_qtaL_giacenza.setCellFactory(qtaLFactory);
				column_qtaL_giacenza.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolSimple,Double>>(){
					@Override public void handle(CellEditEvent<ColumnTablePoolSimple,Double> t){
						try {
							t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
						}catch(Exception e) {
							
						}
					}
				});
				
				
				column_invio_giacenza.setCellFactory(invioflag);
				column_invio_giacenza.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTablePoolSimple,Boolean>>(){
					@Override public void handle(CellEditEvent<ColumnTablePoolSimple,Boolean> t){
						t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_invio(t.getNewValue());
					}
				});
				
				// Lotto
				this.column_codicemx_giacenza.setCellValueFactory(new PropertyValueFactory<ColumnTableLottoGiacenza,String>("column_codice_mx"));
				this.column_codicelotto_giacenza.setCellValueFactory(new PropertyValueFactory<ColumnTableLottoGiacenza,String>("column_codice"));
				this.column_descrizionelotto_giacenza.setCellValueFactory(new PropertyValueFactory<ColumnTableLottoGiacenza,String>("column_descrizione"));
				this.column_qtalotto_giacenza.setCellValueFactory(new PropertyValueFactory<ColumnTableLottoGiacenza,Double>("column_qta"));
				
				this.column_qtalotto_giacenza.setCellFactory(cellDoubled);
				this.column_qtalotto_giacenza.setOnEditCommit(new EventHandler<CellEditEvent<ColumnTableLottoGiacenza,Double>>(){
					@Override public void handle(CellEditEvent<ColumnTableLottoGiacenza,Double> t){
						t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qta(t.getNewValue());
					}
				});
				
				// Nascondere e mostrare colonne
				if(GESTIONE_VASCHE==false) {
					column_capacitavasca_giacenza.setVisible(false);
				}
				
				clearCampiGiacenza();
				
				dtp_data_giacenza1.setValue(LocalDate.now());

				box_idoneita_giacenza.setVisible(false);
				box_vasche_giacenza.setVisible(false);
				box_lotto_giacenza.setVisible(false);

				// resetta runs here before the ente list is filled, so its selectFirst on that
				// combo has nothing to select yet. Later calls select the null entry.
				resetta();
				refreshLista();
				riempiComboBoxEnteCertificatore();
				cmbx_entecertificatore.setItems(lista_entecertificatore);
				riempiComboBoxTenoreZuccheroGiacenza();
				
				// The search dialog opens only when the text becomes exactly one character, that
				// is, when the user types the first character. Codes set in code, such as the
				// dialog result or a loaded operation, are longer and do not reopen it, and the
				// empty text set by resetta is ignored.
				editText_tipovino_giacenza1.textProperty().addListener(new ChangeListener<String>() {
					@Override
					public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
						try {
							if(!newValue.equals("")) {
								if(newValue.length()==1) {	
									clearCampiGiacenza();
									FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchTipoVino.fxml"));
					                Stage stage = new Stage();
									stage.setMaximized(false);
									stage.setTitle("Prodotto");
					                stage.setScene(new Scene((Pane) loader.load()));
					                SearchTipoVinoController controller = (SearchTipoVinoController) loader.getController();
					                controller.setSearch(newValue, "", "");
					                stage.initModality(Modality.APPLICATION_MODAL);
									stage.setMaximized(true);
					                stage.setResizable(true);
					                stage.showAndWait();
					                // The dialog returns its chosen code, description, stato
					                // fisico, atto_cert and capacity. An empty code means nothing
					                // was chosen.
					                String codice = controller.getCodice();
					                String descr = controller.getDesString();
					                
									String stato_fisico = controller.getStatoFisico();
									
									String atto_cert = controller.getAttoCert();
									controller.getAnno();
									
						            
						            Double capacita = controller.getCapacita();
					                
					                // Writing the full code back fires this listener again. Only a
					                // one-character code would reopen the dialog.
					                editText_tipovino_giacenza1.setText(controller.getCodice());
					    			editText_capcitatipovino_giacenza.setText(capacita+"");
					                editText_descrvino_gia1.setText(descr);
					                
					                controller.getID();
					                
					                stage.close();
					                
					                // An empty stato fisico is treated as "1", the same default
					                // that salva and modifica apply.
					                if(stato_fisico.equals("")) {
					                	stato_fisico = "1";
					                }
	
					                // With stato "1" the vessel box is shown, and with "2" or "3"
					                // the lot box. The idoneità box appears for "1" and "3" only
					                // when atto_cert is "2", and stays hidden for "2" either way.
					                // Any other stato value leaves the boxes as they were, though
					                // the field is already read-only.
					                if(!codice.equals("")) {
					                	editText_tipovino_giacenza1.setEditable(false);
						                if(stato_fisico.equals("1")) {
						                	box_vasche_giacenza.setVisible(true);
						                	box_vasche_giacenza.setManaged(true);
						                	box_lotto_giacenza.setVisible(false);
						                	box_lotto_giacenza.setManaged(false);
						                	if(atto_cert.equals("2")) {
							                	box_idoneita_giacenza.setVisible(true);
							                	box_idoneita_giacenza.setManaged(true);
							                }else {
							                	box_idoneita_giacenza.setVisible(false);
							                	box_idoneita_giacenza.setManaged(false);
							                }
							                
						                }else if(stato_fisico.equals("2")) {
						                	box_vasche_giacenza.setVisible(false);
						                	box_vasche_giacenza.setManaged(false);
						                	box_lotto_giacenza.setVisible(true);
						                	box_lotto_giacenza.setManaged(true);
						                	
						            		if(atto_cert.equals("2")) {
							                	box_idoneita_giacenza.setVisible(false);
							                	box_idoneita_giacenza.setManaged(false);
							                }else {
							                	box_idoneita_giacenza.setVisible(false);
							                	box_idoneita_giacenza.setManaged(false);
							                }
						                }else if(stato_fisico.equals("3")) {
						                	box_vasche_giacenza.setVisible(false);
						                	box_vasche_giacenza.setManaged(false);
						                	box_lotto_giacenza.setVisible(true);
						                	box_lotto_giacenza.setManaged(true);
						            		if(atto_cert.equals("2")) {
								        		box_idoneita_giacenza.setVisible(true);
							                	box_idoneita_giacenza.setManaged(true);
							                }else {
							                	box_idoneita_giacenza.setVisible(false);
							                	box_idoneita_giacenza.setManaged(false);
							                }
						            	}
					                }else {
					                	box_idoneita_giacenza.setVisible(false);
					                	box_idoneita_giacenza.setManaged(true);
					                	box_vasche_giacenza.setVisible(false);
					                	box_vasche_giacenza.setManaged(false);
					                	box_lotto_giacenza.setVisible(false);
					                	box_lotto_giacenza.setManaged(false);
					                	clearCampiGiacenza();
					                }  
								}
							}
						} catch (IOException ex) {
							FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
						}
					}
				});
				this.txtArea_note_giacenza.textProperty().addListener(new ChangeListener<String>() {
			        @Override
			        public void changed(ObservableValue<? extends String> ov, String oldValue, String newValue) {
			            if(txtArea_note_giacenza.getText().length() > 250) {
			            	String s = txtArea_note_giacenza.getText().substring(0, 250);
			            	txtArea_note_giacenza.setText(s);
			            }
			        }
			    });
			} catch (IOException ex) {
				Logger.getLogger(TabGIINController.class.getName()).log(Level.SEVERE, null, ex);
			} catch (URISyntaxException ex) {
				Logger.getLogger(TabGIINController.class.getName()).log(Level.SEVERE, null, ex);
			} catch (JSONException ex) {
				Logger.getLogger(TabGIINController.class.getName()).log(Level.SEVERE, null, ex);
			}
			
		}

		private void insertSfuso(String data_operazione_giacenza,String codice_prodotto, String num_prot, double capacita, double qta_giacenzalitri, double qta_giacenza, String data_ido, String ente_cert, String note, String gg_invecchiamento, String percigp, String titolo_alcol_tot, String titolo_alcol_pot, String titolo_alcol_eff, String tenore_zucchero) throws JSONException, IOException, FileNotFoundException, URISyntaxException {
			List<String> tipoSQL = new ArrayList<>();
			List<String> strSQL = new ArrayList<>();
			List<Integer> lenghtBidimensionalArray = new ArrayList<>();
			List<Boolean> lastID = new ArrayList<>();
			String[][] tipo_ins = null;
			String stato_fisico = "";
			String[][] valore = null;
			HashMap map = FXMLDocumentController.util.getParameters();
			
			String prodotto = codice_prodotto;
					
			String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
			String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
			
			String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
			
			double massa = 0.0;
			if(!sian.contains("#ERR")) {
				JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
				for(int i=0;i<ar.length();i++) {
					JSONObject obj = ar.getJSONObject(i);
					massa = obj.getDouble("sian_massa_volumica");
					stato_fisico = obj.getString("sian_cod_stato_fisico");
				}
			}
			
			Boolean.parseBoolean(map.get("SIAN_INVIO_VASI").toString());
			
			int dat = 0;
			tipoSQL = new ArrayList<>();
			strSQL = new ArrayList<>();
			lenghtBidimensionalArray = new ArrayList<>();
			lastID = new ArrayList<>();
			dat = 0;
			
			// dat must follow the same unit test as the vessel loop below, because the arrays have
			// exactly 4 + dat rows. Example: three vessels give 7 rows, with rows 4 to 6 holding
			// the vessel inserts.
			if(um.toLowerCase().equals("kg") && massa>0.0 || um.toLowerCase().equals("l")) {
				dat = lista_vasca_giacenza.size();
			}
			
			int iterator = 0;
			tipo_ins = new String[4+dat][35];
			valore = new String[4+dat][35];
			
			// A reply containing "#ERR" gives an empty code, and any literal text null is removed
			// from a good reply.
			String cod_prod_mx = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto);
			
			if(cod_prod_mx.contains("#ERR")) {
				cod_prod_mx = "";
			}else {
				cod_prod_mx = cod_prod_mx.replace("null", "");
			}
			
			FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,FXMLDocumentController.GLOBAL_ICQRF,"GI",data_operazione_giacenza,"0","","","","","","","","","","","","","","","","","","","","","0",FXMLDocumentController.GLOBAL_CODCOMM,"",note,"1","","","","0");
			// The sqlUtil builders leave their output in public lists, which are copied here right
			// after each builder call, before the next call.
			strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
			tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
			lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
			lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
			
			tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
			valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
			iterator++;
			lastID.add(false);
			tipoSQL.add("insert");
			// This SET has to come right after the operation insert, because LAST_INSERT_ID
			// changes with the movement insert that follows. Its tipo and valore row holds a
			// single empty entry, and its length is 0.
			strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
			lenghtBidimensionalArray.add(0);
			tipo_ins[iterator][0] = "";
			valore[iterator][0] = "";
			iterator++;
			
			// The movement carries the kg and litre totals from the labels, the nominal volume as
			// capacita, and the stato fisico from the product lookup.
			FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,"@id_oper","C",prodotto,num_prot,ente_cert,data_ido,capacita+"",qta_giacenza+"",qta_giacenzalitri+"",stato_fisico,FXMLDocumentController.GLOBAL_ICQRF,"B","0",FXMLDocumentController.GLOBAL_CODCOMM,cod_prod_mx,gg_invecchiamento,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,tenore_zucchero,"","","","","");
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
			
			if(um.toLowerCase().equals("kg") && massa>0.0 || um.toLowerCase().equals("l")) {
				for(int i=0;i<lista_vasca_giacenza.size();i++) {
					int flg_invio = 0;
					// The send flag of each vessel row is stored as 1 or 0.
					if(lista_vasca_giacenza.get(i).getColumn_invio()==true) {
						flg_invio = 1;
					}
					
					// Each vessel row is recorded with its vessel id and its litres. The kg value
					// of the row is not sent.
					FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,"@id_mov",lista_vasca_giacenza.get(i).getColumn_id()+"","1","GI",prodotto,lista_vasca_giacenza.get(i).getColumn_qtaL()+"",FXMLDocumentController.GLOBAL_ICQRF,FXMLDocumentController.GLOBAL_CODCOMM,flg_invio+"");
					strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
					tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
					lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
					lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
					tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
					valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
					iterator++;
				}
			}
			
			
			// On success the boxes are hidden, the form is reset and the list is reloaded. On
			// failure the form is kept so the user can retry.
			String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
			String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
			if(!data_select.contains("#ERR:")){
				FXMLDocumentController.toast.startToast("Operazione completata.","SUCCESSO","SUCCESSO");
				setInvisibleAll();
				resetta();
				refreshLista();
			}else{
				FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
			}
		}
		
		/**
		 * Saves an edited bulk operation by deleting the old operation row by idRowSelected and
		 * inserting a new one, followed by the same statements as insertSfuso. The operation
		 * therefore gets a new id. When the loaded operation had a SIAN id, a final UPDATE writes
		 * it onto the new row.
		 */
		private void updateSfuso(String data_operazione_giacenza,String codice_prodotto, String num_prot, double capacita, double qta_giacenzalitri, double qta_giacenza, String data_ido, String ente_cert, String note, String gg_invecchiamento, String percigp, String titolo_alcol_tot, String titolo_alcol_pot, String titolo_alcol_eff, String tenore_zucchero) throws JSONException, IOException, FileNotFoundException, URISyntaxException {
			List<String> tipoSQL = new ArrayList<>();
			List<String> strSQL = new ArrayList<>();
			List<Integer> lenghtBidimensionalArray = new ArrayList<>();
			List<Boolean> lastID = new ArrayList<>();
			String[][] tipo_ins = null;
			String[][] valore = null;
			FXMLDocumentController.util.getParameters();
			
			String prodotto = codice_prodotto;
			String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
			String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
			
			String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
			String stato_fisico = "";
			double massa = 0.0;
			if(!sian.contains("#ERR")) {
				JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
				for(int i=0;i<ar.length();i++) {
					JSONObject obj = ar.getJSONObject(i);
					massa = obj.getDouble("sian_massa_volumica");
					stato_fisico = obj.getString("sian_cod_stato_fisico");
				}
			}
			
			String cod_prod_mx = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto);
			
			if(cod_prod_mx.contains("#ERR")) {
				cod_prod_mx = "";
			}else {
				cod_prod_mx = cod_prod_mx.replace("null", "");
			}
			
			int dat = 0;
			if(um.toLowerCase().equals("kg") && massa>0.0 || um.toLowerCase().equals("l")) {
				dat = lista_vasca_giacenza.size();
			}
			// The row count must include the optional UPDATE. Example: two vessels and SIAN id 0
			// give 5 + 2 = 7 rows; with a SIAN id there are 8.
			if(Integer.parseInt(check_idSian.getText())>0) {
				tipo_ins = new String[6+dat][35];
				valore = new String[6+dat][35];
			}else {
				tipo_ins = new String[5+dat][35];
				valore = new String[5+dat][35];
			}
			
			int iterator = 0;
			strSQL.add("DELETE FROM c_operazioni WHERE id=" + idRowSelected);
			tipoSQL.add("delete");
			lastID.add(false);
			tipo_ins[iterator][0] = "";
			valore[iterator][0] = "";
			lenghtBidimensionalArray.add(0);
			iterator++;
			
			FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,FXMLDocumentController.GLOBAL_ICQRF,"GI",data_operazione_giacenza,"0","","","","","","","","","","","","","","","","","","","","","0",FXMLDocumentController.GLOBAL_CODCOMM,"",note,"1","","","","0");
			strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
			tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
			lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
			lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
			tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
			valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
			iterator++;
			
			//ID
			lastID.add(false);
			tipoSQL.add("insert");
			strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
			lenghtBidimensionalArray.add(0);
			tipo_ins[iterator][0] = "";
			valore[iterator][0] = "";
			iterator++;
			
			FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,"@id_oper","C",prodotto,num_prot,ente_cert,data_ido,capacita+"",qta_giacenza+"",qta_giacenzalitri+"",stato_fisico,FXMLDocumentController.GLOBAL_ICQRF,"B","0",FXMLDocumentController.GLOBAL_CODCOMM,cod_prod_mx,gg_invecchiamento,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,tenore_zucchero,"","","","","");
			strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
			tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
			lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
			lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
			tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
			valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
			iterator++;
			
			//ID MOV
			lastID.add(false);
			tipoSQL.add("insert");
			strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
			lenghtBidimensionalArray.add(0);
			tipo_ins[iterator][0] = "";
			valore[iterator][0] = "";
			iterator++;
			
			if(um.toLowerCase().equals("kg") && massa>0.0 || um.toLowerCase().equals("l")) {
				for(int i=0;i<lista_vasca_giacenza.size();i++) {
					int flg_invio = 0;
					if(lista_vasca_giacenza.get(i).getColumn_invio()==true) {
						flg_invio = 1;
					}
					
					FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,"@id_mov",lista_vasca_giacenza.get(i).getColumn_id()+"","1","GI",prodotto,lista_vasca_giacenza.get(i).getColumn_qtaL()+"",FXMLDocumentController.GLOBAL_ICQRF,FXMLDocumentController.GLOBAL_CODCOMM,flg_invio+"");
					strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
					tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
					lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
					lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
					tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
					valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
					iterator++;
				}
			}
			
			
			//ID OPERAZIONE
			if(Integer.parseInt(check_idSian.getText().trim())>0 ) {
				lastID.add(false);
				tipoSQL.add("update");
				boolean er = check_idSian.isSelected();
				String hj = "UPDATE c_operazioni SET invio_sian_id=";
				if(er==true) {
					hj = hj + Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
				}else if(er==false && controlIfChangeDate==false) {
					hj = hj + Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
				}else if(er==false && controlIfChangeDate==true) {
					hj = hj + "0,invio_sian_data='0000-00-00' ";
				}
				hj = hj + "WHERE id=@id_oper";
				strSQL.add(hj);
				lenghtBidimensionalArray.add(0);
				tipo_ins[iterator][0] = "";
				valore[iterator][0] = "";
				iterator++;

			}
			
			
			
			String str = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
			String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
				
			if(!data_select.contains("#ERR:")){
				FXMLDocumentController.toast.startToast("Operazione completata.","SUCCESSO","SUCCESSO");
				setInvisibleAll();
				resetta();
				refreshLista();
			}else{
				FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
			}
		}
		
		private void insertImbottigliato(String data_operazione_giacenza,String codice_prodotto, String num_prot, double capacita, double qta_giacenzalitri, double qta_giacenza, String data_ido, String ente_cert, String note, String gg_invecchiamento, String percigp, String titolo_alcol_tot, String titolo_alcol_pot, String titolo_alcol_eff, String tenore_zucchero) throws JSONException {
			List<String> tipoSQL = new ArrayList<>();
			List<String> strSQL = new ArrayList<>();
			List<Integer> lenghtBidimensionalArray = new ArrayList<>();
			List<Boolean> lastID = new ArrayList<>();
			String[][] tipo_ins = null;
			String[][] valore = null;
			
			int dat = lista_table_lotto_giacenza.size();
			tipoSQL = new ArrayList<>();
			strSQL = new ArrayList<>();
			lenghtBidimensionalArray = new ArrayList<>();
			lastID = new ArrayList<>();
			tipo_ins = new String[2+dat*3][35];
			valore = new String[2+dat*3][35];
			
			String stato_fisico = "";
			
			int iterator = 0;
			FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,FXMLDocumentController.GLOBAL_ICQRF,"GI",data_operazione_giacenza,"0","","","","","","","","","","","","","","","","","","","","","0",FXMLDocumentController.GLOBAL_CODCOMM,"",note,"1","","","","0");
			strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
			tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
			lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
			lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
			tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
			valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
			iterator++;
			
			lastID.add(false);
			tipoSQL.add("insert");
			strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
			lenghtBidimensionalArray.add(0);
			tipo_ins[iterator][0] = "";
			valore[iterator][0] = "";
			iterator++;
			
			for(int i=0;i<lista_table_lotto_giacenza.size();i++) {		
				
				// The product lookups are repeated on every pass for the same code. The stato
				// fisico comes from the last lookup.
				String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(codice_prodotto);
				String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(codice_prodotto);
				FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
				
				double massa_volumica = 0.0;
				double volume_nominale = 0.0;
				if(!sian.contains("#ERR")) {
					JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
					for(int o=0;o<ar.length();o++) {
						JSONObject obj = ar.getJSONObject(o);
						massa_volumica = obj.getDouble("sian_massa_volumica");
						volume_nominale = obj.getDouble("sian_volume_nominale");
						stato_fisico = obj.getString("sian_cod_stato_fisico");
					}
				}
				
				double qtaKg = 0.0;
				double qtaL = 0.0;
				
				// The quantities are worked out per lot instead of taken from the labels. Example:
				// volume_nominale 0.75 and lot quantity 120 give 90 L, and massa 0.99 then gives
				// 89.1 kg. A massa of 0 keeps kg equal to litres, and no upper limit on massa is
				// applied here.
				qtaL = volume_nominale*lista_table_lotto_giacenza.get(i).getColumn_qta();
				
				if(massa_volumica>0.0) {
					qtaKg = qtaL*massa_volumica;
				}else {
					qtaKg = qtaL;
				}
				
				// Unlike the bulk movement, the lot quantity goes where insertSfuso passes "0",
				// and the article code comes from the lot row instead of the product lookup.
				FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,"@id_oper","C",codice_prodotto,num_prot,ente_cert,data_ido,capacita+"",qtaKg+"",qtaL+"",stato_fisico,FXMLDocumentController.GLOBAL_ICQRF,"B",lista_table_lotto_giacenza.get(i).getColumn_qta()+"",FXMLDocumentController.GLOBAL_CODCOMM,lista_table_lotto_giacenza.get(i).getColumn_codice_mx(),gg_invecchiamento,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,tenore_zucchero,"","","","","");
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
				
				// The lot row is tied to the movement just inserted through @id_mov, so SET
				// @id_mov must stay between the two inserts.
				FXMLDocumentController.sqlUtil.insert_c_movimenti_lotti("@id_mov",FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,lista_table_lotto_giacenza.get(i).getColumn_codice(),lista_table_lotto_giacenza.get(i).getColumn_qta()+"",FXMLDocumentController.GLOBAL_ICQRF,lista_table_lotto_giacenza.get(i).getColumn_codice_mx(),FXMLDocumentController.GLOBAL_CODCOMM);
				strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
				tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
				lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
				lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
				tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
				valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
				iterator++;
			}
			
			String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
			String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
			if(!data_select.contains("#ERR:")){
				FXMLDocumentController.toast.startToast("Operazione completata.","SUCCESSO","SUCCESSO");
				setInvisibleAll();
				resetta();
				refreshLista();
			}else{
				FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
			}
		}
		
		/**
		 * Saves an edited bottled operation: it deletes the old operation and rebuilds it as
		 * insertImbottigliato does, with one extra leading DELETE row and an optional trailing
		 * SIAN UPDATE. That makes the arrays 3 + 3 × lots rows, or 4 + 3 × lots.
		 */
		private void updateImbottigliato(String data_operazione_giacenza,String codice_prodotto, String num_prot, double capacita, double qta_giacenzalitri, double qta_giacenza, String data_ido, String ente_cert, String note, String gg_invecchiamento, String percigp, String titolo_alcol_tot, String titolo_alcol_pot, String titolo_alcol_eff, String tenore_zucchero) throws JSONException {
			List<String> tipoSQL = new ArrayList<>();
			List<String> strSQL = new ArrayList<>();
			List<Integer> lenghtBidimensionalArray = new ArrayList<>();
			List<Boolean> lastID = new ArrayList<>();
			String[][] tipo_ins = null;
			String[][] valore = null;
			int dat = lista_table_lotto_giacenza.size();
			
			int iterator = 0;
			
			tipoSQL = new ArrayList<>();
			strSQL = new ArrayList<>();
			lenghtBidimensionalArray = new ArrayList<>();
			lastID = new ArrayList<>();
			if(Integer.parseInt(check_idSian.getText())>0) {
				tipo_ins = new String[4+dat*3][35];
				valore = new String[4+dat*3][35];
			}else {
				tipo_ins = new String[3+dat*3][35];
				valore = new String[3+dat*3][35];
			}
			
			strSQL.add("DELETE FROM c_operazioni WHERE id=" + idRowSelected);
			tipoSQL.add("delete");
			lastID.add(false);
			tipo_ins[iterator][0] = "";
			valore[iterator][0] = "";
			lenghtBidimensionalArray.add(0);
			iterator++;
			
			FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,FXMLDocumentController.GLOBAL_ICQRF,"GI",data_operazione_giacenza,"0","","","","","","","","","","","","","","","","","","","","","0",FXMLDocumentController.GLOBAL_CODCOMM,"",note,"1","","","","0");
			strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
			tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
			lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
			lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
			tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
			valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
			iterator++;
			
			lastID.add(false);
			tipoSQL.add("insert");
			strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
			lenghtBidimensionalArray.add(0);
			tipo_ins[iterator][0] = "";
			valore[iterator][0] = "";
			iterator++;
			
			String stato_fisico = "";
			
			for(int i=0;i<lista_table_lotto_giacenza.size();i++) {		
				
				String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(codice_prodotto);
				String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(codice_prodotto);
				FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
				
				double massa_volumica = 0.0;
				double volume_nominale = 0.0;
				if(!sian.contains("#ERR")) {
					JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
					for(int o=0;o<ar.length();o++) {
						JSONObject obj = ar.getJSONObject(o);
						massa_volumica = obj.getDouble("sian_massa_volumica");
						volume_nominale = obj.getDouble("sian_volume_nominale");
						stato_fisico = obj.getString("sian_cod_stato_fisico");
					}
				}
				
				double qtaKg = 0.0;
				double qtaL = 0.0;
				
				qtaL = volume_nominale*lista_table_lotto_giacenza.get(i).getColumn_qta();
				
				if(massa_volumica>0.0) {
					qtaKg = qtaL*massa_volumica;
				}else {
					qtaKg = qtaL;
				}
				
				FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,"@id_oper","C",codice_prodotto,num_prot,ente_cert,data_ido,capacita+"",qtaKg+"",qtaL+"",stato_fisico,FXMLDocumentController.GLOBAL_ICQRF,"B",lista_table_lotto_giacenza.get(i).getColumn_qta()+"",FXMLDocumentController.GLOBAL_CODCOMM,lista_table_lotto_giacenza.get(i).getColumn_codice_mx(),gg_invecchiamento,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,tenore_zucchero,"","","","","");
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
				
				
				FXMLDocumentController.sqlUtil.insert_c_movimenti_lotti("@id_mov",FXMLDocumentController.GLOBAL_AZIENDA,FXMLDocumentController.GLOBAL_SOTTOAZZ,lista_table_lotto_giacenza.get(i).getColumn_codice(),lista_table_lotto_giacenza.get(i).getColumn_qta()+"",FXMLDocumentController.GLOBAL_ICQRF,lista_table_lotto_giacenza.get(i).getColumn_codice_mx(),FXMLDocumentController.GLOBAL_CODCOMM);
				strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
				tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
				lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
				lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
				tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
				valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
				iterator++;
			}
			
			// This restores the SIAN id on the new operation row with the same three cases as
			// updateSfuso.
			if(Integer.parseInt(check_idSian.getText().trim())>0) {
				//ID OPERAZIONE 
				lastID.add(false);
				tipoSQL.add("update");
				boolean er = check_idSian.isSelected();
				String hj = "UPDATE c_operazioni SET invio_sian_id=";
				if(er==true) {
					hj = hj + Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
				}else if(er==false && controlIfChangeDate==false) {
					hj = hj + Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
				}else if(er==false && controlIfChangeDate==true) {
					hj = hj + "0,invio_sian_data='0000-00-00' ";
				}
				hj = hj + "WHERE id=@id_oper";
				strSQL.add(hj);
				lenghtBidimensionalArray.add(0);
				tipo_ins[iterator][0] = "";
				valore[iterator][0] = "";
				iterator++;
			}
			
			String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
			String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
				
			if(!data_select.contains("#ERR:")){
				FXMLDocumentController.toast.startToast("Operazione completata.","SUCCESSO","SUCCESSO");
				setInvisibleAll();
				resetta();
				refreshLista();
			}else{
				FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
			}
		}

		/**
		 * Only visibility is changed here. resetta, which always follows it, also turns off the
		 * managed layout of the vessel and lot boxes.
		 */
		private void setInvisibleAll() {
			box_idoneita_giacenza.setVisible(false);
			box_vasche_giacenza.setVisible(false);
			box_lotto_giacenza.setVisible(false);
		}
		
		/**
		 * Saves the form in this order: it reads the fields, creates lots in the external system,
		 * looks up the product, collects validation messages, asks for confirmation if an edited
		 * operation's date changed, and then calls one of the four writers. Any validation message
		 * stops the save before anything is written to the database.
		 */
		public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {
			// The flag is reset on every save, so a confirmation given for an earlier save never
			// carries over.
			controlIfChangeDate=false;
			List<String> tipoSQL = new ArrayList<>();
			List<String> strSQL = new ArrayList<>();
			List<Integer> lenghtBidimensionalArray = new ArrayList<>();
			List<Boolean> lastID = new ArrayList<>();
			String str = "";
			String data_select = "";
			String[][] tipo_ins = null;
			String[][] valore = null;
			
			LocalDate edString = dtp_data_giacenza1.getValue();
			String data_operazione_giacenza = "";
			if(edString!=null) {
				data_operazione_giacenza = edString.toString();
			}
			// Giacenza
			String codice_tipovino = editText_tipovino_giacenza1.getText().trim();
			
			String gg_invecchiamento = this.editText_gginvecchiamento.getText().trim();
			
			CodiceDescrizione we = cmbx_entecertificatore.getSelectionModel().getSelectedItem();
			String entecert = "";
			if(we!=null) {
				entecert = we.getDescrizione();
			}
			
			String numprot = this.editText_nprotidoneita_giacenza.getText().trim();
			String titolo_alcol_eff = this.editText_titoloalcoleff_giacenza.getText().trim();
			String titolo_alcol_tot = this.editText_titoloalcoltot_giacenza.getText().trim();
			String titolo_alcol_pot = this.editText_titoloalcolpot_giacenza.getText().trim();
			String percigp = this.editText_percigp_giacenza.getText().trim();
			String tenore_zucchero = "";
			CodiceDescrizione cdf = (CodiceDescrizione) cmbx_tenorezucchero_giacenza.getSelectionModel().getSelectedItem();
			if(cdf!=null) {
				tenore_zucchero = cdf.getCodice();
			}
			
			LocalDate enddtp = dtp_dataidoneita_giacenza.getValue();
			String data_ido_giacenza = "";
			if(enddtp!=null) {
				data_ido_giacenza = enddtp.toString();
			}
			
			String qta_giacenza = editText_qta_giacenza.getText().trim();
			if(qta_giacenza.equals("")) {
				qta_giacenza = "0.0";
			}
			String qtalitri_giacenza = editText_qtalitri_giacenza.getText().trim();
			if(qtalitri_giacenza.equals("")) {
				qtalitri_giacenza = "0.0";
			}
			
			String note = txtArea_note_giacenza.getText();
			// The stored note never contains line breaks or semicolons, because these two
			// replacements remove them.
			note = note.replace("\n", "");
			note = note.replace(";", ",");
			
			String mx_doc_sigla = "";
			int mx_doc_ser = 0;
			int mx_doc_num = 0;
			int mx_doc_causale = 0;
			String mx_doc_clifor = "";
			int mx_doc_magazzino = 0;
			String atto_cert = "";
			String stato_fisico = "";
			Double capacita = 0.0;
			String menzioni = "";
			int count=0;
			String classificazione = "";
			// VALIDAZIONE
			String[] campi_vuoti = new String[20];
			String data_oper = data_operazione_giacenza;
			
			tipoSQL = new ArrayList<>();
			strSQL = new ArrayList<>();
			lenghtBidimensionalArray = new ArrayList<>();
			lastID = new ArrayList<>();
			lastID.add(false);
			
			HashMap lis = FXMLDocumentController.util.getParameters();
			String collegamento_mexal = lis.get("MEXAL_COLLEGAMENTO").toString();
			String collegamento_mexal_prodotto_conf = lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
			String collegamento_mexal_produzione = lis.get("MEXAL_PRODUZIONE").toString();
			
			// Both branches of the condition need MEXAL_COLLEGAMENTO true and MEXAL_PRODUZIONE
			// false, and differ only in MEXAL_PRODUZIONE_CONF, so that last parameter does not
			// matter. Lots are created before validation runs, so they exist even if the save is
			// then refused.
			if((Boolean.parseBoolean(collegamento_mexal)==true && Boolean.parseBoolean(collegamento_mexal_produzione)==false && Boolean.parseBoolean(collegamento_mexal_prodotto_conf)==false) || (Boolean.parseBoolean(collegamento_mexal)==true && Boolean.parseBoolean(collegamento_mexal_produzione)==false && Boolean.parseBoolean(collegamento_mexal_prodotto_conf)==true)) {
				for(int i=0;i<this.lista_table_lotto_giacenza.size();i++) {
					String mxArt = lista_table_lotto_giacenza.get(i).getColumn_codice_mx().replace("null", "");
					String lotto = lista_table_lotto_giacenza.get(i).getColumn_codice().replace("null", "");
					if(!lotto.equals("") && !mxArt.equals("")) {
						// The dashes are removed, so an ISO date becomes eight digits before it is
						// sent with the lot and article codes.
						String data = data_operazione_giacenza.replace("-", "");
						data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mxCreaLotto#@" + FXMLDocumentController.GLOBAL_AZIENDA + "#@" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "#@" + data + "#@" + lotto + "#@" + mxArt);
						if(data_select.contains("#ERR:")){
							campi_vuoti[count] = data_select;
							count++;
						}
					}
				}
			}
			
			if(!codice_tipovino.equals("")) {
				tipoSQL = new ArrayList<>();
				strSQL = new ArrayList<>();
				lenghtBidimensionalArray = new ArrayList<>();
				lastID = new ArrayList<>();
				lastID.add(false);
				tipoSQL.add("select");
				// Single quotes in the product code are doubled before the code is put into the
				// SQL literal.
				strSQL.add("SELECT codice,descrizione,id,sian_cod_stato_fisico,sian_atto_certificato,sian_annata,sian_massa_volumica,sian_volume_nominale FROM gen_tipo_vino_ana WHERE codice='" + codice_tipovino.replace("'", "''") + "' AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
				str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
				data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
				if(!data_select.contains("#ERR:")){
					JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
					for (int i = 0; i < arrayJson.length(); i++) {
						JSONObject rec = arrayJson.getJSONObject(i);
						
						stato_fisico = rec.getString("sian_cod_stato_fisico");
						atto_cert = rec.getString("sian_atto_certificato");
						
						// If several rows match, the values of the last row win, and capacita is
						// taken from sian_volume_nominale.
						capacita = rec.getDouble("sian_volume_nominale");
					}
					if(stato_fisico.equals("")) {
						stato_fisico = "1";
					}
				}else{
					campi_vuoti[count] = data_select;
					count++;
				}
			}else {
				campi_vuoti[count] = "(Prodotto) Campo bloccante.";
				count++;
			}
			
			
			// The idoneità fields are required exactly when the listener shows the idoneità box:
			// stato "1" or "3" together with atto_cert "2".
			if((stato_fisico.equals("1") || stato_fisico.equals("3")) && atto_cert.equals("2")) {
				if(numprot.equals("")) {
					campi_vuoti[count] = "(N.Protocollo) Campo Obbligatorio";
					count++;
				}
				if(data_ido_giacenza.equals("")) {
					campi_vuoti[count] = "(Data Ido.) Campo Obbligatorio";
					count++;
				}
				if(entecert.equals("")) {
					campi_vuoti[count] = "(Ente Cert.) Campo Obbligatorio";
					count++;
				}
			}
			double qta = 0.0;
			// Both lists are checked whatever the stato, but only one of them is filled at a time.
			// A newly added vessel or lot starts at 0 and fails here until it is edited.
			for(int i=0;i<this.lista_vasca_giacenza.size();i++) {
				if(lista_vasca_giacenza.get(i).getColumn_qtaL()<=0.0) {
					campi_vuoti[count] = "(Qta Vasca) Campo Obbligatorio";
					count++;
				}
			}
			
			for(int i=0;i<this.lista_table_lotto_giacenza.size();i++) {
				if(lista_table_lotto_giacenza.get(i).getColumn_qta()<=0.0) {
					campi_vuoti[count] = "(Qta Lotto) Campo Obbligatorio";
					count++;
				}
			}
			
			// Stato "1" needs at least one vessel row, and every other stato needs at least one
			// lot row.
			int dat = 0;
			if(stato_fisico.equals("1")) {
				dat = lista_vasca_giacenza.size();
			}else {
				dat = lista_table_lotto_giacenza.size();
			}
			if(dat==0) {
				campi_vuoti[count] = "(Qta) Campo Obbligatorio";
				count++;
			}
			
			// When editing with the SIAN box unticked and a date that differs from the stored one,
			// the user is asked to accept losing the progressivo. Typing the word shown in the
			// prompt sets controlIfChangeDate, which makes the update writers clear the SIAN id.
			// Cancelling or typing anything else still continues with the save and keeps the id.
			if(flag_modifica==true) {
				//Flag Controllo se viene spuntato
				boolean trap = check_idSian.isSelected();
				//Controllo se è la stessa data
				boolean dater = FXMLDocumentController.util.checkIFSameDate(idRowSelected,data_oper);
				if(trap==false && dater==false) {
					TextInputDialog dialogim = new TextInputDialog("");
					dialogim.setTitle("SICUREZZA");
					dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
					dialogim.setContentText("Password (PROCEDI):");
					Optional<String> resultim = dialogim.showAndWait();
					if (resultim.isPresent() && resultim.get().trim().trim().equals("PROCEDI")){
						controlIfChangeDate = true;
					}
				}
			}
			
			// Messages are written from slot 0 onwards, so checking the first slot is enough to
			// know whether there is any message.
			if(campi_vuoti[0]!=null) {
				StringBuilder builder = new StringBuilder();
				for (String s : campi_vuoti) {
				    if(s!=null){
				    	builder.append(s + "\r\n");
				    }
				}
				FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
				return;
			}
			
			// Only stato "1" goes to the bulk writers. "2", "3" and any other value go to the
			// bottled writers.
			if(flag_modifica==false) {
				if(stato_fisico.equals("1")) {
					insertSfuso(data_oper,codice_tipovino, numprot, capacita, Double.parseDouble(qtalitri_giacenza), Double.parseDouble(qta_giacenza), data_ido_giacenza, entecert, note, gg_invecchiamento, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, tenore_zucchero);
				}else {
					insertImbottigliato(data_oper,codice_tipovino, numprot, capacita, Double.parseDouble(qtalitri_giacenza), Double.parseDouble(qta_giacenza), data_ido_giacenza, entecert, note, gg_invecchiamento, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, tenore_zucchero);
				}
			}else {
				String h = "";
				if(stato_fisico.equals("1")) {
					updateSfuso(data_oper,codice_tipovino, numprot, capacita, Double.parseDouble(qtalitri_giacenza), Double.parseDouble(qta_giacenza), data_ido_giacenza, entecert, note, gg_invecchiamento, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, tenore_zucchero);
				}else {
					updateImbottigliato(data_oper,codice_tipovino, numprot, capacita, Double.parseDouble(qtalitri_giacenza), Double.parseDouble(qta_giacenza), data_ido_giacenza, entecert, note, gg_invecchiamento, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, tenore_zucchero);
				}
			}
			
		}
		
		/**
		 * Puts the form back to the state for a new entry and sets flag_modifica to false. It does
		 * not touch the SIAN checkbox, which is why callers also call clearCampiGiacenza.
		 */
		public void resetta() {
			this.editText_gginvecchiamento.setText("");
			
			this.lista_table_paeseprovenienza_giacenza.clear();
			
			this.lista_table_lotto_giacenza.clear();
			this.lista_vasca_giacenza.clear();
			
			this.dtp_data_giacenza1.setValue(LocalDate.now());
			
			this.dtp_dataidoneita_giacenza.setValue(null);
			this.cmbx_entecertificatore.getSelectionModel().selectFirst();
			this.editText_nprotidoneita_giacenza.setText("");
			
			this.editText_qta_giacenza.setText("");
			this.editText_tipovino_giacenza1.setText("");
			
			this.editText_capcitatipovino_giacenza.setText("");
			this.editText_qtalitri_giacenza.setText("");
	
			
			this.flag_modifica = false;
			this.editText_descrvino_gia1.setText("");
			this.editText_tipovino_giacenza1.setEditable(true);
			
			this.editText_titoloalcolpot_giacenza.setText("");
			this.editText_titoloalcoltot_giacenza.setText("");
			this.editText_titoloalcoleff_giacenza.setText("");
			this.editText_percigp_giacenza.setText("");
			
			this.cmbx_tenorezucchero_giacenza.getSelectionModel().selectFirst();
			
			this.box_vasche_giacenza.setVisible(false);
			this.box_vasche_giacenza.setManaged(false);
			this.box_lotto_giacenza.setVisible(false);
			this.box_lotto_giacenza.setManaged(false);
			this.box_idoneita_giacenza.setVisible(false);
			
			// The check marks live in the row objects, so they are cleared here one by one besides
			// clearing the table selection.
			for(int i=0;i<this.lista_operazioni.size();i++){
				this.lista_operazioni.get(i).setChecked(false);
			}
			
			this.table_operazioni.getSelectionModel().clearSelection();
			this.txtArea_note_giacenza.setText("");
		}
		
		int iteratoreMX = 0;
		String num_prot_vecchio = "";
		
		int id_sian_de = 0;
		/**
		 * Set only by the confirmation in salva, and read by the update writers to decide whether
		 * the SIAN id is dropped.
		 */
		boolean controlIfChangeDate=false;
		String cod_oper_de = "";
		
		/**
		 * Deletes an operation after the user types the confirmation word, and does nothing on
		 * cancel or any other word. It first reads the operation's invio_sian_id, code and date.
		 * If the SIAN id is positive, the same batch that deletes the row inserts a new
		 * c_operazioni row with the same code, date and SIAN id and empty document fields, so that
		 * id stays on record.
		 */
		public void elimina(int id_delete) throws JSONException {
			
			id_sian_de = 0;
			cod_oper_de = "";
			
			List<String> tipoSQL = new ArrayList<>();
			List<String> strSQL = new ArrayList<>();
			List<Integer> lenghtBidimensionalArray = new ArrayList<>();
			List<Boolean> lastID = new ArrayList<>();
			
			String str = "";
			String data_select = "";
			
			String[][] tipo_ins = null;
			String[][] valore = null;
			
			String strJson = "";
			
			String data_oper = "";
			
			TextInputDialog dialog = new TextInputDialog("");
			dialog.setTitle("SICUREZZA");
		    dialog.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
		    dialog.setContentText("Password (PROCEDI):");
		    Optional<String> result = dialog.showAndWait();
		    if (result.isPresent()){
		    	if(result.get().trim().equals("PROCEDI")) {
		    		String num_prot = "";
					String data_ido="";
					String ente_cert="";
					int id_ido = 0;
					
					tipoSQL = new ArrayList<>();
					strSQL = new ArrayList<>();
					lenghtBidimensionalArray = new ArrayList<>();
					lastID = new ArrayList<>();
					lastID.add(false);
					
					strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id="+id_delete);
					tipoSQL.add("select");
					strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
					data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
					if(!data_select.contains("#ERR:")){
						JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
						for (int i = 0; i < arrayJson.length(); i++) {
						    try {
						        JSONObject rec = arrayJson.getJSONObject(i);
						        // Stored in fields instead of locals, so the values stay readable
						        // after the method returns.
						        id_sian_de = rec.getInt("invio_sian_id");
						        cod_oper_de = rec.getString("cod_oper");
						        data_oper = rec.getString("data_oper");
						    } catch (JSONException ex) {
						    	FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
						        return;
						    }
						}
					}else{
						FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
						return;
					}
					
					tipoSQL = new ArrayList<>();
					strSQL = new ArrayList<>();
					lenghtBidimensionalArray = new ArrayList<>();
					lastID = new ArrayList<>();
					lastID.add(false);
					tipoSQL.add("select");
					strSQL.add("SELECT num_prot_ido,id,data_ido,ente_cert FROM c_movimenti WHERE id_oper=" + id_delete + " " + "GROUP BY num_prot_ido,data_ido,ente_cert");
					str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
					data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
					if(!data_select.contains("#ERR:")){
						JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
						for (int i = 0; i < arrayJson1.length(); i++) {
						    try {
						        JSONObject rec = arrayJson1.getJSONObject(i);
						        if(!rec.getString("num_prot_ido").equals("")) {
						        	num_prot = rec.getString("num_prot_ido");
						        	data_ido = rec.getString("data_ido");
						        	ente_cert = rec.getString("ente_cert");
						        }
						    } catch (JSONException ex) {
						    	FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
						        return;
						    }
						}
					}else{
						FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
						return;
					}
					
					tipoSQL = new ArrayList<>();
					strSQL = new ArrayList<>();
					lenghtBidimensionalArray = new ArrayList<>();
					
					lastID = new ArrayList<>();
					
					
					int iterator = 0;
					// The arrays have one row for the DELETE, plus a second row when the
					// replacement insert is added, each with room for its 14 parameters.
					if(id_sian_de>0) {
						tipo_ins = new String[2][14];
						valore = new String[2][14];
					}else {
						tipo_ins = new String[1][14];
						valore = new String[1][14];
					}
					
					lastID.add(false);
					strSQL.add("DELETE FROM c_operazioni WHERE id=" + id_delete);
					tipoSQL.add("delete");
					lenghtBidimensionalArray.add(0);
					tipo_ins[iterator][0] = "";
					valore[iterator][0] = "";
					iterator++;
					
					if(id_sian_de>0) {
						// The 14 placeholders are matched position by position by the types and
						// values set below, and the length entry must also be 14.
						strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
						tipoSQL.add("insert");
						lenghtBidimensionalArray.add(14);
						lastID.add(false);
						tipo_ins[iterator][0] = "string";
						tipo_ins[iterator][1] = "string";
						tipo_ins[iterator][2] = "string";
						tipo_ins[iterator][3] = "date";
						tipo_ins[iterator][4] = "string";
						tipo_ins[iterator][5] = "int";
						tipo_ins[iterator][6] = "int";
						tipo_ins[iterator][7] = "int";
						tipo_ins[iterator][8] = "string";
						tipo_ins[iterator][9] = "int";
						tipo_ins[iterator][10] = "string";
						tipo_ins[iterator][11] = "string";
						tipo_ins[iterator][12] = "string";
						tipo_ins[iterator][13] = "int";
						valore[iterator][0] = FXMLDocumentController.GLOBAL_AZIENDA;
						valore[iterator][1] = FXMLDocumentController.GLOBAL_SOTTOAZZ;
						valore[iterator][2] = cod_oper_de;
						valore[iterator][3] = data_oper;
						valore[iterator][4] = "";
						valore[iterator][5] = "0";
						valore[iterator][6] = "0";
						valore[iterator][7] = "0";
						valore[iterator][8] = "";
						valore[iterator][9] = "0";
						valore[iterator][10] = FXMLDocumentController.GLOBAL_ICQRF;
						valore[iterator][11] = FXMLDocumentController.GLOBAL_CODCOMM;
						valore[iterator][12] = "C";
						valore[iterator][13] = ""+id_sian_de;
						
						iterator++;
					}
					
					
					strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
					data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
					
					// On success the list is reloaded and the form and boxes are cleared before
					// the toast is shown.
					if(!data_select.contains("#ERR:")){
						refreshLista();
						resetta();
						setInvisibleAll();
						clearCampiGiacenza();
						this.editText_tipovino_giacenza1.setVisible(true);
						FXMLDocumentController.toast.startToast("Operazione completata.","SUCCESSO","SUCCESSO");
					}else{
						FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
					}
		    	}
		    }
			
		}
		
		/**
		 * Loads an operation into the form for editing. It resets the form, reads the SIAN state,
		 * then reads the movement rows joined with the product and certifier tables, and for each
		 * row fills the fields and either the vessel list or the lot list according to stato
		 * fisico. flag_modifica becomes true only when a row is fully processed, so an early
		 * return on error leaves the form in insert mode.
		 */
		public void modifica(int id_oper) throws JSONException, IOException, FileNotFoundException, URISyntaxException{
			int id_mov = 0;
			List<String> tipoSQL = new ArrayList<>();
			List<String> strSQL = new ArrayList<>();
			List<Integer> lenghtBidimensionalArray = new ArrayList<>();
			List<Boolean> lastID = new ArrayList<>();
			String str = "";
			String data_select = "";
			int id_sian = 0;
			String note = "";
			String data_sian ="";
			lastID.add(false);
			double qta_kg = 0.0;
			double qta_l = 0.0;
			
			tipoSQL.add("select");
			
			resetta();
			// The zero date is turned into SQL null. The checkbox is ticked only when a real date
			// comes back; an empty value, the zero date and the text null all leave it unticked.
			strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id="+id_oper+"");
			str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
			data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
			if(!data_select.contains("#ERR:")){
				JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
				for(int i=0;i<arrayJson.length();i++) {
					JSONObject rec = arrayJson.getJSONObject(i);
					id_sian = rec.getInt("invio_sian_id");
					data_sian = rec.getString("invio_sian_data");
				}
				if(id_sian>0) {
					label_Sian.setVisible(true);
					check_idSian.setVisible(true);
					check_idSian.setText(id_sian+"");
					if(!data_sian.equals("")) {
						if(!data_sian.equals("0000-00-00")) {
							if(data_sian.equals("null")) {
								check_idSian.setSelected(false);
							}else {
								check_idSian.setSelected(true);
							}
						}else {
							check_idSian.setSelected(false);
						}
					}else {
						check_idSian.setSelected(false);
					}
				}else {
					check_idSian.setSelected(false);
					check_idSian.setText("0");
					label_Sian.setVisible(false);
					check_idSian.setVisible(false);
				}
			}else{
				FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
				return;
			}
			String data_oper = "";
			tipoSQL = new ArrayList<>();
			strSQL = new ArrayList<>();
			lenghtBidimensionalArray = new ArrayList<>();
			lastID = new ArrayList<>();
			
			String[][] tipo_ins = null;
			String[][] valore = null;
			
			lastID.add(false);
			tipoSQL.add("select");
			// The join with ente_certificatore on the description gives the id the combo needs,
			// because salva stores the certifier's description and not its id.
			strSQL.add("SELECT f.id AS id_ente,b.sian_atto_certificato,b.sian_volume_nominale,b.sian_massa_volumica,a.tenore_zucchero,a.titolo_alcol_tot,a.titolo_alcol_pot,a.titolo_alcol_eff,a.perc_igp,a.gg_invecchiamento,a.qta,a.litri,c.note,c.data_oper,a.cod_tipo_vino,a.cod_stato_fisico,a.num_prot_ido,a.data_ido,a.ente_cert,b.descrizione,a.id FROM c_movimenti AS a LEFT JOIN gen_tipo_vino_ana AS b ON a.cod_tipo_vino=b.codice AND a.azienda=b.azienda AND a.sotto_az=b.sotto_az AND a.icqrf=b.icqrf AND a.cod_committente=b.cod_committente LEFT JOIN c_operazioni AS c ON a.id_oper=c.id LEFT JOIN ente_certificatore AS f ON a.ente_cert=f.descrizione WHERE a.id_oper="+id_oper+"  ");
			str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
			data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
			if(!data_select.contains("#ERR")){
				JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
				int mov = 0;
				int id_ente = 0;
				String num_prot_ido = "";
				
				String prodotto = "";
				String stat_fisico = "";
				String descr = "";
				String ente_cert = "";
				String data_ido = "";
				String gg_invecchiamento = "";
				String titolo_alcol_tot = "";
				String titolo_alcol_eff = "";
				String titolo_alcol_pot = "";
				String percigp = "";
				String tenore_zucchero = "";
				double massa_volumica = 0.0;
				double volume_nominale = 0.0;
				for(int i=0;i<arrayJson1.length();i++) {
					try {
						JSONObject rec = arrayJson1.getJSONObject(i);
						prodotto = rec.getString("cod_tipo_vino");
						stat_fisico = rec.getString("cod_stato_fisico");
						num_prot_ido = rec.getString("num_prot_ido");
						data_ido = rec.getString("data_ido");
						ente_cert = rec.getString("ente_cert");
						num_prot_vecchio = num_prot_ido;
						note = rec.getString("note");
						descr = rec.getString("descrizione");
						data_oper = rec.getString("data_oper");
						id_mov = rec.getInt("id");
						// A certifier description with no match in the table gives id 0.
						id_ente = Integer.parseInt(rec.get("id_ente").toString().replace("null", "0"));
						qta_kg = rec.getDouble("qta");
						qta_l = rec.getDouble("litri");
						dtp_data_giacenza1.setValue(LocalDate.parse(data_oper));
						gg_invecchiamento = rec.getString("gg_invecchiamento");
						titolo_alcol_tot = rec.getString("titolo_alcol_tot");
						titolo_alcol_pot = rec.getString("titolo_alcol_pot");
						titolo_alcol_eff = rec.getString("titolo_alcol_eff");
						tenore_zucchero = rec.getString("tenore_zucchero");
						percigp = rec.getString("perc_igp");
						volume_nominale = rec.getDouble("sian_volume_nominale");
						
						editText_capcitatipovino_giacenza.setText(volume_nominale+"");
						editText_titoloalcoltot_giacenza.setText(titolo_alcol_tot);
						editText_titoloalcolpot_giacenza.setText(titolo_alcol_pot);
						editText_titoloalcoleff_giacenza.setText(titolo_alcol_eff);
						
						editText_gginvecchiamento.setText(gg_invecchiamento);
						editText_percigp_giacenza.setText(percigp);
						
						if(note.equals("null")) {
							note = note.replace("null", "");
						}
						this.txtArea_note_giacenza.setText(note);
						
						if(ente_cert.equals("")) {
							this.cmbx_entecertificatore.getSelectionModel().selectFirst();
						}else {
							CodiceDescrizione we = new CodiceDescrizione(id_ente+"",ente_cert);
							if(we!=null) {
								this.cmbx_entecertificatore.getSelectionModel().select(we);
							}
						}
						
						this.editText_nprotidoneita_giacenza.setText(num_prot_ido);
						
						if(!data_ido.replace("null","").equals("")) {
							LocalDate local = LocalDate.parse(data_ido);
							this.dtp_dataidoneita_giacenza.setValue(local);
						}
						
						if(tenore_zucchero.equals("")) {
							this.cmbx_tenorezucchero_giacenza.getSelectionModel().selectFirst();
						}else {
							this.cmbx_tenorezucchero_giacenza.getSelectionModel().select(tenore_zucchero);
						}
						
						editText_tipovino_giacenza1.setText(prodotto);
						editText_descrvino_gia1.setText(descr);
						editText_tipovino_giacenza1.setEditable(false);
						editText_descrvino_gia1.setEditable(false);
						
						massa_volumica = rec.getDouble("sian_massa_volumica");
						
						if(stat_fisico.equals("")) {
							stat_fisico = "1";
						}
						
						// The same rule that salva uses for the required idoneità fields decides
						// whether the idoneità box is shown.
						if(rec.getString("sian_atto_certificato").equals("2") && (stat_fisico.equals("1") || stat_fisico.equals("3"))) {
							this.box_idoneita_giacenza.setVisible(true);
						}else {
							this.box_idoneita_giacenza.setVisible(false);
						}
						
						if(stat_fisico.equals("1")) {//Sfuso
							String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
							String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
							
							// Vessels are read back only for products measured in litres, or in kg
							// with a positive massa, which is the same rule the bulk writers use
							// to decide whether to store vessel rows.
							if(um.toLowerCase().equals("kg") && massa_volumica>0.0 || um.toLowerCase().equals("l")) {
								tipoSQL = new ArrayList<>();
								strSQL = new ArrayList<>();
								lastID = new ArrayList<>();
								lastID.add(false);
								strSQL.add("SELECT b.flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso WHERE b.id_mov="+id_mov+" "+"GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
								tipoSQL.add("select");
								
								str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
								data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
								if(!data_select.contains("#ERR:")){
									JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
									
									for(int k=0;k<arrayo.length();k++) {
										try {
											JSONObject rec2 = arrayo.getJSONObject(k);
											double qta = rec2.getDouble("qta_mov");
											
											int id = rec2.getInt("id");
											
											// Current vessel figures are loaded for each linked
											// vessel. Any row already listed for the same vessel
											// id is removed first, so each vessel appears once.
											JSONArray array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id ");
											for(int j=0;j<array.length();j++) {
												JSONObject recd = array.getJSONObject(j);
												
												int id_p = recd.getInt("id");
												for(int p=0;p<this.lista_vasca_giacenza.size();p++) {
													if(this.lista_vasca_giacenza.get(p).getColumn_id()==id_p) {
														this.lista_vasca_giacenza.remove(p);
													}
												}
												
												double qtaKg = 0.0;
												
												if(um.toLowerCase().equals("kg") && massa_volumica>0.0) {
													qtaKg = massa_volumica*qta;
												}else {
													qtaKg = qta;
												}
												boolean relbool = false;
												if(rec2.getInt("flg_invio_sian")==1) {
													relbool = true;
												}
												double residuo_back = recd.getDouble("residuo");
												// The quantity of this operation is added back to
												// the residuo, scaled by 1/100, so the edit can
												// reuse it. Example: residuo 3.0 and qta 150 give
												// 4.5, which the carico checks turn into a limit of
												// 450 L.
												residuo_back = residuo_back + (qta/100);
												this.lista_vasca_giacenza.add(new ColumnTablePoolSimple(recd.getInt("id"),rec2.getString("codice_vaso"),rec2.getString("descr_vaso"),0.0,FXMLDocumentController.util.MyMathRound(residuo_back,3),FXMLDocumentController.util.MyMathRound(qta,3),FXMLDocumentController.util.MyMathRound(qtaKg,3),relbool,Double.valueOf(recd.getDouble("capacita"))));
											}
										} catch (JSONException ex) {
											FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
								        	return;
								        }
									}
									
									// The form totals are rebuilt from the rows, summing kg and
									// litres separately.
									double qtatot_ = 0.0;
									double qta_ = 0.0;
									for(int t=0;t<this.lista_vasca_giacenza.size();t++ ) {
										qta_ = qta_ + this.lista_vasca_giacenza.get(t).getColumn_qtaKg();
										qtatot_ = qtatot_ + this.lista_vasca_giacenza.get(t).getColumn_qtaL();
									}
									table_vasca_giacenza.setItems(lista_vasca_giacenza);
									this.box_vasche_giacenza.setVisible(true);
									this.box_vasche_giacenza.setManaged(true);
									this.box_lotto_giacenza.setVisible(false);
									this.box_lotto_giacenza.setManaged(false);
									
									editText_qta_giacenza.setText(FXMLDocumentController.util.MyMathRound(qta_,3)+"");
									editText_qtalitri_giacenza.setText(FXMLDocumentController.util.MyMathRound(qtatot_,3)+"");
								}else{
									FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
								}
							}else {
								// For other units there are no vessel links, so a single row with
								// id 0 carries the stored litres and kg.
								this.lista_vasca_giacenza.add(new ColumnTablePoolSimple(0,"","",0.0,0.0,FXMLDocumentController.util.MyMathRound(qta_l,3),FXMLDocumentController.util.MyMathRound(qta_kg,3),false,Double.valueOf(0.0)));
								
								double qtatot_ = 0.0;
								double qta_ = 0.0;
								for(int t=0;t<this.lista_vasca_giacenza.size();t++ ) {
									qta_ = qta_ + this.lista_vasca_giacenza.get(t).getColumn_qtaKg();
									qtatot_ = qtatot_ + this.lista_vasca_giacenza.get(t).getColumn_qtaL();
								}
								table_vasca_giacenza.setItems(lista_vasca_giacenza);
								this.box_vasche_giacenza.setVisible(true);
								this.box_vasche_giacenza.setManaged(true);
								this.box_lotto_giacenza.setVisible(false);
								this.box_lotto_giacenza.setManaged(false);
								
								editText_qta_giacenza.setText(FXMLDocumentController.util.MyMathRound(qta_,3)+"");
								editText_qtalitri_giacenza.setText(FXMLDocumentController.util.MyMathRound(qtatot_,3)+"");
							}
						}else {//Imbottigliato
							strSQL = new ArrayList<>();
							tipoSQL = new ArrayList<>();
							lastID = new ArrayList<>();
							lastID.add(false);
							strSQL.add("SELECT a.cod_lotto,a.qta,a.mx_art,b.descrizione FROM c_movimenti_lotti AS a LEFT JOIN gen_tipo_vino_ana_mx AS b ON a.mx_art=b.codice AND a.azienda=b.azienda AND a.sotto_az=b.sotto_az AND a.icqrf=b.icqrf AND a.cod_committente=b.cod_committente  WHERE id_mov="+id_mov);
							tipoSQL.add("select");
							
							String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
							
							data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
							
							if(!data_select.contains("#ERR:")){
								JSONArray arrayJson2 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
								
								for(int o=0;o<arrayJson2.length();o++) {
									JSONObject obj = arrayJson2.getJSONObject(o);
									this.lista_table_lotto_giacenza.add(new ColumnTableLottoGiacenza(obj.getString("mx_art"), obj.getString("descrizione"),  obj.getString("cod_lotto"), Double.valueOf(obj.getDouble("qta"))));
								}
								
								double qtalitri_ = 0.0;
								double qtakg_ = 0.0;
								for(int t=0;t<this.lista_table_lotto_giacenza.size();t++ ) {
									// The litres are recomputed as lot quantity × volume_nominale.
									// Example: lots of 100 and 20 at 0.75 give 90 L. Kilograms use
									// massa only when it is positive.
									qtalitri_ = qtalitri_ + this.lista_table_lotto_giacenza.get(t).getColumn_qta()*volume_nominale;
								}
								
								if(massa_volumica>0.0) {
									qtakg_ = massa_volumica*qtalitri_;
								}else {
									qtakg_ = qtalitri_;
								}
								
								table_lotto_giacenza.setItems(lista_table_lotto_giacenza);
								
								this.box_vasche_giacenza.setVisible(false);
								this.box_vasche_giacenza.setManaged(false);
								this.box_lotto_giacenza.setVisible(true);
								this.box_lotto_giacenza.setManaged(true);
								editText_qta_giacenza.setText(FXMLDocumentController.util.MyMathRound(qtakg_,3)+"");
								editText_qtalitri_giacenza.setText(FXMLDocumentController.util.MyMathRound(qtalitri_,3)+"");
							}else{
								FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
								return;
							}
						}
						flag_modifica = true;
					} catch (JSONException ex) {
						FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
			        	return;
			        }
				}
			}else{
				FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
			}
			
		}

		/**
		 * Fills the sugar-content combo from sian_t_tenore_zuccheri with a null first entry and
		 * selects that entry. salva reads a code only when a non-null item is selected.
		 */
		private void riempiComboBoxTenoreZuccheroGiacenza() {
			try {
				List<String> strSQL = new ArrayList<>();
				List<String> tipoSQL = new ArrayList<>();
				List<Boolean> lastID = new ArrayList<>();
				lastID.add(false);
				strSQL.add("SELECT * FROM sian_t_tenore_zuccheri");
				tipoSQL.add("select");
				String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
				String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
				if(!data_select.contains("#ERR:")){
					JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
					this.lista_cmbx_tenorezucchero_giacenza.clear();
					this.lista_cmbx_tenorezucchero_giacenza.add(null);
					for (int i = 0; i < arrayJson.length(); i++) {
					    try {
					        JSONObject rec = arrayJson.getJSONObject(i);
					        this.lista_cmbx_tenorezucchero_giacenza.add(new CodiceDescrizione(rec.getString("codice"),rec.getString("descrizione")));
					    } catch (JSONException ex) {
					    	FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
					    }
					}
					cmbx_tenorezucchero_giacenza.setItems(lista_cmbx_tenorezucchero_giacenza);
					this.cmbx_tenorezucchero_giacenza.getSelectionModel().selectFirst();
				}else{
					FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
				}
			} catch (JSONException ex) {
				FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
			}
		}
		
		ObservableList<CodiceDescrizione> lista_entecertificatore = FXCollections.observableArrayList();
		
		/**
		 * Loads the certifiers of the current company and sub-company behind a null entry that
		 * stands for no choice. A bad record stops the loading, and the entries read before it
		 * remain.
		 */
		private void riempiComboBoxEnteCertificatore() throws JSONException {
			this.lista_entecertificatore.clear();
			this.lista_entecertificatore.add(null);
			List<String> tipoSQL = new ArrayList<>();
			List<String> strSQL = new ArrayList<>();
			List<Boolean> lastID = new ArrayList<>();
			lastID.add(false);
			tipoSQL.add("select");
			strSQL.add("SELECT id,descrizione FROM ente_certificatore WHERE azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' ");
			
					
			String str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
			String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
			if(!data_select.contains("#ERR:")){
				JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
				for (int i = 0; i < arrayJson.length(); i++) {
				    try {
				        JSONObject rec = arrayJson.getJSONObject(i);
				        this.lista_entecertificatore.add(new CodiceDescrizione(rec.getInt("id")+"",rec.getString("descrizione")));
				    } catch (JSONException ex) {
				    	FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
				        return;
				    }
				}
			}else{
				FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
			}
		}
		
		/**
		 * Adds a quantity row for the current product. For litre products, and kg products with a
		 * positive massa, a vessel search opens. With GESTIONE_VASCHE on, that search is limited
		 * to vessels whose residuo is above zero and which either belong to a group or already
		 * hold this product with the same idoneità data. A vessel code already in the list is
		 * refused with a toast. For any other unit, a row with id 0 is added holding the product's
		 * stock in litres.
		 */
		@FXML private void btnAggiungiVascaGiacenza(ActionEvent event) throws IOException, JSONException, FileNotFoundException, URISyntaxException {
			String prodotto = editText_tipovino_giacenza1.getText().trim();
			
			String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
			String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
			
			String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
			
			double massa = 0.0;
			if(!sian.contains("#ERR")) {
				JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
				for(int i=0;i<ar.length();i++) {
					JSONObject obj = ar.getJSONObject(i);
					massa = obj.getDouble("sian_massa_volumica");
				}
			}
			
			String num_prot = editText_nprotidoneita_giacenza.getText().trim();
			
			CodiceDescrizione we = this.cmbx_entecertificatore.getSelectionModel().getSelectedItem();
			String ente_cert = "";
			if(we!=null) {
				ente_cert = we.getDescrizione();
			}
			
			String data_ido = "";
			LocalDate d = this.dtp_dataidoneita_giacenza.getValue();
			if(d!=null) {
				data_ido = d.toString();
			}
			
			if(um.toLowerCase().equals("l")) {
		    	FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVascaIdoneita.fxml"));
	            Stage stage = new Stage();
				stage.setMaximized(false);
				stage.setTitle("Vasca");
	            stage.setScene(new Scene((Pane) loader.load()));
	            SearchVascaIdoneitaController controller2 = (SearchVascaIdoneitaController) loader.getController();
	            if(GESTIONE_VASCHE==true) {
	            	controller2.setSearch(" WHERE giacenza=0 GROUP BY codice_vaso ", " WHERE (residuo>0 AND flg_gruppo='1') OR (residuo>0 AND cod_tipo_vino='"+prodotto.replace("'", "''")+"' AND data_ido='"+data_ido+"' AND ente_cert='"+ente_cert.replace("'", "''")+"' AND num_prot_ido='"+num_prot.replace("'", "''")+"') GROUP BY codice_vaso ");
	            }else {
	            	controller2.setSearch(" GROUP BY codice_vaso ","");
	            }
	            stage.initModality(Modality.APPLICATION_MODAL);
		        stage.setResizable(false);
		        stage.showAndWait();
		        String codice = controller2.getCodice();
		        String descr = controller2.getDescrizione();
		        Double capacita = controller2.getCapacita();
		        Double residuo = controller2.getResiduo();
		        controller2.getGiacenza();
		        int id = controller2.getID();
		        
		        // A closed dialog returns an empty code, and then no row is added. New rows start
		        // at 0 L and 0 kg, so salva refuses them until they are edited.
		        if(!codice.equals("")) {
		        	int s=0;
		        	for(int i=0;i<this.lista_vasca_giacenza.size();i++) {
		        		if(this.lista_vasca_giacenza.get(i).getColumn_codiceVasca().equals(codice)) {
		        			s++;
		        		}
		        	}
		        	if(s==0) {
		        		this.lista_vasca_giacenza.add(new ColumnTablePoolSimple(id,codice,descr,0.0,residuo,0.0,0.0, false, capacita));
				        table_vasca_giacenza.setItems(lista_vasca_giacenza);
		        	}else {
		        		FXMLDocumentController.toast.startToast("Vasca già inserita.","INFORMAZIONE","INFORMAZIONE");
		        	}
		        }
			}else if(um.toLowerCase().equals("kg") && massa>0.0) {
				FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVascaIdoneita.fxml"));
	            Stage stage = new Stage();
				stage.setMaximized(false);
				stage.setTitle("Vasca");
	            stage.setScene(new Scene((Pane) loader.load()));
	            SearchVascaIdoneitaController controller2 = (SearchVascaIdoneitaController) loader.getController();
	            if(GESTIONE_VASCHE==true) {
	            	controller2.setSearch(" WHERE giacenza=0 GROUP BY codice_vaso ", " WHERE (residuo>0 AND flg_gruppo='1') OR (residuo>0 AND cod_tipo_vino='"+prodotto.replace("'", "''")+"' AND data_ido='"+data_ido+"' AND ente_cert='"+ente_cert.replace("'", "''")+"' AND num_prot_ido='"+num_prot.replace("'", "''")+"') GROUP BY codice_vaso ");
	            }else {
	            	controller2.setSearch(" GROUP BY codice_vaso ","");
	            }
	            stage.initModality(Modality.APPLICATION_MODAL);
		        stage.setResizable(false);
		        stage.showAndWait();
		        String codice = controller2.getCodice();
		        String descr = controller2.getDescrizione();
		        Double capacita = controller2.getCapacita();
		        Double residuo = controller2.getResiduo();
		        controller2.getGiacenza();
		        int id = controller2.getID();
		        
		        if(!codice.equals("")) {
		        	int s=0;
		        	for(int i=0;i<this.lista_vasca_giacenza.size();i++) {
		        		if(this.lista_vasca_giacenza.get(i).getColumn_codiceVasca().equals(codice)) {
		        			s++;
		        		}
		        	}
		        	if(s==0) {
		        		this.lista_vasca_giacenza.add(new ColumnTablePoolSimple(id,codice,descr,0.0,residuo,0.0,0.0, false, capacita));
				        table_vasca_giacenza.setItems(lista_vasca_giacenza);
		        	}else {
		        		FXMLDocumentController.toast.startToast("Vasca già inserita.","INFORMAZIONE","INFORMAZIONE");
		        		return;
		        	}
		        }
			}else {
				// The last record's litres are used as giacenza. This branch never checks for
				// duplicates, so each click adds another row with id 0.
				JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto,"","");
				Double giacenza = 0.0;
		        for (int i = 0; i < arrayJson.length(); i++) {
		            try {
		                JSONObject rec = arrayJson.getJSONObject(i);
		                giacenza = rec.getDouble("litri");
		                
		            } catch (JSONException ex) {
		            	FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
		            }
		        }
		        this.lista_vasca_giacenza.add(new ColumnTablePoolSimple(0,"","",giacenza,0.0,0.0,0.0, false, Double.valueOf(0.0)));
		        table_vasca_giacenza.setItems(lista_vasca_giacenza);
			}
		}
		
		/**
		 * Removes the selected vessel row and rebuilds the totals from the kg of the remaining
		 * rows. The litres are kg / massa only when massa is between 0 and 99 exclusive. Example:
		 * 99 kg at massa 0.99 shows 100.0 L.
		 */
		@FXML private void btnEliminaVascaGiacenza(ActionEvent event) throws IOException, JSONException, FileNotFoundException, URISyntaxException {
			int idriga = table_vasca_giacenza.getSelectionModel().getSelectedIndex();
			if(idriga!=-1) {
				String prodotto = editText_tipovino_giacenza1.getText().trim();
				
				String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
				String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
				
				FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
				
				double massa = 0.0;
				if(!sian.contains("#ERR")) {
					JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
					for(int i=0;i<ar.length();i++) {
						JSONObject obj = ar.getJSONObject(i);
						massa = obj.getDouble("sian_massa_volumica");
					}
				}
				
				this.lista_vasca_giacenza.remove(idriga);
				this.table_vasca_giacenza.setItems(lista_vasca_giacenza);
				this.table_vasca_giacenza.refresh();
				
				double qta_va = 0.0;
				for(int i=0;i<this.lista_vasca_giacenza.size();i++) {
					qta_va = this.lista_vasca_giacenza.get(i).getColumn_qtaKg()+qta_va;
				}
				this.editText_qta_giacenza.setText(FXMLDocumentController.util.MyMathRound(qta_va,3)+"");
				double qtaL = 0.0;
				if(massa>0.0 && massa<99.0) {
					qtaL = qta_va/massa;
				}else {
					qtaL = qta_va;
				}
				this.editText_qtalitri_giacenza.setText(FXMLDocumentController.util.MyMathRound(qtaL,3)+"");
			}
		}
		
		/**
		 * Removes the selected lot and recomputes the totals as the sum of quantity × capacity
		 * label. Kilograms use massa only when it is between 0 and 99. Example: 120 units at 0.75
		 * give 90 L, and massa 0.99 gives 89.1 kg. A non-numeric capacity label makes parseDouble
		 * throw as soon as a lot remains.
		 */
		@FXML private void btnDeleteLottoGiacenza(ActionEvent event) throws IOException, JSONException {
			int idriga = this.table_lotto_giacenza.getSelectionModel().getSelectedIndex();
			if(idriga!=-1) {
				String prodotto = editText_tipovino_giacenza1.getText().trim();
				
				String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
				String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
				
				FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
				
				double massa = 0.0;
				if(!sian.contains("#ERR")) {
					JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
					for(int i=0;i<ar.length();i++) {
						try {
							JSONObject obj = ar.getJSONObject(i);
							massa = obj.getDouble("sian_massa_volumica");
						}catch(JSONException e) {}
					}
				}
				
				this.lista_table_lotto_giacenza.remove(idriga);
				this.table_lotto_giacenza.setItems(lista_table_lotto_giacenza);
				double qta_va = 0.0;
				String val= this.editText_capcitatipovino_giacenza.getText().toString().trim();
				for(int i=0;i<this.lista_table_lotto_giacenza.size();i++) {
					qta_va = this.lista_table_lotto_giacenza.get(i).getColumn_qta()*Double.parseDouble(val)+qta_va;
				}
				
				double qtaKg = 0.0;
				if(massa>0.0 && massa<99.0) {
					qtaKg = qta_va*massa;
				}else {
					qtaKg = qta_va;
				}
				this.editText_qta_giacenza.setText(FXMLDocumentController.util.MyMathRound(qtaKg,3)+"");
				this.editText_qtalitri_giacenza.setText(FXMLDocumentController.util.MyMathRound(qta_va,3)+"");
			}
		}
		
		@FXML private void btnCreaLottoGiacenza(ActionEvent event) throws IOException, JSONException {
			TextInputDialog dialog = new TextInputDialog("");
			dialog.getEditor().textProperty().addListener(new ChangeListener<String>() {
		        @Override
		        public void changed(ObservableValue<? extends String> ov, String oldValue, String newValue) {
		            // Any text beyond 16 characters is cut as it is typed, so a lot code never
		            // exceeds 16 characters.
		            if(dialog.getEditor().getText().length() > 16) {
		            	String s = dialog.getEditor().getText().substring(0, 16);
		            	dialog.getEditor().setText(s);
		            }
		        }
		    });
			dialog.setTitle("Lotto");
			Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
			stage.getIcons().add(new Image(this.getClass().getResource("/vin/images/lotto.png").toString()));
			dialog.setHeaderText("Crea Lotto");
			dialog.setContentText("Lotto:");
	
	 		Optional<String> result = dialog.showAndWait();
	 		// After the lot code is confirmed, an article search for the current product opens.
	 		// The row is added even if that search returns no article. The lot itself is created
	 		// only later, in salva.
	 		if (result.isPresent()){
	 			FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchArticoloMexalLotto.fxml"));
	            stage = new Stage();
				stage.setMaximized(false);
				stage.setTitle("Lotti");
	            stage.setScene(new Scene((Pane) loader.load()));
	            SearchArticoloMexalLottoController controller = (SearchArticoloMexalLottoController) loader.getController();
	            controller.setSearch(this.editText_tipovino_giacenza1.getText());
			    stage.initModality(Modality.APPLICATION_MODAL);
			    stage.setResizable(false);
			    stage.showAndWait();
			    String codice = controller.getCodice();
			    String descr = controller.getDesString();
			    controller.getCodice();
			   
			    this.lista_table_lotto_giacenza.add(new ColumnTableLottoGiacenza(codice,descr,result.get().toString().trim(), Double.valueOf(0.0)));
	            this.table_lotto_giacenza.setItems(lista_table_lotto_giacenza);
	            
	            String prodotto = editText_tipovino_giacenza1.getText().trim();
	            
	            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
				String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
				
				FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
				
				double massa = 0.0;
				if(!sian.contains("#ERR")) {
					JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
					for(int i=0;i<ar.length();i++) {
						try {
							JSONObject obj = ar.getJSONObject(i);
							massa = obj.getDouble("sian_massa_volumica");
						}catch(JSONException e) {}
					}
				}
	            
	            // The totals are recomputed over all lots with the same formula as
	            // btnDeleteLottoGiacenza. The new lot starts at quantity 0, so it adds nothing
	            // until it is edited.
	            double qta_va = 0.0;
	            String val= this.editText_capcitatipovino_giacenza.getText().toString().trim();
	            for(int i=0;i<this.lista_table_lotto_giacenza.size();i++) {
	            	qta_va = this.lista_table_lotto_giacenza.get(i).getColumn_qta()*Double.parseDouble(val)+qta_va;
				}
	            double qtaKg = 0.0;
				if(massa>0.0 && massa<99.0) {
					qtaKg = qta_va*massa;
				}else {
					qtaKg = qta_va;
				}
				this.editText_qta_giacenza.setText(FXMLDocumentController.util.MyMathRound(qtaKg,3)+"");
				this.editText_qtalitri_giacenza.setText(FXMLDocumentController.util.MyMathRound(qta_va,3)+"");
	        }
	
	 		result.ifPresent(name -> System.out.println("Your name: " + name));
		}
		
		/**
		 * Picks an existing lot for the current product and adds it with quantity 0. Nothing is
		 * added when the search returns an empty code.
		 */
		@FXML private void btnAggiungiLottoGiacenza(ActionEvent event) throws Exception {
	    	FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchLottoController.fxml"));
            Stage stage = new Stage();
			stage.setMaximized(false);
			stage.setTitle("Lotti");
            stage.setScene(new Scene((Pane) loader.load()));
            SearchLottoController controller = (SearchLottoController) loader.getController();
            controller.setCodiceTipoVino(this.editText_tipovino_giacenza1.getText());
            controller.setSearch();
            stage.initModality(Modality.APPLICATION_MODAL);
	        stage.setResizable(false);
	        stage.showAndWait();
	        String codice = controller.getCodice();
	        String descr = controller.getDescr();
	        String lotto = controller.getLotto();
	        if(!codice.equals("")) {
	        	int s=0;
	        
	        	String prodotto = editText_tipovino_giacenza1.getText().trim();
	        	
	        	String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
				String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
				
				FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
				
				double massa = 0.0;
				if(!sian.contains("#ERR")) {
					JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
					for(int i=0;i<ar.length();i++) {
						try {
							JSONObject obj = ar.getJSONObject(i);
							massa = obj.getDouble("sian_massa_volumica");
						}catch(JSONException e) {}
					}
				}
				this.lista_table_lotto_giacenza.add(new ColumnTableLottoGiacenza(codice, descr,  lotto, Double.valueOf(0.0)));
	            this.table_lotto_giacenza.setItems(lista_table_lotto_giacenza);
	            
	            // The totals are recomputed with the same formula as in the other lot handlers, so
	            // all three must be changed together.
	            double qta_va = 0.0;
	            String val= this.editText_capcitatipovino_giacenza.getText().trim();
	            for(int i=0;i<this.lista_table_lotto_giacenza.size();i++) {
	            	qta_va = this.lista_table_lotto_giacenza.get(i).getColumn_qta()*Double.parseDouble(val)+qta_va;
				}
	            
	            double qtaKg = 0.0;
				if(massa>0.0 && massa<99.0) {
					qtaKg = qta_va*massa;
				}else {
					qtaKg = qta_va;
				}
				
				this.editText_qta_giacenza.setText(FXMLDocumentController.util.MyMathRound(qtaKg,3)+"");
				this.editText_qtalitri_giacenza.setText(FXMLDocumentController.util.MyMathRound(qta_va,3)+"");
	        }
		}
	
}
