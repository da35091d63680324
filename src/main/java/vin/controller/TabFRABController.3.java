package vin.controller;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vin.Class.ColumnTablePoolCompleta;

/**
 * This controller handles three tables of vessel rows: two discharge tables, fed by lista_1 and
 * lista_2, and one load table, fed by lista_3. Rows are added through modal product and vessel
 * pickers.
 */
public class TabFRABController implements Initializable {

    /**
     * Each list backs exactly one table and is the source of truth for its rows.
     */
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();

    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();

    @FXML
    private TableView<ColumnTablePoolCompleta> table1;

    @FXML
    private TableView<ColumnTablePoolCompleta> table_scaricoS2_frab;



    @FXML
    public TextField editText_prodotto3;

    @FXML
    private TableView<ColumnTablePoolCompleta> table_caricoC_frab;
    
    boolean GESTIONE_VASCHE=false;
    
    
    
    @FXML
    void btnAggiungi1(ActionEvent event) {

        try {
            //Elenco Prodotti
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Prodotto");
            Scene scene = new Scene((Pane) loader.load());
            stage.setScene(scene);
            SearchProdottoPool controller = loader.getController();

            HashMap<String, Object> lis = FXMLDocumentController.util.getParameters();
            // Unboxing needs the parameter map to hold a Boolean under "GESTIONE_VASCHE". A
            // missing key throws NullPointerException and a non-Boolean value throws
            // ClassCastException. Neither exception is caught by this method's handler.
            boolean gest = (boolean) lis.get("GESTIONE_VASCHE");
            if (gest) {
                // With vessel management on, the third argument ">0" is passed. Otherwise it is an
                // empty string. The category filter is the same in both branches.
                controller.setSearch("", " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=23) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=30) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=31))",">0");
            } else {
                controller.setSearch("", " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=23) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=30) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=31))","");
            }

            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();

            String codice = controller.getCodice();
            String descr = controller.getDesString();
            controller.getAttoCert();
            controller.getAnno();
            controller.getCapacita();
            controller.getID();
            stage.close();

            // An empty code means the product dialog was closed without a choice, and the method
            // then does nothing.
            if (!codice.equals("")) {
                FXMLDocumentController.util.getParameters();
                //Carico il prodotto nella lista di prodotti da scaricare 
                String prodotto = codice;                
                
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

                double massa = 0;
                if (!prodotto.equals("")) {                    
                    if (!sian.contains("#ERR")) {
                        JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                        // If the JSON array has several records, the density of the last one wins.
                        // If it is empty, massa stays 0.
                        for (int i = 0; i < ar.length(); i++) {
                            JSONObject obj = ar.getJSONObject(i);
                            massa = obj.getDouble("sian_massa_volumica");
                        }                        
                    }
                    // Products measured in litres, or in kg with a positive density, go through
                    // vessel selection. Any other unit, or kg with density 0, adds a row with no
                    // vessel, id 0 and capacity 0.0.
                    if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {

                        //Elenco Vasche
                        loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                        stage = new Stage();
                        stage.setMaximized(false);
                        stage.setTitle("Vasca");
                        scene = new Scene((Pane) loader.load());
                        stage.setScene(scene);
                        SearchVasca controller2 = loader.getController();
                        if (gest) {
                            //apici e backslash del codice prodotto vanno raddoppiati nella query
                            String prodottoSql = prodotto.replace("\\", "\\\\").replace("'", "''");
                            // Only vessels that hold this product and have stock above zero are
                            // offered, one row per vessel code.
                            controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='" + prodottoSql + "'  GROUP BY codice_vaso ");
                        } else {
                            controller2.setSearch(" GROUP BY codice_vaso ", "");
                        }

                        stage.initModality(Modality.APPLICATION_MODAL);
                        stage.setResizable(false);
                        stage.showAndWait();

                        String codiceV = controller2.getCodice();
                        String descrV = controller2.getDescrizione();
                        Double capacitaV = controller2.getCapacita();

                        Double residuoV = controller2.getResiduo();
                        Double giacenzaV = controller2.getGiacenza();
                        int idV = controller2.getID();
                        // An empty vessel code means the vessel dialog was cancelled, and no row
                        // is added.
                        if (!codiceV.equals("")) {
                            int s = 0;
                            //assicura che la vasca non sia doppia
                            
                            for (int i = 0; i < lista_1.size(); i++) {
                                // Duplicates are checked by vessel code within this list only. The
                                // same vessel may still appear in another table.
                                if (lista_1.get(i).getColumn_codiceVasca().equals(codiceV)) {
                                    s++;
                                }
                            }
                            
                            if (s == 0) {
                                // The boolean passed is true here, while rows added to lista_2
                                // pass false. Quantity fields start at 0.0, rounded to 3 decimals.
                                lista_1.add(new ColumnTablePoolCompleta(idV, prodotto, descr, codiceV, descrV, giacenzaV, residuoV, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3), true, "",  "",null, null, "", "", "", 0.0,  "", "","","","","","","","",capacitaV));
                                // The table is bound to the list itself, so later add and remove
                                // calls on lista_1 show up in table1.
                                table1.setItems(lista_1);
                            } else {
                                FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                            }

                        }

                    } else {

                        JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                        Double giacenza = 0.0;
                        // The stock taken is the "litri" value of the last readable record. If a
                        // record throws JSONException, an alert is shown, the previous value is
                        // kept and the loop continues.
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                giacenza = rec.getDouble("litri");
                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            }
                        }

                        // A row without a vessel uses id 0 and empty vessel code and description.
                        // Because the duplicate check compares vessel codes, at most one such row
                        // can exist before a vessel-less duplicate goes unchecked: repeated
                        // vessel-less products are all added.
                        lista_1.add(new ColumnTablePoolCompleta(0, prodotto, descr, "", "", giacenza, 0.0, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3), false, "",  "",null, null, "", "", "", 0.0,  "", "","","","","","","","",0.0));
                        table1.setItems(lista_1);

                    }
                }
            }

        } catch (IOException | URISyntaxException | JSONException e) {
            // Any load, resource or JSON failure ends the whole action with one error alert. No
            // partial row is added after the failing step.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }
    }

    /**
     * Same flow as btnAggiungi1 with a different set of product categories and no physical-state
     * filter. Rows go to lista_2 and table_scaricoS2_frab.
     */
    @FXML
    void btnAggiungi2(ActionEvent event) {

        try {
            //Elenco Prodotti
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Prodotto");
            Scene scene = new Scene((Pane) loader.load());
            stage.setScene(scene);
            SearchProdottoPool controller = loader.getController();

            HashMap<String, Object> lis = FXMLDocumentController.util.getParameters();
            boolean gest = (boolean) lis.get("GESTIONE_VASCHE");
            if (gest) {
                controller.setSearch("", " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=9) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=11))",">0");
            } else {
                controller.setSearch("", " AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=9) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=11))","");
            }

            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();

            String codice = controller.getCodice();
            String descr = controller.getDesString();
            controller.getAttoCert();
            controller.getAnno();
            controller.getCapacita();
            controller.getID();
            stage.close();

            if (!codice.equals("")) {
                FXMLDocumentController.util.getParameters();
                //Carico il prodotto nella lista di prodotti da scaricare 
                String prodotto = codice;
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

                double massa = 0;
                if (!prodotto.equals("")) {
                    
                    if (!sian.contains("#ERR")) {
                        JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                        for (int i = 0; i < ar.length(); i++) {
                            JSONObject obj = ar.getJSONObject(i);
                            massa = obj.getDouble("sian_massa_volumica");
                        }
                        
                    }
                    if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {

                        //Elenco Vasche
                        loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                        stage = new Stage();
                        stage.setMaximized(false);
                        stage.setTitle("Vasca");
                        scene = new Scene((Pane) loader.load());
                        stage.setScene(scene);
                        SearchVasca controller2 = loader.getController();
                        
                        if (gest) {
                            //apici e backslash del codice prodotto vanno raddoppiati nella query
                            String prodottoSql = prodotto.replace("\\", "\\\\").replace("'", "''");
                            // Product codes reach the query as a quoted literal. Backslashes and
                            // apostrophes are doubled, so O'X becomes O''X.
                            controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='" + prodottoSql + "'  GROUP BY codice_vaso ");
                        } else {
                            controller2.setSearch(" GROUP BY codice_vaso ", "");
                        }

                        stage.initModality(Modality.APPLICATION_MODAL);
                        stage.setResizable(false);
                        stage.showAndWait();

                        String codiceV = controller2.getCodice();
                        String descrV = controller2.getDescrizione();
                        Double capacitaV = controller2.getCapacita();
                        Double residuoV = controller2.getResiduo();
                        Double giacenzaV = controller2.getGiacenza();
                        int idV = controller2.getID();

                        if (!codiceV.equals("")) {
                            int s = 0;
                            //assicura che la vasca non sia doppia
                            for (int i = 0; i < lista_2.size(); i++) {
                                if (lista_2.get(i).getColumn_codiceVasca().equals(codiceV)) {
                                    s++;
                                }
                            }
                            if (s == 0) {
                                lista_2.add(new ColumnTablePoolCompleta(idV, prodotto, descr, codiceV, descrV, giacenzaV, residuoV, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3), false, "", "", null, null, "", "", "", 0.0,  "", "","","","","","","","",capacitaV));
                                table_scaricoS2_frab.setItems(lista_2);
                            } else {
                                FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                            }

                        }

                    } else {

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

                        lista_2.add(new ColumnTablePoolCompleta(0, prodotto, descr, "", "", giacenza, 0.0, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3), false, "", "", null, null, "", "", "", 0.0,  "", "","","","","","","","",0.0));
                        table_scaricoS2_frab.setItems(lista_2);
                    }
                }
            }

        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }

    }

    /**
     * This adds a destination vessel for the product typed in editText_prodotto3. Vessels that the
     * rows in lista_1 empty completely are offered as well, so lista_1 must already hold its
     * quantities when this button is pressed.
     */
    @FXML
    void btnAggiungiCarico3(ActionEvent event) {

        try {

            //Vasche che lo scarico svuota del tutto: restano selezionabili per il carico
            List<Integer> id_vasca = new ArrayList<>();
            for (int i = 0; i < lista_1.size(); i++) {
                double val = lista_1.get(i).getColumn_giacenza();
                double val2 = lista_1.get(i).getColumn_qtaL();
                // Exact double equality is used on purpose. A discharge row counts only when its
                // quantity equals the vessel's full stock. For example, giacenza 500.0 and qtaL
                // 500.0 adds the id, but 499.999 does not. Rounding differences therefore keep a
                // vessel out of the list.
                if (val == val2) {
                    id_vasca.add(lista_1.get(i).getColumn_id());
                }
            }

            HashMap<String, Object> map = FXMLDocumentController.util.getParameters();
            boolean gest = (boolean) map.get("GESTIONE_VASCHE");
            
            // The product comes from free text, trimmed. If it is empty, nothing below runs and no
            // row is added.
            String prodotto = editText_prodotto3.getText().trim();
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

            double massa = 0;
            if (!prodotto.equals("")) {
                
                if (!sian.contains("#ERR")) {
                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");
                    }
                    
                }
                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {

                    //Elenco Vasche
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    Scene scene = new Scene((Pane) loader.load());
                    stage.setScene(scene);
                    SearchVasca controller2 = loader.getController();

                    FXMLDocumentController.util.getParameters();
                    
                    if (gest) {
                        // The first filter starts with empty vessels and ORs in each fully emptied
                        // vessel. With ids 12 and 15 it becomes " WHERE giacenza=0  OR id=12  OR
                        // id=15  GROUP BY codice_vaso". With no emptied vessels it is just the
                        // empty-vessel filter plus the grouping.
                        String src = " WHERE giacenza=0 ";
                        for (int i = 0; i < id_vasca.size(); i++) {
                            // The ids are Integers from lista_1, so only digits are concatenated
                            // here. The typed product code is escaped separately below.
                            src = src + " OR id=" + id_vasca.get(i) + " ";
                        }
                        src = src + " GROUP BY codice_vaso";
                        //il codice prodotto e' digitato: apici e backslash vanno raddoppiati nella query
                        String prodottoSql = prodotto.replace("\\", "\\\\").replace("'", "''");
                        // The first argument lists empty or freed vessels. The second lists
                        // vessels that still have residual capacity and already hold this same
                        // product. Both are grouped by vessel code.
                        controller2.setSearch(src,
                                " WHERE residuo>0 AND cod_tipo_vino='" + prodottoSql + "'  GROUP BY codice_vaso ");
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

                    if (!codice.equals("")) {

                        int s = 0;
                        //assicura che la vasca non sia doppia
                        for (int i = 0; i < lista_3.size(); i++) {
                            if (lista_3.get(i).getColumn_codiceVasca().equals(codice)) {
                                s++;
                            }
                        }
                        if (s == 0) {

                            // The product description is left empty in this row. Vessel fields
                            // come from the selected vessel.
                            lista_3.add(new ColumnTablePoolCompleta(id, prodotto, "", codice, descr, giacenza, residuo, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3), true, "", "", null, null, "", "", "", 0.0,  "", "","","","","","","","",capacita));

                            table_caricoC_frab.setItems(lista_3);

                        } else {
                            FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }

                    }

                } else {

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

                    lista_3.add(new ColumnTablePoolCompleta(0, prodotto, "", "", "", giacenza, 0.0, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.0, 3), FXMLDocumentController.util.MyMathRound(0.0, 3), false, "",  "",null, null, "", "", "", 0.0,  "", "","","","","","","","",0.0));
                    table_caricoC_frab.setItems(lista_3);

                }
            }

        } catch (IOException | URISyntaxException | JSONException e) {
            // Only the exception message is shown here, where the other handlers show the full
            // toString.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }

    }

    //table1 -> btnElimina1 
    @FXML
    void btnElimina1(ActionEvent event) {
        // The selected index is -1 when no row is selected. Otherwise it is taken as a position in
        // lista_1, which is the list shown by table1.
        int idriga = table1.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_1.remove(idriga);
            // setItems with the same list and refresh only redraw the table. The removal itself
            // happened on the list.
            table1.setItems(lista_1);
            table1.refresh();
        }
    }

    @FXML
    void btnElimina2(ActionEvent event) {
        int idriga = table_scaricoS2_frab.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_2.remove(idriga);
            table_scaricoS2_frab.setItems(lista_2);
            table_scaricoS2_frab.refresh();
        }
    }

    @FXML
    void btnEliminaCarico3(ActionEvent event) {
        int idriga = table_caricoC_frab.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_3.remove(idriga);
            table_caricoC_frab.setItems(lista_3);
            table_caricoC_frab.refresh();
        }
    }

}
