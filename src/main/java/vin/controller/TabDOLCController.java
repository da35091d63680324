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

import vin.Class.CertificazioneComboBox;
import vin.Class.CodiceDescrizione;
import vin.Class.CodiceDescrizioneComboBox;
import vin.Class.ColumnTableOperazioniCantina;
import vin.Class.ColumnTablePoolCompleta;

public class TabDOLCController implements Initializable {

    @FXML
    public Label label_Sian;
    @FXML
    public CheckBox check_idSian;
    @FXML
    public DatePicker dtp_data;
    @FXML
    public TextArea note;

    @FXML
    private AnchorPane anchormaster;

    @FXML
    public TextField editText_prodotto1;
    @FXML
    public TextField editText_prodottodescrizione1;
    /**
     * This key is computed once, when the controller is created, from the global values at that
     * moment. Later changes to those globals do not change the key this tab registers under.
     */
    String chiave = FXMLDocumentController.GLOBAL_AZIENDA + FXMLDocumentController.GLOBAL_SOTTOAZZ
            + FXMLDocumentController.GLOBAL_ICQRF + FXMLDocumentController.GLOBAL_CODCOMM;
    @FXML
    public TextField editText_percigp1;
    @FXML
    public TextField editText_titolo_alcol_tot1;
    @FXML
    private ComboBox<CertificazioneComboBox> cmbx_cert1;
    @FXML
    private ComboBox<CodiceDescrizioneComboBox> cmbx_entecertificatore;

    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrizionevasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuovasca1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascal1;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascakg1;
    
    @FXML
    private VBox vbox_tablemosto2;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_prodotto2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrizionevasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuovasca2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_titoloalcolpot2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascal2;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascakg2;
    
    @FXML
    public TextField editText_prodotto3;
    @FXML
    public TextField editText_prodottodescrizione3;
    @FXML
    public TextField editText_percigp3;
    @FXML
    public TextField editText_titolo_alcol_tot3;
    @FXML
    public TextField editText_nprotidoneita3;
    @FXML
    public DatePicker dtp_dataidoneita3;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Integer> column_idvasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Boolean> column_invio3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_codicevasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, String> column_descrizionevasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_capacita3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_giacenzavasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_residuovasca3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascal3;
    @FXML
    private TableColumn<ColumnTablePoolCompleta, Double> column_qtavascakg3;
    
        // operazioni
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

    public boolean flag_modifica = false;
    boolean GESTIONE_VASCHE = false;
    boolean KG_ROUNDUP = false;
    public ObservableList<ColumnTableOperazioniCantina> lista_operazioni = FXCollections.observableArrayList();

    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();

    //CERTIFICAZIONE
    ObservableList<CertificazioneComboBox> items = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizione> lista_cmbx_tenorezucchero = FXCollections.observableArrayList();
    ObservableList<CodiceDescrizioneComboBox> lista_entecertificatore = FXCollections.observableArrayList();
    List<String> docsMX = null;
    int idRowSelected = 0;

    Integer WBS_SHOW_LISTE_OPERAZIONI = 0;
    boolean controlIfChangeDate = false;

