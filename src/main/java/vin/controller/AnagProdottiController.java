/*
 * Edits product master data in gen_tipo_vino_ana and its linked article rows in
 * gen_tipo_vino_ana_mx. initialize loads the lookup tables into combo boxes and reads
 * doc/Matrice.csv into map; the Product for the chosen category decides which fields are enabled
 * and saved. Each database call fills the parallel lists tipoSQL, strSQL and lastID, wraps them
 * with util.makeStringJsonDB, and sends "dbInteraction#@" plus the JSON through sk1Comm. A reply
 * containing "#ERR:" is an error; any other reply is a JSON array of rows. The loaders fill the
 * form and set flag_modifica and id_damodif, which btnSalvaTipoVino reads to choose the update
 * batch or the insert batch. Those lists and data_select are shared fields, so one request must
 * finish before the next one is built.
 */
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
import java.util.ArrayList;
import javafx.scene.control.Alert;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.regex.Pattern;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;
import vin.Uility.AutoCompleteComboBoxListener;
import java.awt.Desktop;
import java.io.File;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import vin.Class.SendFileToSk1;
import vin.Uility.ImportFileCSV;
import vin.Wbs;
import java.io.FileOutputStream;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import vin.Class.IdoneitaImbSfuso;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import javafx.scene.control.ButtonBar;
// Controller of the product master-data screen: form controls, table views with their columns,
// the observable lists that feed the combo boxes, and the working state of the editor.
public class AnagProdottiController implements Initializable {

    /**
     * Code of the first row in the linked-article table. btnSalvaTipoVino copies it here before
     * any validation can stop the save, and getCodMexal hands it to the calling window. It stays
     * an empty string if no article was ever linked during this controller's life.
     */
    String global_cod_mexal = "";
    /**
     * Export task started by btnExportCSV. The task body cancels itself through this field when a
     * query or the file write fails, so the field must be assigned before the task's thread
     * starts; btnExportCSV assigns it first.
     */
    Task goExport;

    /**
     * One communicator serves every request in this controller. Host and port are read from the
     * FXMLDocumentController globals on each call, so a change to those globals takes effect on
     * the next request.
     */
    Sk1SrvCommunicator sk1Comm = new Sk1SrvCommunicator();
    /**
     * Turns each server reply string into a JSONArray of row objects for every query here.
     */
    JsonUtils jsonUtil = new JsonUtils();

    /**
     * Static, so every instance of this controller shares one helper for short success and error
     * notices.
     */
    static ToastFXMessages toast = new ToastFXMessages();

    /**
     * Used only in btnSalvaTipoVino, to check the code, description and category fields.
     */
    Validazioni validaCampi = new Validazioni();

    /**
     * Points at the cell that the quantity column's cell factory built most recently; each new
     * cell overwrites it.
     */
    EditingCellQtaImbProdotto editingCellQtaImbProdotto;

    /**
     * Created at the start of initialize and null until then, so public methods that other windows
     * call must run after the FXML load has finished.
     */
    Utility util;
    /**
     * Raw text of the latest server reply. Nearly every request overwrites it, and each method
     * tests it for "#ERR:" right after sending, before the next request replaces it.
     */
    String data_select = "";

    /**
     * Parallel request lists. Entry i of strSQL is a statement, tipoSQL holds its kind (select,
     * insert, update or delete), and lastID holds a flag for it. Each request rebuilds the lists
     * from scratch, so stale entries from an earlier call never reach the server.
     */
    List<String> strSQL;
    List<String> tipoSQL;
    List<Boolean> lastID;

    /**
     * Last JSON payload built for the server.
     */
    String strJson = "";

    /**
     * True while a stored product is loaded for editing. btnSalvaTipoVino then updates row
     * id_damodif instead of inserting a new row, and the code field stays locked.
     */
    boolean flag_modifica = false;
    /**
     * Id of the gen_tipo_vino_ana row loaded last. It is the key of the UPDATE and of the delete
     * of linked-article rows. It is also passed to the article-code uniqueness check, so the
     * product's own links are not counted as taken.
     */
    int id_damodif = 0;

    /**
     * Category items. initialize puts an all-empty entry first, so selecting the first item means
     * that no category is chosen.
     */
    ObservableList<Combobox_SIAN_Categoria> lista_sian_categoria = null;

    /**
     * Lookup lists behind the combo boxes. Most start with an empty CodiceDescrizione, so
     * selectFirst clears the field; lista_origineuve and lista_vigneti start with null instead.
     */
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
    /**
     * Rows of the linked-article table. On save each row becomes one gen_tipo_vino_ana_mx insert,
     * and the first row's code becomes global_cod_mexal.
     */
    ObservableList<ColumnTableSearchComponenteMexal> lista_table_search_art_mexal = null;
    /**
     * Rows of the main product table, filled by refreshLista or by a search result in btnRicerca.
     */
    ObservableList<ColumnTableTipoVinoAna> lista_table_tipo_vino_ana = null;
    /**
     * Rows for the multi-valued fields. On save, the codes in each list are joined with | into one
     * column; the loaders split that column back into rows.
     */
    ObservableList<ColumnTableCodiceDescrizione> lista_table_menzioni = null;
    ObservableList<ColumnTableCodiceDescrizione> lista_table_praticheenologiche = null;
    /**
     * Static, so every instance shares it. The edit-commit handler set in initialize writes
     * percentages typed into the table back into these row objects, which the save then reads.
     */
    public static ObservableList<ColumnTableVarieta> lista_table_varieta = null;
    public static ObservableList<ColumnTableVarieta> RigaSelezionataVarieta = FXCollections.observableArrayList();
    ObservableList<ColumnTableCodiceDescrizione> lista_table_paeseprovenienza = null;

    /**
     * Latest cell built by the percentage column's cell factory.
     */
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
    /**
     * A combo box despite the name. It lists the gen_vigneti_ana rows of the current company
     * scope, with a null item first.
     */
    @FXML
    ComboBox editText_codicevigna_tipovino;
    @FXML
    TextField editText_massavol_tipovino;
    @FXML
    TextField editText_annataperc_tipovino;
    @FXML
    TextField editText_volnom_tipovino;
    /**
     * Main list of products. A double click loads the row for editing, and a selection change
     * decides whether btn_riprisitna is shown.
     */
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

    /**
     * Linked articles of the product being edited. Its quantity column uses an editable cell.
     */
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
    /**
     * setAnagFromProd makes these panes collapsible only when the category allows the matching
     * list; setAnagDefault closes and locks them.
     */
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

    /**
     * Container over which the restore confirmation dialog is drawn.
     */
    @FXML
    private StackPane stack_ana;
    /**
     * Restore button, visible only while the selected product row is marked as pre-deleted.
     */
    @FXML
    private JFXButton btn_riprisitna;

    /**
     * When true, a completed save closes this window. Set by setDownAfterSave and by both
     * setTipoVinoCrea methods.
     */
    Boolean flag_creatipovino = false;
    /**
     * Maps a category code to its Product rules. importMatrix builds it from doc/Matrice.csv, and
     * it is null when the file cannot be read.
     */
    HashMap<String, Product> map;

    /**
     * Stage handed in through setMyPrimaryStage.
     */
    private Stage myPrimaryStage;

    // Dati del tipo vino da modificare
    String codiceTipoVino = "";
    /**
     * These fields, together with codiceTipoVino above, hold the values of the last save that
     * passed validation. They are copied just before the update or insert batch, so the window
     * that opened this one can read them through the getters.
     */
    String categoria = "";
    String descizioneTipoVino = "";
    String statoFisicoTipoVino = "";
    String volume_nomTipoVino = "";
    /**
     * Five slots for the last article handled: code, description, VAT code, unit and alternative
     * code, in that order. clearCampi and each loader reset it to a fresh array.
     */
    String[] listaArtcioloMexal = new String[5];

    /**
     * Static list that the selection listener keeps at one element at most: the linked-article row
     * selected last.
     */
    public static ObservableList<ColumnTableSearchComponenteMexal> RigaSelezionata = FXCollections.observableArrayList();
    // Tipi dialog usati
    Button btn_ok = null;
    /**
     * Looked up in the progress window by btnExportCSV. The export task enables btn_ok on success
     * or btn_error on failure in its finally block.
     */
    Button btn_error = null;
    /**
     * Text that the error button shows. btnExportCSV clears it before each export, and the task
     * fills it on failure.
     */
    String strError = "";

    // Label delle finesre dialog
    Label txt_progress = null;
    /**
     * Labels of the progress window, looked up by id in btnExportCSV.
     */
    Label label_text = null;
    Label label_title = null;

    /**
     * Certificate-act code of the last validated save, read back through getAttocert.
     */
    String attocert = "";

    
    /**
     * Doubles each backslash and each single quote, so a value stays inside a quoted SQL literal:
     * a'b\c becomes a''b\\c. A null input returns null, and string concatenation then writes it as
     * the text null.
     */
    private static String sqlEscape(Object value) {
        if (value == null) {
            return null;
        }
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }
           
    
    /**
     * Loads the product whose code equals prodotto into the form for editing. Its multi-valued
     * lists and linked articles follow through separate queries. Unlike modificaTipoVino it
     * filters by code instead of the selected row's id, so another window can open a product by
     * code alone.
     */
    public void setProdottoModificaOperazione(String prodotto){
        String codice="";
        try {
            // clearCampi unlocks the code field, so it must run before the field is locked below
            // and before flag_modifica is set.
            clearCampi();

            flag_modifica=true;

            // The UPDATE built on save never sets codice, so the code is shown read-only while
            // editing.
            editText_codice_tipovino.setEditable(false);
            editText_codice_tipovino.setDisable(true);

            // A single select with one matching lastID flag.
            tipoSQL = new ArrayList<>();
            strSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            tipoSQL.add("select");
            // escape the product code before embedding it in the SQL literal
            String prodottoSql = prodotto == null ? null : prodotto.replace("\\", "\\\\").replace("'", "''");
            // The left joins add the descriptions for grape origin, DOP/IGP code and certificate
            // act, so those combo boxes can be matched with a code-and-description object. IFNULL
            // turns a DOP/IGP code that is not found in sian_t_dopigp into an empty string. The
            // code and every scope value are escaped before being quoted.
            strSQL.add("SELECT a.altre_raspi,a.altre_vinacce,a.id,a.sian_perc_varieta,a.codice,a.descrizione,a.sian_cat_prodotto,a.sian_cod_stato_fisico,a.sian_annata,a.sian_classificazione,a.sian_atto_certificato,IFNULL(c.codice,'') "
                    + "AS sian_codice_dop_igp,a.sian_percentuale_igp,a.sian_colore,a.sian_biologico,a.sian_cod_ebac,a.sian_origine_uve,a.sian_paese,"
                    + "a.sian_paese_provenienza,a.sian_cod_zona_viticola,a.sian_varieta,a.sian_altre_varieta,a.sian_cod_sottozona,a.sian_cod_vigna,"
                    + "a.sian_menzioni,a.sian_cod_tenore_zuccherino,a.sian_pratiche_eno,a.sian_metodo_pratica_eno,a.sian_massa_volumica,a.sian_annata_percentuale,"
                    + "a.sian_volume_nominale,a.sian_cod_partita_gg_inv,b.descrizione AS sian_descr_origine_uve,c.Descrizione AS sian_descr_codice_dop_igp,d.DESCRIZIONE AS sian_descr_atto_certificato "
                    + "FROM gen_tipo_vino_ana AS a LEFT JOIN sian_t_origineuve AS b ON a.sian_origine_uve=b.codice "
                    + "LEFT JOIN sian_t_dopigp AS c ON a.sian_codice_dop_igp=c.Codice "
                    + "LEFT JOIN sian_t_atto_certificato AS d ON a.sian_atto_certificato=d.CODICE "
                    + "WHERE a.codice='"+prodottoSql+"' "
                    + "AND azienda='"+sqlEscape(FXMLDocumentController.GLOBAL_AZIENDA)+"' "
                    + "AND sotto_az='"+sqlEscape(FXMLDocumentController.GLOBAL_SOTTOAZZ)+"' "
                    + "AND icqrf='"+sqlEscape(FXMLDocumentController.GLOBAL_ICQRF)+"' "
                    + "AND cod_committente='"+sqlEscape(FXMLDocumentController.GLOBAL_CODCOMM)+"'");

            String str = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID,null);

            // Sends the request and waits for the reply text on the calling thread, which for this
            // public method is the caller's thread.
            data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

            
            if (!data_select.contains("#ERR:")) {

                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);

                
                // Normally one row. If several rows share the code, the form fields end with the
                // last row's values, while the linked articles of every row are appended to the
                // table.
                for (int i = 0; i < arrayJson.length(); i++) {

                    // estrae l'i-esimo record
                    JSONObject rec = arrayJson.getJSONObject(i);
                    // Stored here so the save updates this row and the linked-article load at the
                    // end of this iteration uses it.
                    id_damodif = rec.getInt("id");

                    // An empty code selects the placeholder. Otherwise the raw code string is
                    // passed to select, which picks an item only if one equals that string.
                    if (rec.getString("sian_cat_prodotto").equals("")) {
                        cmbx_catprod_tipovino.getSelectionModel().selectFirst();

                    } else {

                        cmbx_catprod_tipovino.getSelectionModel().select(rec.getString("sian_cat_prodotto"));
                    }

                    
                    codice=rec.getString("codice");
                    
                    // Read with get().toString() so that both a numeric and a null column work. A
                    // JSON null prints as the text null and, like an empty value, becomes 0.
                    String altr_rasp=rec.get("altre_raspi").toString();
                    if(altr_rasp.equals("") || altr_rasp.equals("null")){
                        altr_rasp="0";
                    }
                    
                    String altr_vinacce=rec.get("altre_vinacce").toString();
                    if(altr_vinacce.equals("") || altr_vinacce.equals("null")){
                        altr_vinacce="0";
                    }
                    
                    editText_percraspi.setText(altr_rasp);
                    editText_percvinacce.setText(altr_vinacce);
                    
                    
                    editText_annata.setText(rec.getString("sian_annata"));
                    // getDouble plus an empty string gives text such as 12.5 or 0.0. A missing or
                    // non-numeric field throws JSONException, which ends the whole load in the
                    // outer catch.
                    editText_annataperc_tipovino.setText(rec.getDouble("sian_annata_percentuale") + "");
                    editText_codice_tipovino.setText(rec.getString("codice"));
                    editText_descr_tipovino.setText(rec.getString("descrizione"));
                    editText_massavol_tipovino.setText(rec.getDouble("sian_massa_volumica") + "");
                    String giorni=rec.getString("sian_cod_partita_gg_inv");
                    editText_codice_partita_gg_tipovino.setText(giorni);
                    editText_volnom_tipovino.setText(rec.getDouble("sian_volume_nominale") + "");

                    
                    String origine_uve=rec.getString("sian_origine_uve");
                    // replace turns the text null of a missing join into an empty string, so an
                    // origin code without a description falls back to the placeholder item.
                    String descr_origine_uve=rec.getString("sian_descr_origine_uve").replace("null", "");
                    
                    if(descr_origine_uve.equals("")){
                        cmbx_origineuve_tipovino.getSelectionModel().selectFirst();
                    
                    }else{
                        // Builds an item that carries both the stored code and the joined
                        // description, the way the lookup list items are built.
                        CodiceDescrizione er= new CodiceDescrizione(
                            origine_uve,
                            descr_origine_uve);
                        
                        cmbx_origineuve_tipovino.getSelectionModel().select(er);
                    
                    }
                    
                    // The code comes through the IFNULL join, so a code absent from sian_t_dopigp
                    // shows as an empty field.
                    String codop=rec.getString("sian_codice_dop_igp");
                    String cod_descrop=rec.getString("sian_descr_codice_dop_igp").replace("null", "");
                    //imposto anche campo text
                    editText_coddopigp.setText(codop);
                                        
                    
                    // Same pattern as for the category: an empty value selects the first item,
                    // which is null for the vineyard list; any other value is selected by its raw
                    // code string. The single-value combo boxes below follow the same rule.
                    if(rec.getString("sian_cod_vigna").equals("")){
                        editText_codicevigna_tipovino.getSelectionModel().selectFirst();                    
                    }else {
                        editText_codicevigna_tipovino.getSelectionModel().select(rec.getString("sian_cod_vigna"));
                    }
                    
                    
                    String atto_cert=rec.getString("sian_atto_certificato");
                    String descr_atto_cert=rec.getString("sian_descr_atto_certificato").replace("null", "");
                    
                    if(descr_atto_cert.equals("")){
                        cmbx_attocert_tipovino.getSelectionModel().selectFirst();
                    
                    }else{
                        CodiceDescrizione er= new CodiceDescrizione(
                            atto_cert,
                            descr_atto_cert);
                        
                        cmbx_attocert_tipovino.getSelectionModel().select(er);
                    
                    }
                    
                    
                    if(rec.getString("sian_biologico").equals("")){
                        cmbx_biologico_tipovino.getSelectionModel().selectFirst();
                    }else{
                        cmbx_biologico_tipovino.getSelectionModel().select(rec.getString("sian_biologico"));
                    }
                    
                 
                    if(rec.getString("sian_classificazione").equals("")){
                         cmbx_classificazione_tipovino.getSelectionModel().selectFirst();
                    }else{
                        cmbx_classificazione_tipovino.getSelectionModel().select(rec.getString("sian_classificazione"));
                    }
                    
                    
                    if(rec.getString("sian_cod_ebac").equals("")){
                         cmbx_codebacchus_tipovino.getSelectionModel().selectFirst();
                    }else{
                        cmbx_codebacchus_tipovino.getSelectionModel().select(rec.getString("sian_cod_ebac"));
                    }
                    
                  
                    if(rec.getString("sian_cod_sottozona").equals("")){
                        cmbx_codsottozona_tipovino.getSelectionModel().selectFirst();
                    }else{
                        cmbx_codsottozona_tipovino.getSelectionModel().select(rec.getString("sian_cod_sottozona"));
                    }
                    
                  
                    if(rec.getString("sian_cod_stato_fisico").equals("")){
                      cmbx_codstatfis_tipovino.getSelectionModel().selectFirst();  
                    }else{
                        cmbx_codstatfis_tipovino.getSelectionModel().select(rec.getString("sian_cod_stato_fisico"));
                    }
                    
                    
                    if(rec.getString("sian_cod_zona_viticola").equals("")){
                       cmbx_codzonavit_tipovino.getSelectionModel().selectFirst();   
                    }else{
                        cmbx_codzonavit_tipovino.getSelectionModel().select(rec.getString("sian_cod_zona_viticola"));
                    }
                    
                   
                    if(rec.getString("sian_colore").equals("")){
                       cmbx_colore_tipovino.getSelectionModel().selectFirst(); 
                    }else{
                        cmbx_colore_tipovino.getSelectionModel().select(rec.getString("sian_colore"));
                    }
                    
                    
                    //TABLE MENZIONI
                    if(rec.getString("sian_menzioni").equals("")){
                        lista_table_menzioni.clear();
                        table_menzioni.setItems(lista_table_menzioni);                    
                    }else {
                    
                        // sian_menzioni holds codes joined with |, and each code is looked up
                        // separately to get its description. For A|B the loop sends two queries
                        // and adds up to two rows.
                        lista_table_menzioni.clear();
                        String[] aarrayMenzioni;
                        
                        // A value without | becomes a one-element array rather than being split.
                        if(rec.getString("sian_menzioni").contains("|")){
                            aarrayMenzioni=rec.getString("sian_menzioni").split("\\|");
                        }else{
                            aarrayMenzioni = new String[1];
                            aarrayMenzioni[0]=rec.getString("sian_menzioni");
                        }
                        
                        
                        for(int p=0; p<aarrayMenzioni.length; p++){
                            
                            tipoSQL = new ArrayList<>();
                            strSQL = new ArrayList<>();
                            lastID = new ArrayList<>();
                            lastID.add(false);
                            // The lookup code is escaped with sqlEscape before being quoted.
                            strSQL.add("SELECT * FROM sian_t_menzione_tradizionale WHERE codice='"+sqlEscape(aarrayMenzioni[p])+"'");
                            tipoSQL.add("select");
                            

                            str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID,null);

                            data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);


                            // A failed lookup shows an alert and the loop moves on to the next
                            // code, so the table keeps the rows found so far.
                            if (!data_select.contains("#ERR:")) {

                                arrayJson = jsonUtil.strJsonToJSONArray(data_select);

                                for (int j = 0; j < arrayJson.length(); j++) {
                                    try {
                                        JSONObject recp = arrayJson.getJSONObject(j);
                                        // Rows take id 0; the save reads only getColumn_codice
                                        // from them.
                                        lista_table_menzioni.add(
                                                new ColumnTableCodiceDescrizione(
                                                    0,
                                                    recp.getString("codice"),
                                                    recp.getString("descrizione")
                                                )
                                        );

                                    } catch (JSONException ex) {

                                        util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());

                                    }

                                }

                            } else {
                                util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
                            }

                        }//FINE FOR X TABLE MENZIONI                        
                        
