/*
 * Records and edits operations of type "CE". Each one pairs a scarico of one product with a carico
 * of a product whose sian_atto_certificato is "2", and the operations are listed in
 * table_operazioni. Typing the first character into a product field opens a modal search. The
 * scarico quantities go into the vessel table (lista_1) or the lot table (lista_2), whose edit
 * handlers convert between litres and kilograms. salva validates the form, creates external
 * documents through sk1Comm when the service reports STARTED, then has insert_update send one
 * batched set of SQL statements; modifica reloads a saved operation and sets flag_modifica so the
 * next save replaces it. The fields flag_modifica, idRowSelected, docsMX and controlIfChangeDate
 * carry state between these calls, and resetta puts them back to the new-operation state.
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
import javafx.scene.Scene;
import javafx.scene.control.Alert;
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
import javafx.scene.layout.StackPane;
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
import vin.Class.EditingCellDoubleCarico3;
import vin.Class.EditingCellDoublePoolCompleta;
import vin.Class.EditingCellDoubleScarico3;
import vin.Class.EditingCellStringPoolCompleta;
import vin.Uility.Utility;

public class TabCERTController implements Initializable {

    /*TAB SCARICO*/
    @FXML
    public Label label_Sian;
    /**
     * Shown only for an operation loaded by modifica whose invio_sian_id is above 0. Its text
     * holds that id, or "0" when there is none, and insert_update parses that text as an integer,
     * so it must stay numeric. Its selected state decides, in insert_update, whether
     * invio_sian_data is stamped with today or the link is cleared.
     */
    @FXML
    public CheckBox check_idSian;
    @FXML
    public DatePicker dtp_data;
    
    /**
     * Key prefix for NavigatorICQRFController.openTabs, built once when the controller is created
     * from the four FXMLDocumentController globals and not rebuilt if they change later. Appending
     * "AnagProdotti.fxml" gives the single key that both product buttons look up, register and
     * remove when the tab closes.
     */
    String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ + FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;
   
    @FXML
    public TextArea txtArea_note;
    @FXML
    public TextField editText_prodotto1;
    @FXML
    public TextField editText_prodottodescr1;
    @FXML
    public TextField editText_titoloalcoltot1;
    @FXML
    private AnchorPane anchormaster;
    @FXML
    public TextField editText_titoloalcoleff1;
    @FXML
    public ComboBox<CodiceDescrizione> cmbx_tenorezucchero1;
    /**
     * The vessel box and the lot box are shown one at a time: stato_fisico "1" shows this box and
     * any other value shows the lot box. With both hidden, resetta keeps this box managed and the
     * lot box unmanaged.
     */
    @FXML
    public VBox box_tabella_vasca1;
    /**
     * Rows come from lista_1. salva sums their qtaKg and qtaL into the totals, and insert_update
     * writes one vessel movement per row, using the row's column_id as the vessel id.
     */
    @FXML
    public TableView<ColumnTablePoolCompleta> table_vasca1;
    @FXML
    public TableColumn<ColumnTablePoolCompleta, Boolean> column_invio1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrvasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuo1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenza1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaL1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtaKg1;
    @FXML
    public VBox box_tabella_lotto1;
    /**
     * Rows come from lista_2. Each row's nconfez times the product's sian_volume_nominale gives
     * its litres, and its external product code and lot code feed both the external documents and
     * the lot movements.
     */
    @FXML
    private TableView<ColumnTablePoolCompleta> table_lotto1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodottoMexallotto1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodottodescrMexallotto1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codicelotto1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtalotto1;

    /*TAB CARICO*/
    @FXML
    public TextField editText_prodotto2;
    @FXML
    public TextField editText_prodottodescr2;
    @FXML
    public TextField editText_nprotidoneita2;
    @FXML
    public DatePicker dtp_dataidoneita2;
    @FXML
    public ComboBox<CodiceDescrizione> cmbx_tenorezucchero2;
    @FXML
    public TextField editText_titoloalcoltot2;
    @FXML
    public TextField editText_titoloalcoleff2;
    @FXML
    private StackPane stackmaster;
    /**
     * Its items start with a null entry. salva stores the selected item's description, not its id,
     * as ente_cert. An empty choice fails validation whenever a product's sian_atto_certificato is
     * "2".
     */
    @FXML
    public ComboBox<CodiceDescrizione> cmbx_entecertificatore;

    /*LISTA*/
    @FXML
    public TableView<ColumnTableOperazioniCantina> table_operazioni;

    /* DICHIARAZIONE COLONNE TABELLA*/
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

    /*BUTTON AZIONI*/
    @FXML
    private JFXButton btn_nuovoMovimento;
    @FXML
    private JFXButton btn_cancella_movimento;
    @FXML
    private JFXButton btn_modifica_movimento;
    /*LISTA DICHIARAZIONI */
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();
    /**
     * True once modifica has loaded a saved operation. It lifts the giacenza and residuo limits in
     * the four quantity handlers, triggers the date-change prompt in salva, and makes
     * insert_update delete the row at idRowSelected before inserting the replacement. resetta and
     * a successful save set it back to false.
     */
    private boolean flag_modifica = false;
    /**
     * Filled from the GESTIONE_VASCHE parameter in initialize. When false, the giacenza and
     * residuo columns are hidden and the quantity handlers skip their stock limits.
     * btnAggiungiVasca1 and modifica read the parameter again into locals of the same name instead
     * of using this field.
     */
    boolean GESTIONE_VASCHE = false;
    NavigatorICQRFController ctr = null;
    /**
     * Rows of the scarico vessel table. btnAggiungiVasca1 lets a vessel code appear only once. A
     * row without a vessel code stands for the product taken without vessel detail.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    /**
     * Rows of the scarico lot table, one per lot line. salva and insert_update read them through
     * table_lotto1, which is bound to this list.
     */
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<CertificazioneComboBox> items = FXCollections.observableArrayList();
    /**
     * Shared by both sugar-content combos, so both show the same entries. The first entry is null
     * and means no choice.
     */
    ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_entecertificatore = FXCollections.observableArrayList();
    /**
     * Pipe-separated records returned by sk1Comm.SLCLCreate during the current salva; each save
     * starts a new list. Index 0 is the sigla, 1 serie, 2 numero, 3 a yyyymmdd date, 4 the
     * movement type, 5 causale and 6 magazzino. annullaDocsMX and insert_update both rely on this
     * layout.
     */
    List<String> docsMX = null;
    /**
     * Id of the c_operazioni row being edited, or 0 for a new operation. It is passed to
     * SLCLCreate and checkIFSameDate, and insert_update uses it to delete the old row.
     */
    int idRowSelected = 0;
    /**
     * When true, kilograms derived from litres are passed through util.RoundUpCeiling before being
     * stored in a row.
     */
    boolean KG_ROUNDUP=false;
    /**
     * Read as an Integer from the parameters; refreshLista passes its negation to
     * refreshListaOperazioni.
     */
    Integer WBS_SHOW_LISTE_OPERAZIONI=0;
    /**
     * Becomes true only when, while editing an operation whose sian check is cleared, the date
     * changes and the user types PROCEDI. insert_update then writes invio_sian_id 0 and the zero
     * date. salva sets it back to false at the start of every save.
     */
    boolean controlIfChangeDate=false;

    /**
     * Returns every node below root in depth-first pre-order, each parent before its children.
     * root itself is not in the list, and a root without children gives an empty list.
     */
    public static ArrayList<Node> getAllNodes(Parent root) {
        ArrayList<Node> nodes = new ArrayList<Node>();
        addAllDescendents(root, nodes);
        return nodes;
    }

    /**
     * Doubles each backslash and each single quote so a value can sit between single quotes in SQL
     * text built here. For example l'uva becomes l''uva and a\b becomes a\\b. A null value gives
     * an empty string.
     */
    private static String escapeSqlString(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Recursive helper for getAllNodes. It appends each child before descending into it and walks
     * the read-only child list, so the scene graph is left unchanged.
     */
    private static void addAllDescendents(Parent parent, ArrayList<Node> nodes) {
        for (Node node : parent.getChildrenUnmodifiable()) {
            nodes.add(node);
            if (node instanceof Parent) {
                addAllDescendents((Parent) node, nodes);
            }
        }
    }

    /**
     * Opens the product registry on the scarico product. If openTabs already holds a tab under
     * chiave plus "AnagProdotti.fxml", a fresh AnagProdotti.fxml is loaded into it, replacing its
     * content, and that tab is selected. Otherwise a new tab is added to the TabPane two levels
     * above anchormaster, registered in openTabs and unregistered when closed. An empty product
     * field does nothing.
     */
    @FXML
    void btnActionModificaProdotto(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto1.getText();
        if (!prodotto.equals("")) {
            javafx.scene.control.Tab existingTab = NavigatorICQRFController.openTabs.get(this.chiave + "AnagProdotti.fxml");
            if (existingTab != null) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                existingTab.setContent(loader.load());
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                TabPane node = existingTab.getTabPane();
                node.getSelectionModel().select(existingTab);
            } else {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent pa = (Parent) loader.load();
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                Tab tabe = new Tab("ANAGRAFICA PRODOTTI");
                tabe.setContent(pa);
                // The cast expects anchormaster's grandparent to be the TabPane; any other nesting
                // throws ClassCastException.
                TabPane pane = (TabPane) anchormaster.getParent().getParent();
                pane.getTabs().add(tabe);
                pane.getSelectionModel().select(tabe);
                NavigatorICQRFController.openTabs.put(this.chiave + "AnagProdotti.fxml", tabe);
                // Removing the key on close lets the next call build a new tab instead of reusing
                // the closed one.
                tabe.setOnClosed(new EventHandler<Event>() {
                    @Override
                    public void handle(Event t) {
                        NavigatorICQRFController.openTabs.remove(chiave + "AnagProdotti.fxml");
                    }
                });
            }

        }

    }

    /**
     * Same flow as btnActionModificaProdotto, but for the carico product field. Both buttons share
     * one openTabs key and so reuse the same registry tab.
     */
    @FXML
    void btnActionModificaProdotto2(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto2.getText();
        if (!prodotto.equals("")) {
            javafx.scene.control.Tab existingTab = NavigatorICQRFController.openTabs.get(this.chiave + "AnagProdotti.fxml");
            if (existingTab != null) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                existingTab.setContent(loader.load());
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                TabPane node = existingTab.getTabPane();
                node.getSelectionModel().select(existingTab);
            } else {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent pa = (Parent) loader.load();
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                Tab tabe = new Tab("ANAGRAFICA PRODOTTI");
                tabe.setContent(pa);
                TabPane pane = (TabPane) anchormaster.getParent().getParent();
                pane.getTabs().add(tabe);
                pane.getSelectionModel().select(tabe);
                NavigatorICQRFController.openTabs.put(this.chiave + "AnagProdotti.fxml", tabe);
                tabe.setOnClosed(new EventHandler<Event>() {
                    @Override
                    public void handle(Event t) {
                        NavigatorICQRFController.openTabs.remove(chiave + "AnagProdotti.fxml");
                    }
                });
            }
        }

    }

    /**
     * Opens a modal lot search seeded with the scarico product and waits for it to close. A row is
     * added to lista_2 in both outcomes: with the chosen code and description, or with empty ones
     * when nothing was chosen. Lot code and pack count are then entered by editing the table.
     */
    @FXML
    void btnAggiungiLotto1(ActionEvent event) {
        try {
            String prodotto = editText_prodotto1.getText().trim();
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoMexalEtic.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Lotto");
            stage.setScene(new Scene((Pane) loader.load()));
            SearchProdottoEticController controller
                    = loader.getController();
            // The search receives the trimmed scarico product code, so it starts from that
            // product.
            controller.setSearch(prodotto);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            String codice = controller.getCodice();
            String descr = controller.getDesString();
            if (!codice.equals("")) {
                lista_2.add(new ColumnTablePoolCompleta(0, prodotto, "", "", "", 0.0, 0.0, "", "", "", "", null, 0, 0, false, "", "", null, null, codice, descr, "", (double) 0, "", "", "", "", "", "", "", "", "", 0.0));
                table_lotto1.setItems(lista_2);
            } else {
                lista_2.add(new ColumnTablePoolCompleta(0, prodotto, "", "", "", 0.0, 0.0, "", "", "", "", null, 0.0, 0.0, false, "", "", null, null, "", "", "", 0.0, "", "", "", "", "", "", "", "", "", 0.0));
                table_lotto1.setItems(lista_2);
            }

        } catch (IOException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        } catch (Exception ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Adds one scarico vessel row for the product in editText_prodotto1. The unit of measure comes
     * from the product's category, and massa from sian_massa_volumica of the last record returned.
     * A product in litres, or in kilograms with positive massa, goes through the modal vessel
     * search; any other product gets one row without a vessel that carries its stock in litres. An
     * empty product field adds nothing.
     */
    @FXML
    void btnAggiungiVasca1(ActionEvent event) {
        try {        
            // GESTIONE_VASCHE is read again into a local that hides the field, so this method uses
            // the parameter's current value.
            HashMap map = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = (boolean) map.get("GESTIONE_VASCHE");
            String prodotto = editText_prodotto1.getText().trim();
            // These three lookups run before the empty-product check, using whatever text the
            // field holds.
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            double massa = 0.0;
            if (!prodotto.equals("")) {
                if (!sian.contains("#ERR")) {
                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");
                    }
                }
                // && binds tighter than ||, so this reads: um is "l", or um is "kg" with massa
                // above 0, ignoring case. Example: um "KG" with massa 0 goes to the else branch.
                if (um.toLowerCase().equals("l") || um.toLowerCase().equals("kg") && massa > 0) {
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchVasca controller2 = loader.getController();
                    // With GESTIONE_VASCHE on, the search lists only vessels with positive
                    // giacenza holding this product, whose code is escaped by escapeSqlString.
                    // Otherwise vessels are grouped by codice_vaso with no stock filter.
                    if (GESTIONE_VASCHE) {
                        controller2.setSearch("", " WHERE giacenza > 0 AND cod_tipo_vino ='" + escapeSqlString(prodotto) + "'  ");
                    } else {
                        controller2.setSearch(" GROUP BY codice_vaso ", "");
                    }
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();
                    String codice = controller2.getCodice();
                    String descr = controller2.getDescrizione();
                    Double capacita = controller2.getCapacita();
                    Double residuo = controller2.getResiduo();
                    Double giacenza = controller2.getGiacenza();
                    int id = controller2.getID();
                    // An empty code means the search closed without a choice, and nothing is
                    // added.
                    if (!codice.equals("")) {
                        int occorrenze = 0;
                        // Counts rows already holding this vessel code. A vessel can be added only
                        // once; a later pick shows an informational toast instead.
                        for (int i = 0; i < lista_1.size(); i++) {
                            if (lista_1.get(i).getColumn_codiceVasca().equals(codice)) {
                                occorrenze = occorrenze + 1;
                            }
                        }
                        if (occorrenze == 0) {
                            // New vessel rows start with both quantities at MyMathRound(0, 3) and
                            // the send flag true. Editing qtaL or qtaKg then runs
                            // scaricoControlloL or scaricoControlloKg on the row.
                            lista_1.add(new ColumnTablePoolCompleta(id, prodotto, "", codice, descr, giacenza, residuo, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0, 3), FXMLDocumentController.util.MyMathRound(0, 3), true, "", "", null, null, "", "", "", 0.0, "", "", "", "", "", "", "", "", "", capacita));
                            table_vasca1.setItems(lista_1);
                        } else {
                            FXMLDocumentController.toast.startToast("Vasca già inserita.","INFORMAZIONE","INFORMAZIONE");
                        }
                    }
                } else {
                    // giacenza takes the litri of the last record. A record that fails to parse
                    // shows an error but the loop goes on.
                    JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                    Double giacenza = 0.0;
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            giacenza = rec.getDouble("litri");
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        }
                    }
                    // This row has no vessel id or code, and its send flag is false. Each click
                    // adds another such row, since the duplicate check covers only vessel codes.
                    lista_1.add(new ColumnTablePoolCompleta(0, prodotto, "", "", "", giacenza, 0.0, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0, 3), FXMLDocumentController.util.MyMathRound(0, 3), false, "", "", null, null, "", "", "", 0.0, "", "", "", "", "", "", "", "", "", 0.0));
                    table_vasca1.setItems(lista_1);
                }
            }
        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }

    }

    /**
     * Opens the product registry maximized and modal, passing the scarico product code through
     * setTipoVinoCrea. After the window closes, the returned code fills and locks the carico
     * product only when getAttocert returns "2". Any other value clears the carico fields and
     * shows a toast. An empty scarico product does nothing.
     */
    @FXML
    void btnCreaPrdootto2(ActionEvent event) {
        try{
            String prodotto1 = editText_prodotto1.getText().trim();
            if(!prodotto1.equals("")){
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent rootLayout = (Parent) loader.load();
                Scene scene = new Scene(rootLayout);
                Stage stage = new Stage();
                stage.setTitle("ANAGRAFICA PRODOTTI");
                stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/registry.png")));
                stage.setScene(scene);
                AnagProdottiController controller = loader.getController();
                controller.setMyPrimaryStage(stage);
                controller.setTipoVinoCrea(prodotto1); 
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setMaximized(true);
                stage.setResizable(true);
                stage.showAndWait();
                stage.close();
                String codice = controller.getCodiceTipoVino();
                String attocert = controller.getAttocert();
                if (!codice.equals("")) {
                   if (attocert.equals("2")) {
                        editText_prodotto2.setText(codice);
                        editText_prodottodescr2.setText(controller.getDescrizioneTipoVino());
                        editText_prodotto2.setEditable(false);
                    } else {
                        editText_prodotto2.setText("");
                        editText_prodottodescr2.setText("");
                        editText_prodotto2.setEditable(true);
                        FXMLDocumentController.toast.startToast("ERRORE","ERRORE","Prodotto non certificato");
                    }
                        
                } 
            }
        }catch(Exception ex){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
        }
    }

    /**
     * Removes the selected lot row. getSelectedIndex returns -1 with no selection, which leaves
     * the list unchanged.
     */
    @FXML
    void btnEliminaLotto1(ActionEvent event) {
        try{
            int idriga = table_lotto1.getSelectionModel().getSelectedIndex();
            if(idriga != -1){
                lista_2.remove(idriga);
                table_lotto1.setItems(lista_2);
            }
        }catch(Exception e){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    /**
     * Same as btnEliminaLotto1 for the vessel table. A removed row no longer counts in the totals
     * salva computes.
     */
    @FXML
    void btnEliminaVasca1(ActionEvent event) {
        try{
            int idriga = table_vasca1.getSelectionModel().getSelectedIndex();
            if(idriga != -1){
                lista_1.remove(idriga);
                table_vasca1.setItems(lista_1);
            }
        }catch(Exception e){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

     /**
      * Shows the external documents linked to the selected operation, read from c_movimenti_mx by
      * id_oper. Each line holds the sigla, serie/numero and the date converted by
      * AnnoMeseGiornoTOGiornoMeseAnno, ending with a newline. Nothing happens without a selection.
      */
     @FXML
    void btnCheckMexalDoc(ActionEvent event) {
        try{     
            ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
            if (oper != null) {
                List<String> strSQL = new ArrayList<>();
                List<String> tipoSQL = new ArrayList<>();
                List<Boolean> lastID = new ArrayList<>();
                String strJson;
                strSQL = new ArrayList<>();
                tipoSQL = new ArrayList<>();
                lastID = new ArrayList<>();
                lastID.add(false);
                strSQL.add("SELECT mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_data FROM c_movimenti_mx WHERE id_oper=" + oper.getColumn_id());
                tipoSQL.add("select");
                strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                // Reads go through sk1Comm as a "dbInteraction#@" request carrying the JSON from
                // makeStringJsonDB. A reply containing "#ERR:" is an error text; anything else is
                // parsed as a JSON array of rows.
                String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                if (!data_select.contains("#ERR:")) {
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    List<String> stringa = new ArrayList<>();
                    for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        stringa.add(new String(rec.getString("mx_doc_sigla") + " " + rec.getInt("mx_doc_ser") + "/" + rec.getInt("mx_doc_num") + " " + FXMLDocumentController.util.AnnoMeseGiornoTOGiornoMeseAnno(rec.getString("mx_doc_data"))+"\n"));
                    }
                    // List.toString gives "[line1\n, line2\n]". Removing brackets and commas
                    // leaves one document per line, but a comma inside a field is removed too.
                    // With no linked documents the message is empty.
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.INFORMATION, "INFORMAZIONE", "Documenti collegati su Mexal", stringa.toString().replace("[", "").replace("]", "").replace(",", "").trim());

                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                }
            }
        }catch(JSONException | ParseException e){
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }
    }

    /**
     * Deletes the selected operation through elimina, which asks for the PROCEDI password, then
     * unlocks the product fields, resets the form and reloads the list. The reset and reload run
     * whatever elimina returns, including after a refused password.
     */
    @FXML
    void btnEliminaMovimento(ActionEvent event) {
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
            if (oper != null) {
            try {
                int id_delete = oper.getColumn_id();
                elimina(id_delete);
                editText_prodotto1.setEditable(true);
                editText_prodotto2.setEditable(true);
                clearCampi();
                resetta();
                refreshLista();
                
            } catch (IOException | JSONException | URISyntaxException ex) {
                Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Clears the current list, then replaces lista_operazioni with the new list that
     * refreshListaOperazioni returns for code "CE", and rebinds the table to it. The second
     * argument is the negated WBS_SHOW_LISTE_OPERAZIONI; for example 30 is passed as -30.
     */
    public void refreshLista() throws JSONException {
        lista_operazioni.clear();
        lista_operazioni = FXMLDocumentController.ricerca.refreshListaOperazioni("CE",-WBS_SHOW_LISTE_OPERAZIONI);
        table_operazioni.setItems(lista_operazioni);
    }

    /**
     * Opens doc/manuale_cert.pdf under the working directory with the desktop's default viewer. It
     * runs on a separate thread so the UI thread does not wait for the viewer. getPathSO supplies
     * the separator. Nothing happens when the desktop API is not supported.
     */
    @FXML
    private void btnInfoAction(ActionEvent event) {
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
     * Starts a new operation: unlocks both product fields, hides the sian controls, clears the
     * form and reloads the list.
     */
    @FXML
    void btnNuovaOperazione(ActionEvent event) {
        try {
            editText_prodotto1.setEditable(true);
            editText_prodotto2.setEditable(true);
            clearCampi();
            resetta();
            refreshLista();         
        } catch (Exception ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Opens the modal search for "CE" operations with the user's theme. An empty result reloads
     * the full list; otherwise table_operazioni is filled with the returned rows. The form is
     * cleared afterwards, except when a row fails to parse, which returns early.
     */
    @FXML
    void btnRicercaOperazione(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/RicercaStampaOperazione.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Ricerca");
            Scene scene = new Scene((Pane) loader.load());
            // checkLayout must return at least two entries, and the second names the layout.
            // "Layout Default" gets the default theme, "Layout Chiaro" the light one and "Layout
            // Scuro" the dark one; any other text adds no stylesheet.
            List<String> check = FXMLDocumentController.util.checkLayout();
            String layout = check.get(1).trim();
            if ((layout.equals("Layout Default")) || (check.equals(""))) {
                scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDefault);
            } else {
                if (layout.equals("Layout Chiaro")) {
                    scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeLight);
                } else if (layout.equals("Layout Scuro")) {
                    scene.getStylesheets().add(FXMLDocumentController.GLOBAL_themeDark);
                }
            }
            stage.setScene(scene);
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/vin/images/search.png")));
            RicercaStampaOperazioneController controller3 = loader.getController();
            controller3.setOperazione("CE");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();
            //riceve stringa JSON con i risultati della ricerca
            String resultJSON = controller3.getResult();
            if (resultJSON.equals("")) {
                editText_prodotto1.setEditable(true);
                editText_prodotto2.setEditable(true);
                refreshLista();
            } else {
                String r = "";
                // A result starting with "#ERR:" counts as an error here. A JSON array is parsed
                // row by row, and the first bad row stops filling.
                if (!resultJSON.startsWith("#ERR:")) {
                    // The list is cleared before parsing. Since the table normally shows this same
                    // list, a parse error partway leaves it showing only the rows read so far.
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
                } else {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", resultJSON.replace("#ERR:", ""));
                }
            }
            // clearCampi and resetta clear only the form; the search results stay in
            // table_operazioni.
            clearCampi();                  
            resetta();
         
        } catch (IOException | JSONException ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        } 
    }

    /**
     * Runs salva and logs its checked exceptions; unchecked exceptions are not caught here.
     */
    @FXML
    void btnSalvaMovimento(ActionEvent event) {
        try {
            salva();
        } catch (JSONException ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        } catch (URISyntaxException ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ParseException ex) {
            Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Loads the selected operation for editing. The form is reset, idRowSelected is set and both
     * product fields are locked against typing. modifica then fills both tabs and turns on
     * flag_modifica.
     */
    @FXML
    void modificaMovimentazione(ActionEvent event) {
        ColumnTableOperazioniCantina oper = table_operazioni.getSelectionModel().getSelectedItem();
        if (oper != null) {
            try {
                resetta();
                clearCampi();
                idRowSelected = oper.getColumn_id();
                editText_prodotto1.setEditable(false);
                editText_prodotto2.setEditable(false);
                modifica(idRowSelected);
            } catch (IOException | JSONException | URISyntaxException ex) {
                Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Commit handler for the scarico kilogram column. It converts the entered value between
     * kilograms and litres using the product's unit and massa. It checks the litres against the
     * row's giacenza where the stock limit applies, stores the entered value as qtaKg and stores
     * the converted value in the other quantity. The direction of conversion depends on whether
     * the column header contains "kg", not on which handler runs.
     */
    public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta riga;
        riga = t.getRowValue();
        double giacenza = riga.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        int id_vaso = riga.getColumn_id();
        // Group vessels, flagged by util.getFlagGruppoVaso for the row's id, skip the giacenza
        // limit below.
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
        String prodotto = riga.getColumn_prodotto();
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
        // For um "kg" with massa between 0 and 99 exclusive, litres = kg / massa and kg = litres ×
        // massa, both rounded to 3 decimals; in every other case the two quantities are equal.
        // Example: 100 kg with massa 0.99 gives 101.01 L, and 100 L gives 99 kg. With um "l" or
        // massa 0, 100 stays 100.
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaL = FXMLDocumentController.util.MyMathRound((qtaKg / massa),3);
                } else {
                    qtaL = qtaKg;
                }
            } else {
                qtaL = qtaKg;
            }

        } else {
            qtaL = t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaKg = FXMLDocumentController.util.MyMathRound((qtaL * massa),3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }
        // The limit applies only to a new operation with GESTIONE_VASCHE on, a non-group vessel,
        // and a product in litres or in kg with positive massa. Example: giacenza 500 and an entry
        // giving 501 L shows a toast and returns, so neither quantity of the row changes.
        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if (!flg_gruppoVaso) {
                    if (um.toLowerCase().equals("kg") && massa > 0 || um.toLowerCase().equals("l")) {
                        double giacenzaMax = giacenza;
                        if (qtaL <= giacenzaMax) {
                            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                        } else {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                            return;
                        }
                    } else {
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                    }
                } else {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                }
            } else {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
            }
        } else {
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
        }
        // A kg header fills qtaL with the computed litres. Any other header replaces the raw value
        // written above with the derived kilograms, rounded up when KG_ROUNDUP is set.
        if (nomeColonna.toLowerCase().contains("kg")) {
            riga.setColumn_qtaL(qtaL);
        } else {
            if(KG_ROUNDUP){
                qtaKg= FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            riga.setColumn_qtaKg(qtaKg);
        }
    }   

    /**
     * Commit handler for the scarico litre column. It uses the same conversion and giacenza limit
     * as scaricoControlloKg, but stores the entered value as qtaL.
     */
    public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta riga;
        riga = t.getRowValue();
        double giacenza = riga.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        int id_vaso = riga.getColumn_id();
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);
        String prodotto = riga.getColumn_prodotto();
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
            qtaKg = t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                   qtaL = FXMLDocumentController.util.MyMathRound((qtaKg / massa),3);
                } else {
                    qtaL = qtaKg;
                }
            } else {
                qtaL = qtaKg;
            }

        } else {
            qtaL = t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaKg = FXMLDocumentController.util.MyMathRound((qtaL * massa),3);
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
                    // Same condition as in scaricoControlloKg: && binds first, so litres always
                    // qualify and kilograms only with positive massa.
                    if (um.toLowerCase().equals("kg") && massa > 0 || um.toLowerCase().equals("l")) {
                        double giacenzaMax = giacenza;
                        if (qtaL <= giacenzaMax) {
                            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                        } else {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                            return;
                        }
                    } else {
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                    }
                } else {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                }
            } else {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
            }
        } else {
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
        }
        // A kg header replaces the qtaL just stored with the computed litres; any other header
        // sets qtaKg to the derived kilograms, rounded up when KG_ROUNDUP is set.
        if (nomeColonna.toLowerCase().contains("kg")) {
            riga.setColumn_qtaL(qtaL);
        } else {
            if(KG_ROUNDUP){
                qtaKg= FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            riga.setColumn_qtaKg(qtaKg);
        }
    }

    /**
     * Carico counterpart of scaricoControlloL. The conversion is the same, but the limit is the
     * row's residuo multiplied by 100 and rounded to 3 decimals, and group vessels are not treated
     * apart. Example: residuo 12.5 allows up to 1250 L, and an entry of 1300 L shows a toast and
     * leaves the row unchanged.
     */
    public void caricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta riga;
        riga = t.getRowValue();
        double giacenza = riga.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        double residuo = riga.getColumn_residuo();
        String prodotto = riga.getColumn_prodotto();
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
            qtaKg = t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaL = FXMLDocumentController.util.MyMathRound((qtaKg / massa),3);
                } else {
                    qtaL = qtaKg;
                }
            } else {
                qtaL = qtaKg;
            }

        } else {
            qtaL = t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaKg = FXMLDocumentController.util.MyMathRound((qtaL * massa),3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }

        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if (um.toLowerCase().equals("kg") && massa > 0 || um.toLowerCase().equals("l")) {
                    // The residuo limit is enforced only for a new operation with GESTIONE_VASCHE
                    // on and a product in litres, or in kg with positive massa.
                    double giacenzaMax = FXMLDocumentController.util.MyMathRound((residuo * 100),3);
                    if (qtaL <= giacenzaMax) {
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                    } else {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                        return;
                    }
                } else {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
                }
            } else {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
            }
        } else {
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaL(t.getNewValue());
        }
        if (nomeColonna.toLowerCase().contains("kg")) {
            riga.setColumn_qtaL(qtaL);
        } else {
            if(KG_ROUNDUP){
                qtaKg= FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            riga.setColumn_qtaKg(qtaKg);
        }
    }

    /**
     * Carico counterpart of scaricoControlloKg. It uses the same conversion and the residuo × 100
     * limit of caricoControlloL, and stores the entered value as qtaKg.
     */
    public void caricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) throws JSONException {
        ColumnTablePoolCompleta riga;
        riga = t.getRowValue();
        double giacenza = riga.getColumn_giacenza();
        String nomeColonna = t.getTableColumn().getText();
        double residuo = riga.getColumn_residuo();
        String prodotto = riga.getColumn_prodotto();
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
            qtaKg = t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaL = FXMLDocumentController.util.MyMathRound((qtaKg / massa),3);
                } else {
                    qtaL = qtaKg;
                }
            } else {
                qtaL = qtaKg;
            }

        } else {
            qtaL = t.getNewValue();
            if (um.toLowerCase().equals("kg") && massa > 0) {
                if (massa < 99) {
                    qtaKg = FXMLDocumentController.util.MyMathRound((qtaL * massa),3);
                } else {
                    qtaKg = qtaL;
                }
            } else {
                qtaKg = qtaL;
            }
        }

        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if (um.toLowerCase().equals("kg") && massa > 0 || um.toLowerCase().equals("l")) {
                    double giacenzaMax = FXMLDocumentController.util.MyMathRound((residuo * 100),3);
                    if (qtaL <= giacenzaMax) {
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                    } else {
                        error = "La Qta inserita non può essere superiore al Residuo.";
                        FXMLDocumentController.toast.startToast(error,"ERRORE","ERRORE");
                        return;
                    }
                } else {
                    t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
                }
            } else {
                t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
            }
        } else {
            t.getTableView().getItems().get(t.getTablePosition().getRow()).setColumn_qtaKg(t.getNewValue());
        }
        if (nomeColonna.toLowerCase().contains("kg")) {
            riga.setColumn_qtaL(qtaL);
        } else {
            if(KG_ROUNDUP){
                qtaKg= FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            }
            riga.setColumn_qtaKg(qtaKg);
        }
    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Any exception during setup ends initialize early and shows only its message, so the
        // bindings, listeners and combos that follow stay unset.
        try {
            // The three parameters are cast directly; a missing key or a value of another type
            // throws here and skips the whole setup.
            HashMap lis = FXMLDocumentController.util.getParameters();
            GESTIONE_VASCHE =(boolean)lis.get("GESTIONE_VASCHE");
            KG_ROUNDUP=(boolean)lis.get("KG_ROUNDUP");
            WBS_SHOW_LISTE_OPERAZIONI =(Integer)(lis.get("WBS_SHOW_LISTE_OPERAZIONI"));
            // Inizializza valori delle colonne
            checked.setCellValueFactory(new PropertyValueFactory<>("checked"));
            // PropertyValueFactory finds each value through the row class's property or getter
            // named by the string, so these names must match ColumnTableOperazioniCantina. A
            // mismatch leaves the cell empty instead of failing.
            column_id.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_data.setCellValueFactory(new PropertyValueFactory<>("column_data"));
            column_operazione.setCellValueFactory(new PropertyValueFactory<>("column_operazione"));
            column_codicetipovino.setCellValueFactory(new PropertyValueFactory<>("column_codicetipovino"));
            column_qta.setCellValueFactory(new PropertyValueFactory<>("column_qta"));
            column_progressivo.setCellValueFactory(new PropertyValueFactory<>("column_progressivo"));
            checked.setCellFactory(new Callback<TableColumn<ColumnTableOperazioniCantina, Boolean>, TableCell<ColumnTableOperazioniCantina, Boolean>>() {
                @Override
                public TableCell<ColumnTableOperazioniCantina, Boolean> call(
                        TableColumn<ColumnTableOperazioniCantina, Boolean> p) {
                    return new CheckBoxTableCell<>();
                }
            });
            
             //Bindo le colonne del tab Scarico
            column_invio1.setCellValueFactory(new PropertyValueFactory<>("column_invio"));
            // Same binding rule for ColumnTablePoolCompleta. The lot columns show the external
            // product code and description, column_lotto and column_nconfez.
            column_idvasca1.setCellValueFactory(new PropertyValueFactory<>("column_id"));
            column_codicevasca1.setCellValueFactory(new PropertyValueFactory<>("column_codiceVasca"));
            column_descrvasca1.setCellValueFactory(new PropertyValueFactory<>("column_descrVasca"));
            column_giacenza1.setCellValueFactory(new PropertyValueFactory<>("column_giacenza"));
            column_residuo1.setCellValueFactory(new PropertyValueFactory<>("column_residuo"));
            column_capacita1.setCellValueFactory(new PropertyValueFactory<>("column_capacita"));
            column_qtaKg1.setCellValueFactory(new PropertyValueFactory<>("column_qtaKg"));
            column_qtaL1.setCellValueFactory(new PropertyValueFactory<>("column_qtaL"));
            column_prodottoMexallotto1.setCellValueFactory(new PropertyValueFactory<>("column_prodottoMexal"));
            column_prodottodescrMexallotto1.setCellValueFactory(new PropertyValueFactory<>("column_descrMexal"));
            column_qtalotto1.setCellValueFactory(new PropertyValueFactory<>("column_nconfez"));
            column_codicelotto1.setCellValueFactory(new PropertyValueFactory<>("column_lotto"));

            // Cell factories: EditingCellBoolean for the send flag, EditingCellDoubleScarico3 for
            // the scarico quantities, and EditingCellDoublePoolCompleta and
            // EditingCellStringPoolCompleta for the lot quantity and lot code.
            Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, //
                    TableCell<ColumnTablePoolCompleta, Boolean>> cellFactoryInvio
                    = new Callback<TableColumn<ColumnTablePoolCompleta, Boolean>, //
                            TableCell<ColumnTablePoolCompleta, Boolean>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellBoolean();
                }
            };

            Callback<TableColumn<ColumnTablePoolCompleta, Double>, //
                    TableCell<ColumnTablePoolCompleta, Double>> cellFactoryScarico
                    = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, //
                            TableCell<ColumnTablePoolCompleta, Double>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellDoubleScarico3("");
                }
            };
            Callback<TableColumn<ColumnTablePoolCompleta, Double>, //
                    TableCell<ColumnTablePoolCompleta, Double>> lottoqta
                    = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, //
                            TableCell<ColumnTablePoolCompleta, Double>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellDoublePoolCompleta();
                }
            };
            Callback<TableColumn<ColumnTablePoolCompleta, String>, //
                    TableCell<ColumnTablePoolCompleta, String>> strings
                    = new Callback<TableColumn<ColumnTablePoolCompleta, String>, //
                            TableCell<ColumnTablePoolCompleta, String>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellStringPoolCompleta();
                }
            };

            Callback<TableColumn<ColumnTablePoolCompleta, Double>, //
                    TableCell<ColumnTablePoolCompleta, Double>> cellFactoryCarico
                    = new Callback<TableColumn<ColumnTablePoolCompleta, Double>, //
                            TableCell<ColumnTablePoolCompleta, Double>>() {
                @Override
                public TableCell call(TableColumn p) {
                    return new EditingCellDoubleCarico3("");
                }
            };
            // Without vessel management the giacenza and residuo columns are hidden, matching the
            // quantity handlers, which skip the stock limit in that case.
            if (!GESTIONE_VASCHE) {
                column_giacenza1.setVisible(false);
                 column_residuo1.setVisible(false);   
            }
            column_invio1.setCellFactory(cellFactoryInvio);
            // Commits write straight into the row object, which is what salva and insert_update
            // read later.
            column_invio1.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Boolean> t) -> {
                t.getTableView().getItems()
                        .get(t.getTablePosition().getRow())
                        .setColumn_invio(t.getNewValue());
            }
            );
            // Both scarico quantity columns route their commits to the scarico handlers. A
            // JSONException from the product lookups is logged, and the row keeps its values.
            column_qtaKg1.setCellFactory(cellFactoryScarico);
            column_qtaKg1.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) {
                    try {
                        scaricoControlloKg(t);
                    } catch (JSONException ex) {
                        Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
            column_qtaL1.setCellFactory(cellFactoryScarico);
            column_qtaL1.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
                try {
                    scaricoControlloL(t);
                } catch (JSONException ex) {
                    Logger.getLogger(TabCERTController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            );
            // Lot code and pack count edits are stored without checks; nconfez later drives the
            // litres written by insert_update.
            column_codicelotto1.setCellFactory(strings);
            column_codicelotto1.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, String> t) -> {
                t.getTableView().getItems()
                        .get(t.getTablePosition().getRow())
                        .setColumn_lotto(t.getNewValue());
            }
            );
            column_qtalotto1.setCellFactory(lottoqta);
            column_qtalotto1.setOnEditCommit((TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> t) -> {
                t.getTableView().getItems()
                        .get(t.getTablePosition().getRow())
                        .setColumn_nconfez(t.getNewValue());
            }
            );
            // resetta runs here while the combos are still empty, so its selectFirst calls select
            // nothing. The tenore combos get their first entry when riempiComboBoxTenoreZucchero
            // fills them at the end.
            editText_prodotto1.setEditable(true);
            editText_prodotto2.setEditable(true);
                clearCampi();
                resetta();
                refreshLista();

            Utility.addTextLimiter(txtArea_note, 250); //limita il numero di caratteri del textArea
            dtp_data.setValue(LocalDate.now());

            // The search opens only when the text changes to exactly one character, which is the
            // first keystroke into an empty field. Pasting longer text, or setting a longer code
            // from code, does not open it.
            editText_prodotto1.textProperty().addListener((observable, oldValue, newValue) -> {
                try {
                     if (!newValue.equals("") && newValue.length() == 1) {
                    String prodotto = editText_prodotto1.getText().trim();
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Prodotto non Certificato");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchProdottoPool controller
                            = loader.getController();
                    // Both filters limit the search to the listed sian_atto_certificato and
                    // sian_cat_prodotto codes. With GESTIONE_VASCHE on, ">0" is passed as the
                    // third argument of setSearch.
                    if(GESTIONE_VASCHE){
                         controller.setSearch(newValue, " AND ((CAST(a.sian_atto_certificato AS UNSIGNED)>=3 AND CAST(a.sian_atto_certificato AS UNSIGNED)<=8) OR CAST(a.sian_atto_certificato AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=22) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=24) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=25) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=26) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=28) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=30) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=31) )  ",">0");
                    }else{
                         controller.setSearch(newValue, " AND ((CAST(a.sian_atto_certificato AS UNSIGNED)>=3 AND CAST(a.sian_atto_certificato AS UNSIGNED)<=8) OR CAST(a.sian_atto_certificato AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=22) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=24) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=25) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=26) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=28) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=30) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=31) ) ","");
                    }
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();

                    String codice = controller.getCodice();
                    String descr = controller.getDesString();
                    String stato_fisico = controller.getStatoFisico();
                    String attocert = controller.getAttoCert();
                    String anno = controller.getAnno();
                    Double capacita = controller.getCapacita();
                    String id = controller.getID();

                    stage.close();

                    // A chosen product locks the field and shows the vessel table for stato_fisico
                    // "1" or the lot table otherwise. No choice clears and unlocks the field and
                    // hides both tables.
                    if (!codice.equals("")) {
                        editText_prodotto1.setEditable(false);
                        editText_prodotto1.setText(controller.getCodice());
                        editText_prodottodescr1.setText(descr);
                        if (stato_fisico.equals("1")) {
                            box_tabella_vasca1.setVisible(true);
                            box_tabella_lotto1.setVisible(false);
                            box_tabella_vasca1.setManaged(true);
                            box_tabella_lotto1.setManaged(false);
                        } else {
                            box_tabella_vasca1.setVisible(false);
                            box_tabella_lotto1.setVisible(true);
                            box_tabella_vasca1.setManaged(false);
                            box_tabella_lotto1.setManaged(true);
                        }
                    } else {
                        box_tabella_vasca1.setVisible(false);
                        box_tabella_lotto1.setVisible(false);
                        box_tabella_vasca1.setManaged(true);
                        box_tabella_lotto1.setManaged(false);
                        editText_prodotto1.setEditable(true);
                        editText_prodotto1.setText("");
                        editText_prodottodescr1.setText("");
                    }
                  
                     }
                } catch (IOException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                }catch(Exception ex){
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                }
            }
            );
            // Same single-character trigger for the carico product. The filter accepts only
            // sian_atto_certificato 2 within the same category codes, and no table is switched
            // here.
            editText_prodotto2.textProperty().addListener((observable, oldValue, newValue) -> {
                try {
                    if (!newValue.equals("") && newValue.length() == 1) {
                    String prodotto = editText_prodotto2.getText().trim();
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Prodotto Certificato");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchProdottoPool controller
                            = loader.getController();
                         controller.setSearch(newValue, " AND CAST(a.sian_atto_certificato AS UNSIGNED)=2 AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=22) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=24) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=25) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=26) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=28) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=30) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=31) )  ", "");
                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();
                    String codice = controller.getCodice();
                    String descr = controller.getDesString();
                    String stato_fisico = controller.getStatoFisico();
                    String attocert = controller.getAttoCert();
                    String anno = controller.getAnno();
                    Double capacita = controller.getCapacita();
                    String id = controller.getID();
                    stage.close();
                    if (!codice.equals("")) {
                        editText_prodotto2.setText(controller.getCodice());
                        editText_prodottodescr2.setText(descr);
                        editText_prodotto2.setEditable(false);
                    } else {
                        editText_prodotto2.setText("");
                        editText_prodottodescr2.setText("");
                        editText_prodotto2.setEditable(true);
                    }}
                } catch (IOException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                }catch(Exception ex){
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                }
            }
            );          

            Utility.addTextLimiter(txtArea_note, 250);
            // The ente combo is filled and then bound to its list; the tenore combos are filled
            // and bound inside riempiComboBoxTenoreZucchero.
            riempiComboBoxEnteCertificatore();
            cmbx_entecertificatore.setItems(lista_entecertificatore);
            riempiComboBoxTenoreZucchero();
        } catch (Exception ex) {  
              FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    }

    /**
     * Fills lista_entecertificatore with a null first entry, then one CodiceDescrizione per
     * ente_certificatore row of the current azienda and sotto_az, using the numeric id as text
     * code. A bad row shows an error and stops, keeping the entries read so far. A server error
     * leaves only the null entry.
     */
    private void riempiComboBoxEnteCertificatore() throws JSONException {
        lista_entecertificatore.clear();
        lista_entecertificatore.add(null);
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        lastID.add(false);
        String str;
        String data_select;
        tipoSQL.add("select");
        strSQL.add("SELECT id,descrizione FROM ente_certificatore WHERE azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' AND sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' ");
        str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                try {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_entecertificatore.add(new CodiceDescrizione(rec.getInt("id") + "", rec.getString("descrizione")));

                } catch (JSONException ex) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                    return;
                }
            }
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }

    }

    /**
     * Fills the shared tenore list from sian_t_tenore_zuccheri after a null first entry, binds it
     * to both combos and selects that null entry. On a server error the list and combos are left
     * as they were.
     */
    private void riempiComboBoxTenoreZucchero() {
        try {
            String strJson;
            List<String> strSQL = new ArrayList<>();
            List<String> tipoSQL = new ArrayList<>();
            List<Boolean> lastID = new ArrayList<>();
            lastID.add(false);
            strSQL.add("SELECT * FROM sian_t_tenore_zuccheri");
            tipoSQL.add("select");
            strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            String data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                lista_cmbx_tenorezucchero.clear();
                lista_cmbx_tenorezucchero.add(null);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    lista_cmbx_tenorezucchero.add(new CodiceDescrizione(rec.getString("codice"), rec.getString("descrizione")));
                }
                cmbx_tenorezucchero1.setItems(lista_cmbx_tenorezucchero);
                cmbx_tenorezucchero1.getSelectionModel().selectFirst();
                cmbx_tenorezucchero2.setItems(lista_cmbx_tenorezucchero);
                cmbx_tenorezucchero2.getSelectionModel().selectFirst();
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }
        } catch (JSONException ex) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.getMessage());
        }
    }

    /**
     * Hides the sian label and check and resets the check to "0" and unselected. The "0" text is
     * what makes insert_update skip the invio_sian update.
     */
    public void clearCampi() {
        check_idSian.setVisible(false);
        label_Sian.setVisible(false);
        check_idSian.setText("0");
        check_idSian.setSelected(false);
    }

    /**
     * Deletes from Mexal the documents created by the current save (docsMX).
     */
    private void annullaDocsMX() throws JSONException {
        // Each record is split on "|". serie and numero go through Double and floor, so "3.0"
        // gives 3, and the yyyymmdd date at index 3 becomes yyyy-mm-dd; the client field is empty.
        // One delete request is sent per record. docsMX must already be set, as salva does before
        // any document is created.
        for (int i = 0; i < docsMX.size(); i++) {
            String[] campi = docsMX.get(i).trim().split("\\|");
            FXMLDocumentController.sk1Comm.deleteDocMexal(new String[]{campi[0]}, new int[]{(int) Math.floor(Double.parseDouble(campi[1]))}, new int[]{(int) Math.floor(Double.parseDouble(campi[2]))},
                    new String[]{campi[3].substring(0, 4) + "-" + campi[3].substring(4, 6) + "-" + campi[3].substring(6, 8)}, new String[]{""});
        }
    }

    /**
     * Saves the form in four stages: read fields and totals, validate both products, create the
     * external documents when the service status is STARTED, then write the database through
     * insert_update. A validation failure shows one alert listing every blocking message and
     * returns before any document or row is made. When insert_update returns false, the documents
     * created in this save are deleted again through annullaDocsMX.
     */
    public void salva() throws JSONException, IOException, FileNotFoundException, URISyntaxException, ParseException {
        controlIfChangeDate=false;
        String prodotto1 = "";
        String prodotto2 = "";
        String prodotto3 = "";
        String prodotto4 = "";
        String titoloalcoltot1 = "";
        String titoloalcolpot1 = "";
        String titoloalcoleff1 = "";
        String num_prot2 = "";
        String ente_cert2 = "";
        String data_ido2 = "";
        String tenore_zucchero1 = "";
        String tenore_zucchero2 = "";
        String tenore_zucchero3 = "";
        String titoloalcoltot2 = "";
        String titoloalcoltot3 = "";
        String titoloalcolpot2 = "";
        String titoloalcolpot3 = "";
        String titoloalcoleff3 = "";
        String titoloalcoleff2 = "";
        String perc_igp1 = "";
        String perc_igp2 = "";
        String perc_igp3 = "";
        String note = "";
        String data_operazione = "";
        String temp_double = "";
        double qtaL1 = 0.0;
        double qtaKg1 = 0.0;
        double qtaL2 = 0.0;
        double qtaKg2 = 0.0;
        double massa_vol1 = 0.0;
        double massa_vol2 = 0.0;
        double volume_nominale1 = 0.0;
        double volume_nominale2 = 0.0;
        String invio_sian_oper = "";
        Double nconfez = 0.0;

        prodotto1 = editText_prodotto1.getText().trim();
        prodotto2 = editText_prodotto2.getText().trim();
        note = txtArea_note.getText().trim();
        titoloalcoleff1 = editText_titoloalcoleff1.getText().trim();
        titoloalcoltot1 = editText_titoloalcoltot1.getText().trim();
        titoloalcoleff2 = editText_titoloalcoleff2.getText().trim();
        titoloalcoltot2 = editText_titoloalcoltot2.getText().trim();
        // A null combo selection, the first entry, leaves the tenore code empty. The ente
        // contributes its description, which matches how modifica joins ente_certificatore on
        // descrizione.
        CodiceDescrizione tenore = cmbx_tenorezucchero1.getSelectionModel().getSelectedItem();
        if (tenore != null) {
            tenore_zucchero1 = tenore.getCodice();
        }
        tenore = cmbx_tenorezucchero2.getSelectionModel().getSelectedItem();
        if (tenore != null) {
            tenore_zucchero2 = tenore.getCodice();
        }
        CodiceDescrizione enteSel = cmbx_entecertificatore.getSelectionModel().getSelectedItem();
        if (enteSel != null) {
            ente_cert2 = enteSel.getDescrizione();
        }
        num_prot2 = editText_nprotidoneita2.getText().trim();
        LocalDate dataIdo = dtp_dataidoneita2.getValue();
        if (dataIdo != null) {
            data_ido2 = dataIdo.toString();
        }
        // qtaKg1 and qtaL1 are totals over all vessel rows, and both the scarico and the carico
        // use these same totals. Example: rows of 100 L and 50 L give qtaL1 = 150.
        for (int i = 0; i < lista_1.size(); i++) {
            qtaKg1 = qtaKg1 + lista_1.get(i).getColumn_qtaKg();
            qtaL1 = qtaL1 + lista_1.get(i).getColumn_qtaL();
        }
        for (int i = 0; i < lista_2.size(); i++) {
            nconfez = nconfez + lista_2.get(i).getColumn_nconfez();
        }

        LocalDate dataScelta = dtp_data.getValue();
        if (dataScelta != null) {
            data_operazione = dataScelta.toString();

        }
        // Each product adds either one message for an empty code or up to three for missing sian
        // data, so at most six of the 20 slots are used.
        String[] campi_vuoti = new String[20];
        int count = 0;
        if (prodotto1.equals("")) {
            campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante ";
            count = count + 1;
        } else {
            // stato_fisico, atto_certificato, classificazione and massa come from the last record
            // of the product's sian data. An empty array leaves them empty, which fails the
            // classificazione and stato_fisico checks.
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
            JSONArray ret = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            String stato_fisico = "";
            String atto_certificato = "";
            String classificazione = "";
            for (int i = 0; i < ret.length(); i++) {
                JSONObject obj = ret.getJSONObject(i);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                atto_certificato = obj.getString("sian_atto_certificato");
                classificazione = obj.getString("sian_classificazione");
                massa_vol1 = obj.getDouble("sian_massa_volumica");
                volume_nominale1 = obj.getDouble("sian_volume_nominale");
            }

            if (classificazione.equals("")) {
                campi_vuoti[count] = "(Classificazione Scarico-Carico) Campo bloccante";
                count = count + 1;
            }
            if (stato_fisico.equals("")) {
                campi_vuoti[count] = "(StatoFisico Scarico-Carico) Campo bloccante";
                count = count + 1;
            }

            // Blocks when sian_atto_certificato is "2" and any of data_ido2, ente_cert2 or
            // num_prot2 is empty. Both products are checked against these same carico
            // certification fields.
            if (atto_certificato.equals("2") && data_ido2.equals("") || atto_certificato.equals("2") && ente_cert2.equals("") || atto_certificato.equals("2") && num_prot2.equals("") || atto_certificato.equals("2") && data_ido2.equals("") && num_prot2.equals("") && num_prot2.equals("")) {
                campi_vuoti[count] = "(Certificazione Scarico-Carico) Campo bloccante";
                count = count + 1;
            }
        }
        if (prodotto2.equals("")) {
            campi_vuoti[count] = "(Prodotto Scarico) Campo bloccante ";
            count = count + 1;
        } else {
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
            JSONArray ret = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
            String stato_fisico = "";
            String atto_certificato = "";
            String classificazione = "";
            for (int i = 0; i < ret.length(); i++) {
                JSONObject obj = ret.getJSONObject(i);
                stato_fisico = obj.getString("sian_cod_stato_fisico");
                atto_certificato = obj.getString("sian_atto_certificato");
                classificazione = obj.getString("sian_classificazione");
                massa_vol2 = obj.getDouble("sian_massa_volumica");
                volume_nominale2 = obj.getDouble("sian_volume_nominale");
            }

            if (classificazione.equals("")) {
                campi_vuoti[count] = "(Classificazione Scarico-Carico) Campo bloccante";
                count = count + 1;
            }
            if (stato_fisico.equals("")) {
                campi_vuoti[count] = "(StatoFisico Scarico-Carico) Campo bloccante";
                count = count + 1;
            }

            if (atto_certificato.equals("2") && data_ido2.equals("") || atto_certificato.equals("2") && ente_cert2.equals("") || atto_certificato.equals("2") && num_prot2.equals("") || atto_certificato.equals("2") && data_ido2.equals("") && num_prot2.equals("") && num_prot2.equals("")) {
                campi_vuoti[count] = "(Certificazione Scarico-Carico) Campo bloccante";
                count = count + 1;
            }
        }
        
        HashMap lis = FXMLDocumentController.util.getParameters();
        boolean collegamento_mx = Boolean.parseBoolean(lis.get("MEXAL_COLLEGAMENTO").toString());
        boolean GESTIONE_PRODOTTO_CONF = Boolean.parseBoolean(lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString());
        boolean produzione_mx = Boolean.parseBoolean(lis.get("MEXAL_PRODUZIONE").toString());
        // Kept as text and parsed later with Boolean.parseBoolean, so only "true", in any letter
        // case, selects the lot-detail branch.
        String collegamento_wbsmexallotti = lis.get("WBS_MEXAL_LOTTI").toString();
        // When editing with the sian check cleared, if checkIFSameDate reports a different date
        // for idRowSelected, the user must type PROCEDI to set controlIfChangeDate. Cancelling or
        // typing other text still lets the save go on, with controlIfChangeDate left false. This
        // prompt comes before any validation alert.
        if (flag_modifica) {
            boolean trap = check_idSian.isSelected();
            boolean dater = FXMLDocumentController.util.checkIFSameDate(idRowSelected, data_operazione);            
            if(trap==false && dater==false){       
                TextInputDialog dialogim = new TextInputDialog("");
                dialogim.setTitle("SICUREZZA");
                dialogim.setHeaderText("Confermare la perdita di progressivo di questa operazione ?");
                dialogim.setContentText("Password (PROCEDI):");
                Optional<String> resultim = dialogim.showAndWait();
                if (resultim.isPresent() && resultim.get().trim().trim().equals("PROCEDI")) {
                    controlIfChangeDate=true;
                } 
            }
        }
        // Messages fill from slot 0, so a non-null first slot means at least one message; each
        // message is shown on its own line.
        if (campi_vuoti[0] != null) {
            StringBuilder builder = new StringBuilder();
            for (String s : campi_vuoti) {
                if (s != null) {
                    builder.append(s + "\r\n");
                   
                }

            }
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "VALIDAZIONE", builder.toString());
            return;
        }

        String ret = "";
        String resulT = "";
        // A new docsMX for this save, so annullaDocsMX and insert_update see only the documents
        // created now.
        docsMX = new ArrayList<>();
        List<String> prodotto = new ArrayList<>();
        List<Double> qta_mx = new ArrayList<>();
        List<String> lotto_b = new ArrayList<>();
        List<Double> lotto_qta = new ArrayList<>();
        // This stato_fisico is the scarico product's and decides between single-line and per-lot
        // documents for the scarico below.
        String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
        JSONArray arraySian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
        String stato_fisico = "";
        String atto_certificato = "";
        String classificazione = "";
        for (int i = 0; i < arraySian.length(); i++) {
            JSONObject obj = arraySian.getJSONObject(i);
            stato_fisico = obj.getString("sian_cod_stato_fisico");
            atto_certificato = obj.getString("sian_atto_certificato");
            classificazione = obj.getString("sian_classificazione");

        }
        double qta_Vasca = 0.0;
        double qta_Lotto = 0.0;
        for (int i = 0; i < table_vasca1.getItems().size(); i++) {
            qta_Vasca = qta_Vasca + table_vasca1.getItems().get(i).getColumn_qtaKg();
        }
        for (int i = 0; i < table_lotto1.getItems().size(); i++) {
            qta_Lotto = qta_Lotto + FXMLDocumentController.util.MyMathRound(table_lotto1.getItems().get(i).getColumn_nconfez()*volume_nominale1,3);
        }
        
        // Nothing is created or written unless the mdsZAPPER STATUS request answers exactly
        // "STARTED"; any other answer shows the stopped-service alert.
        String shakeron = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "mdsZAPPER#@" + "STATUS");
        if (shakeron.equals("STARTED")) {
            // With the lot parameter on, the documents carry each lot's code and pack count. The
            // else branch builds the same documents with empty lot codes and zero lot quantities.
            if (Boolean.parseBoolean(collegamento_wbsmexallotti)) {
                //GESTIONE MEXAL
                prodotto.clear();
                qta_mx.clear();
                lotto_b.clear();
                lotto_qta.clear();
                // checkArtMexal returns either an error text or a count. A count above 0 puts the
                // product into a document; 0 leaves the lists empty, and no scarico document is
                // made.
                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto1);
                if (resulT.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
                    return;
                }
                int collegato = Integer.parseInt(resulT);
                if (collegato > 0) {
                    String t = "";
                    // Bulk, with stato_fisico "1" or empty, gives one line with the total litres
                    // qtaL1. Packaged gives one line per lot row, with the external code prefixed
                    // by "#@" and nconfez as quantity.
                    if (stato_fisico.equals("1") || stato_fisico.equals("")) {
                        prodotto.add(prodotto1);
                        qta_mx.add(qtaL1);
                        lotto_b.add("");
                        lotto_qta.add(0.0);
                    } else {
                       for (int i = 0; i < table_lotto1.getItems().size(); i++) {
                            prodotto.add("#@" + table_lotto1.getItems().get(i).getColumn_prodottoMexal());
                            qta_mx.add(table_lotto1.getItems().get(i).getColumn_nconfez());
                            lotto_b.add(table_lotto1.getItems().get(i).getColumn_lotto());
                            lotto_qta.add(table_lotto1.getItems().get(i).getColumn_nconfez());
                        }
                    }
                }
                if (prodotto.size() > 0) {
                    // SLCLCreate returns "#ERR..." on failure or one pipe record on success, and
                    // the record is appended to docsMX. "SL" and "SCA" mark this scarico document;
                    // "CL" and "CAR" mark the carico one below.
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione,qta_mx, prodotto, "SL", "SCA", "CERT", lotto_b, lotto_qta,idRowSelected);
                    // On failure every document already in docsMX is deleted, which is none for
                    // the scarico step and the scarico document for the carico step. An error text
                    // containing "Documento" adds the request to close the document left open and
                    // confirm again.
                    if (ret.contains("#ERR")) {
                        for (int i = 0; i < docsMX.size(); i++) {
                            String[] sigle = new String[1];
                            int[] serie = new int[1];
                            int[] numeri = new int[1];
                            String[] date = new String[1];
                            String[] clienti = new String[1];
                            String[] campi = docsMX.get(i).toString().split("\\|");
                            sigle[0] = campi[0];
                            serie[0] = (int) Math.floor(Double.parseDouble(campi[1]));
                            numeri[0] = (int) Math.floor(Double.parseDouble(campi[2]));
                            String anno = campi[3].substring(0, 4);
                            String mese = campi[3].substring(4, 6);
                            String gg = campi[3].substring(6, 8);
                            date[0] = new String(anno + "-" + mese + "-" + gg);
                            clienti[0] = "";
                            String ret_del = FXMLDocumentController.sk1Comm.deleteDocMexal(sigle, serie, numeri, date, clienti);
                        }
                        if (ret.contains("Documento")) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                        } else {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                        }
                        return; 
                    }
                    docsMX.add(ret);
                }
                prodotto.clear();
                qta_mx.clear();
                lotto_b.clear();
                lotto_qta.clear();
                // The carico product's sian data replaces the scarico values, so from here on
                // stato_fisico describes the carico product.
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
                arraySian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                stato_fisico = "";
                atto_certificato = "";
                classificazione = "";
                for (int i = 0; i < arraySian.length(); i++) {
                    JSONObject obj = arraySian.getJSONObject(i);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    atto_certificato = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                }
                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto2);
                if (resulT.contains("#ERR:")) {
                    // A failed lookup for the carico product deletes the scarico document before
                    // returning.
                    annullaDocsMX();
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
                    return;
                }
                int collegato1 = Integer.parseInt(resulT);
                if (collegato1 > 0) {
                    String t = "";
                    // Carico lines use prodotto2 without the "#@" prefix. Bulk here needs
                    // stato_fisico exactly "1", and its single line reuses the scarico total
                    // qtaL1.
                    if (stato_fisico.equals("1")) {
                        prodotto.add(prodotto2);
                        qta_mx.add(qtaL1);
                        lotto_b.add("");
                        lotto_qta.add(0.0);
                    } else {
                        for (int i = 0; i < table_lotto1.getItems().size(); i++) {
                            prodotto.add(prodotto2);
                            qta_mx.add(table_lotto1.getItems().get(i).getColumn_nconfez());
                            lotto_b.add(table_lotto1.getItems().get(i).getColumn_lotto());
                            lotto_qta.add( table_lotto1.getItems().get(i).getColumn_nconfez());
                        }
                    }
                }
                if (prodotto.size() > 0) {
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione,qta_mx, prodotto, "CL", "CAR", "CERT", lotto_b, lotto_qta,idRowSelected);
                    if (ret.contains("#ERR")) {
                        for (int i = 0; i < docsMX.size(); i++) {
                            String[] sigle = new String[1];
                            int[] serie = new int[1];
                            int[] numeri = new int[1];
                            String[] date = new String[1];
                            String[] clienti = new String[1];
                            String[] campi = docsMX.get(i).toString().split("\\|");
                            sigle[0] = campi[0];
                            serie[0] = (int) Math.floor(Double.parseDouble(campi[1]));
                            numeri[0] = (int) Math.floor(Double.parseDouble(campi[2]));
                            String anno = campi[3].substring(0, 4);
                            String mese = campi[3].substring(4, 6);
                            String gg = campi[3].substring(6, 8);
                            date[0] = new String(anno + "-" + mese + "-" + gg);
                            clienti[0] = "";
                            String ret_del = FXMLDocumentController.sk1Comm.deleteDocMexal(sigle, serie, numeri, date, clienti);
                        }
                        if (ret.contains("Documento")) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                        } else {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                        }
                        return;
                    }
                    docsMX.add(ret);
                }
            }else{
                // Same steps as the branch above but without lot detail: every line gets an empty
                // lot code and a lot quantity of 0.0.
                prodotto.clear();
                qta_mx.clear();
                lotto_b.clear();
                lotto_qta.clear();
                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto1);
                if (resulT.contains("#ERR:")) {
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
                    return;
                }
                int collegato = Integer.parseInt(resulT);
                if (collegato > 0) {
                    String t = "";
                    if (stato_fisico.equals("1") || stato_fisico.equals("")) {
                        prodotto.add(prodotto1);
                        qta_mx.add(qtaL1);
                        lotto_b.add("");
                        lotto_qta.add(0.0);
                    } else {
                        for (int i = 0; i < table_lotto1.getItems().size(); i++) {
                            prodotto.add("#@" + table_lotto1.getItems().get(i).getColumn_prodottoMexal());
                            qta_mx.add(table_lotto1.getItems().get(i).getColumn_nconfez());
                            lotto_b.add("");
                            lotto_qta.add(0.0);
                        }
                    }
                }
                if (prodotto.size() > 0) {
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione,qta_mx, prodotto, "SL", "SCA", "CERT", lotto_b, lotto_qta,idRowSelected);
                    if (ret.contains("#ERR")) {
                        for (int i = 0; i < docsMX.size(); i++) {
                            String[] sigle = new String[1];
                            int[] serie = new int[1];
                            int[] numeri = new int[1];
                            String[] date = new String[1];
                            String[] clienti = new String[1];
                            String[] campi = docsMX.get(i).toString().split("\\|");
                            sigle[0] = campi[0];
                            serie[0] = (int) Math.floor(Double.parseDouble(campi[1]));
                            numeri[0] = (int) Math.floor(Double.parseDouble(campi[2]));
                            String anno = campi[3].substring(0, 4);
                            String mese = campi[3].substring(4, 6);
                            String gg = campi[3].substring(6, 8);
                            date[0] = new String(anno + "-" + mese + "-" + gg);
                            clienti[0] = "";
                            String ret_del = FXMLDocumentController.sk1Comm.deleteDocMexal(sigle, serie, numeri, date, clienti);
                        }
                        if (ret.contains("Documento")) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                        } else {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                        }
                        return; 
                    }
                    docsMX.add(ret);
                }
                prodotto.clear();
                qta_mx.clear();
                lotto_b.clear();
                lotto_qta.clear();
                sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
                arraySian = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                stato_fisico = "";
                atto_certificato = "";
                classificazione = "";
                for (int i = 0; i < arraySian.length(); i++) {
                    JSONObject obj = arraySian.getJSONObject(i);
                    stato_fisico = obj.getString("sian_cod_stato_fisico");
                    atto_certificato = obj.getString("sian_atto_certificato");
                    classificazione = obj.getString("sian_classificazione");
                }
                resulT = FXMLDocumentController.sk1Comm.checkArtMexal(prodotto2);
                if (resulT.contains("#ERR:")) {
                    annullaDocsMX();
                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE:", "", resulT.toString());
                    return;
                }
                int collegato1 = Integer.parseInt(resulT);
                if (collegato1 > 0) {
                    String t = "";
                    if (stato_fisico.equals("1")) {
                        prodotto.add(prodotto2);
                        qta_mx.add(qtaL1);
                        lotto_b.add("");
                        lotto_qta.add(0.0);
                    } else {
                        for (int i = 0; i < table_lotto1.getItems().size(); i++) {
                            prodotto.add(prodotto2);
                            qta_mx.add(table_lotto1.getItems().get(i).getColumn_nconfez());
                            lotto_b.add("");
                            lotto_qta.add(0.0);
                        }
                    }
                }
                if (prodotto.size() > 0) {
                    ret = FXMLDocumentController.sk1Comm.SLCLCreate(data_operazione,qta_mx, prodotto, "CL", "CAR", "CERT", lotto_b, lotto_qta,idRowSelected);
                    if (ret.contains("#ERR")) {
                        for (int i = 0; i < docsMX.size(); i++) {
                            String[] sigle = new String[1];
                            int[] serie = new int[1];
                            int[] numeri = new int[1];
                            String[] date = new String[1];
                            String[] clienti = new String[1];
                            String[] campi = docsMX.get(i).toString().split("\\|");
                            sigle[0] = campi[0];
                            serie[0] = (int) Math.floor(Double.parseDouble(campi[1]));
                            numeri[0] = (int) Math.floor(Double.parseDouble(campi[2]));
                            String anno = campi[3].substring(0, 4);
                            String mese = campi[3].substring(4, 6);
                            String gg = campi[3].substring(6, 8);
                            date[0] = new String(anno + "-" + mese + "-" + gg);
                            clienti[0] = "";
                            String ret_del = FXMLDocumentController.sk1Comm.deleteDocMexal(sigle, serie, numeri, date, clienti);
                        }
                        if (ret.contains("Documento")) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret + " \nChiudere il documento rimasto aperto su Mexal e riconfermare l'operazione su WBS");
                        } else {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ret);
                        }
                        return;
                    }
                    docsMX.add(ret);
                }
            }
             // insert_update writes everything in one request and returns true only when the
             // server accepts it. On false, the documents in docsMX are deleted.
             if (!insert_update(data_operazione, prodotto1, prodotto2, qtaKg1, qtaL1, perc_igp1, titoloalcoltot1, titoloalcolpot1, titoloalcoleff1, tenore_zucchero1, note, num_prot2, data_ido2, ente_cert2, perc_igp2, titoloalcoltot2, titoloalcolpot2, titoloalcoleff2, tenore_zucchero2)) {
                 annullaDocsMX();
             }
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", "Sheker arrestato.");
        }       
    }

    /**
     * Returns the form to the new-operation state. It clears texts, dates and combo choices,
     * empties both lists and tables, sets flag_modifica false and idRowSelected 0, sets the
     * operation date to today and hides both tables. It leaves table_operazioni, the product
     * fields' editability and the sian controls as they are.
     */
    public void resetta() {
        txtArea_note.setText("");
        editText_prodotto1.setText("");
        editText_prodottodescr1.setText("");
        editText_titoloalcoltot1.setText("");
        editText_titoloalcoleff1.setText("");
        editText_prodotto2.setText("");
        editText_prodottodescr2.setText("");
        editText_titoloalcoltot2.setText("");
        editText_titoloalcoleff2.setText("");
        cmbx_entecertificatore.getSelectionModel().selectFirst();
        editText_nprotidoneita2.setText("");
        dtp_dataidoneita2.setValue(null);
        flag_modifica = false;
        dtp_data.setValue(LocalDate.now());
        cmbx_tenorezucchero1.getSelectionModel().selectFirst();
        cmbx_tenorezucchero2.getSelectionModel().selectFirst();
        lista_1.clear();
        lista_2.clear();
        // The lists are cleared first; clearing the tables' own item lists also covers a table
        // bound to a different list.
        table_vasca1.getItems().clear();
        table_vasca1.refresh();
        table_lotto1.getItems().clear();
        table_lotto1.refresh();
        idRowSelected = 0;
        box_tabella_vasca1.setVisible(false);
        box_tabella_lotto1.setVisible(false);
        // With both boxes hidden, the vessel box still takes layout space and the lot box does
        // not.
        box_tabella_vasca1.setManaged(true);
        box_tabella_lotto1.setManaged(false);
        txtArea_note.setText("");
    }
 
    /**
     * Loads operation rowID into the form: first the sian fields from c_operazioni, then every
     * movement row joined with product, sugar and certifier data. The scarico row (tipo_mov "S",
     * prod_stato "B") fills the scarico tab and the vessel or lot table. The carico row ("C", "F")
     * fills the carico tab, the notes and the operation date. flag_modifica becomes true only when
     * every row parses; a JSON error shows an alert and returns with the form partly filled.
     */
    public void modifica(int rowID) throws IOException, JSONException, FileNotFoundException, URISyntaxException {
        // Parameters are read again, and GESTIONE_VASCHE here is a local holding the current
        // value.
        HashMap lis = FXMLDocumentController.util.getParameters();
        boolean collegamento_mx = Boolean.parseBoolean(lis.get("MEXAL_COLLEGAMENTO").toString());
        boolean GESTIONE_PRODOTTO_CONF = Boolean.parseBoolean(lis.get("MEXAL_COLLEGAMENTO_PRODOTTO_CONF").toString());
        boolean produzione_mx = Boolean.parseBoolean(lis.get("MEXAL_PRODUZIONE").toString());
        boolean GESTIONE_VASCHE =(boolean)lis.get("GESTIONE_VASCHE");
        // resetta sets idRowSelected to 0, so it is set again right after.
        resetta();
        idRowSelected = rowID;
        int id_mov = 0;
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;
        String ente_cert_vecchio = "";
        String ente_cert = "";
        lastID.add(false);
        String data_ido_vecchio = "";
        int id_sian = 0;
        String data_sian = "";
        lastID.add(false);
        tipoSQL.add("select");
        // A zero send date comes back as SQL null, and the checks below treat "", "0000-00-00" and
        // "null" alike as not sent.
        strSQL.add("SELECT invio_sian_id,IF(invio_sian_data='0000-00-00',null,invio_sian_data) AS invio_sian_data FROM c_operazioni WHERE id=" + idRowSelected + "");
        str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
        if (!data_select.contains("#ERR:")) {
            JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
            for (int i = 0; i < arrayJson.length(); i++) {
                JSONObject rec = arrayJson.getJSONObject(i);
                id_sian = rec.getInt("invio_sian_id");
                data_sian = rec.getString("invio_sian_data");
            }
            // The sian controls appear only for invio_sian_id above 0, and the check is selected
            // only when a real send date exists. Example: id 15 with no date shows the check with
            // text 15, unselected.
            if(id_sian >0){ 
                 label_Sian.setVisible(true);
                 check_idSian.setVisible(true);
                 check_idSian.setText(id_sian+"");
                 if(!data_sian.equals("")){
                     if(!data_sian.equals("0000-00-00")){
                         if(data_sian.equals("null")){
                              check_idSian.setSelected(false);
                         }else{
                              check_idSian.setSelected(true);
                         }   
                     }else{                                                      
                        check_idSian.setSelected(false);
                     }                   
                 }else{
                     check_idSian.setSelected(false);
                 }
             }else{
                 check_idSian.setSelected(false);
                 check_idSian.setText("0");
                 label_Sian.setVisible(false);
                check_idSian.setVisible(false);
             }
            
            tipoSQL = new ArrayList<>();
            strSQL = new ArrayList<>();
            lenghtBidimensionalArray = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            tipoSQL.add("select");
            // The filters on z keep only rows of the current azienda, sotto_az, icqrf and
            // committente. id_ente comes from matching ente_certificatore.descrizione to the
            // stored ente_cert.
            strSQL.add("SELECT h.id AS id_ente,z.sian_cod_stato_fisico AS stato_fisico,a.invio_sian_operazione,k.DESCRIZIONE AS descr_tenore_zucchero,z.sian_atto_certificato,b.cod_prod_mx,a.note,a.data_doc_giustificativo,a.numero_doc_giustificativo,a.cod_esonero_deroga,b.tenore_zucchero,z.sian_massa_volumica AS massa_volumica,b.perc_igp,b.titolo_alcol_tot,b.titolo_alcol_pot,b.titolo_alcol_eff,a.invio_sian_operazione,a.note,z.descrizione,b.cod_stato_fisico,z.codice,b.id,b.tipo_mov,b.cod_tipo_vino,b.data_ido,b.ente_cert,b.num_prot_ido,b.litri,b.qta,b.prod_stato,a.cod_oper,a.data_oper,b.confez,b.volume FROM c_operazioni AS a "
                    + "LEFT JOIN c_movimenti AS b ON b.id_oper=a.id "
                    + "LEFT JOIN gen_tipo_vino_ana AS z ON z.codice=b.cod_tipo_vino AND z.azienda=b.azienda AND z.sotto_az=b.sotto_az AND z.icqrf=b.icqrf "
                    + "LEFT JOIN sian_t_tenore_zuccheri AS k ON k.CODICE=b.tenore_zucchero "
                    + "LEFT JOIN ente_certificatore AS h ON b.ente_cert=h.descrizione "
                    + "WHERE a.id=" + idRowSelected + " AND z.azienda='" + FXMLDocumentController.GLOBAL_AZIENDA + "' "
                    + "AND z.sotto_az='" + FXMLDocumentController.GLOBAL_SOTTOAZZ + "' AND z.icqrf='" + FXMLDocumentController.GLOBAL_ICQRF + "' "
                    + "AND z.cod_committente='" + FXMLDocumentController.GLOBAL_CODCOMM + "'");

            str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson1 = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                String tipo_mov = "";
                String cod_stato_fisico = "";
                String num_prot = "";
                id_mov = 0;
                int id_ente = 0;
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
                double qta_mov = 0.0;
                double litri = 0.0;
                String stato_fisico = "";
                int invio_sian_operazione = 0;
                String prodottoS = "";
                String esonero_deroga = "";
                String tenore_zucchero = "";
                String descr_tenore_zucchero = "";
                String prodottodescr = "";
                String data_documento_giust = "";
                String num_doc_giust = "";
                String cod_prod_mx = "";
                boolean relbool = false;
                double massa_volumica = 0.0;
                String atto_cert = "";
                String data_oper = "";
                double massa = 0.0;
                int ls = 0;
                double qtaK = 0.0;
                for (int i = 0; i < arrayJson1.length(); i++) {
                    try {
                        JSONObject rec = arrayJson1.getJSONObject(i);
                        tipo_mov = rec.getString("tipo_mov");
                        prod_stato = rec.getString("prod_stato");
                        descrizione = rec.getString("descrizione");
                        cod_prod_mx = rec.getString("cod_prod_mx");
                        descr_tenore_zucchero = rec.getString("descr_tenore_zucchero");
                        percigp = rec.getString("perc_igp");
                        qta_mov = rec.getDouble("qta");
                        litri = rec.getDouble("litri");
                        stato_fisico = rec.getString("stato_fisico");
                        invio_sian_operazione = rec.getInt("invio_sian_operazione");
                        titolo_alcol_pot = rec.getString("titolo_alcol_pot");
                        titolo_alcol_tot = rec.getString("titolo_alcol_tot");
                        titolo_alcol_eff = rec.getString("titolo_alcol_eff");
                        id_mov = rec.getInt("id");
                        qtaK = rec.getDouble("qta");
                        atto_cert = rec.getString("sian_atto_certificato");
                        num_prot = rec.getString("num_prot_ido");
                        ente_cert = rec.getString("ente_cert");
                        data_ido = rec.getString("data_ido").replace("null", "");
                        data_oper = rec.getString("data_oper");
                        percigp = rec.getString("perc_igp");
                        // A missing ente id arrives as the text "null", which is turned into 0
                        // before parsing.
                        id_ente = Integer.parseInt(rec.get("id_ente").toString().replace("null", "0"));
                        massa_volumica = rec.getDouble("massa_volumica");
                        prodotto = rec.getString("cod_tipo_vino");
                        prodottodescr = rec.getString("descrizione");
                        tenore_zucchero = rec.getString("tenore_zucchero");
                        esonero_deroga = rec.getString("cod_esonero_deroga");
                        data_documento_giust = rec.getString("data_doc_giustificativo").replace("null", "");
                        num_doc_giust = rec.getString("numero_doc_giustificativo").replace("null", "");
                        note = rec.getString("note").replace("null", "");
                        // Only the "S"/"B" and "C"/"F" combinations change the form; other rows
                        // are read and then ignored.
                        if (tipo_mov.equals("S") && prod_stato.equals("B")) {
                            if (stato_fisico.equals("1")) {
                                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                                // Vessel detail is reloaded only for products in litres or in kg
                                // with positive massa, the same condition insert_update uses to
                                // write vessel movements.
                                if (um.toLowerCase().equals("kg") && massa_volumica > 0 || um.toLowerCase().equals("l")) {
                                    tipoSQL = new ArrayList<>();
                                    strSQL = new ArrayList<>();
                                    lastID = new ArrayList<>();
                                    lastID.add(false);
                                    // Reads this movement's vessel movements together with each
                                    // vessel's data; flg_invio_sian becomes 0 when absent.
                                    strSQL.add("SELECT IFNULL(b.flg_invio_sian,0) AS flg_invio_sian,b.id,b.codice_vaso,b.tipo_vaso,b.descr_vaso,b.capacita,b.qta_mov FROM (SELECT b.flg_invio_sian,a.id,a.codice_vaso,a.tipo_vaso,a.descr_vaso,a.capacita,b.qta_mov FROM gen_vasi_vinari_ana AS a LEFT JOIN gen_vasi_vinari_mov AS b ON a.id=b.id_vaso "
                                            + "WHERE b.id_mov=" + id_mov + " "
                                            + "GROUP BY a.codice_vaso,a.azienda,a.sotto_az,a.icqrf,a.cod_committente) AS b");
                                    tipoSQL.add("select");
                                    String strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                    data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
                                    if (!data_select.contains("#ERR:")) {
                                        double qta = 0.0;
                                        JSONArray arrayo = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                        lista_1.clear();
                                        if (arrayo.length() > 0) {
                                            for (int k = 0; k < arrayo.length(); k++) {
                                                try {
                                                    JSONObject recr = arrayo.getJSONObject(k);
                                                    // Scarico quantities are stored negative, so they
                                                    // are negated back; for example qta_mov -150 gives
                                                    // 150 L.
                                                    qta = recr.getDouble("qta_mov") * -1;
                                                    int id = recr.getInt("id");
                                                    JSONArray array = null;
                                                    // With GESTIONE_VASCHE on, a group vessel's stock is
                                                    // read for this product and its certification
                                                    // fields, and a plain vessel by id alone. The last
                                                    // returned record gives giacenza and residuo.
                                                    if (GESTIONE_VASCHE) {
                                                        array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE (cod_tipo_vino='" + escapeSqlString(prodotto) + "' AND num_prot_ido='" + escapeSqlString(num_prot) + "' AND ente_cert='" + escapeSqlString(ente_cert) + "' AND data_ido='" + escapeSqlString(data_ido) + "' AND id=" + id + " AND flg_gruppo='1') OR (id=" + id + " AND flg_gruppo='0')  GROUP BY id ");
                                                    } else {
                                                        array = FXMLDocumentController.ricerca.giacenzaVasi("", " WHERE id=" + id + " GROUP BY id ");
                                                    }
                                                    double capacita = recr.getDouble("capacita");
                                                    double giacenza = 0.0;
                                                    double residuo = 0.0;
                                                    for (int j = 0; j < array.length(); j++) {
                                                        JSONObject recd = array.getJSONObject(j);
                                                        giacenza = FXMLDocumentController.util.MyMathRound(recd.getDouble("giacenza"),3);
                                                        residuo = FXMLDocumentController.util.MyMathRound(recd.getDouble("residuo"),3);
                                                    }
                                                     relbool=false;
                                                    if(recr.getInt("flg_invio_sian")==1){
                                                        relbool=true;
                                                    }
                                                    double kg=0;
                                                    // Kilograms are litres × massa_volumica rounded to 3
                                                    // decimals, only for um "kg" with massa between 0
                                                    // and 99 exclusive; otherwise kg equals litres.
                                                    // Example: 150 L × 0.99 gives 148.5 kg.
                                                    if(um.toLowerCase().equals("kg") && massa_volumica>0 && massa_volumica<99){
                                                        kg=FXMLDocumentController.util.MyMathRound(qta*massa_volumica,3); 
                                                    }else{
                                                        kg=qta;
                                                    }
                                                    double litriMov=qta;
                                                    // KG_ROUNDUP is read from the parameters for each
                                                    // vessel row and applies only to the derived
                                                    // kilograms.
                                                    boolean KG_ROUNDUP =(boolean)lis.get("KG_ROUNDUP");
                                                    if(KG_ROUNDUP){
                                                        kg= FXMLDocumentController.util.RoundUpCeiling(kg);
                                                    }
                                                    // The row keeps vessel id, code and description, the
                                                    // current giacenza and residuo, litres and kilograms
                                                    // rounded to 3, the stored send flag and
                                                    // cod_prod_mx, so a later save writes the same
                                                    // vessels again.
                                                    lista_1.add(new ColumnTablePoolCompleta(id, prodotto, prodottodescr, recr.getString("codice_vaso"), recr.getString("descr_vaso"), giacenza, residuo, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(litriMov,3), FXMLDocumentController.util.MyMathRound(kg,3), relbool, "", "", null, null, cod_prod_mx, "", "", (double) 0, "", "", "", "", "", "", "", "", "",capacita));
                                                } catch (JSONException ex) {
                                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                                    return;
                                                }
                                            }
                                        } else {
                                            // Without vessel movements, one row stands for the
                                            // whole movement: id_mov as its id, the product's
                                            // stock in litres, and the stored litri and qta
                                            // negated back.
                                            JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                            double giacenza_back = 0.0;
                                            for (int j = 0; j < ar.length(); j++) {
                                                JSONObject obj = ar.getJSONObject(j);
                                                giacenza_back = FXMLDocumentController.util.MyMathRound( obj.getDouble("litri"),3);
                                            }
                                            lista_1.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr, "", "", giacenza_back, 0.0, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(litri * -1,3), FXMLDocumentController.util.MyMathRound(qtaK * -1,3), false, "", "", null, null, cod_prod_mx, "", "", (double) 0, "", "", "", "", "", "", "", "", "", 0.0));
                                        }
                                    }
                                } else {
                                    JSONArray ar = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                                    double giacenza_back = 0.0;
                                    for (int j = 0; j < ar.length(); j++) {
                                        JSONObject obj = ar.getJSONObject(j);
                                        giacenza_back = FXMLDocumentController.util.MyMathRound(obj.getDouble("litri"),3);
                                    }
                                    lista_1.add(new ColumnTablePoolCompleta(id_mov, prodotto, prodottodescr, "", "", giacenza_back, 0.0, percigp, titolo_alcol_tot, titolo_alcol_pot, titolo_alcol_eff, null, FXMLDocumentController.util.MyMathRound(litri * -1,3), FXMLDocumentController.util.MyMathRound(qtaK * -1,3), false, "", "", null, null, cod_prod_mx, "", "", (double) 0, "", "", "", "", "", "", "", "", "", 0.0));
                                }
                                // The vessel table is shown even when only the fallback row was
                                // added.
                                table_vasca1.setItems(lista_1);
                                box_tabella_lotto1.setVisible(false);
                                box_tabella_lotto1.setManaged(false);
                                box_tabella_vasca1.setManaged(true);
                                box_tabella_vasca1.setVisible(true);
                            } else {
                                // Packaged products give one row per lot of this movement, with
                                // the serie and n_etic_mov fields from c_movimenti_etic, and qta
                                // negated back into the pack count. Each scarico movement row
                                // appends its own lots, so all lots of the operation end up in
                                // lista_2.
                                tipoSQL = new ArrayList<>();
                                strSQL = new ArrayList<>();
                                lastID = new ArrayList<>();
                                lastID.add(false);
                                tipoSQL.add("select");
                                strSQL.add("SELECT b.cod_lotto,a.id,IFNULL(d.codice,'') AS codice,IFNULL(d.descrizione,'') AS descrizione,IFNULL(c.serie,'') AS serie,IFNULL(c.n_etic_mov_da,0) AS n_etic_mov_da ,IFNULL(c.n_etic_mov_a,0) AS n_etic_mov_a,IFNULL(c.qta_mov,0) AS n_etic_mov_tot,b.qta FROM c_movimenti AS a "
                                        + "LEFT JOIN c_movimenti_lotti AS b ON a.id=b.id_mov "
                                        + "LEFT JOIN c_movimenti_etic AS c ON a.id=c.id_mov "
                                        + "LEFT JOIN gen_tipo_vino_ana_mx AS d ON a.cod_prod_mx=d.codice AND a.azienda=d.azienda AND a.sotto_az=d.sotto_az "
                                        + "AND a.icqrf=d.icqrf AND a.cod_committente=d.cod_committente "
                                        + "WHERE a.id=" + id_mov);
                                str = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
                                data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + str);
                                if (!data_select.contains("#ERR:")) {
                                    JSONArray arrayJsofn = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                                    for (int k = 0; k < arrayJsofn.length(); k++) {
                                        try {
                                            JSONObject recd = arrayJsofn.getJSONObject(k);
                                            lista_2.add(new ColumnTablePoolCompleta(recd.getInt("id"), "", "", "", "", 0.0, 0.0, "", "", "", "", null, 0.0, 0.0, false, "", "", null, null, recd.getString("codice"), recd.getString("descrizione"), recd.getString("cod_lotto"), recd.getDouble("qta") * -1, recd.getString("serie"), String.valueOf(recd.getInt("n_etic_mov_da")), String.valueOf(recd.getInt("n_etic_mov_a")), String.valueOf(recd.getInt("n_etic_mov_tot")), "", "", "", "", "", 0.0));
                                        } catch (Exception ex) {
                                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                                        }
                                    }
                                } else {
                                    FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                                }
                                // The lot table is shown even after a failed lot query, holding
                                // whatever rows lista_2 already has.
                                table_lotto1.setItems(lista_2);
                                box_tabella_lotto1.setVisible(true);
                                box_tabella_lotto1.setManaged(true);
                                box_tabella_vasca1.setManaged(false);
                                box_tabella_vasca1.setVisible(false);
                            }
                            //PRODOTTO SCARICO
                            editText_titoloalcoleff1.setText(titolo_alcol_eff);
                            editText_titoloalcoltot1.setText(titolo_alcol_tot);
                            editText_prodotto1.setText(prodotto);
                            editText_prodottodescr1.setText(descrizione);
                            editText_prodotto1.setEditable(false);
                            // An empty sugar code selects the null first entry. Otherwise a new
                            // CodiceDescrizione built from code and description is passed to
                            // select.
                            if (tenore_zucchero.equals("")) {
                                cmbx_tenorezucchero1.getSelectionModel().selectFirst();
                            } else {
                                CodiceDescrizione tenoreSel = new CodiceDescrizione(tenore_zucchero, descr_tenore_zucchero);
                                cmbx_tenorezucchero1.getSelectionModel().select(tenoreSel);
                            }
                        } else if (tipo_mov.equals("C") && prod_stato.equals("F")) {
                            //PRODOTTO CARICO
                            editText_titoloalcoleff2.setText(titolo_alcol_eff);
                            editText_titoloalcoltot2.setText(titolo_alcol_tot);
                            editText_prodotto2.setText(prodotto);
                            // An empty ente selects the null first entry. Otherwise a
                            // CodiceDescrizione built from id_ente and the stored description is
                            // passed to select.
                            if (ente_cert.equals("")) {
                                cmbx_entecertificatore.getSelectionModel().selectFirst();
                            } else {
                                CodiceDescrizione enteSel = new CodiceDescrizione(id_ente + "", ente_cert);
                                if (enteSel != null) {
                                    cmbx_entecertificatore.getSelectionModel().select(enteSel);
                                }
                            }
                            editText_nprotidoneita2.setText(num_prot);
                            if (!data_ido.equals("")) {
                                // LocalDate.parse needs ISO yyyy-MM-dd text. "null" was already
                                // removed from data_ido, and the resulting empty string sets no
                                // date.
                                dtp_dataidoneita2.setValue(LocalDate.parse(data_ido));
                            } else {
                                dtp_dataidoneita2.setValue(null);
                            }
                            editText_prodottodescr2.setText(descrizione);
                            editText_prodotto2.setEditable(false);
                            txtArea_note.setText(note);
                            if (tenore_zucchero.equals("")) {
                                cmbx_tenorezucchero2.getSelectionModel().selectFirst();
                            } else {
                                CodiceDescrizione tenoreSel = new CodiceDescrizione(tenore_zucchero, descr_tenore_zucchero);
                                cmbx_tenorezucchero2.getSelectionModel().select(tenoreSel);
                            }
                             

                            //GENERALI
                            dtp_data.setValue(LocalDate.parse(data_oper));
                        }
                        
                    } catch (JSONException ex) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        return;
                    }
                }
                // Edit mode starts only after every movement row has been read.
                flag_modifica = true;
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
            }
             
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
    }

    /**
     * Builds and sends one batch that creates or replaces the operation. In edit mode it first
     * deletes the row at idRowSelected. It then inserts c_operazioni, the scarico movements, the
     * carico movements, one c_movimenti_mx row per docsMX record and, when a sian id is set, an
     * update of the invio_sian fields. Scarico quantities are written negative and carico
     * quantities positive. On success the form is reset, the list reloaded and true returned; a
     * server error shows an alert and returns false.
     */
    public boolean insert_update(String data_operazione, String prodotto1, String prodotto2, double qtaKg1, double qtaL1, String percigp1, String titoloalcoltot1, String titoloalcolpot1, String titoloalcoleff1, String tenore_zucchero1, String note, String num_prot2, String data_ido2, String ente_cert2, String perc_igp2, String titoloalcoltot2, String titoloalcolpot2, String titoloalcoleff2, String tenorezucchero2) throws IOException, JSONException, FileNotFoundException, URISyntaxException {
        int iterator = 0;
        boolean rt = false;
        HashMap lis = FXMLDocumentController.util.getParameters();
        
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;

        int sizeV = table_vasca1.getItems().size();
        int sizeL = table_lotto1.getItems().size();
        // mo counts the fixed entries: the c_operazioni insert and its SET, plus the delete in
        // edit mode.
        int mo = 2;
        if (flag_modifica) {
            mo = 3;
        }       
        int idsi=0;
        // idsi reserves room for the final invio_sian update; check_idSian text must parse as an
        // integer here.
        if(Integer.parseInt(check_idSian.getText())>0){
            idsi=1;
        }
        // numero di righe necessarie per gli array dei parametri sql
        int mas=0;
        String stato_fisico = "";
        // The scarico product's stato_fisico, unit, massa and volume_nominale drive the estimate
        // below; massa and volume_nominale come from the last sian record.
        String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
        String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
        String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
        JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
        double massa = 0.0;
        double volume_nominale = 0.0;
        for (int j = 0; j < ar.length(); j++) {
           JSONObject obj = ar.getJSONObject(j);
            stato_fisico = obj.getString("sian_cod_stato_fisico");
            massa = obj.getDouble("sian_massa_volumica");
            volume_nominale = obj.getDouble("sian_volume_nominale");
        }   
        // Row estimate per product: bulk measured in litres or kg is 2 + vessel count (movement,
        // SET, vessel rows); other bulk is 2; packaged is 3 per lot row (at least 3).
        if (stato_fisico.equals("1")) {
             if (massa > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                 mas= mas+2 + sizeV;
             } else {
                  mas= mas+2 ;
             } 
        } else {
            mas=mas+3*Math.max(1, sizeL);
        }
        // towt doubles mas to cover the carico part, which is estimated from the scarico product
        // as well. Example: a new bulk operation in litres with 2 vessels, no documents and no
        // sian id gives mas = 4 and towt = 4×2 + 2 = 10. Packaged with 3 lot rows and 2 documents
        // gives mas = 9 and towt = 18 + 2 + 2 = 22.
        int towt = mas*2+ mo+docsMX.size()+idsi;
        // Each batch entry uses the row of these arrays at the same iterator position, with up to
        // 35 parameter types and values per entry.
        tipo_ins = new String[towt][35];
        valore = new String[towt][35];
        if (flag_modifica) {
            // The old operation row is deleted in the same batch, and the replacement is inserted
            // as a new c_operazioni row.
            strSQL.add("DELETE FROM c_operazioni WHERE id=" + idRowSelected);
            tipoSQL.add("delete");
            lastID.add(false);
            tipo_ins[iterator][0] = "";
            valore[iterator][0] = "";
            lenghtBidimensionalArray.add(0);
            iterator++;
        }

        // insert_c_operazioni fills sqlUtil's lists with the statement, its types and its values.
        // They are copied into this batch right away, before the next insert_ call.
        FXMLDocumentController.sqlUtil.insert_c_operazioni(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "CE", data_operazione, "0",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "0", FXMLDocumentController.GLOBAL_CODCOMM, "", note, "1", "", "", "", "0");
        strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
        tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
        lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
        lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
        tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
        valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
        iterator++;
        lastID.add(false);
        tipoSQL.add("insert");
        // The MySQL session variable @id_oper keeps the id of the row just inserted, so the
        // movement, document and update entries below can refer to it. This SET must directly
        // follow the c_operazioni insert, because any insert in between changes LAST_INSERT_ID.
        strSQL.add("SET @id_oper:=(LAST_INSERT_ID());");
        lenghtBidimensionalArray.add(0);
        tipo_ins[iterator][0] = "";
        valore[iterator][0] = "";
        iterator++;

        //SCARICO
        String cod_prod_mx = "";
        // The scarico product's data is looked up again for the statements below.
        stato_fisico = "";
        categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto1);
        um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
        sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto1);
        ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
        massa = 0.0;
        volume_nominale = 0.0;
        for (int j = 0; j < ar.length(); j++) {
           JSONObject obj = ar.getJSONObject(j);
            stato_fisico = obj.getString("sian_cod_stato_fisico");
            massa = obj.getDouble("sian_massa_volumica");
            volume_nominale = obj.getDouble("sian_volume_nominale");
        }   
        // Bulk scarico writes one c_movimenti row with type "S", state "B" and quantities -qtaKg1
        // and -qtaL1 (150 L becomes "-150.0"). SET @id_mov follows, then, for products in litres
        // or in kg with massa, one negative vessel movement per vessel row.
        if (stato_fisico.equals("1")) {
            String res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto1);
            if (!res.equals("#ERR")) {
                // cod_prod_mx is the product's external code with the text "null" removed; it
                // stays empty when the lookup returns "#ERR".
                cod_prod_mx = res.replace("null", "");
            } 
                FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ,"@id_oper","S", prodotto1, "", "", "", "0", -1 * qtaKg1 + "", -1 * qtaL1 + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "B", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "",percigp1, titoloalcoltot1, titoloalcolpot1, titoloalcoleff1, tenore_zucchero1, "", "", "", "", "");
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
                if (massa > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                    for (int i = 0; i < sizeV; i++) {
                      int flg_invio = 0;
                      // flg_invio is 1 for a row whose send check is ticked and 0 otherwise.
                      if (table_vasca1.getItems().get(i).getColumn_invio()) {
                          flg_invio = 1;
                      }
                      FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", table_vasca1.getItems().get(i).getColumn_id() + "", "0", "CE", prodotto1, table_vasca1.getItems().get(i).getColumn_qtaL() * -1 + "", FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, flg_invio+"");
                      strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                      tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                      lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                      lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                      tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                      valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                      iterator++;
                    }
                }    
        } else {
            // Packaged scarico writes, for each lot row, one movement with litres = nconfez ×
            // volume_nominale rounded to 3 (12 packs × 0.75 = 9.0, written as "-9.0"). Its SET
            // @id_mov and one negative c_movimenti_lotti row for that movement follow.
            double litri=0;
            for (int i = 0; i < sizeL; i++) {
                litri= FXMLDocumentController.util.MyMathRound(table_lotto1.getItems().get(i).getColumn_nconfez()*volume_nominale,3);
                FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper","S", prodotto1, "", "", "",String.valueOf(volume_nominale) , -1*litri + "", -1*litri + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "B", String.valueOf(table_lotto1.getItems().get(i).getColumn_nconfez()), FXMLDocumentController.GLOBAL_CODCOMM, table_lotto1.getItems().get(i).getColumn_prodottoMexal(), "", percigp1, titoloalcoltot1, titoloalcolpot1, titoloalcoleff1, tenore_zucchero1, "", "", "", "", "");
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
                    // The lot row passes cod_prod_mx, which in this branch keeps its initial empty
                    // value, while the movement itself carries the row's external product code.
                    FXMLDocumentController.sqlUtil.insert_c_movimenti_lotti("@id_mov", FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, table_lotto1.getItems().get(i).getColumn_lotto(), -1 * table_lotto1.getItems().get(i).getColumn_nconfez() + "", FXMLDocumentController.GLOBAL_ICQRF, cod_prod_mx, FXMLDocumentController.GLOBAL_CODCOMM);
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;
            }
        }

        //CARICO
        stato_fisico = "";
        categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto2);
        um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
        sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto2);
        ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
        massa = 0.0;
        volume_nominale = 0.0;
        for (int j = 0; j < ar.length(); j++) {
           JSONObject obj = ar.getJSONObject(j);
            stato_fisico = obj.getString("sian_cod_stato_fisico");
            massa = obj.getDouble("sian_massa_volumica");
            volume_nominale = obj.getDouble("sian_volume_nominale");
        }   
        // Carico mirrors the scarico with positive values, type "C", state "F" and the
        // certification fields num_prot2, ente_cert2 and data_ido2. The bulk movement reuses the
        // scarico totals qtaKg1 and qtaL1, and vessel movements go to the same vessel ids as the
        // scarico.
        if (stato_fisico.equals("1")) {
            String res = FXMLDocumentController.ricerca.getMXProdottoFromProdotto(prodotto2);
            if (!res.equals("#ERR")) {
                cod_prod_mx = res.replace("null", "");
            } 
                 FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_oper","C",prodotto2, num_prot2, ente_cert2, data_ido2, "0", qtaKg1 + "", qtaL1 + "", stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "F", "0", FXMLDocumentController.GLOBAL_CODCOMM, cod_prod_mx, "", perc_igp2, titoloalcoltot2, titoloalcolpot2, titoloalcoleff2, tenorezucchero2, "", "", "", "", "");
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
                    if (massa > 0 && um.toLowerCase().equals("kg") || um.toLowerCase().equals("l")) {
                    for (int i = 0; i < sizeV; i++) {
                     int flg_invio = 0;
                     if(table_vasca1.getItems().get(i).getColumn_invio()==true){
                         flg_invio = 1;
                     }    
                    // Carico vessel movements use the row's positive qtaL and the same flg_invio
                    // rule as the scarico.
                    FXMLDocumentController.sqlUtil.insert_gen_vasi_vinari_mov(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, "@id_mov", String.valueOf(table_vasca1.getItems().get(i).getColumn_id()), "0", "CE", prodotto2, String.valueOf(table_vasca1.getItems().get(i).getColumn_qtaL()), FXMLDocumentController.GLOBAL_ICQRF, FXMLDocumentController.GLOBAL_CODCOMM, String.valueOf(flg_invio));
                    strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                    tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                    lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                    lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                    tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                    valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                    iterator++;
                    }
                }        
        } else {
            // Packaged carico writes the same per-lot movement, SET and lot row as the scarico,
            // with positive values. volume_nominale here is the carico product's, and cod_prod_mx
            // keeps whatever value the scarico part left.
            double litri=0;
            for (int i = 0; i < sizeL; i++) {
                litri= FXMLDocumentController.util.MyMathRound(table_lotto1.getItems().get(i).getColumn_nconfez()*volume_nominale,3);
                FXMLDocumentController.sqlUtil.insert_c_movimenti(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ,"@id_oper","C", prodotto2, num_prot2, ente_cert2, data_ido2,String.valueOf(volume_nominale) , litri + "", litri + "",stato_fisico, FXMLDocumentController.GLOBAL_ICQRF, "F", String.valueOf(table_lotto1.getItems().get(i).getColumn_nconfez()), FXMLDocumentController.GLOBAL_CODCOMM, table_lotto1.getItems().get(i).getColumn_prodottoMexal(), "", perc_igp2, titoloalcoltot2, titoloalcolpot2, titoloalcoleff2, tenorezucchero2, "", "", "", "", "");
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
                 FXMLDocumentController.sqlUtil.insert_c_movimenti_lotti("@id_mov", FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, table_lotto1.getItems().get(i).getColumn_lotto(), String.valueOf(table_lotto1.getItems().get(i).getColumn_nconfez()), FXMLDocumentController.GLOBAL_ICQRF, cod_prod_mx, FXMLDocumentController.GLOBAL_CODCOMM);
                 strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
                 tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
                 lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
                 lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
                 tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
                 valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
                 iterator++;
            }    
        }
        
         //MEXAL
        for(int i=0;i<docsMX.size();i++){
            // Each docsMX record becomes one c_movimenti_mx row linked to @id_oper, with tipo_mov
            // from field 4, causale from field 5 and magazzino from field 6.
            String[] campi = docsMX.get(i).trim().split("\\|");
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
            FXMLDocumentController.sqlUtil.insert_c_movimenti_mx(FXMLDocumentController.GLOBAL_AZIENDA, FXMLDocumentController.GLOBAL_SOTTOAZZ, FXMLDocumentController.GLOBAL_ICQRF, "@id_oper", sigla, serie + "", numero + "", data, causale + "", magazzino + "",
                    "", "", "", "", "", "", "", "", "", "", "", "", "", tipo_mov, FXMLDocumentController.GLOBAL_CODCOMM);
            strSQL.addAll(FXMLDocumentController.sqlUtil.strSQL);
            tipoSQL.addAll(FXMLDocumentController.sqlUtil.tipoinsSQL);
            lenghtBidimensionalArray.addAll(FXMLDocumentController.sqlUtil.lengthSQL);
            lastID.addAll(FXMLDocumentController.sqlUtil.lastID);
            tipo_ins[iterator] = FXMLDocumentController.sqlUtil.tipovaloreSQL.toArray(new String[0]);
            valore[iterator] = FXMLDocumentController.sqlUtil.valoreSQL.toArray(new String[0]);
            iterator++;
        }
        // The update keeps the sian id and stamps today's date when the check is selected or no
        // confirmed date change happened. Only an unselected check after the PROCEDI confirmation
        // writes invio_sian_id 0 and the zero date. It targets @id_oper, the row inserted by this
        // batch.
        if(Integer.parseInt(check_idSian.getText().trim())>0){
           lastID.add(false);
           tipoSQL.add("update");
           boolean invioSian=check_idSian.isSelected();
           String hj="UPDATE c_operazioni SET invio_sian_id=";
           if(invioSian){
               hj= hj + Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
           }else{
               if(invioSian==false && controlIfChangeDate==false){
                   hj= hj + Integer.parseInt(check_idSian.getText()) + ",invio_sian_data='" + LocalDate.now().toString() + "' ";
               }else{
                   if(invioSian==false && controlIfChangeDate==true){
                       hj= hj + "0,invio_sian_data='0000-00-00' ";
                   }
               }
           }
           hj= hj + "WHERE id=@id_oper";
           strSQL.add(hj);
           lenghtBidimensionalArray.add(0);
           tipo_ins[iterator][0] = "";
           valore[iterator][0] = "";
           iterator++;
        }
        // The whole batch travels in one request; a reply without "#ERR:" counts as success.
        String strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
        data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
        if (!data_select.contains("#ERR:")) {
            // On success the form is reset and edit mode ends. On failure the form keeps its data,
            // and salva deletes the Mexal documents it created.
            resetta();
            editText_prodotto1.setEditable(true);
            editText_prodotto2.setEditable(true);
            flag_modifica = false;
            clearCampi();
            resetta();
            refreshLista();  
            // rt becomes true only here, after the server has accepted the whole batch.
            rt = true;
            FXMLDocumentController.toast.startToast("Operazione completata.","SUCCESSO","SUCCESSO");
        } else {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
        }
        return rt;
    }

    /**
     * Deletes operation id_delete after the user types PROCEDI. It first deletes the linked
     * external documents, then reads the operation's invio_sian_id, cod_oper and data_oper. It
     * then sends a batch that deletes the c_operazioni row and, when the sian id is above 0,
     * inserts a bare row keeping cod_oper, data_oper, tipo_oper "C" and that sian id. Every path
     * returns false, and a refused password changes nothing.
     */
    public boolean elimina(int id_delete) throws IOException, JSONException, FileNotFoundException, URISyntaxException {
        
        int iterator = 0;
        
        int id_sian_deri=0;
        String cod_oper_de="";
        
        List<String> tipoSQL = new ArrayList<>();
        List<String> strSQL = new ArrayList<>();
        List<Integer> lenghtBidimensionalArray = new ArrayList<>();
        List<Boolean> lastID = new ArrayList<>();
        String str = "";
        String data_select = "";
        String[][] tipo_ins = null;
        String[][] valore = null;
        
        String data_oper="";
        String strJson="";
        
        TextInputDialog dialogim = new TextInputDialog("");
        dialogim.setTitle("SICUREZZA");
        dialogim.setHeaderText("Confermare cancellazione movimento.\nConfermi la cancellazione del Movimento ?");
        dialogim.setContentText("Password (PROCEDI):");
        Optional<String> resultim = dialogim.showAndWait();
        // Only the text PROCEDI, with surrounding spaces ignored, proceeds; cancelling the dialog
        // gives an empty Optional.
        if (resultim.isPresent() && resultim.get().toString().trim().equals("PROCEDI")) {
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            strSQL.add("SELECT tipo_mov,mx_doc_sigla,mx_doc_ser,mx_doc_num,mx_doc_magazzino,mx_doc_data,mx_doc_clifor FROM c_movimenti_mx  WHERE id_oper=" + id_delete);
            tipoSQL.add("select");
            strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, null, null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                // A "[]" reply means no linked documents, so no delete request is sent.
                if (!data_select.equals("[]")) {
                    JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                    int[] mx_num = new int[arrayJson.length()];
                    String[] mx_data = new String[arrayJson.length()];
                    String[] mx_cod_cli = new String[arrayJson.length()];
                    String[] mx_sigla = new String[arrayJson.length()];
                    int[] mx_ser = new int[arrayJson.length()];
                    int[] mx_mag = new int[arrayJson.length()];
                    for (int i = 0; i < arrayJson.length(); i++) {
                        JSONObject rec = arrayJson.getJSONObject(i);
                        mx_sigla[i] = rec.getString("mx_doc_sigla");
                        // Dates are sent as yyyymmdd with the hyphens removed, and all the
                        // documents go in one delete request.
                        mx_data[i] = rec.getString("mx_doc_data").replace("-", "");
                        mx_mag[i] = rec.getInt("mx_doc_magazzino");
                        mx_num[i] = rec.getInt("mx_doc_num");
                        mx_ser[i] = rec.getInt("mx_doc_ser");
                        mx_cod_cli[i] = rec.getString("mx_doc_clifor");
                    }
                    String err = FXMLDocumentController.sk1Comm.deleteDocMexal(mx_sigla, mx_ser, mx_num, mx_data, mx_cod_cli);
                    // A reply with neither "#OK:" nor a not-found message only shows a warning.
                    // The external deletions happen before any database step below.
                    if (!err.contains("#OK:") && !err.toUpperCase().contains("DOCUMENTO NON TROVATO")) {
                        FXMLDocumentController.util.alertWindow(Alert.AlertType.WARNING, "ATTENZIONE", "", err);
                    }
                }
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return false;
            }
        

            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            strSQL.add("SELECT invio_sian_id,cod_oper,data_oper FROM c_operazioni WHERE id=" + id_delete);
            tipoSQL.add("select");
            strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    id_sian_deri=rec.getInt("invio_sian_id");
                    cod_oper_de=rec.getString("cod_oper");
                    data_oper=rec.getString("data_oper");
                }  
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return false;
            }
            int id_mov_ = 0;
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lastID.add(false);
            strSQL.add("SELECT id FROM c_movimenti WHERE id_oper=" + id_delete);
            tipoSQL.add("select");
            strJson = FXMLDocumentController.util.makeStringJsonDB("OFF", tipoSQL, strSQL, null, null, lastID, null);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
                JSONArray arrayJson = FXMLDocumentController.jsonUtil.strJsonToJSONArray(data_select);
                for (int i = 0; i < arrayJson.length(); i++) {
                    JSONObject rec = arrayJson.getJSONObject(i);
                    id_mov_=rec.getInt("id");
                }
            } else {
                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
                return false;
            }
            strSQL = new ArrayList<>();
            tipoSQL = new ArrayList<>();
            lastID = new ArrayList<>();
            lenghtBidimensionalArray = new ArrayList<>();
            
            iterator = 0;
            // The parameter arrays get one row per batch entry: the delete alone, or the delete
            // plus the placeholder insert with its 14 values.
            if(id_sian_deri>0){
               tipo_ins = new String[2][14];
               valore = new String[2][14];
            }else{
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
            
            if(id_sian_deri>0){    
               // The fourteen types line up with the fourteen placeholders. Document fields are
               // empty or 0, so the row keeps only azienda, sotto_az, icqrf, committente,
               // cod_oper, data_oper, tipo_oper and the sian id.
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
               valore[iterator][13] = id_sian_deri+"";
               iterator++; 
            }
            strJson = FXMLDocumentController.util.makeStringJsonDB("ON", tipoSQL, strSQL, tipo_ins, valore, lastID, lenghtBidimensionalArray);
            data_select = FXMLDocumentController.sk1Comm.ServerEsecuteRequest(FXMLDocumentController.GLOBAL_IP, FXMLDocumentController.GLOBAL_PORT, "dbInteraction#@" + strJson);
            if (!data_select.contains("#ERR:")) {
               // resetta plus the sian resets below leave the form as clearCampi and resetta
               // would.
               resetta();
               check_idSian.setVisible(false);
               label_Sian.setVisible(false);
               check_idSian.setText("0");
               check_idSian.setSelected(false);    
               FXMLDocumentController.toast.startToast("Operazione completata.","SUCCESSO","SUCCESSO");
            }else {
               FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", data_select);
               return false;
            }   
        
        }
        return false;
    }
}
