package vin.controller;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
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

public class TabSPABController implements Initializable {
     
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();

     @FXML
    public TableView<ColumnTablePoolCompleta> table_scarico1;
    @FXML
    public TextField editText_prodotto2;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_scarico2;
    @FXML
    private TableView<ColumnTablePoolCompleta> table_scarico3;
    
    boolean GESTIONE_VASCHE = false;
    
 
    
    
    @FXML
    private void btnAggiungiScaricoSPAB(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);

            stage.setTitle("Prodotto");
            stage.setScene(new Scene((Pane) loader.load()));

            SearchProdottoPool controller
                    = loader.getController();

            java.util.HashMap lis = FXMLDocumentController.util.getParameters();
            // This local shadows the GESTIONE_VASCHE field, which this method never reads. The
            // parameter map must hold a Boolean under this key. If the key is missing, unboxing
            // throws a NullPointerException, which the catch below does not handle.
            boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");

            if (GESTIONE_VASCHE) {
                // The two searches differ only in the third argument. The ">0" is passed only when
                // tank management is on, and the category filter is the same in both branches.
                controller.setSearch("", " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ( (CAST(a.sian_cat_prodotto AS UNSIGNED)=1) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=30) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=31))", ">0");
            } else {
                controller.setSearch("", " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ( (CAST(a.sian_cat_prodotto AS UNSIGNED)=1) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=7) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=41) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=21) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=30) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=31))", "");
            }

            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();

            String codice = controller.getCodice();
            String descr = controller.getDesString();
            // The results of these four getters are discarded. Only the code and the description
            // are used.
            controller.getAttoCert();
            controller.getAnno();
            controller.getCapacita();
            controller.getID();