                        table_menzioni.setItems(lista_table_menzioni);
                        
                    }
                                        
                    
                    //TABLE PAESI
                    if(rec.getString("sian_paese_provenienza").equals("")){
                        // With no stored country codes, the country table shows whatever
                        // lista_table_paeseprovenienza holds, which clearCampi emptied at the
                        // start.
                        lista_paeseprov.clear();
                        table_paeseprovenienza.setItems(lista_table_paeseprovenienza);                    
                    }else {
                    
                        lista_paeseprov.clear();
                        
                        String[] aarrayPaeseProvenienza;
                        
                        if(rec.getString("sian_paese_provenienza").contains("|")){
                            aarrayPaeseProvenienza=rec.getString("sian_paese_provenienza").split("\\|");
                        }else{
                            aarrayPaeseProvenienza = new String[1];
                            aarrayPaeseProvenienza[0]=rec.getString("sian_paese_provenienza");
                        }
                        
                        
                        // One query per country code, matched on iso3166_1_numeric and shown with
                        // the name column.
                        for(int l=0; l<aarrayPaeseProvenienza.length; l++){
                            
                            tipoSQL = new ArrayList<>();
                            strSQL = new ArrayList<>();
                            lastID = new ArrayList<>();
                            lastID.add(false);
                            strSQL.add("SELECT * FROM sian_t_paesiiso WHERE iso3166_1_numeric='"+sqlEscape(aarrayPaeseProvenienza[l])+"'");
                            tipoSQL.add("select");
                            

                            str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID,null);

                            data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);


                            if (!data_select.contains("#ERR:")) {

                                arrayJson = jsonUtil.strJsonToJSONArray(data_select);

                                for (int j = 0; j < arrayJson.length(); j++) {
                                    try {
                                        JSONObject recd = arrayJson.getJSONObject(j);
                                        lista_table_paeseprovenienza.add(
                                                new ColumnTableCodiceDescrizione(
                                                    0,
                                                    recd.getString("iso3166_1_numeric"),
                                                    recd.getString("name")
                                                )
                                        );

                                    } catch (JSONException ex) {

                                        util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                                    }

                                }

                            } else {
                                util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
                            }

                        }//FINE FOR X TABLE PROVENIENZA                        
                        
                        table_paeseprovenienza.setItems(lista_table_paeseprovenienza);
                        
                    }
                    
                    
                    //TABLE PRATICHE ENOLOGICHE
                    if(rec.getString("sian_pratiche_eno").equals("")){
                        lista_table_praticheenologiche.clear();
                        table_praticheenologiche.setItems(lista_table_praticheenologiche);                    
                    }else {
                    
                        // Oenological practices follow the same split-and-look-up pattern, against
                        // sian_t_pratiche_enologiche.
                        lista_table_praticheenologiche.clear();
                        
                        String[] aarrayPraticheEno;
                        
                        if(rec.getString("sian_pratiche_eno").contains("|")){
                            aarrayPraticheEno=rec.getString("sian_pratiche_eno").split("\\|");
                        }else{
                            aarrayPraticheEno = new String[1];
                            aarrayPraticheEno[0]=rec.getString("sian_pratiche_eno");
                        }
                        
                        
                        for(int k=0; k<aarrayPraticheEno.length; k++){
                            
                            tipoSQL = new ArrayList<>();
                            strSQL = new ArrayList<>();
                            lastID = new ArrayList<>();
                            lastID.add(false);
                            strSQL.add("SELECT * FROM sian_t_pratiche_enologiche WHERE codice='"+sqlEscape(aarrayPraticheEno[k])+"'");
                            tipoSQL.add("select");
                            

                            str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID,null);

                            data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);


                            if (!data_select.contains("#ERR:")) {

                                arrayJson = jsonUtil.strJsonToJSONArray(data_select);

                                for (int j = 0; j < arrayJson.length(); j++) {
                                    try {
                                        JSONObject rece = arrayJson.getJSONObject(j);
                                        lista_table_praticheenologiche.add(
                                                new ColumnTableCodiceDescrizione(
                                                    0,
                                                    rece.getString("codice"),
                                                    rece.getString("descrizione")
                                                )
                                        );

                                    } catch (JSONException ex) {

                                        util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                                    }

                                }

                            } else {
                                util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
                            }

                        }
                        
                        
                        table_praticheenologiche.setItems(lista_table_praticheenologiche);
                        
                    }
                                        
                    
                    // sian_paese drives the single provenance combo box, which is separate from
                    // the multi-valued country table.
                    if(rec.getString("sian_paese").equals("")){
                        cmbx_provenienza_tipovino.getSelectionModel().selectFirst();
                    }else{
                        cmbx_provenienza_tipovino.getSelectionModel().select(rec.getString("sian_paese"));
                    }                    
                    
                    //TABLE VARIETA
                    if(rec.getString("sian_varieta").equals("")){
                        lista_table_varieta.clear();
                        table_varieta.setItems(lista_table_varieta);                    
                    }else {
                    
                        // sian_varieta and sian_perc_varieta are parallel |-joined lists matched
                        // by position. Codes X|Y with percentages 60,5|39.5 give X at 60.5 and Y
                        // at 39.5, because commas become dots before parsing.
                        lista_table_varieta.clear();
                        String[] aarrayPercVarieta;
                        
                        if(rec.getString("sian_perc_varieta").contains("|")){
                            aarrayPercVarieta=rec.getString("sian_perc_varieta").split("\\|");
                        }else{
                            aarrayPercVarieta = new String[1];
                            aarrayPercVarieta[0]=rec.getString("sian_perc_varieta");
                        }
                        
                        String[] aarrayVarieta;
                        
                        if(rec.getString("sian_varieta").contains("|")){
                            aarrayVarieta=rec.getString("sian_varieta").split("\\|");
                        }else{
                            aarrayVarieta = new String[1];
                            aarrayVarieta[0]=rec.getString("sian_varieta");
                        }
                        
                        // The loop runs over the codes, so the percentage list must have at least
                        // as many entries. A non-numeric percentage throws NumberFormatException,
                        // which leaves this method because only JSONException is caught here.
                        for(int d=0; d<aarrayVarieta.length; d++){
                            
                            tipoSQL = new ArrayList<>();
                            strSQL = new ArrayList<>();
                            lastID = new ArrayList<>();                           
                            lastID.add(false);
                            strSQL.add("SELECT * FROM sian_t_varieta WHERE codice='"+sqlEscape(aarrayVarieta[d])+"'");
                            tipoSQL.add("select");
                            

                            str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID,null);

                            data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);


                            if (!data_select.contains("#ERR:")) {

                                arrayJson = jsonUtil.strJsonToJSONArray(data_select);

                                for (int j = 0; j < arrayJson.length(); j++) {
                                    try {
                                        JSONObject recf = arrayJson.getJSONObject(j);                                        
                                        lista_table_varieta.add(
                                                new ColumnTableVarieta(                                                    
                                                    recf.getString("codice"),
                                                    recf.getString("descrizione"),
                                                    Double.parseDouble(aarrayPercVarieta[d].replace(",","."))
                                                )
                                        );

                                    } catch (JSONException ex) {

                                        util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                                    }

                                }

                            } else {
                                util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);
                            }

                        }//FINE FOR X TABLE Varieta
                                                                        
                        
                        table_varieta.setItems(lista_table_varieta);
                        
                    }
                                        
                    
                    // Loads the linked articles by id_damodif, which this iteration has just set
                    // from the row.
                    tipoSQL = new ArrayList<>();
                    strSQL = new ArrayList<>();
                    lastID = new ArrayList<>();
                    lastID.add(false);
                    tipoSQL.add("select");
                    strSQL.add("SELECT * "
                            + "FROM gen_tipo_vino_ana_mx "
                            + "WHERE id_tipo_vino_ana="+id_damodif+" "
                            + "AND azienda='"+sqlEscape(FXMLDocumentController.GLOBAL_AZIENDA)+"' "
                            + "AND sotto_az='"+sqlEscape(FXMLDocumentController.GLOBAL_SOTTOAZZ)+"' "
                            + "AND icqrf='"+sqlEscape(FXMLDocumentController.GLOBAL_ICQRF)+"' "
                            + "AND cod_committente='"+sqlEscape(FXMLDocumentController.GLOBAL_CODCOMM)+"'");

                    str = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID,null);

                    data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
                    
                    if (!data_select.contains("#ERR:")) {

                        JSONArray arrayJso = jsonUtil.strJsonToJSONArray(data_select);                    
                        
                        // After the loop this array holds the last linked article read.
                        listaArtcioloMexal = new String[5];

                        for (int j = 0; j < arrayJso.length(); j++) {

                            // estrae l'i-esimo record
                            JSONObject recd = arrayJso.getJSONObject(j);                        
                            
                            listaArtcioloMexal[0]=recd.getString("codice");                        
                            listaArtcioloMexal[1]=recd.getString("descrizione");                        
                            listaArtcioloMexal[2]=recd.getString("iva");
                            listaArtcioloMexal[3]=recd.getString("um");
                            listaArtcioloMexal[4]=recd.getString("cod_alternativo");
                            
                            
                            // Loaded rows get quantity 0, and rows added through
                            // btnAddArticoloMexal get 1.
                            lista_table_search_art_mexal.add(
                                new ColumnTableSearchComponenteMexal(
                                    recd.getString("descrizione"), 
                                        recd.getString("codice"), 
                                        recd.getString("iva"), 
                                        recd.getString("um"), 
                                        recd.getString("cod_alternativo"),
                                        "0"
                                )
                            );

                        }


                        table_ricerca_art_mexal.setItems(lista_table_search_art_mexal);


                    } else {
                        util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);

                    } 
                    
                    
                }

                //fine for
            } else {

                // An error from the main query shows the raw reply and leaves the form cleared.
                util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);

            }
        } catch (JSONException ex) {
            // A missing or mistyped JSON field stops the load where it occurred; fields already
            // filled keep their values and flag_modifica stays true.
            util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
        }
        
    }


    
    /*
     * Restores the selected pre-deleted product after confirmation, asking for a
     * password for each linked Mexal product.
     */
    @FXML void btnRipristinaPreCancella(ActionEvent event) throws JSONException {
        
        // Nothing happens without a selected row.
        ColumnTableTipoVinoAna er = table_tipo_vino_ana.getSelectionModel().getSelectedItem();
        if(er != null) {

            
            // The confirmation is a JFoenix dialog drawn over stack_ana, and only its SI button
            // acts.
            JFXDialogLayout dialogLayout = new JFXDialogLayout();
            dialogLayout.setHeading(new Text("Ripristina"));
            dialogLayout.setBody(new Text("Sicuro di riprisitnare il prodotto selezionato ("+er.getColumn_codice()+") ?"));
            
            JFXDialog dialog = new JFXDialog(stack_ana, dialogLayout, JFXDialog.DialogTransition.CENTER);
            dialog.setStyle("-fx-background-color: rgba(221,75,57,0.7);");
            JFXButton btn = new JFXButton("SI");
            // Runs on the FX thread when SI is pressed. It clears the pre-delete flag and then
            // walks through the product's linked articles.
            btn.setOnAction(new EventHandler<ActionEvent>() {
                public void handle(ActionEvent event) {
                    
                    
                    try {
                         
                        // One batch of two statements: the flag reset, then the select of the
                        // linked articles. The loop below reads the rows of that select from the
                        // reply.
                        strSQL = new ArrayList<>();
                        tipoSQL = new ArrayList<>();
                        lastID = new ArrayList<>();
                        
                        lastID.add(false);
                        tipoSQL.add("update");
                        // cancellato=0 brings the product back into the list built by
                        // refreshLista, which keeps only rows with cancellato=0.
                        strSQL.add("UPDATE gen_tipo_vino_ana SET cancellato=0 WHERE id="+er.getColumn_id());
                        
                        
                        tipoSQL.add("select");
                        strSQL.add("SELECT * FROM gen_tipo_vino_ana_mx WHERE id_tipo_vino_ana="+er.getColumn_id()+" AND azienda='"
                                +FXMLDocumentController.GLOBAL_AZIENDA+"' AND sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' AND "
                                + "icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' AND cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"'");
                        lastID.add(false);
                        
                        
                        String strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, (String[][]) null, (String[][]) null, lastID,null);                                                            
                        data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
                        // If the batch reply contains #ERR:, nothing is reported and the dialog
                        // just closes.
                        if(!data_select.contains("#ERR:")) { 
                            
                            JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);                                    
                            // Each linked article asks for its own typed confirmation. A wrong
                            // word or Cancel skips only that article and moves to the next.
                            for(int i=0; i<ar.length(); i++) {
                                JSONObject obj = ar.getJSONObject(i);
                                String codice_mx = obj.getString("codice");
                                
                                // Inside the loop this local dialog shadows the outer JFoenix
                                // dialog.
                                TextInputDialog dialog = new TextInputDialog("");
                                    dialog.setTitle("SICUREZZA");
                                    dialog.setHeaderText("Confermare pre-cancellazione del Prodotto Mexal "+codice_mx+" .\n"
                                                        + "Confermi la pre-cancellazione del Prodotto ?");
                                    dialog.setContentText("Password (PROCEDI):");
                                    Optional<String> result = dialog.showAndWait();
                                    
                                    if (result.isPresent() && result.get().trim().equals("PROCEDI")) {    

                                        // Sends the article command with the final flag N;
                                        // btnPreCancella sends the same command with S.
                                        data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, 
                                                "DeletePreAnaArticolo#@"+codice_mx+"#@"+FXMLDocumentController.GLOBAL_AZIENDA+"#@"+FXMLDocumentController.GLOBAL_SOTTOAZZ+
                                                "#@N");
                                        // A failed command returns at once: the remaining articles
                                        // are not processed, the list is not refreshed, and the
                                        // confirmation dialog stays open.
                                        if(data_select.contains("#ERR:")) {
                                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                                            return;
                                        }                                     
                                    }
                                    dialog.close();                
                            }
                            
                            // The list is reloaded only after every article has been handled; then
                            // the form is reset and edit mode is cleared.
                            refreshLista();        
                            toast.startToast("Operazione completata.", "SUCCESSO", "Prodotto");
                            clearCampi();
                            flag_modifica = false;
                        }
                        
                        // Outside the loop, dialog again refers to the JFoenix confirmation, which
                        // closes here whether or not the batch reply was an error.
                        dialog.close();
                        
                        
                    } catch (Exception ex) {
                        // Any exception in the handler is only logged, so the user sees no
                        // message.
                        Logger.getLogger(Admin_utentiController.class.getName()).log(Level.SEVERE, null, ex);
                    }

                }
            });
            
            // NO only closes the dialog.
            JFXButton btn2 = new JFXButton("NO");
            btn2.setOnAction(new EventHandler<ActionEvent>() {
                public void handle(ActionEvent event) {
                    dialog.close();
                }
            });
            
            btn.setPadding(new Insets(5));
            btn2.setPadding(new Insets(5));
            
            btn.setStyle("-fx-background-color: #DD4B39;"+
                        "-fx-text-fill: #FFFFFF;"+
                        "-fx-font-weight: bold;"+
                        "-fx-font-size: 14px;");        
            
            
            btn2.setStyle("-fx-background-color: #00BFFF;"+
                        "-fx-text-fill: #FFFFFF;"+
                        "-fx-font-weight: bold;"+
                        "-fx-font-size: 14px;");                    
            
            // SI and NO sit side by side, 5 pixels apart.
            HBox actionsBox = new HBox();
            actionsBox.getChildren().add(btn);
            actionsBox.getChildren().add(btn2);
            actionsBox.setSpacing(5);
            
            dialogLayout.setActions(actionsBox);
            
            // show returns at once; all the work happens in the button handlers.
            dialog.setDialogContainer(stack_ana);
            dialog.show();
        }
    }

 
 @Override
 public void initialize(URL url, ResourceBundle rb) 
 {
  // Everything below runs inside one try, so a JSON or I/O error in any block skips all later
  // setup, including the table columns, the listeners and the first list load.
  try {
   util = new Utility();
   
   
   // Every observable list is created before any lookup, because the blocks below and the later
   // handlers add to them without null checks.
   lista_sian_categoria = FXCollections.observableArrayList();
   lista_stato_fisico = FXCollections.observableArrayList();
   lista_classificazione = FXCollections.observableArrayList();
   lista_atto_certificato = FXCollections.observableArrayList();
   lista_colore = FXCollections.observableArrayList();
   lista_biologico = FXCollections.observableArrayList();
   lista_ebacchus = FXCollections.observableArrayList();
   lista_provenienza = FXCollections.observableArrayList();
   lista_paeseprov = FXCollections.observableArrayList();
   lista_zona_viticola = FXCollections.observableArrayList();
   lista_varieta = FXCollections.observableArrayList();  
   lista_menzioni = FXCollections.observableArrayList();
   lista_tenorizuccherini = FXCollections.observableArrayList();
   lista_pratiche_enologiche = FXCollections.observableArrayList();
   lista_metodo_pratiche_enologiche = FXCollections.observableArrayList();  
   lista_sottozone = FXCollections.observableArrayList(); 
   lista_table_search_art_mexal = FXCollections.observableArrayList();
   lista_table_tipo_vino_ana = FXCollections.observableArrayList();
   lista_vigneti = FXCollections.observableArrayList();  
   lista_table_menzioni = FXCollections.observableArrayList(); 
   lista_table_praticheenologiche = FXCollections.observableArrayList(); 
   lista_table_varieta = FXCollections.observableArrayList(); 
   lista_table_paeseprovenienza = FXCollections.observableArrayList();
   lista_origineuve = FXCollections.observableArrayList();
   lista_codicedopigp = FXCollections.observableArrayList();
   
   // Each lookup block has the same shape: a one-statement select, the error check, a placeholder
   // item, one item per row, and setItems on the combo box. A failed request shows the reply and
   // leaves that combo box without items.
   strSQL = new ArrayList();
   tipoSQL = new ArrayList();
   lastID = new ArrayList();
   lastID.add(false);
   strSQL.add("SELECT * FROM sian_t_categoria");
   tipoSQL.add("select");
   strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);      
   data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);    
   if (!data_select.contains("#ERR:")) {
    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
    // Category items carry code, description and unit of measure; the all-empty first item stands
    // for no category.
    lista_sian_categoria.add(new Combobox_SIAN_Categoria("", "", ""));
    for (int i = 0; i < arrayJson.length(); i++) {
     try {
      JSONObject rec = arrayJson.getJSONObject(i);
      lista_sian_categoria.add(new Combobox_SIAN_Categoria(rec.getString("codice"), rec.getString("descrizione"), rec.getString("unita_di_misura")));
     } catch (JSONException ex) {
      // A malformed row shows an alert and the loop continues with the next row.
      util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
     }
    }
    cmbx_catprod_tipovino.setItems(lista_sian_categoria);
   } else {
    util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", data_select);
   }
   
   strSQL = new ArrayList();
   tipoSQL = new ArrayList();
   lastID = new ArrayList();
   lastID.add(false);
   // The grape-origin list is filled from the ISO country table, keyed by the numeric code with
   // the name as description.
   strSQL.add("SELECT * FROM sian_t_paesiiso");
   tipoSQL.add("select");
   strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);      
   data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);    
   if (!data_select.contains("#ERR:")) {
    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
    lista_origineuve.clear();
    // A null first item, so selectFirst on this combo box leaves it with no value.
    lista_origineuve.add(null);
    for (int i = 0; i < arrayJson.length(); i++) {
     try {
      JSONObject rec = arrayJson.getJSONObject(i);
      lista_origineuve.add(new CodiceDescrizione(rec.getString("iso3166_1_numeric"), rec.getString("name")));
     } catch (JSONException ex) {
      util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
     }
    }
    
    cmbx_origineuve_tipovino.setItems(lista_origineuve);
   } else {
    util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", data_select);
   }    
   
   strSQL = new ArrayList();
   tipoSQL = new ArrayList();
   lastID = new ArrayList();
   lastID.add(false);
   strSQL.add("SELECT * FROM sian_t_stato_fisico");
   tipoSQL.add("select");
   strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);      
   data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);    
   if (!data_select.contains("#ERR:")) {
    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);    
    // Cleared before filling, so running the block again would not duplicate items.
    lista_stato_fisico.clear();
    lista_stato_fisico.add(new CodiceDescrizione("",""));
    for (int i = 0; i < arrayJson.length(); i++) {
     try {
      JSONObject rec = arrayJson.getJSONObject(i);
      lista_stato_fisico.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
     } catch (JSONException ex) {
      util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
     }
    }
    
    cmbx_codstatfis_tipovino.setItems(lista_stato_fisico);
   } else {
    util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", data_select);
   }   
   
   strSQL = new ArrayList();
   tipoSQL = new ArrayList();
   lastID = new ArrayList();
   lastID.add(false);
   strSQL.add("SELECT * FROM sian_t_classificazione");
   tipoSQL.add("select");
   strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);      
   data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);    
   if (!data_select.contains("#ERR:")) {
    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
    lista_classificazione.clear();
    lista_classificazione.add(new CodiceDescrizione("",""));
    for (int i = 0; i < arrayJson.length(); i++) {
     try {
      JSONObject rec = arrayJson.getJSONObject(i);
      lista_classificazione.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
     } catch (JSONException ex) {
      util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
     }
    }
    
    cmbx_classificazione_tipovino.setItems(lista_classificazione);
   } else {
    util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", data_select);
   }   
   
   strSQL = new ArrayList();
   tipoSQL = new ArrayList();
   lastID = new ArrayList();
   lastID.add(false);
   strSQL.add("SELECT * FROM sian_t_atto_certificato");
   tipoSQL.add("select");
   strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);      
   data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);    
   if (!data_select.contains("#ERR:")) {
    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);    
    lista_atto_certificato.clear();
    lista_atto_certificato.add(new CodiceDescrizione("",""));
    for (int i = 0; i < arrayJson.length(); i++) {
     try {
      JSONObject rec = arrayJson.getJSONObject(i);
      lista_atto_certificato.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
     } catch (JSONException ex) {
      util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
     }
    }
    
    cmbx_attocert_tipovino.setItems(lista_atto_certificato);
   } else {
    util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", data_select);
   }   
   
   strSQL = new ArrayList();
   tipoSQL = new ArrayList();
   lastID = new ArrayList();
   lastID.add(false);
   strSQL.add("SELECT * FROM sian_t_colore");
   tipoSQL.add("select");
   strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);      
   data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);    
   if (!data_select.contains("#ERR:")) {
    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
    lista_colore.clear();
    lista_colore.add(new CodiceDescrizione("",""));
    for (int i = 0; i < arrayJson.length(); i++) {
     try {
      JSONObject rec = arrayJson.getJSONObject(i);
      lista_colore.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
     } catch (JSONException ex) {
      util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
     }
    }
    cmbx_colore_tipovino.setItems(lista_colore);
   } else {
    util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", data_select);
   }   
   
   strSQL = new ArrayList();
   tipoSQL = new ArrayList();
   lastID = new ArrayList();
   lastID.add(false);
   strSQL.add("SELECT * FROM sian_t_biologico");
   tipoSQL.add("select");
   strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);      
   data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);    
   if (!data_select.contains("#ERR:")) {
    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
    lista_biologico.clear();
    lista_biologico.add(new CodiceDescrizione("",""));
    for (int i = 0; i < arrayJson.length(); i++) {
     try {
      JSONObject rec = arrayJson.getJSONObject(i);
      lista_biologico.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
     } catch (JSONException ex) {
      util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
     }
    }
    cmbx_biologico_tipovino.setItems(lista_biologico);
   } else {
    util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", data_select);
   }   
   
   strSQL = new ArrayList();
   tipoSQL = new ArrayList();
   lastID = new ArrayList();
   lastID.add(false);
   strSQL.add("SELECT * FROM sian_t_ebacchus");
   tipoSQL.add("select");
   strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);      
   data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);    
   if (!data_select.contains("#ERR:")) {
    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
    lista_ebacchus.clear();
    lista_ebacchus.add(new CodiceDescrizione("",""));
    for (int i = 0; i < arrayJson.length(); i++) {
     try {
      JSONObject rec = arrayJson.getJSONObject(i);
      // For this list the description comes from the paese column rather than from descrizione.
      lista_ebacchus.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("paese")));
     } catch (JSONException ex) {
      util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
     }
    }
    
    cmbx_codebacchus_tipovino.setItems(lista_ebacchus);
   } else {
    util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", data_select);
   }
   
   strSQL = new ArrayList();
   tipoSQL = new ArrayList();
   lastID = new ArrayList();
   lastID.add(false);
   strSQL.add("SELECT * FROM sian_t_provenienza");
   tipoSQL.add("select");
   strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);      
   data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);    
   if (!data_select.contains("#ERR:")) {
    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
    // This list is filled only here, from sian_t_provenienza, after its empty placeholder.
    lista_provenienza.add(new CodiceDescrizione("",""));
    for (int i = 0; i < arrayJson.length(); i++) {
     try {
      JSONObject rec = arrayJson.getJSONObject(i);
      lista_provenienza.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
     } catch (JSONException ex) {
      util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
     }
    }
    
    cmbx_provenienza_tipovino.setItems(lista_provenienza);
   } else {
    util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", data_select);
   }    

   strSQL = new ArrayList();
   tipoSQL = new ArrayList();
   lastID = new ArrayList();
   lastID.add(false);
   // Vineyards are limited to the company, sub-company, office and client scope held in the
   // FXMLDocumentController globals.
   strSQL.add("SELECT * FROM gen_vigneti_ana WHERE azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND cod_committente='" +  FXMLDocumentController.GLOBAL_CODCOMM + "'");
   tipoSQL.add("select");
   strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);      
   data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);    
   if (!data_select.contains("#ERR:")) {
    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
    lista_vigneti.clear();
    // A null first item, so clearCampi's selectFirst leaves the vineyard unset.
    lista_vigneti.add(null);
    for (int i = 0; i < arrayJson.length(); i++) {
     try {
      JSONObject rec = arrayJson.getJSONObject(i);
      lista_vigneti.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
     } catch (JSONException ex) {
      util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
     }
    }
    
    editText_codicevigna_tipovino.setItems(lista_vigneti);
   } else {
    util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", data_select);
   }    
   
   strSQL = new ArrayList();
   tipoSQL = new ArrayList();
   lastID = new ArrayList();
   lastID.add(false);
   strSQL.add("SELECT * FROM sian_t_zona_viticola");
   tipoSQL.add("select");
   strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);      
   data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);    
   if (!data_select.contains("#ERR:")) {
    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
    lista_zona_viticola.clear();
    lista_zona_viticola.add(new CodiceDescrizione("",""));
    for (int i = 0; i < arrayJson.length(); i++) {
     try {
      JSONObject rec = arrayJson.getJSONObject(i);
      lista_zona_viticola.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
     } catch (JSONException ex) {
      util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
     }
    }
    
    cmbx_codzonavit_tipovino.setItems(lista_zona_viticola);
   } else {
    util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", data_select);
   }    
   
   strSQL = new ArrayList();
   tipoSQL = new ArrayList();
   lastID = new ArrayList();
   lastID.add(false);
   strSQL.add("SELECT * FROM sian_t_sottozone");
   tipoSQL.add("select");
   strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);      
   data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);    
   if (!data_select.contains("#ERR:")) {
    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
    lista_sottozone.clear();
    // Sub-zone items carry four fields: code, description, wine description and sub-zone type.
    lista_sottozone.add(new Combobox_SIAN_Sottozone("","","",""));
    for (int i = 0; i < arrayJson.length(); i++) {
     try {
      JSONObject rec = arrayJson.getJSONObject(i);
      lista_sottozone.add(new Combobox_SIAN_Sottozone(rec.getString("codice"), rec.getString("descrizione"), rec.getString("descrizione_vino"), rec.getString("tipo_sottozona")));
     } catch (JSONException ex) {
      util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
     }
    }
    
    cmbx_codsottozona_tipovino.setItems(lista_sottozone);
   } else {
    util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", data_select);
   }     
   
   //combobox autocomplete
   new AutoCompleteComboBoxListener<>(cmbx_classificazione_tipovino);
   new AutoCompleteComboBoxListener<>(cmbx_biologico_tipovino);
   new AutoCompleteComboBoxListener<>(cmbx_catprod_tipovino);
   new AutoCompleteComboBoxListener<>(cmbx_codebacchus_tipovino);
   new AutoCompleteComboBoxListener<>(cmbx_codsottozona_tipovino);
   new AutoCompleteComboBoxListener<>(cmbx_codstatfis_tipovino);
   new AutoCompleteComboBoxListener<>(cmbx_codzonavit_tipovino);
   new AutoCompleteComboBoxListener<>(cmbx_colore_tipovino);
   new AutoCompleteComboBoxListener<>(cmbx_provenienza_tipovino);
   new AutoCompleteComboBoxListener<>(cmbx_attocert_tipovino);
   new AutoCompleteComboBoxListener<>(cmbx_origineuve_tipovino);
   
   
   // Starts with every category-dependent field disabled and the list panes closed; the category
   // listener below enables the fields a category allows.
   setAnagDefault();
   btn_riprisitna.setVisible(false);
   
   // util.getPathSO supplies the separator, so the matrix is read from doc/Matrice.csv under the
   // working directory.
   String br = util.getPathSO();
   String workingDir = System.getProperty("user.dir");
   String filename = workingDir + br + "doc" + br + "Matrice.csv";
   // map must exist before the category listener can fire. It is null when the file cannot be
   // read.
   map = importMatrix(filename);
   
   // Re-applies the field rules each time the category changes, including the changes caused by
   // the selectFirst calls in clearCampi and the loaders.
   cmbx_catprod_tipovino.valueProperty().addListener(new ChangeListener<Combobox_SIAN_Categoria>() {
    @Override
    public void changed(ObservableValue<? extends Combobox_SIAN_Categoria> observable, Combobox_SIAN_Categoria oldValue, Combobox_SIAN_Categoria newValue) {
     // The listener reads the selection model rather than newValue.
     Combobox_SIAN_Categoria cat_prod = (Combobox_SIAN_Categoria) cmbx_catprod_tipovino.getSelectionModel().getSelectedItem();
     if(cat_prod == null || cat_prod.equals(""))
     {
      //imposta i valori di default dell'anagrafica
      setAnagDefault();
     }
     else
     {
      // Only the text before the first space is the matrix key, so a code such as 12 ABC gives the
      // key 12.
      String[] arrayString = cat_prod.getCodice().split(Pattern.quote(" "));
      String codice = arrayString[0];
      arrayString = cat_prod.getUnita().split(Pattern.quote(" "));
      String unita = arrayString[0];
      
      // The Product for that key, or null when the key is not in the matrix, is handed to
      // setAnagFromProd.
      Product prodotto = map.get(codice);
      setAnagFromProd(prodotto);
     }
    }
   });   
   
   
   // PropertyValueFactory looks up a property or getter named after each string, so these names
   // must match the row class.
   column_descrizione_art_mexal.setCellValueFactory(new PropertyValueFactory("column_descrizione"));
   column_codice_art_mexal.setCellValueFactory(new PropertyValueFactory("column_codice"));
   column_iva_art_mexal.setCellValueFactory(new PropertyValueFactory("column_iva"));
   column_um_art_mexal.setCellValueFactory(new PropertyValueFactory("column_um"));
   column_codalt_art_mexal.setCellValueFactory(new PropertyValueFactory("column_codalt"));
   column_qta_art_mexal.setCellValueFactory(new PropertyValueFactory("column_qta"));
   //consente la modifica della colonna quantita per imballo
   Callback<TableColumn<ColumnTableSearchComponenteMexal, String>, TableCell<ColumnTableSearchComponenteMexal, String>> cellFactoryidoneitaC
           = new Callback<TableColumn<ColumnTableSearchComponenteMexal, String>, TableCell<ColumnTableSearchComponenteMexal, String>>() {
            @Override
            public TableCell call(TableColumn p) {
             // Every cell gets its own EditingCellQtaImbProdotto, built with a null argument.
             editingCellQtaImbProdotto = new EditingCellQtaImbProdotto(null);
             return editingCellQtaImbProdotto;
            }
           };
   column_qta_art_mexal.setCellFactory(cellFactoryidoneitaC);     
   // Mirrors the selected linked-article row into the static RigaSelezionata.
   table_ricerca_art_mexal.getSelectionModel().selectedItemProperty().addListener(
           new ChangeListener<ColumnTableSearchComponenteMexal>() {
    @Override
    public void changed(ObservableValue<? extends ColumnTableSearchComponenteMexal> observable, ColumnTableSearchComponenteMexal oldValue, ColumnTableSearchComponenteMexal newValue) {
     // When the selection is cleared, the previous row stays in RigaSelezionata.
     if (newValue == null)
     {
      return;
     }
     
     //ritorna un solo componente/prodotto
     if (RigaSelezionata.size() > 0)
     {
      // Removing the old entry first keeps the list at one element.
      RigaSelezionata.remove(0);
     }
     RigaSelezionata.add(newValue);
     
    }
   });
   
   column_descrizione_ana.setCellValueFactory(new PropertyValueFactory("column_descrizione"));
   column_codice_ana.setCellValueFactory(new PropertyValueFactory("column_codice"));
   column_id_ana.setCellValueFactory(new PropertyValueFactory("column_id"));
   column_mexal.setCellValueFactory(new PropertyValueFactory("column_mexal"));
   // Needs the column factories above, so it comes after them.
   refreshLista();
   
   
   table_tipo_vino_ana.setOnMousePressed(new EventHandler<MouseEvent>() {
           @Override
           public void handle(MouseEvent e) {
               // A press with a click count of 2 on the primary button opens the row in the form;
               // single clicks only select.
               if (e.isPrimaryButtonDown() && (e.getClickCount() == 2)) {
                   modificaTipoVino();
               }
           }
       });

   // Selection changes go to onTipoVinoSelectionChanged, which toggles the restore button.
   table_tipo_vino_ana.getSelectionModel().selectedItemProperty().addListener((ChangeListener<ColumnTableTipoVinoAna>) (ObservableValue<? extends ColumnTableTipoVinoAna> obs, ColumnTableTipoVinoAna oldSelection, ColumnTableTipoVinoAna newSelection) -> {
           // Quando l'utente seleziona un elemento in table_tipo_vino_ana...
        onTipoVinoSelectionChanged(obs, oldSelection, newSelection);
           });
   
   column_codicemenzioni.setCellValueFactory(new PropertyValueFactory("column_codice"));
   column_descrmenzioni.setCellValueFactory(new PropertyValueFactory("column_descrizione"));
   
   column_codicepratiche.setCellValueFactory(new PropertyValueFactory("column_codice"));
   column_descrpratiche.setCellValueFactory(new PropertyValueFactory("column_descrizione"));   
   
   column_codicepaeseprov.setCellValueFactory(new PropertyValueFactory("column_codice"));
   column_descrpaeseprov.setCellValueFactory(new PropertyValueFactory("column_descrizione")); 
   
   column_codicevarieta.setCellValueFactory(new PropertyValueFactory("column_codice"));
   column_descrvarieta.setCellValueFactory(new PropertyValueFactory("column_descrizione"));
   column_percentualevarieta.setCellValueFactory(new PropertyValueFactory("column_percentuale"));
   
   // Cells of the percentage column are EditingCellDoubleVarieta instances.
   Callback<TableColumn<ColumnTableVarieta, Double>, TableCell<ColumnTableVarieta, Double>> cellFactory
           = new Callback<TableColumn<ColumnTableVarieta, Double>, TableCell<ColumnTableVarieta, Double>>() {
       @Override
       public TableCell call(TableColumn p) {
        editingCellVarieta = new EditingCellDoubleVarieta();
        return editingCellVarieta;
       }
   };    
   
   
   column_percentualevarieta.setCellFactory(cellFactory);

   //salva nella riga la percentuale modificata
   column_percentualevarieta.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTableVarieta, Double>>() {
       @Override
       public void handle(TableColumn.CellEditEvent<ColumnTableVarieta, Double> event) {
           // Stores the edited value into the row object of the edited position. btnSalvaTipoVino
           // builds sian_perc_varieta from these row objects.
           event.getTableView().getItems().get(event.getTablePosition().getRow())
               .setColumn_percentuale(event.getNewValue());
       }
   });    
   
  } catch (JSONException | IOException ex) {
   // Setup errors are shown through FXMLDocumentController's utility object.
   FXMLDocumentController.util.alertWindow(javafx.scene.control.Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
  }
 }

    
  
    @FXML
    void clearField(ActionEvent event) throws JSONException, IOException {
        // Empties the DOP/IGP code, which the save then writes as an empty string whenever a
        // category with rules is chosen.
        editText_coddopigp.setText("");
    }

    @FXML
    void searchDopIgp(ActionEvent event) throws JSONException, IOException {

        // Opens the shared code-and-description search window on sian_t_dopigp and copies back the
        // chosen code.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchTableCodiceDescrizione.fxml"));
        Parent rootLayout = (Parent) loader.load();

        Scene scene = new Scene(rootLayout);

        Stage stage = new Stage();

        // The second element of the list from util.checkLayout names the theme. A name other than
        // the three handled below leaves the scene without a theme stylesheet.
        List<String> check = util.checkLayout();

        String layout = check.get(1);

        if (layout.equals("Layout Default") || check.equals("")) {
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
        } else if (layout.equals("Layout Chiaro")) {
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
        } else if (layout.equals("Layout Scuro")) {
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
        }

        stage.setTitle("Codici Dop/IGP");
        stage.setScene(scene);

        SearchTableCodiceDescrizioneController controller = loader.getController();
        // setTable chooses which lookup table the search window lists.
        controller.setTable("sian_t_dopigp");
        
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(true);
        // Blocks until the modal window closes, so the getters below read the final choice.
        stage.showAndWait();

        String codice = controller.getCodice();
        String descr = controller.getDescrizione();

        // Only a non-empty code replaces the current value.
        if (!codice.equals("")) {
            editText_coddopigp.setText(codice);
        }
    }
    
    @FXML
    private void btnMexalShort() throws IOException{
        // Opens the article search with no prefilled term.
        cercaArticoloMexal("");
    }
    
    public void cercaArticoloMexal(String prodotto) throws IOException{
        // Opens the article search with prodotto prefilled and, if a code comes back, makes that
        // article the only linked row.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchArticoloMexal.fxml"));
        Stage stage = new Stage();
        stage.setMaximized(false);
        stage.setTitle("Articoli");
        stage.setScene(new Scene((Pane) loader.load()));

        SearchArticoloMexalController controller = loader.getController();
        // modificacreaProdottodaMexal passes the global article code here, and btnMexalShort
        // passes an empty string.
        controller.setSearch(prodotto);
        stage.initModality(Modality.APPLICATION_MODAL);
        // Blocks until the search window closes; the getters below then read what the user chose.
        stage.showAndWait();
        stage.setResizable(false);

        String codice = controller.getCodice();
        String descr = controller.getDesString();
        String iva = controller.getIva();
        String um = controller.getUm();
        String cod_alt=controller.getCodAlt();
        
        listaArtcioloMexal=new String[5]; 
        stage.close();

        if(!codice.equals("")){
           
            // In create mode the article's code and description also become the product's. In edit
            // mode the locked product fields keep their values.
            if (!flag_modifica) {
                
                editText_codice_tipovino.setText(codice);
                editText_descr_tipovino.setText(descr);
                
            }
            
            listaArtcioloMexal[0] = codice;
            listaArtcioloMexal[1] = descr;
            listaArtcioloMexal[2] = iva;
            listaArtcioloMexal[3] = um;
            listaArtcioloMexal[4] = cod_alt;
            
            // Replaces any linked rows with this single article, at quantity 0.
            lista_table_search_art_mexal.clear();
            lista_table_search_art_mexal.add(new ColumnTableSearchComponenteMexal(descr,codice,iva,um,cod_alt,"0"));
            table_ricerca_art_mexal.setItems(lista_table_search_art_mexal);
               
        }  
    }
    
    @FXML
    private void btnImportCSV(){
        try {
            // getFile lets the user pick the file; null means nothing was chosen and nothing is
            // sent.
            ImportFileCSV csv=new ImportFileCSV();
            File file = csv.getFile();
            SendFileToSk1 sk1sendfile = new SendFileToSk1();
            
            if(file!=null){
                // the file transfer uses the port next to the main one
                boolean rel = sk1sendfile.sendFile("IMPORT_ANAG_PRODOTTI", file, FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT + 1);
                // Only a successful transfer resets the form and reloads the list from the server.
                if(rel){
                    clearCampi();
                    refreshLista();
                }
            }
        } catch (IOException | JSONException ex) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }
    
    @FXML
    private void btnManuale(ActionEvent event) {
        // Opening the PDF runs on its own thread so the UI stays responsive. Where Desktop is
        // unsupported nothing happens.
        new Thread(() -> {
        try{
            if (Desktop.isDesktopSupported()) {
                String br=util.getPathSO();
                String workingDir = System.getProperty("user.dir");
                // The manual is read from doc/manuale_anag.pdf under the working directory.
                String pathToSave =workingDir+br+"doc"+br+"manuale_anag.pdf";
                File myFile = new File(pathToSave);
                Desktop.getDesktop().open(myFile);
            }
        }catch(Exception ex){
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        } 
        }).start();
    }
    
    @FXML
    private void btnExportCSV(){
        try {
            
            // Clears the message of any earlier failed export.
            strError="";
            
            // A modal progress window loaded from ProgressBar.fxml. The ids looked up below
            // (btn_ok, btn_error, txt_progress, label_text, label_title and progressbar) must
            // exist in it, or the casts and calls fail.
            Stage primaryStage = new Stage();

            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/ProgressBar.fxml"));
            Parent rootLayout = (Parent) loader.load();

            Scene scene = new Scene(rootLayout);
            
            primaryStage.setTitle("EXPORT "+Wbs.labelAziendale);
            primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/registry.png")));
            primaryStage.setScene(scene);
            
            primaryStage.initModality(Modality.APPLICATION_MODAL);
            
            primaryStage.setResizable(false);
            
            // The task is created and stored before its handlers and thread are set up, because
            // the task body refers to goExport.
            goExport = goExport();
            
           
            btn_ok=(Button) scene.lookup("#btn_ok");
            btn_error=(Button) scene.lookup("#btn_error");
            txt_progress=(Label) scene.lookup("#txt_progress");
            
            label_text=(Label) scene.lookup("#label_text");
            label_title=(Label) scene.lookup("#label_title");

            
            label_text.setText("Export in corso....");
            label_title.setText("Export");
            
            
            // The error button shows strError in an alert and then closes the progress window.
            btn_error.setOnAction(new EventHandler<ActionEvent>() {
                 @Override
                 public void handle(ActionEvent event) {
                     
                     util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "",strError);
                     
                     Stage s = (Stage) btn_error.getScene().getWindow();
                     s.close();
                 }
             });
             
             btn_ok.setOnAction(new EventHandler<ActionEvent>() {
                 @Override
                 public void handle(ActionEvent event) {
                     
                     Stage s = (Stage) btn_ok.getScene().getWindow();
                     s.close();
                 }
             });
            
            // Both buttons stay disabled until the task's finally block enables one of them, so
            // the window cannot be dismissed mid-export through them.
            btn_ok.setDisable(true);
            btn_error.setDisable(true);
           
            ProgressBar progressBar = (ProgressBar) scene.lookup("#progressbar");
            progressBar.progressProperty().unbind();
            // The bar follows the task's progress; unbinding first removes any earlier binding.
            progressBar.progressProperty().bind(goExport.progressProperty());
            goExport.messageProperty().addListener(new ChangeListener<String>() {
                 @Override
                 public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {

                 }
            });

            // The export runs on a plain background thread, so the window below can show progress
            // while rows are written.
            new Thread(goExport).start();
            
            // initStyle must be called before the stage is shown, so it comes before showAndWait
            // even though the thread is already running.
            primaryStage.initStyle(StageStyle.UNDECORATED);

            primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {

                @Override
                public void handle(WindowEvent we) {
                    System.out.println("Stage is closing");
                }
            });

            // Blocks the caller until one of the two buttons closes the window.
            primaryStage.showAndWait();
            primaryStage.close();      
            
        }catch(IOException ex){
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }


    public Task goExport() {
        // Returns a new task that queries all products of the current scope and writes them to
        // temp/export_anagrafica_prodotti.xls, in three sheets, reporting progress as it goes.
        return new Task() {
            @Override
            protected Object call() throws Exception {
                // Declared outside the try so the finally block can close the stream and read bol.
                FileOutputStream fileOut = null;
                Workbook workbook = null;
                Row row = null;
                Cell cell = null;
                CellStyle style = null;
                DataFormat format = null;
                // Success flag: set to false by a failed first query or by any exception, and read
                // in finally to choose which button to enable.
                boolean bol = true;
                double nowarray = 0;
                try {
                    String br = util.getPathSO();
                    String workingDir = System.getProperty("user.dir");
                    // The file name is fixed, so each export overwrites the previous file.
                    String pathToSave = workingDir + br + "temp" + br + "export_anagrafica_prodotti.xls";
                    int ander = 0;
                    // Opening the stream fails if the temp folder is missing; the catch then
                    // records the error and the error button is enabled.
                    fileOut = new FileOutputStream(pathToSave);// file to export data

                    // Create Excel Workbook and Sheet Objects. 
                    workbook = new HSSFWorkbook();
                    // First sheet: 27 header cells, then one row per query result with the same 27
                    // values in the same order.
                    Sheet worksheetWBS = workbook.createSheet("WBS-Prodotti");
                    row = worksheetWBS.createRow(0);
                    cell = row.createCell(ander);
                    // header style: white font on light blue background
                    style = workbook.createCellStyle();
                    Font font = workbook.createFont();
                    font.setColor(HSSFColor.WHITE.index);
                    style.setFont(font);
                    // White font on a light-blue fill; fill pattern 1 is POI's solid foreground
                    // pattern, so the colour shows.
                    style.setFillForegroundColor(new HSSFColor.LIGHT_BLUE().getIndex());
                    style.setFillPattern((short) 1);
                    cell.setCellValue("CODICE");
                    cell.setCellStyle(style);
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("DESCRIZIONE");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.CATEGORIA");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.STATO FISICO");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("ANNATA");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.CLASSIFICAZIONE");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.ATTO/CERTIFICATO");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.DOP/IGP");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.COLORE");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.BIOLOGICO");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.EBAC");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.ORIGINE UVE");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.PAESE");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.PAESE POVENIENZA");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.ZONA VITICOLA");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.VARIETA");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("%VARIETA");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("ALTRE VARIETA");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.SOTTOZONA");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.VIGNA");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COd.MENZIONI");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("PRATICHE ENOLOGICHE");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("METODO PRATICHE ENOLOGICHE");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("MASSA VOLUMICA");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("%ANNATA");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("VOLUME NOMINALE");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.PARTITA GG INV.");
                    ander++;

                    // Second sheet: six header cells for the linked articles, filled by the second
                    // query.
                    Sheet worksheetMexal = workbook.createSheet("WBS-Prodotti Mexal");
                    row = worksheetMexal.createRow(0);
                    ander = 0;
                    cell = row.createCell(ander);
                    // header style: white font on light blue background
                    style = workbook.createCellStyle();
                    font = workbook.createFont();
                    font.setColor(HSSFColor.WHITE.index);
                    style.setFont(font);
                    style.setFillForegroundColor(new HSSFColor.LIGHT_BLUE().getIndex());
                    style.setFillPattern((short) 1);
                    cell.setCellValue("CODICE WBS");
                    cell.setCellStyle(style);
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("CODICE MEXAL");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("DESCRIZIONE");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("UM");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("IVA");
                    ander++;
                    cell = row.createCell(ander);
                    cell.setCellStyle(style);
                    cell.setCellValue("COD.ALTERNATIVO");
                    ander++;

                    // The third sheet is created but gets no rows in this task.
                    Sheet worksheetDBP = workbook.createSheet("WBS-Prodotti DBP");
                    format = workbook.createDataFormat();

                    tipoSQL = new ArrayList<>();
                    strSQL = new ArrayList<>();
                    lastID = new ArrayList<>();
                    lastID.add(false);
                    tipoSQL.add("select");
                    // The left join gives one result row per linked article, plus one row with
                    // empty article fields for a product without links. A product with two
                    // articles therefore fills two identical rows on the first sheet.
                    strSQL.add("SELECT a.id,a.codice,a.descrizione,a.sian_cat_prodotto,a.sian_cod_stato_fisico,a.sian_annata,a.sian_titolo_alcol_tot,a.sian_titolo_alcol_pot,a.sian_titolo_alcol_eff,"
                            + "a.sian_classificazione, a.sian_atto_certificato,a.sian_codice_dop_igp,a.sian_percentuale_igp,a.sian_colore,a.sian_biologico,a.sian_cod_ebac,a.sian_origine_uve,a.sian_paese,"
                            + "a.sian_paese_provenienza,a.sian_cod_zona_viticola, a.sian_varieta,a.sian_perc_varieta,a.sian_altre_varieta,a.sian_cod_sottozona,a.sian_cod_vigna,sian_menzioni,a.sian_cod_tenore_zuccherino,"
                            + "a.sian_pratiche_eno,a.sian_metodo_pratica_eno,a.sian_massa_volumica, a.sian_annata_percentuale,a.sian_volume_nominale,a.sian_cod_partita_gg_inv,a.altre_raspi,a.altre_vinacce,a.altre_cali_uva,a.altre_cali_mosto,"
                            + " b.codice AS codice_mx,b.descrizione AS descrizione_mx,b.iva AS iva_mx,b.um AS um_mx,b.cod_alternativo AS cod_alternativo_mx FROM gen_tipo_vino_ana AS a LEFT JOIN gen_tipo_vino_ana_mx AS b ON a.id=b.id_tipo_vino_ana  WHERE a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                            + "AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' ");
                    String str = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
                    data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
                    // A failed first query records the error, cancels the task and marks the
                    // failure. The code still goes on to the second query and still writes the
                    // file.
                    if (!data_select.contains("#ERR:")) {
                        int sizeArray;
                        HashMap<String, String> mapRsDati = new HashMap<>();
                        JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                        sizeArray = arrayJson.length();
                        int o = 1;

                        for (int i = 0; i < arrayJson.length(); i++) {
                            // Row 0 holds the headers, so data rows start at 1.
                            row = worksheetWBS.createRow(o);
                            o++;
                            JSONObject rec = arrayJson.getJSONObject(i);
                            // Every value starts as an empty string and is then replaced from the
                            // record.
                            String codice = "", descrizione = "", sian_cat_prodotto = "", sian_cod_stato_fisico = "", sian_annata = "", sian_classificazione = "", sian_atto_certificato = "",
                                    sian_codice_dop_igp = "", sian_colore = "", sian_biologico = "", sian_cod_ebac = "", sian_origine_uve = "", sian_paese = "", sian_paese_provenienza = "",
                                    sian_cod_zona_viticola = "", sian_varieta = "", sian_perc_varieta = "", sian_altre_varieta = "", sian_cod_sottozona = "", sian_cod_vigna = "", sian_menzioni = "",
                                    sian_pratiche_eno = "", sian_metodo_pratica_eno = "", sian_massa_volumica = "", sian_annata_percentuale = "", sian_volume_nominale = "", sian_partitagg = "";

                            codice = rec.getString("codice");
                            descrizione = rec.getString("descrizione");
                            sian_cat_prodotto = rec.getString("sian_cat_prodotto");
                            sian_cod_stato_fisico = rec.getString("sian_cod_stato_fisico");
                            sian_annata = rec.getString("sian_annata");
                            sian_classificazione = rec.getString("sian_classificazione");
                            sian_atto_certificato = rec.getString("sian_atto_certificato");
                            sian_codice_dop_igp = rec.getString("sian_codice_dop_igp");
                            sian_colore = rec.getString("sian_colore");
                            sian_biologico = rec.getString("sian_biologico");
                            sian_cod_ebac = rec.getString("sian_cod_ebac");
                            sian_origine_uve = rec.getString("sian_origine_uve");
                            sian_paese = rec.getString("sian_paese");
                            sian_paese_provenienza = rec.getString("sian_paese_provenienza");
                            sian_cod_zona_viticola = rec.getString("sian_cod_zona_viticola");
                            sian_varieta = rec.getString("sian_varieta");
                            sian_perc_varieta = rec.getString("sian_perc_varieta");
                            sian_altre_varieta = rec.getString("sian_altre_varieta");
                            sian_cod_sottozona = rec.getString("sian_cod_sottozona");
                            sian_cod_vigna = rec.getString("sian_cod_vigna");
                            sian_menzioni = rec.getString("sian_menzioni");
                            sian_pratiche_eno = rec.getString("sian_pratiche_eno");
                            sian_metodo_pratica_eno = rec.getString("sian_metodo_pratica_eno");
                            // Numeric columns become text such as 0.0 through String.valueOf, and
                            // every cell is written as a string.
                            sian_massa_volumica = String.valueOf(rec.getDouble("sian_massa_volumica"));
                            sian_annata_percentuale = String.valueOf(rec.getDouble("sian_annata_percentuale"));
                            sian_volume_nominale = String.valueOf(rec.getDouble("sian_volume_nominale"));
                            sian_partitagg = rec.getString("sian_cod_partita_gg_inv");

                            // A JSON null reads back as the text null; these checks turn it into
                            // an empty cell.
                            if (codice.equals("null")) {
                                codice = "";
                            }
                            if (descrizione.equals("null")) {
                                descrizione = "";
                            }
                            if (sian_cat_prodotto.equals("null")) {
                                sian_cat_prodotto = "";
                            }
                            if (sian_cod_stato_fisico.equals("null")) {
                                sian_cod_stato_fisico = "";
                            }
                            if (sian_annata.equals("null")) {
                                sian_annata = "";
                            }

                            
                            if (sian_classificazione.equals("null")) {
                                sian_classificazione = "";
                            }
                            
                            if (sian_atto_certificato.equals("null")) {
                                sian_atto_certificato = "";
                            }
                            if (sian_codice_dop_igp.equals("null")) {
                                sian_codice_dop_igp = "";
                            }
                            if (sian_colore.equals("null")) {
                                sian_colore = "";
                            }
                            if (sian_biologico.equals("null")) {
                                sian_biologico = "";
                            }
                            if (sian_cod_ebac.equals("null")) {
                                sian_cod_ebac = "";
                            }
                            if (sian_origine_uve.equals("null")) {
                                sian_origine_uve = "";
                            }
                            if (sian_paese.equals("null")) {
                                sian_paese = "";
                            }
                            if (sian_paese_provenienza.equals("null")) {
                                sian_paese_provenienza = "";
                            }
                            if (sian_cod_zona_viticola.equals("null")) {
                                sian_cod_zona_viticola = "";
                            }
                            if (sian_varieta.equals("null")) {
                                sian_varieta = "";
                            }
                            
                            if (sian_perc_varieta.equals("null")) {
                                sian_perc_varieta = "";
                            }
                            
                            if (sian_altre_varieta.equals("null")) {
                                sian_altre_varieta = "";
                            }
                            if (sian_cod_sottozona.equals("null")) {
                                sian_cod_sottozona = "";
                            }
                            if (sian_cod_vigna.equals("null")) {
                                sian_cod_vigna = "";
                            }
                            if (sian_menzioni.equals("null")) {
                                sian_menzioni = "";
                            }
                            if (sian_pratiche_eno.equals("null")) {
                                sian_pratiche_eno = "";
                            }
                            
                            if (sian_metodo_pratica_eno.equals("null")) {
                                sian_metodo_pratica_eno = "";
                            }
                            if (sian_massa_volumica.equals("null")) {
                                sian_massa_volumica = "";
                            }
                            if (sian_annata_percentuale.equals("null")) {
                                sian_annata_percentuale = "";
                            }
                            if (sian_volume_nominale.equals("null")) {
                                sian_volume_nominale = "";
                            }
                            if (sian_partitagg.equals("null")) {
                                sian_partitagg = "";
                            }
                            
                            int iddiv = rec.getInt("id");

                            
                            int plus = 0;
                            cell = row.createCell(plus);
                            cell.setCellValue(codice);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(descrizione);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_cat_prodotto);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_cod_stato_fisico);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_annata);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_classificazione);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_atto_certificato);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_codice_dop_igp);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_colore);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_biologico);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_cod_ebac);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_origine_uve);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_paese);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_paese_provenienza);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_cod_zona_viticola);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_varieta);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_perc_varieta);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_altre_varieta);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_cod_sottozona);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_cod_vigna);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_menzioni);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_pratiche_eno);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_metodo_pratica_eno);

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_massa_volumica);
                            
                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_annata_percentuale);
                            style = workbook.createCellStyle();
                            style.setDataFormat(format.getFormat("0.0"));

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_volume_nominale);
                            style = workbook.createCellStyle();
                            style.setDataFormat(format.getFormat("0.0"));

                            plus++;
                            cell = row.createCell(plus);
                            cell.setCellValue(sian_partitagg);
                            style = workbook.createCellStyle();
                            style.setDataFormat(format.getFormat("0.0"));

                            plus++;
                            //progress
                            final int progress = (int) Math.round((i / (double) sizeArray) * 100);
                            updateMessage(String.valueOf(progress) + "%");
                            updateProgress(progress, sizeArray);
                            // On the last row, progress is set to its full value.
                            if (i == (sizeArray - 1)) {
                                updateProgress(sizeArray, sizeArray);
                            }

                        }

                    } else {
                        strError = data_select;
                        bol = false;
                        System.out.println(data_select);
                        goExport.cancel();
                    }

                    // Between the two sheets the message reads 100% and the bar is reset to zero
                    // before the second query runs.
                    updateMessage("100%");
                    updateProgress(0, 100);

                    tipoSQL = new ArrayList<>();
                    strSQL = new ArrayList<>();
                    lastID = new ArrayList<>();
                    lastID.add(false);
                    tipoSQL.add("select");
                    // Only rows with a non-empty article code, grouped on the article id, so each
                    // linked article appears once.
                    strSQL.add("SELECT a.id,a.codice,b.codice AS codice_mx,b.descrizione AS descrizione_mx,b.iva AS iva_mx,b.um AS um_mx,b.cod_alternativo AS cod_alternativo_mx FROM gen_tipo_vino_ana AS a "
                            + "LEFT JOIN gen_tipo_vino_ana_mx AS b ON a.id=b.id_tipo_vino_ana  WHERE a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' "
                            + "AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                            + "AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' "
                            + "AND b.codice<>'' "
                            + "GROUP BY b.id ");
                    str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                    String data_select4 = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

                    if (!data_select4.contains("#ERR:")) {
                        JSONArray arrayJsonp = jsonUtil.strJsonToJSONArray(data_select4);
                        int sizeArray = arrayJsonp.length();

                        int o = 1;

                        for (int j = 0; j < sizeArray; j++) {
                            // A row is created for every result before the code test, so a skipped
                            // result leaves a blank row.
                            row = worksheetMexal.createRow(o);
                            o++;

                            String codice_mx = "", descrizione_mx = "", iva_mx = "", um_mx = "", cod_alternativo_mx = "", codice_p = "";

                            JSONObject rec4 = arrayJsonp.getJSONObject(j);

                            codice_p = rec4.getString("codice");
                            codice_mx = rec4.getString("codice_mx");
                            // Only a real code fills the row; the null checks inside then clean
                            // the other fields.
                            if (!codice_mx.equals("") && !codice_mx.equals("null")) {

                                descrizione_mx = rec4.getString("descrizione_mx");
                                iva_mx = rec4.getString("iva_mx");
                                um_mx = rec4.getString("um_mx");
                                cod_alternativo_mx = rec4.getString("cod_alternativo_mx");

                                if (codice_mx.equals("null")) {
                                    codice_mx = "";
                                }
                                if (descrizione_mx.equals("null")) {
                                    descrizione_mx = "";
                                }
                                if (iva_mx.equals("null")) {
                                    iva_mx = "";
                                }
                                if (um_mx.equals("null")) {
                                    um_mx = "";
                                }
                                if (cod_alternativo_mx.equals("null")) {
                                    cod_alternativo_mx = "";
                                }

                                int plus = 0;
                                cell = row.createCell(plus);
                                cell.setCellValue(codice_p);
                                plus++;
                                cell = row.createCell(plus);
                                cell.setCellValue(codice_mx);

                                plus++;
                                cell = row.createCell(plus);
                                cell.setCellValue(descrizione_mx);

                                plus++;
                                cell = row.createCell(plus);
                                cell.setCellValue(um_mx);

                                plus++;
                                cell = row.createCell(plus);
                                cell.setCellValue(iva_mx);

                                plus++;
                                cell = row.createCell(plus);
                                cell.setCellValue(cod_alternativo_mx);

                                plus++;
                            }
                            //progress
                            final int progress1 = (int) Math.round((j / (double) sizeArray) * 100);
                            updateMessage(String.valueOf(progress1) + "%");
                            updateProgress(progress1, sizeArray);
                            if (j == (sizeArray - 1)) {
                                // On the last row the label shows the row count followed by %.
                                txt_progress.setText(String.valueOf(sizeArray) + "%");
                                updateProgress(sizeArray, sizeArray);
                            }

                        }

                    } else {
                        strError = data_select4;
                        goExport.cancel();
                    }

                    // Write all workbook in excel file.
                    workbook.write(fileOut);
                    fileOut.flush();

                } catch (IOException ex) {
                    // Any failure stores its text for the error button and cancels the task.
                    strError = ex.toString();
                    bol = false;
                    goExport.cancel();
                    System.out.println(ex.toString());
                } catch (Exception ex) {
                    strError = ex.toString();
                    bol = false;
                    goExport.cancel();
                    System.out.println(ex.toString());
                } finally {
                    // finally close the file connection
                    if (bol) {

                        // The finally block enables exactly one of the two buttons, so the
                        // progress window can be closed after either outcome.
                        btn_ok.setDisable(false);
                        btn_error.setDisable(true);

                    } else {
                        btn_ok.setDisable(true);
                        btn_error.setDisable(false);
                    }
                    // The stream is closed whether or not the export succeeded.
                    if (fileOut != null) {
                        fileOut.close();
                    }
                    bol = false;
                }

                // The return value is fixed; the outcome shows in which button is enabled.
                return true;
            }
        };
    }


    @FXML
    private void btnAddArticoloMexal(javafx.event.ActionEvent event) throws IOException {
        // Opens the article search with no prefilled term and appends the chosen article to the
        // linked table, if it passes two checks.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchArticoloMexal.fxml"));
        Stage stage = new Stage();
        stage.setMaximized(false);
        stage.setTitle("Articoli");
        stage.setScene(new Scene((Pane) loader.load()));
        SearchArticoloMexalController controller = loader.getController();
        stage.initModality(Modality.APPLICATION_MODAL);
        // Blocks until the search window closes.
        stage.showAndWait();
        stage.setResizable(false);
        String codice = controller.getCodice();
        String descr = controller.getDesString();
        String iva = controller.getIva();
        String um = controller.getUm();
        String cod_alt = controller.getCodAlt();
        if (!codice.equals("")) {
            // The same code, compared after trimming, cannot be linked twice.
            for (int i = 0; i < lista_table_search_art_mexal.size(); i++) {
                if (lista_table_search_art_mexal.get(i).getColumn_codice().trim().equals(codice.trim())) {
                    toast.startToast("Articolo già presente in tabella.", "ERRORE", "ERRORE");
                    return;
                }
            }
            // The physical state decides how many articles a product may have: with state code 2
            // any number, otherwise at most one.
            CodiceDescrizione obs = (CodiceDescrizione) cmbx_codstatfis_tipovino.getSelectionModel().getSelectedItem();
            String stato_fisico = "";
            if (obs != null) {
                stato_fisico = obs.getCodice();
            }
            // For example, state 1 with one row already linked is rejected, while state 2 with
            // three rows accepts a fourth. With no state selected, stato_fisico is empty and the
            // one-row limit applies.
            if (!stato_fisico.equals("2") && lista_table_search_art_mexal.size() > 0) {
                toast.startToast("Prodotto non confezionato: impossibile collegare più di un articolo Mexal", "ERRORE", "ERRORE");
                return;
            }
            // New rows get quantity 1, unlike rows loaded from the database.
            lista_table_search_art_mexal.add(new ColumnTableSearchComponenteMexal(descr, codice, iva, um, cod_alt, "1"));
            table_ricerca_art_mexal.setItems(lista_table_search_art_mexal);
        }
        stage.close();
    }

    @FXML
    private void btnDeleteArticoloMexal(javafx.event.ActionEvent event) throws IOException {
        // Removes the selected row from the list only. The database changes on save, because the
        // edit batch deletes every stored link and re-inserts the rows that remain.
        int id_remove = table_ricerca_art_mexal.getSelectionModel().getSelectedIndex();
        if (id_remove != -1) {
            lista_table_search_art_mexal.remove(id_remove);
            table_ricerca_art_mexal.setItems(lista_table_search_art_mexal);
        }
    }

    @FXML
    private void btnDuplicaTipoVino(javafx.event.ActionEvent event) throws IOException {
        String[] aarrayMenzioni;
        String[] aarrayPaeseProvenienza;
        String[] aarrayPraticheEno;
        String[] aarrayVarieta;
        String[] aarrayPercVarieta;
        String jsonRequest;
        // Copies the selected product into the form in create mode, so saving inserts a new
        // product. The save rejects the copy until its code is changed, because the original code
        // already exists.
        int id_remove = table_tipo_vino_ana.getSelectionModel().getSelectedIndex();
        if (id_remove != -1) {
            try {
                // clearCampi also empties the linked-article table, and this method does not
                // reload it, so the copy starts without articles.
                clearCampi();
                // flag_modifica stays false and the code field stays editable, unlike in the edit
                // loaders.
                flag_modifica = false;
                ColumnTableTipoVinoAna lst = table_tipo_vino_ana.getSelectionModel().getSelectedItem();
                this.tipoSQL = new ArrayList();
                this.strSQL = new ArrayList();
                this.lastID = new ArrayList();
                this.lastID.add(false);
                this.tipoSQL.add("select");
                // Filtered by id and company scope, without the icqrf column used by the other
                // loaders.
                this.strSQL.add("SELECT * FROM gen_tipo_vino_ana WHERE id=" + lst.getColumn_id() + " AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
                jsonRequest = util.makeStringJsonDB("ON", this.tipoSQL, this.strSQL, null, null, this.lastID, null);
                this.data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + jsonRequest);
                if (!this.data_select.contains("#ERR:")) {
                    JSONArray arrayJson = this.jsonUtil.strJsonToJSONArray(this.data_select);
                    for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        // id_damodif is set even in create mode. The save passes it to the
                        // article-code check, so codes linked to the source product are not
                        // counted as taken.
                        this.id_damodif = rec.getInt("id");
                        this.editText_annata.setText(rec.getString("sian_annata"));
                        this.editText_annataperc_tipovino.setText(rec.getDouble("sian_annata_percentuale") + "");
                        this.editText_massavol_tipovino.setText(rec.getDouble("sian_massa_volumica") + "");
                        String giorni = rec.getString("sian_cod_partita_gg_inv");
                        this.editText_codice_partita_gg_tipovino.setText(giorni);
                        this.editText_volnom_tipovino.setText(rec.getDouble("sian_volume_nominale") + "");
                        this.editText_codice_tipovino.setText(rec.getString("codice"));
                        this.editText_descr_tipovino.setText(rec.getString("descrizione"));
                        // Here the DOP/IGP code comes straight from the stored column, without the
                        // join used by the edit loaders.
                        this.editText_coddopigp.setText(rec.getString("sian_codice_dop_igp"));
                        // Origin and certificate act are selected by their raw code strings, not
                        // by a code-and-description object as in the edit loaders.
                        if (rec.getString("sian_origine_uve").equals("")) {
                            this.cmbx_origineuve_tipovino.getSelectionModel().selectFirst();
                        } else {
                            this.cmbx_origineuve_tipovino.getSelectionModel().select(rec.getString("sian_origine_uve"));
                        }
                        if (rec.getString("sian_atto_certificato").equals("")) {
                            this.cmbx_attocert_tipovino.getSelectionModel().selectFirst();
                        } else {
                            this.cmbx_attocert_tipovino.getSelectionModel().select(rec.getString("sian_atto_certificato"));
                        }
                        if (rec.getString("sian_cod_vigna").equals("")) {
                            this.editText_codicevigna_tipovino.getSelectionModel().selectFirst();
                        } else {
                            this.editText_codicevigna_tipovino.getSelectionModel().select(rec.getString("sian_cod_vigna"));
                        }
                        if (rec.getString("sian_biologico").equals("")) {
                            this.cmbx_biologico_tipovino.getSelectionModel().selectFirst();
                        } else {
                            this.cmbx_biologico_tipovino.getSelectionModel().select(rec.getString("sian_biologico"));
                        }
                        if (rec.getString("sian_cat_prodotto").equals("")) {
                            this.cmbx_catprod_tipovino.getSelectionModel().selectFirst();
                        } else {
                            this.cmbx_catprod_tipovino.getSelectionModel().select(rec.getString("sian_cat_prodotto"));
                        }
                        if (rec.getString("sian_classificazione").equals("")) {
                            this.cmbx_classificazione_tipovino.getSelectionModel().selectFirst();
                        } else {
                            this.cmbx_classificazione_tipovino.getSelectionModel().select(rec.getString("sian_classificazione"));
                        }
                        if (rec.getString("sian_cod_ebac").equals("")) {
                            this.cmbx_codebacchus_tipovino.getSelectionModel().selectFirst();
                        } else {
                            this.cmbx_codebacchus_tipovino.getSelectionModel().select(rec.getString("sian_cod_ebac"));
                        }
                        if (rec.getString("sian_cod_sottozona").equals("")) {
                            this.cmbx_codsottozona_tipovino.getSelectionModel().selectFirst();
                        } else {
                            this.cmbx_codsottozona_tipovino.getSelectionModel().select(rec.getString("sian_cod_sottozona"));
                        }
                        if (rec.getString("sian_cod_stato_fisico").equals("")) {
                            this.cmbx_codstatfis_tipovino.getSelectionModel().selectFirst();
                        } else {
                            this.cmbx_codstatfis_tipovino.getSelectionModel().select(rec.getString("sian_cod_stato_fisico"));
                        }
                        if (rec.getString("sian_cod_zona_viticola").equals("")) {
                            this.cmbx_codzonavit_tipovino.getSelectionModel().selectFirst();
                        } else {
                            this.cmbx_codzonavit_tipovino.getSelectionModel().select(rec.getString("sian_cod_zona_viticola"));
                        }
                        if (rec.getString("sian_colore").equals("")) {
                            this.cmbx_colore_tipovino.getSelectionModel().selectFirst();
                        } else {
                            this.cmbx_colore_tipovino.getSelectionModel().select(rec.getString("sian_colore"));
                        }
                        if (rec.getString("sian_paese").equals("")) {
                            this.cmbx_provenienza_tipovino.getSelectionModel().selectFirst();
                        } else {
                            this.cmbx_provenienza_tipovino.getSelectionModel().select(rec.getString("sian_paese"));
                        }
                        // The multi-valued tables are rebuilt with the same split-and-look-up
                        // steps as in edit mode: one query per stored code.
                        if (rec.getString("sian_menzioni").equals("")) {
                            this.lista_table_menzioni.clear();
                            this.table_menzioni.setItems(this.lista_table_menzioni);
                        } else {
                            this.lista_table_menzioni.clear();
                            if (rec.getString("sian_menzioni").contains("|")) {
                                aarrayMenzioni = rec.getString("sian_menzioni").split("\\|");
                            } else {
                                aarrayMenzioni = new String[1];
                                aarrayMenzioni[0] = rec.getString("sian_menzioni");
                            }
                            for (int p = 0; p < aarrayMenzioni.length; p++) {
                                this.tipoSQL = new ArrayList();
                                this.strSQL = new ArrayList();
                                this.lastID = new ArrayList();
                                this.lastID.add(false);
                                this.strSQL.add("SELECT * FROM sian_t_menzione_tradizionale WHERE codice='" + aarrayMenzioni[p] + "'");
                                this.tipoSQL.add("select");
                                jsonRequest = util.makeStringJsonDB("OFF", this.tipoSQL, this.strSQL, null, null, this.lastID, null);
                                this.data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + jsonRequest);
                                if (!this.data_select.contains("#ERR:")) {
                                    arrayJson = this.jsonUtil.strJsonToJSONArray(this.data_select);
                                    for (int j = 0; j < arrayJson.length(); j++) {
                                        try {
                                            JSONObject recp = arrayJson.getJSONObject(j);
                                            this.lista_table_menzioni.add(new ColumnTableCodiceDescrizione(0, recp.getString("codice"), recp.getString("descrizione")));
                                        } catch (JSONException ex) {
                                            this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                        }
                                    }
                                } else {
                                    this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", this.data_select);
                                }
                            }
                            this.table_menzioni.setItems(this.lista_table_menzioni);
                        }
                        if (rec.getString("sian_paese_provenienza").equals("")) {
                            this.lista_paeseprov.clear();
                            this.table_paeseprovenienza.setItems(this.lista_table_paeseprovenienza);
                        } else {
                            this.lista_paeseprov.clear();
                            if (rec.getString("sian_paese_provenienza").contains("|")) {
                                aarrayPaeseProvenienza = rec.getString("sian_paese_provenienza").split("\\|");
                            } else {
                                aarrayPaeseProvenienza = new String[1];
                                aarrayPaeseProvenienza[0] = rec.getString("sian_paese_provenienza");
                            }
                            for (int l = 0; l < aarrayPaeseProvenienza.length; l++) {
                                this.tipoSQL = new ArrayList();
                                this.strSQL = new ArrayList();
                                this.lastID = new ArrayList();
                                this.lastID.add(false);
                                this.strSQL.add("SELECT * FROM sian_t_paesiiso WHERE iso3166_1_numeric='" + aarrayPaeseProvenienza[l] + "'");
                                this.tipoSQL.add("select");
                                jsonRequest = util.makeStringJsonDB("OFF", this.tipoSQL, this.strSQL, null, null, this.lastID, null);
                                this.data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + jsonRequest);
                                if (!this.data_select.contains("#ERR:")) {
                                    arrayJson = this.jsonUtil.strJsonToJSONArray(this.data_select);
                                    for (int j = 0; j < arrayJson.length(); j++) {
                                        try {
                                            JSONObject recd = arrayJson.getJSONObject(j);
                                            this.lista_table_paeseprovenienza.add(new ColumnTableCodiceDescrizione(0, recd.getString("iso3166_1_numeric"), recd.getString("name")));
                                        } catch (JSONException ex) {
                                            this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                        }
                                    }
                                } else {
                                    this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", this.data_select);
                                }
                            }
                            this.table_paeseprovenienza.setItems(this.lista_table_paeseprovenienza);
                        }
                        if (rec.getString("sian_pratiche_eno").equals("")) {
                            this.lista_table_praticheenologiche.clear();
                            this.table_praticheenologiche.setItems(this.lista_table_praticheenologiche);
                        } else {
                            this.lista_table_praticheenologiche.clear();
                            if (rec.getString("sian_pratiche_eno").contains("|")) {
                                aarrayPraticheEno = rec.getString("sian_pratiche_eno").split("\\|");
                            } else {
                                aarrayPraticheEno = new String[1];
                                aarrayPraticheEno[0] = rec.getString("sian_pratiche_eno");
                            }
                            for (int k = 0; k < aarrayPraticheEno.length; k++) {
                                this.tipoSQL = new ArrayList();
                                this.strSQL = new ArrayList();
                                this.lastID = new ArrayList();
                                this.lastID.add(false);
                                this.strSQL.add("SELECT * FROM sian_t_pratiche_enologiche WHERE codice='" + aarrayPraticheEno[k] + "'");
                                this.tipoSQL.add("select");
                                jsonRequest = util.makeStringJsonDB("OFF", this.tipoSQL, this.strSQL, null, null, this.lastID, null);
                                this.data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + jsonRequest);
                                if (!this.data_select.contains("#ERR:")) {
                                    arrayJson = this.jsonUtil.strJsonToJSONArray(this.data_select);
                                    for (int j = 0; j < arrayJson.length(); j++) {
                                        try {
                                            JSONObject rece = arrayJson.getJSONObject(j);
                                            this.lista_table_praticheenologiche.add(new ColumnTableCodiceDescrizione(0, rece.getString("codice"), rece.getString("descrizione")));
                                        } catch (JSONException ex) {
                                            this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                        }
                                    }
                                } else {
                                    this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", this.data_select);
                                }
                            }
                            this.table_praticheenologiche.setItems(this.lista_table_praticheenologiche);
                        }
                        if (rec.getString("sian_varieta").equals("")) {
                            this.lista_table_varieta.clear();
                            this.table_varieta.setItems(this.lista_table_varieta);
                        } else {
                            this.lista_table_varieta.clear();
                            if (rec.getString("sian_perc_varieta").contains("|")) {
                                aarrayPercVarieta = rec.getString("sian_perc_varieta").split("\\|");
                            } else {
                                aarrayPercVarieta = new String[1];
                                aarrayPercVarieta[0] = rec.getString("sian_perc_varieta");
                            }
                            if (rec.getString("sian_varieta").contains("|")) {
                                aarrayVarieta = rec.getString("sian_varieta").split("\\|");
                            } else {
                                aarrayVarieta = new String[1];
                                aarrayVarieta[0] = rec.getString("sian_varieta");
                            }
                            for (int d = 0; d < aarrayVarieta.length; d++) {
                                this.tipoSQL = new ArrayList();
                                this.strSQL = new ArrayList();
                                this.lastID = new ArrayList();
                                this.lastID.add(false);
                                this.strSQL.add("SELECT * FROM sian_t_varieta WHERE codice='" + aarrayVarieta[d] + "'");
                                this.tipoSQL.add("select");
                                jsonRequest = util.makeStringJsonDB("OFF", this.tipoSQL, this.strSQL, null, null, this.lastID, null);
                                this.data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + jsonRequest);
                                if (!this.data_select.contains("#ERR:")) {
                                    arrayJson = this.jsonUtil.strJsonToJSONArray(this.data_select);
                                    for (int j = 0; j < arrayJson.length(); j++) {
                                        try {
                                            JSONObject recf = arrayJson.getJSONObject(j);
                                            // Percentages pair with codes by position, and commas
                                            // are read as decimal points.
                                            this.lista_table_varieta.add(new ColumnTableVarieta(recf.getString("codice"), recf.getString("descrizione"), Double.parseDouble(aarrayPercVarieta[d].replace(",", "."))));
                                        } catch (JSONException ex) {
                                            this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                        }
                                    }
                                } else {
                                    this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", this.data_select);
                                }
                            }
                            this.table_varieta.setItems(this.lista_table_varieta);
                        }
                    }
                } else {
                    this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", this.data_select);
                }
            } catch (JSONException ex) {
                this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
            }
        }
    }

    @FXML
    private void btnNuovoTipoVino(javafx.event.ActionEvent event) throws IOException {
        // Resets the form and leaves create mode; setAnagDefault then disables every
        // category-dependent field until a category is picked.
        clearCampi();
        this.flag_modifica = false;
        setAnagDefault();
    }

    @FXML
    private void btnModificaTipoVino(javafx.event.ActionEvent event) throws IOException {
        modificaTipoVino();
    }

    
    /**
     * Loads the selected list row into the form in edit mode, by its id. Used by the edit button
     * and by a double click on the list.
     */
    private void modificaTipoVino(){
        int id_remove = table_tipo_vino_ana.getSelectionModel().getSelectedIndex();
        // Without a selection nothing changes.
        if (id_remove == -1) return;
        try {
            clearCampi();
            flag_modifica = true;
            editText_codice_tipovino.setEditable(false);
            editText_codice_tipovino.setDisable(true);
            ColumnTableTipoVinoAna lst = table_tipo_vino_ana.getSelectionModel().getSelectedItem();
            tipoSQL = new ArrayList<>();
            strSQL = new ArrayList<>();
            lastID = new ArrayList<>(); lastID.add(false);
            tipoSQL.add("select");
            String codice = "";
            // Same joined query as setProdottoModificaOperazione, but keyed by the selected row's
            // id.
            strSQL.add("SELECT a.altre_raspi,a.altre_vinacce,a.id,a.sian_perc_varieta,a.codice,a.descrizione,a.sian_cat_prodotto,a.sian_cod_stato_fisico,a.sian_annata,a.sian_classificazione,a.sian_atto_certificato,IFNULL(c.codice,'') AS sian_codice_dop_igp,a.sian_percentuale_igp,a.sian_colore,a.sian_biologico,a.sian_cod_ebac,a.sian_origine_uve,a.sian_paese,a.sian_paese_provenienza,a.sian_cod_zona_viticola,a.sian_varieta,a.sian_altre_varieta,a.sian_cod_sottozona,a.sian_cod_vigna,a.sian_menzioni,a.sian_cod_tenore_zuccherino,a.sian_pratiche_eno,a.sian_metodo_pratica_eno,a.sian_massa_volumica,a.sian_annata_percentuale,a.sian_volume_nominale,a.sian_cod_partita_gg_inv,b.descrizione AS sian_descr_origine_uve,c.Descrizione AS sian_descr_codice_dop_igp,d.DESCRIZIONE AS sian_descr_atto_certificato FROM gen_tipo_vino_ana AS a LEFT JOIN sian_t_origineuve AS b ON a.sian_origine_uve=b.codice LEFT JOIN sian_t_dopigp AS c ON a.sian_codice_dop_igp=c.Codice LEFT JOIN sian_t_atto_certificato AS d ON a.sian_atto_certificato=d.CODICE "
                    + "WHERE id="+lst.getColumn_id()+" AND azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' AND sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' AND icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' AND cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"'");
            String str = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
            this.data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str); 
            if(!this.data_select.contains("#ERR:")){
                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);  
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    
                    // Stored so the save updates this row and the linked-article load below finds
                    // its rows.
                    id_damodif = rec.getInt("id");
                    
                    
                    //CATEGORIA PRODOTTO
                    if(rec.getString("sian_cat_prodotto").equals("")){
                        this.cmbx_catprod_tipovino.getSelectionModel().selectFirst();
                    }else{
                        this.cmbx_catprod_tipovino.getSelectionModel().select(rec.getString("sian_cat_prodotto"));
                    }
                    
                    codice = rec.getString("codice");
                    
                    // Null or empty waste percentages show as 0.
                    String altr_rasp = rec.get("altre_raspi").toString();
                    if(altr_rasp.equals("") || altr_rasp.equals("null")) altr_rasp = "0";
                    String altr_vinacce = rec.get("altre_vinacce").toString();
                    if(altr_vinacce.equals("") || altr_vinacce.equals("null")) altr_vinacce = "0";   
                    this.editText_percraspi.setText(altr_rasp);
                    this.editText_percvinacce.setText(altr_vinacce);
                                        
                    //ANNATA
                    this.editText_annata.setText(rec.getString("sian_annata"));               
                    
                    //ANNATA PERCENTUALE
                    this.editText_annataperc_tipovino.setText(rec.getDouble("sian_annata_percentuale")+"");

                    //CODICE
                    this.editText_codice_tipovino.setText(rec.getString("codice"));               

                    //DESCRIZIONE
                    this.editText_descr_tipovino.setText(rec.getString("descrizione"));  

                    //MASSA VOLUMICA
                    this.editText_massavol_tipovino.setText(rec.getDouble("sian_massa_volumica")+"");  

                    //CODICE PARTITA GG
                    String giorni = rec.getString("sian_cod_partita_gg_inv");
                    this.editText_codice_partita_gg_tipovino.setText(giorni); 

                    //VOLUME NOMINALE
                    this.editText_volnom_tipovino.setText(rec.getDouble("sian_volume_nominale")+"");  

                    //ORIGINE UVE
                    String origine_uve = rec.getString("sian_origine_uve");
                    String descr_origine_uve = rec.getString("sian_descr_origine_uve").replace("null", "");
                    if(descr_origine_uve.equals("")){
                        this.cmbx_origineuve_tipovino.getSelectionModel().selectFirst();
                    }else{
                        CodiceDescrizione er = new CodiceDescrizione(origine_uve, descr_origine_uve);
                        this.cmbx_origineuve_tipovino.getSelectionModel().select(er);
                    }
                    
                    //CODICE DOP IGP
                    String codop = rec.getString("sian_codice_dop_igp");
                    rec.getString("sian_descr_codice_dop_igp").replace("null", "");
                    this.editText_coddopigp.setText(codop);

                    //CODICE VIGNA
                    if(rec.getString("sian_cod_vigna").equals("")){
                        this.editText_codicevigna_tipovino.getSelectionModel().selectFirst();
                    }else{
                        this.editText_codicevigna_tipovino.getSelectionModel().select(rec.getString("sian_cod_vigna"));
                    }
                    
                    //ATTO CERTIFICATO
                    String atto_cert = rec.getString("sian_atto_certificato");
                    String descr_atto_cert = rec.getString("sian_descr_atto_certificato").replace("null", "");
                    if(descr_atto_cert.equals("")){
                        this.cmbx_attocert_tipovino.getSelectionModel().selectFirst();
                    }else{
                        CodiceDescrizione er = new CodiceDescrizione(atto_cert, descr_atto_cert);
                        this.cmbx_attocert_tipovino.getSelectionModel().select(er);
                    }                    
                    
                    // BIOLOGICO
                    if(rec.getString("sian_biologico").equals("")){
                        this.cmbx_biologico_tipovino.getSelectionModel().selectFirst();
                    }else{
                        this.cmbx_biologico_tipovino.getSelectionModel().select(rec.getString("sian_biologico"));
                    }
                    
                    // CLASSIFICAZIONE
                    if(rec.getString("sian_classificazione").equals("")){
                        this.cmbx_classificazione_tipovino.getSelectionModel().selectFirst();
                    }else{
                        this.cmbx_classificazione_tipovino.getSelectionModel().select(rec.getString("sian_classificazione"));
                    }
                    
                    // CODICE EBAC
                    if(rec.getString("sian_cod_ebac").equals("")){
                        this.cmbx_codebacchus_tipovino.getSelectionModel().selectFirst();
                    }else{
                        this.cmbx_codebacchus_tipovino.getSelectionModel().select(rec.getString("sian_cod_ebac"));
                    }
                    
                    // CODICE SOTTOZONA
                    if(rec.getString("sian_cod_sottozona").equals("")){
                        this.cmbx_codsottozona_tipovino.getSelectionModel().selectFirst();
                    }else{
                        this.cmbx_codsottozona_tipovino.getSelectionModel().select(rec.getString("sian_cod_sottozona"));
                    }
                    
                    // CODICE STATO FISICO
                    if(rec.getString("sian_cod_stato_fisico").equals("")){
                        this.cmbx_codstatfis_tipovino.getSelectionModel().selectFirst();
                    }else{
                        this.cmbx_codstatfis_tipovino.getSelectionModel().select(rec.getString("sian_cod_stato_fisico"));
                    }   
                    
                    // CODICE ZONA VITICOLA
                    if(rec.getString("sian_cod_zona_viticola").equals("")){
                        this.cmbx_codzonavit_tipovino.getSelectionModel().selectFirst();
                    }else{
                        this.cmbx_codzonavit_tipovino.getSelectionModel().select(rec.getString("sian_cod_zona_viticola"));
                    }      
                    
                    // COLORE
                    if(rec.getString("sian_colore").equals("")){
                        this.cmbx_colore_tipovino.getSelectionModel().selectFirst();
                    }else{
                        this.cmbx_colore_tipovino.getSelectionModel().select(rec.getString("sian_colore"));
                    }         
                    
                    //Menzioni
                    if(rec.getString("sian_menzioni").equals("")){
                        // An empty column leaves the table empty.
                        this.lista_table_menzioni.clear();
                        this.table_menzioni.setItems(this.lista_table_menzioni);
                    }else{
                        this.lista_table_menzioni.clear();
                        String[] aarrayMenzioni;
                        if(rec.getString("sian_menzioni").contains("|")){
                            aarrayMenzioni = rec.getString("sian_menzioni").split("\\|");      
                        }else{
                            aarrayMenzioni = new String[1];
                            aarrayMenzioni[0] = rec.getString("sian_menzioni");  
                        }
                        // One lookup query per stored code; a failed lookup shows an alert and the
                        // loop continues.
                        for (int p = 0; p < aarrayMenzioni.length; p++) {
                            tipoSQL = new ArrayList<>(); 
                            strSQL = new ArrayList<>();
                            lastID = new ArrayList<>(); lastID.add(false);                            
                            strSQL.add("SELECT * FROM sian_t_menzione_tradizionale WHERE codice='"+aarrayMenzioni[p]+"'");
                            tipoSQL.add("select");    
                            str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                            this.data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str); 
                            if(!this.data_select.contains("#ERR:")){
                                arrayJson = jsonUtil.strJsonToJSONArray(data_select);  
                                for (int j = 0; j < arrayJson.length(); j++) {
                                    try {
                                        JSONObject recp = arrayJson.getJSONObject(j);
                                        this.lista_table_menzioni.add(new ColumnTableCodiceDescrizione(0, recp.getString("codice"), recp.getString("descrizione")));
                                    } catch (JSONException ex) {
                                        this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                    }
                                }
                            }else{
                                this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", this.data_select);
                            } 
                        }
                        this.table_menzioni.setItems(this.lista_table_menzioni);
                    }        
                    
                    //Paesi provenienza
                    if(rec.getString("sian_paese_provenienza").equals("")){
                        this.lista_table_paeseprovenienza.clear();
                        this.table_paeseprovenienza.setItems(this.lista_table_paeseprovenienza);
                    }else{
                        this.lista_table_paeseprovenienza.clear();
                        String[] aarrayPaeseProvenienza;
                        if(rec.getString("sian_paese_provenienza").contains("|")){
                            aarrayPaeseProvenienza = rec.getString("sian_paese_provenienza").split("\\|");      
                        }else{
                            aarrayPaeseProvenienza = new String[1];
                            aarrayPaeseProvenienza[0] = rec.getString("sian_paese_provenienza");  
                        }
                        for (int l = 0; l < aarrayPaeseProvenienza.length; l++) {
                            tipoSQL = new ArrayList<>(); 
                            strSQL = new ArrayList<>();
                            lastID = new ArrayList<>(); lastID.add(false);                            
                            strSQL.add("SELECT * FROM sian_t_paesiiso WHERE iso3166_1_numeric='"+aarrayPaeseProvenienza[l]+"'");
                            tipoSQL.add("select");    
                            str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                            this.data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str); 
                            if(!this.data_select.contains("#ERR:")){
                                arrayJson = jsonUtil.strJsonToJSONArray(data_select);  
                                for (int j = 0; j < arrayJson.length(); j++) {
                                    try {
                                        JSONObject recd = arrayJson.getJSONObject(j);
                                        this.lista_table_paeseprovenienza.add(new ColumnTableCodiceDescrizione(0, recd.getString("iso3166_1_numeric"), recd.getString("name")));
                                    } catch (JSONException ex) {
                                        this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                    }
                                }
                            }else{
                                this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", this.data_select);
                            } 
                        }
                        this.table_paeseprovenienza.setItems(this.lista_table_paeseprovenienza);
                    } 
                    
                    //Pratiche enologiche
                    if(rec.getString("sian_pratiche_eno").equals("")){
                        this.lista_table_praticheenologiche.clear();
                        this.table_praticheenologiche.setItems(this.lista_table_praticheenologiche);
                    }else{
                        this.lista_table_praticheenologiche.clear();
                        String[] aarrayPraticheEno;
                        if(rec.getString("sian_pratiche_eno").contains("|")){
                            aarrayPraticheEno = rec.getString("sian_pratiche_eno").split("\\|");      
                        }else{
                            aarrayPraticheEno = new String[1];
                            aarrayPraticheEno[0] = rec.getString("sian_pratiche_eno");  
                        }
                        for (int k = 0; k < aarrayPraticheEno.length; k++) {
                            tipoSQL = new ArrayList<>(); 
                            strSQL = new ArrayList<>();
                            lastID = new ArrayList<>(); lastID.add(false);                            
                            strSQL.add("SELECT * FROM sian_t_pratiche_enologiche WHERE codice='"+aarrayPraticheEno[k]+"'");
                            tipoSQL.add("select");    
                            str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                            this.data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str); 
                            if(!this.data_select.contains("#ERR:")){
                                arrayJson = jsonUtil.strJsonToJSONArray(data_select);  
                                for (int j = 0; j < arrayJson.length(); j++) {
                                    try {
                                        JSONObject rece = arrayJson.getJSONObject(j);
                                        this.lista_table_praticheenologiche.add(new ColumnTableCodiceDescrizione(0, rece.getString("codice"), rece.getString("descrizione")));
                                    } catch (JSONException ex) {
                                        this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                    }
                                }
                            }else{
                                this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", this.data_select);
                            } 
                        }
                        this.table_praticheenologiche.setItems(this.lista_table_praticheenologiche);
                    }   
                    
                    //Paese provenienza
                    if(rec.getString("sian_paese").equals("")){
                        this.cmbx_provenienza_tipovino.getSelectionModel().selectFirst();
                    }else{
                        this.cmbx_provenienza_tipovino.getSelectionModel().select(rec.getString("sian_paese"));
                    }     
                    
                    //Varietà
                    if(rec.getString("sian_varieta").equals("")){
                        this.lista_table_varieta.clear();
                        this.table_varieta.setItems(this.lista_table_varieta);
                    }else{
                        // Percentages and codes pair by position, as in the other loaders.
                        this.lista_table_varieta.clear();
                        String[] aarrayPercVarieta;
                        if(rec.getString("sian_perc_varieta").contains("|")){
                            aarrayPercVarieta = rec.getString("sian_perc_varieta").split("\\|");      
                        }else{
                            aarrayPercVarieta = new String[1];
                            aarrayPercVarieta[0] = rec.getString("sian_perc_varieta");  
                        }
                        String[] aarrayVarieta;
                        if(rec.getString("sian_varieta").contains("|")){
                            aarrayVarieta = rec.getString("sian_varieta").split("\\|");      
                        }else{
                            aarrayVarieta = new String[1];
                            aarrayVarieta[0] = rec.getString("sian_varieta");  
                        }
                        for (int d = 0; d < aarrayVarieta.length; d++) {
                            tipoSQL = new ArrayList<>(); 
                            strSQL = new ArrayList<>();
                            lastID = new ArrayList<>(); lastID.add(false);                            
                            strSQL.add("SELECT * FROM sian_t_varieta WHERE codice='"+aarrayVarieta[d]+"'");
                            tipoSQL.add("select");    
                            str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                            this.data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str); 
                            if(!this.data_select.contains("#ERR:")){
                                arrayJson = jsonUtil.strJsonToJSONArray(data_select);  
                                for (int j = 0; j < arrayJson.length(); j++) {
                                    try {
                                        JSONObject recf = arrayJson.getJSONObject(j);
                                        this.lista_table_varieta.add(new ColumnTableVarieta(recf.getString("codice"), recf.getString("descrizione"), Double.parseDouble(aarrayPercVarieta[d].replace(",", "."))));
                                    } catch (JSONException ex) {
                                        this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                    }
                                }
                            }else{
                                this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", this.data_select);
                            } 
                        }
                        this.table_varieta.setItems(this.lista_table_varieta);
                    }  
                    
                    //Articoli mexal collegati
                    tipoSQL = new ArrayList<>(); 
                    // Linked articles are appended, at quantity 0, to the list that clearCampi
                    // emptied.
                    strSQL = new ArrayList<>();
                    lastID = new ArrayList<>(); lastID.add(false);
                    tipoSQL.add("select");
                    strSQL.add("SELECT * FROM gen_tipo_vino_ana_mx WHERE id_tipo_vino_ana="+this.id_damodif+" AND azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' AND sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' AND icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' AND cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"'");
                    str = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
                    this.data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+str); 
                    if(!this.data_select.contains("#ERR:")){
                        JSONArray arrayJso = jsonUtil.strJsonToJSONArray(data_select);  
                        // After the loop this array holds the last article read.
                        this.listaArtcioloMexal = new String[5];
                        for (int j = 0; j < arrayJso.length(); j++) {
                            JSONObject recd = arrayJso.getJSONObject(j);
                            this.listaArtcioloMexal[0] = recd.getString("codice");
                            this.listaArtcioloMexal[1] = recd.getString("descrizione");
                            this.listaArtcioloMexal[2] = recd.getString("iva");
                            this.listaArtcioloMexal[3] = recd.getString("um");
                            this.listaArtcioloMexal[4] = recd.getString("cod_alternativo");

                            this.lista_table_search_art_mexal.add(new ColumnTableSearchComponenteMexal(recd.getString("descrizione"), recd.getString("codice"), recd.getString("iva"), recd.getString("um"), recd.getString("cod_alternativo"),"0"));
                            
                        }
                        this.table_ricerca_art_mexal.setItems(this.lista_table_search_art_mexal);                    
                    }else{
                        this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", this.data_select);
                    }
                }
            }else{
                this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", this.data_select);
            }
        } catch (JSONException ex) {
            this.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }  
    }


    /**
     * Reports whether c_movimenti holds any row for this product code in the current scope. An
     * error reply counts as no movements.
     */
    private boolean checkIFMov(String codice_prodotto) throws JSONException {
        boolean ret = false;
        tipoSQL = new ArrayList<>();
        strSQL = new ArrayList<>();
        lastID = new ArrayList<>();
        lastID.add(false);

        tipoSQL.add("select");
        // single quotes are doubled so the product code cannot break out of the SQL literal
        strSQL.add("SELECT COUNT(cod_tipo_vino) AS movimenti FROM c_movimenti WHERE cod_tipo_vino='" + String.valueOf(codice_prodotto).replace("'", "''") + "' AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");

        String str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        if (!data_select.contains("#ERR:")) {

            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            int mov = 0;
            // The count query returns one row, and the loop keeps its value.
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    mov = rec.getInt("movimenti");

                } catch (JSONException ex) {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                }
            }
            // For example, a count of 3 returns true and a count of 0 returns false.
            if (mov > 0) {
                ret = true;
            }

        }

        return ret;
    }

    @FXML
    private void btnDeleteTipoVinoAna(ActionEvent event) throws IOException {

        // Deletes the selected product permanently, but only if no movement uses its code and the
        // user types the confirmation word.
        int id_remove = table_tipo_vino_ana.getSelectionModel().getSelectedIndex();
        ColumnTableTipoVinoAna obs = table_tipo_vino_ana.getSelectionModel().getSelectedItem();
        if (id_remove != -1) {

            try {
                // Stays 0 when the reply has no rows, which allows the delete.
                int count = 0;
                tipoSQL = new ArrayList<>();
                strSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);

                tipoSQL.add("select");
                // single quotes are doubled so the product code cannot break out of the SQL literal
                strSQL.add("SELECT COUNT(id) AS count FROM c_movimenti WHERE cod_tipo_vino='" + String.valueOf(obs.getColumn_codice()).replace("'", "''") + "' AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");

                strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (!data_select.contains("#ERR:")) {

                    JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);

                    for (int i = 0; i < arrayJson.length(); i++) {

                        JSONObject rec = arrayJson.getJSONObject(i);
                        count = rec.getInt("count");
                    }
                    if (count <= 0) {

                        // Asks for a typed confirmation; Cancel or any other text leaves the
                        // product in place.
                        TextInputDialog dialog = new TextInputDialog("");
                        dialog.setTitle("SICUREZZA");
                        dialog.setHeaderText("Confermare cancellazione prodotto.\nConfermi la cancellazione del Prodotto ?");
                        dialog.setContentText("Password (PROCEDI):");

                        // Traditional way to get the response value.
                        Optional<String> result = dialog.showAndWait();

                        if (result.isPresent() && result.get().trim().equals("PROCEDI")) {

                            ColumnTableTipoVinoAna lst = table_tipo_vino_ana.getSelectionModel().getSelectedItem();

                            tipoSQL = new ArrayList<>();
                            strSQL = new ArrayList<>();
                            lastID = new ArrayList<>();
                            lastID.add(false);

                            tipoSQL.add("delete");
                            // Deletes only the product row; this method sends no statement for its
                            // gen_tipo_vino_ana_mx rows.
                            strSQL.add("DELETE FROM gen_tipo_vino_ana WHERE id=" + lst.getColumn_id() + " AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
                            strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);

                            data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                            if (!data_select.contains("#ERR:")) {
                                toast.startToast("Operazione completata.", "SUCCESSO", "Prodotto");
                                refreshLista();
                                clearCampi();
                            } else {
                                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                            }
                            // The form is reset and edit mode cleared whether or not the delete
                            // succeeded.
                            clearCampi();
                            flag_modifica = false;
                        }

                    } else {
                        // The product has movements, so it cannot be deleted.
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Prodotto già movimentato ,impossibile cancellare. ");
                    }
                } else {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                }
            } catch (JSONException ex) {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());

            }

        }

    }


    @FXML
    private void btnSalvaTipoVino(ActionEvent event) throws IOException {
        // Saves the form. It reads each field that the category's Product allows, validates, and
        // then sends the update batch when flag_modifica is set or the insert batch otherwise.
        // Afterwards it offers to copy the data to products sharing the same codice_sian and to
        // send the change through the browser.
        try {
            Product prodotto = null;
            // Codes are stored trimmed and upper-cased, so abc12 becomes ABC12.
            String codice = editText_codice_tipovino.getText().trim().toUpperCase();
            String descrizione = editText_descr_tipovino.getText().trim();

            Combobox_SIAN_Categoria obsc = (Combobox_SIAN_Categoria) cmbx_catprod_tipovino.getSelectionModel().getSelectedItem();
            String cat_prod = "";
            String val_prod_cat = "";
            if (obsc != null) {
                cat_prod = obsc.getCodice();

                // The matrix key is the text before the first space of the category code, as in
                // the category listener.
                String key = cat_prod.split(" ")[0];
                val_prod_cat = obsc.getUnita();

                // prodotto stays null when no category is selected or the key is missing from the
                // matrix; every category-dependent value below then stays empty.
                prodotto = map.get(key);
            }
            String codice_partita = "";
            String stato_fisico = "";
            String annata = "";
            String classificazione = "";
            String atto_cert = "";
            String codice_dop = "";
            String colore = "";
            String biologico = "";
            String codice_ebacchus = "";
            String origine_uve = "";
            String provenienza = "";
            String zona_viticola = "";
            String altra_varieta = "";
            String sotto_zona = "";
            String vigna = "";
            String menzioni = "";
            String paeseprov = "";
            String praticheeno = "";
            String varieta = "";
            String percent_var = "";
            String metodo_pratica_eno = "";
            String massa_vol = "";
            String annata_percentuale = "";
            String volume_nom = "";

            // Each value is taken only when its combo box has a selection and the Product flag
            // allows it. A disabled field is therefore saved empty even if it shows a value.
            if (prodotto != null) {
                // The partition code here, and the DOP/IGP code below, are read whenever prodotto
                // exists, without a flag check.
                codice_partita = editText_codice_partita_gg_tipovino.getText().trim();

                CodiceDescrizione obs = (CodiceDescrizione) cmbx_codstatfis_tipovino.getSelectionModel().getSelectedItem();
                if (obs != null) {
                    if (prodotto.isStato_fisico()) {
                        stato_fisico = obs.getCodice();
                    }
                }
                if (prodotto.isAnnata()) {
                    annata = editText_annata.getText();
                }
                obs = (CodiceDescrizione) cmbx_classificazione_tipovino.getSelectionModel().getSelectedItem();
                if (obs != null) {
                    if (prodotto.isClassificazione()) {
                        classificazione = obs.getCodice();
                    }
                }
                obs = (CodiceDescrizione) cmbx_attocert_tipovino.getSelectionModel().getSelectedItem();
                if (obs != null) {
                    if (prodotto.isAtto_certificato()) {
                        atto_cert = obs.getCodice();
                    }
                }
                codice_dop = editText_coddopigp.getText().trim();

                obs = (CodiceDescrizione) cmbx_colore_tipovino.getSelectionModel().getSelectedItem();
                if (obs != null) {
                    if (prodotto.isColore()) {
                        colore = obs.getCodice();
                    }
                }
                obs = (CodiceDescrizione) cmbx_biologico_tipovino.getSelectionModel().getSelectedItem();
                if (obs != null) {
                    if (prodotto.isBiologico()) {
                        biologico = obs.getCodice();
                    }
                }

                obs = (CodiceDescrizione) cmbx_codebacchus_tipovino.getSelectionModel().getSelectedItem();
                if (obs != null) {
                    if (prodotto.isEbacchus()) {
                        codice_ebacchus = obs.getCodice();
                    }
                }
                obs = (CodiceDescrizione) cmbx_origineuve_tipovino.getSelectionModel().getSelectedItem();
                if (obs != null) {
                    if (prodotto.isOrigine_uve()) {
                        origine_uve = obs.getCodice();
                    }
                }
                obs = (CodiceDescrizione) cmbx_provenienza_tipovino.getSelectionModel().getSelectedItem();
                if (obs != null) {
                    if (prodotto.isProvenienza()) {
                        provenienza = obs.getCodice();
                    }
                }

                obs = (CodiceDescrizione) cmbx_codzonavit_tipovino.getSelectionModel().getSelectedItem();
                if (obs != null) {
                    if (prodotto.isZona_viticola()) {
                        zona_viticola = obs.getCodice();
                    }
                }

                // Sub-zone and vineyard items are different classes, each read through its own
                // cast.
                Combobox_SIAN_Sottozone obsd = (Combobox_SIAN_Sottozone) cmbx_codsottozona_tipovino.getSelectionModel().getSelectedItem();
                if (obsd != null) {
                    if (prodotto.isSottozona()) {
                        sotto_zona = obsd.getCodice();
                    }
                }

                CodiceDescrizione obsdg = (CodiceDescrizione) editText_codicevigna_tipovino.getSelectionModel().getSelectedItem();
                if (obsdg != null) {
                    if (prodotto.isVigna()) {
                        vigna = obsdg.getCodice();
                    }
                }

                // Multi-valued fields are joined with |: rows with codes A and B give A|B, and an
                // empty table gives an empty string.
                if (prodotto.isMenzione()) {
                    for (int i = 0; i < lista_table_menzioni.size(); i++) {
                        if (menzioni.equals("")) {
                            menzioni = lista_table_menzioni.get(i).getColumn_codice();
                        } else {
                            menzioni = menzioni + "|" + lista_table_menzioni.get(i).getColumn_codice();
                        }
                    }
                }
                if (prodotto.isPaese()) {
                    for (int i = 0; i < lista_table_paeseprovenienza.size(); i++) {
                        if (paeseprov.equals("")) {
                            paeseprov = lista_table_paeseprovenienza.get(i).getColumn_codice();
                        } else {
                            paeseprov = paeseprov + "|" + lista_table_paeseprovenienza.get(i).getColumn_codice();
                        }
                    }
                }

                if (prodotto.isPratiche_enologiche()) {
                    for (int i = 0; i < lista_table_praticheenologiche.size(); i++) {
                        if (praticheeno.equals("")) {
                            praticheeno = lista_table_praticheenologiche.get(i).getColumn_codice();
                        } else {
                            praticheeno = praticheeno + "|" + lista_table_praticheenologiche.get(i).getColumn_codice();
                        }
                    }
                }

                // Codes and percentages are joined in parallel, so their positions match: rows X
                // at 60.0 and Y at 40.0 give X|Y and 60.0|40.0.
                if (prodotto.isVarieta()) {
                    for (int i = 0; i < lista_table_varieta.size(); i++) {
                        if (varieta.equals("")) {
                            varieta = lista_table_varieta.get(i).getColumn_codice();
                            percent_var = lista_table_varieta.get(i).getColumn_percentuale() + "";
                        } else {
                            varieta = varieta + "|" + lista_table_varieta.get(i).getColumn_codice();
                            percent_var = percent_var + "|" + lista_table_varieta.get(i).getColumn_percentuale();
                        }
                    }
                }
                if (prodotto.isMassa()) {
                    massa_vol = editText_massavol_tipovino.getText().trim();
                }
                if (prodotto.isPerc_annata()) {
                    annata_percentuale = editText_annataperc_tipovino.getText().trim();
                }
                if (prodotto.isVolume()) {
                    volume_nom = editText_volnom_tipovino.getText().trim();
                }
            }

            // Comma decimal separators become dots for these two numeric columns.
            String altre_vinacce = editText_percvinacce.getText().trim().replace(",", ".");
            String altre_raspi = editText_percraspi.getText().trim().replace(",", ".");

            //controllo anagrafica mexal
            if (this.lista_table_search_art_mexal.size() > 0) {
                // The first linked article's code is kept for getCodMexal before any check can
                // stop the save.
                global_cod_mexal = lista_table_search_art_mexal.get(0).getColumn_codice().trim();
            }

            // Empty numeric fields become 0 before they are bound as double parameters.
            if (massa_vol.equals("")) {
                massa_vol = "0";
            }
            if (annata_percentuale.equals("")) {
                annata_percentuale = "0";
            }
            if (volume_nom.equals("")) {
                volume_nom = "0";
            }
            if (altre_vinacce.equals("")) {
                altre_vinacce = "0";
            }
            if (altre_raspi.equals("")) {
                altre_raspi = "0";
            }

            // Code, description and category are the mandatory fields; each map key is the name
            // shown in the message.
            Map<String, String> campidavalidare = new HashMap<String, String>();
            campidavalidare.put("Codice", codice);
            campidavalidare.put("Descrizione", descrizione);
            campidavalidare.put("Categoria Prodotto", cat_prod);

            String[] errori = validaCampi.CampiObbligatori(campidavalidare);
            // Everything below, the save itself included, runs only inside this branch, that is
            // when CampiObbligatori returns an array with at least one slot. Null slots add no
            // message.
            if (errori.length != 0 && errori != null) {
                StringBuilder builder = new StringBuilder();
                for (String s : errori) {
                    if (s != null) {
                        builder.append("Campo " + s + " Bloccante.\r\n");
                    }
                }
                // A product whose physical state is set, and is not 1, needs a non-zero nominal
                // volume. For example, state 2 with volume 0 adds a blocking message.
                if (!stato_fisico.equals("1") && !stato_fisico.equals("")) {
                    if (volume_nom.equals("")) {
                        volume_nom = "0.0";
                    }
                    if (Double.parseDouble(volume_nom) == 0.0) {
                        builder.append("Campo Volume Nominale  Bloccante.\r\n");
                    }
                }
                //parametri di collegamento MEXAL
                HashMap lis = util.getParameters();
                // The three parameters must be present in the map from util.getParameters, since
                // each value is converted with toString.
                boolean collegamento_mexal = Boolean.parseBoolean(lis.get("MEXAL_COLLEGAMENTO").toString());
                boolean collegamento_mexal_prodotto_finito = Boolean.parseBoolean(lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString());
                boolean collegamento_mexal_produzione = Boolean.parseBoolean(lis.get("MEXAL_PRODUZIONE").toString());
                // With this flag set, a product in state 2 without linked articles needs a typed
                // confirmation before the save continues.
                if (collegamento_mexal_produzione) {
                    if (this.lista_table_search_art_mexal.size() == 0) {
                        if (stato_fisico.equals("2")) {
                            TextInputDialog dialog = new TextInputDialog("");
                            dialog.setTitle("SICUREZZA");
                            dialog.setHeaderText("ATTENZIONE !!Articolo Mexal mancante.\r\n"
                                    + "Continuare il salvataggio ? ");
                            dialog.setContentText("Password (PROCEDI):");
                            Optional<String> result = dialog.showAndWait();
                            if (result.isPresent()) {
                                if (!result.get().trim().equals("PROCEDI")) {
                                    return;
                                }
                            } else {
                                return;
                            }
                        }
                    }
                }
                // Each linked article code must not already belong to another product; id_damodif
                // keeps the product's own links from counting.
                for (int i = 0; i < this.lista_table_search_art_mexal.size(); i++) {
                    String res = controlloAnagraficaArticoloMexalEsiste(this.lista_table_search_art_mexal.get(i).getColumn_codice(), id_damodif);
                    // A server error stops the save at once, before the other messages are shown.
                    if (res.contains("#ERR")) {
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "ERRORE", res);
                        return;
                    } else {
                        // Any reply other than an empty array means the code is in use. The
                        // message names the table row, counting from 1.
                        if (!res.equals("[]")) {
                            builder.append("Codice articolo Mexal già utilizzato (Riga " + (i + 1) + ").\r\n");
                        }
                    }
                }
                // All collected messages are shown together, and nothing is written.
                if (!builder.toString().trim().equals("")) {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
                    return;
                }

                // These values become readable through the getters as soon as validation passes,
                // even if the user later cancels a confirmation.
                codiceTipoVino = codice;
                descizioneTipoVino = descrizione;
                statoFisicoTipoVino = stato_fisico;
                volume_nomTipoVino = volume_nom;
                categoria = cat_prod;
                attocert = atto_cert;

                // Edit path: delete all linked-article rows, update the product, and re-insert the
                // current linked rows, all in one request.
                if (flag_modifica) {
                    //controllo se movimentato
                    if (checkIFMov(codiceTipoVino)) {
                        // A product with movements can still be changed, but only after a typed
                        // confirmation.
                        TextInputDialog dialog = new TextInputDialog("");
                        dialog.setTitle("SICUREZZA");
                        dialog.setHeaderText("ATTENZIONE !! Prodotto già movimentato, il salvataggio di questo prodotto potrebbe causare problemi per l'invio al SIAN, Procedere ? ");
                        dialog.setContentText("Password (PROCEDI):");
                        Optional<String> result = dialog.showAndWait();
                        if (result.isPresent()) {
                            if (!result.get().trim().equals("PROCEDI")) {
                                return;
                            }
                        } else {
                            return;
                        }

                    }
                    // Value and type matrices hold one row per statement: the delete, the update,
                    // then one row per article. 35 columns covers the widest statement in this
                    // method.
                    String[][] valore = null;
                    String[][] tipo_val = null;
                    valore = new String[lista_table_search_art_mexal.size() + 2][35];
                    tipo_val = new String[lista_table_search_art_mexal.size() + 2][35];
                    int iter = 0;
                    // Number of bound values per statement, in statement order: 0 for the delete,
                    // 30 for the update, 10 per article. With two articles the list is 0, 30, 10,
                    // 10.
                    List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
                    tipoSQL = new ArrayList<String>();
                    strSQL = new ArrayList<String>();
                    lastID = new ArrayList<Boolean>();
                    //delete from gen_tipo_vino_ana_mx 
                    lenghtBidimensionalArray.add(0);
                    // Removes every stored link, so articles removed from the table disappear and
                    // the remaining ones are inserted again below.
                    strSQL.add("DELETE FROM gen_tipo_vino_ana_mx WHERE id_tipo_vino_ana='" + id_damodif + "' AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
                    tipoSQL.add("delete");
                    valore[iter][0] = "";
                    tipo_val[iter][0] = "";
                    lastID.add(false);
                    iter++;
                    //modifica anagrafica prodotto 
                    lenghtBidimensionalArray.add(30);
                    // Thirty markers, filled from valore row 1 in the same order. The key stays
                    // id_damodif, so the product code never changes through this statement.
                    strSQL.add("UPDATE  gen_tipo_vino_ana "
                            + "SET "
                            + "descrizione=?,"
                            + "sian_cat_prodotto=?,"
                            + "sian_cod_stato_fisico=?,"
                            + "sian_annata=?,"
                            + "sian_classificazione=?,"
                            + "sian_atto_certificato=?,"
                            + "sian_codice_dop_igp=?,"
                            + "sian_colore=?,"
                            + "sian_biologico=?,"
                            + "sian_cod_ebac=?,"
                            + "sian_origine_uve=?,"
                            + "sian_paese=?,"
                            + "sian_paese_provenienza=?,"
                            + "sian_cod_zona_viticola=?,"
                            + "sian_varieta=?,"
                            + "sian_perc_varieta=?,"
                            + "sian_altre_varieta=?,"
                            + "sian_cod_sottozona=?,"
                            + "sian_cod_vigna=?,"
                            + "sian_menzioni=?,"
                            + "sian_pratiche_eno=?,"
                            + "sian_metodo_pratica_eno=?,"
                            + "sian_massa_volumica=?,"
                            + "sian_annata_percentuale=?,"
                            + "sian_volume_nominale=?,"
                            + "sian_cod_partita_gg_inv=?,"
                            + "altre_raspi=?,"
                            + "altre_vinacce=?,"
                            + "altre_cali_uva=?,"
                            + "altre_cali_mosto=?"
                            + "WHERE id='" + id_damodif + "' AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
                    tipoSQL.add("insert");

                    // The order of these values must follow the SET list above, from index 0 for
                    // descrizione to index 29 for altre_cali_mosto.
                    valore[iter][0] = descrizione;
                    valore[iter][1] = cat_prod;
                    valore[iter][2] = stato_fisico;
                    valore[iter][3] = annata;
                    valore[iter][4] = classificazione;
                    valore[iter][5] = atto_cert;
                    valore[iter][6] = codice_dop;
                    valore[iter][7] = colore;
                    valore[iter][8] = biologico;
                    valore[iter][9] = codice_ebacchus;
                    valore[iter][10] = origine_uve;
                    valore[iter][11] = provenienza;
                    valore[iter][12] = paeseprov;
                    valore[iter][13] = zona_viticola;
                    valore[iter][14] = varieta;
                    valore[iter][15] = percent_var;
                    valore[iter][16] = altra_varieta;
                    valore[iter][17] = sotto_zona;
                    valore[iter][18] = vigna;
                    valore[iter][19] = menzioni;
                    valore[iter][20] = praticheeno;
                    valore[iter][21] = metodo_pratica_eno;
                    valore[iter][22] = massa_vol;
                    valore[iter][23] = annata_percentuale;
                    valore[iter][24] = volume_nom;
                    valore[iter][25] = codice_partita;
                    valore[iter][26] = altre_raspi;
                    valore[iter][27] = altre_vinacce;
                    // The two loss percentages are written as 0.0 on every save.
                    valore[iter][28] = "0.0";
                    valore[iter][29] = "0.0";

                    // Every value is typed as a string except positions 22 to 24 and 26 to 29,
                    // which are sent as double; position 25, the partition code, stays a string.
                    tipo_val[iter][0] = "string";
                    tipo_val[iter][1] = "string";
                    tipo_val[iter][2] = "string";
                    tipo_val[iter][3] = "string";
                    tipo_val[iter][4] = "string";
                    tipo_val[iter][5] = "string";
                    tipo_val[iter][6] = "string";
                    tipo_val[iter][7] = "string";
                    tipo_val[iter][8] = "string";
                    tipo_val[iter][9] = "string";
                    tipo_val[iter][10] = "string";
                    tipo_val[iter][11] = "string";
                    tipo_val[iter][12] = "string";
                    tipo_val[iter][13] = "string";
                    tipo_val[iter][14] = "string";
                    tipo_val[iter][15] = "string";
                    tipo_val[iter][16] = "string";
                    tipo_val[iter][17] = "string";
                    tipo_val[iter][18] = "string";
                    tipo_val[iter][19] = "string";
                    tipo_val[iter][20] = "string";
                    tipo_val[iter][21] = "string";
                    tipo_val[iter][22] = "double";
                    tipo_val[iter][23] = "double";
                    tipo_val[iter][24] = "double";
                    tipo_val[iter][25] = "string";
                    tipo_val[iter][26] = "double";
                    tipo_val[iter][27] = "double";
                    tipo_val[iter][28] = "double";
                    tipo_val[iter][29] = "double";
                    lastID.add(false);
                    iter++;
                    //modifica anagrafica articoli mexal 
                    for (int i = 0; i < lista_table_search_art_mexal.size(); i++) {
                        // Each article insert adds one lastID flag and ten bound values.
                        lastID.add(false);
                        lenghtBidimensionalArray.add(10);
                        tipo_val[iter][0] = "string";
                        tipo_val[iter][1] = "string";
                        tipo_val[iter][2] = "int";
                        tipo_val[iter][3] = "string";
                        tipo_val[iter][4] = "string";
                        tipo_val[iter][5] = "string";
                        tipo_val[iter][6] = "string";
                        tipo_val[iter][7] = "string";
                        tipo_val[iter][8] = "string";
                        tipo_val[iter][9] = "string";

                        valore[iter][0] = FXMLDocumentController.GLOBAL_AZIENDA;
                        valore[iter][1] = FXMLDocumentController.GLOBAL_SOTTOAZZ;
                        // The product id goes in as text and is typed int for the server.
                        valore[iter][2] = id_damodif + "";
                        valore[iter][3] = lista_table_search_art_mexal.get(i).getColumn_codice();
                        valore[iter][4] = lista_table_search_art_mexal.get(i).getColumn_descrizione();
                        valore[iter][5] = lista_table_search_art_mexal.get(i).getColumn_iva();
                        valore[iter][6] = lista_table_search_art_mexal.get(i).getColumn_um();
                        valore[iter][7] = lista_table_search_art_mexal.get(i).getColumn_codalt();
                        valore[iter][8] = FXMLDocumentController.GLOBAL_ICQRF;
                        valore[iter][9] = FXMLDocumentController.GLOBAL_CODCOMM;

                        tipoSQL.add("insert");
                        strSQL.add("INSERT INTO gen_tipo_vino_ana_mx "
                                + "(azienda,sotto_az,id_tipo_vino_ana,codice,descrizione,iva,um,cod_alternativo,icqrf,cod_committente) VALUES(?,?,?,?,?,?,?,?,?,?)");
                        iter++;
                    }

                    // The whole batch goes in one request. On failure the raw reply is shown and
                    // the form keeps its contents, so the user can retry.
                    strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_val, valore, lastID, lenghtBidimensionalArray);
                    data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                    // Success resets the form, leaves edit mode and reloads the list.
                    if (!data_select.contains("#ERR:")) {
                        toast.startToast("Salvataggio avvenuto con successo", "SUCCESSO", "Prodotto");
                        clearCampi();
                        flag_modifica = false;
                        refreshLista();
                    } else {
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    }

                } else {
                    //CREAZIONE                    
                    try {
                        // Create path: first check whether the code is already used, then send the
                        // product insert, the id capture and the article inserts in one request.
                        tipoSQL = new ArrayList<String>();
                        strSQL = new ArrayList<String>();
                        lastID = new ArrayList<Boolean>();
                        List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
                        //CHIEDO ANAGRAFICA SE CODICE ESISTENTE
                        lenghtBidimensionalArray.add(0);
                        lastID.add(false);
                        tipoSQL.add("select");
                        // The code is escaped the same way as in sqlEscape before being quoted.
                        strSQL.add("SELECT descrizione FROM gen_tipo_vino_ana WHERE codice='" + codice.toUpperCase().replace("\\", "\\\\").replace("'", "''") + "' AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
                        strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, lenghtBidimensionalArray);
                        data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                        if (data_select.contains("#ERR:")) {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                            return;
                        }
                        // Any row in the reply means the code is taken, and the save stops with a
                        // notice.
                        if (!data_select.equals("[]")) {
                            toast.startToast("Codice Prodotto già utilizzato.", "INFORMAZIONE", "Prodotto");
                            return;
                        }
                        //INSERIMENTO                        
                        tipoSQL = new ArrayList<String>();
                        strSQL = new ArrayList<String>();
                        String[][] tipo_ins = null;
                        String[][] valore = null;
                        // Two fixed statements, the product insert and the id capture, plus one
                        // per article.
                        tipo_ins = new String[2 + lista_table_search_art_mexal.size()][35];
                        valore = new String[2 + lista_table_search_art_mexal.size()][35];
                        lenghtBidimensionalArray = new ArrayList<Integer>();
                        List<Boolean> last_ID = new ArrayList<Boolean>();
                        last_ID.add(false);
                        // Bound values per statement: 35 for the product insert, 0 for the id
                        // capture, 10 per article.
                        lenghtBidimensionalArray.add(35);
                        tipo_ins[0][0] = "string";
                        tipo_ins[0][1] = "string";
                        tipo_ins[0][2] = "string";
                        tipo_ins[0][3] = "string";
                        tipo_ins[0][4] = "string";
                        tipo_ins[0][5] = "string";
                        tipo_ins[0][6] = "string";
                        tipo_ins[0][7] = "string";
                        tipo_ins[0][8] = "string";
                        tipo_ins[0][9] = "string";
                        tipo_ins[0][10] = "string";
                        tipo_ins[0][11] = "string";
                        tipo_ins[0][12] = "string";
                        tipo_ins[0][13] = "string";
                        tipo_ins[0][14] = "string";
                        tipo_ins[0][15] = "string";
                        tipo_ins[0][16] = "string";
                        tipo_ins[0][17] = "string";
                        tipo_ins[0][18] = "string";
                        tipo_ins[0][19] = "string";
                        tipo_ins[0][20] = "string";
                        tipo_ins[0][21] = "string";
                        tipo_ins[0][22] = "string";
                        tipo_ins[0][23] = "string";
                        tipo_ins[0][24] = "string";
                        tipo_ins[0][25] = "double";
                        tipo_ins[0][26] = "double";
                        tipo_ins[0][27] = "double";
                        tipo_ins[0][28] = "double";
                        tipo_ins[0][29] = "double";
                        tipo_ins[0][30] = "double";
                        tipo_ins[0][31] = "double";
                        tipo_ins[0][32] = "string";
                        tipo_ins[0][33] = "string";
                        tipo_ins[0][34] = "string";
                        // Row 0 follows the INSERT column list exactly; positions 25 to 31 are the
                        // numeric columns typed as double.
                        valore[0][0] = FXMLDocumentController.GLOBAL_AZIENDA;
                        valore[0][1] = FXMLDocumentController.GLOBAL_SOTTOAZZ;
                        valore[0][2] = codice;
                        valore[0][3] = descrizione;
                        valore[0][4] = cat_prod;
                        valore[0][5] = stato_fisico;
                        valore[0][6] = annata;
                        valore[0][7] = classificazione;
                        valore[0][8] = atto_cert;
                        valore[0][9] = codice_dop;
                        valore[0][10] = colore;
                        valore[0][11] = biologico;
                        valore[0][12] = codice_ebacchus;
                        valore[0][13] = origine_uve;
                        valore[0][14] = provenienza;
                        valore[0][15] = paeseprov;
                        valore[0][16] = zona_viticola;
                        valore[0][17] = varieta;
                        valore[0][18] = percent_var;
                        valore[0][19] = altra_varieta;
                        valore[0][20] = sotto_zona;
                        valore[0][21] = vigna;
                        valore[0][22] = menzioni;
                        valore[0][23] = praticheeno;
                        valore[0][24] = metodo_pratica_eno;
                        valore[0][25] = massa_vol;
                        valore[0][26] = annata_percentuale;
                        valore[0][27] = volume_nom;
                        valore[0][28] = altre_raspi;//% altre raspi
                        valore[0][29] = altre_vinacce;//% altre vinacce
                        valore[0][30] = "0.0"; //% cali uva
                        valore[0][31] = "0.0"; //% cali mosto
                        valore[0][32] = FXMLDocumentController.GLOBAL_ICQRF;
                        valore[0][33] = codice_partita;
                        valore[0][34] = FXMLDocumentController.GLOBAL_CODCOMM;
                        // Row 0 belongs to the product insert, so the next statements start at row
                        // 1.
                        int iter = 1;
                        tipoSQL.add("insert");
                        strSQL.add("INSERT INTO gen_tipo_vino_ana "
                                + "(azienda,sotto_az,codice,descrizione,sian_cat_prodotto,"
                                + "sian_cod_stato_fisico,sian_annata,sian_classificazione,sian_atto_certificato,"
                                + "sian_codice_dop_igp,sian_colore,sian_biologico,sian_cod_ebac,sian_origine_uve,"
                                + "sian_paese,sian_paese_provenienza,sian_cod_zona_viticola,sian_varieta,sian_perc_varieta,"
                                + "sian_altre_varieta,sian_cod_sottozona,sian_cod_vigna,sian_menzioni,sian_pratiche_eno,"
                                + "sian_metodo_pratica_eno,sian_massa_volumica,sian_annata_percentuale,sian_volume_nominale,"
                                + "altre_raspi,altre_vinacce,altre_cali_uva,altre_cali_mosto,icqrf,sian_cod_partita_gg_inv,cod_committente)"
                                + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                        last_ID.add(false);

                        //memorizza l'id appena inserito per le righe degli articoli mexal
                        tipoSQL.add("insert");
                        // Stores the new product's id in a session variable. This statement must
                        // come right after the product insert, because LAST_INSERT_ID reflects the
                        // latest insert.
                        strSQL.add("SET @id_tipovinoana:=(LAST_INSERT_ID());");
                        lenghtBidimensionalArray.add(0);
                        tipo_ins[iter][0] = "";
                        valore[iter][0] = "";

                        //UGUALE IN MODIFICA SOLO STRINGA DIFFERENTE
                        iter++;
                        for (int i = 0; i < lista_table_search_art_mexal.size(); i++) {
                            last_ID.add(false);
                            lenghtBidimensionalArray.add(10);
                            tipo_ins[iter][0] = "string";
                            tipo_ins[iter][1] = "string";
                            tipo_ins[iter][2] = "int";
                            tipo_ins[iter][3] = "string";
                            tipo_ins[iter][4] = "string";
                            tipo_ins[iter][5] = "string";
                            tipo_ins[iter][6] = "string";
                            tipo_ins[iter][7] = "string";
                            tipo_ins[iter][8] = "string";
                            tipo_ins[iter][9] = "string";

                            valore[iter][0] = FXMLDocumentController.GLOBAL_AZIENDA;
                            valore[iter][1] = FXMLDocumentController.GLOBAL_SOTTOAZZ;
                            // The id slot carries the variable name @id_tipovinoana, which refers
                            // to the id captured by the previous statement, so the article inserts
                            // must follow it in the same request.
                            valore[iter][2] = "@id_tipovinoana";
                            valore[iter][3] = lista_table_search_art_mexal.get(i).getColumn_codice();
                            valore[iter][4] = lista_table_search_art_mexal.get(i).getColumn_descrizione();
                            valore[iter][5] = lista_table_search_art_mexal.get(i).getColumn_iva();
                            valore[iter][6] = lista_table_search_art_mexal.get(i).getColumn_um();
                            valore[iter][7] = lista_table_search_art_mexal.get(i).getColumn_codalt();
                            valore[iter][8] = FXMLDocumentController.GLOBAL_ICQRF;
                            valore[iter][9] = FXMLDocumentController.GLOBAL_CODCOMM;

                            tipoSQL.add("insert");
                            strSQL.add("INSERT INTO gen_tipo_vino_ana_mx "
                                    + "(azienda,sotto_az,id_tipo_vino_ana,codice,descrizione,iva,um,cod_alternativo,icqrf,cod_committente) VALUES(?,?,?,?,?,?,?,?,?,?)");
                            iter++;
                        }
                        // last_ID holds one flag for the initial slot, one added after the product
                        // insert and one per article.
                        strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, last_ID, lenghtBidimensionalArray);
                        data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                        // On failure the raw reply is shown, and nothing further runs.
                        if (data_select.contains("#ERR:")) {
                            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                            return;
                        }
                        toast.startToast("Operazione completata.", "SUCCESSO", "Prodotto");

                    } catch (JSONException ex) {
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        return;
                    }
                }

                //Se il prodotto Sian viene modificato chiedere se si vuole
                //modificare tutta l'anagrafica di tutti i prodotti wbs collegati
                //con questo prodotto per l'invio al sian
                List<String> prodottiWBSstessoSIAN = controlloProdottoCollegatoAlSIAN(codiceTipoVino);
                // Runs after either path: other products sharing this product's codice_sian may be
                // given the same data.
                if (prodottiWBSstessoSIAN.size() > 0) {
                    TextInputDialog dialog = new TextInputDialog("");
                    dialog.setTitle("SICUREZZA");
                    dialog.setHeaderText("Modificare l'anagrafica (SIAN) di tutti i prodotti collegati ad esso ?\n"
                            + prodottiWBSstessoSIAN.toString());
                    dialog.setContentText("Password (PROCEDI):");

                    Optional<String> result = dialog.showAndWait();
                    if (result.isPresent()) {
                        // Only the typed confirmation word starts the copy; otherwise the save
                        // ends without it.
                        if (result.get().trim().equals("PROCEDI")) {//CHECK PASSWORD

                            String[][] valore = null;
                            String[][] tipo_val = null;
                            // One update per linked product, each with 30 values: 29 data columns
                            // plus the product code for the WHERE clause.
                            valore = new String[prodottiWBSstessoSIAN.size()][35];
                            tipo_val = new String[prodottiWBSstessoSIAN.size()][35];
                            List<Integer> lenghtBidimensionalArray = new ArrayList<Integer>();
                            data_select = "";
                            // The shared statement lists are emptied and reused for this batch.
                            strSQL.clear();
                            tipoSQL.clear();
                            int iter = 0;
                            for (int i = 0; i < prodottiWBSstessoSIAN.size(); i++) {
                                // This update leaves out the nominal volume, so the linked
                                // products keep their own value.
                                lenghtBidimensionalArray.add(30);
                                strSQL.add("UPDATE  gen_tipo_vino_ana "
                                        + "SET "
                                        + "descrizione=?,"
                                        + "sian_cat_prodotto=?,"
                                        + "sian_cod_stato_fisico=?,"
                                        + "sian_annata=?,"
                                        + "sian_classificazione=?,"
                                        + "sian_atto_certificato=?,"
                                        + "sian_codice_dop_igp=?,"
                                        + "sian_colore=?,"
                                        + "sian_biologico=?,"
                                        + "sian_cod_ebac=?,"
                                        + "sian_origine_uve=?,"
                                        + "sian_paese=?,"
                                        + "sian_paese_provenienza=?,"
                                        + "sian_cod_zona_viticola=?,"
                                        + "sian_varieta=?,"
                                        + "sian_perc_varieta=?,"
                                        + "sian_altre_varieta=?,"
                                        + "sian_cod_sottozona=?,"
                                        + "sian_cod_vigna=?,"
                                        + "sian_menzioni=?,"
                                        + "sian_pratiche_eno=?,"
                                        + "sian_metodo_pratica_eno=?,"
                                        + "sian_massa_volumica=?,"
                                        + "sian_annata_percentuale=?,"
                                        + "sian_cod_partita_gg_inv=?,"
                                        + "altre_raspi=?,"
                                        + "altre_vinacce=?,"
                                        + "altre_cali_uva=?,"
                                        + "altre_cali_mosto=?"
                                        + "WHERE codice=? "
                                        + "AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' "
                                        + "AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                                        + "AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' "
                                        + "AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
                                tipoSQL.add("insert");

                                valore[iter][0] = descrizione;
                                valore[iter][1] = cat_prod;
                                valore[iter][2] = stato_fisico;
                                valore[iter][3] = annata;
                                valore[iter][4] = classificazione;
                                valore[iter][5] = atto_cert;
                                valore[iter][6] = codice_dop;
                                valore[iter][7] = colore;
                                valore[iter][8] = biologico;
                                valore[iter][9] = codice_ebacchus;
                                valore[iter][10] = origine_uve;
                                valore[iter][11] = provenienza;
                                valore[iter][12] = paeseprov;
                                valore[iter][13] = zona_viticola;
                                valore[iter][14] = varieta;
                                valore[iter][15] = percent_var;
                                valore[iter][16] = altra_varieta;
                                valore[iter][17] = sotto_zona;
                                valore[iter][18] = vigna;
                                valore[iter][19] = menzioni;
                                valore[iter][20] = praticheeno;
                                valore[iter][21] = metodo_pratica_eno;
                                valore[iter][22] = massa_vol;
                                valore[iter][23] = annata_percentuale;
                                // Index 24 here is the partition code, one place earlier than in
                                // the edit update, because the volume column is missing from this
                                // statement.
                                valore[iter][24] = codice_partita;
                                valore[iter][25] = altre_raspi;
                                valore[iter][26] = altre_vinacce;
                                valore[iter][27] = "0.0";
                                valore[iter][28] = "0.0";

                                tipo_val[iter][0] = "string";
                                tipo_val[iter][1] = "string";
                                tipo_val[iter][2] = "string";
                                tipo_val[iter][3] = "string";
                                tipo_val[iter][4] = "string";
                                tipo_val[iter][5] = "string";
                                tipo_val[iter][6] = "string";
                                tipo_val[iter][7] = "string";
                                tipo_val[iter][8] = "string";
                                tipo_val[iter][9] = "string";
                                tipo_val[iter][10] = "string";
                                tipo_val[iter][11] = "string";
                                tipo_val[iter][12] = "string";
                                tipo_val[iter][13] = "string";
                                tipo_val[iter][14] = "string";
                                tipo_val[iter][15] = "string";
                                tipo_val[iter][16] = "string";
                                tipo_val[iter][17] = "string";
                                tipo_val[iter][18] = "string";
                                tipo_val[iter][19] = "string";
                                tipo_val[iter][20] = "string";
                                tipo_val[iter][21] = "string";
                                tipo_val[iter][22] = "double";
                                tipo_val[iter][23] = "double";
                                tipo_val[iter][24] = "string";
                                tipo_val[iter][25] = "double";
                                tipo_val[iter][26] = "double";
                                tipo_val[iter][27] = "double";
                                tipo_val[iter][28] = "double";
                                // The last value fills the codice marker of the WHERE clause.
                                valore[iter][29] = prodottiWBSstessoSIAN.get(i);
                                tipo_val[iter][29] = "string";
                                lastID.add(false);
                                iter++;
                            }
                            // All the updates travel in one request.
                            strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_val, valore, lastID, lenghtBidimensionalArray);
                            data_select = this.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);

                            if (!data_select.contains("#ERR:")) {
                                toast.startToast("Salvataggio avvenuto con successo", "SUCCESSO", "Prodotto");
                            } else {
                                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                            }

                        }
                    }
                }
                // Empty when the product has no codice_sian in sian_comparatore; nothing is sent
                // then.
                String codsian = getCodiceSIAN(codiceTipoVino);
                if (!codsian.equals("")) {
                    TextInputDialog dialog = new TextInputDialog("");
                    dialog.setTitle("SICUREZZA");
                    dialog.setHeaderText("Inviare la modifica dell'anagrafica sul SIAN, del codice secondario " + codsian + " ?");
                    dialog.setContentText("Password (PROCEDI):");
                    Optional<String> result = dialog.showAndWait();
                    if (result.isPresent()) {
                        if (result.get().trim().equals("PROCEDI")) {//CHECK PASSWORD

                            // Twenty-seven parameters in a fixed order, joined with & to form the
                            // query of the address opened below.
                            String p1 = FXMLDocumentController.GLOBAL_ICQRF;
                            String p2 = codsian;
                            String p3 = altra_varieta;
                            String p4 = codice_ebacchus;
                            String p5 = annata;
                            String p6 = annata_percentuale;
                            String p7 = codice_dop;
                            String p8 = menzioni;
                            String p9 = varieta;
                            String p10 = codice_partita;
                            String p11 = sotto_zona;
                            String p12 = stato_fisico;
                            String p13 = vigna;
                            String p14 = zona_viticola;
                            String p15 = cat_prod;
                            String p16 = biologico;
                            String p17 = classificazione;
                            String p18 = colore;
                            String p19 = "";//codice idoneita
                            String p20 = provenienza;
                            String p21 = massa_vol;
                            String p22 = origine_uve;
                            String p23 = atto_cert;
                            String p24 = paeseprov;
                            String p25 = praticheeno;
                            String p26 = percent_var;
                            String p27 = "";//descrizione idoneita
                            // With certificate act 2 and a physical state other than 2, the user
                            // picks a suitability entry whose code and description become p19 and
                            // p27.
                            if (atto_cert.equals("2") && !stato_fisico.equals("2")) {
                                ObservableList<IdoneitaImbSfuso> lista_cmbxidoneita_aq = FXCollections.observableArrayList();
                                // The reply lists entries inside brackets, separated by commas,
                                // each as code#@description#@body; the text null is removed first.
                                String res = FXMLDocumentController.ricerca.idoneitaAnagGiacenza(codiceTipoVino).replace("null", "");
                                if (res.contains("#ERR:")) {
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", res);
                                    return;
                                }
                                if (!res.equals("[]")) {
                                    // For example, [12#@A#@B,15#@C#@D] becomes two entries, 12/A/B
                                    // and 15/C/D.
                                    String[] row = res.replace("[", "").replace("]", "").split(",");
                                    for (int i = 0; i < row.length; i++) {
                                        // Limit -1 keeps empty trailing parts, so a missing last
                                        // field stays an empty string.
                                        String[] rowinrow = row[i].split("\\#@", -1);
                                        if (rowinrow.length > 0) {
                                            lista_cmbxidoneita_aq.add(new IdoneitaImbSfuso(rowinrow[0], rowinrow[1], rowinrow[2]));
                                        }
                                    }

                                    int ui = 0;
                                    // Each entry is shown as code | description | body, the same
                                    // form that is split back below.
                                    if (lista_cmbxidoneita_aq.size() > 0) {//SCELTA IDONEITA IMBALLO
                                        List l = new ArrayList();
                                        for (int i = 0; i < lista_cmbxidoneita_aq.size(); i++) {
                                            l.add(lista_cmbxidoneita_aq.get(ui).getCodice() + " | " + lista_cmbxidoneita_aq.get(ui).getDescrizione() + " | " + lista_cmbxidoneita_aq.get(ui).getEntecert());
                                            ui++;
                                        }
                                        String ido = choiceInputDialog("Idoneita", "Scegli l'idoneità", "Idoneita ", l);
                                        if (!ido.equals("")) {
                                            // For example, choosing 12 | A | B gives p19 = 12 and
                                            // p27 = A.
                                            String[] val = ido.split(" \\| ");
                                            p19 = val[0].trim();
                                            p27 = val[1].trim();
                                        }
                                    }
                                }
                            }
                            String passo = p1 + "&" + p2 + "&" + p3 + "&" + p4 + "&" + p5 + "&" + p6 + "&"
                                    + p7 + "&" + p8 + "&" + p9 + "&" + p10 + "&" + p11 + "&" + p12 + "&" + p13
                                    + "&" + p14 + "&" + p15 + "&" + p16 + "&" + p17 + "&" + p18 + "&" + p19 + "&" + p20
                                    + "&" + p21 + "&" + p22 + "&" + p23 + "&" + p24 + "&" + p25 + "&" + p26 + "&" + p27;
                            String dd = "http://sian-gateway.example/WBS/ModificaAnagraficaProdottoWBS.aspx";
                            URI base = new URI(dd);
                            // This multi-argument URI constructor quotes characters that are
                            // illegal in a query, so values with spaces or similar characters
                            // still form a valid address.
                            URI address = new URI(base.getScheme(), base.getAuthority(), base.getPath(), passo, null);
                            Desktop ds = Desktop.getDesktop();
                            // Opening the browser runs on its own thread; the success notice below
                            // does not wait for it.
                            new Thread(() -> {
                                try {
                                    ds.browse(address);
                                } catch (IOException ex) {
                                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                }
                            }).start();
                            toast.startToast("Invio della modifica effettuato con successo", "SUCCESSO", "Prodotto");
                        }
                    }
                }
                // After either path the form is reset and the list reloaded.
                clearCampi();
                flag_modifica = false;
                refreshLista();
                // When this window was opened for creation from another window, it closes after
                // saving.
                if (flag_creatipovino == true) {
                    Stage stage = (Stage) btn_salva_tipovino.getScene().getWindow();
                    stage.close();
                }
            }
        } catch (NumberFormatException | IOException | URISyntaxException | JSONException ex) {
            // Failures in number parsing, I/O, address building or JSON end the save with an
            // alert; statements already sent stay applied.
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }


    /**
     * Shows a choice dialog with no preselection and returns the chosen text, or an empty string
     * when the result is empty.
     */
    public String choiceInputDialog(String title, String headerText, String contentText, List choices) {
        final ChoiceDialog<String> choice = new javafx.scene.control.ChoiceDialog<>(null, choices);
        // The converter ignores which button was pressed, so Cancel after picking an entry still
        // returns that entry; only a null selection gives an empty result.
        choice.setResultConverter(button -> choiceResult(choice, button));
        choice.setTitle(title);
        choice.setHeaderText(headerText);
        choice.setContentText(contentText);
        Optional<String> result = choice.showAndWait();
        if (result.isPresent()) {
            return choice.getSelectedItem();
        } else {
            return "";
        }
    }

    /**
     * Result converter for choiceInputDialog.
     */
    private static String choiceResult(final ChoiceDialog<String> choice, final ButtonType button) {
        return choice.getSelectedItem();
    }

    /**
     * Escapes backslashes first, then quotes with a backslash: a'b becomes a\'b, and c\ becomes
     * c\\. In the reverse order, the backslash added before a quote would itself be doubled and
     * end the literal. A null value throws, so callers wrap the value with String.valueOf.
     */
    private static String escapeSqlLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Returns the codice_sian linked to the product code in sian_comparatore: the last one read
     * when several exist, or an empty string when there is none.
     */
    private String getCodiceSIAN(String prodotto) throws JSONException {

        String res = "";
        tipoSQL = new ArrayList<>();
        strSQL = new ArrayList<>();
        lastID = new ArrayList<>();
        lastID.add(false);
        tipoSQL.add("select");
        String sql = "SELECT codice_sian from sian_comparatore AS a LEFT JOIN gen_tipo_vino_ana AS b ON a.id_prodotto=b.id  WHERE "
                + "b.codice='" + escapeSqlLiteral(String.valueOf(prodotto)) + "' AND b.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND b.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND b.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND b.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' "
                + "GROUP BY a.codice_sian";
        strSQL.add(sql);
        String str = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
        data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        JSONArray ar = jsonUtil.strJsonToJSONArray(data_select);
        for (int i = 0; i < ar.length(); i++) {//per ogni struttura

            JSONObject obj = ar.getJSONObject(i);
            res = obj.getString("codice_sian");
        }
        return res;
    }

    /**
     * Lists the codes of other products that share this product's codice_sian. The nested selects
     * find the product's id, then its codice_sian, then every product mapped to that code, and the
     * last condition excludes the product itself.
     */
    private List<String> controlloProdottoCollegatoAlSIAN(String prodotto) throws JSONException {
        List<String> res = new ArrayList<>();
        String ret = "";
        tipoSQL = new ArrayList<>();
        strSQL = new ArrayList<>();
        lastID = new ArrayList<>();
        lastID.add(false);
        tipoSQL.add("select");
        String sql = "SELECT b.codice FROM sian_comparatore AS a LEFT JOIN gen_tipo_vino_ana AS b ON a.id_prodotto=b.id WHERE a.codice_sian =(SELECT codice_sian FROM sian_comparatore WHERE "
                + "id_prodotto=(SELECT id FROM gen_tipo_vino_ana WHERE codice='" + escapeSqlLiteral(String.valueOf(prodotto)) + "' AND "
                + "azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' "
                + " "
                + "))"
                + " AND b.codice<>'" + escapeSqlLiteral(String.valueOf(prodotto)) + "' ";
        strSQL.add(sql);
        String str = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
        data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        JSONArray ar = jsonUtil.strJsonToJSONArray(data_select);
        for (int i = 0; i < ar.length(); i++) {//per ogni struttura

            JSONObject obj = ar.getJSONObject(i);
            res.add(obj.getString("codice"));
        }
        return res;
    }

    /**
     * Returns the raw reply of the lookup: [] when no other product links the article code, row
     * data when one does, or text containing #ERR on failure.
     */
    private String controlloAnagraficaArticoloMexalEsiste(String art_mx, int id_prod) throws JSONException {
        String ret = "";
        tipoSQL = new ArrayList<>();
        strSQL = new ArrayList<>();
        lastID = new ArrayList<>();
        lastID.add(false);
        tipoSQL.add("select");
        String sql = "SELECT a.id FROM gen_tipo_vino_ana_mx AS a WHERE a.codice='" + escapeSqlLiteral(art_mx) + "' "
                + "AND a.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND a.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                + "AND a.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND a.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' ";

        // With an id above 0, the product's own links are ignored; with 0, every existing link
        // counts.
        if (id_prod > 0) {//controllo anche id_tipo_vino_ana
            sql += "AND a.id_tipo_vino_ana<>" + id_prod;
        }
        strSQL.add(sql);
        String str = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
        data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);

        return data_select;
    }

    /**
     * Resets every field, list and combo box to empty. It does not touch flag_modifica or
     * id_damodif, which callers set themselves.
     */
    private void clearCampi() {

        listaArtcioloMexal = new String[5];

        // Unlocks the code field that the edit loaders lock.
        editText_codice_tipovino.setEditable(true);

        editText_codice_tipovino.setDisable(false);
        lista_table_search_art_mexal.clear();//svuoto tab articoli mexal collegati
        editText_percraspi.setText("");
        editText_percvinacce.setText("");
        editText_annata.setText("");
        editText_annataperc_tipovino.setText("");
        editText_codice_tipovino.setText("");
        editText_coddopigp.setText("");
        // selectFirst picks the placeholder or null first item of each list.
        editText_codicevigna_tipovino.getSelectionModel().selectFirst();
        editText_descr_tipovino.setText("");
        editText_massavol_tipovino.setText("");
        editText_volnom_tipovino.setText("");
        //riinit combox
        cmbx_attocert_tipovino.getSelectionModel().selectFirst();
        cmbx_biologico_tipovino.getSelectionModel().selectFirst();
        // Selecting the first category fires the category listener, which reapplies the field
        // rules for that item.
        cmbx_catprod_tipovino.getSelectionModel().selectFirst();
        cmbx_origineuve_tipovino.getSelectionModel().selectFirst();
        cmbx_classificazione_tipovino.getSelectionModel().selectFirst();
        cmbx_codebacchus_tipovino.getSelectionModel().selectFirst();
        cmbx_codsottozona_tipovino.getSelectionModel().selectFirst();
        cmbx_codstatfis_tipovino.getSelectionModel().selectFirst();
        cmbx_codzonavit_tipovino.getSelectionModel().selectFirst();
        cmbx_colore_tipovino.getSelectionModel().selectFirst();
        editText_codice_partita_gg_tipovino.setText("");
        cmbx_provenienza_tipovino.getSelectionModel().selectFirst();
        // The four multi-valued tables are emptied last.
        lista_table_menzioni.clear();
        lista_table_paeseprovenienza.clear();
        lista_table_praticheenologiche.clear();
        lista_table_varieta.clear();
    }

    public void setMyPrimaryStage(Stage primaryStage) {//passa oggetto stage primario
        this.myPrimaryStage = primaryStage;
    }

    /**
     * The getters below return the values recorded by the last validated save, for the window that
     * opened this one.
     */
    public String getCodiceTipoVino() {
        return codiceTipoVino;
    }

    public String getDescrizioneTipoVino() {
        return descizioneTipoVino;
    }

    public String getCategoria() {
        return categoria;
    }

    public String getAttocert() {
        return attocert;
    }

    /**
     * Locks the list actions and the list itself, leaving only the form usable, for use as an
     * embedded editor.
     */
    public void disabledBTN() {
        btn_duplica.setDisable(true);
        btn_elimina.setDisable(true);
        btn_modifica.setDisable(true);
        btnRicerca.setDisable(true);
        btnImport.setDisable(true);
        // A disabled table also blocks the double click and the selection listener.
        table_tipo_vino_ana.setDisable(true);//disabilito anche la tabella
        btn_resetta.setDisable(true);
        btnExport.setDisable(true);
    }

    /**
     * Makes the next completed save close this window.
     */
    public void setDownAfterSave() {
        this.flag_creatipovino = true;
    }

    /**
     * Opens an existing product by code for use from another window: it locks the list actions,
     * sets the close-after-save flag and fills the single-value fields.
     */
    public void setTipoVinoCrea(String cod_tipovino) {

        try {
            btnExport.setDisable(true);
            btnImport.setDisable(true);
            this.flag_creatipovino = true;
            btn_duplica.setDisable(true);
            btn_elimina.setDisable(true);
            btn_modifica.setDisable(true);
            btn_resetta.setDisable(true);
            btnRicerca.setDisable(true);
            table_tipo_vino_ana.setDisable(true);
            // Create mode, so saving inserts; the code-exists check stops the save until the code
            // is changed.
            this.flag_modifica = false;

            tipoSQL = new ArrayList<>();
            strSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            tipoSQL.add("select");
            // The code is escaped with escapeSqlLiteral.
            strSQL.add("SELECT * FROM gen_tipo_vino_ana WHERE codice='" + escapeSqlLiteral(String.valueOf(cod_tipovino)) + "' AND azienda='"
                    + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                    + "AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "'  ");
            String str = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
            data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);  // parsing stringa json 
                // Only single-value fields are filled; the multi-valued tables and the linked
                // articles stay as they were.
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);//recupero un record dall'array
                    //valorizzo le vriabnili;
                    id_damodif = rec.getInt("id");
                    //setto i valori a video
                    editText_annata.setText(rec.getString("sian_annata"));
                    editText_annataperc_tipovino.setText(rec.getDouble("sian_annata_percentuale") + "");
                    editText_massavol_tipovino.setText(rec.getDouble("sian_massa_volumica") + "");
                    String giorni = rec.getString("sian_cod_partita_gg_inv");
                    editText_codice_partita_gg_tipovino.setText(giorni);
                    editText_volnom_tipovino.setText(rec.getDouble("sian_volume_nominale") + "");
                    editText_codice_tipovino.setText(rec.getString("codice"));
                    editText_descr_tipovino.setText(rec.getString("descrizione"));
                    editText_coddopigp.setText(rec.getString("sian_codice_dop_igp"));
                    if (rec.getString("sian_origine_uve").equals("")) {
                        cmbx_origineuve_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_origineuve_tipovino.getSelectionModel().select(rec.getString("sian_origine_uve"));
                    }
                    if (rec.getString("sian_cod_vigna").equals("")) {
                        editText_codicevigna_tipovino.getSelectionModel().selectFirst();
                    } else {
                        editText_codicevigna_tipovino.getSelectionModel().select(rec.getString("sian_cod_vigna"));
                    }
                    //CMB BX
                    if (rec.getString("sian_atto_certificato").equals("")) {
                        cmbx_attocert_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_attocert_tipovino.getSelectionModel().select(rec.getString("sian_atto_certificato"));
                    }
                    if (rec.getString("sian_biologico").equals("")) {
                        cmbx_biologico_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_biologico_tipovino.getSelectionModel().select(rec.getString("sian_biologico"));
                    }
                    if (rec.getString("sian_cat_prodotto").equals("")) {
                        cmbx_catprod_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_catprod_tipovino.getSelectionModel().select(rec.getString("sian_cat_prodotto"));
                    }
                    if (rec.getString("sian_classificazione").equals("")) {
                        cmbx_classificazione_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_classificazione_tipovino.getSelectionModel().select(rec.getString("sian_classificazione"));
                    }
                    if (rec.getString("sian_cod_ebac").equals("")) {
                        cmbx_codebacchus_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_codebacchus_tipovino.getSelectionModel().select(rec.getString("sian_cod_ebac"));
                    }
                    if (rec.getString("sian_cod_sottozona").equals("")) {
                        cmbx_codsottozona_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_codsottozona_tipovino.getSelectionModel().select(rec.getString("sian_cod_sottozona"));
                    }
                    if (rec.getString("sian_cod_stato_fisico").equals("")) {
                        cmbx_codstatfis_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_codstatfis_tipovino.getSelectionModel().select(rec.getString("sian_cod_stato_fisico"));
                    }
                    if (rec.getString("sian_cod_zona_viticola").equals("")) {
                        cmbx_codzonavit_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_codzonavit_tipovino.getSelectionModel().select(rec.getString("sian_cod_zona_viticola"));
                    }
                    if (rec.getString("sian_colore").equals("")) {
                        cmbx_colore_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_colore_tipovino.getSelectionModel().select(rec.getString("sian_colore"));
                    }
                    if (rec.getString("sian_paese").equals("")) {
                        cmbx_provenienza_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_provenienza_tipovino.getSelectionModel().select(rec.getString("sian_paese"));
                    }
                }
            } else {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }
        } catch (JSONException ex) {

            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());

        }
    }


    /**
     * Same steps as setTipoVinoCrea, with the code placed into the query as given.
     */
    public void setTipoVinoCreaImbo(String cod_tipovino) {

        try {
            btnExport.setDisable(true);
            btnImport.setDisable(true);
            this.flag_creatipovino = true;
            btn_duplica.setDisable(true);
            btn_elimina.setDisable(true);
            btn_modifica.setDisable(true);
            btn_resetta.setDisable(true);
            btnRicerca.setDisable(true);
            table_tipo_vino_ana.setDisable(true);
            flag_modifica = false;
            tipoSQL = new ArrayList<>();
            strSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            tipoSQL.add("select");
            strSQL.add("SELECT * FROM gen_tipo_vino_ana WHERE codice='" + cod_tipovino + "' "
                    + "AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                    + "AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "' "
                    + "AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' "
                    + " ");
            String str = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
            data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                //LETTURA RECORDSET JSONARRAY DATI
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    id_damodif = rec.getInt("id");
                    editText_annata.setText(rec.getString("sian_annata"));
                    editText_annataperc_tipovino.setText(rec.getDouble("sian_annata_percentuale") + "");
                    editText_massavol_tipovino.setText(rec.getDouble("sian_massa_volumica") + "");
                    String giorni = rec.getString("sian_cod_partita_gg_inv");
                    editText_codice_partita_gg_tipovino.setText(giorni);
                    editText_volnom_tipovino.setText(rec.getDouble("sian_volume_nominale") + "");
                    editText_codice_tipovino.setText(rec.getString("codice"));
                    editText_descr_tipovino.setText(rec.getString("descrizione"));
                    editText_coddopigp.setText(rec.getString("sian_codice_dop_igp"));

                    if (rec.getString("sian_origine_uve").equals("")) {
                        cmbx_origineuve_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_origineuve_tipovino.getSelectionModel().select(rec.getString("sian_origine_uve"));
                    }

                    if (rec.getString("sian_cod_vigna").equals("")) {
                        editText_codicevigna_tipovino.getSelectionModel().selectFirst();
                    } else {
                        editText_codicevigna_tipovino.getSelectionModel().select(rec.getString("sian_cod_vigna"));
                    }

                    if (rec.getString("sian_atto_certificato").equals("")) {
                        cmbx_attocert_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_attocert_tipovino.getSelectionModel().select(rec.getString("sian_atto_certificato"));
                    }
                    if (rec.getString("sian_biologico").equals("")) {
                        cmbx_biologico_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_biologico_tipovino.getSelectionModel().select(rec.getString("sian_biologico"));
                    }
                    if (rec.getString("sian_cat_prodotto").equals("")) {
                        cmbx_catprod_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_catprod_tipovino.getSelectionModel().select(rec.getString("sian_cat_prodotto"));
                    }
                    if (rec.getString("sian_classificazione").equals("")) {
                        cmbx_classificazione_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_classificazione_tipovino.getSelectionModel().select(rec.getString("sian_classificazione"));
                    }
                    if (rec.getString("sian_cod_ebac").equals("")) {
                        cmbx_codebacchus_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_codebacchus_tipovino.getSelectionModel().select(rec.getString("sian_cod_ebac"));
                    }
                    if (rec.getString("sian_cod_sottozona").equals("")) {
                        cmbx_codsottozona_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_codsottozona_tipovino.getSelectionModel().select(rec.getString("sian_cod_sottozona"));
                    }
                    if (rec.getString("sian_cod_stato_fisico").equals("")) {
                        cmbx_codstatfis_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_codstatfis_tipovino.getSelectionModel().select(rec.getString("sian_cod_stato_fisico"));
                    }
                    if (rec.getString("sian_cod_zona_viticola").equals("")) {
                        cmbx_codzonavit_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_codzonavit_tipovino.getSelectionModel().select(rec.getString("sian_cod_zona_viticola"));
                    }
                    if (rec.getString("sian_colore").equals("")) {
                        cmbx_colore_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_colore_tipovino.getSelectionModel().select(rec.getString("sian_colore"));
                    }
                    if (rec.getString("sian_paese").equals("")) {
                        cmbx_provenienza_tipovino.getSelectionModel().selectFirst();
                    } else {
                        cmbx_provenienza_tipovino.getSelectionModel().select(rec.getString("sian_paese"));
                    }

                }

            } else {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }
        } catch (JSONException ex) {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    public String getStatoFisico() {
        return statoFisicoTipoVino;
    }

    public String getVolumeNominale() {
        return volume_nomTipoVino;
    }

    @FXML
    void btnPreCancella(ActionEvent event) {

        // Marks the selected product as pre-deleted, then, one article at a time and after
        // confirmation, sends each linked article the pre-delete command with flag S.
        int id_remove = table_tipo_vino_ana.getSelectionModel().getSelectedIndex();

        ColumnTableTipoVinoAna obs = table_tipo_vino_ana.getSelectionModel().getSelectedItem();
        //** VERIFICA SELEZIONE DELLA TABELLA
        if (id_remove != -1) {
            try {
                int count = 0;
                tipoSQL = new ArrayList<>();
                strSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                // The first confirmation guards the whole operation.
                TextInputDialog dialog = new TextInputDialog("");
                dialog.setTitle("SICUREZZA");
                dialog.setHeaderText("Confermare pre-cancellazione Prodotto.\nConfermi la pre-cancellazione del Prodotto ?");
                dialog.setContentText("Password (PROCEDI):");
                Optional<String> result = dialog.showAndWait();
                if (result.isPresent()) {
                    if (!result.get().trim().equals("PROCEDI")) {
                        return;
                    }
                } else {
                    return;
                }
                ColumnTableTipoVinoAna lst = table_tipo_vino_ana.getSelectionModel().getSelectedItem();
                tipoSQL = new ArrayList<>();
                strSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                //PRECANCELLAZIONE TIPOVINO
                tipoSQL.add("update");
                // Sets cancellato=1. refreshLista shows only rows with 0, so the product leaves
                // the list until it is restored.
                strSQL.add("UPDATE gen_tipo_vino_ana SET cancellato=1  WHERE id=" + lst.getColumn_id());
                lastID.add(false);

                //PRECANCELLAZIONE ARTICOLI MEXAL
                tipoSQL.add("select");
                // Sent in the same batch as the update; its rows come back in the reply for the
                // loop below.
                strSQL.add("SELECT * FROM gen_tipo_vino_ana_mx "
                        + "WHERE id_tipo_vino_ana=" + lst.getColumn_id() + " "
                        + "AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' "
                        + "AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
                lastID.add(false);

                strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (!data_select.contains("#ERR:")) {
                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);
                        String codice_mx = obj.getString("codice");
                        TextInputDialog dialog2 = new TextInputDialog("");
                        dialog2.setTitle("SICUREZZA");
                        dialog2.setHeaderText("Confermare pre-cancellazione del Prodotto Mexal " + codice_mx + " .\nConfermi la pre-cancellazione del Prodotto ?");
                        dialog2.setContentText("Password (PROCEDI):");
                        Optional<String> result2 = dialog2.showAndWait();
                        if (result2.isPresent()) {
                            if (result2.get().trim().equals("PROCEDI")) {
                                //PRECANCELLO ARTICOLO MEXAL
                                data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "DeletePreAnaArticolo#@" + codice_mx + "#@" + FXMLDocumentController.GLOBAL_AZIENDA + "#@" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "#@S");
                                if (data_select.contains("#ERR:")) {
                                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                                    return;
                                }
                            }
                        }
                    }
                    // Reached only if every article command that was sent succeeded.
                    refreshLista();
                    toast.startToast("Operazione completata.", "SUCCESSO", "Prodotto");
                    clearCampi();
                    flag_modifica = false;
                } else {
                    util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                }

            } catch (JSONException ex) {
                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
            }

        }
    }

    @FXML
    private void btnCreaArticoloMexal() throws IOException {
        // Opens the new-article window, prefilled with the product's code and description, and
        // links the article it creates.
        String codice = editText_codice_tipovino.getText().trim();
        String descrizione = editText_descr_tipovino.getText().trim();

        // Both code and description must be filled, otherwise nothing opens.
        if (!codice.equals("") && !descrizione.equals("")) {

            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/vin/view/FinestraArticoloMexal.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Nuovo Articolo Mexal");
            stage.setScene(new Scene(loader.<Pane>load()));

            FinestraArticoloMexalController controller
                    = loader.<FinestraArticoloMexalController>getController();
            controller.setCodice(codice);
            controller.setDescrizione(descrizione);

            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            codice = controller.retCodice();
            descrizione = controller.retDescrizione();
            String iva = controller.retIVA();
            String um = controller.retUM();
            String codAlt = controller.retcodAlternativo();
            // An empty code from the window means that nothing was created.
            if (!codice.equals("")) {
                listaArtcioloMexal[0] = codice;
                listaArtcioloMexal[1] = descrizione;
                listaArtcioloMexal[2] = iva;
                listaArtcioloMexal[3] = um;
                listaArtcioloMexal[4] = codAlt;

                // Appended at quantity 0, without the duplicate and physical-state checks of
                // btnAddArticoloMexal.
                lista_table_search_art_mexal.add(new ColumnTableSearchComponenteMexal(descrizione, codice, iva, um, codAlt, "0"));
                table_ricerca_art_mexal.setItems(lista_table_search_art_mexal);
            }
        }

    }

    @FXML
    private void btnAddMenzioni() throws IOException, JSONException {
        // Opens the search window on sian_t_menzione_tradizionale and appends the chosen entry
        // unless its code is already listed.
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/vin/view/SearchTableCodiceDescrizione.fxml"));
        Parent rootLayout;
        rootLayout = (Parent) loader.load();
        Scene scene = new Scene(rootLayout);
        Stage stage = new Stage();
        List<String> check = util.checkLayout();
        String flag_layout = check.get(1);
        // Light and dark theme names get their stylesheets, the default name gets the default one,
        // and any other name gets none.
        if (!flag_layout.equals("Layout Default") && !check.equals("")) {
            if (flag_layout.equals("Layout Chiaro")) {
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
            } else if (flag_layout.equals("Layout Scuro")) {
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
            }
        } else {
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
        }
        stage.setTitle("Menzioni");
        stage.setScene(scene);
        SearchTableCodiceDescrizioneController controller
                = loader.<SearchTableCodiceDescrizioneController>getController();
        controller.setTable("sian_t_menzione_tradizionale");
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(true);
        stage.showAndWait();
        String codice = controller.getCodice();
        String descr = controller.getDescrizione();

        if (!codice.equals("")) {

            // Duplicates are found by exact code comparison.
            for (int i = 0; i < lista_table_menzioni.size(); i++) {
                if (codice.equals(lista_table_menzioni.get(i).getColumn_codice())) {
                    toast.startToast("Menzione gi\u00e0 presente.", "ERRORE", "ERRORE");
                    return;
                }
            }

            lista_table_menzioni.add(new ColumnTableCodiceDescrizione(0, codice, descr));
            table_menzioni.setItems(lista_table_menzioni);
        }
    }

    @FXML
    private void btnEliminaMenzioni() {
        // Removes the selected row; nothing happens without a selection.
        int id_remove = table_menzioni.getSelectionModel().getSelectedIndex();
        if (id_remove != -1) {
            lista_table_menzioni.remove(id_remove);
            table_menzioni.setItems(lista_table_menzioni);
        }
    }

    @FXML
    private void btnAddPraticheEnologiche() throws IOException, JSONException {
        // Same flow as btnAddMenzioni, on sian_t_pratiche_enologiche.
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/vin/view/SearchTableCodiceDescrizione.fxml"));
        Parent rootLayout;
        rootLayout = (Parent) loader.load();
        Scene scene = new Scene(rootLayout);
        Stage stage = new Stage();
        List<String> check = util.checkLayout();
        String flag_layout = check.get(1);
        if (!flag_layout.equals("Layout Default") && !check.equals("")) {
            if (flag_layout.equals("Layout Chiaro")) {
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
            } else if (flag_layout.equals("Layout Scuro")) {
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
            }
        } else {
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
        }
        stage.setTitle("Pratiche Enologiche");
        stage.setScene(scene);
        SearchTableCodiceDescrizioneController controller
                = loader.<SearchTableCodiceDescrizioneController>getController();
        controller.setTable("sian_t_pratiche_enologiche");
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(true);
        stage.showAndWait();
        String codice = controller.getCodice();
        String descr = controller.getDescrizione();

        if (!codice.equals("")) {
            for (int i = 0; i < lista_table_praticheenologiche.size(); i++) {
                if (codice.equals(lista_table_praticheenologiche.get(i).getColumn_codice())) {
                    toast.startToast("Pratica Enologica gi\u00e0 presente.", "ERRORE", "ERRORE");
                    return;
                }
            }
            lista_table_praticheenologiche.add(new ColumnTableCodiceDescrizione(0, codice, descr));
            table_praticheenologiche.setItems(lista_table_praticheenologiche);
        }
    }

    @FXML
    private void btnEliminaPraticheEnologiche() {
        int id_remove = table_praticheenologiche.getSelectionModel().getSelectedIndex();
        if (id_remove != -1) {
            lista_table_praticheenologiche.remove(id_remove);
            table_praticheenologiche.setItems(lista_table_praticheenologiche);
        }
    }


    @FXML
    private void btnAddVarieta () throws IOException, JSONException{
        // Same flow on sian_t_varieta; new rows start at 0.0 percent, to be edited in the table.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchTableCodiceDescrizione.fxml"));
        Parent rootLayout = (Parent) loader.load();
        Scene scene = new Scene(rootLayout);
        Stage stage = new Stage();
        
        //CHECK Layout
        List<String> check=util.checkLayout();
        String layout=check.get(1);
        if(layout.equals("Layout Default") || check.equals("")){
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
        }else if(layout.equals("Layout Chiaro")){
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
        }else if(layout.equals("Layout Scuro")){
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
        }
        
        stage.setTitle("Varietà");
        stage.setScene(scene);
        
        //Link Controller of Popup View
        SearchTableCodiceDescrizioneController control = loader.getController(); 
        control.setTable("sian_t_varieta");

        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(true);
        stage.showAndWait();
        
        String codice=control.getCodice();
        String descr=control.getDescrizione();
        
        if(!codice.equals("")){
           
            for (int i=0 ; i<lista_table_varieta.size();i++){
                if(codice.equals(lista_table_varieta.get(i).getColumn_codice())){
                    toast.startToast("Varietà già presente.","ERRORE","ERRORE");
                    return;
                }
            }
            
            lista_table_varieta.add(new ColumnTableVarieta(codice,descr,0.0));
            table_varieta.setItems(lista_table_varieta);
        }
    }
    
    @FXML
    private void btnEliminaVarieta () {
        // Removes the selected variety together with its percentage.
        int id_remove=table_varieta.getSelectionModel().getSelectedIndex();
	if(id_remove!=-1){
            lista_table_varieta.remove(id_remove);
            table_varieta.setItems(lista_table_varieta);
        }
    }
    
    @FXML
    private void btnEliminaPaeseProvenienza () {
        int id_remove=table_paeseprovenienza.getSelectionModel().getSelectedIndex();
	if(id_remove!=-1){
            lista_table_paeseprovenienza.remove(id_remove);
            table_paeseprovenienza.setItems(lista_table_paeseprovenienza);
        }
    }
    
    
    @FXML
    private void btnAddPaeseProvenienza (ActionEvent event) throws IOException, JSONException {
        // Same flow on sian_t_paesiiso, adding to the country table.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchTableCodiceDescrizione.fxml"));
        Parent rootLayout = (Parent) loader.load();
        Scene scene = new Scene(rootLayout);
        Stage stage = new Stage();
        
        //CHECK Layout
        List<String> check=util.checkLayout();
        String layout=check.get(1);
        if(layout.equals("Layout Default") || check.equals("")){
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
        }else if(layout.equals("Layout Chiaro")){
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
        }else if(layout.equals("Layout Scuro")){
            scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
        }
        
        stage.setTitle("Paese Provenienza");
        stage.setScene(scene);
        
        //Link Controller of Popup View
        SearchTableCodiceDescrizioneController control = loader.getController(); 
        control.setTable("sian_t_paesiiso");

        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(true);
        stage.showAndWait();
        
        String codice=control.getCodice();
        String descr=control.getDescrizione();
        
        
        if(!codice.equals("")){
           
            for (int i=0 ; i<lista_table_paeseprovenienza.size();i++){
                if(codice.equals(lista_table_paeseprovenienza.get(i).getColumn_codice())){
                    toast.startToast("Paese Provenienza già presente.","ERRORE","ERRORE");
                    return;
                }
            }
            
            lista_table_paeseprovenienza.add(new ColumnTableCodiceDescrizione(0,codice,descr));
            table_paeseprovenienza.setItems(lista_table_paeseprovenienza);
        }

    }
    
    @FXML
    private void btnRicerca () { 
        try {
            // Opens the search window for AnagTipoVino and replaces the list with its result.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml")); //Extract layout                  
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Ricerca");
            stage.setScene(new Scene((Pane) loader.load()));
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/search.png")));
            RicercaStampaOperazioneController controller = (RicercaStampaOperazioneController) loader.getController();
            controller.setOperazione("AnagTipoVino");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            String resultJSON=controller.getResult();
            
            List <String> listCodice=new ArrayList<>();          
            List <String> listDecrizione=new ArrayList<>();                
            List <String> listConfezione=new ArrayList<>(); 
            
            // An empty result reloads the full list and resets the form.
            if(resultJSON.equals("")){
                refreshLista();
                clearCampi();
                flag_modifica=false; 
                return;
            }else{
                String r="";
                if(!resultJSON.startsWith("#ERR:")){
                    lista_table_tipo_vino_ana.clear();
                    JSONArray arrayJson=jsonUtil.strJsonToJSONArray(resultJSON);
                    for(int i=0;i<arrayJson.length();i++){
                        try {
                            JSONObject rec=arrayJson.getJSONObject(i);                        
                            // A malformed row stops the fill and shows an alert, leaving the list
                            // partly filled.
                            lista_table_tipo_vino_ana.add(new ColumnTableTipoVinoAna(rec.getInt("id"),rec.getString("codice"),rec.getString("descrizione"),rec.getString("mexal"),rec.getInt("cancellato")));
                        } catch (JSONException ex) {
                            util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
                            return;
                        }
                    }
                    table_tipo_vino_ana.setItems(lista_table_tipo_vino_ana);
                }else{
                    util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",resultJSON.replace("#ERR:", ""));
                }
            }
        } catch (IOException | JSONException ex) {
            util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",ex.toString());
        }   
    }
    
    public void refreshLista() throws JSONException {
        // Local variables shadow the shared request fields and data_select, so this reload leaves
        // them untouched.
        List <String> tipoSQL=new ArrayList<>();
        List <String> strSQL=new ArrayList<>();
        List <Integer> lenghtBidimensionalArray=new ArrayList<>();
        List <Boolean> lastID=new ArrayList<>();  
        String strJson="",data_select="";
     
        lastID.add(false);
        // One row per product code, newest id first, with pre-deleted rows left out. The mexal
        // column shows a linked article code, or an empty string when none is linked.
        strSQL.add("SELECT a.cancellato,a.codice,a.descrizione,a.id,IFNULL(b.codice,'') AS mexal FROM gen_tipo_vino_ana AS a "
                + "LEFT JOIN gen_tipo_vino_ana_mx AS b ON a.id=b.id_tipo_vino_ana "
                + "WHERE a.azienda='"+FXMLDocumentController.GLOBAL_AZIENDA+"' AND a.sotto_az='"+FXMLDocumentController.GLOBAL_SOTTOAZZ+"' AND a.icqrf='"+FXMLDocumentController.GLOBAL_ICQRF+"' AND a.cod_committente='"+FXMLDocumentController.GLOBAL_CODCOMM+"' AND a.cancellato=0 "
                + "GROUP BY a.codice "
                + "ORDER BY a.id DESC ");
        tipoSQL.add("select");
        lenghtBidimensionalArray.add(0);
 
        strJson=util.makeStringJsonDB("ON",tipoSQL,strSQL,null,null,lastID,lenghtBidimensionalArray); 
        
        data_select=sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@"+strJson);
        if(!data_select.contains("#ERR:")){ 
            JSONArray arrayJson=jsonUtil.strJsonToJSONArray(data_select);
            
            lista_table_tipo_vino_ana.clear();   
            for(int i=0;i<arrayJson.length();i++){
                JSONObject rec=arrayJson.getJSONObject(i);                    
                lista_table_tipo_vino_ana.add(new ColumnTableTipoVinoAna(rec.getInt("id"),rec.getString("codice"),rec.getString("descrizione"),rec.getString("mexal"),rec.getInt("cancellato")));
            }
            table_tipo_vino_ana.setItems(lista_table_tipo_vino_ana);            
            // The list now holds no pre-deleted rows, so the restore button is hidden.
            btn_riprisitna.setVisible(false);
        }else{           
            util.alertWindow(Alert.AlertType.ERROR,"ERRORE","",data_select);           
        }
    }
   
    /**
     * Article code recorded by the last save attempt.
     */
    public String getCodMexal(){
        return global_cod_mexal;
    }


    /**
     * Given an article code, opens the product linked to it for editing. When no product links
     * that code, it clears the form and opens the article search prefilled with
     * FXMLDocumentController.GLOBAL_CODICEMEXAL.
     */
    public void modificacreaProdottodaMexal(String prodotto) throws JSONException, IOException {

        // Within this method these local lists and reply shadow the shared fields.
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";

        lastID.add(false);
        // The code is escaped through quoteSqlValue; this query has no company-scope filter.
        strSQL.add("SELECT b.id FROM gen_tipo_vino_ana_mx AS a LEFT JOIN gen_tipo_vino_ana AS b ON a.id_tipo_vino_ana=b.id WHERE a.codice='" + quoteSqlValue(prodotto) + "' ");
        tipoSQL.add("select");
        lenghtBidimensionalArray.add(0);
        str = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, lenghtBidimensionalArray);
        data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
            // Any row means the article is linked, so the product is loaded in edit mode.
            if (arrayJson.length() > 0) { //modifica
                for (int i = 0; i < arrayJson.length(); i++) {
                    clearCampi();
                    flag_modifica = true;
                    editText_codice_tipovino.setEditable(false);
                    editText_codice_tipovino.setDisable(true);
                    JSONObject rec = arrayJson.getJSONObject(i);
                    tipoSQL = new ArrayList<>();
                    strSQL = new ArrayList<>();
                    lenghtBidimensionalArray = new ArrayList<>();
                    lastID = new ArrayList<>();
                    lastID.add(false);
                    tipoSQL.add("select");
                    // Same joined query as the other edit loaders, keyed by the id found above.
                    strSQL.add("SELECT a.altre_raspi,a.altre_vinacce,a.id,a.sian_perc_varieta,a.codice,a.descrizione,a.sian_cat_prodotto,a.sian_cod_stato_fisico,a.sian_annata,a.sian_classificazione,a.sian_atto_certificato,IFNULL(c.codice,'') AS sian_codice_dop_igp,a.sian_percentuale_igp,a.sian_colore,a.sian_biologico,a.sian_cod_ebac,a.sian_origine_uve,a.sian_paese,a.sian_paese_provenienza,a.sian_cod_zona_viticola,a.sian_varieta,a.sian_altre_varieta,a.sian_cod_sottozona,a.sian_cod_vigna,a.sian_menzioni,a.sian_cod_tenore_zuccherino,a.sian_pratiche_eno,a.sian_metodo_pratica_eno,a.sian_massa_volumica,a.sian_annata_percentuale,a.sian_volume_nominale,a.sian_cod_partita_gg_inv,b.descrizione AS sian_descr_origine_uve,c.Descrizione AS sian_descr_codice_dop_igp,d.DESCRIZIONE AS sian_descr_atto_certificato FROM gen_tipo_vino_ana AS a LEFT JOIN sian_t_origineuve AS b ON a.sian_origine_uve=b.codice LEFT JOIN sian_t_dopigp AS c ON a.sian_codice_dop_igp=c.Codice LEFT JOIN sian_t_atto_certificato AS d ON a.sian_atto_certificato=d.CODICE WHERE id=" + rec.getInt("id") + " AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
                    str = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
                    data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
                    if (!data_select.contains("#ERR:")) {
                        arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                        for (int o = 0; o < arrayJson.length(); o++) {
                            rec = arrayJson.getJSONObject(o);
                            id_damodif = rec.getInt("id");
                            if (rec.getString("sian_cat_prodotto").equals("")) {
                                cmbx_catprod_tipovino.getSelectionModel().selectFirst();
                            } else {
                                cmbx_catprod_tipovino.getSelectionModel().select(rec.getString("sian_cat_prodotto"));
                            }
                            rec.getString("codice");
                            String altr_rasp = rec.get("altre_raspi").toString();
                            if (altr_rasp.equals("") || altr_rasp.equals("null")) {
                                altr_rasp = "0";
                            }
                            String altr_vinacce = rec.get("altre_vinacce").toString();
                            if (altr_vinacce.equals("") || altr_vinacce.equals("null")) {
                                altr_vinacce = "0";
                            }
                            editText_percraspi.setText(altr_rasp);
                            editText_percvinacce.setText(altr_vinacce);
                            editText_annata.setText(rec.getString("sian_annata"));
                            editText_annataperc_tipovino.setText(rec.getDouble("sian_annata_percentuale") + "");
                            editText_codice_tipovino.setText(rec.getString("codice"));
                            editText_descr_tipovino.setText(rec.getString("descrizione"));
                            editText_massavol_tipovino.setText(rec.getDouble("sian_massa_volumica") + "");
                            String giorni = rec.getString("sian_cod_partita_gg_inv");
                            editText_codice_partita_gg_tipovino.setText(giorni);
                            editText_volnom_tipovino.setText(rec.getDouble("sian_volume_nominale") + "");
                            //CODICE E DESCRIZIONE ORIGINE UVE/////
                            String origine_uve = rec.getString("sian_origine_uve");
                            String descr_origine_uve = rec.getString("sian_descr_origine_uve").replace("null", "");
                            if (descr_origine_uve.equals("")) {
                                cmbx_origineuve_tipovino.getSelectionModel().selectFirst();
                            } else {
                                CodiceDescrizione er = new CodiceDescrizione(origine_uve, descr_origine_uve);
                                cmbx_origineuve_tipovino.getSelectionModel().select(er);
                            }
                            String codop = rec.getString("sian_codice_dop_igp");
                            rec.getString("sian_descr_codice_dop_igp").replace("null", "");
                            editText_coddopigp.setText(codop);
                            if (rec.getString("sian_cod_vigna").equals("")) {
                                editText_codicevigna_tipovino.getSelectionModel().selectFirst();
                            } else {
                                editText_codicevigna_tipovino.getSelectionModel().select(rec.getString("sian_cod_vigna"));
                            }
                            String atto_cert = rec.getString("sian_atto_certificato");
                            String descr_atto_cert = rec.getString("sian_descr_atto_certificato").replace("null", "");
                            if (descr_atto_cert.equals("")) {
                                cmbx_attocert_tipovino.getSelectionModel().selectFirst();
                            } else {
                                CodiceDescrizione er = new CodiceDescrizione(atto_cert, descr_atto_cert);
                                cmbx_attocert_tipovino.getSelectionModel().select(er);
                            }
                            if (rec.getString("sian_biologico").equals("")) {
                                cmbx_biologico_tipovino.getSelectionModel().selectFirst();
                            } else {
                                cmbx_biologico_tipovino.getSelectionModel().select(rec.getString("sian_biologico"));
                            }
                            if (rec.getString("sian_classificazione").equals("")) {
                                cmbx_classificazione_tipovino.getSelectionModel().selectFirst();
                            } else {
                                cmbx_classificazione_tipovino.getSelectionModel().select(rec.getString("sian_classificazione"));
                            }
                            if (rec.getString("sian_cod_ebac").equals("")) {
                                cmbx_codebacchus_tipovino.getSelectionModel().selectFirst();
                            } else {
                                cmbx_codebacchus_tipovino.getSelectionModel().select(rec.getString("sian_cod_ebac"));
                            }
                            if (rec.getString("sian_cod_sottozona").equals("")) {
                                cmbx_codsottozona_tipovino.getSelectionModel().selectFirst();
                            } else {
                                cmbx_codsottozona_tipovino.getSelectionModel().select(rec.getString("sian_cod_sottozona"));
                            }
                            if (rec.getString("sian_cod_stato_fisico").equals("")) {
                                cmbx_codstatfis_tipovino.getSelectionModel().selectFirst();
                            } else {
                                cmbx_codstatfis_tipovino.getSelectionModel().select(rec.getString("sian_cod_stato_fisico"));
                            }
                            if (rec.getString("sian_cod_zona_viticola").equals("")) {
                                cmbx_codzonavit_tipovino.getSelectionModel().selectFirst();
                            } else {
                                cmbx_codzonavit_tipovino.getSelectionModel().select(rec.getString("sian_cod_zona_viticola"));
                            }
                            if (rec.getString("sian_colore").equals("")) {
                                cmbx_colore_tipovino.getSelectionModel().selectFirst();
                            } else {
                                cmbx_colore_tipovino.getSelectionModel().select(rec.getString("sian_colore"));
                            }
                            String[] aarrayMenzioni;
                            if (rec.getString("sian_menzioni").equals("")) {
                                lista_table_menzioni.clear();
                                table_menzioni.setItems(lista_table_menzioni);
                            } else {
                                lista_table_menzioni.clear();
                                if (rec.getString("sian_menzioni").contains("|")) {
                                    aarrayMenzioni = rec.getString("sian_menzioni").split("\\|");
                                } else {
                                    aarrayMenzioni = new String[1];
                                    aarrayMenzioni[0] = rec.getString("sian_menzioni");
                                }
                                for (int p = 0; p < aarrayMenzioni.length; p++) {
                                    tipoSQL = new ArrayList<>();
                                    strSQL = new ArrayList<>();
                                    lastID = new ArrayList<>();
                                    lastID.add(false);
                                    // Lookup codes here are escaped with quoteSqlValue.
                                    strSQL.add("SELECT * FROM sian_t_menzione_tradizionale WHERE codice='" + quoteSqlValue(aarrayMenzioni[p]) + "'");
                                    tipoSQL.add("select");
                                    str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                    data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
                                    if (!data_select.contains("#ERR:")) {
                                        arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                                        for (int j = 0; j < arrayJson.length(); j++) {
                                            try {
                                                JSONObject recp = arrayJson.getJSONObject(j);
                                                lista_table_menzioni.add(new ColumnTableCodiceDescrizione(0, recp.getString("codice"), recp.getString("descrizione")));
                                            } catch (JSONException ex) {
                                                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                            }
                                        }
                                    } else {
                                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                                    }
                                }
                                table_menzioni.setItems(lista_table_menzioni);
                            }
                            String[] aarrayPaeseProvenienza;
                            if (rec.getString("sian_paese_provenienza").equals("")) {
                                lista_paeseprov.clear();
                                table_paeseprovenienza.setItems(lista_table_paeseprovenienza);
                            } else {
                                lista_paeseprov.clear();
                                if (rec.getString("sian_paese_provenienza").contains("|")) {
                                    aarrayPaeseProvenienza = rec.getString("sian_paese_provenienza").split("\\|");
                                } else {
                                    aarrayPaeseProvenienza = new String[1];
                                    aarrayPaeseProvenienza[0] = rec.getString("sian_paese_provenienza");
                                }
                                for (int l = 0; l < aarrayPaeseProvenienza.length; l++) {
                                    tipoSQL = new ArrayList<>();
                                    strSQL = new ArrayList<>();
                                    lastID = new ArrayList<>();
                                    lastID.add(false);
                                    strSQL.add("SELECT * FROM sian_t_paesiiso WHERE iso3166_1_numeric='" + quoteSqlValue(aarrayPaeseProvenienza[l]) + "'");
                                    tipoSQL.add("select");
                                    str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                    data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
                                    if (!data_select.contains("#ERR:")) {
                                        arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                                        for (int j = 0; j < arrayJson.length(); j++) {
                                            try {
                                                JSONObject recd = arrayJson.getJSONObject(j);
                                                lista_table_paeseprovenienza.add(new ColumnTableCodiceDescrizione(0, recd.getString("iso3166_1_numeric"), recd.getString("name")));
                                            } catch (JSONException ex) {
                                                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                            }
                                        }
                                    } else {
                                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                                    }
                                }
                                table_paeseprovenienza.setItems(lista_table_paeseprovenienza);
                            }
                            String[] aarrayPraticheEno;
                            if (rec.getString("sian_pratiche_eno").equals("")) {
                                lista_table_praticheenologiche.clear();
                                table_praticheenologiche.setItems(lista_table_praticheenologiche);
                            } else {
                                lista_table_praticheenologiche.clear();
                                if (rec.getString("sian_pratiche_eno").contains("|")) {
                                    aarrayPraticheEno = rec.getString("sian_pratiche_eno").split("\\|");
                                } else {
                                    aarrayPraticheEno = new String[1];
                                    aarrayPraticheEno[0] = rec.getString("sian_pratiche_eno");
                                }
                                for (int k = 0; k < aarrayPraticheEno.length; k++) {
                                    tipoSQL = new ArrayList<>();
                                    strSQL = new ArrayList<>();
                                    lastID = new ArrayList<>();
                                    lastID.add(false);
                                    strSQL.add("SELECT * FROM sian_t_pratiche_enologiche WHERE codice='" + quoteSqlValue(aarrayPraticheEno[k]) + "'");
                                    tipoSQL.add("select");
                                    str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                    data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
                                    if (!data_select.contains("#ERR:")) {
                                        arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                                        for (int j = 0; j < arrayJson.length(); j++) {
                                            try {
                                                JSONObject rece = arrayJson.getJSONObject(j);
                                                lista_table_praticheenologiche.add(new ColumnTableCodiceDescrizione(0, rece.getString("codice"), rece.getString("descrizione")));
                                            } catch (JSONException ex) {
                                                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                            }
                                        }
                                    } else {
                                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                                    }
                                }
                                table_praticheenologiche.setItems(lista_table_praticheenologiche);
                            }
                            if (rec.getString("sian_paese").equals("")) {
                                cmbx_provenienza_tipovino.getSelectionModel().selectFirst();
                            } else {
                                cmbx_provenienza_tipovino.getSelectionModel().select(rec.getString("sian_paese"));
                            }
                            String[] aarrayPercVarieta;
                            if (rec.getString("sian_varieta").equals("")) {
                                lista_table_varieta.clear();
                                table_varieta.setItems(lista_table_varieta);
                            } else {
                                lista_table_varieta.clear();
                                if (rec.getString("sian_perc_varieta").contains("|")) {
                                    aarrayPercVarieta = rec.getString("sian_perc_varieta").split("\\|");
                                } else {
                                    aarrayPercVarieta = new String[1];
                                    aarrayPercVarieta[0] = rec.getString("sian_perc_varieta");
                                }
                                String[] aarrayVarieta;
                                if (rec.getString("sian_varieta").contains("|")) {
                                    aarrayVarieta = rec.getString("sian_varieta").split("\\|");
                                } else {
                                    aarrayVarieta = new String[1];
                                    aarrayVarieta[0] = rec.getString("sian_varieta");
                                }
                                for (int d = 0; d < aarrayVarieta.length; d++) {
                                    tipoSQL = new ArrayList<>();
                                    strSQL = new ArrayList<>();
                                    lastID = new ArrayList<>();
                                    lastID.add(false);
                                    strSQL.add("SELECT * FROM sian_t_varieta WHERE codice='" + quoteSqlValue(aarrayVarieta[d]) + "'");
                                    tipoSQL.add("select");
                                    str = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                    data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
                                    if (!data_select.contains("#ERR:")) {
                                        arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                                        for (int j = 0; j < arrayJson.length(); j++) {
                                            try {
                                                JSONObject recf = arrayJson.getJSONObject(j);
                                                lista_table_varieta.add(new ColumnTableVarieta(recf.getString("codice"), recf.getString("descrizione"), Double.parseDouble(aarrayPercVarieta[d].replace(",", "."))));
                                            } catch (JSONException ex) {
                                                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                            }
                                        }
                                    } else {
                                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                                    }
                                }
                                table_varieta.setItems(lista_table_varieta);
                            }
                            tipoSQL = new ArrayList<>();
                            strSQL = new ArrayList<>();
                            lastID = new ArrayList<>();
                            lastID.add(false);
                            tipoSQL.add("select");
                            strSQL.add("SELECT * FROM gen_tipo_vino_ana_mx WHERE id_tipo_vino_ana=" + id_damodif + " AND azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' AND cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");
                            str = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
                            data_select = sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
                            if (!data_select.contains("#ERR:")) {
                                JSONArray arrayJso = jsonUtil.strJsonToJSONArray(data_select);
                                listaArtcioloMexal = new String[5];
                                for (int j = 0; j < arrayJso.length(); j++) {
                                    JSONObject recd = arrayJso.getJSONObject(j);
                                    listaArtcioloMexal[0] = recd.getString("codice");
                                    listaArtcioloMexal[1] = recd.getString("descrizione");
                                    listaArtcioloMexal[2] = recd.getString("iva");
                                    listaArtcioloMexal[3] = recd.getString("um");
                                    listaArtcioloMexal[4] = recd.getString("cod_alternativo");
                                    lista_table_search_art_mexal.add(new ColumnTableSearchComponenteMexal(recd.getString("descrizione"), recd.getString("codice"), recd.getString("iva"), recd.getString("um"), recd.getString("cod_alternativo"),"0"));
                                }
                                table_ricerca_art_mexal.setItems(lista_table_search_art_mexal);
                            } else {
                                util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                            }
                        }
                    } else {
                        util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                    }
                }
            } else { //creazione
                // No product links the article: create mode, with the code field open.
                clearCampi();
                flag_modifica = false;
                editText_codice_tipovino.setEditable(true);
                editText_codice_tipovino.setDisable(false);
                // The global article code prefills the search. Because flag_modifica is false, a
                // chosen article fills the product's code and description.
                cercaArticoloMexal(FXMLDocumentController.GLOBAL_CODICEMEXAL);
            }
        } else {
            util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }

    }

    /**
     * Same escaping as sqlEscape for a String: a'b\c becomes a''b\\c, and null stays null.
     */
    private static String quoteSqlValue(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }



    /**
     * Enables each field whose flag the Product sets and disables the rest; the DOP/IGP text field
     * and its search and clear buttons share one flag.
     */
    public void setAnagFromProd(Product p) {

        cmbx_codstatfis_tipovino.setDisable(!p.isStato_fisico());
        editText_annata.setDisable(!p.isAnnata());
        cmbx_classificazione_tipovino.setDisable(!p.isClassificazione());
        cmbx_attocert_tipovino.setDisable(!p.isAtto_certificato());
        editText_coddopigp.setDisable(!p.isCodice_dop_igp());
        btnSearchDopIgp.setDisable(!p.isCodice_dop_igp());
        btnClearField.setDisable(!p.isCodice_dop_igp());
        cmbx_colore_tipovino.setDisable(!p.isColore());
        cmbx_biologico_tipovino.setDisable(!p.isBiologico());
        cmbx_codebacchus_tipovino.setDisable(!p.isEbacchus());
        cmbx_origineuve_tipovino.setDisable(!p.isOrigine_uve());
        cmbx_provenienza_tipovino.setDisable(!p.isProvenienza());
        cmbx_codzonavit_tipovino.setDisable(!p.isZona_viticola());
        cmbx_codsottozona_tipovino.setDisable(!p.isSottozona());
        editText_codicevigna_tipovino.setDisable(!p.isVigna());
        editText_massavol_tipovino.setDisable(!p.isMassa());
        editText_annataperc_tipovino.setDisable(!p.isPerc_annata());
        editText_volnom_tipovino.setDisable(!p.isVolume());
        editText_codice_partita_gg_tipovino.setDisable(!p.isPartita());
        // Panes become collapsible, and tables visible, only for the lists the category allows. A
        // pane that setAnagDefault closed stays closed until the user opens it.
        titled_menzioni.setCollapsible(p.isMenzione());
        titled_pratiche.setCollapsible(p.isPratiche_enologiche());
        titled_paesi.setCollapsible(p.isPaese());
        titled_varieta.setCollapsible(p.isVarieta());

        table_varieta.setVisible(p.isVarieta());
        table_paeseprovenienza.setVisible(p.isPaese());
        table_praticheenologiche.setVisible(p.isPratiche_enologiche());
        table_menzioni.setVisible(p.isMenzione());
    }

    /**
     * Disables every category-dependent field and closes and locks the four list panes. Used at
     * start-up and for a new product.
     */
    public void setAnagDefault() {
        //set disable di default

        cmbx_codstatfis_tipovino.setDisable(true);
        editText_annata.setDisable(true);
        cmbx_classificazione_tipovino.setDisable(true);
        cmbx_attocert_tipovino.setDisable(true);
        editText_coddopigp.setDisable(true);
        btnSearchDopIgp.setDisable(true);
        btnClearField.setDisable(true);
        cmbx_colore_tipovino.setDisable(true);
        cmbx_biologico_tipovino.setDisable(true);
        cmbx_codebacchus_tipovino.setDisable(true);
        cmbx_origineuve_tipovino.setDisable(true);
        cmbx_provenienza_tipovino.setDisable(true);
        cmbx_codzonavit_tipovino.setDisable(true);
        cmbx_codsottozona_tipovino.setDisable(true);
        editText_codicevigna_tipovino.setDisable(true);
        editText_massavol_tipovino.setDisable(true);
        editText_annataperc_tipovino.setDisable(true);
        editText_volnom_tipovino.setDisable(true);
        editText_codice_partita_gg_tipovino.setDisable(true);
        titled_menzioni.setExpanded(false);
        titled_paesi.setExpanded(false);
        titled_pratiche.setExpanded(false);
        titled_varieta.setExpanded(false);
        titled_menzioni.setCollapsible(false);
        titled_pratiche.setCollapsible(false);
        titled_paesi.setCollapsible(false);
        titled_varieta.setCollapsible(false);

        table_varieta.setVisible(false);
        table_paeseprovenienza.setVisible(false);
        table_praticheenologiche.setVisible(false);
        table_menzioni.setVisible(false);

    }


    public HashMap<String, Product> importMatrix(String pathname) {
        //Builds a map from the second column of each ';'-separated line to its Product
        try {
            // Returns null when the file cannot be opened or read, which leaves map null.
            BufferedReader in = new BufferedReader(new FileReader(pathname));
            String line;
            String[] fields;
            String codice;
            in.readLine(); //skip the first line
            in.readLine(); //skip the second line
            HashMap<String, Product> index = new HashMap<String, Product>();

            while ((line = in.readLine()) != null) {
                // Limit -1 keeps empty trailing columns, so they still reach Product.
                fields = line.split(";", -1);
                // A line with fewer than two columns throws ArrayIndexOutOfBoundsException, which
                // the catch blocks here do not handle.
                codice = fields[1];

                Product prodotto = new Product(fields);

                // A repeated code replaces the earlier Product.
                index.put(codice, prodotto);
            }
            return index;

        } catch (FileNotFoundException ex) {
            System.out.println(ex);
            return null;
        } catch (IOException ex) {
            System.out.println(ex);
            return null;
        }
    }

    public void serialize(Object o, String filename) throws IOException {

        FileOutputStream fout = new FileOutputStream(filename);
        ObjectOutputStream out = new ObjectOutputStream(fout);
        out.writeObject(o);
        out.close();
        fout.close();
        System.out.printf("Serialized data is saved in /tmp/employee.ser");
    }

    public Object deserialize(String fileName)
            throws IOException, ClassNotFoundException {
        FileInputStream fis = new FileInputStream(fileName);
        BufferedInputStream bis = new BufferedInputStream(fis);
        ObjectInputStream ois = new ObjectInputStream(bis);
        Object obj = ois.readObject();
        ois.close();
        return obj;
    }

    /**
     * Method that returns the string with the response of the user input dialog
     *
     * @param choice    The object dialog
     * @param response  type of response
     * @return the selected item prefixed with "DEBUG@" or "OK@", an error string on cancel, or null otherwise
     */
    private static String choiceInputDialogResult(ChoiceDialog choice, ButtonType response) {
        ButtonBar.ButtonData b = (response == null ? null : response.getButtonData());
        if (b == ButtonBar.ButtonData.HELP) {
            return "DEBUG@"+choice.getSelectedItem();
        }

        if (b == ButtonBar.ButtonData.OK_DONE) {
            return "OK@"+choice.getSelectedItem().toString();
        }

        if (b == ButtonBar.ButtonData.CANCEL_CLOSE) {
            return "#ERR@Campo vuoto";
        }

        return null;
    }

    private void onTipoVinoSelectionChanged(ObservableValue obs, ColumnTableTipoVinoAna vecchio,
                                            ColumnTableTipoVinoAna nuovo){

        // A null selection leaves the button as it was; otherwise the button shows only for rows
        // whose pre-delete value is 1.
        if(nuovo != null){
            if(nuovo.getColumn_precancellato() == 1){
                btn_riprisitna.setVisible(true);
            }
            else{
                btn_riprisitna.setVisible(false);
            }
        }

    }
}
