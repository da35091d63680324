package vin.controller;

import com.jfoenix.controls.JFXButton;
import java.util.HashMap;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import vin.Class.CodiceDescrizione;
import vin.Class.ColumnTableCodiceDescrizione;
import vin.Class.ColumnTableSearchComponenteMexal;
import vin.Class.ColumnTableTipoVinoAna;
import vin.Class.ColumnTableVarieta;
import vin.Class.Combobox_SIAN_Categoria;
import vin.Class.Combobox_SIAN_Sottozone;
import vin.Class.EditingCellDoubleVarieta;
import vin.Class.EditingCellQtaImbProdotto;
import vin.Class.Product;
import vin.Class.Validazioni;
import vin.Comunicator.Sk1SrvCommunicator;
import vin.Uility.JsonUtils;
import vin.Uility.Utility;

// Controller of the product master-data screen: form controls, table views with their columns,
// the observable lists that feed the combo boxes, and the working state of the editor.
public class AnagProdottiController implements Initializable {

    /**
     * Starts empty rather than null, so string calls on it are safe before it is first set.
     */
    String global_cod_mexal = "";
    /**
     * A raw Task with no result type, so its value comes back as Object and must be cast by
     * whoever reads it.
     */
    Task goExport;

    /**
     * Each controller instance creates its own communicator and JSON helper.
     */
    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    JsonUtils jsonUtil = new JsonUtils();

    /**
     * Static, so every controller instance uses the same toast helper.
     */
    static ToastFXMessages toast = new ToastFXMessages();

    Validazioni validaCampi = new Validazioni();

    EditingCellQtaImbProdotto editingCellQtaImbProdotto;

    /**
     * Has no initializer, so it is null until assigned.
     */
    Utility util;
    String data_select = "";

    /**
     * These three lists have no initializer and start as null; they must be created before any
     * element is added.
     */
    List<String> strSQL;
    List<String> tipoSQL;
    /**
     * Boxed Boolean elements, so an element taken from this list may be null and throws when
     * unboxed.
     */
    List<Boolean> lastID;

    String strJson = "";

    /**
     * Marks whether the form is editing an existing record; it is meant to be read together with
     * id_damodif.
     */
    boolean flag_modifica = false;
    /**
     * Zero while flag_modifica is false; it holds the id of the record being edited.
     */
    int id_damodif = 0;

    /**
     * The combo box lists below start as null, so reading them before they are filled throws
     * NullPointerException rather than giving an empty list.
     */
    ObservableList<Combobox_SIAN_Categoria> lista_sian_categoria = null;

    ObservableList<CodiceDescrizione> lista_stato_fisico = null;
    ObservableList<CodiceDescrizione> lista_origineuve = null;
    ObservableList<CodiceDescrizione> lista_codicedopigp = null;
    ObservableList<CodiceDescrizione> lista_classificazione = null;
    ObservableList<CodiceDescrizione> lista_atto_certificato = null;
    ObservableList<CodiceDescrizione> lista_colore = null;
    ObservableList<CodiceDescrizione> lista_biologico = null;
    ObservableList<CodiceDescrizione> lista_ebacchus = null;
    ObservableList<CodiceDescrizione> lista_provenienza = null;
    ObservableList<CodiceDescrizione> lista_paeseprov = null;
    ObservableList<CodiceDescrizione> lista_zona_viticola = null;
    ObservableList<CodiceDescrizione> lista_varieta = null;
    ObservableList<CodiceDescrizione> lista_menzioni = null;
    ObservableList<CodiceDescrizione> lista_tenorizuccherini = null;
    ObservableList<CodiceDescrizione> lista_vigneti = null;
    ObservableList<CodiceDescrizione> lista_pratiche_enologiche = null;
    ObservableList<CodiceDescrizione> lista_metodo_pratiche_enologiche = null;
    ObservableList<Combobox_SIAN_Sottozone> lista_sottozone = null;
    ObservableList<ColumnTableSearchComponenteMexal> lista_table_search_art_mexal = null;
    ObservableList<ColumnTableTipoVinoAna> lista_table_tipo_vino_ana = null;
    ObservableList<ColumnTableCodiceDescrizione> lista_table_menzioni = null;
    ObservableList<ColumnTableCodiceDescrizione> lista_table_praticheenologiche = null;
    /**
     * Static, so every instance of this controller shares one variety list, and code holding it by
     * class name sees the same list; reassigning it in one instance changes it for all.
     */
    public static ObservableList<ColumnTableVarieta> lista_table_varieta = null;
    /**
     * Static and created eagerly, unlike the per-instance lists that start as null, so it can be
     * read before any table has been loaded; it is shared across all controller instances.
     */
    public static ObservableList<ColumnTableVarieta> RigaSelezionataVarieta = FXCollections.observableArrayList();
    ObservableList<ColumnTableCodiceDescrizione> lista_table_paeseprovenienza = null;

    EditingCellDoubleVarieta editingCellVarieta;