            // showAndWait has already returned at this point, so closing the stage here is only a
            // final close of the dialog.
            stage.close();
            // An empty code means the dialog was closed without a selection, so nothing is added.
            // The code must not be null, or equals throws.
            if (!codice.equals("")) {

                // The returned map is discarded. GESTIONE_VASCHE was already read above and is
                // reused below.
                FXMLDocumentController.util.getParameters();

                String prodotto = codice;
                // The SIAN data, category and unit are all looked up from the chosen code. The
                // unit decides which branch builds the row.
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

                double massa = 0.0d;
                if (!prodotto.equals("")) {
                    // A result containing "#ERR" is skipped, so massa stays 0.0. A kg product then
                    // takes the no-tank branch below.
                    if (!sian.contains("#ERR")) {
                        JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                        // Each record overwrites massa, so the last record wins. An empty array
                        // leaves massa at 0.0.
                        for (int i = 0; i < ar.length(); i++) {
                            JSONObject obj = ar.getJSONObject(i);
                            massa = obj.getDouble("sian_massa_volumica");
                        }
                    }

                    // products in litres, or in kg with a known density, are taken from a tank
                    if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                        loader = new FXMLLoader(this.getClass().getResource("/vin/view/SearchVasca.fxml"));
                        stage = new Stage();
                        stage.setMaximized(false);

                        stage.setTitle("Vasca");
                        stage.setScene(new Scene((Pane) loader.load()));

                        SearchVasca controller2
                                = loader.getController();

                        if (GESTIONE_VASCHE) {
                            // Backslashes are doubled first, then single quotes, so the code stays
                            // a single SQL literal. For example, O'R becomes O''R. With tank
                            // management on, only tanks holding this product with stock above zero
                            // are listed.
                            controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='" + prodotto.replace("\\", "\\\\").replace("'", "''") + "'  GROUP BY codice_vaso ");
                        } else {
                            // Without tank management, every tank is offered regardless of product
                            // or stock. The grouping goes in the first argument instead of the
                            // second.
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

                        // An empty tank code means the tank dialog was cancelled, so no row is
                        // added.
                        if (!"".equals(codiceV)) {
                            // This counts rows already using the chosen tank. A tank may appear at
                            // most once in this list, matched by its tank code only, not by
                            // product.
                            int s = 0;
                            for (int i = 0; i < lista_1.size(); i++) {
                                if (lista_1.get(i).getColumn_codiceVasca().equals(codiceV)) {
                                    s++;
                                }
                            }
                            if (s == 0) {
                                // Tank rows here carry the tank id, stock, residue and capacity,
                                // with the boolean set to true. Rows built without a tank use id
                                // 0, an empty tank code, false and capacity 0.0.
                                lista_1.add(new ColumnTablePoolCompleta(idV, prodotto, descr, codiceV, 
                                    descrV, giacenzaV, residuoV, "", "",
                                    "", "", null, FXMLDocumentController.util.MyMathRound(0.0d, 3), 
                                    FXMLDocumentController.util.MyMathRound(0.0d, 3), true, "", "", null,
                                    null, "", "", "", 0.0d, "", "", "", "", "", "", "", "", "", capacitaV));
                                // Setting the same observable list again is harmless. Additions
                                // already show because the table is bound to lista_1.
                                table_scarico1.setItems(lista_1);

                            } else {
                                FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                            }
                        }
                    } else {

                        // Products not stored in tanks take their stock from the "litri" field.
                        // The last record wins, and with no records the stock stays 0.0.
                        JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                        Double giacenza = 0.0d;
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                giacenza = rec.getDouble("litri");
                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            }
                        }
                        // There is no duplicate check on this path, so the same product can be
                        // added more than once.
                        lista_1.add(new ColumnTablePoolCompleta(0, prodotto, descr, "", "", giacenza,
                                0.0d, "", "", "",
                                "", null, FXMLDocumentController.util.MyMathRound(0.0d, 3), FXMLDocumentController.util.MyMathRound(0.0d, 3),
                                false, "", "", null, null, "",
                                "", "", 0.0d, "", "",
                                "", "", "", "", "", "", "", 0.0d));

                        table_scarico1.setItems(lista_1);
                    }
                }
            }
        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }
    }
    
    
    @FXML
    private void btnEliminaScaricoSPAB(ActionEvent event) throws IOException {
        // -1 means no row is selected, and then nothing is removed. The index is taken from the
        // table whose items are lista_1, so it addresses the same element.
        int idriga = table_scarico1.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_1.remove(idriga);
            table_scarico1.setItems(lista_1);
            // refresh redraws cells that may still show the removed row.
            table_scarico1.refresh();
        }
    }
    

    
    @FXML
    private void btnAggiungiScaricoS2SPAB(ActionEvent event) throws IOException {
        try {
            java.util.HashMap map = FXMLDocumentController.util.getParameters();
            // This flag is a local that shadows the field. The same missing-key rule applies as in
            // the first add handler.
            boolean GESTIONE_VASCHE = (boolean) map.get("GESTIONE_VASCHE");

            // The product comes from the typed text, with no product dialog. Blank or
            // whitespace-only text adds nothing, though the three lookups below still run with an
            // empty code.
            String prodotto = editText_prodotto2.getText().trim();
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);

            double massa = 0.0d;
            if (!prodotto.equals("")) {
                if (!sian.contains("#ERR")) {
                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);
                        massa = obj.getDouble("sian_massa_volumica");
                    }
                }
                // products in litres, or in kg with a known density, are taken from a tank
                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {

                    FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);

                    stage.setTitle("Vasca");
                    stage.setScene(new Scene((Pane) loader.load()));

                    SearchVasca controller2
                            = loader.getController();

                    // The returned map is discarded.
                    FXMLDocumentController.util.getParameters();

                    if (GESTIONE_VASCHE) {
                        // Here the product column is qualified as a.cod_tipo_vino, unlike the
                        // other two handlers. The search text therefore depends on the tank query
                        // using the alias a.
                        controller2.setSearch("", " WHERE giacenza>0 AND a.cod_tipo_vino='" + prodotto.replace("\\", "\\\\").replace("'", "''") + "' GROUP BY codice_vaso ");
                    } else {
                        controller2.setSearch(" GROUP BY codice_vaso ", "");
                    }

                    stage.initModality(Modality.APPLICATION_MODAL);
                    stage.setResizable(false);
                    stage.showAndWait();

                    String codice = controller2.getCodice();
                    String descr = controller2.getDescrizione();
                    Double residuo = controller2.getResiduo();
                    Double capacita = controller2.getCapacita();
                    Double giacenza = controller2.getGiacenza();
                    int id = controller2.getID();

                    // An empty tank code means no tank was chosen.
                    if (!codice.equals("")) {
                        // Duplicate tanks are rejected per list. The same tank may still appear in
                        // lista_1 and lista_2 at once.
                        int s = 0;
                        for (int i = 0; i < lista_2.size(); i++) {
                            if (lista_2.get(i).getColumn_codiceVasca().equals(codice)) {
                                s++;
                            }
                        }
                        if (s == 0) {
                            // The product description is left empty, because only the typed code
                            // is known on this path.
                            lista_2.add(new ColumnTablePoolCompleta(id, prodotto, "", codice, descr, 
                                    giacenza, 
                                    residuo, 
                                    "","","", "", null, FXMLDocumentController.util.MyMathRound(0.0d, 3), 
                                    FXMLDocumentController.util.MyMathRound(0.0d, 3), 
                                    true, "", "", null, null, "", "", "", 0.0d, "", "", "", "", "", "", "", "", "", capacita));
                            table_scarico2.setItems(lista_2);
                        } else {
                            FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }
                    }
                } else {
                    JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                    Double giacenza = 0.0d;
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            giacenza = rec.getDouble("litri");
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        }
                    }
                    // There is no duplicate check on this path, so the same product can be added
                    // repeatedly.
                    lista_2.add(new ColumnTablePoolCompleta(0, prodotto, "", "", "",
                            giacenza, 0.0d, "", 
                            "","", "", 
                            null,FXMLDocumentController.util.MyMathRound(0.0d, 3), 
                            FXMLDocumentController.util.MyMathRound(0.0d, 3), 
                            false, "", "", null, null, 
                            "", "", "", 0.0d, "", "", "", "", 
                            "", "", "", "", "", 0.0d));

                    table_scarico2.setItems(lista_2);
                }
            }
        } catch (IOException | URISyntaxException | JSONException e) {
            // This handler shows getMessage where the others show toString, so the alert text can
            // be null here.
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }
    
    @FXML
    private void btnEliminaScaricoS2SPAB(ActionEvent event) throws IOException {
        // -1 means nothing is selected.
        int idriga = table_scarico2.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_2.remove(idriga);
            table_scarico2.setItems(lista_2);
            table_scarico2.refresh();
        }
    }

    
    
    @FXML
    private void btnAggiungiScaricoS3SPAB(ActionEvent event) throws IOException {
        try {
            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);

            stage.setTitle("Prodotto");
            stage.setScene(new Scene((Pane) loader.load()));

            SearchProdottoPool controller
                    = loader.getController();

            java.util.HashMap lis = FXMLDocumentController.util.getParameters();
            boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");

            if (GESTIONE_VASCHE) {

                // The third table offers a different category set from the first table. As there,
                // ">0" is passed only with tank management on.
                controller.setSearch("", " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ( (CAST(a.sian_cat_prodotto AS UNSIGNED)=9) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=11) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=102)) ", ">0");
            } else {

                controller.setSearch("", " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ( (CAST(a.sian_cat_prodotto AS UNSIGNED)=9) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=10) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=11) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=102)) ", "");
            }
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            stage.showAndWait();

            String codice = controller.getCodice();
            String descr = controller.getDesString();
            // The results of these four getters are discarded.
            controller.getAttoCert();
            controller.getAnno();
            controller.getCapacita();
            controller.getID();

            stage.close();
            // An empty code means the product dialog was cancelled.
            if (!codice.equals("")) {

                FXMLDocumentController.util.getParameters();

                String prodotto = codice;
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                double massa = 0.0d;
                if (!prodotto.equals("")) {
                    if (!sian.contains("#ERR")) {
                        JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                        for (int i = 0; i < ar.length(); i++) {
                            JSONObject obj = ar.getJSONObject(i);
                            // The last record's density wins. If there are no records or the
                            // result contains "#ERR", it stays 0.0.
                            massa = obj.getDouble("sian_massa_volumica");
                        }
                    }
                    // products in litres, or in kg with a known density, are taken from a tank
                    if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                        loader = new FXMLLoader(this.getClass().getResource("/vin/view/SearchVasca.fxml"));
                        stage = new Stage();
                        stage.setMaximized(false);

                        stage.setTitle("Vasca");
                        stage.setScene(new Scene((Pane) loader.load()));
                        SearchVasca controller2 = loader.getController();

                        if (GESTIONE_VASCHE) {
                            // The same escaping as the first handler keeps the product code inside
                            // one quoted literal.
                            controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='" + prodotto.replace("\\", "\\\\").replace("'", "''") + "'  GROUP BY codice_vaso ");
                        } else {
                            controller2.setSearch(" GROUP BY codice_vaso ", "");
                        }

                        stage.initModality(Modality.APPLICATION_MODAL);
                        stage.setResizable(false);
                        stage.showAndWait();

                        String codiceV = controller2.getCodice();
                        String descrV = controller2.getDescrizione();
                        Double residuoV = controller2.getResiduo();
                        Double capacitaV = controller2.getCapacita();
                        Double giacenzaV = controller2.getGiacenza();
                        int idV = controller2.getID();

                        if (!"".equals(codiceV)) {
                            int s = 0;
                            for (int i = 0; i < lista_3.size(); i++) {
                                // A tank may appear only once in lista_3, matched by its code.
                                if (lista_3.get(i).getColumn_codiceVasca().equals(codiceV)) {
                                    s++;
                                }
                            }
                            if (s == 0) {
                                // Unlike the tank rows of the first two tables, tank rows here
                                // pass false for the boolean flag.
                                lista_3.add(new ColumnTablePoolCompleta(idV, prodotto, descr, codiceV, descrV, 
                                        giacenzaV, residuoV,
                                        "", "", "", "",
                                        null, FXMLDocumentController.util.MyMathRound(0.0d, 3), FXMLDocumentController.util.MyMathRound(0.0d, 3),
                                        false, "", "", null, null, "", "", "", 0.0d,
                                        "", "", "", "", "", "",
                                        "", "", "", 
                                        capacitaV));
                                table_scarico3.setItems(lista_3);

                            } else {
                                FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                            }
                        }
                    } else {

                        // Stock comes from the last record's "litri" value, or 0.0 if there are
                        // none.
                        JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                        Double giacenza = 0.0d;
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                giacenza = rec.getDouble("litri");
                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            }
                        }
                        // There is no duplicate check for rows that are not tank rows.
                        lista_3.add(new ColumnTablePoolCompleta(0, prodotto, descr, "", "", giacenza, 0.0d, 
                                "", "", "", "", null, 
                                FXMLDocumentController.util.MyMathRound(0.0d, 3), FXMLDocumentController.util.MyMathRound(0.0d, 3), false
                                , "", "", null, null, "", "", "", 0.0d, "", "", "", "", "", "", "", "", "", 0.0d));
                        table_scarico3.setItems(lista_3);
                    }
                }
            }
        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.toString());
        }
    }
    
    @FXML
    private void btnEliminaScaricoS3SPAB(ActionEvent event) throws IOException {
        // -1 means no row is selected.
        int idriga = table_scarico3.getSelectionModel().getSelectedIndex();
        if (idriga != -1) {
            lista_3.remove(idriga);
            table_scarico3.setItems(lista_3);
            table_scarico3.refresh();
        }
    }
    
}