    @FXML
    void btnActionModificaProdotto3(ActionEvent event) throws IOException, URISyntaxException {
        String prodotto = editText_prodotto3.getText();

        // An empty product code does nothing. A null text would throw here.
        if (!prodotto.equals("")) {

            // Only one AnagProdotti tab is kept per key chiave, which is made of the global
            // azienda, sotto-azienda, ICQRF and codcomm values. If a tab is already open, its
            // content is reloaded with a fresh controller rather than a second tab being added.
            Tab existingTab = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
            if (existingTab != null) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Node newContent = loader.load();
                existingTab.setContent(newContent);
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                TabPane tabPane = existingTab.getTabPane();
                tabPane.getSelectionModel().select(existingTab);

            } else {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent tabContent = loader.load();
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                // set content
                Tab newTab = new Tab();
                newTab.setText("ANAGRAFICA PRODOTTI");
                newTab.setContent(tabContent);

                // Add tab to parent TabPane
                TabPane tabPaneParent = (TabPane) anchormaster.getParent().getParent();
                tabPaneParent.getTabs().add(newTab);
                tabPaneParent.getSelectionModel().select(newTab);

                // Save to our list of open tabs
                NavigatorICQRFController.openTabs.put(chiave + "AnagProdotti.fxml", newTab);

                // Setup clean-up for when the tab is closed
                newTab.setOnClosed(new EventHandler<Event>() {
                    @Override
                    public void handle(Event event) {
                        NavigatorICQRFController.openTabs.remove(chiave + "AnagProdotti.fxml");
                    }
                });
            }
        }
    }

    @FXML
    void btnActionModificaProdotto(ActionEvent event) throws IOException, URISyntaxException {

        String prodotto = editText_prodotto1.getText();

        // The behaviour matches btnActionModificaProdotto3 but reads the first product field. Both
        // handlers share the same openTabs key, so they reuse one tab.
        if (!prodotto.equals("")) {

            Tab existingTab = NavigatorICQRFController.openTabs.get(chiave + "AnagProdotti.fxml");
            if (existingTab != null) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Node newContent = loader.load();
                existingTab.setContent(newContent);
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                TabPane tabPane = existingTab.getTabPane();
                tabPane.getSelectionModel().select(existingTab);

            } else {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/AnagProdotti.fxml"));
                Parent tabContent = loader.load();
                AnagProdottiController controller = loader.getController();
                controller.setProdottoModificaOperazione(prodotto);
                // set content
                Tab newTab = new Tab();
                newTab.setText("ANAGRAFICA PRODOTTI");
                newTab.setContent(tabContent);

                // Add tab to parent TabPane
                TabPane tabPaneParent = (TabPane) anchormaster.getParent().getParent();
                tabPaneParent.getTabs().add(newTab);
                tabPaneParent.getSelectionModel().select(newTab);

                // Save to our list of open tabs
                NavigatorICQRFController.openTabs.put(chiave + "AnagProdotti.fxml", newTab);

                // Setup clean-up for when the tab is closed
                newTab.setOnClosed(new EventHandler<Event>() {
                    @Override
                    public void handle(Event event) {
                        NavigatorICQRFController.openTabs.remove(chiave + "AnagProdotti.fxml");
                    }
                });
            }
        }

    }

    /**
     * Handles an edit of a quantity cell in a tank table. It derives the companion kilogram or
     * litre value from the product's massa volumica, validates the quantity against the tank's
     * giacenza, and updates both quantity fields of the row. It also writes the raw new value into
     * qtaKg, even when the edited column is not the kilogram one.
     */
    public void scaricoControlloKg(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> cellEdit) throws JSONException {
        ColumnTablePoolCompleta row = cellEdit.getRowValue();
        double giacenza = row.getColumn_giacenza();

        String nomeColonna = cellEdit.getTableColumn().getText();

        int id_vaso = row.getColumn_id();
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);

        //RECUPERO MASSA VOLUMICA DEL PRODOTTO
        String prodotto = row.getColumn_prodotto();
        String sian = "", categoria = "", um = "";
        String error = "";
        double massa = 0.0;
        // When the row has no prodotto, um stays empty. The stock check below is then skipped and
        // the value is stored as typed.
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0;
            // The massa volumica lookup is skipped when the lookup result contains "#ERR", and
            // massa stays 0. With massa 0, the conversion falls back to copying the value one to
            // one. If the array holds several entries, the last one wins. A missing key makes
            // getDouble throw JSONException, which propagates to the caller.
            if (!sian.contains("#ERR")) {
                JSONArray sianArray = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < sianArray.length(); i++) {
                    JSONObject sianObject = sianArray.getJSONObject(i);
                    massa = sianObject.getDouble("sian_massa_volumica");
                }
            }
        }

        double qtaKg = 0, qtaL = 0;

        //CALCOLO QT KG E L       
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = (double) cellEdit.getNewValue();

            // Density conversion is applied only when the category unit is "kg" and a positive
            // massa was found. Every other unit, or a missing or zero massa, copies the value one
            // to one.
            if ((um.toLowerCase().equals("kg") && massa > 0)) {
                //calcolo densità per litri
                
                if ( massa < 99){
                    // A massa of 99 or more is not used as a density: the quantity is copied
                    // unchanged. Below that, litres are kg divided by massa, rounded to 3
                    // decimals. For example, 100 kg at 1.05 gives 95.238 L.
                    qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                } else {
                    qtaL = qtaKg;
                }
                
            } else {
                //litro lineare
                qtaL = qtaKg;
            }

        } else {
            qtaL = (double) cellEdit.getNewValue();

            if ((um.toLowerCase().equals("kg") && massa > 0)) {
                //calcolo densità per chilogrammi
                
                if ( massa < 99){
                    // Kilograms are litres times massa, rounded to 3 decimals. For example, 200 L
                    // at 1.05 gives 210.0 kg. A massa of 99 or more again means the quantity is
                    // copied unchanged.
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                } else {
                    qtaKg = qtaL;
                }
                
            } else {
                //litro lineare
                qtaKg = qtaL;
            }

        }

        // The stock check runs only when the tab is not in modify mode, tank management is
        // enabled, and the vaso does not belong to a group. Every other path stores the typed
        // value without a limit.
        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if (flg_gruppoVaso == false) {
                    //kg e litri
                    //se um è kg e con densità oppure se um è litri entro
                    if ((um.toLowerCase().equals("kg") && massa > 0) || um.toLowerCase().equals("l")) {
                        //CONTROLLO QTA INSERITA
                        //kg e litri

                        double giacenzaLimit = giacenza;
                        // The stock check always compares litres, even when the edited column is
                        // in kilograms. For example, with massa 1.25, 1000 kg becomes 800 L, and
                        // that is what is compared against giacenza. The bound is inclusive, so a
                        // quantity equal to the stock passes.
                        if (qtaL <= giacenzaLimit) {

                            ((ColumnTablePoolCompleta) cellEdit.getTableView().getItems().get(cellEdit.getTablePosition().getRow())).setColumn_qtaKg((double) cellEdit.getNewValue());
                        } else {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                            return;
                        }
                    } else {
                        //altre um diverse da kg e litri, litri ex kg
                        ((ColumnTablePoolCompleta) cellEdit.getTableView().getItems().get(cellEdit.getTablePosition().getRow())).setColumn_qtaKg((double) cellEdit.getNewValue());

                    }

                } else {
                    //set valore
                    ((ColumnTablePoolCompleta) cellEdit.getTableView().getItems().get(cellEdit.getTablePosition().getRow())).setColumn_qtaKg((double) cellEdit.getNewValue());
                }
            } else {
                ((ColumnTablePoolCompleta) cellEdit.getTableView().getItems().get(cellEdit.getTablePosition().getRow())).setColumn_qtaKg((double) cellEdit.getNewValue());
            }

        } else {
            //set valore
            ((ColumnTablePoolCompleta) cellEdit.getTableView().getItems().get(cellEdit.getTablePosition().getRow())).setColumn_qtaKg((double) cellEdit.getNewValue());
        }

        // Column names are matched case-insensitively on the substring "kg", so any header
        // containing those letters is treated as the kilogram column. The other quantity is
        // recomputed here even when the edit was accepted without a stock check.
        if (nomeColonna.toLowerCase().contains("kg")) {
            row.setColumn_qtaL(qtaL);
        } else {
            //l
            if (KG_ROUNDUP) {
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            } 
            row.setColumn_qtaKg(qtaKg);
        }

    }
    
     /**
      * Same as scaricoControlloKg, except that the raw new value is written into qtaL. The pair of
      * methods differ only in which field receives the typed value before the derived one is set.
      */
     public void scaricoControlloL(TableColumn.CellEditEvent<ColumnTablePoolCompleta, Double> cellEdit) throws JSONException {
        ColumnTablePoolCompleta row = cellEdit.getRowValue();
        double giacenza = row.getColumn_giacenza();

        String nomeColonna = cellEdit.getTableColumn().getText();

        int id_vaso = row.getColumn_id();
        boolean flg_gruppoVaso = FXMLDocumentController.util.getFlagGruppoVaso(id_vaso);

        //RECUPERO MASSA VOLUMICA DEL PRODOTTO
        String prodotto = row.getColumn_prodotto();
        String sian = "", categoria = "", um = "";
        String error = "";
        double massa = 0.0;
        if (!prodotto.equals("")) {
            sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            massa = 0;
            if (!sian.contains("#ERR")) {
                JSONArray sianArray = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                for (int i = 0; i < sianArray.length(); i++) {
                    JSONObject sianObject = sianArray.getJSONObject(i);
                    massa = sianObject.getDouble("sian_massa_volumica");
                }
            }
        }

        double qtaKg = 0, qtaL = 0;

        //CALCOLO QT KG E L       
        if (nomeColonna.toLowerCase().contains("kg")) {
            qtaKg = (double) cellEdit.getNewValue();

            if ((um.toLowerCase().equals("kg") && massa > 0)) {
                //calcolo densità per litri
                
                
                if ( massa < 99){
                    qtaL = FXMLDocumentController.util.MyMathRound(qtaKg / massa, 3);
                } else {
                    qtaL = qtaKg;
                }
                
            } else {
                //litro lineare
                qtaL = qtaKg;
            }

        } else {
            qtaL = (double) cellEdit.getNewValue();

            if ((um.toLowerCase().equals("kg") && massa > 0)) {
                //calcolo densità per chilogrammi
                
                if ( massa < 99){
                    qtaKg = FXMLDocumentController.util.MyMathRound(qtaL * massa, 3);
                } else {
                    qtaKg = qtaL;
                }

                
            } else {
                //litro lineare
                qtaKg = qtaL;
            }

        }

        if (!flag_modifica) {
            if (GESTIONE_VASCHE) {
                if (flg_gruppoVaso == false) {
                    //kg e litri
                    //se um è kg e con densità oppure se um è litri entro
                    if ((um.toLowerCase().equals("kg") && massa > 0) || um.toLowerCase().equals("l")) {
                        //CONTROLLO QTA INSERITA
                        //kg e litri

                        double giacenzaLimit = giacenza;
                        // The limit is compared in litres, as in the kg handler, so both entry
                        // columns enforce the same stock bound. When it fails, the method returns
                        // before touching either quantity, and the row keeps its previous values.
                        if (qtaL <= giacenzaLimit) {

                            ((ColumnTablePoolCompleta) cellEdit.getTableView().getItems().get(cellEdit.getTablePosition().getRow())).setColumn_qtaL((double) cellEdit.getNewValue());
                        } else {
                            error = "La Qta inserita non può essere superiore alla Giacenza.";
                            FXMLDocumentController.toast.startToast(error, "ERRORE", "ERRORE");
                            return;
                        }
                    } else {
                        //altre um diverse da kg e litri, litri ex kg
                        ((ColumnTablePoolCompleta) cellEdit.getTableView().getItems().get(cellEdit.getTablePosition().getRow())).setColumn_qtaL((double) cellEdit.getNewValue());

                    }

                } else {
                    //set valore
                    ((ColumnTablePoolCompleta) cellEdit.getTableView().getItems().get(cellEdit.getTablePosition().getRow())).setColumn_qtaL((double) cellEdit.getNewValue());
                }
            } else {
                ((ColumnTablePoolCompleta) cellEdit.getTableView().getItems().get(cellEdit.getTablePosition().getRow())).setColumn_qtaL((double) cellEdit.getNewValue());
            }

        } else {
            //set valore
            ((ColumnTablePoolCompleta) cellEdit.getTableView().getItems().get(cellEdit.getTablePosition().getRow())).setColumn_qtaL((double) cellEdit.getNewValue());
        }

        // Only a kg-named column leaves kilograms as typed and writes the derived litres back; an
        // edit in any other column writes the derived kilograms instead, so the column header text
        // decides the direction of conversion.
        if (nomeColonna.toLowerCase().contains("kg")) {
            row.setColumn_qtaL(qtaL);
        } else {
            //l
            
            
            if (KG_ROUNDUP) {
                qtaKg = FXMLDocumentController.util.RoundUpCeiling(qtaKg);
            } 
            
            
            row.setColumn_qtaKg(qtaKg);
        }

    }
}