    @FXML
    ComboBox cmbx_catprod_tipovino;
    @FXML
    ComboBox cmbx_codstatfis_tipovino;
    @FXML
    ComboBox cmbx_classificazione_tipovino;
    @FXML
    ComboBox cmbx_attocert_tipovino;
    @FXML
    ComboBox cmbx_colore_tipovino;
    @FXML
    ComboBox cmbx_biologico_tipovino;
    @FXML
    ComboBox cmbx_codebacchus_tipovino;
    @FXML
    ComboBox cmbx_provenienza_tipovino;
    @FXML
    ComboBox cmbx_codzonavit_tipovino;
    @FXML
    ComboBox cmbx_codsottozona_tipovino;
    @FXML
    TextField editText_varieta_tipovino;
    @FXML
    TextField editText_praticheeno_tipovino;
    @FXML
    TextField editText_paeseprov_tipovino;
    @FXML
    TextField editText_descr_tipovino;
    @FXML
    TextField editText_codice_tipovino;
    @FXML
    TextField editText_annata;
    @FXML
    ComboBox cmbx_origineuve_tipovino;
    @FXML
    TextField editText_percentvarieta_tipovino;
    @FXML
    ComboBox editText_codicevigna_tipovino;
    @FXML
    TextField editText_massavol_tipovino;
    @FXML
    TextField editText_annataperc_tipovino;
    @FXML
    TextField editText_volnom_tipovino;
    @FXML
    TableView<ColumnTableTipoVinoAna> table_tipo_vino_ana;
    @FXML
    TableColumn<ColumnTableTipoVinoAna, String> column_descrizione_ana;
    @FXML
    TableColumn<ColumnTableTipoVinoAna, String> column_codice_ana;
    @FXML
    TableColumn<ColumnTableTipoVinoAna, Integer> column_id_ana;
    @FXML
    TableColumn<ColumnTableTipoVinoAna, String> column_mexal;

    @FXML
    TableView<ColumnTableSearchComponenteMexal> table_ricerca_art_mexal;
    @FXML
    TableColumn<ColumnTableSearchComponenteMexal, String> column_descrizione_art_mexal;
    @FXML
    TableColumn<ColumnTableSearchComponenteMexal, String> column_codice_art_mexal;
    @FXML
    TableColumn<ColumnTableSearchComponenteMexal, String> column_iva_art_mexal;
    @FXML
    TableColumn<ColumnTableSearchComponenteMexal, String> column_um_art_mexal;
    @FXML
    TableColumn<ColumnTableSearchComponenteMexal, String> column_codalt_art_mexal;
    @FXML
    TableColumn<ColumnTableSearchComponenteMexal, String> column_qta_art_mexal;


    @FXML
    TableView<ColumnTableCodiceDescrizione> table_menzioni;
    @FXML
    TableColumn<ColumnTableCodiceDescrizione, String> column_codicemenzioni;
    @FXML
    TableColumn<ColumnTableCodiceDescrizione, String> column_descrmenzioni;

    @FXML
    TableView<ColumnTableCodiceDescrizione> table_praticheenologiche;
    @FXML
    TableColumn<ColumnTableCodiceDescrizione, String> column_codicepratiche;
    @FXML
    TableColumn<ColumnTableCodiceDescrizione, String> column_descrpratiche;

    @FXML
    TableView<ColumnTableVarieta> table_varieta;
    @FXML
    TableColumn<ColumnTableVarieta, String> column_codicevarieta;
    @FXML
    TableColumn<ColumnTableVarieta, String> column_descrvarieta;
    @FXML
    TableColumn<ColumnTableVarieta, Double> column_percentualevarieta;

    @FXML
    TableView<ColumnTableCodiceDescrizione> table_paeseprovenienza;
    @FXML
    TableColumn<ColumnTableCodiceDescrizione, String> column_codicepaeseprov;
    @FXML
    TableColumn<ColumnTableCodiceDescrizione, String> column_descrpaeseprov;
    @FXML
    TextField editText_codice_partita_gg_tipovino;
    @FXML
    TextField editText_percvinacce;
    @FXML
    TextField editText_percraspi;
    @FXML
    TextField editText_coddopigp;

    @FXML
    Button btn_salva_tipovino, btnSearchDopIgp;
    @FXML
    Button btn_elimina, btn_modifica, btn_resetta,btnRicerca,btn_duplica;
    @FXML
    Button btnImport,btnExport;
    @FXML
    Button btnAddArtM;
    @FXML
    Label label_distbase;
    @FXML
    Button btnDeleteArtM;
    @FXML
    Button btnAddMenzioni;
    @FXML
    Button btnAddPraticheEno;
    @FXML
    Button btnAddPaeseProv;
    @FXML
    Button btnAddVarieta;
    @FXML
    Button btnDeleteMenzioni;
    @FXML
    TitledPane titledPaneSian, titled_menzioni, titled_pratiche, titled_paesi, titled_varieta;
    @FXML
    Button btnDeletePraticheEno;
    @FXML
    Button btnDeletePaeseProv;
    @FXML
    Button btnDeleteVarieta;
    @FXML
    Button btnClearField;

    @FXML
    private StackPane stack_ana;
    @FXML
    private JFXButton btn_riprisitna;

    /**
     * A boxed Boolean rather than a primitive; it starts as false, but if it is later set to null,
     * a plain if on it throws NullPointerException.
     */
    Boolean flag_creatipovino = false;
    /**
     * Has no initializer, so it is null until assigned.
     */
    HashMap<String, Product> map;

    private Stage myPrimaryStage;

    // Dati del tipo vino da modificare
    String codiceTipoVino = "";
    String categoria = "";
    String descizioneTipoVino = "";
    String statoFisicoTipoVino = "";
    String volume_nomTipoVino = "";
    /**
     * Fixed at five slots, all null at first; an index of 5 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    String[] listaArtcioloMexal = new String[5];

    /**
     * Static and created eagerly like RigaSelezionataVarieta, so the chosen search rows are shared
     * by every instance of this controller and never start out null.
     */
    public static ObservableList<ColumnTableSearchComponenteMexal> RigaSelezionata = FXCollections.observableArrayList();
    // Tipi dialog usati
    Button btn_ok = null;
    Button btn_error = null;
    String strError = "";

    // Label delle finesre dialog
    Label txt_progress = null;
    Label label_text = null;
    Label label_title = null;

    String attocert = "";
}
