/*
 * Records, reloads and deletes cellar operations with code "PE". These operations take a product
 * out of stock and are stored as movement rows with negative quantities. The user picks a product
 * through a search dialog, which then shows either a tank table (physical state "1") or a lot
 * table (other states). Rows are added through picker dialogs, and their litre and kg cells are
 * kept in step through the product's volumic mass. salva sums the rows, creates external documents
 * through sk1Comm, and hands over to insert_update, which sends every statement as one batch and
 * deletes those documents again if the batch fails. modifica loads a stored operation into the
 * same form and sets flag_modifica, which makes the next save delete and reinsert the operation
 * and relaxes the stock checks.
 */
package vin.controller;

import static vin.controller.FXMLDocumentController.GLOBAL_AZIENDA;
import static vin.controller.FXMLDocumentController.GLOBAL_CODCOMM;
import static vin.controller.FXMLDocumentController.GLOBAL_ICQRF;
import static vin.controller.FXMLDocumentController.GLOBAL_IP;
import static vin.controller.FXMLDocumentController.GLOBAL_PORT;
import static vin.controller.FXMLDocumentController.GLOBAL_SOTTOAZZ;
import static vin.controller.FXMLDocumentController.GLOBAL_themeDark;
import static vin.controller.FXMLDocumentController.GLOBAL_themeDefault;
import static vin.controller.FXMLDocumentController.GLOBAL_themeLight;
import static vin.controller.FXMLDocumentController.jsonUtil;
import static vin.controller.FXMLDocumentController.ricerca;
import static vin.controller.FXMLDocumentController.sk1Comm;
import static vin.controller.FXMLDocumentController.sqlUtil;
import static vin.controller.FXMLDocumentController.toast;
import static vin.controller.FXMLDocumentController.util;

import java.awt.Desktop;
import java.io.File;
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
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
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
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;
import vin.Class.EditingCellBoolean;
import vin.Class.EditingCellDoublePoolCompleta;
import vin.Class.EditingCellDoubleScarico3;
import vin.Class.EditingCellStringPoolCompleta;
import vin.Uility.Utility;

public class TabPERDController implements Initializable {
 @FXML
 public Label label_Sian;
 @FXML
 public  CheckBox check_idSian;
  @FXML
        public DatePicker dtp_data;
    /**
     * Key prefix for entries in NavigatorICQRFController.openTabs. It is built once, when the
     * controller is created, from the global company, sub-company, ICQRF and client codes, so it
     * does not follow later changes to those globals.
     */
    String chiave=GLOBAL_AZIENDA+GLOBAL_SOTTOAZZ+GLOBAL_ICQRF+GLOBAL_CODCOMM;
 @FXML 
    public TextArea txtArea_note;
        
    @FXML private AnchorPane anchormaster;
    @FXML  public TextField editText_prodotto1;
    @FXML  public TextField editText_prodottodescr1;
    @FXML  public ComboBox<CertificazioneComboBox>  cmbx_idoneita1;
    @FXML  public TextField editText_percigp1;
    @FXML  public TextField editText_titoloalcoltot1;
     @FXML  public TextField editText_titoloalcolpot1;
    @FXML  public TextField editText_titoloalcoleff1;
    @FXML  public ComboBox<CodiceDescrizione>  cmbx_tenorezucchero1;
    @FXML    public VBox box_vasca1;
    @FXML    private TableView<ColumnTablePoolCompleta> table_vasca1;
    @FXML   private TableColumn<ColumnTablePoolCompleta,Boolean> column_invio1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta,String> column_codicevasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta,Integer> column_idvasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta,String> column_descrvasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta,Double> column_capacita1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta,Double> column_capacitavasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta,Double> column_giacenza1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta,Double> column_qtaL1;
     @FXML
    private TableColumn<ColumnTablePoolCompleta,Double> column_qtaKg1;
    @FXML    public Button btn_deleteVasca_idoneita1;
    @FXML      public VBox box_lotto1;
    @FXML     private TableView<ColumnTablePoolCompleta> table_lotto_perd;
    @FXML
    private TableColumn<ColumnTablePoolCompleta,String> column_codicemx1;
     @FXML
    private TableColumn<ColumnTablePoolCompleta,String> column_descrizionelotto1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta,String> column_codicelotto1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta,Double> column_qtalotto1;
    /**
     * Rows of the lot table. Each row carries an external product code, a lot code and a pack
     * count (column_nconfez), which salva sums into qtaPZ and insert_update turns into one
     * movement per row.
     */
    ObservableList<ColumnTablePoolCompleta> lista_lotto_1 = FXCollections.observableArrayList();
    /**
     * Rows of the tank table. salva sums their qtaL and qtaKg values, and insert_update writes one
     * tank movement per row. This list object stays bound to table_vasca1 for the controller's
     * whole life.
     */
    ObservableList<ColumnTablePoolCompleta> lista_vasca_1 = FXCollections.observableArrayList();
    /**
     * Certificate choices for cmbx_idoneita1. After resetta or riempiComboBoxCertificazione the
     * first entry is null, which stands for no certificate and leaves the three certificate
     * strings empty.
     */
    ObservableList<CertificazioneComboBox> items_cert = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione>  lista_cmbx_tenorezucchero = FXCollections.observableArrayList();
    /**
     * Document strings created during the current salva, each split on "|" into sigla, serie,
     * numero, a yyyymmdd date, movement type, causale and magazzino. The list is null until the
     * first salva; insert_update stores the entries and deletes them remotely if its batch fails.
     */
    List<String>  docsMX =null;
    /**
     * Id of the c_operazioni row being edited, or 0 for a new operation. modifica sets it, resetta
     * clears it, and salva and insert_update pass it to SLCLCreate and to the DELETE of the old
     * row.
     */
    private int idRowSelected = 0; 
    /**
     * True only while an operation loaded by modifica is on screen. It bypasses the stock checks
     * in the cell handlers, adds the DELETE of the old row in insert_update, and enables the
     * date-change password prompt in salva.
     */
    private boolean flag_modifica = false;
  /**
   * Operations shown in table_operazioni. refreshLista replaces this reference with the list that
   * ricerca returns, so any code that swaps the list must also call setItems again.
   */
  public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();        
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
     * Read from the WBS_SHOW_LISTE_OPERAZIONI setting in initialize and passed negated to
     * ricerca.refreshListaOperazioni.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI=0;
    /**
     * Both flags are loaded once in initialize. GESTIONE_VASCHE turns on the stock checks and the
     * stock and residuo columns, and KG_ROUNDUP runs computed kg values through
     * util.RoundUpCeiling.
     */
    boolean GESTIONE_VASCHE = false;
    boolean KG_ROUNDUP = false;
    /**
     * Set by salva when the user is editing with the send checkbox unticked, the date differs from
     * the stored one, and the user types PROCEDI. insert_update then resets the operation's
     * invio_sian_id to 0. salva clears the flag at its start.
     */
    boolean controlIfChangeDate=false;
     /**
      * Opens the product registry on the product typed in the form. If a tab is already registered
      * under chiave+"AnagProdotti.fxml", its content is reloaded and the tab selected; otherwise a
      * new tab is built, added, selected and registered. An empty product field does nothing.
      */
     @FXML
    void btnActionModificaProdotto(ActionEvent event) throws IOException,URISyntaxException {
        String prodotto=this.editText_prodotto1.getText();
          if(!prodotto.equals("")){
                    Tab openTab = NavigatorICQRFController.openTabs.get(chiave+"AnagProdotti.fxml");
                    if (openTab != null) {
                        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                        openTab.setContent(loader.load());
                        AnagProdottiController controller = loader.getController();
                       controller.setProdottoModificaOperazione(prodotto);
                       TabPane tabPane = openTab.getTabPane();
                       tabPane.getSelectionModel().select(openTab);
                    } else {
                        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                        Parent content = loader.load();
                        AnagProdottiController controller = loader.getController();
                       controller.setProdottoModificaOperazione(prodotto);
                        Tab tabe = new Tab("ANAGRAFICA PRODOTTI");
                        tabe.setContent(content);
                        // The TabPane is reached two parents above anchormaster; the cast throws
                        // ClassCastException if the screen is nested any other way.
                        TabPane pane=(TabPane)anchormaster.getParent().getParent();
                        pane.getTabs().add(tabe);
                         pane.getSelectionModel().select(tabe);
                       NavigatorICQRFController.openTabs.put(chiave+"AnagProdotti.fxml", tabe);
                            
                        // Removing the registry entry on close means the next call builds a new
                        // tab instead of reusing one that is no longer shown.
                        tabe.setOnClosed(new EventHandler<Event>() {
                        @Override
                        public void handle(Event t) {
                      NavigatorICQRFController.openTabs.remove(chiave+"AnagProdotti.fxml");
                           
                        }
                        });
                    }
          }
    }
 
    /**
     * Removes the selected tank row. getSelectedIndex returns -1 when nothing is selected, and
     * that case is skipped. Any exception is shown in an alert.
     */
    @FXML
    void btnDelete1(ActionEvent event) {
         try{
    int idriga = table_vasca1.getSelectionModel().getSelectedIndex();
     if(idriga!=-1){
     this.lista_vasca_1.remove(idriga);       
    this.table_vasca1.setItems(this.lista_vasca_1);
     }
      }
	catch(Exception e){
       util.alertWindow(AlertType.ERROR, "ERRORE", "", e.getMessage());
           }
    }
    /**
     * Removes the selected lot row, with the same -1 guard and alert handling as btnDelete1.
     */
    @FXML
    void btnDeleteLotto1(ActionEvent event) {
        try{
    int idriga = table_lotto_perd.getSelectionModel().getSelectedIndex();
     if(idriga!=-1){
     this.lista_lotto_1.remove(idriga);       
    this.table_lotto_perd.setItems(this.lista_lotto_1);
     }
      }
	catch(Exception e){
       util.alertWindow(AlertType.ERROR, "ERRORE", "", e.getMessage());
           }
    }

