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

public class TabLIELController implements Initializable {

    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca1;

    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca2;

    @FXML
    public TextField editText_prodotto3;

    @FXML
    private TableView<ColumnTablePoolCompleta> table_vasca3;

    boolean GESTIONE_VASCHE = false;
    ObservableList<ColumnTablePoolCompleta> lista_1 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_2 = FXCollections.observableArrayList();
    ObservableList<ColumnTablePoolCompleta> lista_3 = FXCollections.observableArrayList();

    @FXML
    void btnAggiungi2(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchProdottoPool.fxml"));
            Stage stage = new Stage();
            stage.setMaximized(false);
            stage.setTitle("Prodotto");
            stage.setScene(new Scene((Pane) loader.load()));
            SearchProdottoPool controller = loader.<SearchProdottoPool>getController();
            HashMap lis = FXMLDocumentController.util.getParameters();
            // This local shadows the GESTIONE_VASCHE field, so the field's value is never read
            // here. The cast throws if the parameter map has no such key.
            boolean GESTIONE_VASCHE = (boolean) lis.get("GESTIONE_VASCHE");
            String rt = "";
            if (GESTIONE_VASCHE == true) {
                // ">0" is passed as the third search argument only when tank management is on.
                // Otherwise it stays empty.
                rt = ">0";
            }
            // Limits the product search to a fixed set of SIAN category codes, and only physical
            // state 1.
            controller.setSearch("", " AND (CAST(a.sian_cod_stato_fisico AS UNSIGNED)=1) AND ((CAST(a.sian_cat_prodotto AS UNSIGNED)=4) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=8) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=9) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=12) OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=113)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=114)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=115)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=124)OR (CAST(a.sian_cat_prodotto AS UNSIGNED)=125)) ", rt);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            // showAndWait blocks until the modal dialog closes, so the getters below read the
            // user's final choice. An empty code means nothing was chosen.
            stage.showAndWait();
            String prodotto = controller.getCodice();
            String descrd = controller.getDesString();
            controller.getAttoCert();
            controller.getAnno();
            Double capacita = controller.getCapacita();
            controller.getID();
            stage.close();
            if (!prodotto.equals("")) {
//<editor-fold defaultstate="collapsed" desc="VERIFICO SE E' LIQUIDO O SOLIDO">
                String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
                String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
                String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
                double massa = 0;
                if (!prodotto.equals("")) {
                    if (!sian.contains("#ERR")) {
                        JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                        for (int i = 0; i < ar.length(); i++) {
                            JSONObject obj = ar.getJSONObject(i);
                            // Each array element overwrites massa, so only the last record's
                            // density counts. An empty array, or a "#ERR" reply, leaves massa at
                            // 0, and a kg product then goes to the solid branch.
                            massa = obj.getDouble("sian_massa_volumica");
                        }
                    }
                    // Liquid route: the tank dialog opens when the unit is litres, or kilograms
                    // with a mass density above zero. Any other unit, or kg with no usable
                    // density, takes the solid branch and adds a row with no tank.
                    if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
                        //</editor-fold>
//<editor-fold defaultstate="collapsed" desc="FINESTRA VASCA">
                        loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                        stage = new Stage();
                        stage.setMaximized(false);
                        stage.setTitle("Vasca");
                        stage.setScene(new Scene((Pane) loader.load()));
                        SearchVasca controller2 = loader.<SearchVasca>getController();
                        if (GESTIONE_VASCHE == true) {
                            // With tank management on, only tanks that have stock of this exact
                            // product are listed. Quotes in the code are doubled for the SQL
                            // literal.
                            controller2.setSearch("", " WHERE giacenza>0 AND cod_tipo_vino='" + prodotto.replace("'", "''") + "' GROUP BY codice_vaso ");
                        } else {
                            controller2.setSearch(" GROUP BY codice_vaso ", "");
                        }
                        stage.initModality(Modality.APPLICATION_MODAL);
                        stage.setResizable(false);
                        stage.showAndWait();
                        String codice = controller2.getCodice();
                        String descr = controller2.getDescrizione();
                        // The tank's capacity replaces the capacity read from the product dialog,
                        // so the new row carries the tank figure.
                        capacita = controller2.getCapacita();
                        Double residuo = controller2.getResiduo();
                        Double giacenza = controller2.getGiacenza();
                        int idd = controller2.getID();
                        // Duplicate guard: a tank code already in lista_2 is refused with a toast
                        // instead of adding a second row.
                        if (!codice.equals("")) {
                            int s = 0;
                            for (int i = 0; i < lista_2.size(); i++) {
                                if (lista_2.get(i).getColumn_codiceVasca().equals(codice)) {
                                    s++;
                                }
                            }
                            if (s == 0) {
                                lista_2.add(new ColumnTablePoolCompleta(idd, prodotto, descrd, codice, descr, giacenza, residuo, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.00, 3), FXMLDocumentController.util.MyMathRound(0.00, 3), true, "", "", null, null, "", "", "", 0.00, "", "", "", "", "0.0", "0.0", "", "", "", capacita));
                            } else {
                                FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                            }
                        }
//</editor-fold>
                    } else {
//<editor-fold defaultstate="collapsed" desc="SOLIDI">
                        JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                        Double giacenza = 0D;
                        // When there are several records, the last "litri" value wins. A bad
                        // record raises an alert and the loop carries on, so giacenza may stay 0.
                        for (int i = 0; i < arrayJson.length(); i++) {
                            try {
                                JSONObject rec = arrayJson.getJSONObject(i);
                                giacenza = rec.getDouble("litri");
                            } catch (JSONException ex) {
                                FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                            }
                        }
                        // Solid rows get id 0, no tank, a residual of 0 and a false flag. This
                        // differs from the solid row in lista_3, which uses true.
                        lista_2.add(new ColumnTablePoolCompleta(0, prodotto, "", "", "", giacenza, 0D, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.00, 3), FXMLDocumentController.util.MyMathRound(0.00, 3), false, "", "", null, null, "", "", "", 0.00, "", "", "", "", "0.0", "0.0", "", "", "", 0D));

//</editor-fold>
                    }
                }
            }
        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    @FXML
    void btnElimina1(ActionEvent event) {
        try {
            int idriga = table_vasca1.getSelectionModel().getSelectedIndex();
            // A selected index of -1 means no row is selected, so nothing is removed. The refresh
            // redraws the table after the removal.
            if (idriga != -1) {
                lista_1.remove(idriga);
                table_vasca1.refresh();
            }
        } catch (Exception e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    @FXML
    void btnAggiungi3(ActionEvent event) {
        try {
            // Collects the ids of rows in lista_1 whose whole stock is taken, where quantity
            // equals giacenza. Those tanks are offered again below, next to the empty ones. The
            // check is an exact double equality, so 10.0 against 9.9999 does not match.
            List<Integer> id_vasca = new ArrayList<>();
            for (int i = 0; i < lista_1.size(); i++) {
                double val = lista_1.get(i).getColumn_giacenza();
                double val2 = lista_1.get(i).getColumn_qtaL();
                if (val == val2) {
                    id_vasca.add(lista_1.get(i).getColumn_id());
                }
            }
            HashMap map = FXMLDocumentController.util.getParameters();
            // Read fresh from the parameter map on each click, and shadows the field of the same
            // name. The cast fails if the key is missing.
            boolean GESTIONE_VASCHE = (boolean) map.get("GESTIONE_VASCHE");
            String prodotto = editText_prodotto3.getText().trim();
//<editor-fold defaultstate="collapsed" desc="VERIFICO SE E' LIQUIDO O SOLIDO">
            String sian = FXMLDocumentController.ricerca.getSianAnaProdotto(prodotto);
            String categoria = FXMLDocumentController.ricerca.getCategoriaProdottofromProdotto(prodotto);
            String um = FXMLDocumentController.ricerca.getUMfromCategoriaProdotto(categoria);
            double massa = 0;
            if (!prodotto.equals("")) {
                if (!sian.contains("#ERR")) {
                    JSONArray ar = FXMLDocumentController.jsonUtil.strJsonToJSONArray(sian);
                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);
                        // Only the last record's density is kept. A "#ERR" reply or an empty array
                        // leaves massa at 0.
                        massa = obj.getDouble("sian_massa_volumica");
                    }
                }
                // Same liquid/solid test as in btnAggiungi2. The two copies must stay in step, or
                // a product will be routed differently in the two tables.
                if (um.toLowerCase().equals("l") || (um.toLowerCase().equals("kg") && massa > 0)) {
//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="SE SONO LIQUIDI FINESTRA VASCA">
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/vin/view/SearchVasca.fxml"));
                    Stage stage = new Stage();
                    stage.setMaximized(false);
                    stage.setTitle("Vasca");
                    stage.setScene(new Scene((Pane) loader.load()));
                    SearchVasca controller2 = loader.<SearchVasca>getController();
                    if (GESTIONE_VASCHE == true) {
                        // With tank management on, the first filter lists empty tanks plus each
                        // fully emptied tank from lista_1. For example, ids 4 and 7 give " WHERE
                        // giacenza=0  OR id=4  OR id=7  GROUP BY codice_vaso".
                        String src = " WHERE giacenza=0 ";
                        for (int i = 0; i < id_vasca.size(); i++) {
                            src = src + " OR id=" + id_vasca.get(i) + " ";
                        }
                        src = src + " GROUP BY codice_vaso";
                        // Second filter: tanks with space left that hold this same product and are
                        // not grouped, or any grouped tank with space left. Single quotes are
                        // doubled so the product code stays inside the SQL literal.
                        controller2.setSearch(src, " WHERE (residuo>0 AND cod_tipo_vino='" + prodotto.replace("'", "''") + "' AND flg_gruppo='0') OR (residuo>0 AND flg_gruppo='1') GROUP BY codice_vaso ");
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
                        // Same duplicate-tank guard, applied to lista_3.
                        for (int i = 0; i < lista_3.size(); i++) {
                            if (lista_3.get(i).getColumn_codiceVasca().equals(codice)) {
                                s++;
                            }
                        }
                        if (s == 0) {
                            lista_3.add(new ColumnTablePoolCompleta(id, prodotto, "", codice, descr, giacenza, residuo, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.00, 3), FXMLDocumentController.util.MyMathRound(0.00, 3), true, "", "", null, null, "", "", "", 0.00, "", "", "", "", "", "", "", "", "", capacita));
                        } else {
                            FXMLDocumentController.toast.startToast("Vasca già inserita.", "INFORMAZIONE", "INFORMAZIONE");
                        }
                    }
//</editor-fold>
                } else {
//<editor-fold defaultstate="collapsed" desc="SE E' SOLIDO">
                    JSONArray arrayJson = FXMLDocumentController.ricerca.giacenzaVino(prodotto, "", "");
                    Double giacenza = 0D;
                    // As in the other solid branch, the last "litri" value is kept and a failing
                    // record only raises an alert.
                    for (int i = 0; i < arrayJson.length(); i++) {
                        try {
                            JSONObject rec = arrayJson.getJSONObject(i);
                            giacenza = rec.getDouble("litri");
                        } catch (JSONException ex) {
                            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", ex.toString());
                        }
                    }
                    // Solid rows added here carry the flag true, unlike lista_2's solid rows, and
                    // use empty strings where lista_2 uses "0.0".
                    lista_3.add(new ColumnTablePoolCompleta(0, prodotto, "", "", "", giacenza, 0D, "", "", "", "", null, FXMLDocumentController.util.MyMathRound(0.00, 3), FXMLDocumentController.util.MyMathRound(0.00, 3), true, "", "", null, null, "", "", "", 0.00, "", "", "", "", "", "", "", "", "", 0D));
//</editor-fold>
                }
            }
        } catch (IOException | URISyntaxException | JSONException e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }

    }

    @FXML
    void btnElimina2(ActionEvent event) {
        try {
            int idriga = table_vasca2.getSelectionModel().getSelectedIndex();
            if (idriga != -1) {
                lista_2.remove(idriga);
                table_vasca2.refresh();
            }
        } catch (Exception e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

    @FXML
    void btnElimina3(ActionEvent event) {
        try {
            int idriga = table_vasca3.getSelectionModel().getSelectedIndex();
            if (idriga != -1) {
                lista_3.remove(idriga);
                table_vasca3.refresh();
            }
        } catch (Exception e) {
            FXMLDocumentController.util.alertWindow(Alert.AlertType.ERROR, "ERRORE", "", e.getMessage());
        }
    }

}