    /**
     * Prepares text for a single-quoted SQL literal by doubling backslashes and then single
     * quotes. Example: a'b\c becomes a''b\\c. Null is returned unchanged.
     */
    private static String escapeSqlText(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Adds a tank row for the product in editText_prodotto1. Its physical state, density and unit
     * choose the route. State "1" in litres, or in kg with a positive density, opens the tank
     * picker. State "1" in kg with zero density adds one row without a tank, carrying the
     * product's stock. Any other state adds nothing.
     */
    @FXML
    void btnAggiungi1(ActionEvent event) {
        try {
            String prodotto1, categoria, um, data_giacenza;
            prodotto1 = this.editText_prodotto1.getText();
            if (prodotto1.equals("")) {
                return;
            }
            String sian_cod_stato_fisico = "", atto_cert = "";
            Double massa = 0.0;
            List<String> tipoSQL = new ArrayList<>();
            List<String> strSQL = new ArrayList<>();
            List<Integer> lenghtBidimensionalArray = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
            String jsonRequest = "", data_select = "";
            lastID.add(false);
            tipoSQL.add("select");
            // Only the last record's values survive the loop; an empty array leaves state "",
            // certificate "" and massa 0.0.
            String sian = ricerca.getSianAnaProdotto(prodotto1);
            JSONArray arrayJson = jsonUtil.strJsonToJSONArray(sian);
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec = arrayJson.getJSONObject(i);
                sian_cod_stato_fisico = rec.getString("sian_cod_stato_fisico");
                atto_cert = rec.getString("sian_atto_certificato");
                massa = rec.getDouble("sian_massa_volumica");
            }
            categoria = ricerca.getCategoriaProdottofromProdotto(prodotto1);
            um = ricerca.getUMfromCategoriaProdotto(categoria);
            String num_prot_ido = "";
            String ente_cert = "";
            String data_ido = "";
            // Without a chosen certificate all three strings stay empty, and the tank filter below
            // then matches only stock rows whose certificate fields are empty.
            if (items_cert.size() > 0) {
                CertificazioneComboBox certificazione = cmbx_idoneita1.getSelectionModel().getSelectedItem();
                if (certificazione != null) {
                    num_prot_ido = certificazione.getCodice();
                    ente_cert = certificazione.getEntecert();
                    data_ido = certificazione.getDescrizione();
                }
            }
            // A missing physical state counts as "1", so such products follow the tank path.
            if (sian_cod_stato_fisico.equals("")) {
                sian_cod_stato_fisico = "1";
            }
            if ((sian_cod_stato_fisico.equals("1") && um.toLowerCase().equals("l")) || (sian_cod_stato_fisico.equals("1") && um.toLowerCase().equals("kg") && massa > 0)) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                Stage stage = new Stage();
                stage.setMaximized(false);
                stage.setTitle("Vasca");
                stage.setScene(new Scene((Pane) loader.load()));
                final SearchVasca controller = loader.<SearchVasca>getController();
                HashMap parameters = util.getParameters();
                // This local re-reads the setting and hides the field of the same name inside this
                // method.
                boolean GESTIONE_VASCHE = (boolean) parameters.get("GESTIONE_VASCHE");
                // With tank management, the picker lists only tanks holding stock of this product
                // under the chosen certificate. Each value goes through escapeSqlText because it
                // is pasted into the WHERE text.
                if (GESTIONE_VASCHE) {
                    controller.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='" + escapeSqlText(prodotto1) + "' AND num_prot_ido='" + escapeSqlText(num_prot_ido) + "' AND ente_cert='" + escapeSqlText(ente_cert) + "' AND data_ido='" + escapeSqlText(data_ido) + "' ");
                } else {
                    // Without tank management, every tank is offered once per codice_vaso and no
                    // stock filter applies.
                    controller.setSearch(" GROUP BY codice_vaso ", "");
                }
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setResizable(false);
                // showAndWait blocks until the modal picker closes, so the getters below read its
                // final choice. An empty code means nothing was picked and no row is added.
                stage.showAndWait();
                 final String codiceS = controller.getCodice();
                 final String descr = controller.getDescrizione();
                final Double capacita = controller.getCapacita();
                final Double residuo = controller.getResiduo();
                final Double giacenza = controller.getGiacenza();
                int ce = 0;
                if (!codiceS.equals("")) {
                    // Counts rows already holding this tank code; a tank may appear in the table
                    // only once, and a repeat only shows an information toast.
                    for (int i = 0; i < this.lista_vasca_1.size(); i++) {
                        if (this.lista_vasca_1.get(i).getColumn_codiceVasca().equals(codiceS)) {
                            ce++;
                        } 
                    }
                    int id = controller.getID();
                    double qta_carico = 0.0, qta_scarico = 0.0;
                    if (ce == 0) {
                        // The new row takes the picker's id, code, description, giacenza, residuo
                        // and capacity, and both quantities start at zero for the user to type.
                        lista_vasca_1.add(new ColumnTablePoolCompleta(id,prodotto1,"",codiceS,descr,giacenza,residuo,"","","","",null,util.MyMathRound(0.0, 3),util.MyMathRound(0.0, 3),false,"","",null,null,"","","",0.0,"","","","","0.0","0.0","","","",capacita));
                    } else {
                      toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                    }
                }
            } else if ((sian_cod_stato_fisico.equals("1") && um.toLowerCase().equals("kg") && massa == 0)) {
                // Kg products with no density have no tank link. Their stock is the last "litri"
                // value from giacenzaVino, placed in a row with id 0 and no tank code.
                arrayJson = ricerca.giacenzaVino(prodotto1, "", "");
                Double giacenza = 0.0;
                for (int i = 0; i < arrayJson.length(); i++) {
                    try {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        giacenza = rec.getDouble("litri");
                    } catch (JSONException ex) {
                        // A bad record shows an alert and the loop goes on, so giacenza keeps the
                        // last value that was read.
                        util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                    }
                }
                this.lista_vasca_1.add(new ColumnTablePoolCompleta(0, prodotto1, "", "", "",giacenza, 0.0, "", "", "", "", null, util.MyMathRound(0.0, 3), util.MyMathRound(0.0, 3), false, "", "", null, null, "", "", "", 0.0, "", "", "", "","0.0","0.0","","","",0.0));
               
            }
        } catch (JSONException | IOException | URISyntaxException ex) {
            util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

   

    /**
     * Adds a lot row for the product. It reads the same product and certificate data as
     * btnAggiungi1, then opens the SearchProdottoMexalEtic picker filtered on the product. The row
     * it appends holds the returned code and description with a pack count of 0. An empty product
     * field does nothing.
     */
    @FXML
    void btnAggiungiLotto1(ActionEvent event) {
        try {
            String prodotto1, categoria, um, data_giacenza;
            prodotto1 = this.editText_prodotto1.getText();
            if (!prodotto1.equals("")) {
                String sian_cod_stato_fisico = "", atto_cert = "";
                Double massa = 0.0;
                List<String> tipoSQL = new ArrayList<>();
                List<String> strSQL = new ArrayList<>();
                List<Integer> lenghtBidimensionalArray = new ArrayList<>();
                List<Boolean> lastID = new ArrayList<>();
                String jsonRequest = "", data_select = "";
                lastID.add(false);
                tipoSQL.add("select");
                String sian = ricerca.getSianAnaProdotto(prodotto1);
                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    sian_cod_stato_fisico = rec.getString("sian_cod_stato_fisico");
                    atto_cert = rec.getString("sian_atto_certificato");
                    massa = rec.getDouble("sian_massa_volumica");
                }
               categoria = ricerca.getCategoriaProdottofromProdotto(prodotto1);
                um = ricerca.getUMfromCategoriaProdotto(categoria);
                String num_prot_ido = "";
                String ente_cert = "";
                String data_ido = "";
                if (items_cert.size() > 0) {
                    CertificazioneComboBox certificazione = cmbx_idoneita1.getSelectionModel().getSelectedItem();
                    if (certificazione != null) {
                        num_prot_ido = certificazione.getCodice();
                        ente_cert = certificazione.getEntecert();
                        data_ido = certificazione.getDescrizione();
                    }
                }
              
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoMexalEtic.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene((Pane) loader.load()));
                    final SearchProdottoEticController controller = loader.<SearchProdottoEticController>getController();
                    controller.setSearch(prodotto1);
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();
                    String codice = controller.getCodice();
                    String descr = controller.getDesString();
                    // The row is appended with whatever the picker returns, including empty
                    // strings if it was closed without a choice.
                    lista_lotto_1.add(new ColumnTablePoolCompleta(0, prodotto1, "", "", "", 0.0, 0.0, "", "", "", "", null, 0.0, 0.0, false, "", "", null,null, codice, descr, "", 0.0,"","","","","0.0","0.0","","","",0.0));
                } 
            
            
        } catch (JSONException  | IOException ex) {
            util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }
 /**
  * Commit handler for the kg cell of the tank table. It reloads the row product's unit and density
  * and derives the litre amount. On a new operation with tank management, an ungrouped tank, and a
  * unit of litres or kg with a density, it refuses litres above the row's giacenza. An accepted
  * value goes to qtaKg and the derived litres to qtaL.
  */
 public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta,Double> t) throws JSONException{
        ColumnTablePoolCompleta d =t.getRowValue();
         double giacenza=d.getColumn_giacenza();
         String nomeColonna=t.getTableColumn().getText();
         int id_vaso=d.getColumn_id();
         // util.getFlagGruppoVaso is asked for this tank id; grouped tanks skip the stock check
         // further down.
         boolean flg_gruppoVaso= util.getFlagGruppoVaso(id_vaso);
        String prodotto=d.getColumn_prodotto();
        String sian="",categoria="",um="",error="";
        double massa=0.0;
            if(!prodotto.equals("")){
                sian=ricerca.getSianAnaProdotto(prodotto);
                categoria=ricerca.getCategoriaProdottofromProdotto(prodotto);
                um=ricerca.getUMfromCategoriaProdotto(categoria);
                massa=0.0;
                    // A reply containing #ERR is not parsed, so massa stays 0 and kg and litres
                    // are copied 1:1.
                    if(!sian.contains("#ERR")){
             JSONArray ar=jsonUtil.strJsonToJSONArray(sian);
              for (int i = 0; i < ar.length(); i++) {
                 JSONObject obj = ar.getJSONObject(i);
                 massa=obj.getDouble("sian_massa_volumica");
              }
                    }
            }        
            double qtaKg=0,qtaL=0;
            // The direction comes from the edited column's header text: a header containing "kg"
            // means the typed value is in kilograms. Renaming the header in the FXML changes which
            // branch runs.
            if(nomeColonna.toLowerCase().contains("kg")){
                qtaKg=t.getNewValue();
                // Density converts only for kg products: 1000 kg at massa 0.99 gives 1000/0.99,
                // about 1010.101 L. A massa of 99 or more, a massa of 0, or a litre unit keep
                // litres equal to kg.
                if(um.toLowerCase().equals("kg")&&massa>0){
                if(massa<99){
              qtaL= util.MyMathRound(qtaKg/massa, 3);
                    }
                else{
                 qtaL=qtaKg;
                 }
                }
              else{
              qtaL=qtaKg; 
              }
            }
            else{
              // Typed litres become kg by multiplying: 1000 L at massa 0.99 gives 990 kg.
              qtaL=t.getNewValue();
              if(um.toLowerCase().equals("kg")&&massa>0){
                if(massa<99){
                  qtaKg=util.MyMathRound(qtaL*massa,3);
                      }
                else{
                 qtaKg=qtaL;
                 }
                }
              else{
              qtaKg=qtaL; 
              }
                       
            }
          // The stock check runs only when all four conditions hold: not in edit mode, tank
          // management on, tank not grouped, and a unit of litres or kg with a density. Example:
          // giacenza 500 with 600 L derived from the typed kg shows the toast, and the method
          // returns before any field is written.
          if(!flag_modifica){
          if(GESTIONE_VASCHE){
              if(!flg_gruppoVaso){  
                double fr=giacenza;
                     if((um.toLowerCase().equals("kg")&&massa>0 )|| um.toLowerCase().equals("l")){
                         
                           if(qtaL<=fr){
                             // The row at the edited position is the same object as d, so the
                             // typed value lands on the row read above.
                             t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                       }
                       else{
                           error="La Qta inserita non può essere superiore alla Giacenza.";
                           toast.startToast(error,"ERRORE","ERRORE");
                           return;
                       }
                    }
                     else{
                         t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                     }
              }
              else{
                   t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
              }
          }
          else{
                   t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                      }
        }
          else{
                   t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
          }
          // Only the other unit is recomputed. From kg, qtaL gets the converted litres. From
          // litres, kg is computed and, with KG_ROUNDUP, first passed through util.RoundUpCeiling.
          if(nomeColonna.toLowerCase().contains("kg")){
              d.setColumn_qtaL(qtaL);
          }
          else{
              if(KG_ROUNDUP)
           qtaKg=util.RoundUpCeiling(qtaKg);
              d.setColumn_qtaKg(qtaKg);
          }
    }
    /**
     * Commit handler for the litre cell. It does the same conversion and giacenza check as
     * scaricoControlloKg, but the typed value goes to qtaL and the computed kg to qtaKg. Example:
     * 150 L of a kg product at massa 0.993 gives 148.95 kg, or that value passed through
     * util.RoundUpCeiling under KG_ROUNDUP.
     */
    public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta,Double> t) throws JSONException{
           ColumnTablePoolCompleta d =t.getRowValue();
         double giacenza=d.getColumn_giacenza();
         String nomeColonna=t.getTableColumn().getText();
         int id_vaso=d.getColumn_id();
         boolean flg_gruppoVaso= util.getFlagGruppoVaso(id_vaso);
        String prodotto=d.getColumn_prodotto();
        String sian="",categoria="",um="",error="";
        double massa=0.0;
            if(!prodotto.equals("")){
                sian=ricerca.getSianAnaProdotto(prodotto);
                categoria=ricerca.getCategoriaProdottofromProdotto(prodotto);
                um=ricerca.getUMfromCategoriaProdotto(categoria);
                massa=0.0;
                    if(!sian.contains("#ERR")){
             JSONArray ar=jsonUtil.strJsonToJSONArray(sian);
              for (int i = 0; i < ar.length(); i++) {
                 JSONObject obj = ar.getJSONObject(i);
                 massa=obj.getDouble("sian_massa_volumica");
              }
                    }
            }        
            double qtaKg=0,qtaL=0;
            if(nomeColonna.toLowerCase().contains("kg")){
                qtaKg=t.getNewValue();
                if(um.toLowerCase().equals("kg")&&massa>0){
                if(massa<99){
              qtaL= util.MyMathRound(qtaKg/massa, 3);
                    }
                else{
                 qtaL=qtaKg;
                 }
                }
              else{
              qtaL=qtaKg; 
              }
            }
            else{
              qtaL=t.getNewValue();
              if(um.toLowerCase().equals("kg")&&massa>0){
                if(massa<99){
                  qtaKg=util.MyMathRound(qtaL*massa,3);
                      }
                else{
                 qtaKg=qtaL;
                 }
                }
              else{
              qtaKg=qtaL; 
              }
                       
            }
          // The gate matches the kg handler; a refused value leaves both qtaL and qtaKg as they
          // were.
          if(!flag_modifica){
          if(GESTIONE_VASCHE){
              if(!flg_gruppoVaso){  
                double fr=giacenza;
                     if((um.toLowerCase().equals("kg")&&massa>0 )|| um.toLowerCase().equals("l")){
                         
                           if(qtaL<=fr){
                             t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                       }
                       else{
                           error="La Qta inserita non può essere superiore alla Giacenza.";
                           toast.startToast(error,"ERRORE","ERRORE");
                           return;
                       }
                    }
                     else{
                         t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                     }
              }
              else{
                   t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
              }
          }
          else{
                   t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                      }
        }
          else{
                   t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
          }
          if(nomeColonna.toLowerCase().contains("kg")){
              d.setColumn_qtaL(qtaL);
          }
          else{
                  if(KG_ROUNDUP)
           qtaKg=util.RoundUpCeiling(qtaKg);
              d.setColumn_qtaKg(qtaKg);
          }
    }
     /**
      * Litre commit handler that limits the amount by the row's residuo instead of its giacenza.
      * The limit is residuo times 100, and there is no grouped-tank exemption and no tank-group
      * lookup.
      */
     public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta,Double> t) throws JSONException{
           ColumnTablePoolCompleta d =t.getRowValue();
          d.getColumn_giacenza();
         String nomeColonna=t.getTableColumn().getText();
         double residuo= d.getColumn_residuo();
        String prodotto=d.getColumn_prodotto();
        String sian="",categoria="",um="",error="";
        double massa=0.0;
            if(!prodotto.equals("")){
                sian=ricerca.getSianAnaProdotto(prodotto);
                categoria=ricerca.getCategoriaProdottofromProdotto(prodotto);
                um=ricerca.getUMfromCategoriaProdotto(categoria);
                massa=0.0;
                    if(!sian.contains("#ERR")){
             JSONArray ar=jsonUtil.strJsonToJSONArray(sian);
              for (int i = 0; i < ar.length(); i++) {
                 JSONObject obj = ar.getJSONObject(i);
                 massa=obj.getDouble("sian_massa_volumica");
              }
                    }
            }        
            double qtaKg=0,qtaL=0;
            if(nomeColonna.toLowerCase().contains("kg")){
                qtaKg=t.getNewValue();
                if(um.toLowerCase().equals("kg")&&massa>0){
                if(massa<99){
              qtaL= util.MyMathRound(qtaKg/massa, 3);
                    }
                else{
                 qtaL=qtaKg;
                 }
                }
              else{
              qtaL=qtaKg; 
              }
            }
            else{
              qtaL=t.getNewValue();
              if(um.toLowerCase().equals("kg")&&massa>0){
                if(massa<99){
                  qtaKg=util.MyMathRound(qtaL*massa,3);
                      }
                else{
                 qtaKg=qtaL;
                 }
                }
              else{
              qtaKg=qtaL; 
              }
                       
            }
          // The residuo limit applies only outside edit mode, with tank management on, and for
          // litre units or kg units with a density; every other case writes the value directly.
          if(!flag_modifica){
          if(GESTIONE_VASCHE){
               
                     if((um.toLowerCase().equals("kg")&&massa>0 )|| um.toLowerCase().equals("l")){
                         
                           // Example: residuo 12.5 gives a limit of 1250, so 1300 L shows the
                           // toast and leaves the row unchanged.
                           double fr= util.MyMathRound(residuo*100,3);
                           if(qtaL<=fr){
                             t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                       }
                       else{
                           error="La Qta inserita non può essere superiore al Residuo.";
                           toast.startToast(error,"ERRORE","ERRORE");
                           return;
                       }
                    }
                     else{
                         t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                     }
              
         
        }
          else{
                   t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                  }
        }
          else{
                   t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
          }
          if(nomeColonna.toLowerCase().contains("kg")){
              d.setColumn_qtaL(qtaL);
          }
          else{
              if(KG_ROUNDUP)
              qtaKg=util.RoundUpCeiling(qtaKg);
              d.setColumn_qtaKg(qtaKg);
          }
    }
     
      /**
       * Kg counterpart of caricoControlloL. The typed kilograms are converted to litres, and those
       * litres are compared with residuo times 100 before qtaKg is written.
       */
      public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta,Double> t) throws JSONException{
        ColumnTablePoolCompleta d =t.getRowValue();
          d.getColumn_giacenza();
         String nomeColonna=t.getTableColumn().getText();
         double residuo= d.getColumn_residuo();
        String prodotto=d.getColumn_prodotto();
        String sian="",categoria="",um="",error="";
        double massa=0.0;
            if(!prodotto.equals("")){
                sian=ricerca.getSianAnaProdotto(prodotto);
                categoria=ricerca.getCategoriaProdottofromProdotto(prodotto);
                um=ricerca.getUMfromCategoriaProdotto(categoria);
                massa=0.0;
                    if(!sian.contains("#ERR")){
             JSONArray ar=jsonUtil.strJsonToJSONArray(sian);
              for (int i = 0; i < ar.length(); i++) {
                 JSONObject obj = ar.getJSONObject(i);
                 massa=obj.getDouble("sian_massa_volumica");
              }
                    }
            }        
            double qtaKg=0,qtaL=0;
            if(nomeColonna.toLowerCase().contains("kg")){
                qtaKg=t.getNewValue();
                if(um.toLowerCase().equals("kg")&&massa>0){
                if(massa<99){
              qtaL= util.MyMathRound(qtaKg/massa, 3);
                    }
                else{
                 qtaL=qtaKg;
                 }
                }
              else{
              qtaL=qtaKg; 
              }
            }
            else{
              qtaL=t.getNewValue();
              if(um.toLowerCase().equals("kg")&&massa>0){
                if(massa<99){
                  qtaKg=util.MyMathRound(qtaL*massa,3);
                      }
                else{
                 qtaKg=qtaL;
                 }
                }
              else{
              qtaKg=qtaL; 
              }
                       
            }
          if(!flag_modifica){
          if(GESTIONE_VASCHE){
               
                     if((um.toLowerCase().equals("kg")&&massa>0 )|| um.toLowerCase().equals("l")){
                         
                           // The limit is checked on the derived litres, not the typed kg. With
                           // massa 0.5 and residuo 10, typing 600 kg gives 1200 L, which is above
                           // 1000, so it is refused.
                           double fr= util.MyMathRound(residuo*100,3);
                           if(qtaL<=fr){
                             t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                       }
                       else{
                           error="La Qta inserita non può essere superiore al Residuo.";
                           toast.startToast(error,"ERRORE","ERRORE");
                           return;
                       }
                    }
                     else{
                         t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                     }
              
         
        }
          else{
                   t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                  }
        }
          else{
                   t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
          }
          if(nomeColonna.toLowerCase().contains("kg")){
              d.setColumn_qtaL(qtaL);
          }
          else{
              if(KG_ROUNDUP)
              qtaKg=util.RoundUpCeiling(qtaKg);
              d.setColumn_qtaKg(qtaKg);
          }
    }
      /**
       * Runs once after FXML injection. It loads the settings, binds each table column to its row
       * property, sets up the editable cells and their commit handlers, installs the product-field
       * listener and fills the combo boxes. An IOException, URISyntaxException or JSONException
       * shows one alert and skips the remaining steps.
       */
      @Override
    public void initialize(URL url, ResourceBundle rb) {
         try {
            // The casts expect the settings map to hold Boolean values for both flags and an
            // Integer for WBS_SHOW_LISTE_OPERAZIONI.
            HashMap parameters = util.getParameters();
            GESTIONE_VASCHE = (boolean) parameters.get("GESTIONE_VASCHE");
            KG_ROUNDUP = (boolean) parameters.get("KG_ROUNDUP");
              WBS_SHOW_LISTE_OPERAZIONI=(Integer) parameters.get("WBS_SHOW_LISTE_OPERAZIONI");
              // Each PropertyValueFactory name must match a property or getter of
              // ColumnTableOperazioniCantina; if a name does not match, that column shows empty
              // cells instead of failing.
              checked.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina,Boolean>("checked"));
            column_id.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina,Integer>("column_id"));
            column_data.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina,String>("column_data"));
            column_operazione.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina,String>("column_operazione"));
            column_codicetipovino.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina,String>("column_codicetipovino"));
            column_qta.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina,Double>("column_qta"));
            column_progressivo.setCellValueFactory(new PropertyValueFactory<ColumnTableOperazioniCantina,Integer>("column_progressivo"));
            
              checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
		public TableCell<ColumnTableOperazioniCantina, Boolean> call(TableColumn<ColumnTableOperazioniCantina, Boolean> p) {
		return new CheckBoxTableCell<ColumnTableOperazioniCantina, Boolean>();
		}
		});
                  
               
            // The tank and lot tables share the ColumnTablePoolCompleta row type. Note that
            // column_capacitavasca1 shows the residuo property, while column_capacita1 shows
            // capacita.
            column_invio1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Boolean>("column_invio"));
            column_idvasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Integer>("column_id"));
            column_codicevasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_codiceVasca"));
            column_descrvasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_descrVasca"));
            column_giacenza1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_giacenza"));
            column_capacitavasca1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_residuo"));
            column_qtaKg1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_qtaKg"));
            column_qtaL1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_qtaL"));
            column_capacita1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_capacita"));
            // Lot columns: column_qtalotto1 edits column_nconfez, the pack count that salva sums
            // and insert_update multiplies by the nominal volume.
            column_codicelotto1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_lotto"));
            column_codicemx1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_prodottoMexal"));
            column_descrizionelotto1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,String>("column_descrMexal"));
           column_qtalotto1.setCellValueFactory(new PropertyValueFactory<ColumnTablePoolCompleta,Double>("column_nconfez"));
         // Without tank management the stock and residuo columns are hidden, matching the
         // handlers, which then skip the stock check.
         if(GESTIONE_VASCHE==false){
          column_giacenza1.setVisible(false);
          column_capacitavasca1.setVisible(false);
        }   
            
         // This is the same reset sequence used after a save or a delete. refreshLista depends on
         // WBS_SHOW_LISTE_OPERAZIONI, which was read above.
         this.editText_prodotto1.setEditable(true);
       this.box_lotto1.setVisible(false);
       this.box_vasca1.setVisible(false);
       clearCampi();
       resetta();
        refreshLista();
        // The two quantity columns share EditingCellDoubleScarico3 cells, the lot code uses string
        // cells and the pack count uses double cells.
        Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, TableCell<ColumnTablePoolCompleta, Boolean>> invioflag = (TableColumn<ColumnTablePoolCompleta, Boolean> p) -> new EditingCellBoolean();
        Callback<TableColumn<ColumnTablePoolCompleta,Double>,TableCell<ColumnTablePoolCompleta,Double>> scarico =(TableColumn<ColumnTablePoolCompleta,Double> p)-> new EditingCellDoubleScarico3("");
        Callback<TableColumn<ColumnTablePoolCompleta,String>,TableCell<ColumnTablePoolCompleta,String>> stringa =(TableColumn<ColumnTablePoolCompleta,String> p)-> new EditingCellStringPoolCompleta();
        Callback<TableColumn<ColumnTablePoolCompleta,Double>,TableCell<ColumnTablePoolCompleta,Double>> stringaDob =(TableColumn<ColumnTablePoolCompleta,Double> p)-> new EditingCellDoublePoolCompleta();
      
        column_invio1.setCellFactory(invioflag);
        // The send flag is copied into the row as soon as the checkbox edit commits; insert_update
        // turns it into flg_invio 1 or 0 for each tank movement.
        column_invio1.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_invio(t.getNewValue());
         });
       
       // Kg commits go through scaricoControlloKg. Its JSONException is only logged, and since
       // every JSON step comes before any write, a failed lookup leaves the row unchanged.
       column_qtaKg1.setCellFactory(scarico);
          column_qtaKg1.setOnEditCommit(  new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta,Double>>(){
            @Override
            public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta,Double> t){
            try {   
            scaricoControlloKg(t);
            } catch (JSONException ex) {
                Logger.getLogger(TabPERDController.class.getName()).log(Level.SEVERE, null, ex);
            }
            }
    }
);
         // Litre commits go through scaricoControlloL, with the same logging on JSONException.
         column_qtaL1.setCellFactory(scarico);
                column_qtaL1.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
                  try {
                      scaricoControlloL(t);
                  } catch (JSONException ex) {
                      Logger.getLogger(TabPERDController.class.getName()).log(Level.SEVERE, null, ex);
                  }
                });
                // Lot codes and pack counts are stored as typed, with no checks.
                column_codicelotto1.setCellFactory(stringa);
        column_codicelotto1.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) -> {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_lotto(t.getNewValue());
           
         });  
          column_qtalotto1.setCellFactory(stringaDob);
        column_qtalotto1.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_nconfez(t.getNewValue());
         });  
   
         // Typing the first character opens the product search dialog
         this.editText_prodotto1.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
                try {
                    // The listener reacts only when the text becomes exactly one character, so the
                    // dialog opens on the first keystroke, not on later ones or when the field is
                    // cleared. That character is passed to the picker as the start of the search.
                    if (!newValue.equals("") && newValue.length() == 1) {
                        String prodotto = this.editText_prodotto1.getText().trim();
                        FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdotto.fxml"));
                        Stage stage = new Stage();
                        stage.setMaximized(false);
                        stage.setTitle("Prodotto");
                        stage.setScene(new Scene((Pane) loader.load()));             
                        final SearchProdottoController controller = loader.<SearchProdottoController>getController();
                        // The category filter text is the same in both branches; only the last
                        // argument changes with tank management.
                        if (GESTIONE_VASCHE) {
                            controller.setSearch(prodotto, " AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=14)  OR (CAST(sian_cat_prodotto AS UNSIGNED)>=19 AND CAST(sian_cat_prodotto AS UNSIGNED)<=31) OR (CAST(sian_cat_prodotto AS UNSIGNED)=35)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=37)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=39)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=40)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=41)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=42)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=113) )",">0");
                        } else {
                         controller.setSearch(prodotto, " AND ((CAST(sian_cat_prodotto AS UNSIGNED)>=1 AND CAST(sian_cat_prodotto AS UNSIGNED)<=14)  OR (CAST(sian_cat_prodotto AS UNSIGNED)>=19 AND CAST(sian_cat_prodotto AS UNSIGNED)<=31) OR (CAST(sian_cat_prodotto AS UNSIGNED)=35)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=37)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=39)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=40)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=41)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=42)  OR (CAST(sian_cat_prodotto AS UNSIGNED)=113) )","");
                        }

                        stage.initModality(Modality.APPLICATION_MODAL);
                        stage.setResizable(false);
                        stage.showAndWait();
                        // Only the code, description, physical state and category code returned by
                        // the picker are used below.
                        String codice = controller.getCodice();
                        String descr = controller.getDesString();
                        controller.getAttoCert();
                        String stato_fisico = controller.getStatoFisico();
                        controller.getAnno();
                        String categoriaCodice = controller.getCategoriaProd();
                        controller.getCapacita();
                        controller.getID();
                        if (stato_fisico.equals("")) {
                            stato_fisico = "1";
                        }
                        if (!codice.equals("")) {
                            String prodottoScelto = codice;
                            // The variable receives the unit for the category code; "#ERR" reports
                            // a failed lookup, which is shown and leaves the boxes as they were.
                            String categoria = ricerca.getUMfromCategoriaProdotto(categoriaCodice);
                            if (!categoria.equals("#ERR")) {
                                // Kg products always use the tank table. Litre products use it
                                // only in physical state "1" and get the lot table otherwise. Any
                                // other unit leaves both boxes as they were.
                                if (categoria.toLowerCase().equals("kg")) {
                                    // Calling setManaged(false) together with setVisible(false)
                                    // makes the hidden box give up its layout space as well.
                                    this.box_lotto1.setManaged(false);
                                    this.box_vasca1.setManaged(true);
                                    this.box_lotto1.setVisible(false);
                                    this.box_vasca1.setVisible(true);
                                } else if (categoria.toLowerCase().equals("l")) {
                                    if (stato_fisico.equals("1")) {
                                        this.box_lotto1.setManaged(false);
                                        this.box_vasca1.setManaged(true);
                                        this.box_lotto1.setVisible(false);
                                        this.box_vasca1.setVisible(true);
                                    } else {
                                        this.box_lotto1.setManaged(true);
                                        this.box_vasca1.setManaged(false);
                                        this.box_lotto1.setVisible(true);
                                        this.box_vasca1.setVisible(false);
                                    }
                                }
                            } else {
                                util.alertWindow(AlertType.ERROR, "ERRORE", "", categoria);
                            }
                           
                            // Certificates are loaded for the chosen product, then the field is
                            // filled and locked, so typing cannot reopen the picker until a reset.
                            riempiComboBoxCertificazione(prodottoScelto);
                            this.editText_prodotto1.setText(codice);
                            this.editText_prodottodescr1.setText(descr);
                            this.editText_prodotto1.setEditable(false);
                        } else {
                          // An empty code means the picker closed without a choice, so both boxes
                          // are hidden and the field is cleared and unlocked for another try.
                          this.box_lotto1.setManaged(false);
                          this.box_vasca1.setManaged(false);
                            this.box_lotto1.setVisible(false);
                            this.box_vasca1.setVisible(false);
                            this.editText_prodotto1.setText("");
                            this.editText_prodottodescr1.setText("");
                            this.editText_prodotto1.setEditable(true);
                        }
                        stage.close();
                    }
                } catch (Exception ex) {
                    util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                }
             
            });
            // Note text is limited through Utility.addTextLimiter with 250, and the date defaults
            // to today.
            Utility.addTextLimiter(txtArea_note, 250);
                dtp_data.setValue(LocalDate.now());
         // The tenore list is loaded before binding. These list objects stay bound for the
         // controller's life, so the later clear and add calls update the widgets directly.
         riempiComboBoxTenoreZucchero();
         cmbx_tenorezucchero1.setItems(this.lista_cmbx_tenorezucchero);
         cmbx_idoneita1.setItems(this.items_cert);
         table_vasca1.setItems(this.lista_vasca_1);
         table_lotto_perd.setItems(this.lista_lotto_1);
            } catch (IOException | URISyntaxException | JSONException ex) {
                util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.getMessage());
            }
    }
  private void riempiComboBoxCertificazione(String prodotto) throws JSONException {
        String res = ricerca.idoneitaAnagGiacenza(prodotto);
        items_cert.clear();
        items_cert.add(null);
        if (!res.contains("#ERR:")) {
            // A reply containing "[]" or "[|null|]" means there are no certificates, and only the
            // null choice is left.
            if (!res.contains("[|null|]") && !res.contains("[]")) {
                String[] row = res.replace("[", "").replace("]", "").split(",");
                for (int i = 0; i < row.length; i++) {
                    // The limit of -1 keeps trailing empty fields, so "A#@B#@" still splits into
                    // three parts and is accepted.
                    String[] rowinrow = row[i].split("\\#@", -1);
                    if (rowinrow.length == 3) {
                        items_cert.add(new CertificazioneComboBox(rowinrow[0].trim(), rowinrow[1].trim(), rowinrow[2].trim()));
                    }
                }
            }
        } else {
            util.alertWindow(AlertType.ERROR, "ERRORE", "", res);
        }

    }

    /**
     * Loads every row of sian_t_tenore_zuccheri through a database request to sk1Comm. It rebuilds
     * the list with a leading null entry followed by one code and description pair per row. An
     * error reply keeps the old list and shows the error text.
     */
    private void riempiComboBoxTenoreZucchero() {

        try {
            List<String> strSQL = new ArrayList<>();
            List<String> tipoSQL = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
            lastID.add(false);
            strSQL.add("SELECT * FROM sian_t_tenore_zuccheri");
            tipoSQL.add("select");
            String strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                this.lista_cmbx_tenorezucchero.clear();
                this.lista_cmbx_tenorezucchero.add(null);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    this.lista_cmbx_tenorezucchero.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
                }
            } else {
                util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
            }
        } catch (JSONException ex) {
            util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    }
    /**
     * Deletes the operation selected in table_operazioni through elimina. The form is then reset
     * and the list reloaded whatever elimina did; any exception is ignored without a message.
     */
    @FXML
    void btnEliminaMovimento(ActionEvent event) {
       
 ColumnTableOperazioniCantina oper = this.table_operazioni.getSelectionModel().getSelectedItem();
        if(oper!=null){
            try {
                
                int id_delete = oper.getColumn_id();
                elimina(id_delete);
                
       this.editText_prodotto1.setEditable(true);
       this.box_lotto1.setVisible(false);
       this.box_vasca1.setVisible(false);
       clearCampi();
       resetta();
        refreshLista();
            } catch (Exception e) {
            }
        }
      
    }
    
    /**
     * Opens doc/manuale_cert.pdf under the working directory with the desktop's default viewer. It
     * runs on its own thread so the FX thread is not held while the viewer starts; util.getPathSO
     * supplies the text placed between path parts.
     */
    @FXML
    private void btnInfoAction(ActionEvent event) {
         new Thread(() -> {
         try {
             if (Desktop.isDesktopSupported()) {
                 String br=util.getPathSO();
                 String workingDir = System.getProperty("user.dir");
                 String pathToSave = workingDir+br+"doc"+br+"manuale_cert.pdf";
                 final File myFile = new File(pathToSave);
                 Desktop.getDesktop().open(myFile);
                 
                 }
         } catch (Exception ex) {
             util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
         }
         }).start();
    }
    
    /**
     * Clears the form for a new operation. It unlocks the product field, hides both boxes, resets
     * the send controls and every field (which also leaves edit mode), and reloads the list.
     * Exceptions are ignored.
     */
    @FXML
    void btnNuovaOperazione(ActionEvent event) {
          try{
              this.editText_prodotto1.setEditable(true);
       this.box_lotto1.setVisible(false);
       this.box_vasca1.setVisible(false);
       clearCampi();
       resetta();
        refreshLista();
      }
	catch(Exception e){}
    }

    /**
     * Opens the modal operation search preset to "PE", styled by the layout name at position 1 of
     * util.checkLayout. An empty result reloads the default list, a JSON result replaces the table
     * contents, and an "#ERR:" result is shown without its prefix. Afterwards the form is cleared,
     * unless a bad record ended the method early.
     */
    @FXML
    void btnRicercaOperazione(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Ricerca");
            Scene scene = new Scene((Pane) loader.load());
            List<String> check = util.checkLayout();
            // check.get(1) requires util.checkLayout to return at least two elements.
            String layout = check.get(1).trim();
            if (layout.equals("Layout Default") || check.equals("")) {
                scene.getStylesheets().add(GLOBAL_themeDefault);
            } else if (layout.equals("Layout Chiaro")) {
                scene.getStylesheets().add(GLOBAL_themeLight);
            } else if (layout.equals("Layout Scuro")) {
                scene.getStylesheets().add(GLOBAL_themeDark);
            }
            stage.setScene(scene);
            stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/vin/images/search.png")));
            final RicercaStampaOperazioneController controller = loader.<RicercaStampaOperazioneController>getController();
            controller.setOperazione("PE"); 
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            String resultJSON = controller.getResult();
            if(resultJSON.equals("")){
               this.editText_prodotto1.setEditable(true);
                refreshLista();
            }
            else{
           String message="";
           if(!resultJSON.startsWith("#ERR:")){
              lista_operazioni.clear();
              JSONArray arrayJson = jsonUtil.strJsonToJSONArray(resultJSON);
		       for (int i = 0; i < arrayJson.length(); i++) {
			try {
		    JSONObject rec = arrayJson.getJSONObject(i);
                    // Stored dates arrive as year-month-day and are shown converted through
                    // util.AnnoMeseGiornoTOGiornoMeseAnno.
                    String currentDate =util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("data_oper"));
             lista_operazioni.add(new ColumnTableOperazioniCantina(false,rec.getInt("id"),currentDate,rec.getString("cod_oper"),rec.getDouble("qta"),rec.getString("cod_tipo_vino"),rec.getInt("progressivo")));
       	     } catch(JSONException | ParseException ex) {		
                     // A bad record shows an alert and returns at once, skipping setItems and the
                     // clearCampi and resetta calls below.
                     util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
			return;
                    }	
                }
                table_operazioni.setItems(lista_operazioni);
               }
             else{
                util.alertWindow(AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", "")); 
            }
          }
            clearCampi();
            resetta();
        } catch (IOException | JSONException ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    

     /**
      * Runs salva; any exception it throws, ParseException included, is only logged.
      */
     @FXML
    void btnSalvaMovimento(ActionEvent event) {
         try {
             salva();
         } catch (Exception ex) {
             Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
         }
    }
    
    /**
     * Loads the selected operation for editing. It resets the form and locks the product field,
     * then modifica fills everything in. The boxes are hidden here and shown again by modifica
     * once the physical state is known.
     */
    @FXML
    void modificaMovimentazione(ActionEvent event) {
       
        ColumnTableOperazioniCantina oper = this.table_operazioni.getSelectionModel().getSelectedItem();
        if(oper!=null){
            try{
                resetta();
            this.editText_prodotto1.setEditable(false);
            this.box_lotto1.setVisible(false);
            this.box_vasca1.setVisible(false);
            clearCampi();
            // idRowSelected is set here, and modifica resets the form and sets it again itself.
            this.idRowSelected=oper.getColumn_id();
            modifica(idRowSelected);
            } catch (Exception ex) {
                Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            }
            
        }
    }
   /**
    * Fetches the "PE" operations through ricerca.refreshListaOperazioni with the negated
    * WBS_SHOW_LISTE_OPERAZIONI and binds the table to the list it returns. The clear() call acts
    * on the old list object, which the assignment then replaces.
    */
   public void refreshLista() throws JSONException{
        lista_operazioni.clear();
          lista_operazioni=ricerca.refreshListaOperazioni("PE",-WBS_SHOW_LISTE_OPERAZIONI);
    table_operazioni.setItems(lista_operazioni);
    }
 /**
  * Lists the external documents linked to the selected operation in c_movimenti_mx, one line each
  * as "sigla serie/numero date". The text is List.toString with brackets and commas removed, and
  * each entry already ends in a newline. Nothing happens without a selection.
  */
 @FXML
    void  btnCheckMexalDoc(ActionEvent event){
        try {
            ColumnTableOperazioniCantina oper = this.table_operazioni.getSelectionModel().getSelectedItem();
            if(oper!=null){
            List<String> strSQL = new ArrayList<>();
            List<String> tipoSQL = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
                          strSQL = new ArrayList<>();
                          tipoSQL = new ArrayList<>();
                          lastID= new ArrayList<>();
                          lastID.add(false);
                          strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper="+oper.getColumn_id());
                          tipoSQL.add("select");
                          String strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                          String data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT,"dbInteraction#@"+strJson);
                          if (!data_select.contains("#ERR:")) {
                              JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                              List<String> stringa=new ArrayList();
                                   for (int i = 0; i < arrayJson.length(); i++) {
		    JSONObject rec = arrayJson.getJSONObject(i);
              stringa.add(rec.getString("mx_doc_sigla")+" "+rec.getInt("mx_doc_ser")+"/"+rec.getInt("mx_doc_num")+" "+ util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data"))+"\n");
                                   }
                                  util.alertWindow(AlertType.INFORMATION, "INFORMAZIONE", "Documenti collegati su Mexal",stringa.toString().replace("[","").replace("]","").replace(",","").trim());
                          }
                          else{
                          util.alertWindow(AlertType.ERROR, "ERRORE", "",data_select);
                          }
            }
        } catch (JSONException | ParseException e) {
         util.alertWindow(AlertType.ERROR, "ERRORE", "", e.toString());
        }
       }
   /**
    * Hides the send checkbox and its label and sets the checkbox text to "0". That text is parsed
    * as the send id elsewhere, so "0" makes insert_update leave out the send-status UPDATE.
    */
   public void clearCampi(){
             check_idSian.setVisible(false);    
         label_Sian.setVisible(false);
         check_idSian.setText("0");
         check_idSian.setSelected(false);
            
     }   
   /**
    * Collects the form and checks that a product is set. It then creates the external documents
    * for the movements through sk1Comm.SLCLCreate and calls insert_update to write everything.
    * Documents come first so their strings, kept in docsMX, can go into the same batch and be
    * deleted again if the batch fails. When editing, a changed date with the send box unticked
    * asks for the PROCEDI password.
    */
   public void salva() throws ParseException{
      
            try {
                // Cleared on every save so a confirmation given in an earlier save never carries
                // over.
                controlIfChangeDate=false;
              String prodotto1 = "",prodotto2 = "",prodotto3 = "",titoloalcoltot1 = "",titoloalcolpot1 = "",titoloalcoltot2 = "",titoloalcoltot3 = "",titoloalcolpot2 = "",titoloalcoleff1 ="" ;
             String perc_igp1 = "",perc_igp2 = "",perc_igp3 = "" ,note = "",data_operazione="",temp_double="",data_ido="",ente_cert="",num_prot="";
             double qtaL1 = 0,qtaKg1 = 0,qtaL2 = 0,qtaKg2 = 0,qtaL3 = 0,qtaPZ=0;
             String tenore_zucchero1 = "",tenore_zucchero3 = "";
             // The null first entries of both combo boxes leave their codes empty.
             CodiceDescrizione tenore = this.cmbx_tenorezucchero1.getSelectionModel().getSelectedItem();
             if (tenore != null) {
                 tenore_zucchero1 = tenore.getCodice();
             }
             CertificazioneComboBox certificazione = this.cmbx_idoneita1.getSelectionModel().getSelectedItem();
             if (certificazione != null) {
                 num_prot = certificazione.getCodice();
                 ente_cert = certificazione.getEntecert();
                 data_ido = certificazione.getDescrizione();
             }
            prodotto1 = this.editText_prodotto1.getText().trim();   
            note = this.txtArea_note.getText().trim();  
            titoloalcoltot1 = this.editText_titoloalcoltot1.getText().trim();
            titoloalcoleff1 = this.editText_titoloalcoleff1.getText().trim();
            titoloalcolpot1 = this.editText_titoloalcolpot1.getText().trim();
            perc_igp1 = this.editText_percigp1.getText().trim();
            // Totals come from the table rows. Tank rows of 100 L and 250.5 L give qtaL1 = 350.5,
            // and lot rows add their pack counts into qtaPZ.
            for(int i=0;i<this.lista_vasca_1.size();i++){
              qtaKg1+=this.lista_vasca_1.get(i).getColumn_qtaKg();
              qtaL1+=this.lista_vasca_1.get(i).getColumn_qtaL();
         }
            for(int i=0;i<this.lista_lotto_1.size();i++){
              qtaPZ+=this.lista_lotto_1.get(i).getColumn_nconfez();
         } 
               LocalDate dat = this.dtp_data.getValue();
                       if(dat!=null)
                       data_operazione=dat.toString();  
              

              // campi_vuoti collects blocking messages; only the product is checked, so only its
              // first slot can be filled.
              String[] campi_vuoti=new String[20];
              int count=0;
              String stato_fisico="";
              if(prodotto1.equals("")){ campi_vuoti[count]="(Prodotto Scarico) Campo bloccante "; count++;}
              HashMap parameters = util.getParameters();
             String collegamento_mexal =parameters.get("MEXAL_COLLEGAMENTO").toString();
             String  collegamento_mexal_prodotto_conf=parameters.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
             String collegamento_mexal_produzione=parameters.get("MEXAL_PRODUZIONE").toString();
              
                  // In edit mode the prompt appears only if the send box is unticked and
                  // util.checkIFSameDate reports a different date for idRowSelected. Any answer
                  // other than PROCEDI, including cancel, still lets the save go on with
                  // controlIfChangeDate false.
                  if(flag_modifica){
             boolean trap = this.check_idSian.isSelected();
             boolean dater=util.checkIFSameDate(idRowSelected, data_operazione);
            
              if(trap==false&&dater==false){
                 TextInputDialog dialogim = new TextInputDialog("");
                 dialogim.setTitle("SICUREZZA");
                 dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                 dialogim.setContentText("Password (PROCEDI):");
                 Optional<String> resultim = dialogim.showAndWait();
                  if (resultim.isPresent()&&(resultim.get().trim().trim().equals("PROCEDI"))){
                       controlIfChangeDate=true;}
              }
           }  
                          
            // The validation messages are joined one per line, and the save stops before any
            // remote call.
            if(campi_vuoti[0]!=null){
            StringBuilder builder = new StringBuilder();
            for (String s : campi_vuoti) {
                if (s != null){ 
                    builder.append(s+"\r\n");
                }
            }
             util.alertWindow(AlertType.ERROR,"ERRORE:","VALIDAZIONE",builder.toString());
             return;
        
            }
            stato_fisico="";
               String categoria=ricerca.getCategoriaProdottofromProdotto(prodotto1);
            String um=ricerca.getUMfromCategoriaProdotto(categoria);
            // The last record wins. An empty reply leaves stato_fisico as "", which the document
            // step below handles like state "1".
            String sian=ricerca.getSianAnaProdotto(prodotto1);
            JSONArray ar=jsonUtil.strJsonToJSONArray(sian);
              double massa=0.0,volume_nominale=0;
              for (int j = 0; j < ar.length(); j++) {
                 JSONObject obj = ar.getJSONObject(j);
                  stato_fisico=obj.getString("sian_cod_stato_fisico");
                  massa=obj.getDouble("sian_massa_volumica");
                  volume_nominale=obj.getDouble("sian_volume_nominale");
              }
              String ret="";
              String resulT = "";
        
                 // docsMX starts empty on each save, and insert_update reads it afterwards.
                 this.docsMX=new ArrayList<>();
         //Crea documenti su Mexal
         List<String> prodotto=new ArrayList<>();
         List<Double> qta=new ArrayList<>();
                List<String> lotto=new ArrayList<>();
                List<Double> lotto_qta=new ArrayList<>();
                // The save stops unless the remote service answers exactly STARTED to the status
                // request.
                String shakeron = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "mdsZAPPER#@STATUS");
                if(!shakeron.equals("STARTED")){
                    util.alertWindow(AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
                   return;
                }
                
                // Both values of MEXAL_PRODUZIONE lead to the same steps. The article is checked
                // with checkArtMexal, one document line is built per lot or one line for the
                // product total, and SLCLCreate is called.
                if(Boolean.parseBoolean(collegamento_mexal_produzione)){
                  prodotto.clear();qta.clear();lotto.clear();lotto_qta.clear();
              // checkArtMexal returns a count or "#ERR:" text. Any other text makes
              // Integer.parseInt throw, and the exception reaches the logger in btnSalvaMovimento.
              // A count of 0 creates no document.
              resulT = sk1Comm.checkArtMexal(prodotto1);
              if(resulT.contains("#ERR:")){
                util.alertWindow(AlertType.ERROR, "ERRORE:", "", resulT.trim());
                return;
               }
              int collegato = Integer.parseInt(resulT);
              if(collegato>0){
             // States "2" and "3" bill by lot. Each line is "#@" plus the row's external product
             // code, and the pack count is used as both the quantity and the lot quantity.
             if(stato_fisico.equals("2")||stato_fisico.equals("3")){
                for(int i=0;i<this.lista_lotto_1.size();i++){
                    prodotto.add("#@"+this.lista_lotto_1.get(i).getColumn_prodottoMexal());
                    qta.add(this.lista_lotto_1.get(i).getColumn_nconfez());
                    lotto.add(this.lista_lotto_1.get(i).getColumn_lotto());
                    lotto_qta.add(this.lista_lotto_1.get(i).getColumn_nconfez());
                }
               }
            else{
              // Other states bill the product itself with its total litres or kg, depending on the
              // unit. A unit other than l or kg adds no line, so no document is created.
              if(um.toLowerCase().equals("l")){
               prodotto.add(prodotto1);qta.add(qtaL1);
               lotto.add("");lotto_qta.add(0.0);    
                 }
              else if(um.toLowerCase().equals("kg")){
               prodotto.add(prodotto1);qta.add(qtaKg1);
               lotto.add("");lotto_qta.add(0.0);   
            }
             }
         }
         if(prodotto.size()>0){
                 // SLCLCreate gets the fixed codes "SL", "SCA" and "PERD" and the id of the
                 // operation being edited (0 for a new one). A reply containing "#ERR" aborts the
                 // save; any other reply is the document string kept in docsMX.
                 ret=sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "PERD", lotto, lotto_qta, idRowSelected);
                      if(ret.contains("#ERR")){
                          // Documents already listed in docsMX are deleted one at a time. Each
                          // string supplies sigla and the floored serie and numero, and its
                          // yyyymmdd date is rewritten as yyyy-mm-dd.
                          for (int i = 0; i < docsMX.size(); i++) {
                                           String[] sigle = new String[1];
                                           int[] serie = new int[1];
                                           int[] numeri = new int[1];
                                           String[] date = new String[1];
                                           String[] clienti = new String[1];
                                            String[] parts = docsMX.get(i).split("\\|");
                                            sigle[0] = parts[0];
                                           serie[0] = (int) Math.floor(Double.parseDouble(parts[1]));
                                          numeri[0] = (int) Math.floor(Double.parseDouble(parts[2]));
                                          String anno = parts[3].substring(0, 4);
                                           String mese = parts[3].substring(4, 6);
                                           String gg = parts[3].substring(6, 8);
                                          date[0] = anno + "-" + mese + "-" + gg;
                                           clienti[0] = "";
                                          sk1Comm.deleteDocMexal(sigle, serie, numeri, date, clienti);
                          }
                          // A reply mentioning "Documento" gets an extra line telling the user to
                          // close the document left open and confirm again.
                          if(ret.contains("Documento")){
                             util.alertWindow(AlertType.ERROR, "ERRORE", "", ret+" \n"+"Chiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                          return;
                        }
                          else{
                           util.alertWindow(AlertType.ERROR, "ERRORE", "", ret);
                          return;
                        }
                      }
                 else{
                  this.docsMX.add(ret);
                 }
         }
         }
                else{
                  // This branch repeats the steps of the branch above.
                  prodotto.clear();qta.clear();lotto.clear();lotto_qta.clear();
              resulT = sk1Comm.checkArtMexal(prodotto1);
              if(resulT.contains("#ERR:")){
                util.alertWindow(AlertType.ERROR, "ERRORE:", "", resulT.trim());
                return;
               }
              int collegato = Integer.parseInt(resulT);
              if(collegato>0){
             if(stato_fisico.equals("2")||stato_fisico.equals("3")){
                for(int i=0;i<this.lista_lotto_1.size();i++){
                    prodotto.add("#@"+this.lista_lotto_1.get(i).getColumn_prodottoMexal());
                    qta.add(this.lista_lotto_1.get(i).getColumn_nconfez());
                    lotto.add(this.lista_lotto_1.get(i).getColumn_lotto());
                    lotto_qta.add(this.lista_lotto_1.get(i).getColumn_nconfez());
                }
               }
            else{
              if(um.toLowerCase().equals("l")){
               prodotto.add(prodotto1);qta.add(qtaL1);
               lotto.add("");lotto_qta.add(0.0);    
                 }
              else if(um.toLowerCase().equals("kg")){
               prodotto.add(prodotto1);qta.add(qtaKg1);
               lotto.add("");lotto_qta.add(0.0);   
            }
             }
         }
         if(prodotto.size()>0){
                 ret=sk1Comm.SLCLCreate(data_operazione, qta, prodotto, "SL", "SCA", "PERD", lotto, lotto_qta, idRowSelected);
                      if(ret.contains("#ERR")){
                          for (int i = 0; i < docsMX.size(); i++) {
                                           String[] sigle = new String[1];
                                           int[] serie = new int[1];
                                           int[] numeri = new int[1];
                                           String[] date = new String[1];
                                           String[] clienti = new String[1];
                                            String[] parts = docsMX.get(i).split("\\|");
                                            sigle[0] = parts[0];
                                           serie[0] = (int) Math.floor(Double.parseDouble(parts[1]));
                                          numeri[0] = (int) Math.floor(Double.parseDouble(parts[2]));
                                          String anno = parts[3].substring(0, 4);
                                           String mese = parts[3].substring(4, 6);
                                           String gg = parts[3].substring(6, 8);
                                          date[0] = anno + "-" + mese + "-" + gg;
                                           clienti[0] = "";
                                          sk1Comm.deleteDocMexal(sigle, serie, numeri, date, clienti);
                          }
                          if(ret.contains("Documento")){
                             util.alertWindow(AlertType.ERROR, "ERRORE", "", ret+" \n"+"Chiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                          return;
                        }
                          else{
                           util.alertWindow(AlertType.ERROR, "ERRORE", "", ret);
                          return;
                        }
                      }
                 else{
                  this.docsMX.add(ret);
                 }
         }
         }
        // Reached only when every remote step succeeded or none was needed; the totals and
        // descriptive fields go on exactly as read from the form.
        insert_update(data_operazione, prodotto1,qtaKg1,qtaL1,qtaPZ,perc_igp1, titoloalcoltot1, titoloalcolpot1, titoloalcoleff1,tenore_zucchero1,note,num_prot,ente_cert,data_ido);
         } catch (JSONException  ex) {
                util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.getMessage());
          } 
        catch (IOException | URISyntaxException ex) {
                util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.getMessage());
          }
   }                                  
     /**
      * Empties every input, both row lists and the certificate list, leaving only its null entry.
      * It also leaves edit mode, sets idRowSelected to 0 and the date to today. The send controls
      * are handled by clearCampi, and only the boxes' managed flags are reset here, not their
      * visibility.
      */
     public void resetta (){
      this.txtArea_note.setText("");
      this.editText_prodotto1.setText("");
      this.editText_prodottodescr1.setText("");
      this.editText_percigp1.setText("");
      this.editText_titoloalcoltot1.setText("");
      this.editText_titoloalcoleff1.setText("");
      this.editText_titoloalcolpot1.setText("");
        this.flag_modifica = false;
            dtp_data.setValue(LocalDate.now());
        idRowSelected=0;
  // selectFirst picks the null entry once the tenore list is loaded; before that it selects
  // nothing.
  this.cmbx_tenorezucchero1.getSelectionModel().selectFirst();
  this.lista_vasca_1.clear();
   this.lista_lotto_1.clear();
   items_cert.clear();
items_cert.add(null);
 this.cmbx_idoneita1.getSelectionModel().clearSelection();
 this.cmbx_idoneita1.getSelectionModel().selectFirst();
    this.box_lotto1.setManaged(false);
     this.box_vasca1.setManaged(false);
    }
       /**
        * Loads operation rowID into the form for editing. A first query reads its send id and date
        * for check_idSian. A second joins the operation, its movements, the product record and the
        * sugar level, and fills the fields from the outgoing "S"/"B" movement. It also loads
        * either tank rows (state "1") or lot rows. Stored negative quantities are shown negated
        * back to positive, and flag_modifica is set only at the end.
        */
       public void modifica(int rowID){
           try {
               HashMap parameters = util.getParameters();
               String collegamento_mexal =parameters.get("MEXAL_COLLEGAMENTO").toString();
               String  collegamento_mexal_prodotto_conf=parameters.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString();
               String collegamento_mexal_produzione=parameters.get("MEXAL_PRODUZIONE").toString();
               // These locals hide the fields of the same names. Tank management is read fresh
               // from the settings, and KG_ROUNDUP is read again inside the tank loop.
               boolean GESTIONE_VASCHE=(boolean) parameters.get("GESTIONE_VASCHE");
               boolean KG_ROUNDUP = false;
               resetta();
               this.idRowSelected=rowID;
               int id_mov=0;
               List<String> tipoSQL = new ArrayList<>();
               List<String> strSQL = new ArrayList<>();
               List<Integer> lenghtBidimensionalArray = new ArrayList<>();
               List<Boolean> lastID = new ArrayList<>();
               String jsonRequest = "",data_select = "",temp_double="";
              String[][] tipo_ins = null;
              String[][] valore =  null;
               String ente_cert_vecchio="";
               String ente_cert="";
               lastID.add(false);
               String data_ido_vecchio="";
               int id_sian=0;
               String data_sian="";
               lastID.add(false);
               tipoSQL.add("select");
               // The IF turns a zero date into SQL NULL, and the checks below compare the text
               // read back against "", "0000-00-00" and "null".
               strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id="+this.idRowSelected+"");
               jsonRequest = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
               data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT,"dbInteraction#@"+jsonRequest);
                    if (!data_select.contains("#ERR:")) {
                        JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                        int i=0;
                        for (i = 0; i < arrayJson.length(); i++) {
		    JSONObject rec = arrayJson.getJSONObject(i);
                    id_sian=rec.getInt("invio_sian_id");
                    data_sian=rec.getString("invio_sian_data");
                    }
                    // A positive send id shows the checkbox with the id as its text. It is ticked
                    // only when the stored date text is none of "", "0000-00-00" or "null".
                    if(id_sian>0){
                       this.label_Sian.setVisible(true);
                      this.check_idSian.setVisible(true); 
                         this.check_idSian.setText(id_sian+"");
                         if(!data_sian.equals("")){
                   
                         if(!data_sian.equals("0000-00-00")){
                             
                        if(data_sian.equals("null")){
                            this.check_idSian.setSelected(false);
                               }
                        else{
                            this.check_idSian.setSelected(true);
                        }
                         }
                         else{
                              this.check_idSian.setSelected(false);
                         }
                        }
                         else{
                              this.check_idSian.setSelected(false);
                         }
                    }
                        else{
                           // With no send id the controls are hidden and the text set to "0",
                           // which insert_update reads as no id.
                           this.check_idSian.setSelected(false);  
                           this.check_idSian.setText("0");
                      this.label_Sian.setVisible(false);
                      this.check_idSian.setVisible(false);
                    }
                        tipoSQL = new ArrayList<>();
                         strSQL = new ArrayList<>();
                         lenghtBidimensionalArray = new ArrayList<>();
                         lastID = new ArrayList<>();
                         lastID.add(false);
                         tipoSQL.add("select");
                          // The z.* conditions in the WHERE clause keep only movements whose
                          // product record matches the current company, sub-company, ICQRF and
                          // client codes. Rows without a matching product record are therefore
                          // dropped, despite the LEFT JOIN.
                          strSQL.add("SELECT f.DESCRIZIONE AS descr_tenore_zucchero,z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,a.cod_esonero_deroga,b.tenore_zucchero,z.sian_massa_volumica,"
                                + "b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,z.descrizione,b.cod_stato_fisico,z.codice,b.id,b.tipo_mov,b.cod_tipo_vino,"
                                + "b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume"
                                + " FROM c_operazioni AS a"
                                + " LEFT JOIN c_movimenti AS b ON b.id_oper=a.id"
                                + " LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf"
                                + " LEFT JOIN sian_t_tenore_zuccheri AS f ON b.tenore_zucchero=f.CODICE"
                                + " WHERE a.id="+this.idRowSelected+" "
                                + "AND z.azienda='"+GLOBAL_AZIENDA+"' "
                                + "AND z.sotto_az='"+GLOBAL_SOTTOAZZ+"' "
                                + "AND z.icqrf='"+GLOBAL_ICQRF+"' "
                                + "AND z.cod_committente='"+GLOBAL_CODCOMM+"'");
            
                        jsonRequest = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                        data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT,"dbInteraction#@"+jsonRequest);
                    if (!data_select.contains("#ERR:")) {
                         JSONArray arrayJson1 = jsonUtil.strJsonToJSONArray(data_select);
                         String tipo_mov="",cod_stato_fisico="",num_prot="";
                        id_mov=0;
                        String prodotto="",tipovino_car="",prod_stato="",descrizione="",percigp="",titolo_alcol_tot="";
                        String titolo_alcol_pot="",titolo_alcol_eff="",data_ido="",note="",prodottoMexal="";
                        double qta_mov=0,litri=0;
                        String prodottoS="",esonero_deroga="",tenore_zucchero="";
                              String descr_tenore_zucchero="",prodottodescr="",data_documento_giust="",num_doc_giust="",cod_prod_mx="";
                           String atto_cert="",data_oper="";
                           String stato_fisico="";
                           double massa=0;
                           int ls=0;
                        // Each row overwrites the shared variables, so after the loop they
                        // describe the last movement. Fields and lists are filled only for
                        // outgoing movements ("S") with prod_stato "B".
                        for ( i = 0; i < arrayJson1.length(); i++) {
                            try {
                     JSONObject rec = arrayJson1.getJSONObject(i);
                     tipo_mov=rec.getString("tipo_mov");
                     prod_stato=rec.getString("prod_stato");
                      descrizione=rec.getString("descrizione");
                      cod_prod_mx=rec.getString("cod_prod_mx");
                      percigp=rec.getString("perc_igp");
                      qta_mov=rec.getDouble("qta");
                      litri=rec.getDouble("litri");
                      titolo_alcol_pot=rec.getString("titolo_alcol_pot");
                      titolo_alcol_tot=rec.getString("titolo_alcol_tot");
                      titolo_alcol_eff=rec.getString("titolo_alcol_eff");
                      id_mov=rec.getInt("id");
                      stato_fisico=rec.getString("cod_stato_fisico");
                      atto_cert=rec.getString("sian_atto_certificato");
                      num_prot=rec.getString("num_prot_ido");
                      ente_cert=rec.getString("ente_cert");
                       data_ido=rec.getString("data_ido");
                       // Stored nulls arrive as the text "null" and are blanked with replace, here
                       // and for the other optional fields below.
                       data_ido=data_ido.replace("null", "");
                        data_oper=rec.getString("data_oper");
                         percigp=rec.getString("perc_igp");
                         prodotto=rec.getString("cod_tipo_vino");
                         prodottodescr=rec.getString("descrizione");
                        // Only products in kg turn litres into kg through the density, as the entry handlers do.
                        massa=ricerca.getUMfromCategoriaProdotto(ricerca.getCategoriaProdottofromProdotto(prodotto)).toLowerCase().equals("kg") ? rec.getDouble("sian_massa_volumica") : 0;
                        tenore_zucchero=rec.getString("tenore_zucchero");
                         descr_tenore_zucchero=rec.getString("descr_tenore_zucchero");
                         esonero_deroga=rec.getString("cod_esonero_deroga");
                        data_documento_giust=rec.getString("data_doc_giustificativo");
                        data_documento_giust=data_documento_giust.replace("null", "");
                   num_doc_giust=rec.getString("numero_doc_giustificativo");
                   num_doc_giust=num_doc_giust.replace("null", "");
                         note=rec.getString("note");
                      note=note.replace("null","");
                      this.txtArea_note.setText(note);
                      // LocalDate.parse expects the stored date as yyyy-mm-dd; an empty date keeps
                      // the one set by resetta.
                      if(!data_oper.equals(""))
                      this.dtp_data.setValue(LocalDate.parse(data_oper));

                       if(tipo_mov.equals("S")&&prod_stato.equals("B")){
                      this.editText_prodotto1.setText(prodotto); 
                      this.editText_prodotto1.setEditable(false);
                      this.editText_prodottodescr1.setText(descrizione);
                      this.editText_percigp1.setText(percigp);
                      this.editText_titoloalcoltot1.setText(titolo_alcol_tot);
                      this.editText_titoloalcoleff1.setText(titolo_alcol_eff);
                      this.editText_titoloalcolpot1.setText(titolo_alcol_pot);
                      
                           // Certificates are loaded for this product before one is selected, so
                           // the combo box has entries to match against.
                           riempiComboBoxCertificazione(prodotto);
                     if(!tenore_zucchero.equals("")){
                         CodiceDescrizione selTenore=new CodiceDescrizione(tenore_zucchero,descr_tenore_zucchero);
                         this.cmbx_tenorezucchero1.getSelectionModel().select(selTenore);
                     }
                     else{
                         this.cmbx_tenorezucchero1.getSelectionModel().selectFirst();
                     }
                       if(!num_prot.equals("")){
                         
                       // The stored certificate is selected through a new object built from the
                       // stored number, date and certifying body.
                       CertificazioneComboBox selCert= new CertificazioneComboBox(num_prot,data_ido,ente_cert);
                                       this.cmbx_idoneita1.getSelectionModel().select(selCert);
                       }
                     else{
                               this.cmbx_idoneita1.getSelectionModel().selectFirst();
                       }         
                      if(stato_fisico.equals("1")){
                            tipoSQL = new ArrayList<>();
                            strSQL = new ArrayList<>();
                            lastID= new ArrayList<>();
                            lastID.add(false);
                            // The inner query returns one row per tank for this movement, with its
                            // qta_mov and send flag; IFNULL turns a missing flag into 0.
                            strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov "
                                    + "FROM gen_vasi_vinari_ana AS a "
                                    + "LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso "
                                    + "WHERE b.id_mov="+id_mov+" "
                                    + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b"
                            );
                            tipoSQL.add("select");
                            String strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT,"dbInteraction#@"+strJson);
                             if(!data_select.contains("#ERR:")){
                                 double qta=0;
                             JSONArray arrayo = jsonUtil.strJsonToJSONArray(data_select);
                              if(arrayo.length()>0){
                              for (int k = 0; k < arrayo.length(); k++) {
                                try {
                                     JSONObject recr = arrayo.getJSONObject(k);
                                     // Tank movements are stored negative, so multiplying by -1
                                     // shows the amount taken out.
                                     qta=recr.getDouble("qta_mov")*-1;
                                     int id=recr.getInt("id");
                                       JSONArray array = null;
                                       // With tank management, grouped tanks are matched only when
                                       // they hold this product, while ungrouped tanks match by id
                                       // alone.
                                       if(GESTIONE_VASCHE){
                                           array=ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='"+escapeSqlText(prodotto)+"' AND id="+id+" AND flg_gruppo='1' ) OR (id="+id+" AND flg_gruppo='0' )   GROUP BY id ");
                                       }
                                       else{
                                         array=ricerca.giacenzaVasi("", " WHERE id="+id+" GROUP BY id ");  
                                       }
                                       double capacita=recr.getDouble("capacita");
                                       double giacenza_back=0;
                                       double residuo_back=0;
                                       // The last stock row wins; giacenza is rounded with
                                       // precision 3 and residuo with precision 2.
                                       for (int j = 0; j < array.length(); j++) {
                                           JSONObject recd = array.getJSONObject(j);
                                           int ids=recd.getInt("id");
                                           giacenza_back=util.MyMathRound(recd.getDouble("giacenza"),3);
                                           residuo_back=util.MyMathRound(recd.getDouble("residuo"),2); 
                                       }
                                       boolean relbool=false;
                                         if(recr.getInt("flg_invio_sian")==1)
                                          relbool=true;
                                        double kg=0;
                                        // Kg = litres × massa when the density is above 0 and
                                        // below 99: 300 L at 0.99 gives 297 kg. Otherwise kg
                                        // equals litres.
                                        if(massa>0&&massa<99){
                                          kg=util.MyMathRound(qta*massa, 3);
                                        }
                                        else{
                                            kg=qta;
                                        }
                                         double L=qta;
                                         KG_ROUNDUP = (boolean) parameters.get("KG_ROUNDUP");
                                        if(KG_ROUNDUP)
                                         kg=util.RoundUpCeiling(kg);
                              this.lista_vasca_1.add(new ColumnTablePoolCompleta(id,prodotto,prodottodescr,recr.getString("codice_vaso"),recr.getString("descr_vaso"),giacenza_back,residuo_back,percigp,titolo_alcol_tot,titolo_alcol_pot,titolo_alcol_eff,null,util.MyMathRound(L,3),util.MyMathRound(kg,3),relbool,"","",null,null,cod_prod_mx,"","",0.0,"","","","","0.0","0.0","","","",capacita));
                                } catch (JSONException ex) {
                                util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
            				return;
                                          }	
                                        }
                                    }
                              else{
                              // The stock for the row without a tank is the last litri value from
                              // giacenzaVino, as in btnAggiungi1.
                              JSONArray ar = ricerca.giacenzaVino(prodotto, "", "");
                             double giacenza_back = 0;
                             for (int j = 0; j < ar.length(); j++) {
                                 JSONObject obj = ar.getJSONObject(j);
                                 giacenza_back = util.MyMathRound(obj.getDouble("litri"), 3);
                             }
                             // With no tank rows, the movement itself is shown with id_mov in the
                             // id column and its stored litres and kg, turned positive as the tank rows.
                             this.lista_vasca_1.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr, "", "",giacenza_back, 0.0, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null,util.MyMathRound(litri*-1,3),util.MyMathRound(qta_mov*-1,3),false, "", "", null, null, cod_prod_mx, "", "", 0.0, "", "", "", "","0.0","0.0","","","",0.0));
                              }
                      
                     }                   
                                   }
                            else{
                         tipoSQL = new ArrayList<>();
                         strSQL = new ArrayList<>();
                         lastID= new ArrayList<>();
                         lastID.add(false);
                          tipoSQL.add("select");
                          // One row per lot, with the label series and number range from
                          // c_movimenti_etic when present; IFNULL gives empty or zero values
                          // otherwise.
                          strSQL.add("SELECT b.cod_lotto,a.id,IFNULL(d.codice,'') AS codice,IFNULL(d.descrizione,'') AS descrizione,IFNULL(c.serie,'') AS serie,"
                                  + "IFNULL(c.n_etic_mov_da,0) AS n_etic_mov_da ,IFNULL(c.n_etic_mov_a,0) AS n_etic_mov_a,IFNULL(c.qta_mov,0) AS n_etic_mov_tot,b.qta "
                                  + "FROM c_movimenti AS a "
                                  + "LEFT JOIN c_movimenti_lotti AS b ON a.id=b.id_mov "
                                  + "LEFT JOIN c_movimenti_etic AS c ON a.id=c.id_mov "
                                  + "LEFT JOIN gen_tipo_vino_ana_mx AS d ON a.cod_prod_mx=d.codice AND a.azienda=d.azienda AND a.sotto_az=d.sotto_az AND a.icqrf=d.icqrf AND a.cod_committente=d.cod_committente "
                                  + "WHERE a.id="+id_mov);
                         jsonRequest = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                         data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT,"dbInteraction#@"+jsonRequest);
                    if (!data_select.contains("#ERR:")) {
                         JSONArray arrayJsofn = jsonUtil.strJsonToJSONArray(data_select);
                         for ( int k = 0; k < arrayJsofn.length(); k++) {
                            try {
                        JSONObject recd = arrayJsofn.getJSONObject(k);
                      // The pack count is stored negative and shown negated, and the label numbers
                      // are turned into text for the row.
                      this.lista_lotto_1.add(new ColumnTablePoolCompleta(recd.getInt("id"),"","","","",0.0,0.0,"","","","",null,0.0,0.0,false,"","",null,null,recd.getString("codice"),recd.getString("descrizione"),recd.getString("cod_lotto"),recd.getDouble("qta")*-1,recd.getString("serie"),String.valueOf(recd.getInt("n_etic_mov_da")),String.valueOf(recd.getInt("n_etic_mov_a")),String.valueOf(recd.getInt("n_etic_mov_tot")),"0.0","0.0","","","",0.0));
                            } catch (Exception ex) {
                                util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                            }
                          }
                     }
                     else{
                    util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
                     } 
                            
                              
                                   }       
                     }
                            } catch (JSONException ex) {
                                util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
                                return;
                            }
                   }
                    // The box is chosen from the last movement's physical state. A non-empty state
                    // other than "1" shows the lot table; "1" or an empty state shows the tank
                    // table.
                    if(!(stato_fisico.equals("1"))&&!(stato_fisico.equals(""))){
                    this.box_lotto1.setManaged(true);
                    this.box_vasca1.setManaged(false);
                      this.box_lotto1.setVisible(true);
                    this.box_vasca1.setVisible(false);
                    }
                    else{
                   this.box_lotto1.setManaged(false);
                    this.box_vasca1.setManaged(true);
                      this.box_lotto1.setVisible(false);
                    this.box_vasca1.setVisible(true);
                   }
              
                  // Edit mode starts only here, after both queries succeeded; every earlier error
                  // path returns with it still false from resetta.
                  this.flag_modifica = true;
                  
                    
	 	}
                    else
                        {
                 util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
                 return;
                        }
		}
                    else
                        {
                 util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
                 return;
                        }
    
                  }
	catch (IOException | URISyntaxException | JSONException ex){                                          
                util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.getMessage());
                    return;
	}
        
        }
   
     /**
      * Builds the whole save as one batched request. It holds an optional DELETE of the edited
      * operation, a new c_operazioni row, its movements, tank or lot rows, one row per document in
      * docsMX, and an optional send-status UPDATE. Each statement owns one row of tipo_ins and
      * valore, so both arrays are sized first from the same counts. Success resets the form;
      * failure deletes the docsMX documents remotely and shows the error.
      */
     public void insert_update(String data_operazione,String prodotto1, double qtaKg1,double qtaL1,double qtaPZ,String percigp1, String titoloalcoltot1, String titoloalcolpot1, String titoloalcoleff1,String tenore_zucchero1,String note,String num_prot,String ente_cert,String data_ido){
          try {
              int iterator=0;
              Double mas=0.0;
              HashMap map = util.getParameters();
              Boolean SIAN_INVIO_VASI = Boolean.parseBoolean(map.get("SIAN_INVIO_VASI").toString());
              Double suml=0.0;
              int iteratorVasca=0;
              int iteratorProdotto=0;
              double qtaKg=0;
              Boolean KG_ROUNDUP =  Boolean.parseBoolean(map.get("KG_ROUNDUP").toString());
                List<String> tipoSQL = new ArrayList<>();
                   List<String> strSQL = new ArrayList<>();
                   List<Integer> lenghtBidimensionalArray = new ArrayList<>();
                   List<Boolean> lastID = new ArrayList<>();
                   String jsonRequest = "",data_select = "";
                   String[][]  tipo_ins =null;
                   String[][] valore =  null;
             int size1=this.table_vasca1.getItems().size();
              int size1lotto= this.table_lotto_perd.getItems().size();
             // mo counts the operation insert and its @id_oper line, plus the DELETE when editing.
             // idsi is 1 when check_idSian holds a positive id, for the trailing UPDATE.
             int mo=2;
             if(flag_modifica)
                 mo=3;
                   
             int idsi=0;
             if(Integer.parseInt(this.check_idSian.getText())>0)
              idsi=1;
             int mas1=0;
                   String stato_fisico = "";
                   String categoria = ricerca.getCategoriaProdottofromProdotto(prodotto1);
                   String um = ricerca.getUMfromCategoriaProdotto(categoria);
                   String sian = ricerca.getSianAnaProdotto(prodotto1);
                   JSONArray ar = jsonUtil.strJsonToJSONArray(sian);
                   double massa = 0, volume_nominale = 0;
                   for (int j = 0; j < ar.length(); j++) {
                       JSONObject obj = ar.getJSONObject(j);
                       stato_fisico = obj.getString("sian_cod_stato_fisico");
                       massa = obj.getDouble("sian_massa_volumica");
                       volume_nominale = obj.getDouble("sian_volume_nominale");
                   }
                       // Number of statement rows needed for the movements
                       if(stato_fisico.equals("1")){
                          // State "1" needs the movement and its @id_mov line, plus one row per
                          // tank when the unit is litres, or kg with a density. Other states need
                          // three rows per lot: movement, @id_mov line and lot row.
                          if(massa>0&&um.toLowerCase().equals("kg")||um.toLowerCase().equals("l")){
                 mas1=1+1+size1;                                          
                        }
                       else 
                          mas1=1+1;
                       }
                          else 
                          mas1=3*size1lotto;
                 // Example: a new operation in state "1", in litres, with three tanks, one
                 // document and no send id needs 2 + 1 + 0 + (1+1+3) = 8 rows, matching the
                 // statements added below.
                 int towt=mo+this.docsMX.size()+idsi+mas1;
                 tipo_ins = new String[towt][35];
                 valore =  new String[towt][35];
                   if(flag_modifica ){
                 // When editing, the old operation row is deleted and a new one inserted, so the
                 // operation gets a new id. The statement has no typed values, hence the empty
                 // first slot and length 0.
                 strSQL.add("DELETE FROM c_operazioni WHERE id="+this.idRowSelected);
                  tipoSQL.add("delete");
                  lastID.add(false);
                  tipo_ins[iterator][0] = "";
		        valore[iterator][0] = "";
                        lenghtBidimensionalArray.add(0);
		   iterator++;
                }
                 // The sqlUtil.insert_* calls leave their statement in sqlUtil's strSQL,
                 // tipoinsSQL, lengthSQL, lastID, tipovaloreSQL and valoreSQL lists. Those lists
                 // are copied here straight after each call, with the typed values stored in row
                 // iterator.
                 sqlUtil.insert_c_operazioni(GLOBAL_AZIENDA,GLOBAL_SOTTOAZZ,GLOBAL_ICQRF,"PE",data_operazione,"0","","","","","","","","","","","","","","","","","","","","",
                            "0",GLOBAL_CODCOMM,"",note,"1","","","","0");    
                   strSQL.addAll(sqlUtil.strSQL);
                   tipoSQL.addAll(sqlUtil.tipoinsSQL);
                   lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                   lastID.addAll(sqlUtil.lastID);
                   tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                   valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                  iterator++;
                   lastID.add(false);
                   tipoSQL.add("insert");
                   // @id_oper holds the new operation id for the rest of the batch, so any
                   // statement that uses it must come after this one.
                   strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
                   lenghtBidimensionalArray.add(0);
                   tipo_ins[iterator][0] = "";
		        valore[iterator][0] = "";
                   iterator++;
                         String cod_prod_mx = "";
                         String res = ricerca.getMXProdottoFromProdotto(prodotto1);
                         if(!res.equals("#ERR")){
                             cod_prod_mx = res.replace("null", "");
                         }
                         stato_fisico = "";
                    sian = ricerca.getSianAnaProdotto(prodotto1);
                    categoria = ricerca.getCategoriaProdottofromProdotto(prodotto1);
                    um = ricerca.getUMfromCategoriaProdotto(categoria);
                    ar = jsonUtil.strJsonToJSONArray(sian);
                    massa = 0;
                    volume_nominale = 0;
                    for (int j = 0; j < ar.length(); j++) {
                        JSONObject obj = ar.getJSONObject(j);
                        stato_fisico = obj.getString("sian_cod_stato_fisico");
                        massa = obj.getDouble("sian_massa_volumica");
                        volume_nominale = obj.getDouble("sian_volume_nominale");
                    }
              if(stato_fisico.equals("1")){
               // One outgoing movement carries the totals with their signs flipped: qtaL1 = 350.5
               // is stored as -350.5.
               sqlUtil.insert_c_movimenti(GLOBAL_AZIENDA,GLOBAL_SOTTOAZZ,"@id_oper","S", prodotto1, num_prot,ente_cert,data_ido,"0", (-1*qtaKg1)+"", (-1*qtaL1)+"",stato_fisico,GLOBAL_ICQRF,"B","0",GLOBAL_CODCOMM,cod_prod_mx,"",percigp1, titoloalcoltot1, titoloalcolpot1, titoloalcoleff1,tenore_zucchero1,"","","","","");   
              strSQL.addAll(sqlUtil.strSQL);
              tipoSQL.addAll(sqlUtil.tipoinsSQL);
              lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
              lastID.addAll(sqlUtil.lastID);
              tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
              valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
              iterator++;  
                      lastID.add(false);
                      tipoSQL.add("insert");
                      strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                      lenghtBidimensionalArray.add(0);
                      tipo_ins[iterator][0] = "";
                      valore[iterator][0] = "";
                      iterator++;
                         // Tank rows are written only for litre products or kg products with a
                         // density. Each row carries its own negated litres and its send flag;
                         // other kg products get only the movement.
                         if(massa>0&&um.toLowerCase().equals("kg")||um.toLowerCase().equals("l")){
                          for (int i = 0; i < size1; i++) {
                               int flg_invio=0;
                           if(this.lista_vasca_1.get(i).getColumn_invio())
                             flg_invio=1;
                             sqlUtil.insert_gen_vasi_vinari_mov(GLOBAL_AZIENDA,GLOBAL_SOTTOAZZ,"@id_mov",this.lista_vasca_1.get(i).getColumn_id()+"","0","PE",prodotto1,(-1*this.lista_vasca_1.get(i).getColumn_qtaL())+"",GLOBAL_ICQRF,GLOBAL_CODCOMM,flg_invio+"");
                          strSQL.addAll(sqlUtil.strSQL);
                          tipoSQL.addAll(sqlUtil.tipoinsSQL);
                          lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                          lastID.addAll(sqlUtil.lastID);
                          tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                          valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                          iterator++;
                    
                   
                               }
                      }
                    }
               else{
                  // On the lot path each lot becomes its own movement. Litres = packs × nominal
                  // volume, e.g. 12 × 0.75 = 9.0. Kg equals those litres, or their
                  // util.RoundUpCeiling value under KG_ROUNDUP.
                  for (int i = 0; i < size1lotto; i++) {
                    cod_prod_mx = this.lista_lotto_1.get(i).getColumn_prodottoMexal();
                    Double qtaKg2=0.0;
                    Double qtaL2 = util.MyMathRound(this.lista_lotto_1.get(i).getColumn_nconfez()*volume_nominale,3);
                if(KG_ROUNDUP)
                qtaKg2=util.RoundUpCeiling(qtaL2);
                   else
                qtaKg2=qtaL2;
                   sqlUtil.insert_c_movimenti(GLOBAL_AZIENDA,GLOBAL_SOTTOAZZ,"@id_oper","S",prodotto1,num_prot,ente_cert,data_ido,volume_nominale+"",(-1*qtaKg2)+"",(-1*qtaL2)+"",stato_fisico,GLOBAL_ICQRF,"B",this.lista_lotto_1.get(i).getColumn_nconfez()+"",GLOBAL_CODCOMM,cod_prod_mx,"",percigp1, titoloalcoltot1, titoloalcolpot1, titoloalcoleff1,tenore_zucchero1,"","","","","");   
                        strSQL.addAll(sqlUtil.strSQL);
                        tipoSQL.addAll(sqlUtil.tipoinsSQL);
                        lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                        lastID.addAll(sqlUtil.lastID);
                        tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                        valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                        iterator++;
                              lastID.add(false);
                      tipoSQL.add("insert");
                      strSQL.add("SET @id_mov:=(LAST_INSERT_ID());");
                      lenghtBidimensionalArray.add(0);
                      tipo_ins[iterator][0] = "";
                      valore[iterator][0] = "";
                      iterator++;
                      // The lot row points at the movement through the @id_mov just set, and its
                      // pack count is negated.
                      sqlUtil.insert_c_movimenti_lotti("@id_mov", GLOBAL_AZIENDA, GLOBAL_SOTTOAZZ, this.lista_lotto_1.get(i).getColumn_lotto(),this.lista_lotto_1.get(i).getColumn_nconfez()*-1+"",GLOBAL_ICQRF,cod_prod_mx,GLOBAL_CODCOMM);
                        strSQL.addAll(sqlUtil.strSQL);
                        tipoSQL.addAll(sqlUtil.tipoinsSQL);
                        lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                        lastID.addAll(sqlUtil.lastID);
                        tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                        valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                              iterator++;
                           }
                    } 
         // Each document string splits on "|" into sigla, serie, numero, yyyymmdd date, movement
         // type, causale and magazzino. The numbers are parsed as decimals and floored, and every
         // row links to @id_oper.
         for (int i = 0; i < this.docsMX.size(); i++) {
                             String[] parts = this.docsMX.get(i).trim().split("\\|");
                      
                             String sigla = parts[0];
                             int serie = (int) Math.floor(Double.parseDouble(parts[1]));
                             int numero = (int) Math.floor(Double.parseDouble(parts[2]));
                             int causale = (int) Math.floor(Double.parseDouble(parts[5]));
                             int magazzino = (int) Math.floor(Double.parseDouble(parts[6]));
                             String anno = parts[3].substring(0, 4);
                             String mese = parts[3].substring(4, 6);
                             String gg = parts[3].substring(6, 8);
                             String data = anno + "-" + mese + "-" + gg;
                             String tipo_mov = parts[4];
                             sqlUtil.insert_c_movimenti_mx(GLOBAL_AZIENDA,GLOBAL_SOTTOAZZ,GLOBAL_ICQRF,"@id_oper",sigla,serie+"",numero+"", data,causale+"",magazzino+"","","","","","","","","","","","","","",tipo_mov,GLOBAL_CODCOMM);
                             strSQL.addAll(sqlUtil.strSQL);
                             tipoSQL.addAll(sqlUtil.tipoinsSQL);
                             lenghtBidimensionalArray.addAll(sqlUtil.lengthSQL);
                             lastID.addAll(sqlUtil.lastID);
                             tipo_ins[iterator] = sqlUtil.tipovaloreSQL.toArray(new String[0]);
                             valore[iterator] = sqlUtil.valoreSQL.toArray(new String[0]);
                             iterator++;
         }
                    // The send-status UPDATE targets the new operation through @id_oper. Ticked:
                    // keep the id, date today. Unticked without PROCEDI: the same. Unticked with
                    // PROCEDI: id 0 and the zero date.
                    if(Integer.parseInt(this.check_idSian.getText().trim())>0){
                     lastID.add(false);
                     tipoSQL.add("update");
                     boolean selezionato=this.check_idSian.isSelected();
                     String updateSql="UPDATE c_operazioni SET invio_sian_id=";
                     if(selezionato){
                      updateSql+=Integer.parseInt(this.check_idSian.getText())+",invio_sian_data='"+LocalDate.now().toString()+"' ";
                     }
                      else if(selezionato==false&&controlIfChangeDate==false){
                      updateSql+=Integer.parseInt(this.check_idSian.getText())+",invio_sian_data='"+LocalDate.now().toString()+"' ";
                     }
                      else if(selezionato==false&&controlIfChangeDate==true){
                     updateSql+="0,invio_sian_data='0000-00-00' ";
                     }
                      updateSql+="WHERE id=@id_oper";
                     strSQL.add(updateSql);
                            lenghtBidimensionalArray.add(0);
                            tipo_ins[iterator][0] = "";
                            valore[iterator][0] = "";
                            iterator++;
                }
        // This batch is sent with the "ON" flag and the typed arrays, while the plain queries
        // elsewhere pass "OFF" and null arrays.
        String strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
        data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@"+strJson);
        if (!data_select.contains("#ERR:")) {
                     this.editText_prodotto1.setEditable(true);
       this.box_lotto1.setVisible(false);
       this.box_vasca1.setVisible(false);
       clearCampi();
       resetta();
        refreshLista();
                flag_modifica=false;
                toast.startToast("Operazione completata.","SUCCESSO","SUCCESSO");
            } else {
                   // On a failed batch, every document created by salva is deleted again before
                   // the alert, and the form keeps its data for another try.
                   for (int i = 0; i < docsMX.size(); i++) {
                       String[] h = docsMX.get(i).split("\\|");
                       sk1Comm.deleteDocMexal(new String[]{h[0]}, new int[]{(int) Math.floor(Double.parseDouble(h[1]))}, new int[]{(int) Math.floor(Double.parseDouble(h[2]))},
                               new String[]{h[3].substring(0, 4) + "-" + h[3].substring(4, 6) + "-" + h[3].substring(6, 8)}, new String[]{""});
                   }
                   util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
             }
	}
	catch(IOException  | URISyntaxException | JSONException  ex){
          util.alertWindow(AlertType.ERROR, "ERRORE", "",ex.getMessage());
	}
    }
       /**
        * Deletes an operation after the user types PROCEDI. First the linked documents listed in
        * c_movimenti_mx are deleted remotely. Then the operation's send id, code and date are
        * read, and a batch deletes the c_operazioni row. If there was a send id, the same batch
        * inserts a bare row with that code, date and id and tipo_oper "C". The method returns
        * false on every path.
        */
       public boolean elimina(int id_delete){
          int id_sian_deri=0; 
          String cod_oper_de="";
          List<String> tipoSQL = new ArrayList<>();
                   List<String> strSQL = new ArrayList<>();
                   List<Integer> lenghtBidimensionalArray = new ArrayList<>();
                   List<Boolean> lastID = new ArrayList<>();
                   String jsonRequest = "",data_select = "";
                   String[][]  tipo_ins =null;
                   String[][] valore =  null;
           String strJson="";
           String data_oper="";
                TextInputDialog dialogim = new TextInputDialog("");
                dialogim.setTitle("SICUREZZA");
                dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
                dialogim.setContentText("Password (PROCEDI):");
                Optional<String> resultim = dialogim.showAndWait();
                // Cancelling, or typing any other text, skips everything and returns false.
                if (resultim.isPresent()&&(resultim.get().trim().trim().equals("PROCEDI"))) {
          try{
              List<String> strSQLd = new ArrayList<>();
              List<String> tipoSQLd = new ArrayList<>();
              strSQL = new ArrayList<>();
              tipoSQL = new ArrayList<>();
              lastID= new ArrayList<>();
              strSQL = new ArrayList<>();
              tipoSQL = new ArrayList<>();
              lastID= new ArrayList<>();
              lastID.add(false);
              strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx  WHERE id_oper="+id_delete);
              tipoSQL.add("select");
              strJson = util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
              data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT,"dbInteraction#@"+strJson);
                    if (!data_select.contains("#ERR:")) {
                        // A reply of "[]" means there are no linked documents, and the row
                        // deletion still goes ahead.
                        if(!data_select.equals("[]")){
                        JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                        int[] mx_num =new int[arrayJson.length()];
                         String[] mx_data =new String[arrayJson.length()];
                          String[] mx_cod_cli =new String[arrayJson.length()];
                         String[] mx_sigla =new String[arrayJson.length()];
                         int[] mx_ser =new int[arrayJson.length()];
                         int[] mx_mag =new int[arrayJson.length()];
                       for (int i = 0; i < arrayJson.length(); i++) {
			try {
		    JSONObject rec = arrayJson.getJSONObject(i);
                    mx_sigla[i]=rec.getString("mx_doc_sigla");
                    // Dates are passed to deleteDocMexal without dashes, as yyyymmdd.
                    mx_data[i]=rec.getString("mx_doc_data").replace("-", "");
                    mx_mag[i]=rec.getInt("mx_doc_magazzino");
                    mx_num[i]=rec.getInt("mx_doc_num");
                    mx_ser[i]=rec.getInt("mx_doc_ser");
                    mx_cod_cli[i]=rec.getString("mx_doc_clifor");
       	     } catch(JSONException ex) {		
                     util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
			return false;
                    }	
                }
                 String err=sk1Comm.deleteDocMexal(mx_sigla, mx_ser, mx_num, mx_data, mx_cod_cli);
                 // A reply containing "#OK:" or reporting the document as not found counts as
                 // done. Anything else only raises a warning, and the deletion continues.
                 if(!err.contains("#OK:")&&!err.toUpperCase().contains("DOCUMENTO NON TROVATO")){
                 util.alertWindow(AlertType.WARNING, "ATTENZIONE", "", err);
            	} 
                        }
           strSQL = new ArrayList<>();
           tipoSQL = new ArrayList<>();
           lastID= new ArrayList<>();
           lastID.add(false);
           strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id="+id_delete);
           tipoSQL.add("select");
           strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
           data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT,"dbInteraction#@"+strJson);
                    if (!data_select.contains("#ERR:")) {
                        JSONArray arrayJson = jsonUtil.strJsonToJSONArray(data_select);
                        int i=0;
                        // The last row wins for the send id, code and date used by the replacement
                        // row.
                        for ( i = 0; i < arrayJson.length(); i++) {
                   try {
		    JSONObject rec = arrayJson.getJSONObject(i);
                    id_sian_deri=rec.getInt("invio_sian_id");
                    cod_oper_de=rec.getString("cod_oper");
                    data_oper=rec.getString("data_oper");
                    } catch(JSONException ex) {		
                     util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
			return false;
                    }	
                    }
                   int id_mov_=0;   
                   strSQL = new ArrayList<>();
                   tipoSQL = new ArrayList<>();
                   lastID= new ArrayList<>();
                   lastID.add(false);
                   strSQL.add("SELECT id FROM c_movimenti WHERE id_oper="+id_delete);
                   tipoSQL.add("select");
                   strJson = util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                   data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT,"dbInteraction#@"+strJson);
                    if (!data_select.contains("#ERR:")) {
                        JSONArray arrayJson1 = jsonUtil.strJsonToJSONArray(data_select);
                        for ( i = 0; i < arrayJson1.length(); i++) {
                   try {
                    JSONObject rec = arrayJson1.getJSONObject(i);
                    id_mov_=rec.getInt("id");
                    } catch(JSONException ex) {		
                     util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.toString());
			return false;
                    }	
                }
                   
       
        strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID= new ArrayList<>();
            lenghtBidimensionalArray = new ArrayList<>();
                int iterator=0;
               // There are two typed-value rows when a replacement row is inserted and one
               // otherwise; the 14 slots match the replacement row's 14 columns.
               if(id_sian_deri>0){
                 tipo_ins = new String[2][14];
                 valore =  new String[2][14];
               }
               else{
                 tipo_ins = new String[1][14];
                 valore =  new String[1][14];
               }
            lastID.add(false);
            strSQL.add("DELETE FROM c_operazioni WHERE id="+id_delete);
            tipoSQL.add("delete");
            lenghtBidimensionalArray.add(0);
            tipo_ins[iterator][0] = "";
		valore[iterator][0] = "";
            iterator++;
            lastID.add(false);
            if(id_sian_deri>0){
            // The replacement row keeps the operation code, date and send id with zeroed document
            // fields, so a c_operazioni row with that send id remains after the deletion.
            strSQL.add("INSERT INTO c_operazioni (azienda,sotto_az,cod_oper,data_oper,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_causale,mx_doc_clifor,mx_doc_magazzino,icqrf,cod_committente,tipo_oper,invio_sian_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            tipoSQL.add("insert");
            lenghtBidimensionalArray.add(14);
            lastID.add(false);
            tipo_ins[iterator][0] = "string";valore[iterator][0] =GLOBAL_AZIENDA ;
            tipo_ins[iterator][1] = "string";valore[iterator][1] =GLOBAL_SOTTOAZZ ;
            tipo_ins[iterator][2] = "string";valore[iterator][2] =cod_oper_de;
            tipo_ins[iterator][3] = "date";valore[iterator][3] =data_oper;
            tipo_ins[iterator][4] = "string";valore[iterator][4] ="";
            tipo_ins[iterator][5] = "int";valore[iterator][5] = "0";
            tipo_ins[iterator][6] = "int";valore[iterator][6] ="0";
            tipo_ins[iterator][7] = "int";valore[iterator][7] ="0";
            tipo_ins[iterator][8] = "string";valore[iterator][8] ="";
            tipo_ins[iterator][9] = "int";valore[iterator][9] ="0";
            tipo_ins[iterator][10] = "string";valore[iterator][10] =GLOBAL_ICQRF;
            tipo_ins[iterator][11] = "string";valore[iterator][11] = GLOBAL_CODCOMM;
            tipo_ins[iterator][12] = "string";valore[iterator][12] = "C";
            tipo_ins[iterator][13] = "int";valore[iterator][13] = id_sian_deri+"";
           iterator++;
           }
           jsonRequest = util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
            data_select = sk1Comm.ServerEsecuteRequest(GLOBAL_IP, GLOBAL_PORT, "dbInteraction#@"+jsonRequest);
            // Success clears the form and the send controls; btnEliminaMovimento then reloads the
            // list.
            if (!data_select.contains("#ERR:")) {
                resetta();
                this.check_idSian.setVisible(false);
            this.label_Sian.setVisible(false);
            this.check_idSian.setText("0");
            this.check_idSian.setSelected(false);
                toast.startToast("Operazione completata.","SUCCESSO","SUCCESSO");
                return false;
            } else {
                util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
                return false;
            }
	 	}
                    else
                        {
                 util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
                 return false;
                        }
		}
                    else
                    {
                  util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
                 return false;
                    }
             }
                    else
                    {
                  util.alertWindow(AlertType.ERROR, "ERRORE", "", data_select);
                 return false;
                    }
             }
	catch(Exception ex){
         util.alertWindow(AlertType.ERROR, "ERRORE", "", ex.getMessage());
         return false;
	}
                }
                return false;
    }
}
